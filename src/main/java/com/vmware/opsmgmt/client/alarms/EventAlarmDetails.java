package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vim.event.EventDescription.EventArgDesc;

/**
 * One event an alarm can be triggered by, with its description and arguments.
 */
public class EventAlarmDetails {
   public String eventTypeId;
   public String description;
   public boolean isCustomEvent;
   public EventArgDesc[] eventArguments;
}
