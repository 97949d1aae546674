// Stand-in for the host's session to one managed server, and for the server itself: its inventory
// and stored properties, alarm definitions and triggered alarm states, event and performance
// counter descriptions, and its AlarmManager, EventManager, PerformanceManager and Alarm objects.
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.alarm.Alarm;
import com.vmware.vim.binding.vim.alarm.AlarmDescription;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vim.binding.vim.event.EventDescription.EventArgDesc;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VcServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class VcService {
   private static final int TOP_TRIGGERED_COUNT = 150;
   private static final int TOP4_COUNT = 4;

   public final EventDescription eventDescription = new EventDescription();
   public final Map<String, EventArgDesc[]> eventArguments = new HashMap<>();
   public final List<CounterInfo> counters = new ArrayList<>();
   public final AlarmDescription alarmDescription = new AlarmDescription();
   /** The user this session acts as. */
   public String userName = System.getProperty("user.name");

   private final String _guid;
   private final String _name;
   private final ServiceInstanceContent _content = new ServiceInstanceContent();
   private final Map<ManagedObjectReference, Map<String, Object>> _properties = new LinkedHashMap<>();
   private final Map<ManagedObjectReference, AlarmInfo> _alarms = new LinkedHashMap<>();
   private final List<AlarmState> _states = new ArrayList<>();
   private int _lastAlarmId;
   private int _lastEventKey;

   public VcService(String guid, String name, String version, String osType) {
      _guid = guid;
      _name = name;
      _content.about = new AboutInfo();
      _content.about.version = version;
      _content.about.osType = osType;
      _content.rootFolder = addEntity("Folder", "group-d1", "Datacenters");
      _content.alarmManager = new ManagedObjectReference("AlarmManager", "AlarmManager", guid);
      _content.eventManager = new ManagedObjectReference("EventManager", "EventManager", guid);
      _content.perfManager = new ManagedObjectReference("PerformanceManager", "PerfMgr", guid);
   }

   public String getServiceGuid() {
      return _guid;
   }

   public String getServiceName() {
      return _name;
   }

   public String getServiceVersion() {
      return _content.about.version;
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return _content;
   }

   public ServiceInstance getServiceInstance() {
      return () -> _content;
   }

   // ---- inventory ----

   public ManagedObjectReference addEntity(String type, String value, String name) {
      ManagedObjectReference entity = new ManagedObjectReference(type, value, _guid);
      _properties.put(entity, new HashMap<>());
      setProperty(entity, "name", name);
      return entity;
   }

   public void setProperty(ManagedObjectReference object, String property, Object value) {
      _properties.get(object).put(property, value);
   }

   /** Every object of the inventory: the entities and the alarm definitions. */
   public List<ManagedObjectReference> getObjects() {
      List<ManagedObjectReference> objects = new ArrayList<>(_properties.keySet());
      objects.addAll(_alarms.keySet());
      return objects;
   }

   public boolean knows(Object object) {
      return _properties.containsKey(object) || _alarms.containsKey(object);
   }

   /** A property as the server computes or stores it, null when the object has none. */
   public Object getProperty(ManagedObjectReference object, String property) {
      AlarmInfo info = _alarms.get(object);
      switch (property) {
      case "triggeredAlarmState":
         return triggeredOn(object).toArray(new AlarmState[0]);
      case "triggeredAlarmState._length":
         return triggeredOn(object).size();
      case "topTriggeredAndUnacknowledgedAlarmState":
         return topTriggered(object, false);
      case "topTriggeredAndAcknowledgedAlarmState":
         return topTriggered(object, true);
      case "entityAlarms":
         return entityAlarms(object, Integer.MAX_VALUE);
      case "entityAlarmsTop4":
         return entityAlarms(object, TOP4_COUNT);
      case "vCenterName":
         return object.equals(_content.rootFolder) ? _name : null;
      case "info":
         return info;
      case "info.name":
         return info == null ? null : info.name;
      case "info.expression":
         return info == null ? null : info.expression;
      default:
         Map<String, Object> stored = _properties.get(object);
         return stored == null ? null : stored.get(property);
      }
   }

   // ---- alarms ----

   /** The alarm fires on the entity: a new state, or the known state triggered again. */
   public AlarmState trigger(ManagedObjectReference alarm, ManagedObjectReference entity,
         Status status, Calendar time) {
      AlarmState state = findState(alarm, entity);
      if (state == null) {
         state = new AlarmState();
         state.key = alarm.getValue() + "." + entity.getValue();
         state.alarm = alarm;
         state.entity = entity;
         _states.add(state);
      }
      state.overallStatus = status;
      state.time = time;
      state.acknowledged = false;
      state.eventKey = ++_lastEventKey;
      return state;
   }

   /** Non-green states on the entity; the root folder holds those of the whole inventory. */
   private List<AlarmState> triggeredOn(ManagedObjectReference object) {
      // The server lists a triggered alarm on its entity and on every ancestor of it; this stub
      // has no ancestry and adds states only to the root folder's list besides the entity's own.
      return _states.stream()
            .filter(s -> s.overallStatus != Status.green)
            .filter(s -> object.equals(_content.rootFolder) || s.entity.equals(object))
            .collect(Collectors.toList());
   }

   private AlarmState[] topTriggered(ManagedObjectReference object, boolean acknowledged) {
      return triggeredOn(object).stream()
            .filter(s -> s.acknowledged == acknowledged)
            .sorted(Comparator.comparing((AlarmState s) -> s.time).reversed())
            .limit(TOP_TRIGGERED_COUNT)
            .toArray(AlarmState[]::new);
   }

   /**
    * The pre-fetched alarms of an entity on 6.8.5 and later: [0] its newest states,
    * unacknowledged first, [1] their definitions, [2] entity names keyed by reference value,
    * [3] the number of its triggered states.
    */
   private DynamicProperty[] entityAlarms(ManagedObjectReference entity, int count) {
      if (!VcServiceUtil.is685VcOrLaterByServerGuid(_guid, false)) {
         return null;
      }
      List<AlarmState> triggered = triggeredOn(entity);
      AlarmState[] states = triggered.stream()
            .sorted(Comparator.comparing((AlarmState s) -> s.acknowledged)
                  .thenComparing(s -> s.time, Comparator.reverseOrder()))
            .limit(count)
            .toArray(AlarmState[]::new);
      Set<AlarmInfo> infos = new LinkedHashSet<>();
      Map<String, String> names = new LinkedHashMap<>();
      for (AlarmState state : states) {
         AlarmInfo info = _alarms.get(state.alarm);
         infos.add(info);
         names.put(state.entity.getValue(), (String) getProperty(state.entity, "name"));
         names.put(info.entity.getValue(), (String) getProperty(info.entity, "name"));
      }
      return new DynamicProperty[] {
            new DynamicProperty("alarmState", states),
            new DynamicProperty("alarmInfo", infos.toArray(new AlarmInfo[0])),
            new DynamicProperty("entityName", names.entrySet().stream()
                  .map(e -> new KeyValue(e.getKey(), e.getValue())).toArray(KeyValue[]::new)),
            new DynamicProperty("totalCount", triggered.size())};
   }

   private AlarmState findState(ManagedObjectReference alarm, ManagedObjectReference entity) {
      for (AlarmState state : _states) {
         if (state.alarm.equals(alarm) && state.entity.equals(entity)) {
            return state;
         }
      }
      return null;
   }

   private AlarmState getState(ManagedObjectReference alarm, ManagedObjectReference entity) {
      AlarmState state = findState(alarm, entity);
      if (state == null) {
         throw new IllegalArgumentException("No state of " + alarm + " on " + entity);
      }
      return state;
   }

   private AlarmInfo getAlarmInfo(ManagedObjectReference alarm) {
      AlarmInfo info = _alarms.get(alarm);
      if (info == null) {
         // An unknown alarm fails here with IllegalArgumentException, where the server throws its
         // ManagedObjectNotFound fault; the message only names that fault.
         throw new IllegalArgumentException("ManagedObjectNotFound: " + alarm);
      }
      return info;
   }

   private void checkEntity(ManagedObjectReference entity) {
      // An unknown entity fails with IllegalArgumentException here, where the server throws a
      // ManagedObjectNotFound fault.
      if (!_properties.containsKey(entity)) {
         throw new IllegalArgumentException("ManagedObjectNotFound: " + entity);
      }
   }

   private static void copySpec(AlarmSpec spec, AlarmInfo info) {
      info.name = spec.name;
      info.systemName = spec.systemName;
      info.description = spec.description;
      info.expression = spec.expression;
      info.action = spec.action;
   }

   // ---- managed objects ----

   public Object getManagedObject(ManagedObjectReference mor) {
      if (mor.equals(_content.alarmManager)) {
         return _alarmManager;
      } else if (mor.equals(_content.eventManager)) {
         return _eventManager;
      } else if (mor.equals(_content.perfManager)) {
         return _performanceManager;
      }
      getAlarmInfo(mor);
      return new Alarm() {
         @Override
         public void reconfigure(AlarmSpec spec) {
            // As in create, this stub does not check the new name against other alarms, which the
            // server refuses with DuplicateName.
            copySpec(spec, getAlarmInfo(mor));
         }

         @Override
         public void remove() {
            getAlarmInfo(mor);
            _alarms.remove(mor);
            _states.removeIf(s -> s.alarm.equals(mor));
         }
      };
   }

   private final AlarmManager _alarmManager = new AlarmManager() {
      @Override
      public ManagedObjectReference create(ManagedObjectReference entity, AlarmSpec spec) {
         // The server refuses an alarm whose name is already used with a DuplicateName fault; this
         // stub makes no name check and accepts any spec.
         checkEntity(entity);
         AlarmInfo info = new AlarmInfo();
         copySpec(spec, info);
         info.key = "alarm-" + (++_lastAlarmId);
         info.alarm = new ManagedObjectReference("Alarm", info.key, _guid);
         info.entity = entity;
         _alarms.put(info.alarm, info);
         return info.alarm;
      }

      @Override
      public AlarmState[] getAlarmState(ManagedObjectReference entity) {
         checkEntity(entity);
         return _states.stream().filter(s -> s.entity.equals(entity)).toArray(AlarmState[]::new);
      }

      @Override
      public void acknowledgeAlarm(ManagedObjectReference alarm, ManagedObjectReference entity) {
         AlarmState state = getState(alarm, entity);
         state.acknowledged = true;
         state.acknowledgedByUser = userName;
         state.acknowledgedTime = Calendar.getInstance();
      }

      @Override
      public void setAlarmStatus(ManagedObjectReference alarm, ManagedObjectReference entity,
            String status) {
         getState(alarm, entity).overallStatus = Status.valueOf(status);
      }

      @Override
      public void setAlarmActionsEnabled(ManagedObjectReference entity, boolean enabled) {
         checkEntity(entity);
         setProperty(entity, "alarmActionsEnabled", enabled);
      }

      @Override
      public void enableAlarm(ManagedObjectReference alarm, ManagedObjectReference entity) {
         disabledAlarmsOf(alarm, entity).remove(alarm);
      }

      @Override
      public void disableAlarm(ManagedObjectReference alarm, ManagedObjectReference entity) {
         disabledAlarmsOf(alarm, entity).add(alarm);
      }

      /** The alarms disabled on an entity, stored as its "disabledAlarm" property. */
      @SuppressWarnings("unchecked")
      private Set<ManagedObjectReference> disabledAlarmsOf(ManagedObjectReference alarm,
            ManagedObjectReference entity) {
         getAlarmInfo(alarm);
         checkEntity(entity);
         return (Set<ManagedObjectReference>) _properties.get(entity)
               .computeIfAbsent("disabledAlarm", p -> new HashSet<ManagedObjectReference>());
      }

      @Override
      public AlarmDescription getDescription() {
         return alarmDescription;
      }
   };

   private final EventManager _eventManager = new EventManager() {
      @Override
      public EventDescription getDescription() {
         return eventDescription;
      }

      @Override
      public EventArgDesc[] retrieveArgumentDescription(String eventTypeId) {
         return eventArguments.get(eventTypeId);
      }
   };

   private final PerformanceManager _performanceManager = new PerformanceManager() {
      @Override
      public CounterInfo[] getPerfCounter() {
         return counters.toArray(new CounterInfo[0]);
      }

      @Override
      public CounterInfo[] queryCounter(int[] counterIds) {
         List<CounterInfo> result = new ArrayList<>();
         for (int id : counterIds) {
            counters.stream().filter(c -> c.key == id).forEach(result::add);
         }
         return result.toArray(new CounterInfo[0]);
      }
   };
}
