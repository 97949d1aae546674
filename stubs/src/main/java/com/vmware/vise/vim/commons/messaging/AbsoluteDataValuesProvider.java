// Stand-in for the host's source of the complete values of a live-update topic.
package com.vmware.vise.vim.commons.messaging;

public interface AbsoluteDataValuesProvider<T> {
   PartialUpdate<T> getAvailableDataValues();
}
