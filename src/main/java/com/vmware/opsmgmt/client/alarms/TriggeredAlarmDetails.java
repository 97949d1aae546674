package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;

/**
 * The details of an alarm issue: the triggered state, its definition and what the view shows
 * beside them.
 */
public class TriggeredAlarmDetails {
   public AlarmState alarmState;
   public AlarmInfo alarmInfo;
   public String definedInEntityName;
   public String entityIconId;
   public String entityLablesIds;
   public boolean showVAMILink;
}
