package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Acknowledges the triggered state of an alarm on the entity the mutation is applied to.
 */
public class AlarmAcknowledgementSpec {
   public ManagedObjectReference alarm;
}
