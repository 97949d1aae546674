/*
 * Builds alarm metadata for a UI data layer. For an existing alarm, it flattens the alarm's
 * expression tree into event and metric conditions. It then resolves event descriptions and
 * arguments, performance counter descriptions, alarm state lists and the names of objects that
 * migrate actions point to. For inventory objects, it builds wizard data: events supported by the
 * object type plus any used by an edited alarm, counters matched by id or by name, and argument
 * lists for one event type. Managers are looked up per call from the server GUID of the input
 * reference, and other data goes through the DataService given at construction, the only shared
 * state.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.opsmgmt.client.alarms.AlarmDefInfoSpec;
import com.vmware.opsmgmt.client.alarms.AlarmDefinitionInfo;
import com.vmware.opsmgmt.client.alarms.AlarmEventArgsSpec;
import com.vmware.opsmgmt.client.alarms.EventAlarmDetails;
import com.vmware.opsmgmt.client.alarms.ServerCollection;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.action.Action;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.action.MethodActionArgument;
import com.vmware.vim.binding.vim.alarm.AlarmAction;
import com.vmware.vim.binding.vim.alarm.AlarmDescription;
import com.vmware.vim.binding.vim.alarm.AlarmExpression;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.alarm.AlarmTriggeringAction;
import com.vmware.vim.binding.vim.alarm.AndAlarmExpression;
import com.vmware.vim.binding.vim.alarm.EventAlarmExpression;
import com.vmware.vim.binding.vim.alarm.GroupAlarmAction;
import com.vmware.vim.binding.vim.alarm.MetricAlarmExpression;
import com.vmware.vim.binding.vim.alarm.OrAlarmExpression;
import com.vmware.vim.binding.vim.event.EventDescription.EventArgDesc;
import com.vmware.vim.binding.vim.event.EventDescription.EventDetail;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.event.ExtendedEvent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a list of an alarm's associated events and metrics
 */
public class AlarmDefinitionInfoProvider implements PropertyProviderBean {

   // The kind of alarm action whose arguments' moref values need to be collected.
   private static final String MIGRATE_ACTION_NAME = "MigrateVM_Task";

   /**
    * Stripped from binding class names to give event type ids, e.g.
    * "com.vmware.vim.binding.vim.event.VmRemovedEvent" becomes "vim.event.VmRemovedEvent", which
    * then matches an entry below.
    */
   private static final String BINDING_PACKAGE = "com.vmware.vim.binding.";

   /**
    * Event type ids matched by exact, case-sensitive string equality in isOperativeTrigger, so the
    * prefixed and bare forms of VmRemovedEvent each need their own entry. getEventsInfo drops
    * these from wizard lists and getEventDescriptions leaves them out of its lookup map.
    */
   private static final String[] INOPERATIVE_TRIGGERS = {
      "vim.event.DatastoreRemovedOnHostEvent",
      "vim.event.VmRemovedEvent",
      "VmRemovedEvent",
      "com.vmware.license.DefaultLicenseKeyChangedEvent"
   };

   private static final Log _logger = LogFactory.getLog(AlarmDefinitionInfoProvider.class);

   /**
    * Used for reading alarm info, the event classification query and object-name lookups; set once
    * in the constructor and never reassigned.
    */
   private DataService _dataService;

   public AlarmDefinitionInfoProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Provider entry for Alarm objects; serverCollections holds names of AlarmDescription fields
    * whose state lists should be returned.
    */
   @type("Alarm")
   public AlarmDefinitionInfo getAlarmDefinitionInfo(
         ManagedObjectReference moRef, Object[] serverCollections) throws Exception {
      return getAlarmDefinitionInfoForAlarm(moRef, serverCollections);
   }

