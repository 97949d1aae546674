// Stand-in for the host's description of the objects and properties a query asks for.
package com.vmware.vise.data;

public class ResourceSpec {
   public Constraint constraint;
   public PropertySpec[] propertySpecs;
}
