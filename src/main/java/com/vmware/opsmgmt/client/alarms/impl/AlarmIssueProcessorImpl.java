/*
 * Supplies alarm state updates for the "/topic/alarms" destination. process takes the
 * PartialUpdate returned by the base class's getValues and sets its destination. getQueryObjects
 * tells the base class which objects to query.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.messaging.AlarmIssueProcessor;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmIssueProcessorImpl extends AlarmIssueAbsoluteDataValueProviderBase
      implements AlarmIssueProcessor<AlarmState> {

   private static final Log _logger = LogFactory.getLog(AlarmIssueProcessorImpl.class);

   public AlarmIssueProcessorImpl(final DataService dataService,
         final QuerySpecBuilder querySpecBuilder) {
      super(dataService, querySpecBuilder);
      _logger.info("instantiated");
   }

   public PartialUpdate<AlarmState> process() {
      PartialUpdate<AlarmState> result = getValues();
      result.setDestination("/topic/alarms");
      return result;
   }

   /**
    * Collects the root folder of each startup vCenter whose version fails is65VcOrLaterByVersion,
    * so servers that pass that check are left out. The list is empty when there are no linked
    * groups, and also when every server is skipped.
    */
   @Override
   protected List<ManagedObjectReference> getQueryObjects() {
      List<ManagedObjectReference> objects = new ArrayList<ManagedObjectReference>();
      LinkedVcGroup[] vcGroups = getStartupLinkedVcGroup();
      if (ArrayUtils.isEmpty(vcGroups)) {
         return objects;
      }

      for (LinkedVcGroup vcGroup : vcGroups) {
         for (VcService vc : vcGroup.getVcServices()) {
            if (VcServiceUtil.is65VcOrLaterByVersion(vc.getServiceVersion())) {
               continue;
            }

            objects.add(ManagedObjectUtil.getRootFolder(vc.getServiceGuid()));
         }
      }
      return objects;
   }
}