   /**
    * Wizard entry for the listed entity types. States are filled only when the spec names
    * collections; events only when spec.getEvents is set; counters are computed on every call.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch," +
                  "Folder,DatacenterFolder,DatastoreFolder,HostFolder," +
                  "NetworkFolder,VirtualMachineFolder,Datacenter,ComputeResource," +
                  "HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource," +
                  "ResourcePool,Network,DistributedVirtualPortgroup," +
                  "Datastore,StoragePod")
   public AlarmDefinitionInfo getAlarmWizardInfo(ManagedObjectReference moRef,
         AlarmDefInfoSpec spec) throws Exception {
      AlarmDefinitionInfo info = new AlarmDefinitionInfo();
      // Event, performance and alarm managers for this call are all resolved from the server
      // owning moRef.
      String serverGuid = moRef.getServerGuid();

      if (spec.serverCollections != null && spec.serverCollections.length != 0) {
         info.states = processServerCollections(serverGuid, spec.serverCollections);
      }

      // Both lists stay empty when spec.alarm is null, so the results then reflect only the object
      // type and spec.counters.
      List<EventAlarmExpression> eventExpressions = new LinkedList<>();
      List<MetricAlarmExpression> meticExpressions = new LinkedList<>();
      if (spec.alarm != null) {
         AlarmInfo alarmInfo = getAlarmInfo(spec.alarm);
         AlarmExpression alarmExpression = alarmInfo.expression;

         extractAlarmExpressions(alarmExpression, eventExpressions, meticExpressions);
      }

      if (spec.getEvents) {
         // Passing the alarm's event expressions makes events used by the edited alarm appear even
         // when the classification query does not list them for moType.
         info.events = getEventsInfo(spec.moType, moRef, eventExpressions, spec.includeAllEventArgs);
      }

      // With no metric expressions and no spec.counters, nothing matches and the result is an
      // empty array rather than null.
      info.counters = getCounterInfo(meticExpressions, serverGuid, spec.counters);

      return info;
   }

   /**
    * Returns argument descriptions for a single event type. A null answer from the server becomes
    * an empty array, so this method never returns null.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch," +
         "Folder,DatacenterFolder,DatastoreFolder,HostFolder," +
         "NetworkFolder,VirtualMachineFolder,Datacenter,ComputeResource," +
         "HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource," +
         "ResourcePool,Network,DistributedVirtualPortgroup," +
         "Datastore,StoragePod")
   public EventArgDesc[] getAlarmEventArgs(ManagedObjectReference moRef, AlarmEventArgsSpec spec)
         throws Exception {

      // Validate throws IllegalArgumentException for a null spec or a null or empty eventTypeId
      // before any server call is made.
      Validate.notNull(spec);
      Validate.notEmpty(spec.eventTypeId, "eventTypeId is required");

      EventManager eventManager = getEventManager(moRef.getServerGuid());
      EventArgDesc[] eventArguments = eventManager.retrieveArgumentDescription(spec.eventTypeId);
      if (eventArguments == null) {
         eventArguments = new EventArgDesc[0];
      }
      return eventArguments;
   }

   /**
    * Builds the wizard event list as the union of events classified as supported for moType and
    * every non-empty event type id in the given expressions. Inoperative triggers are then
    * removed. Argument descriptions cost one server call per event, so they are fetched only for
    * events in the current alarm unless includeAllEventArgs asks for all.
    */
   private EventAlarmDetails[] getEventsInfo(String moType, ManagedObjectReference moRef,
                                             List<EventAlarmExpression> eventExpressions, boolean includeAllEventArgs)
           throws Exception {
      EventManager eventManager = getEventManager(moRef.getServerGuid());
      Map<String, EventDetail> eventDetailsByEventTypeId = getEventDescriptions(eventManager);

      // The returned set is a fresh HashSet, so adding the alarm's ids into it is allowed. The
      // output order follows set iteration and is not sorted.
      Set<String> supportedEvents = getSupportedEvents(moType, moRef);
      Set<String> currentAlarmEvents = new HashSet<>();
      for (EventAlarmExpression expression : eventExpressions) {
         String eventTypeId = getEventTypeId(expression);
         if (StringUtils.isEmpty(eventTypeId)) {
            continue;
         }
         supportedEvents.add(eventTypeId);
         currentAlarmEvents.add(eventTypeId);
      }
      List<EventAlarmDetails> events = new ArrayList<>();

      // Ids found both by classification and in the alarm are already merged by the set, so each
      // event yields one entry.
      for (String eventTypeId : supportedEvents) {
         if (!isOperativeTrigger(eventTypeId)) {
            continue;
         }
         EventDetail detail = eventDetailsByEventTypeId.get(eventTypeId);
         String description = null;
         // An id missing from the description map keeps a null description, and isCustomEvent then
         // reports it as custom.
         if (detail != null) {
            description = detail.description;
         }
         EventAlarmDetails details = new EventAlarmDetails();
         details.eventTypeId = eventTypeId;
         details.description = description;
         details.isCustomEvent = isCustomEvent(detail);
         // Example: with includeAllEventArgs false and an alarm using only event X, X gets its
         // argument descriptions and every other listed event keeps eventArguments null.
         if (includeAllEventArgs || currentAlarmEvents.contains(eventTypeId)) {
            details.eventArguments = eventManager.retrieveArgumentDescription(eventTypeId);
         }
         events.add(details);
      }
      return events.toArray(new EventAlarmDetails[events.size()]);
   }

