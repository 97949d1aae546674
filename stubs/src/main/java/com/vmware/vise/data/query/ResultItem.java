// Stand-in for the host's result for one object.
package com.vmware.vise.data.query;

public class ResultItem {
   public Object resourceObject;
   public PropertyValue[] properties;
}
