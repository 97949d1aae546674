package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vise.data.query.PropertyValue;

/**
 * The events, counters and state collections an alarm definition uses, and the names of the
 * objects its migrate actions name.
 */
public class AlarmDefinitionInfo {
   public EventAlarmDetails[] events;
   public CounterInfo[] counters;
   public ServerCollection[] states;
   public PropertyValue[] migrateActionArgs;
}