   /**
    * Selects counters in two ways: by id taken from the alarm's metric expressions, or by a
    * lower-cased "group.name.rollup" key listed in counters. All counters of the server are
    * fetched once and scanned. Results are collected in a set, so the returned order is
    * unspecified.
    */
   private CounterInfo[] getCounterInfo(List<MetricAlarmExpression> meticExpressions,
                                        String serverGuid, String[] counters) throws Exception {
      Set<Integer> counterIds = new HashSet<>();
      for (MetricAlarmExpression metricExpression : meticExpressions) {
         counterIds.add(metricExpression.getMetric().getCounterId());
      }

      Set<String> counterNames = new HashSet<>();
      if (counters != null) {
         counterNames.addAll(Arrays.asList(counters));
      }

      Set<CounterInfo> counterInfoResults = new HashSet<>();

      PerformanceManager performanceManager = getPerformanceManager(serverGuid);
      CounterInfo[] counterInfos = performanceManager.getPerfCounter();

      for (CounterInfo counterInfo : counterInfos) {
         // A counter matched by id is not tested again by name.
         if (counterIds.contains(counterInfo.key)) {
            counterInfoResults.add(counterInfo);
         } else {
            // Example: group key cpu, name key usage and a rollup printing as average give
            // cpu.usage.average. Only this built key is lower-cased, so an entry in counters
            // written as CPU.usage.average never matches.
            String counterName = counterInfo.groupInfo.key + "." + counterInfo.nameInfo.key + "." +
                  counterInfo.rollupType.toString();
            counterName = counterName.toLowerCase();
            if (counterNames.contains(counterName)) {
               counterInfoResults.add(counterInfo);
            }
         }
      }
      return counterInfoResults.toArray(new CounterInfo[counterInfoResults.size()]);
   }

   /**
    * Creates an AlarmDefinitionInfo instance by extracting counterIds and eventTypeIds
    * from the alarm expressions of the input Alarm instance.
    *
    * @param alarmRef - the reference to the alarm instance
    * @param serverCollections - names of available server collections
    */
   private AlarmDefinitionInfo getAlarmDefinitionInfoForAlarm(
                                 ManagedObjectReference alarmRef,
                                 Object[] serverCollections) throws Exception {
      List<EventAlarmExpression> eventExpressions = new LinkedList<>();
      List<MetricAlarmExpression> meticExpressions = new LinkedList<>();

      // Flattening discards the And/Or structure; only the leaf conditions are kept for lookup.
      AlarmInfo alarmInfo = getAlarmInfo(alarmRef);
      AlarmExpression alarmExpression = alarmInfo.expression;

      extractAlarmExpressions(alarmExpression, eventExpressions, meticExpressions);

      // Every manager lookup below uses the alarm reference's own server GUID.
      String serverGuid = alarmRef.getServerGuid();
      AlarmDefinitionInfo info = new AlarmDefinitionInfo();
      // Unlike the wizard path, events and counters here are null when the alarm has no condition
      // of that kind.
      info.events = processEventAlarmExpressions(serverGuid, eventExpressions);
      info.counters = processMetricAlarmExpressions(serverGuid, meticExpressions);
      info.states = processServerCollections(serverGuid, serverCollections);
      // Returns an empty array, not null, when the alarm has no migrate action with object
      // arguments.
      info.migrateActionArgs = getMigrateActionMoRefsNames(alarmInfo.action);

      return info;
   }

