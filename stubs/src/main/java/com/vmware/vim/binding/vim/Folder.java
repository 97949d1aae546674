// Stand-in for the server API's Folder managed object type.
package com.vmware.vim.binding.vim;

public interface Folder {
}
