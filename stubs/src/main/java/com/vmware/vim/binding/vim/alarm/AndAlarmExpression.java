// Stand-in for the server API's expression that holds when all of its expressions hold.
package com.vmware.vim.binding.vim.alarm;

public class AndAlarmExpression extends AlarmExpression {
   public AlarmExpression[] expression;

   public AndAlarmExpression(AlarmExpression... expression) {
      this.expression = expression;
   }
}