   /**
    * Recursively retrieves EventAlarmExpression and MetricAlarmExpression instances from the input expression.
    */
   private void extractAlarmExpressions(AlarmExpression expression,
                                        List<EventAlarmExpression> eventExpressions,
                                        List<MetricAlarmExpression> metricExpressions) {
      // Walks And and Or nodes depth-first, so leaves are appended in tree order. Any other
      // expression type is ignored, and a null expression matches no instanceof test and adds
      // nothing.
      if (expression instanceof AndAlarmExpression) {
         AndAlarmExpression andAlarmExpression = (AndAlarmExpression)expression;
         for (AlarmExpression exp : andAlarmExpression.expression) {
            extractAlarmExpressions(exp, eventExpressions, metricExpressions);
         }
      } else if (expression instanceof OrAlarmExpression) {
         OrAlarmExpression orAlarmExpression = (OrAlarmExpression)expression;
         for (AlarmExpression exp : orAlarmExpression.expression) {
            extractAlarmExpressions(exp, eventExpressions, metricExpressions);
         }
      } else if (expression instanceof EventAlarmExpression) {
         eventExpressions.add((EventAlarmExpression)expression);
      } else if (expression instanceof MetricAlarmExpression) {
         metricExpressions.add((MetricAlarmExpression)expression);
      }
   }

   /**
    * Prepares the metadata for the events collected from the input eventAlarmExpressions list.
    */
   private EventAlarmDetails[] processEventAlarmExpressions(String serverGuid,
                                      List<EventAlarmExpression> eventAlarmExpressions) throws Exception {
      // Returns null for a null or empty list. It also returns null when every expression lacks a
      // usable event type id.
      if (eventAlarmExpressions == null || eventAlarmExpressions.isEmpty()) {
         return null;
      }

      EventManager eventManager = getEventManager(serverGuid);
      Map<String, EventDetail> eventDetailByEventTypeId = getEventDescriptions(eventManager);

      Map<String, EventAlarmDetails> detailsByEventTypeId = new HashMap<>();
      Map<String, Set<String>>  argumentsByEventTypeId = new HashMap<>();
      // Produces one details entry per distinct event type id. The description and the full
      // argument fetch come from the first expression seen for that id.
      for (EventAlarmExpression expression : eventAlarmExpressions) {
         String eventTypeId = getEventTypeId(expression);
         if (StringUtils.isEmpty(eventTypeId)) {
            continue;
         }

         //cache arguments used in alarm for particular eventId.
         cacheEventArguments(argumentsByEventTypeId, eventTypeId, expression);

         if (detailsByEventTypeId.containsKey(eventTypeId)) {
            continue;
         }

         String description = null;
         EventDetail detail = eventDetailByEventTypeId.get(eventTypeId);

         if (detail != null) {
            description = detail.description;
         }
         EventAlarmDetails details = new EventAlarmDetails();
         details.eventTypeId = eventTypeId;
         details.description = description;
         details.eventArguments = eventManager.retrieveArgumentDescription(eventTypeId);
         detailsByEventTypeId.put(eventTypeId, details);
      }

      if (detailsByEventTypeId.isEmpty()) {
         return null;
      }

      // Trims each event's arguments to the names used in comparisons. Events used without
      // comparisons end with null arguments.
      filterEventArguments(detailsByEventTypeId, argumentsByEventTypeId);
      // Values come from a HashMap, so the order of the result does not follow the expression
      // order.
      return detailsByEventTypeId.values().toArray(new EventAlarmDetails[detailsByEventTypeId.size()]);
   }

