// Stand-in for the server API's alarm definition as it is created or edited.
package com.vmware.vim.binding.vim.alarm;

public class AlarmSpec {
   public String name;
   public String systemName;
   public String description;
   public AlarmExpression expression;
   public AlarmAction action;
}
