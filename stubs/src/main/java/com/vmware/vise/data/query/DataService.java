// Stand-in for the host's DataService, which answers property queries.
package com.vmware.vise.data.query;

public interface DataService {
   Response getData(RequestSpec request);
}
