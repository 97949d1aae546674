/*
 * Checks how TriggeredAlarmsUpdatesProcessor turns property-collector changes on a root folder's
 * triggeredAlarmState into partial updates. The two fixtures differ only in guid and version,
 * 6.0.0 against 6.7.0, and the tests rely on that split for whether a filter is made and how
 * showVAMILink is set. Each test triggers states on a fixture server, starts a host over it, takes
 * the processor bean from that host, and feeds it a FilterUpdate built by filterUpdate.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import static com.vmware.opsmgmt.client.alarms.impl.Fixture.day;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.liveupdates.LiveUpdatesUtil;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import java.net.URI;
import java.util.Map;

import org.junit.Test;

import standin.PluginHost;

public class TriggeredAlarmsUpdatesProcessorTest {
   /**
    * Version 6.0.0 is below 6.5, so this server is the one that gets a root-folder filter and
    * never gets the link flag.
    */
   private final Fixture vc1 = new Fixture("vc1", "6.0.0", "linux");
   private final Fixture vc2 = new Fixture("vc2", "6.7.0", "linux");

   @Test
   public void filterOnTheRootFolderOnlyForServersBefore65() {
      try (PluginHost pluginHost = Fixture.start(true, vc1.server, vc2.server)) {
         TriggeredAlarmsUpdatesProcessor processor = processor(pluginHost);

         // For vc1 on the alarms topic, the filter watches only triggeredAlarmState of the root
         // folder, and the folder itself is not skipped.
         FilterSpec filter = processor.createFilterSpec("/topic/alarms", vc1.server);
         assertEquals(vc1.root, filter.objectSet[0].obj);
         assertFalse(filter.objectSet[0].skip);
         assertEquals("Folder", ((TypeNameImpl) filter.propSet[0].type).getWsdlName());
         assertArrayEquals(new String[] {"triggeredAlarmState"}, filter.propSet[0].pathSet);
         // vc2 runs 6.7.0, so it gets no filter, and neither does a topic other than
         // "/topic/alarms".
         assertNull(processor.createFilterSpec("/topic/alarms", vc2.server));
         assertNull(processor.createFilterSpec("/topic/other", vc1.server));

         // The setting is changed on the running host, so the next call must read it again. With
         // the flag off, vc1 gets no filter either.
         pluginHost.settings.setProperty(LiveUpdatesUtil.ALARMS_PC_BASED_UPDATE_ENABLED, "false");
         assertNull(processor.createFilterSpec("/topic/alarms", vc1.server));
      }
   }

   @Test
   public void absoluteValueReplacesAllAlarmsAndDescribesThem() throws Exception {
      // The CPU alarm is defined on the datacenter and the DB health alarm on the root folder.
      // This lets the test check both ways the display name is chosen.
      ManagedObjectReference cpu = vc1.alarm(vc1.datacenter, "CPU usage", null);
      ManagedObjectReference dbHealth = vc1.dbHealthAlarm();
      AlarmState cpuState = vc1.server.trigger(cpu, vc1.host, Status.red, day(1));
      AlarmState dbHealthState = vc1.server.trigger(dbHealth, vc1.vm, Status.yellow, day(2));

      try (PluginHost pluginHost = Fixture.start(true, vc1.server)) {
         // An assign to the whole property carries the full array, so the processor should treat
         // it as a replacement rather than a delta.
         PartialUpdate<AlarmState> update = processor(pluginHost).process("/topic/alarms",
               filterUpdate(vc1.root, new Change("triggeredAlarmState", Change.Op.assign,
                     new AlarmState[] {cpuState, dbHealthState})));

         // A full update lists the root folder as deleted, so the client drops everything it held
         // for that folder before adding the two states.
         assertFalse(update.isDelta);
         assertEquals(1, update.deleted.size());
         assertEquals(vc1.root, update.deleted.get(0));
         assertEquals(2, update.updates.size());
         // Items follow the order of the assigned array: the CPU state first, then DB health.
         PartialUpdateItem<AlarmState> cpuItem = update.updates.get(0);
         assertFalse(cpuItem.isDelta);
         assertSame(cpuState, cpuItem.data);
         assertEquals(cpu, cpuItem.resourceObject);
         Map<String, Object> metadata = cpuItem.metadata;
         // The alarm's info is stored under the state key ("alarm-1" triggered on "host-10"). It
         // must be the same object the data service returns for the alarm's "info" property.
         assertSame(QueryUtil.getProperty(pluginHost.dataService, cpu, "info"),
               metadata.get("alarm-1.host-10"));
         // The display name is the name of the entity where the alarm is defined: "Lab" for the
         // datacenter. For the root-folder DB health alarm it is the server's host name, as
         // checked below.
         assertEquals("Lab", metadata.get("alarmInfoName"));
         assertEquals(false, metadata.get("showVAMILink"));
         // The issue URI is "urn:AlarmIssue:" followed by the state key.
         assertEquals(URI.create("urn:AlarmIssue:alarm-1.host-10"), metadata.get("issueUri"));
         IssueInfo issueInfo = (IssueInfo) metadata.get("issueInfo");
         assertEquals(vc1.host, issueInfo.entity);
         assertEquals("esx-10", issueInfo.entityName);
         Map<String, Object> dbHealthMetadata = update.updates.get(1).metadata;
         assertEquals("vc1.lab.test", dbHealthMetadata.get("alarmInfoName"));
         // Even the DB health alarm gets false here, because vc1 reports 6.0.0.
         assertEquals("needs a 6.5 or later server", false, dbHealthMetadata.get("showVAMILink"));
      }
   }

   @Test
   public void entryChangesBecomeNewAlarmsAndDeltas() throws Exception {
      ManagedObjectReference dbHealth = vc2.dbHealthAlarm();
      ManagedObjectReference cpu = vc2.alarm(vc2.datacenter, "CPU usage", null);
      AlarmState added = vc2.server.trigger(dbHealth, vc2.host, Status.red, day(1));
      AlarmState changed = vc2.server.trigger(cpu, vc2.vm, Status.yellow, day(2));

      try (PluginHost pluginHost = Fixture.start(true, vc2.server)) {
         // Each change names one entry by its key in the property path. The three cover add,
         // remove and assign, and the remove carries no value.
         PartialUpdate<AlarmState> update = processor(pluginHost).process("/topic/alarms",
               filterUpdate(vc2.root,
                     new Change("triggeredAlarmState[\"alarm-1.host-10\"]", Change.Op.add, added),
                     new Change("triggeredAlarmState[\"alarm-2.vm-20\"]", Change.Op.remove, null),
                     new Change("triggeredAlarmState[\"alarm-2.vm-20\"]", Change.Op.assign, changed)));

         // Keyed entry changes make the whole update a delta.
         assertTrue(update.isDelta);
         assertEquals(3, update.updates.size());
         // An added entry is sent as a new full item with the complete metadata. That includes the
         // server guid and, for DB health on 6.7.0, a true showVAMILink.
         PartialUpdateItem<AlarmState> addedItem = update.updates.get(0);
         assertFalse(addedItem.isDelta);
         assertSame(added, addedItem.data);
         assertEquals("vc2", addedItem.metadata.get("objUpdateGuid"));
         assertEquals("vc2.lab.test", addedItem.metadata.get("alarmInfoName"));
         assertEquals(true, addedItem.metadata.get("showVAMILink"));
         // A removed entry has no state, so the item names it by the key string taken from the
         // property path rather than by an alarm reference.
         PartialUpdateItem<AlarmState> removed = update.updates.get(1);
         assertTrue(removed.isDelta);
         assertNull(removed.data);
         assertEquals("alarm-2.vm-20", removed.resourceObject);
         // An assigned entry is a delta on an existing item. It carries the new state and the
         // alarm reference, and its metadata holds only the server guid.
         PartialUpdateItem<AlarmState> assigned = update.updates.get(2);
         assertTrue(assigned.isDelta);
         assertSame(changed, assigned.data);
         assertEquals(cpu, assigned.resourceObject);
         assertEquals(Map.of("objUpdateGuid", "vc2"), assigned.metadata);
      }
   }

   private static TriggeredAlarmsUpdatesProcessor processor(PluginHost pluginHost) {
      return pluginHost.getBean(TriggeredAlarmsUpdatesProcessor.class);
   }

   /**
    * Wraps the changes, in their given order, in one ObjectUpdate for the folder inside a single
    * FilterUpdate.
    */
   private static FilterUpdate filterUpdate(ManagedObjectReference folder, Change... changes) {
      ObjectUpdate objectUpdate = new ObjectUpdate();
      objectUpdate.obj = folder;
      objectUpdate.changeSet = changes;
      FilterUpdate filterUpdate = new FilterUpdate();
      filterUpdate.objectSet = new ObjectUpdate[] {objectUpdate};
      return filterUpdate;
   }
}