   /**
    * Prepares the metadata for the metrics collected from the input metricAlarmExpressions list.
    */
   private CounterInfo[] processMetricAlarmExpressions(String serverGuid,
            List<MetricAlarmExpression> metricAlarmExpressions) throws Exception {
      if (metricAlarmExpressions == null || metricAlarmExpressions.isEmpty()) {
         return null;
      }

      PerformanceManager performanceManager  = getPerformanceManager(serverGuid);
      // One slot per expression with duplicates kept: two conditions on counter 6 give [6, 6] to
      // queryCounter.
      int[] counterIds = new int[metricAlarmExpressions.size()];
      for (int i = 0; i < metricAlarmExpressions.size(); i++) {
         counterIds[i] = metricAlarmExpressions.get(i).getMetric().getCounterId();
      }

      return performanceManager.queryCounter(counterIds);
   }

   /**
    * Prepares the metadata for which states exist on the objects
    * collected from the input serverCollections list.
    */
   private ServerCollection[] processServerCollections(String serverGuid,
         Object[] serverCollections) throws Exception {
      // Each entry is cast to String and used as the name of a field declared on the runtime class
      // of the AlarmDescription, read through reflection. getDeclaredField does not see inherited
      // fields. Any exception, such as a non-String entry, an unknown name or a value that is not
      // ElementDescription[], is logged and only that entry is skipped.
      if (serverCollections == null || serverCollections.length == 0) {
         return null;
      }
      AlarmManager alarmManager = getAlarmManager(serverGuid);
      AlarmDescription description = alarmManager.getDescription();

      List<ServerCollection> statesList = new ArrayList<>();
      for (Object serverCollection : serverCollections) {
         try {
            String collectionName = (String)serverCollection;
            Field f = description.getClass().getDeclaredField(collectionName);
            ServerCollection collection = new ServerCollection();
            collection.name = collectionName;
            collection.states = (ElementDescription[])f.get(description);
            statesList.add(collection);
         } catch (Exception e) {
            _logger.error("Unable to retrieve AlarmDescription.", e);
         }
      }
      // When no entry resolves, the result is null rather than an empty array.
      if (statesList.isEmpty()) {
         return null;
      }
      return statesList.toArray(new ServerCollection[statesList.size()]);
   }


   /**
    * Gathers object references passed to migrate actions anywhere in the action tree. It reads
    * their "name" property in one DataService call.
    */
   private PropertyValue[] getMigrateActionMoRefsNames(AlarmAction action) throws Exception {
      List<ManagedObjectReference> migrateActionManageObjects = new LinkedList<>();
      retrieveMigrateActionMoArguments(action, migrateActionManageObjects);

      if (migrateActionManageObjects.size() > 0) {
         ManagedObjectReference[] arrMo = migrateActionManageObjects.toArray(new ManagedObjectReference[migrateActionManageObjects.size()]);
         return QueryUtil.getProperties(_dataService, arrMo, new String[] { "name" });
      }

      return new PropertyValue[0];
   }

   /**
    * Traverses the input alarmAction recursively until it finds the input action of type MigrateActionName
    * and retrieves the arguments of type ManageObjectReference from this action into moRefs list.
    */
   private void retrieveMigrateActionMoArguments(AlarmAction alarmAction,
                                                 List<ManagedObjectReference> moRefs) throws Exception {
      // Group actions are walked recursively, in order. Only a triggering action that wraps a
      // MethodAction named MIGRATE_ACTION_NAME contributes, and only arguments whose value is a
      // ManagedObjectReference are kept, duplicates included. A null action matches no branch and
      // adds nothing.
      if (alarmAction instanceof GroupAlarmAction) {
         for (AlarmAction action : ((GroupAlarmAction)alarmAction).action) {
            retrieveMigrateActionMoArguments(action, moRefs);
         }
      } else if (alarmAction instanceof AlarmTriggeringAction) {
         Action action = ((AlarmTriggeringAction)alarmAction).action;
         if (action instanceof MethodAction) {
            MethodAction methodAction = (MethodAction)action;
            if (MIGRATE_ACTION_NAME.equals(methodAction.name.toString())) {
               for (MethodActionArgument arg : methodAction.argument) {
                  if (arg.value instanceof ManagedObjectReference) {
                     moRefs.add((ManagedObjectReference)arg.value);
                  }
               }
            }
         }
      }
   }

