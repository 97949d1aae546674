/*
 * Exercises the three AlarmDefinitionInfoProvider queries against a fixture server seeded in
 * setUp. The seed holds event descriptions, registered event arguments, two counters, one status
 * collection and one alarm on the datacenter. That alarm ANDs two event expressions with a metric
 * expression and has a MigrateVM_Task action, so each query can be checked for what it extracts
 * from one definition. A second server is started alongside only so the wizard test can show that
 * it reads classifications from the queried entity's server alone. All tests share the plugin host
 * built in setUp and closed in tearDown.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.opsmgmt.client.alarms.AlarmDefInfoSpec;
import com.vmware.opsmgmt.client.alarms.AlarmDefinitionInfo;
import com.vmware.opsmgmt.client.alarms.AlarmEventArgsSpec;
import com.vmware.opsmgmt.client.alarms.EventAlarmDetails;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo.RollupType;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.action.MethodActionArgument;
import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vim.alarm.AlarmTriggeringAction;
import com.vmware.vim.binding.vim.alarm.AndAlarmExpression;
import com.vmware.vim.binding.vim.alarm.EventAlarmExpression;
import com.vmware.vim.binding.vim.alarm.GroupAlarmAction;
import com.vmware.vim.binding.vim.alarm.MetricAlarmExpression;
import com.vmware.vim.binding.vim.event.EventDescription.EventArgDesc;
import com.vmware.vim.binding.vim.event.EventDescription.EventDetail;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.PluginHost;

public class AlarmDefinitionInfoProviderTest {
   /**
    * Alarm expressions use these short type ids. The server's event descriptions list the same
    * types under the com.vmware.vim.binding prefix, so the provider must match the two forms.
    */
   private static final String CONNECTION_LOST = "vim.event.HostConnectionLostEvent";
   private static final String POWERED_OFF = "vim.event.VmPoweredOffEvent";

   private final Fixture vc = new Fixture("vc1", "6.7.0", "linux");
   private final Fixture other = new Fixture("vc2", "6.7.0", "linux");
   private final EventArgDesc hostName = new EventArgDesc("host.name", "Host");
   private final EventArgDesc datacenterName = new EventArgDesc("datacenter.name", "Datacenter");
   private final CounterInfo cpuUsage = new CounterInfo(6, "cpu", "usage", RollupType.average);
   private final CounterInfo memUsage = new CounterInfo(24, "mem", "usage", RollupType.average);
   private ManagedObjectReference alarm;
   private PluginHost pluginHost;
   private AlarmDefinitionInfoProvider provider;

   @Before
   public void setUp() throws Exception {
      // There are three event details: the two built-in types under their prefixed names, and an
      // EventEx entry described as Backup whose full format starts with the custom id
      // com.acme.Backup.
      vc.server.eventDescription.eventInfo = new EventDetail[] {
            detail("com.vmware.vim.binding." + CONNECTION_LOST, "Host connection lost", null),
            detail("com.vmware.vim.binding." + POWERED_OFF, "VM powered off", null),
            detail("com.vmware.vim.binding.vim.event.EventEx", "Backup", "com.acme.Backup|done")};
      // Only connection lost has registered arguments. Powered off has none, which is what the
      // null and empty-array expectations below rest on.
      vc.server.eventArguments.put(CONNECTION_LOST, new EventArgDesc[] {hostName, datacenterName});
      vc.server.counters.addAll(Arrays.asList(cpuUsage, memUsage));
      vc.server.alarmDescription.entityStatus = new ElementDescription[] {
            new ElementDescription("red", "Alert")};

      // The connection-lost expression names its type by eventTypeId and compares on host.name.
      // The powered-off expression gives only a binding type name, so both ways of naming an event
      // must be resolved.
      EventAlarmExpression connectionLost = new EventAlarmExpression();
      connectionLost.eventTypeId = CONNECTION_LOST;
      connectionLost.comparisons = new EventAlarmExpression.Comparison[] {
            new EventAlarmExpression.Comparison("host.name")};
      EventAlarmExpression poweredOff = new EventAlarmExpression();
      poweredOff.eventType = new TypeNameImpl("com.vmware.vim.binding." + POWERED_OFF, "VmPoweredOffEvent");
      AlarmSpec spec = new AlarmSpec();
      spec.name = "Host trouble";
      // The metric expression uses counter key 6, which is cpuUsage, so memUsage is not among the
      // counters the alarm itself uses.
      spec.expression = new AndAlarmExpression(connectionLost, poweredOff,
            new MetricAlarmExpression(new MetricId(6)));
      // The action has two arguments: the host reference and the plain string "x". Only the
      // reference is expected among migrateActionArgs, valued with the host's name.
      spec.action = new GroupAlarmAction(new AlarmTriggeringAction(new MethodAction(
            "MigrateVM_Task", new MethodActionArgument(vc.host), new MethodActionArgument("x"))));
      alarm = vc.alarmManager().create(vc.datacenter, spec);

      // The second server holds no alarm and is only used by the wizard test's classifications.
      pluginHost = Fixture.start(false, vc.server, other.server);
      provider = pluginHost.getBean(AlarmDefinitionInfoProvider.class);
   }

   @After
   public void tearDown() {
      pluginHost.close();
   }

   @Test
   public void alarmDefinitionInfoListsWhatTheAlarmUses() throws Exception {
      // Two collection names are asked for. The unknown one is dropped, so only entityStatus comes
      // back, with its "Alert" label.
      AlarmDefinitionInfo info = provider.getAlarmDefinitionInfo(alarm,
            new Object[] {"entityStatus", "noSuchCollection"});

      EventAlarmDetails[] events = sorted(info.events);
      assertEquals(2, events.length);
      assertEquals(CONNECTION_LOST, events[0].eventTypeId);
      assertEquals("Host connection lost", events[0].description);
      // For an alarm's own events, only the arguments its comparisons use are returned: host.name
      // but not datacenter.name. Powered off has no comparisons or registered arguments and gets
      // null.
      assertArrayEquals("only the compared arguments", new EventArgDesc[] {hostName},
            events[0].eventArguments);
      assertEquals(POWERED_OFF, events[1].eventTypeId);
      assertNull(events[1].eventArguments);
      assertArrayEquals(new CounterInfo[] {cpuUsage}, info.counters);
      assertEquals(1, info.states.length);
      assertEquals("entityStatus", info.states[0].name);
      assertEquals("Alert", info.states[0].states[0].label);
      PropertyValue migrateTarget = info.migrateActionArgs[0];
      assertEquals(1, info.migrateActionArgs.length);
      assertEquals(vc.host, migrateTarget.resourceObject);
      assertEquals("esx-10", migrateTarget.value);
   }

   @Test
   public void wizardInfoListsSupportedAndAlarmEventsAndCounters() throws Exception {
      // Both servers get a HostSystem classification with the same id ec-1. The one on other lists
      // HostShutdownEvent, which must not appear in the result for vc.host.
      ManagedObjectReference classification = vc.server.addEntity("EventClassification", "ec-1", "");
      vc.server.setProperty(classification, "objectType", "HostSystem");
      vc.server.setProperty(classification, "eventsByObjectType", Set.of(
            "com.vmware.vim.binding." + CONNECTION_LOST, "vim.event.DatastoreRemovedOnHostEvent",
            "com.acme.Backup"));
      ManagedObjectReference otherClassification =
            other.server.addEntity("EventClassification", "ec-1", "");
      other.server.setProperty(otherClassification, "objectType", "HostSystem");
      other.server.setProperty(otherClassification, "eventsByObjectType",
            Set.of("vim.event.HostShutdownEvent"));
      AlarmDefInfoSpec spec = new AlarmDefInfoSpec();
      spec.alarm = alarm;
      spec.moType = "HostSystem";
      spec.getEvents = true;
      spec.counters = new String[] {"mem.usage.average"};
      spec.serverCollections = new String[] {"entityStatus"};

      // The expected events are the host server's classified types plus the alarm's own types,
      // restricted to types the server describes. DatastoreRemovedOnHostEvent has no description
      // and is absent. Powered off is present only because the alarm uses it.
      AlarmDefinitionInfo info = provider.getAlarmWizardInfo(vc.host, spec);

      EventAlarmDetails[] events = sorted(info.events);
      assertArrayEquals("events of the host's server alone",
            new String[] {"com.acme.Backup", CONNECTION_LOST, POWERED_OFF},
            Arrays.stream(events).map(e -> e.eventTypeId).toArray());
      assertEquals("Backup", events[0].description);
      assertTrue(events[0].isCustomEvent);
      // Arguments are filled only for the alarm's events. The custom backup event has none.
      // Connection lost gets both registered arguments here, unlike the definition info query,
      // which keeps only the compared one.
      assertNull("arguments only of the alarm's events", events[0].eventArguments);
      assertFalse(events[1].isCustomEvent);
      assertArrayEquals(new EventArgDesc[] {hostName, datacenterName}, events[1].eventArguments);
      CounterInfo[] counters = info.counters;
      // The expected counters are the requested mem.usage.average plus the alarm's cpu counter.
      // Their order is not asserted, so they are sorted by key before comparing.
      Arrays.sort(counters, Comparator.comparingInt(c -> c.key));
      assertArrayEquals(new CounterInfo[] {cpuUsage, memUsage}, counters);
      assertEquals("entityStatus", info.states[0].name);
   }

   @Test
   public void eventArgumentsOfOneEventType() throws Exception {
      AlarmEventArgsSpec spec = new AlarmEventArgsSpec();
      spec.eventTypeId = CONNECTION_LOST;
      assertArrayEquals(new EventArgDesc[] {hostName, datacenterName},
            provider.getAlarmEventArgs(vc.host, spec));

      spec.eventTypeId = POWERED_OFF;
      assertArrayEquals(new EventArgDesc[0], provider.getAlarmEventArgs(vc.host, spec));

      spec.eventTypeId = "";
      assertThrows(IllegalArgumentException.class, () -> provider.getAlarmEventArgs(vc.host, spec));
   }

   /**
    * Builds an EventDetail whose type name has a null short name, matching how the seeded
    * descriptions are written.
    */
   private static EventDetail detail(String type, String description, String fullFormat) {
      return new EventDetail(new TypeNameImpl(type, null), description, fullFormat);
   }

   /**
    * Sorts the provider's array in place by type id, so the assertions do not depend on the order
    * the provider returns.
    */
   private static EventAlarmDetails[] sorted(EventAlarmDetails[] events) {
      Arrays.sort(events, Comparator.comparing(e -> e.eventTypeId));
      return events;
   }
}
