// Stand-in for the host's value of one property of one object.
package com.vmware.vise.data.query;

public class PropertyValue {
   public Object resourceObject;
   public String propertyName;
   public Object value;

   public PropertyValue(Object resourceObject, String propertyName, Object value) {
      this.resourceObject = resourceObject;
      this.propertyName = propertyName;
      this.value = value;
   }
}
