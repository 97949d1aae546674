/*
 * Turns a batch of alarm changes into a partial update for the alarms topic. createAlarmUpdate
 * makes one item per change and notes which alarm and entity names the change did not carry.
 * process then sends a single DataService request for only those names and fills them into the
 * metadata of triggered items. Items whose names still cannot be found are dropped. toAlarmState
 * and getAlarmStateKey copy each change into an AlarmState.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.opsmgmt.client.alarms.util.AlarmUtil;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vim.cdc.AlarmChange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.messaging.AlarmChangeProcessor;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns alarm changes into a {@link com.vmware.vise.vim.commons.messaging.PartialUpdate PartialUpdate},
 * querying the {@link com.vmware.vise.data.query.DataService DataService} for entity and alarm
 * properties that the changes don't carry themselves.
 */
public class AlarmChangeProcessorImpl implements AlarmChangeProcessor<AlarmState> {

   private static final Log _logger =
         LogFactory.getLog(AlarmChangeProcessorImpl.class);
   // Bit in AlarmChange.flags telling that the alarm has an expression
   private static final Integer hasExpressionBitMask = 1;
   /**
    * The two query names route each returned result set back to the map it fills, since results
    * are matched by name and not by position.
    */
   private static final String ALARM_PROPS_QUERY_NAME =
         AlarmChangeProcessorImpl.class.getSimpleName() + ".alarmProps";
   private static final String ENTITY_NAMES_QUERY_NAME =
         AlarmChangeProcessorImpl.class.getSimpleName() + ".entityNames";
   private final DataService dataService;
   private final QuerySpecBuilder querySpecBuilder;

   public AlarmChangeProcessorImpl(DataService dataService, QuerySpecBuilder querySpecBuilder) {
      this.dataService = dataService;
      this.querySpecBuilder = querySpecBuilder;
   }

