/*
 * Fetches triggered alarm states for a set of inventory objects, either from prefetched property
 * values or through a DataService query, and returns one page of them plus a total count. The
 * query builds one or two specs. Folder references that pass the is65VcOrLaterByServerGuid check
 * ask for the top unacknowledged and acknowledged arrays plus the full length; every other object
 * asks for the whole triggeredAlarmState array. Each result item becomes one per-VC list with a
 * known total, which is filtered by issue type, sorted and trimmed to the page end. The lists are
 * then merged, sorted again and cut to the requested offset and size.
 */
package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmStateRetriever {
   private static final Log _logger = LogFactory.getLog(AlarmStateRetriever.class);

   private static final String _TRIGGERED_ALARMS_PROPERTY = "triggeredAlarmState";
   /**
    * Requests only the length of the triggered alarm array. extractVcAlarms uses it as the VC's
    * real total when just the top alarms are returned.
    */
   private static final String _TRIGGERED_ALARMS_LENGTH_PROPERTY = _TRIGGERED_ALARMS_PROPERTY
                                                                   + "._length";
   private static final String _TOP_TRIGGERED_UNACKNOWLEDGED_ALARMS_PROPERTY = "topTriggeredAndUnacknowledgedAlarmState";
   private static final String _TOP_TRIGGERED_ACKNOWLEDGED_ALARMS_PROPERTY = "topTriggeredAndAcknowledgedAlarmState";

   /**
    * Positions in a prefetched DynamicProperty array: alarm states at index 0 and the total count
    * at index 3. A non-empty array therefore needs at least four entries.
    */
   private static final int ALARM_STATE_INDEX = 0;
   private static final int TOTAL_ALARMS_COUNT_INDEX = 3;

   private final AlarmStateComparator _alarmStateComparator;
   private final AlarmStateFilter _alarmStateFilter;
   private final DataService _dataService;
   private final QuerySpecBuilder _querySpecBuilder;

   /**
    * Neither the comparator nor the filter keeps per-call state, so one instance of each serves
    * every retrieve call.
    */
   public AlarmStateRetriever(DataService dataService, QuerySpecBuilder querySpecBuilder) {
      _dataService = dataService;
      _querySpecBuilder = querySpecBuilder;
      _alarmStateComparator = new AlarmStateComparator();
      _alarmStateFilter = new AlarmStateFilter();
   }

   /**
    * With sort false, alarms keep the order in which they were received. A null maxResultCount or
    * offset means no limit or no offset. Result.alarms is null when nothing is found. totalAlarms
    * counts matching alarms across all VCs, not just the returned page.
    */
   public Result retrieve(boolean sort, List<Object> objects, String issueType,
         Integer maxResultCount, Integer offset, DynamicProperty[] preFetchedData) {

      ExtractVcAlarmsResult data = null;

      AlarmState[] alarms = null;
      Integer totalCount = 0;
      // A prefetched array whose alarm entry is null still falls through to the query path below.
      if (ArrayUtils.isNotEmpty(preFetchedData)) {
         alarms = (AlarmState[]) preFetchedData[ALARM_STATE_INDEX].getVal();
         totalCount = (Integer) preFetchedData[TOTAL_ALARMS_COUNT_INDEX].getVal();
      }
      // -1 marks a value as not set, because sortAndLimitAlarms applies a limit or an offset only
      // when the value is above zero.
      int maxCount = maxResultCount != null ? maxResultCount : -1;
      // Example: maxResultCount 20 with offset 40 gives pageEnd 60. Each VC keeps its first 60
      // alarms, and the merged list is then cut to positions 40 through 59. An offset of 0 or less
      // leaves pageEnd equal to maxCount.
      offset = offset != null ? offset : -1;
      // Each VC's alarms are needed up to the end of the requested page; the page itself is cut
      // from the merged list below.
      int pageEnd = (maxCount > 0 && offset > 0) ? maxCount + offset : maxCount;

      if (alarms == null) {
         // The query is capped at pageEnd when that is positive; otherwise the raw maxResultCount,
         // possibly null, is passed. That cap also decides in queryData whether the optimized
         // specs are built.
         Response response = queryData(objects,
               pageEnd > 0 ? Integer.valueOf(pageEnd) : maxResultCount);
         if (response == null) {
            _logger.error("Error retrieving triggered alarms: null response");
            return new Result(null, 0);
         }
         // A response with no result sets is treated as no alarms and is not logged.
         if (ArrayUtils.isEmpty(response.resultSet)) {
            return new Result(null, 0);
         }
         data = extractVcAlarms(response.resultSet);
      } else {
         // A prefetched array that is present but empty also yields an empty Result.
         if (ArrayUtils.isEmpty(alarms)) {
            return new Result(null, 0);
         }
         data = extractVcAlarmsFromPreFetchedData(alarms, totalCount);
      }
      // process the per-VC results
      int totalAlarms = 0;

      // for each VC processor the alarms
      for (int i = 0; i < data.alarmsPerVc.size(); i++) {
         // alarmsPerVc and totalCountPerVc are parallel lists, so index i refers to the same VC in
         // both.
         List<AlarmState> alarmList = data.alarmsPerVc.get(i);

         // is this the number of alarms we actually received
         int thisVcReceivedAlarms = alarmList.size();
         // the total number of alarms we know we must receive for this VC only
         int thisVcTotalAlarms = data.totalCountPerVc.get(i);
         // is this the number of alarms we know we must receive for this VC
         // only
         boolean allAlarmsReceived = (thisVcReceivedAlarms == thisVcTotalAlarms);

         // filter the alarms
         alarmList = filterAlarms(alarmList, issueType);

         // if allAlarmsReceived then we can calculate the filtered alarms
         // If we have not received all of them we can't easily filter now - use
         // the GenericIssue approximation,
         // since we can't sort either. We will refilter all the table data
         // before providing the final response.
         if (alarmList != null && allAlarmsReceived) {
            // Example: a VC that returned all 30 of its 30 alarms, 12 of them unacknowledged, adds
            // 12 under the generic issue type. A VC reporting 80 but returning 30 adds 80,
            // whatever the filter keeps.
            totalAlarms += alarmList.size();
         } else {
            // report the total number of alarms for this VC only and approximate
            // that it applies to the generic issues
            totalAlarms += thisVcTotalAlarms;
         }

         // sort or limit the this VC's alarms
         alarmList = sortAndLimitAlarms(alarmList, sort, pageEnd, -1);

         // add this VC's alarms
         data.alarmsPerVc.set(i, alarmList);
      }

      // Merge the alarms for all VCs
      List<AlarmState> allAlarms = mergeAlarms(data.alarmsPerVc);
      // This pass applies the caller's real page size and offset to the merged list.
      allAlarms = sortAndLimitAlarms(allAlarms, sort, maxCount, offset);

      // The returned array holds only the requested page, while totalAlarms reflects every VC's
      // matching count.
      return new Result(allAlarms.toArray(new AlarmState[allAlarms.size()]), totalAlarms);
   }

   /**
    * The alarms are copied into a new ArrayList, so in-place filtering and sorting never write
    * into the prefetched array. The whole array counts as a single VC with the given total.
    */
   private ExtractVcAlarmsResult extractVcAlarmsFromPreFetchedData(AlarmState[] alarms,
         Integer totalCount) {
      List<List<AlarmState>> alarmsPerVc = new ArrayList<>();
      List<Integer> totalCountPerVc = new ArrayList<>();

      List<AlarmState> alarmsPerThisVc = new ArrayList<>();
      if (ArrayUtils.isNotEmpty(alarms)) {
         alarmsPerThisVc.addAll(Arrays.asList(alarms));
      }
      alarmsPerVc.add(alarmsPerThisVc);
      totalCountPerVc.add(totalCount);

      return new ExtractVcAlarmsResult(alarmsPerVc, totalCountPerVc);
   }

   /**
    * The optimized split is used only when maxResultCount passes isMaxResultCountOptimizable.
    * Otherwise a single spec asks for every object's full triggered alarm array.
    */
   public Response queryData(List<Object> objects, Integer maxResultCount) {
      List<QuerySpec> querySpecs = null;
      if (isMaxResultCountOptimizable(maxResultCount)) {
         querySpecs = getOptimizedQuerySpec(objects, maxResultCount);
      } else {
         querySpecs = getUnoptimizedQuerySpec(objects, maxResultCount);
      }

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[querySpecs.size()]);

      // The DataService response is returned as is. retrieve treats a null response as an error
      // with no alarms.
      return _dataService.getData(requestSpec);
   }

   /**
    * Each result item that has properties becomes one per-VC entry. Null result sets and items
    * without properties are skipped, and both lists grow together so they stay parallel.
    */
   private static ExtractVcAlarmsResult extractVcAlarms(ResultSet[] resultSets) {
      List<List<AlarmState>> alarmsPerVc = new ArrayList<>();
      List<Integer> totalCountPerVc = new ArrayList<>();

      for (ResultSet result : resultSets) {
         if (result == null) {
            continue;
         }

         ResultItem[] items = result.items;
         if (ArrayUtils.isEmpty(result.items)) {
            continue;
         }

         for (ResultItem item : items) {
            PropertyValue[] properties = item.properties;
            if (ArrayUtils.isEmpty(properties)) {
               continue;
            }
            List<AlarmState> alarmsPerThisVc = new ArrayList<>();
            // -1 means no length property was seen, so the item's total falls back to the number
            // of alarms collected.
            int totalCountPerThisVc = -1;
            for (PropertyValue prop : properties) {
               if (prop != null) {
                  // For optimized items, the unacknowledged and acknowledged top arrays are
                  // concatenated into one list.
                  if (_TRIGGERED_ALARMS_PROPERTY.equals(prop.propertyName) ||
                         _TOP_TRIGGERED_UNACKNOWLEDGED_ALARMS_PROPERTY.equals(prop.propertyName) ||
                         _TOP_TRIGGERED_ACKNOWLEDGED_ALARMS_PROPERTY.equals(prop.propertyName)) {
                     AlarmState[] vcAlarms = (AlarmState[]) prop.value;
                     if (ArrayUtils.isNotEmpty(vcAlarms)) {
                        alarmsPerThisVc.addAll(Arrays.asList(vcAlarms));
                     }
                  }

                  if (_TRIGGERED_ALARMS_LENGTH_PROPERTY.equals(prop.propertyName)) {
                     // The length arrives as a boxed value and is unboxed here.
                     totalCountPerThisVc = (int)prop.value;
                  }
               }
            }
            // add to the list of alarmslists
            alarmsPerVc.add(alarmsPerThisVc);
            // add to the list
            totalCountPerVc.add((totalCountPerThisVc < 0 ? alarmsPerThisVc.size()
                  : totalCountPerThisVc));
         }
      }
      return new ExtractVcAlarmsResult(alarmsPerVc, totalCountPerVc);
   }

   /**
    * Holds parallel per-VC lists: the alarms actually received and the total each VC reported.
    */
   private static class ExtractVcAlarmsResult {
      public List<List<AlarmState>> alarmsPerVc;
      public List<Integer> totalCountPerVc;

      public ExtractVcAlarmsResult(List<List<AlarmState>> alarmsPerVc, List<Integer> totalCountPerVc) {
         this.alarmsPerVc = alarmsPerVc;
         this.totalCountPerVc = totalCountPerVc;
      }
   }

   /**
    * The object of this method is to filter the local alarms list.
    *
    * @param alarms is received from DataService : executeQuery("triggeredAlarmState")
    * @param issueType should be either AlarmUtil.GENERIC_ISSUE_TYPE=Issue or AlarmUtil.ALARM_ISSUE_TYPE=AlarmIssue
    */
   private List<AlarmState> filterAlarms(List<AlarmState> alarms, String issueType) {
      // The filter may reorder the given list in place and return a subList view of it rather than
      // a new list.
      return _alarmStateFilter.filterByIssueType(alarms, issueType);
   }

   /**
    * Sorts in place, then returns the list itself, a subList view of it, or an immutable empty
    * list. An offset of 0 or less is ignored.
    */
   private List<AlarmState> sortAndLimitAlarms(List<AlarmState> alarms, boolean sort,
         int maxCount, int offset) {
      // If there's really no need to sort then we don't have to.

      // sort
      if (sort) {
         // The whole list is resorted rather than relying on any existing
         // order of the received alarms.
         Collections.sort(alarms, _alarmStateComparator);
      }

      // limit
      if (maxCount > 0 && (maxCount < alarms.size() || offset > 0)) {
         // Example with 50 alarms and maxCount 20: offset 10 returns subList(10, 30). Offset 40
         // returns subList(40, 50), which is 10 items. Offset 55 returns an empty list.
         if (offset > 0) {
            if (maxCount + offset > alarms.size()) {
               // the requested page reaches past the end of the list
               if (alarms.size() < offset) {
                  // An offset past the end gives an empty page instead of a subList index error.
                  return Collections.emptyList();
               }
               return alarms.subList(offset, alarms.size());
            }
            return alarms.subList(offset, maxCount + offset);
         }
         // Reached only when there is no offset and the list is longer than maxCount, so the first
         // maxCount alarms are kept.
         return alarms.subList(0, maxCount);
      }

      // Returned unchanged when maxCount is 0 or less, or when the list already fits and no offset
      // is set.
      return alarms;
   }

   /**
    * A single list is returned as the same instance. Several lists are concatenated in VC order
    * into one presized list.
    */
   private List<AlarmState> mergeAlarms(List<List<AlarmState>> alarmsPerVc) {
      if (alarmsPerVc.isEmpty()) {
         return new ArrayList<>();
      }

      if (alarmsPerVc.size() == 1) {
         return alarmsPerVc.get(0);
      }

      int totalCount = 0;
      for (List<AlarmState> alarms : alarmsPerVc) {
         totalCount += alarms.size();
      }

      List<AlarmState> allAlarms = new ArrayList<>(totalCount);
      for (List<AlarmState> alarms : alarmsPerVc) {
         allAlarms.addAll(alarms);
      }
      return allAlarms;
   }

   /**
    * Counts from 0 through TOP_TRIGGERED_ALARMS_COUNT_IN_VC inclusive qualify, so 150 does, while
    * 151, negatives and null do not.
    */
   private static boolean isMaxResultCountOptimizable(Integer maxResultCount) {
      /*
       * We only optimize the property "triggeredAlarmState" once the
       * "maxResultCount" is set and does not exceed the number of top
       * triggered alarms per VC.
       */
      if (maxResultCount == null || maxResultCount < 0 ||
             maxResultCount > AlarmUtil.TOP_TRIGGERED_ALARMS_COUNT_IN_VC) {
         return false;
      }

      return true;
   }

   /**
    * Builds one spec that OR-joins an identity constraint per object and asks for the full
    * triggeredAlarmState array, capped at maxResultCount.
    */
   private List<QuerySpec> getUnoptimizedQuerySpec(List<Object> objects, Integer maxResultCount) {
      Constraint[] nestedConstraints = new Constraint[objects.size()];
      for (int i = 0; i < objects.size(); i++) {
         Object object = objects.get(i);
         ObjectIdentityConstraint objectConstraint = new ObjectIdentityConstraint();
         objectConstraint.target = object;
         nestedConstraints[i] = objectConstraint;
      }

      CompositeConstraint constraint = new CompositeConstraint();
      constraint.nestedConstraints = nestedConstraints;
      constraint.conjoiner = Conjoiner.OR;

      QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(constraint,
            _TRIGGERED_ALARMS_PROPERTY);
      querySpec.resultSpec = new ResultSpec();
      querySpec.resultSpec.maxResultCount = maxResultCount;
      List<QuerySpec> result = new ArrayList<>(1);
      result.add(querySpec);
      return result;
   }

   /**
    * Splits objects into two groups, each OR-joined into its own spec with the same
    * maxResultCount.
    */
   private List<QuerySpec> getOptimizedQuerySpec(List<Object> objects, Integer maxResultCount) {
      List<Constraint> optimizableObjects = new ArrayList<>();
      List<Constraint> unoptimizableObjects = new ArrayList<>();
      for (int i = 0; i < objects.size(); i++) {
         Object object = objects.get(i);
         ObjectIdentityConstraint objectConstraint = new ObjectIdentityConstraint();
         objectConstraint.target = object;
         // Objects that are not ManagedObjectReferences always go to the full-array spec.
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference mor = (ManagedObjectReference) object;
            if (VcServiceUtil.is65VcOrLaterByServerGuid(mor.getServerGuid(), true)
                  && ManagedObjectUtil.isOfType(mor, Folder.class)) {
               optimizableObjects.add(objectConstraint);
            } else {
               unoptimizableObjects.add(objectConstraint);
            }
         } else {
            unoptimizableObjects.add(objectConstraint);
         }
      }

      // Returns at most two specs: the full-array spec first, when needed, then the top-alarms
      // spec.
      List<QuerySpec> result = new ArrayList<>(2);
      if (!unoptimizableObjects.isEmpty()) {
         CompositeConstraint constraint = new CompositeConstraint();
         constraint.nestedConstraints = unoptimizableObjects.toArray(new Constraint[unoptimizableObjects.size()]);
         constraint.conjoiner = Conjoiner.OR;

         QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(constraint,
               _TRIGGERED_ALARMS_PROPERTY);
         querySpec.resultSpec = new ResultSpec();
         querySpec.resultSpec.maxResultCount = maxResultCount;
         result.add(querySpec);
      }

      if (!optimizableObjects.isEmpty()) {
         CompositeConstraint constraint = new CompositeConstraint();
         constraint.nestedConstraints = optimizableObjects.toArray(new Constraint[optimizableObjects.size()]);
         constraint.conjoiner = Conjoiner.OR;

         // The length property is requested next to the two top arrays, so the VC's full total is
         // still known although only its top alarms arrive.
         QuerySpec querySpec = _querySpecBuilder.buildQuerySpec(
               constraint,
               _TOP_TRIGGERED_UNACKNOWLEDGED_ALARMS_PROPERTY,
               _TOP_TRIGGERED_ACKNOWLEDGED_ALARMS_PROPERTY,
               _TRIGGERED_ALARMS_LENGTH_PROPERTY);
         querySpec.resultSpec = new ResultSpec();
         querySpec.resultSpec.maxResultCount = maxResultCount;
         result.add(querySpec);
      }
      return result;
   }

   /**
    * alarms is null when nothing was found. totalAlarms can exceed the array length, because it
    * counts beyond the returned page.
    */
   public static class Result {
      public AlarmState[] alarms;
      public int totalAlarms;

      public Result() {
      }

      public Result(AlarmState[] alarms, int total) {
         this.alarms = alarms;
         this.totalAlarms = total;
      }
   }
}
