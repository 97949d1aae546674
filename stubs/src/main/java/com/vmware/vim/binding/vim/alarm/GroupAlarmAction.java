// Stand-in for the server API's group of alarm actions.
package com.vmware.vim.binding.vim.alarm;

public class GroupAlarmAction extends AlarmAction {
   public AlarmAction[] action;

   public GroupAlarmAction(AlarmAction... action) {
      this.action = action;
   }
}
