package com.vmware.opsmgmt.client.alarms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * What the alarm wizard asks about an entity: the alarm being edited (if any), whether to list
 * events and with all their arguments, the counters by "group.name.rollup" name and the state
 * collections by name.
 */
public class AlarmDefInfoSpec {
   public ManagedObjectReference alarm;
   public String moType;
   public boolean getEvents;
   public boolean includeAllEventArgs;
   public String[] counters;
   public String[] serverCollections;
}
