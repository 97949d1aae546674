/*
 * Answers issue queries with alarm-based issues. getIssues takes a per-entity path when the query
 * constrains "info.entity" with EQUALS; otherwise it collects the root folder of every vCenter in
 * the startup linked groups. Both paths meet in getAllIssuesInternal, which asks
 * AlarmStateRetriever for triggered alarm states and stores the total alarm count in the request
 * context. convertToAlarmIssues then gathers labels, icons, AlarmInfo objects and entity names,
 * and builds one IssueData per alarm that yields an IssueInfo. processResultSet later copies the
 * stored count into the result set, so it relies on getIssues having run with the same
 * RequestContext.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.opsmgmt.client.alarms.util.AlarmInfoRetriever;
import com.vmware.opsmgmt.client.alarms.util.AlarmStateRetriever;
import com.vmware.opsmgmt.client.alarms.util.EntityNameRetriever;
import com.vmware.opsmgmt.client.alarms.util.IssueInfoBuilder;
import com.vmware.opsmgmt.client.alarms.util.LabelAndIconRetriever;
import com.vmware.opsmgmt.client.alarms.util.Util;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@type("Issue,AlarmIssue")
public class AlarmIssueAdapter extends IssueAdapterBase {
   private static final Log _logger = LogFactory.getLog(AlarmIssueAdapter.class);

   /**
    * Shared empty result for the early exits of the per-entity and all-issues paths.
    */
   private static final IssueData[] _EMPTY_ISSUE_DATA = new IssueData[0];
   /**
    * Position in a pre-fetched DynamicProperty array whose value is cast to AlarmInfo[].
    * convertToAlarmIssues therefore needs pre-fetched data with at least two entries.
    */
   private static final int ALARM_INFO_INDEX = 1;

   private  DataService _dataService;

   private final AlarmStateRetriever _alarmStateRetriever;
   private final AlarmInfoRetriever _alarmInfoRetriever;
   private final IssueInfoBuilder _issueInfoBuilder;
   private final EntityNameRetriever _entityNameRetriever;

   /**
    * Every retriever is built from the one DataService, so state, info, name and label lookups all
    * go to the same data source. The executor goes only to the base class.
    */
   public AlarmIssueAdapter(final DataService dataService, final QuerySpecBuilder querySpecBuilder,
         final ThreadPoolExecutor executor) {
      super("AlarmIssue", executor);
      _dataService = dataService;
      _alarmStateRetriever = new AlarmStateRetriever(dataService, querySpecBuilder);
      _alarmInfoRetriever = new AlarmInfoRetriever(dataService);
      _entityNameRetriever = new EntityNameRetriever(dataService);
      _issueInfoBuilder = new IssueInfoBuilder();
   }

   /**
    * Takes the per-entity path only for a PropertyConstraint that isForEntity accepts. Any other
    * constraint, including a PropertyConstraint on another property or comparator, falls back to
    * querying every root folder.
    */
   @Override
   protected IssueData[] getIssues(QuerySpec querySpec, RequestContext context) {
      if (querySpec.resourceSpec.constraint instanceof PropertyConstraint) {
         PropertyConstraint propConstraint = (PropertyConstraint) querySpec.resourceSpec.constraint;
         if (isForEntity(propConstraint)) {
            return getIssuesForEntity(querySpec, context);
         }
      }
      return getAllIssues(querySpec, context);
   }

   /**
    * Copies the total alarm count that getAllIssuesInternal left in context.context. When the
    * context is still null, for example after an early empty return, the result's own count is
    * left as it was.
    */
   @Override
   protected ResultSet processResultSet(ResultSet result, QuerySpec querySpec,
         RequestContext context) {
      if (context.context != null) {
         result.totalMatchedObjectCount = (Integer)context.context;
      }
      return result;
   }

   /**
    * Queries a single entity. An entity value that is not a ManagedObjectReference gives an empty
    * result without any server call.
    */
   private IssueData[] getIssuesForEntity(QuerySpec querySpec, RequestContext context) {
      final Object entity = extractEntityFromQuerySpec(querySpec);
      if (!(entity instanceof ManagedObjectReference)) {
         return _EMPTY_ISSUE_DATA;
      }
      ManagedObjectReference mor = (ManagedObjectReference)entity;
      List<Object> objects = new ArrayList<Object>(1);
      objects.add(entity);

      // Stays null unless both checks pass and the fetch succeeds. While it is null,
      // convertToAlarmIssues looks up AlarmInfos itself and the entity name lookup gets no
      // pre-fetched data.
      DynamicProperty[] preFetchedData = null;
      // Pre-fetching needs both the server check and a target type of exactly "Issue". A max
      // result count of exactly 4 without an offset reads "entityAlarmsTop4", and anything else
      // reads "entityAlarms".
      if (VcServiceUtil.is685VcOrLaterByServerGuid(mor.getServerGuid(), true)
            && "Issue".equals(getTargetType(querySpec))) {
         final Integer count = getMaxResultCount(querySpec);
         final Integer offset = getOffset(querySpec);
         final String propName = (count != null && count.intValue() == 4
               && (offset == null || offset <= 0))
               ? "entityAlarmsTop4" : "entityAlarms";
         // A failed pre-fetch is only logged, so the query still runs through the normal
         // retrievers.
         try {
            preFetchedData = (DynamicProperty[])QueryUtil.getProperty(_dataService, mor, propName);
         } catch (Exception e) {
            _logger.warn("Failed to pre-fetch issue data.", e);
         }
      }

      return getAllIssuesInternal(context, objects, getTargetType(querySpec),
            getMaxResultCount(querySpec), getPropertySpecs(querySpec), querySpec.name,
            getOffset(querySpec), preFetchedData);
   }

   /**
    * Example: two linked groups with three and one vCenters give four root folders, which are
    * queried together.
    */
   private IssueData[] getAllIssues(QuerySpec querySpec, RequestContext context) {
      LinkedVcGroup[] vcGroups = getStartupLinkedVcGroup();
      if (ArrayUtils.isEmpty(vcGroups)) {
         return _EMPTY_ISSUE_DATA;
      }
      List<Object> objects = new ArrayList<Object>();
      for (LinkedVcGroup vcGroup : vcGroups) {
         for (VcService vc : vcGroup.getVcServices()) {
            objects.add(ManagedObjectUtil.getRootFolder(vc.getServiceGuid()));
         }
      }
      // Groups can exist with no vCenter services, which leaves the list empty.
      if (objects.isEmpty()) {
         return _EMPTY_ISSUE_DATA;
      }

      return getAllIssuesInternal(context, objects, getTargetType(querySpec),
            getMaxResultCount(querySpec), getPropertySpecs(querySpec), querySpec.name,
            getOffset(querySpec), null);
   }

   /**
    * Shared by both paths. offset and maxResultCount are passed unchanged to AlarmStateRetriever,
    * and queryName only labels the timing log lines.
    */
   private IssueData[] getAllIssuesInternal(RequestContext context, List<Object> objects,
         String issueType, Integer maxResultCount, PropertySpec[] propertySpecs, String queryName,
         Integer offset, DynamicProperty[] preFetchedData) {
      // Timing is measured only when the performance logger is at info level, so ordinary queries
      // skip the clock reads.
      final boolean isPerformanceLoggerInfoEnabled = _performanceLogger.isInfoEnabled();
      long startTime = 0;
      if (isPerformanceLoggerInfoEnabled) {
         startTime = System.currentTimeMillis();
      }

      AlarmStateRetriever.Result result = _alarmStateRetriever.retrieve(true, objects, issueType,
            maxResultCount, offset, preFetchedData);

      if (isPerformanceLoggerInfoEnabled) {
         long stopTime = System.currentTimeMillis();
         _performanceLogger.info(String.format("%s: AlarmsStates retrieved in %d milliseconds.",
               queryName, (stopTime - startTime)));
      }

      AlarmState[] triggeredAlarms = result.alarms;
      // The total is kept in the request context rather than in the returned array, because
      // processResultSet reads it from there afterwards.
      context.context = result.totalAlarms;
      return convertToAlarmIssues(triggeredAlarms, propertySpecs, queryName, preFetchedData);
   }

   private IssueData[] convertToAlarmIssues(AlarmState[] triggeredAlarms,
         PropertySpec[] propertySpecs, String queryName, DynamicProperty[] data) {
      final boolean isPerformanceLoggerInfoEnabled = _performanceLogger.isInfoEnabled();
      long startTime = 0;

      // With no triggered alarms, no label, info or name lookups are made.
      if (ArrayUtils.isEmpty(triggeredAlarms)) {
         return new IssueData[0];
      }

      // Label and icon ids are fetched once for the whole alarm batch and then given to the
      // builder for every alarm.
      LabelAndIconRetriever labelIconRetriever = new LabelAndIconRetriever(_dataService);
      labelIconRetriever.retrieve(triggeredAlarms, propertySpecs);

      // The clock starts after the label lookup, so the first logged time covers only the
      // AlarmInfo step.
      if (isPerformanceLoggerInfoEnabled) {
         startTime = System.currentTimeMillis();
      }
      // With pre-fetched data, the AlarmInfos come from its second element instead of from a
      // lookup through AlarmInfoRetriever.
      Map<ManagedObjectReference, AlarmInfo> alarmInfos = (data != null)
            ? extractAlarmInfos((AlarmInfo[])data[ALARM_INFO_INDEX].getVal())
            : _alarmInfoRetriever.retrieve(triggeredAlarms);

      if (isPerformanceLoggerInfoEnabled) {
         long stopTime = System.currentTimeMillis();
         _performanceLogger.info(String.format("%s: AlarmInfos retrieved in %d ms.",
               queryName, (stopTime - startTime)));
         // Restarting from stopTime makes the next log line time only the entity name lookup.
         startTime = stopTime;
      }

      Map<ManagedObjectReference, String> entityNames = _entityNameRetriever
            .retrieve(triggeredAlarms, alarmInfos, data);

      if (isPerformanceLoggerInfoEnabled) {
         long stopTime = System.currentTimeMillis();
         _performanceLogger.info(String.format("%s: EntityNames retrieved in %d ms.",
               queryName, (stopTime - startTime)));
      }

      List<IssueData> issues = new ArrayList<IssueData>();
      // Null states, and alarms for which the builder returns null, are skipped, so the output can
      // be shorter than triggeredAlarms.
      for (AlarmState alarm : triggeredAlarms) {
         if (alarm == null) {
            continue;
         }

         IssueInfo alarmIssueInfo = _issueInfoBuilder.build(alarm, alarmInfos, entityNames,
               labelIconRetriever.getIconIds(), labelIconRetriever.getLabelIds());

         if (alarmIssueInfo != null) {
            IssueData issue = new IssueData();
            issue.key = Util.buildAlarmKey(alarm);
            issue.issueInfo = alarmIssueInfo;
            issues.add(issue);
         }
      }
      return issues.toArray(new IssueData[0]);
   }

   /**
    * Keys each AlarmInfo by its alarm reference. If two share a reference, the later one in the
    * array wins.
    */
   private Map<ManagedObjectReference, AlarmInfo> extractAlarmInfos(AlarmInfo[] data) {
      Map<ManagedObjectReference, AlarmInfo> result = new HashMap<ManagedObjectReference, AlarmInfo>();
      for (AlarmInfo alarmInfo : data) {
         result.put(alarmInfo.alarm, alarmInfo);
      }
      return result;
   }

   /**
    * Matches only an EQUALS comparison on the exact property name info.entity.
    */
   private static boolean isForEntity(PropertyConstraint propConstraint) {
      return Comparator.EQUALS.equals(propConstraint.comparator)
            && "info.entity".equals(propConstraint.propertyName);
   }

   private static String getTargetType(QuerySpec querySpec) {
      return querySpec.resourceSpec.constraint.targetType;
   }

   private static Integer getMaxResultCount(QuerySpec querySpec) {
      return querySpec.resultSpec.maxResultCount;
   }

   private static Integer getOffset(QuerySpec querySpec) {
      return querySpec.resultSpec.offset;
   }

   private static PropertySpec[] getPropertySpecs(QuerySpec querySpec) {
      return  querySpec.resourceSpec.propertySpecs;
   }

   /**
    * getAllIssues takes its root folders from these groups, which are read from the session's
    * linked group registry.
    */
   private static LinkedVcGroup[] getStartupLinkedVcGroup() {
      final LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      return registry.getUtils().getStartupLinkedVcGroups();
   }
}
