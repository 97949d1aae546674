// Stand-in for the host's parameter of a parameterised property.
package com.vmware.vise.data;

public class ParameterSpec {
   public String propertyName;
   public Object parameter;
}
