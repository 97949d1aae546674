/*
 * Checks how AlarmChangeProcessorImpl turns a list of server alarm changes into one partial update
 * on the alarms topic. A single test passes six changes to process and then reads the resulting
 * items in order. A first trigger becomes a full item whose metadata names come from the server or
 * from the change itself. A clear becomes a data-less delta keyed by a string. A retrigger or
 * acknowledgement becomes a delta that carries the new state. The plugin host runs over one
 * fixture server and is closed by try-with-resources.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import static com.vmware.opsmgmt.client.alarms.impl.Fixture.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vim.alarm.EventAlarmExpression;
import com.vmware.vim.binding.vim.cdc.AlarmChange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.PluginHost;

public class AlarmChangeProcessorImplTest {
   private final Fixture vc = new Fixture("vc1", "6.7.0", "linux");

   @Test
   public void alarmChangesBecomeOneUpdateWithMissingNamesLookedUp() throws Exception {
      ManagedObjectReference cpu = vc.alarm(vc.datacenter, "CPU usage", new EventAlarmExpression());
      ManagedObjectReference unknown = new ManagedObjectReference("Alarm", "alarm-99", "vc1");
      // The acknowledgement change is built outside the list because the change helper does not
      // set acknowledgedByUser.
      AlarmChange acknowledged = change("acknowledged", cpu, vc.host, null, null);
      acknowledged.acknowledgedByUser = "admin";

      try (PluginHost pluginHost = Fixture.start(false, vc.server)) {
         // The last change names alarm-99, which the fixture never created. So six changes go in
         // and five items come back, and the items keep the order of the changes that produced
         // them.
         PartialUpdate<AlarmState> update = pluginHost.getBean(AlarmChangeProcessorImpl.class)
               .process(List.of(
                     change("triggered", cpu, vc.host, null, null),
                     change("triggered", cpu, vc.vm, "web-01 (given)", "CPU (given)"),
                     change("cleared", cpu, vc.datacenter, null, null),
                     change("retriggered", cpu, vc.host, null, null),
                     acknowledged,
                     change("triggered", unknown, vc.host, null, null)), "test: ");

         assertEquals("/topic/alarms", update.getDestination());
         List<PartialUpdateItem<AlarmState>> items = update.updates;
         assertEquals("the alarm the server does not know is dropped", 5, items.size());

         // A first trigger is a full item whose data key is "alarm id.entity id", here
         // alarm-1.host-10. The change gives no names, so the alarm name "CPU usage" and entity
         // name esx-10 are looked up on the server. hasExpression is true because the alarm was
         // created with an event expression.
         PartialUpdateItem<AlarmState> triggered = items.get(0);
         assertFalse(triggered.isDelta);
         assertEquals(cpu, triggered.resourceObject);
         assertEquals("alarm-1.host-10", triggered.data.key);
         assertEquals(Status.red, triggered.data.overallStatus);
         assertEquals(Map.of("objUpdateGuid", "vc1", "alarmName", "CPU usage",
               "entityName", "esx-10", "hasExpression", true), triggered.metadata);
         // When the change already carries both names, they are used as given. hasExpression is
         // false for this item, even though it is the same alarm as item 0.
         assertEquals(Map.of("objUpdateGuid", "vc1", "alarmName", "CPU (given)",
               "entityName", "web-01 (given)", "hasExpression", false), items.get(1).metadata);

         // A clear is a delta with null data. Its resource object is the string
         // alarm-1.datacenter-2 rather than the alarm reference, and its metadata holds only the
         // server guid.
         PartialUpdateItem<AlarmState> cleared = items.get(2);
         assertTrue(cleared.isDelta);
         assertNull(cleared.data);
         assertEquals("alarm-1.datacenter-2", cleared.resourceObject);
         assertEquals(Map.of("objUpdateGuid", "vc1"), cleared.metadata);

         // A retrigger becomes a delta on the alarm reference whose state is not acknowledged. The
         // acknowledgement that follows carries acknowledged true and the user set above.
         assertTrue(items.get(3).isDelta);
         assertEquals(cpu, items.get(3).resourceObject);
         assertFalse(items.get(3).data.acknowledged);
         assertTrue(items.get(4).data.acknowledged);
         assertEquals("admin", items.get(4).data.acknowledgedByUser);
      }
   }

   /**
    * Every change gets status red and day 1, so items differ only in kind, alarm, entity and the
    * optional names. A null name asks the processor to look it up.
    */
   private static AlarmChange change(String kind, ManagedObjectReference alarm,
         ManagedObjectReference entity, String entityName, String alarmName) {
      AlarmChange change = new AlarmChange();
      change.kind = kind;
      change.alarm = alarm;
      change.entity = entity;
      change.entityName = entityName;
      change.alarmName = alarmName;
      change.overallStatus = Status.red;
      change.time = day(1);
      return change;
   }
}
