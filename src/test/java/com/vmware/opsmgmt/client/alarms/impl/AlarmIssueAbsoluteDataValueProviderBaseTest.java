/*
 * Checks the full, non-delta alarm lists built by AlarmAbsoluteDataValueProviderImpl and
 * AlarmIssueProcessorImpl over two fixture servers, vc1 at 6.0.0 and vc2 at 6.7.0. Before each
 * test, two alarms are triggered on vc1 and one on vc2, each on its own day. The absolute provider
 * is expected to cover both servers. The issue processor is expected to cover only vc1, the server
 * older than 6.5.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import static com.vmware.opsmgmt.client.alarms.impl.Fixture.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vim.alarm.EventAlarmExpression;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.PluginHost;

/** The full alarm lists of AlarmAbsoluteDataValueProviderImpl and AlarmIssueProcessorImpl. */
public class AlarmIssueAbsoluteDataValueProviderBaseTest {
   private final Fixture vc1 = new Fixture("vc1", "6.0.0", "linux");
   private final Fixture vc2 = new Fixture("vc2", "6.7.0", "linux");

   @Before
   public void triggerAlarms() throws Exception {
      // vc1 gets a CPU alarm with an event expression on its host and a VM memory alarm without
      // one on its VM. vc2 gets one host alarm.
      vc1.server.trigger(vc1.alarm(vc1.datacenter, "CPU usage", new EventAlarmExpression()),
            vc1.host, Status.red, day(1));
      vc1.server.trigger(vc1.alarm(vc1.datacenter, "VM memory", null), vc1.vm, Status.yellow,
            day(2));
      vc2.server.trigger(vc2.alarm(vc2.datacenter, "Host connection lost", null), vc2.host,
            Status.red, day(3));
   }

   @Test
   public void availableDataValuesHoldTheAlarmsOfAllServers() {
      try (PluginHost pluginHost = Fixture.start(false, vc1.server, vc2.server)) {
         PartialUpdate<AlarmState> values = pluginHost
               .getBean(AlarmAbsoluteDataValueProviderImpl.class).getAvailableDataValues();

         assertEquals("/topic/alarms", values.getDestination());
         assertFalse(values.isDelta);
         // The deleted list holds each covered server's root, and the update is not a delta.
         // Metadata counts alarms per server guid as totalCount_<guid>, here 2 for vc1 and 1 for
         // vc2, and flags the update as absolute.
         assertEquals(Arrays.asList(vc1.root, vc2.root), values.deleted);
         assertEquals(Map.of("totalCount_vc1", 2, "totalCount_vc2", 1, "absoluteDataValue", true),
               values.metadata);
         List<PartialUpdateItem<AlarmState>> updates = values.updates;
         assertEquals(3, updates.size());
         // Items list vc1's two alarms and then vc2's one. Their metadata carries the names and
         // hasExpression but no objUpdateGuid, unlike items built from alarm changes.
         assertEquals(vc1.host, updates.get(0).resourceObject);
         assertEquals(Map.of("alarmName", "CPU usage", "entityName", "esx-10",
               "hasExpression", true), updates.get(0).metadata);
         // The VM memory alarm is alarm-2 on vm-20, so its key is alarm-2.vm-20. It was created
         // with a null expression, so hasExpression is false.
         assertEquals("alarm-2.vm-20", updates.get(1).data.key);
         assertEquals(false, updates.get(1).metadata.get("hasExpression"));
         assertEquals(vc2.host, updates.get(2).data.entity);
      }
   }

   @Test
   public void alarmIssueProcessorReadsOnlyServersBefore65() {
      try (PluginHost pluginHost = Fixture.start(false, vc1.server, vc2.server)) {
         PartialUpdate<AlarmState> values = pluginHost.getBean(AlarmIssueProcessorImpl.class)
               .process();

         assertEquals("/topic/alarms", values.getDestination());
         assertEquals(Arrays.asList(vc1.root), values.deleted);
         assertEquals(Map.of("totalCount_vc1", 2), values.metadata);
         assertEquals(2, values.updates.size());
         // Only vc1 at 6.0.0 appears, in the deleted roots, the counts and every item's entity.
         // vc2 at 6.7.0 is left out entirely.
         assertTrue(values.updates.stream().allMatch(u -> u.data.entity.getServerGuid().equals("vc1")));
      }
   }
}
