// Stand-in for the server API's notice of a change to a triggered alarm.
package com.vmware.vim.binding.vim.cdc;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class AlarmChange {
   public enum Kind { triggered, cleared, retriggered, acknowledged }

   public String kind;
   public ManagedObjectReference entity;
   public String entityName;
   public ManagedObjectReference alarm;
   public String alarmName;
   public ManagedEntity.Status overallStatus;
   public Calendar time;
   public Integer eventKey;
   public String acknowledgedByUser;
   public Calendar acknowledgedTime;
   public int flags;

   public String getKind() {
      return kind;
   }

   public ManagedObjectReference getEntity() {
      return entity;
   }

   public ManagedObjectReference getAlarm() {
      return alarm;
   }

   public ManagedEntity.Status getOverallStatus() {
      return overallStatus;
   }

   public Calendar getTime() {
      return time;
   }

   public Integer getEventKey() {
      return eventKey;
   }

   public String getAcknowledgedByUser() {
      return acknowledgedByUser;
   }

   public Calendar getAcknowledgedTime() {
      return acknowledgedTime;
   }
}
