package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves display names for the entities of triggered alarms and alarm definitions, either from
 * pre-fetched key/value data or by querying the data service.
 */
public class EntityNameRetriever {
    private static final String NAME_PROPERTY = "name";
    private static final String VC_NAME_PROPERTY = "vCenterName";   
    
    /**
     * <p>
     * Index of the pre-fetched entity names within the pre-fetched
     * property-value array.
     * </p>
     */
    private static final int ENTITY_NAMES_INDEX = 2;
    
    // Maximum number of entities requested in a single query.
    private static final int MAX_QUERY_SIZE = 64;
    
    private static final Log _logger = LogFactory.getLog(EntityNameRetriever.class);

    private DataService _dataService;

    /**
     * Constructs a EntityNameRetriever.
     */
    public EntityNameRetriever(DataService dataService) {
        _dataService = dataService;
    }

    /**
     * Retrieves entity names for {@code triggeredAlarms}
     * and {@code alarmDefinitions} using the query service. Root folders are
     * treated differently - their names are read from the vCenter Name
     * property instead of the name property.
     * 
     * @param triggeredAlarms
     *            Currently triggered alarms
     * @param alarmDefinitions
     *            Alarm definitions
     * @param preFetchedData
     *            Optional list of entity names that have been pre-fetched in
     *            advance
     */
    public Map<ManagedObjectReference, String> retrieve(
            AlarmState[] triggeredAlarms,
            Map<ManagedObjectReference, AlarmInfo> alarmDefinitions,
            DynamicProperty[] preFetchedData) {
                
        // When non-null, preFetchedData must hold at least ENTITY_NAMES_INDEX + 1 entries, and the
        // value at that index must be a KeyValue[].
        if (preFetchedData != null
                && preFetchedData[ENTITY_NAMES_INDEX] != null) {
            // This path makes no root-folder distinction: every name is looked up by the
            // reference's value alone.
            return extractEntityNames(triggeredAlarms, 
                    alarmDefinitions.values(), 
                    (KeyValue[])preFetchedData[ENTITY_NAMES_INDEX].getVal());
        }

        // If above does not return here it means no pre-fetch array was provided
        // or it does not carry entity name data. We have to fetch the names now.
        
        // Prepare 2 sets of entity references.
        // - one set, for non-root entity references
        // - second set, for root entity references
        Set<ManagedObjectReference> nonRootEntitySet =
                new HashSet<ManagedObjectReference>();
        // Root folders are kept apart because their names are read from VC_NAME_PROPERTY, not
        // NAME_PROPERTY.
        Set<ManagedObjectReference> rootEntitySet =
                new HashSet<ManagedObjectReference>();
        
        // Using sets means an entity shared by several alarms and definitions is queried only
        // once.
        getAlarmEntities(triggeredAlarms, alarmDefinitions, nonRootEntitySet,
                rootEntitySet);

        Map<ManagedObjectReference, String> entityNames =
                new HashMap<ManagedObjectReference, String>();

        // Fetch names
        fillEntityNames(nonRootEntitySet, NAME_PROPERTY, entityNames);
        // Each entity sits in exactly one of the two sets, so these calls never write the same
        // key.
        fillEntityNames(rootEntitySet, VC_NAME_PROPERTY, entityNames);

        return entityNames;
    }

    /**
     * <p>Extracts the entity names from the array of key value elements. The 
     * key value elements map the entity object id to the entity name. 
     * Names are extracted for the entities of both the triggered alarms and
     * the alarm definitions.</p>
     * 
     * @param triggeredAlarms The list of triggered alarms
     * @param alarmInfos The list of triggered alarm definitions
     * @param preFetchedEntityNames Entity object id to entity name 
     * mappings
     * @return Map of entity names
     */
    private Map<ManagedObjectReference, String> extractEntityNames(
            AlarmState[] triggeredAlarms, Collection<AlarmInfo> alarmInfos,
            KeyValue[] preFetchedEntityNames) {

        Map<ManagedObjectReference, String> result = new HashMap<>();
            
        // If a key appears more than once, the later entry wins.
        Map<String, String> data = new HashMap<>();
        for (int j = 0; j < preFetchedEntityNames.length; j++) {
            data.put(preFetchedEntityNames[j].getKey(), 
                    preFetchedEntityNames[j].getValue());
        }
        
        for (int i = 0; i < triggeredAlarms.length; i++) {
            // An entity with no pre-fetched entry is still put into the result, with a null name.
            result.put(triggeredAlarms[i].entity, 
                    data.get(triggeredAlarms[i].entity.getValue()));
        }
        
        // A definition's entity that was already added from a triggered alarm is looked up again
        // by the same value.
        for (AlarmInfo info : alarmInfos) {
            result.put(info.entity, data.get(info.entity.getValue()));
        }
        
        return result;
    }
    
