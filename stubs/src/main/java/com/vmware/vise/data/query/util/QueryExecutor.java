// Stand-in for the host's helper that runs a single query through the DataService.
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultSet;

public class QueryExecutor {
   private final DataService _dataService;

   public QueryExecutor(DataService dataService) {
      _dataService = dataService;
   }

   public ResultSet getData(QuerySpec querySpec) {
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] {querySpec};
      return _dataService.getData(request).resultSet[0];
   }
}
