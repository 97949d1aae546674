// Stand-in for the server API's ManagedEntity type and its status colours.
package com.vmware.vim.binding.vim;

public interface ManagedEntity {
   enum Status { gray, green, yellow, red }
}
