/*
 * Tests the alarm issue listing through data service queries, for one entity or across all
 * entities. The Fixture.query calls used here take the plugin host, a constraint, a limit, an
 * offset and the property names. Helpers trigger alarms with set statuses and days, then read
 * keys, IssueInfo and TriggeredAlarmDetails off the ResultSet. In the expected orders, red comes
 * before yellow, newer before older, and acknowledged alarms come last. The Issue type leaves
 * acknowledged alarms out, while AlarmIssue keeps them. Paging, total counts, merging across
 * servers, batched name reads and version-dependent reads are checked against those orders.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import static com.vmware.opsmgmt.client.alarms.impl.Fixture.day;
import static com.vmware.opsmgmt.client.alarms.impl.Fixture.forEntity;
import static com.vmware.opsmgmt.client.alarms.impl.Fixture.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.opsmgmt.client.alarms.TriggeredAlarmDetails;
import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ResultSet;

import java.util.Arrays;

import org.junit.Test;

import standin.PluginHost;

public class AlarmIssueAdapterTest {

   @Test
   public void issuesOfOneEntityAreSortedAndDescribed() throws Exception {
      Fixture vc = new Fixture("vc1", "6.7.0", "linux");
      ManagedObjectReference dbHealth = triggerHostAlarms(vc);
      // Acknowledging the DB health alarm moves it behind the two unacknowledged ones, even though
      // it is the newest red alarm.
      vc.alarmManager().acknowledgeAlarm(dbHealth, vc.host);
      vc.server.setProperty(vc.host, "primaryIconId", "host-icon");

      try (PluginHost pluginHost = Fixture.start(false, vc.server)) {
         ResultSet issues = query(pluginHost, forEntity("AlarmIssue", vc.host), null, null,
               "info", "entityIconId");

         // Keys have the form "AlarmIssue:<guid>_<alarm id>.<entity id>". Only the host's three
         // alarms are listed, although DB health is also triggered on the VM.
         assertArrayEquals(new Object[] {"AlarmIssue:vc1_alarm-1.host-10",
               "AlarmIssue:vc1_alarm-2.host-10", "AlarmIssue:vc1_alarm-3.host-10"}, keys(issues));
         assertEquals(Integer.valueOf(3), issues.totalMatchedObjectCount);
         IssueInfo connection = info(issues, 0);
         assertEquals("Alarm", connection.typeDisplayName);
         assertEquals("esx-10", connection.entityName);
         assertEquals("Host connection lost", connection.description);
         assertEquals(IssueStatus.ERROR, connection.status);
         // Ordinary alarms are defined on the datacenter, named Lab. DB health is reported as
         // defined on the server vc1.lab.test and shows the VAMI link on this Linux server.
         assertEquals("Lab", details(connection).definedInEntityName);
         assertEquals("host-icon", details(connection).entityIconId);
         assertFalse(details(connection).showVAMILink);
         assertEquals(IssueStatus.WARNING, info(issues, 1).status);
         TriggeredAlarmDetails dbHealthDetails = details(info(issues, 2));
         assertEquals("vc1.lab.test", dbHealthDetails.definedInEntityName);
         assertTrue(dbHealthDetails.showVAMILink);
      }
   }

   @Test
   public void issueTypeKeepsUnacknowledgedAlarmsAndPagesThem() throws Exception {
      Fixture vc = new Fixture("vc1", "6.7.0", "windows");
      ManagedObjectReference dbHealth = triggerHostAlarms(vc);

      try (PluginHost pluginHost = Fixture.start(false, vc.server)) {
         // Limit 1, offset 1 over red day 4, red day 2 and yellow day 3 picks alarm-1. The count
         // stays 3 because nothing is acknowledged yet.
         ResultSet issues = query(pluginHost, forEntity("Issue", vc.host), 1, 1, "info");
         assertArrayEquals(new Object[] {"AlarmIssue:vc1_alarm-1.host-10"}, keys(issues));
         assertEquals(Integer.valueOf(3), issues.totalMatchedObjectCount);

         vc.alarmManager().acknowledgeAlarm(dbHealth, vc.host);
         issues = query(pluginHost, forEntity("Issue", vc.host), null, null, "info");
         assertEquals(Integer.valueOf(2), issues.totalMatchedObjectCount);

         // After acknowledging, the Issue list is alarm-1 and then alarm-2. Limit 2 from offset 1
         // returns only alarm-2 rather than failing.
         issues = query(pluginHost, forEntity("Issue", vc.host), 2, 1, "info");
         assertArrayEquals("a page reaching past the end of the list",
               new Object[] {"AlarmIssue:vc1_alarm-2.host-10"}, keys(issues));

         // AlarmIssue still lists the acknowledged DB health alarm, last, at offset 2. The link is
         // hidden because this fixture runs on windows.
         issues = query(pluginHost, forEntity("AlarmIssue", vc.host), 1, 2, "info");
         assertFalse("the DB health link needs a Linux server",
               details(info(issues, 0)).showVAMILink);
      }
   }

   @Test
   public void serversFrom685OnHandInPreFetchedAlarms() throws Exception {
      Fixture vc = new Fixture("vc1", "6.8.5", "linux");
      for (int i = 1; i <= 6; i++) {
         // Six red alarms on the host on days 1 to 6 give newest-first order alarm-6 down to
         // alarm-1. Acknowledging alarm-6 then drops it from the Issue type.
         vc.server.trigger(vc.alarm(vc.datacenter, "alarm " + i, null), vc.host, Status.red, day(i));
      }
      vc.alarmManager().acknowledgeAlarm(new ManagedObjectReference("Alarm", "alarm-6", "vc1"),
            vc.host);

      try (PluginHost pluginHost = Fixture.start(false, vc.server)) {
         ResultSet issues = query(pluginHost, forEntity("Issue", vc.host), 4, null, "info");

         assertArrayEquals(new Object[] {"AlarmIssue:vc1_alarm-5.host-10",
               "AlarmIssue:vc1_alarm-4.host-10", "AlarmIssue:vc1_alarm-3.host-10",
               "AlarmIssue:vc1_alarm-2.host-10"}, keys(issues));
         // entityAlarmsTop4 holds 4 of the 6 triggered alarms, so the server's count is reported
         assertEquals(Integer.valueOf(6), issues.totalMatchedObjectCount);
         assertEquals("esx-10", info(issues, 0).entityName);
         assertEquals("Lab", details(info(issues, 0)).definedInEntityName);

         // a page past the first four needs all alarms, not entityAlarmsTop4
         issues = query(pluginHost, forEntity("Issue", vc.host), 4, 2, "info");
         assertArrayEquals(new Object[] {"AlarmIssue:vc1_alarm-3.host-10",
               "AlarmIssue:vc1_alarm-2.host-10", "AlarmIssue:vc1_alarm-1.host-10"}, keys(issues));
         // Without paging, the Issue list has the five unacknowledged alarms, not the six counted
         // above.
         assertEquals(5, query(pluginHost, forEntity("Issue", vc.host), null, null, "info")
               .items.length);
      }
   }

   @Test
   public void pagesPastTheTopTriggeredAlarmsReadAllTriggeredAlarms() throws Exception {
      Fixture vc = new Fixture("vc1", "6.7.0", "linux");
      // The alarm is the same on 152 new VMs, all red on days 1 to 152. Newest-first puts vm-x152
      // at offset 0 and vm-x1 last.
      triggerOnNewVms(vc, 152);

      try (PluginHost pluginHost = Fixture.start(false, vc.server)) {
         // Limit 2 from offset 150 lands on the two oldest entries, vm-x2 and then vm-x1. The
         // total is still all 152.
         ResultSet issues = query(pluginHost, allIssues(), 2, 150, "info");

         assertArrayEquals(new Object[] {"AlarmIssue:vc1_alarm-1.vm-x2",
               "AlarmIssue:vc1_alarm-1.vm-x1"}, keys(issues));
         assertEquals(Integer.valueOf(152), issues.totalMatchedObjectCount);
      }
   }

   @Test
   public void issuesOfAllServersAreMergedBeforeThePageIsCut() throws Exception {
      Fixture vc1 = new Fixture("vc1", "6.0.0", "linux");
      Fixture vc2 = new Fixture("vc2", "6.7.0", "linux");
      // vc1 has red 5, yellow 4 and yellow 1; vc2 has red 6, red 2 and yellow 3, all on the VM.
      // Merged, the order is vc2 a1, vc1 a1, vc2 a2, vc1 a2, vc2 a3, vc1 a3. Offset 2 with limit 2
      // therefore gives vc2 alarm-2 and vc1 alarm-2, which neither server's own list would put
      // there.
      trigger(vc1, Status.red, 5, Status.yellow, 4, Status.yellow, 1);
      trigger(vc2, Status.red, 6, Status.red, 2, Status.yellow, 3);

      try (PluginHost pluginHost = Fixture.start(false, vc1.server, vc2.server)) {
         ResultSet issues = query(pluginHost, allIssues(), 2, 2, "info");

         assertArrayEquals(new Object[] {"AlarmIssue:vc2_alarm-2.vm-20",
               "AlarmIssue:vc1_alarm-2.vm-20"}, keys(issues));
         assertEquals(Integer.valueOf(6), issues.totalMatchedObjectCount);
      }
   }

   @Test
   public void namesOfManyEntitiesAreReadInBatches() throws Exception {
      Fixture vc = new Fixture("vc1", "6.0.0", "linux");
      // 150 issues on separately added VMs exercise reading many entity names at once.
      triggerOnNewVms(vc, 150);

      try (PluginHost pluginHost = Fixture.start(false, vc.server)) {
         ResultSet issues = query(pluginHost, allIssues(), null, null, "info");

         assertEquals(150, issues.items.length);
         for (int i = 0; i < 150; i++) {
            IssueInfo info = info(issues, i);
            // Each VM was added with the name "vm i" and id "vm-x<i>". substring(4) of vm-x12 is
            // "12", so that entity must be named "vm 12".
            assertEquals("vm " + ((ManagedObjectReference) info.entity).getValue().substring(4),
                  info.entityName);
         }
      }
   }

   /** Host alarms: connection red (day 2), CPU yellow (day 3), DB health red (day 4). */
   private static ManagedObjectReference triggerHostAlarms(Fixture vc) throws Exception {
      vc.server.trigger(vc.alarm(vc.datacenter, "Host connection lost", null), vc.host,
            Status.red, day(2));
      vc.server.trigger(vc.alarm(vc.datacenter, "CPU usage", null), vc.host, Status.yellow,
            day(3));
      ManagedObjectReference dbHealth = vc.dbHealthAlarm();
      vc.server.trigger(dbHealth, vc.host, Status.red, day(4));
      vc.server.trigger(dbHealth, vc.vm, Status.red, day(5));
      return dbHealth;
   }

   /** One alarm per status and day, triggered on the VM. */
   private static void trigger(Fixture vc, Object... statusAndDay) throws Exception {
      for (int i = 0; i < statusAndDay.length; i += 2) {
         vc.server.trigger(vc.alarm(vc.datacenter, "alarm " + i, null), vc.vm,
               (Status) statusAndDay[i], day((Integer) statusAndDay[i + 1]));
      }
   }

   /** One alarm triggered on the given number of new VMs "vm-x<i>", on day i. */
   private static void triggerOnNewVms(Fixture vc, int count) throws Exception {
      ManagedObjectReference alarm = vc.alarm(vc.datacenter, "VM down", null);
      for (int i = 1; i <= count; i++) {
         vc.server.trigger(alarm, vc.server.addEntity("VirtualMachine", "vm-x" + i, "vm " + i),
               Status.red, day(i));
      }
   }

   private static Constraint allIssues() {
      Constraint allIssues = new Constraint();
      allIssues.targetType = "AlarmIssue";
      return allIssues;
   }

   /**
    * Returns each item's resource object, which for issues is the string key.
    */
   static Object[] keys(ResultSet issues) {
      return Arrays.stream(issues.items).map(item -> item.resourceObject).toArray();
   }

   /**
    * Reads the value of the first requested property, so every query that uses this must ask for
    * "info" first.
    */
   static IssueInfo info(ResultSet issues, int index) {
      return (IssueInfo) issues.items[index].properties[0].value;
   }

   private static TriggeredAlarmDetails details(IssueInfo info) {
      return (TriggeredAlarmDetails) info.details;
   }
}