    /**
     * Gets all alarm entity references from triggered and alarm definitions.
     * Bit unclean pass by out but this lets us do one pass and have all in
     * our hands.
     * 
     * @param triggeredAlarms
     *            Triggered alarms
     * @param alarmDefinitions
     *            Alarm definitions
     * @param nonRootEntitySet
     *            Sets in which to store non-root entity references
     *            (out parameter)
     * @param rootEntitySet
     *            Sets in which to store root entity references (out parameter)
     */
    private void getAlarmEntities(
            AlarmState[] triggeredAlarms,
            Map<ManagedObjectReference, AlarmInfo> alarmDefinitions,
            Set<ManagedObjectReference> nonRootEntitySet,
            Set<ManagedObjectReference> rootEntitySet) {
        
        // Process triggered alarms and definitions
        for (AlarmState alarmState : triggeredAlarms) {
            addEntityToSet(alarmState.entity, nonRootEntitySet, rootEntitySet);
        }
        
        for (AlarmInfo alarmInfo : alarmDefinitions.values()) {
            addEntityToSet(alarmInfo.entity, nonRootEntitySet, rootEntitySet);
        }
    }
    
    private void addEntityToSet(ManagedObjectReference entity, 
            Set<ManagedObjectReference> nonRootEntitySet,
            Set<ManagedObjectReference> rootEntitySet) {
        if (ManagedObjectUtil.isRootFolder(entity)) {
            rootEntitySet.add(entity);
        } else {
            nonRootEntitySet.add(entity);
        }
    }
    
    /**
     * Fills up entity names for a set of entities involved in triggered alarms
     * and definitions. If number of entity references is bigger than a value
     * ({@code MAX_QUERY_SIZE} specified) then retrieve the property in batches.
     * 
     * @param entitySet
     *            Set of entity references to retrieve names for
     * @param nameProperty
     *            Name property to retrieve
     * @param entityNames
     *            Map of entity to entity name (out parameter)
     */
    private void fillEntityNames(Set<ManagedObjectReference> entitySet,
            String nameProperty, Map<ManagedObjectReference, String> entityNames) {
        // An empty set returns here, so no zero-length array is built and no query is sent.
        if (entitySet.isEmpty()) {
            return;
        }
        
        int currentQueryCount = 0;
        int totalProcessedEntities = 0;
        // Entities are queried in batches of at most MAX_QUERY_SIZE. For example, 150 entities
        // give batches of 64, 64 and 22.
        int entitiesArraySize = Math.min(MAX_QUERY_SIZE, entitySet.size());
        ManagedObjectReference[] entities = 
                new ManagedObjectReference[entitiesArraySize];
        
        for (Iterator<ManagedObjectReference> iterator = entitySet.iterator(); 
                iterator.hasNext();) {
            entities[currentQueryCount] = iterator.next();
            currentQueryCount++;
            totalProcessedEntities++;
            // The array is full, so it is queried and then filled again from index 0.
            if (currentQueryCount == entitiesArraySize) {
                getEntityNames(nameProperty, entities, entityNames);

                currentQueryCount = 0;
                // This is the count still to process. It is 0 after the last batch, and then the
                // iterator is also exhausted.
                entitiesArraySize = Math.min(MAX_QUERY_SIZE,
                        entitySet.size() - totalProcessedEntities);
                // A full-size array is reused and overwritten, so it must not be held after
                // getEntityNames returns. Only a smaller final batch gets a new array sized
                // exactly to it.
                if (entitiesArraySize != 0 
                        && entitiesArraySize < MAX_QUERY_SIZE) {
                    entities = new ManagedObjectReference[entitiesArraySize];
                }
            }
        }
    }
    
    /**
     * A failing batch is only logged, so its entities get no entry while the other batches still
     * fill the map.
     */
    private void getEntityNames(String nameProperty,
            ManagedObjectReference[] entities,
            Map<ManagedObjectReference, String> entityNames) {
        try {
            PropertyValue[] returnedProperties = 
                    QueryUtil.getProperty(_dataService, entities,
                            nameProperty);
            for (PropertyValue propertyValue : returnedProperties) {
                // Entities the query returns nothing for stay out of the map, and callers read
                // null for them.
                entityNames.put((ManagedObjectReference)propertyValue
                        .resourceObject, (String)propertyValue.value);
            }
        } catch(Exception e) {
            _logger.error("Error retrieving entity names", e);
        }
    }
}
