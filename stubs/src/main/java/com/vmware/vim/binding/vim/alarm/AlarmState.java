// Stand-in for the server API's state of an alarm triggered on an entity.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class AlarmState {
   public String key;
   public ManagedObjectReference entity;
   public ManagedObjectReference alarm;
   public ManagedEntity.Status overallStatus;
   public Calendar time;
   public Boolean acknowledged;
   public String acknowledgedByUser;
   public Calendar acknowledgedTime;
   public Integer eventKey;
}
