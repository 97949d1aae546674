// Stand-in for the host's result of one query, or its error.
package com.vmware.vise.data.query;

public class ResultSet {
   public String queryName;
   public ResultItem[] items;
   public Integer totalMatchedObjectCount;
   public Exception error;
}
