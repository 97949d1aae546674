package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Sets the status ("green", "yellow", "red" or "gray") of an alarm on the entity the mutation is
 * applied to.
 */
public class AlarmStatusSpec {
   public ManagedObjectReference alarm;
   public String status;
}
