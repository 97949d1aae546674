package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Enables or disables the alarm in context on the entity the mutation is applied to.
 */
public class ToggleEnableAlarmOnEntitySpec {
   public ManagedObjectReference context;
   public boolean enabled;
}
