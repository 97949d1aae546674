// Stand-in for the server API's name/value pair of a property.
package com.vmware.vim.binding.vmodl;

public class DynamicProperty {
   public String name;
   public Object val;

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   public String getName() {
      return name;
   }

   public Object getVal() {
      return val;
   }
}
