// Stand-in for the host's base of issue adapters: it runs getIssues on the adapter's executor,
// turns the issues into a result set (one item per issue, property "info" holding its IssueInfo)
// and hands that to processResultSet.
package com.vmware.vsphere.client.issue.impl;

import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class IssueAdapterBase {
   protected final Log _performanceLogger = LogFactory.getLog("performance." + getClass().getName());

   private final String _issueType;
   private final ThreadPoolExecutor _executor;

   protected IssueAdapterBase(String issueType, ThreadPoolExecutor executor) {
      _issueType = issueType;
      _executor = executor;
   }

   public ResultSet getData(QuerySpec querySpec) throws Exception {
      RequestContext context = new RequestContext();
      IssueData[] issues = _executor.submit(() -> getIssues(querySpec, context)).get();
      ResultSet result = new ResultSet();
      result.items = new ResultItem[issues.length];
      for (int i = 0; i < issues.length; i++) {
         result.items[i] = new ResultItem();
         result.items[i].resourceObject = _issueType + ":" + issues[i].key;
         result.items[i].properties = new PropertyValue[] {
               new PropertyValue(result.items[i].resourceObject, "info", issues[i].issueInfo)};
      }
      result.totalMatchedObjectCount = issues.length;
      return processResultSet(result, querySpec, context);
   }

   protected abstract IssueData[] getIssues(QuerySpec querySpec, RequestContext context);

   protected ResultSet processResultSet(ResultSet result, QuerySpec querySpec,
         RequestContext context) {
      return result;
   }

   /** The value a per-entity query compares with, or null for any other query. */
   protected Object extractEntityFromQuerySpec(QuerySpec querySpec) {
      return querySpec.resourceSpec.constraint instanceof PropertyConstraint
            ? ((PropertyConstraint) querySpec.resourceSpec.constraint).comparableValue : null;
   }

   public static class IssueData {
      public String key;
      public IssueInfo issueInfo;
   }

   /** Carries what getIssues leaves for processResultSet in the same request. */
   public static class RequestContext {
      public Object context;
   }
}
