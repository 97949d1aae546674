// Stand-in for the host's list of requested properties.
package com.vmware.vise.data;

public class PropertySpec {
   public String[] propertyNames;
   public ParameterSpec[] parameters;
}
