package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.alarm.AlarmState;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Narrows alarm lists to what a requested issue type should show.
 */
public class AlarmStateFilter {
   private static final Log _logger = LogFactory.getLog(AlarmStateFilter.class);

   private static final String ALARM_ISSUE_TYPE = AlarmUtil.ALARM_ISSUE_TYPE;

   private static final String GENERIC_ISSUE_TYPE = AlarmUtil.GENERIC_ISSUE_TYPE;

   public List<AlarmState> filterByIssueType(List<AlarmState> alarms, String requestedIssueType) {
      // Null and empty input are returned unchanged.
      if (alarms == null || alarms.isEmpty()) {
         return alarms;
      }

      if (ALARM_ISSUE_TYPE.equals(requestedIssueType)) {
         // nothing else to do
         return alarms;
      } else if (GENERIC_ISSUE_TYPE.equals(requestedIssueType)) {
         // keep only the unacknowledged alarms
         return filterAlarms(alarms, false);
      }

      // For an unknown issue type the list is returned unfiltered.
      _logger.warn(String.format("Unexpected target type: %s", requestedIssueType));
      return alarms;
   }

   /**
    * Works on the caller's list in place, so it must support set(). The result may be a subList
    * view backed by that list. Slots after the kept count are left with stale entries.
    */
   private List<AlarmState> filterAlarms(List<AlarmState> alarms, boolean acknowledged) {
      // Iterate the list while moving the matching issues to the beginning
      // of the list and then return a sub-list of the matched items.
      // This method of filtering doesn't create new objects.
      int keptAlarmsCount = 0;
      for (int i = 0; i < alarms.size(); i++) {
         AlarmState alarm = alarms.get(i);

         // Example with [U, A, U], keeping unacknowledged: index 2 is copied into slot 1, giving
         // [U, U, U], and subList(0, 2) is returned.
         // A state without the flag counts as unacknowledged, as in AlarmStateComparator.
         if ((alarm.acknowledged != null ? alarm.acknowledged : false) == acknowledged) {
            if (keptAlarmsCount != i) {
               // We have a hole to fill - move the element to keep the
               // matches together at the start of the list.
               alarms.set(keptAlarmsCount, alarm);
            }
            keptAlarmsCount++;
         }
      }

      if (keptAlarmsCount != alarms.size()) {
         return alarms.subList(0, keptAlarmsCount);
      } else {
         return alarms;
      }
   }
}
