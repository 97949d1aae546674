// Stand-in for the host's interface of a processor of alarm changes.
package com.vmware.vise.vim.commons.messaging;

import com.vmware.vim.binding.vim.cdc.AlarmChange;

import java.util.Collection;

public interface AlarmChangeProcessor<T> {
   PartialUpdate<T> process(Collection<AlarmChange> changes, String performanceLoggingPrefix);
}
