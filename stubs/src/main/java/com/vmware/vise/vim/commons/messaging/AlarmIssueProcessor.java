// Stand-in for the host's interface of a source of alarm issues for live updates.
package com.vmware.vise.vim.commons.messaging;

public interface AlarmIssueProcessor<T> {
   PartialUpdate<T> process();
}
