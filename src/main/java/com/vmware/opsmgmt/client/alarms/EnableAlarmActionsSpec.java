package com.vmware.opsmgmt.client.alarms;

/**
 * Enables or disables the alarm actions on the entity the mutation is applied to.
 */
public class EnableAlarmActionsSpec {
   public boolean enabled;
}
