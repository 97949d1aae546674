// Stand-in for the server API's alarm action that runs an action when the alarm triggers.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vim.action.Action;

public class AlarmTriggeringAction extends AlarmAction {
   public Action action;

   public AlarmTriggeringAction(Action action) {
      this.action = action;
   }
}
