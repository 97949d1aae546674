// Stand-in for the host's query constraint: which type of objects a query selects.
package com.vmware.vise.data;

public class Constraint {
   public String targetType;
}