   @Override
   public PartialUpdate<AlarmState> process(Collection<AlarmChange> changes, String performanceLoggingPrefix) {
      PartialUpdate<AlarmState> result = PartialUpdate.empty();
      List<PartialUpdateItem<AlarmState>> updates = result.getUpdates();
      // Both maps are keyed by the objects that still need a lookup. createAlarmUpdate adds the
      // keys with null values, and the DataService results below fill them in.
      Map<ManagedObjectReference, String> entityNames = new HashMap<ManagedObjectReference, String>();
      Map<ManagedObjectReference, MutablePair<String, Boolean>> alarmPropertiesMap =
            new HashMap<ManagedObjectReference, MutablePair<String, Boolean>>();
      result.setDestination("/topic/alarms");
      for (AlarmChange change : changes) {
         // A null item means an unknown change kind, which is left out.
         PartialUpdateItem<AlarmState> update = createAlarmUpdate(change, entityNames, alarmPropertiesMap);
         if (update == null) {
            continue;
         }
         updates.add(update);
      }
      List<QuerySpec> querySpecs = new ArrayList<QuerySpec>();
      // Only entities from triggered changes that lacked names are queried, and only their "name"
      // property is asked for.
      if (!entityNames.isEmpty()) {
         QuerySpec entityNamesQuerySpec = querySpecBuilder.buildQuerySpec(entityNames.keySet().toArray(),
               new String[]{"name"});
         entityNamesQuerySpec.name = ENTITY_NAMES_QUERY_NAME;
         querySpecs.add(entityNamesQuerySpec);
      }
      if (!alarmPropertiesMap.isEmpty()) {
         QuerySpec alarmsPropsQuerySpec =
               querySpecBuilder.buildQuerySpec(alarmPropertiesMap.keySet().toArray(),
                     new String[]{"info.name", "info.expression"});
         alarmsPropsQuerySpec.name = ALARM_PROPS_QUERY_NAME;
         querySpecs.add(alarmsPropsQuerySpec);
      }
      // If every triggered change carried its own names, or all changes were deltas, no
      // DataService round trip is made.
      if (querySpecs.isEmpty()) {
         return result;
      }
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[0]);
      // Both queries go out in one request, so there is one call per batch of changes.
      ResultSet[] resultSets = dataService.getData(requestSpec).resultSet;
      // With no result sets the updates are returned as they were collected.
      if (resultSets == null) {
         List<String> queryNames = new ArrayList<String>();
         for (QuerySpec querySpec : querySpecs) {
            queryNames.add(querySpec.name);
         }
         _logger.error(performanceLoggingPrefix +
                       "DataService didn't return any result for: " +
                       Arrays.toString(queryNames.toArray()));
         return result;
      }
      // Failed or empty result sets are logged and skipped. Their keys keep null values, so the
      // items that depend on them are filtered out below.
      for (ResultSet resultSet : resultSets) {
         if (resultSet.error != null) {
            _logger.error(performanceLoggingPrefix +
                          "DataService threw an error for: " +
                          resultSet.queryName);
            continue;
         }
         ResultItem[] items = resultSet.items;
         if (items == null || items.length == 0) {
            _logger.error(performanceLoggingPrefix +
                          "DataService returned empty result for: " +
                          resultSet.queryName);
            continue;
         }
         for (ResultItem item : items) {
            ManagedObjectReference resourceObject = (ManagedObjectReference) item.resourceObject;
            for (PropertyValue propertyValue : item.properties) {
               if (ENTITY_NAMES_QUERY_NAME.equals(resultSet.queryName)) {
                  entityNames.put(resourceObject, (String) propertyValue.value);
               } else if (ALARM_PROPS_QUERY_NAME.equals(resultSet.queryName)) {
                  MutablePair<String, Boolean> alarmProps = alarmPropertiesMap.get(resourceObject);
                  // The key was stored with a null value, so the pair is created when the first
                  // property arrives. For example, alarm-12 returning info.name "High CPU" and a
                  // non-null info.expression ends up as ("High CPU", true).
                  if (alarmProps == null) {
                     alarmProps = new MutablePair<String, Boolean>();
                     alarmPropertiesMap.put(resourceObject, alarmProps);
                  }
                  if ("info.name".equals(propertyValue.propertyName)) {
                     alarmProps.setLeft((String) propertyValue.value);
                  } else if ("info.expression".equals(propertyValue.propertyName)) {
                     // Only whether an expression exists is kept, not the expression itself.
                     alarmProps.setRight(propertyValue.value != null);
                  }
               }
            }
         }
      }
      // Second pass: deltas are skipped, because only triggered items need names. Indexes are
      // collected rather than removed in place so the positions stay valid during the loop.
      Set<Integer> updatesToDelete = null;
      for (int i = 0; i < updates.size(); i++) {
         PartialUpdateItem<AlarmState> pui = updates.get(i);
         if (pui.isDelta) {
            continue;
         }
         Map<String, Object> metadata = pui.metadata;
         if (!metadata.containsKey("alarmName")) {
            // Items whose alarm name arrived with the change already have "alarmName" and skip the
            // lookup.
            MutablePair<String, Boolean> alarmProps = alarmPropertiesMap.get(pui.data.alarm);
            if (alarmProps == null) {
               if (updatesToDelete == null) {
                  updatesToDelete = new HashSet<Integer>();
               }
               updatesToDelete.add(i);
               continue;
            }
            metadata.put("alarmName", alarmProps.left);
            // "hasExpression" is written only when true, so a missing key means no expression.
            if (alarmProps.right) {
               metadata.put("hasExpression", true);
            }
         }
         if (!metadata.containsKey("entityName")) {
            String entityName = entityNames.get(pui.data.entity);
            if (entityName == null) {
               if (updatesToDelete == null) {
                  updatesToDelete = new HashSet<Integer>();
               }
               updatesToDelete.add(i);
               // Once an item is marked for removal, its entity lookup is skipped.
               continue;
            }
            metadata.put("entityName", entityName);
         }
      }
      if (updatesToDelete != null) {
         _logger.error("Some of the alarm metadata is not populated. Filtering these alarms...");
         // The list is rebuilt in order without the marked indexes. For example, updates 0 to 3
         // with {1} marked leaves 0, 2 and 3.
         List<PartialUpdateItem<AlarmState>> filteredUpdates = new ArrayList<PartialUpdateItem<AlarmState>>();
         for (int i = 0; i < updates.size(); i++) {
            if (!updatesToDelete.contains(i)) {
               filteredUpdates.add(updates.get(i));
            }
         }
         result.updates = filteredUpdates;
      }
      return result;
   }

   /**
    * Maps the change kind to an item. A cleared change becomes a delta with no data, keyed by the
    * alarm-state key. A triggered change becomes a full item keyed by the alarm. A retriggered or
    * acknowledged change becomes a delta carrying the state, keyed by the alarm. Any other kind is
    * logged and gives null.
    */
   private PartialUpdateItem<AlarmState> createAlarmUpdate(AlarmChange change,
                                                           Map<ManagedObjectReference, String> entityNames,
                                                           Map<ManagedObjectReference, MutablePair<String, Boolean>> alarmPropertiesMap) {

      PartialUpdateItem<AlarmState> update = null;
      String updateKind = change.getKind();
      final AlarmState alarmState = toAlarmState(change);
      if (AlarmChange.Kind.cleared.name().equals(updateKind)) {
         update = PartialUpdateItem.deltaOf(null, alarmState.key);
         // A cleared change may have no alarm. The server GUID is only added when there is one.
         if (alarmState.alarm != null) {
            AlarmUtil.assignMetadata(
                  update,
                  "objUpdateGuid",
                  alarmState.alarm.getServerGuid());
         }
      } else if (AlarmChange.Kind.triggered.name().equals(updateKind)) {
         update = PartialUpdateItem.of(alarmState, change.getAlarm());
         AlarmUtil.assignMetadata(
               update,
               "objUpdateGuid",
               alarmState.entity.getServerGuid());
         // Both names must be present to skip the lookup. If either is missing, both are fetched
         // later.
         if (change.entityName != null && change.alarmName != null) {
            AlarmUtil.assignMetadata(update, "entityName", change.entityName);
            AlarmUtil.assignMetadata(update, "alarmName", change.alarmName);
            AlarmUtil.assignMetadata(update,
                  "hasExpression",
                  (change.flags & hasExpressionBitMask) != 0);
         } else {
            // Names are fetched from the DataService later on
            entityNames.put(change.entity, null);
            alarmPropertiesMap.put(change.alarm, null);
         }
      } else if (AlarmChange.Kind.retriggered.name().equals(updateKind) ||
                 AlarmChange.Kind.acknowledged.name().equals(updateKind)) {
         update = PartialUpdateItem.deltaOf(alarmState, alarmState.alarm);
         AlarmUtil.assignMetadata(
               update,
               "objUpdateGuid",
               alarmState.entity.getServerGuid());
      } else {
         _logger.warn("Unknown alarm update kind " + updateKind);
      }
      return update;
   }

   /**
    * Copies the change field by field. acknowledged is true only for the acknowledged kind, so a
    * retriggered change gives false.
    */
   private static AlarmState toAlarmState(AlarmChange alarmChange) {
      AlarmState result = new AlarmState();
      result.key = getAlarmStateKey(alarmChange);
      result.entity = alarmChange.getEntity();
      result.alarm = alarmChange.getAlarm();
      result.overallStatus = alarmChange.getOverallStatus();
      result.time = alarmChange.getTime();
      result.eventKey = alarmChange.getEventKey();
      result.acknowledged = AlarmChange.Kind.acknowledged.name().equals(alarmChange.getKind());
      result.acknowledgedByUser = alarmChange.getAcknowledgedByUser();
      result.acknowledgedTime = alarmChange.getAcknowledgedTime();
      return result;
   }

   /**
    * Joins the alarm and entity values with a dot. For example, alarm "alarm-7" on entity "vm-42"
    * gives "alarm-7.vm-42". With no alarm the key is null and the entity is not read.
    */
   private static String getAlarmStateKey(AlarmChange alarmChange) {
      if (alarmChange.getAlarm() == null) {
         return null;
      }
      ManagedObjectReference alarm = alarmChange.getAlarm();
      ManagedObjectReference entity = alarmChange.getEntity();
      return alarm.getValue() + "." + entity.getValue();
   }
}
