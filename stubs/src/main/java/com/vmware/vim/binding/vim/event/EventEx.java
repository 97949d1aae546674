// Stand-in for the server API's custom event type.
package com.vmware.vim.binding.vim.event;

public class EventEx {
}
