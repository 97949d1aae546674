// Stand-in for the server API's AlarmManager managed object.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface AlarmManager {
   ManagedObjectReference create(ManagedObjectReference entity, AlarmSpec spec) throws Exception;

   AlarmState[] getAlarmState(ManagedObjectReference entity) throws Exception;

   void acknowledgeAlarm(ManagedObjectReference alarm, ManagedObjectReference entity) throws Exception;

   void setAlarmStatus(ManagedObjectReference alarm, ManagedObjectReference entity, String status)
         throws Exception;

   void setAlarmActionsEnabled(ManagedObjectReference entity, boolean enabled) throws Exception;

   void enableAlarm(ManagedObjectReference alarm, ManagedObjectReference entity) throws Exception;

   void disableAlarm(ManagedObjectReference alarm, ManagedObjectReference entity) throws Exception;

   AlarmDescription getDescription();
}
