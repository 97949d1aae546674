package com.vmware.opsmgmt.client.alarms;

/**
 * Names the event type whose arguments are described.
 */
public class AlarmEventArgsSpec {
   public String eventTypeId;
}
