/*
 * Collects every triggered alarm across the registered vCenter servers as one full snapshot. It
 * supplies the root folder of each vCenter in the startup linked groups to the base class, which
 * runs one AlarmIssue query per folder and merges the answers. The merged result is then flagged
 * as an absolute value and sent to the alarms topic.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.messaging.AbsoluteDataValuesProvider;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the entire list of alarms from all registered vCenter servers.
 */
public class AlarmAbsoluteDataValueProviderImpl extends AlarmIssueAbsoluteDataValueProviderBase
                                                implements AbsoluteDataValuesProvider<AlarmState> {

   private static final Log _logger =
      LogFactory.getLog(AlarmAbsoluteDataValueProviderImpl.class);

   private static final String _ABSOLUTE_DATA_VALUE_METADATA_KEY =
      "absoluteDataValue";

   public AlarmAbsoluteDataValueProviderImpl(DataService dataService,
                                             QuerySpecBuilder querySpecBuilder) {

      super(dataService, querySpecBuilder);
      _logger.info("instantiated");
   }

   /**
    * {@inheritDoc}
    *
    * Return all alarm issue data required to build a new {@link AlarmState}.
    */
   @Override
   public PartialUpdate<AlarmState> getAvailableDataValues() {
      PartialUpdate<AlarmState> result = getValues();
      // Marks this update as a full set of values, so it is not read as a change to earlier data.
      result.metadata.put(_ABSOLUTE_DATA_VALUE_METADATA_KEY, true);
      // The base class sets the destination only when it has results, so it is set here as well to
      // cover the empty result.
      result.setDestination("/topic/alarms");
      return result;
   }

   @Override
   protected List<ManagedObjectReference> getQueryObjects() {

      List<ManagedObjectReference> objects =
         new ArrayList<ManagedObjectReference>();

      LinkedVcGroup[] vcGroups = getStartupLinkedVcGroup();
      // With no linked groups the list stays empty, and the base class then returns its empty
      // update without calling the DataService.
      if (ArrayUtils.isEmpty(vcGroups)) {
         return objects;
      }

      for (LinkedVcGroup vcGroup : vcGroups) {
         for (VcService vc : vcGroup.getVcServices()) {
            // One root folder per vCenter service, found by its service GUID; the base class
            // matches each folder against AlarmIssue info.entity.
            objects.add(ManagedObjectUtil.getRootFolder(vc.getServiceGuid()));
         }
      }

      return objects;
   }
}