   /**
    * Fetches the EventManager instance from the VC service corresponding to this UI.
    */
   private EventManager getEventManager(String vcServerGuid) throws Exception {
      // Finds the VcService registered for the GUID and turns the eventManager reference from its
      // service content into a managed object. The lookup is repeated on every call, since nothing
      // is cached here.
      VcService vcService = VimSessionUtil.getService(vcServerGuid);
      ManagedObjectReference eventMgrRef = vcService.getServiceInstance().getContent().eventManager;
      return (EventManager) ManagedObjectUtil.getManagedObject(eventMgrRef);
   }

   /**
    * Fetches the PerformanceManager instance from the VC service corresponding to this UI.
    */
   private PerformanceManager getPerformanceManager(String vcServerGuid) throws Exception {
      VcService vcService = VimSessionUtil.getService(vcServerGuid);
      ManagedObjectReference performanceMgrRef = vcService.getServiceInstance().getContent().perfManager;
      return (PerformanceManager) ManagedObjectUtil.getManagedObject(performanceMgrRef);
   }

   /**
    * Fetches the AlarmManager instance from the VC service corresponding to this UI.
    */
   private AlarmManager getAlarmManager(String vcServerGuid) throws Exception {
      VcService vcService = VimSessionUtil.getService(vcServerGuid);
      ManagedObjectReference alarmMgrRef = vcService.getServiceInstance().getContent().alarmManager;
      return (AlarmManager) ManagedObjectUtil.getManagedObject(alarmMgrRef);
   }

   /**
    * @return the eventTypeId, or null if it cannot be determined.
    */
   private String getEventTypeId(EventDetail detail) {
      String eventTypeId = null;
      String keyName = extractName(detail.getKey());
      if (ExtendedEvent.class.getName().equals(keyName)
              || EventEx.class.getName().equals(keyName)) {
         if (StringUtils.isNotEmpty(detail.fullFormat)) {
            int delimiterPosition = detail.fullFormat.indexOf("|");
            if (delimiterPosition != -1) {
               eventTypeId =  detail.fullFormat.substring(0,delimiterPosition);
            } else {
               eventTypeId = detail.fullFormat;
            }
         }
      } else {
         eventTypeId = keyName.replace(BINDING_PACKAGE, "");
      }

      return eventTypeId;
   }

   /**
    * A null detail, meaning the server description has no entry for the id, counts as custom, as
    * does an EventEx key. ExtendedEvent and all other keys do not.
    */
   private boolean isCustomEvent(EventDetail detail) {
      if (detail == null) {
         return true;
      }
      String keyName = extractName(detail.getKey());
      if (EventEx.class.getName().equals(keyName)) {
         return true;
      }
      return false;
   }

   /**
    * Look for eventTypeId for the input eventExpression
    *
    * @return a non-null eventTypeId String instance.
    */
   private String getEventTypeId(EventAlarmExpression expression) {
      // Prefers the expression's eventTypeId. When it is null or empty, the id falls back to the
      // deprecated eventType class name with the binding prefix removed. If that is also missing,
      // extractName gives "" and the result is "", which callers skip through their isEmpty
      // checks.
      String eventTypeId = expression.getEventTypeId();
      if (eventTypeId == null || eventTypeId.isEmpty()) {
         // If no eventTypeId is found - as a backup plan
         // try determine elementDescription from deprecated eventType property
         if (_logger.isWarnEnabled()) {
            _logger.warn("Returned eventTypeId is null, " +
               "try determine elementDescription from deprecated eventType property");
         }
         String className = extractName(expression.eventType);
         eventTypeId = className.replace(BINDING_PACKAGE, "");
      }
      return eventTypeId;
   }

