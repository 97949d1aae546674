/*
 * Drives AlarmMutationProvider's apply, add and remove handlers against two fixture servers, vc1
 * at 6.0.0 and vc2 at 6.7.0. Each server has one CPU alarm triggered red on its host. Every call
 * is checked through its OperationResult: error is null on success and set on failure, and entity
 * is the object the mutation targeted in both cases. Results are then read back from the server
 * through the data service. The acknowledge and status tests also inspect the plugin host's
 * publisher. They expect an alarms-topic update only from vc1, and only while property-collector
 * based updates are off.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import static com.vmware.opsmgmt.client.alarms.impl.Fixture.day;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.opsmgmt.client.alarms.AlarmAcknowledgementSpec;
import com.vmware.opsmgmt.client.alarms.AlarmStatusSpec;
import com.vmware.opsmgmt.client.alarms.EnableAlarmActionsSpec;
import com.vmware.opsmgmt.client.alarms.NewAlarmDefinitionSpec;
import com.vmware.opsmgmt.client.alarms.RemoveAlarmDefinitionSpec;
import com.vmware.opsmgmt.client.alarms.ToggleEnableAlarmOnEntitySpec;
import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.liveupdates.LiveUpdatesUtil;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.PluginHost;

public class AlarmMutationProviderTest {
   private final Fixture vc1 = new Fixture("vc1", "6.0.0", "linux");
   private final Fixture vc2 = new Fixture("vc2", "6.7.0", "linux");
   /**
    * alarm-99 is never created on vc1, so mutations naming it are expected to fail.
    */
   private final ManagedObjectReference unknownAlarm = new ManagedObjectReference("Alarm", "alarm-99", "vc1");
   private ManagedObjectReference alarm;
   private ManagedObjectReference vc2Alarm;
   private PluginHost pluginHost;
   private AlarmMutationProvider provider;

   @Before
   public void setUp() throws Exception {
      alarm = vc1.alarm(vc1.datacenter, "CPU usage", null);
      vc1.server.trigger(alarm, vc1.host, Status.red, day(1));
      vc2Alarm = vc2.alarm(vc2.datacenter, "CPU usage", null);
      vc2.server.trigger(vc2Alarm, vc2.host, Status.red, day(1));
      pluginHost = Fixture.start(false, vc1.server, vc2.server);
      provider = pluginHost.getBean(AlarmMutationProvider.class);
   }

   @After
   public void tearDown() {
      pluginHost.close();
   }

   @Test
   public void acknowledgingAnAlarmPublishesItsStateOnServersBefore65() throws Exception {
      // The host's triggered state records the server's user name and a time. The published delta
      // carries that same state object, keyed by the alarm reference, with only the server guid as
      // metadata.
      assertSucceeded(provider.apply(vc1.host, acknowledgement(alarm)), vc1.host);

      AlarmState state = triggeredAlarmStates(vc1.host)[0];
      assertTrue(state.acknowledged);
      assertEquals(vc1.server.userName, state.acknowledgedByUser);
      assertNotNull(state.acknowledgedTime);
      PartialUpdateItem<?> item = publishedItem();
      assertTrue(item.isDelta);
      assertSame(state, item.data);
      assertEquals(alarm, item.resourceObject);
      assertEquals(Map.of("objUpdateGuid", "vc1"), item.metadata);

      // The vc2 acknowledgement changes the server but adds nothing to the publisher, which still
      // holds only the earlier vc1 update.
      assertSucceeded(provider.apply(vc2.host, acknowledgement(vc2Alarm)), vc2.host);
      assertTrue(triggeredAlarmStates(vc2.host)[0].acknowledged);
      assertEquals("nothing published for 6.5 and later", 1, pluginHost.publisher.published.size());

      assertFailed(provider.apply(vc1.host, acknowledgement(unknownAlarm)), vc1.host);
   }

   @Test
   public void resettingAnAlarmToGreenClearsIt() throws Exception {
      // Status green removes the triggered state. The published delta has null data and the string
      // alarm-1.host-10 as its resource, the shape used for a cleared alarm.
      assertSucceeded(provider.apply(vc1.host, status(alarm, "green")), vc1.host);

      assertArrayEquals(new AlarmState[0], triggeredAlarmStates(vc1.host));
      PartialUpdateItem<?> item = publishedItem();
      assertTrue(item.isDelta);
      assertNull(item.data);
      assertEquals("alarm-1.host-10", item.resourceObject);

      // After the setting is turned on, the alarm is triggered again so a status change to yellow
      // can be seen on the server, while the publisher still holds only one update.
      pluginHost.settings.setProperty(LiveUpdatesUtil.ALARMS_PC_BASED_UPDATE_ENABLED, "true");
      vc1.server.trigger(alarm, vc1.host, Status.red, day(2));
      assertSucceeded(provider.apply(vc1.host, status(alarm, "yellow")), vc1.host);
      assertEquals(Status.yellow, triggeredAlarmStates(vc1.host)[0].overallStatus);
      assertEquals("nothing published with property-collector updates on", 1,
            pluginHost.publisher.published.size());

      // The alarm is triggered only on the host, and resetting it on the VM is expected to fail.
      assertFailed(provider.apply(vc1.vm, status(alarm, "green")), vc1.vm);
   }

   @Test
   public void editingAnAlarmDefinition() throws Exception {
      AlarmSpec spec = new AlarmSpec();
      spec.name = "CPU usage high";
      // Applying an AlarmSpec to an alarm reference edits that definition, and the new name shows
      // up as info.name.
      assertSucceeded(provider.apply(alarm, spec), alarm);
      assertEquals("CPU usage high", QueryUtil.getProperty(pluginHost.dataService, alarm, "info.name"));

      assertFailed(provider.apply(unknownAlarm, spec), unknownAlarm);
   }

   @Test
   public void enablingAndDisablingAlarmActions() throws Exception {
      EnableAlarmActionsSpec spec = new EnableAlarmActionsSpec();
      // A new spec has enabled false, so the first apply turns the host's alarm actions off and
      // the second turns them on. An unknown host fails.
      assertSucceeded(provider.apply(vc1.host, spec), vc1.host);
      assertEquals(false, QueryUtil.getProperty(pluginHost.dataService, vc1.host, "alarmActionsEnabled"));
      spec.enabled = true;
      assertSucceeded(provider.apply(vc1.host, spec), vc1.host);
      assertEquals(true, QueryUtil.getProperty(pluginHost.dataService, vc1.host, "alarmActionsEnabled"));

      ManagedObjectReference unknownHost = new ManagedObjectReference("HostSystem", "host-99", "vc1");
      assertFailed(provider.apply(unknownHost, spec), unknownHost);
   }

   @Test
   public void creatingAnAlarmDefinition() throws Exception {
      NewAlarmDefinitionSpec spec = new NewAlarmDefinitionSpec();
      spec.context = vc1.host;
      spec.alarmSpec = new AlarmSpec();
      spec.alarmSpec.name = "Host memory";
      // The result names the context host, not the new alarm. So the alarm is found by a query on
      // info.name, and its info.entity must be that host.
      assertSucceeded(provider.add(spec), vc1.host);

      PropertyConstraint byName = new PropertyConstraint();
      byName.targetType = "Alarm";
      byName.propertyName = "info.name";
      byName.comparator = Comparator.EQUALS;
      byName.comparableValue = "Host memory";
      ResultSet alarms = Fixture.query(pluginHost, byName, null, null, "info");
      assertEquals(1, alarms.items.length);
      assertEquals(vc1.host, ((AlarmInfo) alarms.items[0].properties[0].value).entity);

      spec.context = new ManagedObjectReference("HostSystem", "host-99", "vc1");
      assertFailed(provider.add(spec), spec.context);
   }

   @Test
   public void removingAnAlarmDefinition() throws Exception {
      // Removal deletes the definition and also clears its triggered state on the host. A second
      // removal of the same alarm is expected to fail.
      assertSucceeded(provider.remove(alarm, new RemoveAlarmDefinitionSpec()), alarm);
      assertNull(QueryUtil.getProperty(pluginHost.dataService, alarm, "info"));
      assertArrayEquals(new AlarmState[0], triggeredAlarmStates(vc1.host));

      assertFailed(provider.remove(alarm, new RemoveAlarmDefinitionSpec()), alarm);
   }

   @Test
   public void disablingAndEnablingOneAlarmOnAnEntity() throws Exception {
      ToggleEnableAlarmOnEntitySpec spec = new ToggleEnableAlarmOnEntitySpec();
      spec.context = alarm;
      // enabled starts false, so the first apply puts the context alarm in the VM's disabledAlarm
      // set and the second leaves it empty. An unknown context alarm fails.
      assertSucceeded(provider.apply(vc1.vm, spec), vc1.vm);
      assertEquals(Set.of(alarm), QueryUtil.getProperty(pluginHost.dataService, vc1.vm, "disabledAlarm"));
      spec.enabled = true;
      assertSucceeded(provider.apply(vc1.vm, spec), vc1.vm);
      assertEquals(Set.of(), QueryUtil.getProperty(pluginHost.dataService, vc1.vm, "disabledAlarm"));

      spec.context = unknownAlarm;
      assertFailed(provider.apply(vc1.vm, spec), vc1.vm);
   }

   private AlarmState[] triggeredAlarmStates(ManagedObjectReference entity) throws Exception {
      // Reads the entity's triggeredAlarmState through the data service and casts it to an
      // AlarmState array. An empty array means nothing is triggered.
      return (AlarmState[]) QueryUtil.getProperty(pluginHost.dataService, entity, "triggeredAlarmState");
   }

   private PartialUpdateItem<?> publishedItem() {
      // Requires exactly one published update with one item on the alarms topic, so a test may
      // publish only once before calling this.
      assertEquals(1, pluginHost.publisher.published.size());
      PartialUpdate<?> update = pluginHost.publisher.published.get(0);
      assertEquals("/topic/alarms", update.getDestination());
      assertEquals(1, update.updates.size());
      return update.updates.get(0);
   }

   private static AlarmAcknowledgementSpec acknowledgement(ManagedObjectReference alarm) {
      AlarmAcknowledgementSpec spec = new AlarmAcknowledgementSpec();
      spec.alarm = alarm;
      return spec;
   }

   private static AlarmStatusSpec status(ManagedObjectReference alarm, String status) {
      AlarmStatusSpec spec = new AlarmStatusSpec();
      spec.alarm = alarm;
      spec.status = status;
      return spec;
   }

   /**
    * Success means no error and the result naming the expected target, or the context entity for
    * add.
    */
   private static void assertSucceeded(OperationResult result, Object entity) {
      assertNull(result.error);
      assertEquals(entity, result.entity);
   }

   private static void assertFailed(OperationResult result, Object entity) {
      assertNotNull(result.error);
      assertEquals(entity, result.entity);
   }
}
