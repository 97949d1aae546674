// Stand-in for the server API's expression that holds when one of its expressions holds.
package com.vmware.vim.binding.vim.alarm;

public class OrAlarmExpression extends AlarmExpression {
   public AlarmExpression[] expression;

   public OrAlarmExpression(AlarmExpression... expression) {
      this.expression = expression;
   }
}
