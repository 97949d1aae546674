// Stand-in for the server API's extended event type.
package com.vmware.vim.binding.vim.event;

public class ExtendedEvent {
}
