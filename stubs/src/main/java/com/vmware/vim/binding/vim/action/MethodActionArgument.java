// Stand-in for the server API's method action argument.
package com.vmware.vim.binding.vim.action;

public class MethodActionArgument {
   public Object value;

   public MethodActionArgument(Object value) {
      this.value = value;
   }
}
