// Stand-in for the server API's type name.
package com.vmware.vim.binding.vmodl;

public interface TypeName {
   String getName();
}
