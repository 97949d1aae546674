/*
 * Fetches triggered-alarm issues from the DataService for the objects a subclass supplies and
 * builds them into one full partial update. getValues makes one AlarmIssue query per object, sends
 * them together, and pairs each result set with its query by index. Each triggered alarm becomes
 * an item with name metadata, and each query also adds its server's root folder to the deleted
 * list and a total count keyed by server GUID. When there is nothing to query, or no results come
 * back, it returns a shared empty update.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.opsmgmt.client.alarms.TriggeredAlarmDetails;
import com.vmware.opsmgmt.client.alarms.util.AlarmUtil;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AlarmIssueAbsoluteDataValueProviderBase {

   /**
    * Shared by all instances and all threads, so each query name gets its own number.
    */
   private static final AtomicLong ISSUES_QUERY_COUNTER = new AtomicLong(0);
   private static final String ISSUES_QUERY_NAME_PREFIX = "issue-query-";
   private static final String _TOTAL_COUNT_PREFIX_METADATA_KEY =
      "totalCount_";

   /**
    * Shared empty values returned when no objects or no results are found. They avoid allocating
    * new ones for each empty call.
    */
   private static final List<QuerySpec> _NO_QUERY_SPECS =
      new ArrayList<QuerySpec>(0);
   private static final PartialUpdate<AlarmState> _NO_UPDATES =
      PartialUpdate.empty();

   private final DataService _dataService;
   private final QuerySpecBuilder _querySpecBuilder;

   AlarmIssueAbsoluteDataValueProviderBase(DataService dataService,
                                           QuerySpecBuilder querySpecBuilder) {

      _dataService = dataService;
      _querySpecBuilder = querySpecBuilder;
   }

   PartialUpdate<AlarmState> getValues() {
      List<QuerySpec> querySpecs = getAlarmIssuesQuerySpecs();
      if (querySpecs.isEmpty()) {
         return _NO_UPDATES;
      }

      ResultSet[] resultSets = executeQuery(querySpecs);
      if (ArrayUtils.isEmpty(resultSets)) {
         return _NO_UPDATES;
      }

      PartialUpdate<AlarmState> result =
         processQueryResults(querySpecs, resultSets);
      result.setDestination("/topic/alarms");
      return result;
   }

   /**
    * Each query asks for the "info" of AlarmIssues whose info.entity equals the object. The number
    * of results is capped by TOP_TRIGGERED_ALARMS_COUNT_IN_VC.
    */
   private List<QuerySpec> getAlarmIssuesQuerySpecs() {

      List<ManagedObjectReference> objects = getQueryObjects();
      if (objects.isEmpty()) {
         return _NO_QUERY_SPECS;
      }

      List<QuerySpec> result = new ArrayList<QuerySpec>(objects.size());
      for (ManagedObjectReference object : objects) {
         PropertyConstraint propConstraint = new PropertyConstraint();
         propConstraint.targetType = "AlarmIssue";
         propConstraint.propertyName = "info.entity";
         propConstraint.comparator = Comparator.EQUALS;
         propConstraint.comparableValue = object;

         QuerySpec querySpec =
            _querySpecBuilder.buildQuerySpec(propConstraint, new String[]{"info"});
         querySpec.resultSpec = new ResultSpec();
         querySpec.resultSpec.maxResultCount = AlarmUtil.TOP_TRIGGERED_ALARMS_COUNT_IN_VC;
         // For example, value "group-d1", server GUID "g1" and counter 5 give
         // "group-d1:g1:issue-query-5".
         querySpec.name = String.format("%s:%s:%s%s",
                                        object.getValue(),
                                        object.getServerGuid(),
                                        ISSUES_QUERY_NAME_PREFIX,
                                        ISSUES_QUERY_COUNTER.incrementAndGet());
         result.add(querySpec);
      }

      return result;
   }

   /**
    * An empty list makes getValues return the empty update without querying.
    */
   protected abstract List<ManagedObjectReference> getQueryObjects();

   /**
    * Any exception from the DataService is rethrown unchecked, so it reaches the caller of
    * getValues instead of being swallowed.
    */
   private ResultSet[] executeQuery(List<QuerySpec> querySpecs) {
      try {
         RequestSpec request = new RequestSpec();
         request.querySpec = querySpecs.toArray(new QuerySpec[querySpecs.size()]);
         Response response = _dataService.getData(request);
         return response.resultSet;
      }
      catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Relies on the i-th result set answering the i-th query spec. The merged update is marked
    * non-delta as a full set of values. Metadata from a later result set with the same server GUID
    * overwrites an earlier one.
    */
   private PartialUpdate<AlarmState> processQueryResults(List<QuerySpec> querySpecs,
                                                         ResultSet[] resultSets) {
      PartialUpdate<AlarmState> masterUpdate = PartialUpdate.empty();
      for (int i = 0; i < resultSets.length; i++) {
         PartialUpdate<AlarmState> update =
            processResultSet(querySpecs.get(i), resultSets[i]);
         masterUpdate.updates.addAll(update.updates);
         masterUpdate.deleted.addAll(update.deleted);
         masterUpdate.metadata.putAll(update.metadata);
      }
      masterUpdate.isDelta = false;
      return masterUpdate;
   }

   /**
    * Issue details other than TriggeredAlarmDetails are ignored. Each kept alarm state becomes an
    * item keyed by its entity, with the alarm name, entity name and expression flag as metadata.
    */
   private PartialUpdate<AlarmState> processResultSet(QuerySpec querySpec,
                                                      ResultSet resultSet) {

      PartialUpdate<AlarmState> result = PartialUpdate.empty();
      ManagedObjectReference mor = findQueryObject(querySpec);
      for (ResultItem resultItem : resultSet.items) {
         for (PropertyValue pv : resultItem.properties) {
            IssueInfo issueInfo = (IssueInfo) pv.value;
            if (issueInfo.details instanceof TriggeredAlarmDetails) {
               TriggeredAlarmDetails details = (TriggeredAlarmDetails) issueInfo.details;
               ManagedObjectReference alarmStateEntity = details.alarmState.entity;
               PartialUpdateItem<AlarmState> update =
                  PartialUpdateItem.of(details.alarmState, alarmStateEntity);
               AlarmUtil.assignMetadata(
                  update, "alarmName", details.alarmInfo.name);
               AlarmUtil.assignMetadata(
                  update, "entityName", issueInfo.entityName);
               AlarmUtil.assignMetadata(update,
                                        "hasExpression",
                                        details.alarmInfo.expression != null);
               result.updates.add(update);
            }
         }
      }
      // The root folder of the queried object's server is added to deleted even when the result
      // set has no items.
      result.deleted.add(ManagedObjectUtil.getRootFolder(mor.getServerGuid()));
      // For example, the key "totalCount_g1" holds totalMatchedObjectCount. This can be larger
      // than the number of items returned, because of the maxResultCount cap.
      result.metadata.put(_TOTAL_COUNT_PREFIX_METADATA_KEY +
            mor.getServerGuid(), resultSet.totalMatchedObjectCount);
      return result;
   }

   /**
    * Reads the startup linked vCenter groups from the registry of the current session.
    */
   static LinkedVcGroup[] getStartupLinkedVcGroup() {

      LinkedVcGroupRegistry registry =
         VimSessionUtil.getLinkedVcGroupRegistry();
      return registry.getUtils().getStartupLinkedVcGroups();
   }

   /**
    * Gets the queried object back from the property constraint that the builder placed in the
    * resource spec, so no separate map from query to object is needed.
    */
   private static ManagedObjectReference findQueryObject(QuerySpec querySpec) {

      PropertyConstraint propConstraint =
         (PropertyConstraint) querySpec.resourceSpec.constraint;
      return (ManagedObjectReference) propConstraint.comparableValue;
   }
}
