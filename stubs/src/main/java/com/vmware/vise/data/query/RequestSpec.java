// Stand-in for the host's request of several queries.
package com.vmware.vise.data.query;

public class RequestSpec {
   public QuerySpec[] querySpec;
}
