// Stand-in for the server API's alarm description: the state collections an alarm can test, read by
// field name.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vim.ElementDescription;

public class AlarmDescription {
   public ElementDescription[] entityStatus;
   public ElementDescription[] hostSystemConnectionState;
   public ElementDescription[] virtualMachinePowerState;
}
