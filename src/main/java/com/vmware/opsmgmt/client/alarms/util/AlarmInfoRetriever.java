/*
 * Maps each distinct alarm referenced by a batch of triggered alarm states to its alarm
 * definition. The definitions come from a single DataService query for the info property of all
 * referenced alarms.
 */
package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmInfoRetriever {
   private static final Log _logger = LogFactory.getLog(AlarmInfoRetriever.class);

   private static final String ALARM_INFO_PROPERTY = AlarmUtil.INFO_PROPERTY;

   private final DataService _dataService;

   public AlarmInfoRetriever(DataService ds) {
      _dataService = ds;
   }

   /**
    * Retrieve the alarmInfo property for the specified alarms by using the
    * DataService.
    */
   public Map<ManagedObjectReference, AlarmInfo> retrieve(AlarmState[] alarmStates) {
      // A HashSet drops repeats, so an alarm triggered on several entities is queried only once.
      // alarmStates must not be null, because this loop runs outside the try block.
      Set<ManagedObjectReference> alarmRefs = new HashSet<>();
      for (AlarmState alarmState : alarmStates) {
         alarmRefs.add(alarmState.alarm);
      }

      Map<ManagedObjectReference, AlarmInfo> alarmDefinitions = new HashMap<>();
      try {
         PropertyValue[] returnedProperties = QueryUtil.getProperty(_dataService, alarmRefs
            .toArray(new ManagedObjectReference[0]), ALARM_INFO_PROPERTY);

         for (PropertyValue propertyValue : returnedProperties) {
            // Keys are the alarm references the DataService reports as resourceObject, not the
            // AlarmState objects passed in.
            alarmDefinitions.put((ManagedObjectReference) propertyValue.resourceObject, (AlarmInfo) propertyValue.value);
         }
      } catch (Exception e) {
         // Any failure, including a failed cast, is only logged. The caller gets the entries put
         // so far, which may be none.
         _logger.error("Error retrieving alarm definitions", e);
      }

      return alarmDefinitions;
   }
}
