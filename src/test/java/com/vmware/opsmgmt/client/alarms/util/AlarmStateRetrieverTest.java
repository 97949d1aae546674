/*
 * Checks AlarmStateRetriever.retrieve on states that are passed in already fetched, so no server
 * is involved and the retriever is built with nulls. The four states differ in status,
 * acknowledged flag and day, so each sort rule decides at least one pair. The "Issue" type also
 * drops acknowledged states and pages what remains.
 */
package com.vmware.opsmgmt.client.alarms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.DynamicProperty;

import java.util.GregorianCalendar;

import org.junit.Test;

public class AlarmStateRetrieverTest {
   private final AlarmState yellow = state("yellow", Status.yellow, false, 5);
   private final AlarmState acknowledgedRed = state("ackRed", Status.red, true, 9);
   private final AlarmState oldRed = state("oldRed", Status.red, false, 1);
   private final AlarmState newRed = state("newRed", Status.red, false, 3);

   private final AlarmStateRetriever retriever = new AlarmStateRetriever(null, null);

   @Test
   public void preFetchedAlarmsAreSortedUnacknowledgedFirstThenBySeverityThenNewest() {
      AlarmStateRetriever.Result result = retriever.retrieve(true, null, "AlarmIssue", null, null,
            preFetched(4, yellow, acknowledgedRed, oldRed, newRed));

      // newRed (day 3) comes before oldRed (day 1). Both come before yellow. The acknowledged red
      // comes last even though it is red and the newest.
      assertArrayEquals(new AlarmState[] {newRed, oldRed, yellow, acknowledgedRed}, result.alarms);
      // For this type the total is the fetched count of 4, the same as the number of states.
      assertEquals(4, result.totalAlarms);
   }

   @Test
   public void issueTypeKeepsOnlyUnacknowledgedAlarmsAndPagesThem() {
      AlarmStateRetriever.Result result = retriever.retrieve(true, null, "Issue", 2, 1,
            preFetched(4, yellow, acknowledgedRed, oldRed, newRed));

      // The unacknowledged states, sorted, are newRed, oldRed and yellow. A count of 2 from offset
      // 1 gives oldRed and yellow.
      assertArrayEquals(new AlarmState[] {oldRed, yellow}, result.alarms);
      // The total counts the three states left after filtering, not the fetched total of 4.
      assertEquals(3, result.totalAlarms);

      // a state without the flag counts as unacknowledged, as in the sorting
      yellow.acknowledged = null;
      result = retriever.retrieve(true, null, "Issue", null, null,
            preFetched(2, yellow, acknowledgedRed));
      assertArrayEquals(new AlarmState[] {yellow}, result.alarms);
   }

   static AlarmState state(String key, Status status, boolean acknowledged, int day) {
      AlarmState state = new AlarmState();
      state.key = key;
      state.overallStatus = status;
      state.acknowledged = acknowledged;
      // Month 0 is January, and only the day varies, so the day alone sets which state is newer.
      state.time = new GregorianCalendar(2026, 0, day);
      return state;
   }

   /**
    * The states go first and the total fourth, with the two middle slots null, since the retriever
    * reads the states and the total at those positions.
    */
   private static DynamicProperty[] preFetched(int total, AlarmState... states) {
      return new DynamicProperty[] {new DynamicProperty("alarmState", states), null, null,
            new DynamicProperty("totalCount", total)};
   }
}
