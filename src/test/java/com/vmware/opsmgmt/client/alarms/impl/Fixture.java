/*
 * Builds a test VcService per instance with a root folder and three entities (a datacenter, a host
 * and a VM), creates alarms on it through its alarm manager, and starts a PluginHost over one or
 * more such servers. The tests here create alarms and trigger their states on the server first,
 * then start the host and query it or process updates through it. Queries go through a
 * QueryExecutor on the host's data service, with paging taken from a result spec built here.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.vim.binding.vim.alarm.AlarmExpression;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.liveupdates.LiveUpdatesUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import standin.PluginHost;

/** Server stand-ins with a small inventory, and queries sent through the host stand-in. */
class Fixture {
   final VcService server;
   final ManagedObjectReference root;
   final ManagedObjectReference datacenter;
   final ManagedObjectReference host;
   final ManagedObjectReference vm;

   Fixture(String guid, String version, String osType) {
      // The host name is the guid plus ".lab.test". For example, guid "vc1" gives "vc1.lab.test",
      // which the update tests expect as the display name of alarms defined on the root folder.
      server = new VcService(guid, guid + ".lab.test", version, osType);
      root = server.getServiceInstanceContent().rootFolder;
      // These values make up the state keys the tests expect. The key is the alarm value, a dot,
      // then the entity value, so the first alarm triggered on the host gives "alarm-1.host-10".
      datacenter = server.addEntity("Datacenter", "datacenter-2", "Lab");
      host = server.addEntity("HostSystem", "host-10", "esx-10");
      vm = server.addEntity("VirtualMachine", "vm-20", "web-01");
   }

   AlarmManager alarmManager() {
      // The manager is found through the reference in the service content. The cast throws
      // ClassCastException if that reference maps to another kind of object.
      return (AlarmManager) server.getManagedObject(
            server.getServiceInstanceContent().alarmManager);
   }

   /**
    * Only the name and the expression are set. The expression may be null, as the update tests
    * pass it. The returned reference is what trigger and the expected metadata keys use.
    */
   ManagedObjectReference alarm(ManagedObjectReference entity, String name,
         AlarmExpression expression) throws Exception {
      AlarmSpec spec = new AlarmSpec();
      spec.name = name;
      spec.expression = expression;
      return alarmManager().create(entity, spec);
   }

   /** The system-defined DB health alarm, defined on the root folder. */
   ManagedObjectReference dbHealthAlarm() throws Exception {
      AlarmSpec spec = new AlarmSpec();
      spec.name = "DB health";
      spec.systemName = "alarm.DBHealthAlarm";
      // The system name is what sets this apart from an ordinary alarm. It is created on the root
      // folder with no expression.
      return alarmManager().create(root, spec);
   }

   /**
    * The year and month are fixed and only the day varies, so a larger day always means a newer
    * trigger time.
    */
   static Calendar day(int day) {
      return new GregorianCalendar(2026, Calendar.MARCH, day);
   }

   /** Starts the plug-in with alarm live updates on and the property-collector ones as given. */
   static PluginHost start(boolean pcBasedUpdates, VcService... servers) {
      // Alarm live updates are always switched on. Only the property-collector flag varies, and
      // the host keeps these settings, so a test can change them while the host runs.
      Properties settings = new Properties();
      settings.setProperty(LiveUpdatesUtil.ALARMS_ENABLED, "true");
      settings.setProperty(LiveUpdatesUtil.ALARMS_PC_BASED_UPDATE_ENABLED, String.valueOf(pcBasedUpdates));
      return new PluginHost(settings, servers);
   }

   /**
    * Matches items whose "info.entity" equals the given reference, within the given target type.
    */
   static PropertyConstraint forEntity(String targetType, ManagedObjectReference entity) {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = targetType;
      constraint.propertyName = "info.entity";
      constraint.comparator = Comparator.EQUALS;
      constraint.comparableValue = entity;
      return constraint;
   }

   /**
    * maxResultCount and offset are Integer, so null leaves that part of the paging unset.
    */
   static ResultSet query(PluginHost pluginHost, Constraint constraint, Integer maxResultCount,
         Integer offset, String... properties) {
      QuerySpec querySpec = new QuerySpecBuilder().buildQuerySpec(constraint, properties);
      // A new ResultSpec replaces whatever the builder put there, so the count and offset below
      // are the only paging the query carries.
      querySpec.resultSpec = new ResultSpec();
      querySpec.resultSpec.maxResultCount = maxResultCount;
      querySpec.resultSpec.offset = offset;
      return new QueryExecutor(pluginHost.dataService).getData(querySpec);
   }
}
