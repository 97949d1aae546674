package com.vmware.opsmgmt.client.alarms;

/**
 * Removes the alarm definition the mutation is applied to.
 */
public class RemoveAlarmDefinitionSpec {
}
