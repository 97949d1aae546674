/*
 * Orders triggered alarm states for display. Null states go last. Among the rest, unacknowledged
 * alarms come before acknowledged ones, then red, yellow, green and gray, then the newest trigger
 * time first. Each step runs only when the previous one ties.
 */
package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.alarm.AlarmState;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The comparator sorts the AlarmState objects:
 * 1. Unacknowledged alarms first 2. sorted by severity (Red to Green) 3. by the
 * time they are triggered
 */
public class AlarmStateComparator implements Comparator<AlarmState> {
   /**
    * Sentinel returned by compareNulls when both states are present. That method otherwise returns
    * only -1, 0 or 1, so -2 cannot clash.
    */
   private static final int NOT_NULL = -2;

   /**
    * Lower ranks sort first, so red (0) alarms lead and gray (3) alarms trail.
    */
   private static final Map<Status, Integer> _statusMap = new HashMap<>();

   static {
      _statusMap.put(Status.gray, 3);
      _statusMap.put(Status.green, 2);
      _statusMap.put(Status.yellow, 1);
      _statusMap.put(Status.red, 0);
   }

   @Override
   public int compare(AlarmState o1, AlarmState o2) {
      // are both null, first null
      int result = compareNulls(o1, o2);
      // A null argument compares as greater, so null states sort after every real state.
      if (result != NOT_NULL) {
         return result;
      }

      result = compareAcknowledged(o1, o2);
      if (result != 0) {
         return result;
      }

      result = compareStatus(o1, o2);
      if (result != 0) {
         return result;
      }

      return compareTime(o1, o2);
   }

   private int compareNulls(final Object o1, final Object o2) {
      if (o1 == null) {
         if (o2 == null) {
            return 0;
         } else {
            return 1;
         }
      } else if (o2 == null) {
         return -1;
      } else {
         return NOT_NULL;
      }
   }

   private int compareAcknowledged(AlarmState o1, AlarmState o2) {
      Boolean acknowledged1 = (o1.acknowledged != null ? o1.acknowledged : false);
      Boolean acknowledged2 = (o2.acknowledged != null ? o2.acknowledged : false);
      // Boolean false sorts before true, so false.compareTo(true) is -1 and unacknowledged states
      // come first. A missing flag counts as unacknowledged.
      return acknowledged1.compareTo(acknowledged2);
   }

   private int compareStatus(final AlarmState o1, final AlarmState o2) {
      // A missing status counts as gray, the last rank.
      Status overallStatus1 = (o1.overallStatus != null ? o1.overallStatus : Status.gray);
      Status overallStatus2 = (o2.overallStatus != null ? o2.overallStatus : Status.gray);
      Integer status1 = _statusMap.get(overallStatus1);
      Integer status2 = _statusMap.get(overallStatus2);
      return status1.compareTo(status2);
   }

   private int compareTime(final AlarmState o1, final AlarmState o2) {
      Calendar time1;
      if (o1.time != null) {
         time1 = o1.time;
      } else {
         // A cleared Calendar stands in for a missing trigger time, so such states compare by that
         // default instead of failing.
         time1 = Calendar.getInstance();
         time1.clear();
      }
      Calendar time2;
      if (o2.time != null) {
         time2 = o2.time;
      } else {
         time2 = Calendar.getInstance();
         time2.clear();
      }
      // Negating the result puts later trigger times first.
      return time1.compareTo(time2) * -1;
   }

}
