package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Creates an alarm definition on the entity in context.
 */
public class NewAlarmDefinitionSpec {
   public ManagedObjectReference context;
   public AlarmSpec alarmSpec;
}
