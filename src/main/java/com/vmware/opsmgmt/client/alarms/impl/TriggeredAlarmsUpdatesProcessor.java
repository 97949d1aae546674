/*
 * Turns property-collector updates of the root folder's triggeredAlarmState property into partial
 * alarm updates for the "/topic/alarms" destination, and attaches metadata to the alarms they
 * report. createFilterSpec subscribes to that one property, and process walks each change: a plain
 * assign of the whole property resets the full set, while keyed add, remove and assign changes
 * become single items. After the walk, addMetadataToNewAlarms gathers the alarms and entities of
 * the items not marked delta, queries their "info" and then the entities' "name" through
 * queryProperties, and writes the results as metadata. If either query fails, the items not marked
 * delta are dropped and only delta items are returned. Both entry points return null when either
 * live-update setting is off or the destination differs.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.opsmgmt.client.alarms.util.AlarmUtil;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.liveupdates.LiveUpdatesUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;
import com.vmware.vise.vim.commons.messaging.UpdatesProcessor;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only the three injected collaborators; every map and set used while processing is built
 * per call, so no state carries over between calls to process.
 */
public class TriggeredAlarmsUpdatesProcessor implements UpdatesProcessor<AlarmState> {

   private static final Log _logger = LogFactory.getLog(TriggeredAlarmsUpdatesProcessor.class);

   private static final String TRIGGERED_ALARM_STATE = "triggeredAlarmState";

   /**
    * Set as QuerySpec.name on the info lookup so it can be told apart from the name lookup below.
    */
   private static final String ALARM_INFOS_QUERY_NAME
      = "TriggeredAlarmsUpdatesProcessor.alarmInfos";
   private static final String ENTITY_NAMES_QUERY_NAME
      = "TriggeredAlarmsUpdatesProcessor.entityNames";

   /**
    * Must match the whole change name; the named group captures the text between the quotes, e.g.
    * triggeredAlarmState["k1"] gives k1.
    */
   private static final Pattern ALARM_STATE_KEY = Pattern.compile("triggeredAlarmState\\[\"(?<key>.*?)\"]");

   /**
    * Must equal the group name used inside ALARM_STATE_KEY.
    */
   private static final String REGEX_ALARMSTATE_KEY = "key";


   private final ConfigurationService _configurationService;
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;


