package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the object icon ids and objects labels ids
 * based on the {@code ENTITY_ICON_ID_PROP} and {@code ENTITY_LABELS_IDS_PROPS}
 * specified by the view. For the convenience, the class returns populated maps. 
 * (Note! The methods will return empty maps if there is nothing to return.)
 * Thus the caller can query the result using the object id.
 */
public class LabelAndIconRetriever {

    private static final String ENTITY_ICON_ID_PROP = "entityIconId";
    private static final String MO_ICON_ID_PROP = "primaryIconId";
    private static final String ENTITY_LABELS_IDS_PROPS = "entityLabelIds";
    private static final String MO_LABELS_IDS_PROPS = "labelIds";
    
    private static final Log _logger = LogFactory.getLog(LabelAndIconRetriever.class);
    private DataService _dataService;
    private Map<ManagedObjectReference, String> _labelIds;
    private Map<ManagedObjectReference, String> _iconIds;

    /**
     * <p>Constructs the LabelAndIconRetriever.</p> 
     */
    public LabelAndIconRetriever(DataService dataService) {
        _dataService = dataService;
        _iconIds = new HashMap<ManagedObjectReference, String>();
        _labelIds = new HashMap<ManagedObjectReference, String>();
    }

    /**
     * <p> Retrieves the labels' ids based on the label ids retrieval
     * specifications. Thus the caller can query the result using the object id.
     * Note that the method will return an empty map if there is nothing to 
     * return.</p> 
     * 
     * @return Map of (ManagedObjectReference, labelId) tuples. 
     */
    public Map<ManagedObjectReference, String> getLabelIds() {
        return _labelIds;
    }

    /**
     * <p> Retrieves the icons's ids based on the icon retrieval specifications.
     * Thus the caller can query the result using the object id.
     * Note that the method will return an empty map if there is nothing to 
     * return. </p> 
     * 
     * @return Map of (ManagedObjectReference, iconId) tuples. 
     */
    public Map<ManagedObjectReference, String> getIconIds() {
        return _iconIds;
    }
        
    /**
     * <p>Retrieves the icon and label ids for the triggered alarms based on
     * the {@code PropertySpec[] propertySpecs}.</p>
     * 
     * @param triggeredAlarms The list of triggered alarms objects 
     * @param propertySpecs The list of property specs that further describe 
     * the kind of data the view requests.
     */
    public void retrieve(AlarmState[] triggeredAlarms, PropertySpec[] propertySpecs) {
        
        // Each call replaces both maps, so maps taken from the getters earlier keep the old
        // results.
        _iconIds = new HashMap<ManagedObjectReference, String>();
        _labelIds = new HashMap<ManagedObjectReference, String>();
        
        if (ArrayUtils.isEmpty(propertySpecs)) {
            return;
        }
        
        // Only the first spec is read. Any others are ignored.
        PropertySpec spec = propertySpecs[0];
        if (spec == null || ArrayUtils.isEmpty(spec.propertyNames)) {
            return;
        }
        
        List<String> requestedProperties = new ArrayList<String>();
        // View property names are translated to managed-object property names. Unknown names are
        // dropped.
        for (String prop : spec.propertyNames) {            
            if (ENTITY_ICON_ID_PROP.equals(prop)) {
                requestedProperties.add(MO_ICON_ID_PROP);
            } else if (ENTITY_LABELS_IDS_PROPS.equals(prop)) {
                requestedProperties.add(MO_LABELS_IDS_PROPS);
            }
        }
        
        // When neither icons nor labels are requested, no query is sent and both maps stay empty.
        if (requestedProperties.isEmpty()) {
            return;
        }
            
        try {
            // triggeredAlarms must be non-null. Duplicate entities are collapsed before querying.
            ManagedObjectReference[] entitiesObjects = getEntities(triggeredAlarms);
            
            PropertyValue[] returnedProperties = QueryUtil.getProperties(_dataService, 
                    entitiesObjects, 
                    requestedProperties.toArray(new String[requestedProperties.size()]));
            for (PropertyValue propertyValue : returnedProperties) {
                if (propertyValue.propertyName.equals(MO_ICON_ID_PROP)) {                    
                    //Skip null values - a valid scenario
                    if (propertyValue.resourceObject != null 
                            && propertyValue.value != null) {                        
                        _iconIds.put((ManagedObjectReference) propertyValue
                                .resourceObject, propertyValue.value.toString());
                    }
                } else if(propertyValue.propertyName.equals(MO_LABELS_IDS_PROPS)) {
                    //Skip null values - a valid scenario
                    if (propertyValue.resourceObject != null
                            && propertyValue.value != null) {                        
                        // The value is stored through toString(), so whatever type labelIds has
                        // ends up as a string.
                        _labelIds.put((ManagedObjectReference) propertyValue
                                .resourceObject, propertyValue.value.toString());
                    }
                }
            }
                        
        } catch (Exception e) {
            // On failure, the maps keep whatever was put before the exception, which may be
            // nothing.
            _logger.error("Error retrieving properties: "
                    + requestedProperties, e);
        }
    }
    
    private ManagedObjectReference[] getEntities(AlarmState[] triggeredAlarms) {
        Set<ManagedObjectReference> entities =
                new HashSet<ManagedObjectReference>();
        
        for (AlarmState state : triggeredAlarms) {
            entities.add(state.entity);
        }
        
        return entities.toArray(new ManagedObjectReference[entities.size()]);
    }
}