   /**
    * Returns the name of the input parameter TypeName.
    *
    * @param typeName can be null.
    * @return a non-null String instance.
    */
   private String extractName(TypeName typeName) {
      // Fallback order: a null TypeName gives "". Otherwise a non-empty getName() is used, then
      // the WSDL name when the TypeName is a TypeNameImpl, and otherwise "". Each fallback logs a
      // warning when warnings are enabled.
      if (typeName == null) {
         if (_logger.isWarnEnabled()) {
            _logger.warn("Null TypeName");
         }
         return "";
      }

      String keyName = typeName.getName();
      if (StringUtils.isNotEmpty(keyName)) {
         return keyName;
      }

      if (_logger.isWarnEnabled()) {
         _logger.warn("TypeName#getName() returned null for type " + typeName);
      }
      if (typeName instanceof TypeNameImpl) {
         keyName = ((TypeNameImpl)typeName).getWsdlName();
      }
      return (StringUtils.isEmpty(keyName)) ? "" : keyName;
   }

   /**
    * Retrieves all event descriptions from the input eventManager Managed Object.
    *
    * @param eventManager - The Managed Object instance of VC EventManager.
    * @return Map <String, EventDetail> where the key string is the eventTypeId.
    */
   private Map<String, EventDetail> getEventDescriptions(EventManager eventManager) {
      // Keys are ids derived by getEventTypeId(EventDetail). Empty and inoperative ids are
      // skipped, and a later detail with the same id replaces an earlier one in the map.
      EventDetail[] eventInfo = eventManager.getDescription().eventInfo;
      Map<String, EventDetail> descriptionsByEventTypeId = new HashMap<>();

      for (EventDetail detail : eventInfo) {
         String key = getEventTypeId(detail);

         if (!StringUtils.isEmpty(key) && isOperativeTrigger(key)) {
            descriptionsByEventTypeId.put(key, detail);
         }
      }
      return descriptionsByEventTypeId;
   }

   /**
    * Executes a server query to retrieve all supported events for the specified moType/moRef.
    *
    * @param moType - qualified name of the corresponding Managed Object type.
    * @param moRef - corresponding Managed Object reference.
    */
   private Set<String> getSupportedEvents(String moType, ManagedObjectReference moRef) {

      // Builds a single query over EventClassification resources whose objectType equals moType.
      // It asks for eventsByObjectType and passes moRef as that property's parameter.
      PropertyConstraint propertyConstraint = new PropertyConstraint();
      propertyConstraint.targetType = "EventClassification";
      propertyConstraint.propertyName = "objectType";
      propertyConstraint.comparator = Comparator.EQUALS;
      propertyConstraint.comparableValue = moType;

      ParameterSpec parameterSpec = new ParameterSpec();
      parameterSpec.parameter = moRef;
      parameterSpec.propertyName = "eventsByObjectType";

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = new String[] {"eventsByObjectType"};
      propertySpec.parameters = new ParameterSpec[] {parameterSpec};

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = propertyConstraint;
      resourceSpec.propertySpecs = new PropertySpec[] {propertySpec};

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] {querySpec};

