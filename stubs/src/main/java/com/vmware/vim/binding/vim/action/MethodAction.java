// Stand-in for the server API's action that calls a method with arguments.
package com.vmware.vim.binding.vim.action;

public class MethodAction extends Action {
   public String name;
   public MethodActionArgument[] argument;

   public MethodAction(String name, MethodActionArgument... argument) {
      this.name = name;
      this.argument = argument;
   }
}