   public TriggeredAlarmsUpdatesProcessor(ConfigurationService configurationService,
						   		QueryExecutor queryExecutor,
						   		QuerySpecBuilder querySpecBuilder) {
      _configurationService = configurationService;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   @Override
   public PartialUpdate<AlarmState> process(
                                             String destination,
                                             FilterUpdate filterUpdate) {
      // Checked before the destination, so nothing else runs when alarm live updates are switched
      // off; null is returned rather than an empty update.
      if (processingDisabled()) {
         return null;
      }

      if (!"/topic/alarms".equals(destination)) {
         return null;
      }

      // Returned unchanged, with no items, when the update carries no object set.
      PartialUpdate<AlarmState> result = PartialUpdate.empty();

      ObjectUpdate[] objectUpdates = filterUpdate.getObjectSet();
      if (objectUpdates == null) {
         return result;
      }

      for (ObjectUpdate objectUpdate: objectUpdates) {

         // A missing set is only logged; the object's change set is still processed.
         if (objectUpdate.missingSet != null) {
            _logger.warn("missing object set");
         }

         Change[] changes = objectUpdate.getChangeSet();
         for (Change change: changes) {
            // Any change whose name does not start with the property name is logged and skipped.
            if (change.getName().startsWith(TRIGGERED_ALARM_STATE)) {
               // Only the bare property name with an assign op carries the complete array; keyed
               // names such as triggeredAlarmState["k1"] go to createAlarmUpdate.
               if (isNewAbsoluteValueReceived(change)) {
                  if (!change.val.getClass().isArray()) {
                     _logger.error("'triggeredAlarmState' property value MUST be an array");
                     // Leaves this object's change loop without touching the result; later objects
                     // are still processed.
                     break;
                  }

                  /* assignment without predecessor. set the complete facet of alarms.
                   * The resourceObject is a folder and hence DO NOT use the ObjectUpdate.obj
                   * as the resource object for the returned AlarmState, instead use the alarm */
                  AlarmState[] alarmStates = (AlarmState[]) change.val;
                  for (AlarmState alarmState: alarmStates) {
                     result.getUpdates().add(PartialUpdateItem.of(alarmState, alarmState.alarm));
                  }

                  /* Mark the update as absolute and the folder as deleted
                   * so that the whole set of alarms is reset.
                   */
                  result.isDelta = false;
                  result.deleted.add(objectUpdate.obj);

                  // The break below skips every remaining change of this object, so extra changes
                  // next to an absolute value are lost, hence the log.
                  if (changes.length != 1) {
                     _logger.error("Unable to handle a delta together with an absolute value");
                  }

                  break; /* processed - break in this case */
               } else {
                  // Null for ops or values that createAlarmUpdate does not handle; those changes
                  // are skipped.
                  PartialUpdateItem<AlarmState> update = createAlarmUpdate(change);
                  if (update != null) {
                     /* the resourceObject is a folder, so pass along the guid of
                      * the updated object's server
                      */
                     AlarmUtil.assignMetadata(update, "objUpdateGuid", objectUpdate.obj.getServerGuid());
                     result.updates.add(update);
                  }
               }
            } else {
               _logger.warn("Unexpected change with name: " + change.getName());
            }
         }
      }

      // Runs once after all objects, so the info and name lookups are batched over every new alarm
      // in the update.
      boolean metadataAdded = addMetadataToNewAlarms(result, result.updates);
      if (!metadataAdded) {
    	 // keep only the delta updates, the new alarms lack their metadata
    	 filterNewAlarms(result);
      }

      return result;
   }

   @Override
   public FilterSpec createFilterSpec(String destination, VcService vc) {
      if (processingDisabled()) {
         return null;
      }

      if (!"/topic/alarms".equals(destination)) {
         return null;
      }

      // Servers at 6.5 or later get null here, just like the disabled and wrong-destination cases.
      if (VcServiceUtil.is65VcOrLaterByVersion(vc.getServiceVersion())) {
         return null;
      }

      // Skip false keeps the root folder itself in the filter, so its own triggeredAlarmState is
      // reported.
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(vc.getServiceInstanceContent().rootFolder);
      objectSpec.setSkip(false);

      PropertySpec propSpec = new PropertySpec();
      propSpec.setType(new TypeNameImpl("Folder"));
      propSpec.setPathSet(new String[]{TRIGGERED_ALARM_STATE});

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.objectSet = new ObjectSpec[]{objectSpec};
      filterSpec.propSet = new PropertySpec[]{propSpec};

      return filterSpec;
   }

   /**
    * Filters out the new (non-delta) alarms, keeping only the delta updates.
    */
   private void filterNewAlarms(PartialUpdate<AlarmState> update) {
	   // Builds a new list and swaps it in rather than removing from the list being iterated.
	   List<PartialUpdateItem<AlarmState>> filteredUpdate = new ArrayList<PartialUpdateItem<AlarmState>>();
	   for (PartialUpdateItem<AlarmState> updateItem : update.updates) {
		   if (updateItem.isDelta) {
			   filteredUpdate.add(updateItem);
		   }
	   }
	   update.updates = filteredUpdate;
   }

   private boolean isNewAbsoluteValueReceived(Change change) {
      // Both the exact name and the assign op are needed; a keyed name with assign replaces one
      // entry and is handled by createAlarmUpdate.
      return TRIGGERED_ALARM_STATE.equals(change.getName()) &&
         change.getOp() == Change.Op.assign;
   }


   /**
    * Creates the update item for a single alarm state change, or null if the
    * change is not applicable.
    */
   private PartialUpdateItem<AlarmState> createAlarmUpdate(Change change) {
      PartialUpdateItem<AlarmState> update = null;

      // A remove change carries no value, so the key is parsed from the name; e.g.
      // triggeredAlarmState["k1"] yields k1, and a name that does not match yields an empty key.
      if (change.getOp() == Change.Op.remove) {
         /* In case of a remove operation extract the map key from the property name */
         String alarmStateKey = extractAlarmStateKey(change.getName());
         update = PartialUpdateItem.deltaOf(null, alarmStateKey);

      } else if (change.getOp() == Change.Op.add) {
         /* In case of add change value holds the inserted map value */
         AlarmState alarmState = (AlarmState)change.getVal();
         update = PartialUpdateItem.of(alarmState, alarmState.alarm);
      } else if(change.getOp() == Change.Op.assign) {
         // A keyed assign yields an item only when the value is an AlarmState; any other value, or
         // any other op, leaves the result null.
         Object val = change.getVal();
         if(val instanceof AlarmState) {
            AlarmState alarmState = (AlarmState)val;
            update = PartialUpdateItem.deltaOf(alarmState, alarmState.alarm);
         }
      }

      return update;
   }

   /**
    * Adds metadata to the new alarms in the partial update.
    * @return false if the alarm infos or entity names could not be retrieved
    */
   private boolean addMetadataToNewAlarms(
         final PartialUpdate<AlarmState> result,
         final List<PartialUpdateItem<AlarmState>> updates) {
      // No items means nothing to look up and counts as success, so process filters nothing.
      if (updates.isEmpty()) {
         return true;
      }

      List<AlarmState> alarmsList = new ArrayList<AlarmState>();
      final HashMap<ManagedObjectReference, AlarmInfo> alarmInfos
            = new HashMap<ManagedObjectReference, AlarmInfo>();
      final Set<ManagedObjectReference> entityNonRoots
            = new HashSet<ManagedObjectReference>();
      final Set<ManagedObjectReference> entityRoots
            = new HashSet<ManagedObjectReference>();
      final Map<ManagedObjectReference, String> entityNames
            = new HashMap<ManagedObjectReference, String>();

      extractAlarmInfosAndEntities(
            updates,
            alarmsList,
            alarmInfos,
            entityNonRoots,
            entityRoots
      );
      // The key set is a live view of alarmInfos, but queryProperties copies it into an array
      // before populateAlarmInfos adds entries.
      Set<ManagedObjectReference> alarmInfoKeys = alarmInfos.keySet();

      // Order matters: populateAlarmInfos adds each AlarmInfo's entity to the entity sets that
      // populateEntityNames resolves, and && skips the name lookup once the info lookup fails.
      boolean success =
            populateAlarmInfos(
               alarmInfos,
               entityNonRoots,
               entityRoots,
               alarmInfoKeys)
         &&
            populateEntityNames(
               entityNonRoots,
               entityRoots,
               entityNames);

      if (!success) {
         return false;
      }

      populateMetadataForAlarms(
            result,
            alarmInfos,
            entityNames);

      return true;
   }

   /**
    * Only items not marked delta get metadata; an alarm whose info was not found gets none and is
    * named in a single error line logged after the loop.
    */
   private void populateMetadataForAlarms(
         final PartialUpdate<AlarmState> result,
         final HashMap<ManagedObjectReference, AlarmInfo> alarmInfos,
         final Map<ManagedObjectReference, String> entityNames) {
      StringBuilder unpopulatedAlarmsMessage = null;

      for (PartialUpdateItem<AlarmState> partialUpdateItem : result.updates) {
         if(partialUpdateItem.isDelta) {
            continue;
         }

         AlarmState alarmState = partialUpdateItem.data;
         String alarmStateKey = alarmState.key;
         ManagedObjectReference alarmStateEntity = alarmState.entity;
         AlarmInfo alarmInfo = alarmInfos.get(alarmState.alarm);

         if (alarmInfo != null) {
            AlarmUtil.assignMetadata(partialUpdateItem, alarmStateKey, alarmInfo);

            ManagedObjectReference alarmInfoEntity = alarmInfo.entity;
            assignAlarmInfoNameMetadata(entityNames, partialUpdateItem, alarmInfoEntity);

            // Decided by AlarmUtil from the alarm info together with the entity the alarm state
            // was triggered on.
            boolean showVamiLink = AlarmUtil.isVamiLinkVisisble(
                  alarmInfo,
                  alarmStateEntity
            );
            AlarmUtil.assignMetadata(partialUpdateItem, "showVAMILink", showVamiLink);

            AlarmUtil.assignMetadata(
                  partialUpdateItem,
                  "issueUri",
                  DefaultUriSchemeUtil.createUri("AlarmIssue", alarmStateKey)
            );

            assignIssueInfoMetadata(
                  entityNames,
                  partialUpdateItem,
                  alarmStateEntity,
                  alarmInfo);
         } else {
            // The id adds the entity to the key when there is one, e.g. key k1, entity value vm-5
            // and server guid g1 give k1(vm-5:g1).
            String alarmId;
            if (alarmStateEntity != null) {
               alarmId = alarmStateKey +
                     '(' +
                     alarmStateEntity.getValue() +
                     ':' +
                     alarmStateEntity.getServerGuid() +
                     ')';
            } else {
               alarmId = alarmStateKey;
            }

            if (unpopulatedAlarmsMessage == null) {
               // The first id follows the colon directly; later ids are appended with a comma and
               // no space.
               unpopulatedAlarmsMessage = new StringBuilder("AlarmInfo is not populated for the following alarms:");
               unpopulatedAlarmsMessage.append(alarmId);
            } else {
               unpopulatedAlarmsMessage
                     .append(',')
                     .append(alarmId);
            }
         }
      }

      if (unpopulatedAlarmsMessage != null) {
         _logger.error(unpopulatedAlarmsMessage.toString());
      }
   }

   /**
    * Builds the issueInfo metadata: entity and entity name are filled only when known, while the
    * description is always copied and the metadata is attached even when the entity is missing.
    */
   private void assignIssueInfoMetadata(
         final Map<ManagedObjectReference, String> entityNames,
         final PartialUpdateItem<AlarmState> partialUpdateItem,
         final ManagedObjectReference alarmStateEntity,
         final AlarmInfo alarmInfo) {
      IssueInfo issueInfo = new IssueInfo();

      // resolve the name of the alarm state entity
      if (alarmStateEntity != null) {
         issueInfo.entity = alarmStateEntity;
         String alarmStateEntityName = entityNames.get(alarmStateEntity);
         if (alarmStateEntityName != null) {
            issueInfo.entityName = alarmStateEntityName;
         } else {
            _logger.error("AlarmState entity name is null");
         }
      } else {
         _logger.error("AlarmState entity is null");
      }

      issueInfo.description = alarmInfo.description;

      AlarmUtil.assignMetadata(partialUpdateItem, "issueInfo", issueInfo);
   }

   /**
    * Sets alarmInfoName only when the info's entity and its resolved name both exist; otherwise it
    * logs and the metadata key stays unset.
    */
   private void assignAlarmInfoNameMetadata(
         final Map<ManagedObjectReference, String> entityNames,
         final PartialUpdateItem<AlarmState> partialUpdateItem,
         final ManagedObjectReference alarmInfoEntity) {
      if (alarmInfoEntity != null) {
         String alarmInfoEntityName = entityNames.get(alarmInfoEntity);
         if (alarmInfoEntityName != null) {
            AlarmUtil.assignMetadata(partialUpdateItem, "alarmInfoName", alarmInfoEntityName);
         } else {
            _logger.error("AlarmInfo entity name is null.");
         }
      } else {
         _logger.error("AlarmInfo entity is null.");
      }
   }

   private boolean populateAlarmInfos(
         final HashMap<ManagedObjectReference, AlarmInfo> alarmInfos,
         final Set<ManagedObjectReference> entityNonRoots,
         final Set<ManagedObjectReference> entityRoots,
         final Set<ManagedObjectReference> alarmInfoKeys) {
      // No alarms to look up counts as success without a query.
      if (alarmInfoKeys.isEmpty()) {
         return true;
      }

      PropertyValue[] alarmInfoProps;

      try {
         alarmInfoProps = queryProperties(
               alarmInfoKeys,
               "info",
               ALARM_INFOS_QUERY_NAME);
      } catch(Exception e) {
         _logger.error("[LiveRefresh] Couldnt retrieve infos: " + e.getMessage(), e);
         return false;
      }

      // Infos are stored under their own alarm reference; null infos, or infos without an alarm,
      // leave that alarm's null placeholder, which later counts as not populated.
      for (PropertyValue pv: alarmInfoProps) {
         AlarmInfo alarmInfo = (AlarmInfo)pv.value;
         if (alarmInfo != null && alarmInfo.alarm != null) {
            alarmInfos.put(alarmInfo.alarm, alarmInfo);

            if (alarmInfo.entity != null) {
               // Root folders are named from their server guid in populateEntityNames; every other
               // entity goes into the "name" query.
               if (ManagedObjectUtil.isRootFolder(alarmInfo.entity)) {
                  entityRoots.add(alarmInfo.entity);
               } else {
                  entityNonRoots.add(alarmInfo.entity);
               }
            }
         }
      }

      return true;
   }

   private boolean populateEntityNames(
         final Set<ManagedObjectReference> entityNonRoots,
         final Set<ManagedObjectReference> entityRoots,
         final Map<ManagedObjectReference, String> entityNames) {
      // Root folders are resolved without a query; a null service name leaves that folder without
      // an entry.
      for(ManagedObjectReference entityRoot : entityRoots) {
         String entityName = VcServiceUtil.getServiceName(entityRoot.getServerGuid());
         if(entityName != null)
            entityNames.put(entityRoot, entityName);
      }

      if (entityNonRoots.isEmpty()) {
         return true;
      }

      PropertyValue[] entityNameProps;

      try {
         entityNameProps = queryProperties(
               entityNonRoots,
               "name",
               ENTITY_NAMES_QUERY_NAME);
      } catch(Exception e) {
         _logger.error("Cannot extract entity names", e);
         return false;
      }

      // The resourceObject was copied onto each value by queryProperties, which is what lets names
      // be keyed by entity.
      for(PropertyValue entityPropVal : entityNameProps) {
         entityNames.put((ManagedObjectReference)entityPropVal.resourceObject,
                         (String)entityPropVal.value);
      }

      return true;
   }

   private PropertyValue[] queryProperties(
         final Set<ManagedObjectReference> objects,
         final String propertyName,
         final String queryName) throws Exception {
      // A single query asks for one property of every object in the set.
      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(
            objects.toArray(new ManagedObjectReference[objects.size()]),
            new String[]{propertyName}
      );
      querySpec.name = queryName;

      ResultSet resultSet = _queryExecutor.getData(querySpec);

      ArrayList<PropertyValue> result = new ArrayList<PropertyValue>();
      if(resultSet != null){
         ResultItem items[] = resultSet.items;
         // Items are read only when the first item is non-null; each property value is tagged with
         // its item's resource object so callers can map values back to objects.
         if(items != null && items.length > 0 && items[0] != null){
            for (ResultItem item : items) {
               for (PropertyValue v : item.properties) {
                  v.resourceObject = item.resourceObject;
                  result.add(v);
               }
            }
         }
      }

      // The result set's error is thrown only when no values were gathered; with partial values
      // the error is ignored and the values returned.
      if(result.isEmpty() && resultSet != null && resultSet.error != null)
         throw resultSet.error;

      return result.toArray(new PropertyValue[0]);
   }

   /**
    * Collects the new alarms, their entities and the alarms whose infos
    * have to be requested.
    */
   private void extractAlarmInfosAndEntities(
         final List<PartialUpdateItem<AlarmState>> updates,
         final List<AlarmState> alarmsList,
         final HashMap<ManagedObjectReference, AlarmInfo> infosRequested,
         final Set<ManagedObjectReference> entityNonRoots,
         final Set<ManagedObjectReference> entityRoots) {

      // Only items not marked delta are collected; each alarm is put with a null value as a
      // placeholder, so repeated alarms give a single info request.
      for (PartialUpdateItem<AlarmState> pui: updates) {
         if (!pui.isDelta) {
            AlarmState alarmState = pui.data;
            alarmsList.add(alarmState);

            if (ManagedObjectUtil.isRootFolder(alarmState.entity)) {
               entityRoots.add(alarmState.entity);
            } else {
               entityNonRoots.add(alarmState.entity);
            }

            infosRequested.put(alarmState.alarm, null);
         }
      }
   }

   /**
    * Logs and returns an empty string when the name does not fully match the pattern.
    */
   private static String extractAlarmStateKey(String name) {

      Matcher m = ALARM_STATE_KEY.matcher(name);
      if (!m.matches()) {
         _logger.error("Couldnt find a regex match for: " + name);
         return "";
      } else {
         return m.group(REGEX_ALARMSTATE_KEY);
      }
   }

   /**
    * Both settings must be enabled; either one off disables both process and createFilterSpec.
    */
   private boolean processingDisabled() {
      return !LiveUpdatesUtil.alarmsEnabled(_configurationService) ||
             !LiveUpdatesUtil.alarmsPcBasedUpdateEnabled(_configurationService);
   }
}