      Response response = _dataService.getData(requestSpec);
      return processEventClassificationResults(response.resultSet);
   }

   /**
    * Collects event ids from every result set, item and property into one set. Each property value
    * is cast to a set of strings. An empty result array is logged and yields an empty mutable set,
    * and empty items or properties are skipped.
    */
   private Set<String> processEventClassificationResults(final ResultSet[] results) {
      if (ArrayUtils.isEmpty(results)) {
         _logger.error("Empty result for EventClassification.eventsByObjectType");
         return new HashSet<>();
      }

      Set<String> eventClassification = new HashSet<>();

      for (ResultSet result : results) {
         if (ArrayUtils.isEmpty(result.items)) {
            _logger.warn("Empty ResultSet.items");
            continue;
         }

         for (ResultItem resultItem : result.items) {
            PropertyValue[] properties = resultItem.properties;
            if (ArrayUtils.isEmpty(properties)) {
               continue;
            }

            for (PropertyValue property : properties) {
               @SuppressWarnings("unchecked")
               Set<String> events = (Set<String>)property.value;
               if (events != null) {
                  for (String eventId : events) {
                     // Stripping the prefix makes these ids comparable with those taken from
                     // expressions and event descriptions.
                     eventId = eventId.replace(BINDING_PACKAGE, "");
                     eventClassification.add(eventId);
                  }
               }
            }
         }
      }
      return eventClassification;
   }

   /**
    * Collects all used arguments of the input expression into argumentsByEventTypeId.
    */
   private void cacheEventArguments(Map<String, Set<String>> argumentsByEventTypeId,
                                    String eventTypeId, EventAlarmExpression expression) {
      // An empty set is registered even for expressions without comparisons. filterEventArguments
      // calls isEmpty on the set it finds for each details key, so every id that gets details must
      // first pass through here.
      if (!argumentsByEventTypeId.containsKey(eventTypeId)) {
         argumentsByEventTypeId.put(eventTypeId, new HashSet<String>());
      }
      if (expression.comparisons == null || expression.comparisons.length == 0) {
         return;
      }

      Set<String> arguments = argumentsByEventTypeId.get(eventTypeId);
      for (EventAlarmExpression.Comparison comparison : expression.comparisons) {
         arguments.add(comparison.attributeName);
      }
   }

   /**
    * Filters the list of arguments for each event accordingly.
    */
   private void filterEventArguments(Map<String, EventAlarmDetails> detailsByEventTypeId,
                                     Map<String, Set<String>> argumentsByEventTypeId) {

      // Example: an event whose descriptions are vm, host and datacenter, with comparisons only on
      // vm, ends with [vm]. A comparison on a name absent from the descriptions leaves an empty
      // array, not null.
      for (Map.Entry<String, EventAlarmDetails> entry : detailsByEventTypeId.entrySet()) {
         String eventTypeId = entry.getKey();
         Set<String> usedArguments = argumentsByEventTypeId.get(eventTypeId);

         if (usedArguments.isEmpty()) {
            entry.getValue().eventArguments = null;
            continue;
         }

         List<EventArgDesc> filteredArgs = new ArrayList<>();
         EventArgDesc[] eventArguments = entry.getValue().eventArguments;
         if (eventArguments != null) {
            for (EventArgDesc arg : eventArguments) {
               if (usedArguments.contains(arg.name)) {
                  filteredArgs.add(arg);
               }
            }
         }
         entry.getValue().eventArguments = filteredArgs.toArray(new EventArgDesc[filteredArgs.size()]);
      }
   }

   /**
    * Fetch the current AlarmInfo instance for the Managed Object represented by the input alarmRef.
    *
    * @param alarmRef - reference for the managed object for which alarm instance data should be fetched.
    * @return the input alarm's AlarmInfo instance, or null if it has none.
    */
   private AlarmInfo getAlarmInfo(ManagedObjectReference alarmRef) throws Exception {
      // Reads the alarm's "info" property through the DataService. A null value passes through as
      // null, and a value of any other type raises the invalid-entity fault from MixedUtil.
      Object instance = QueryUtil.getProperty(_dataService, alarmRef, "info");
      if (instance == null) {
         return null;
      }

      if (instance instanceof AlarmInfo) {
         return (AlarmInfo)instance;
      } else {
         throw MixedUtil.getInvalidEntityFault();
      }
   }

   /**
    * Linear, exact and case-sensitive match against the inoperative list. A null key returns true,
    * because no entry equals null.
    */
   private boolean isOperativeTrigger(String eventKey) {
      for (String key : INOPERATIVE_TRIGGERS) {
         if (key.equals(eventKey)) {
            return false;
         }
      }
      return true;
   }
}
