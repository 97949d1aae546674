// Stand-in for the server API's description of one enumeration element.
package com.vmware.vim.binding.vim;

public class ElementDescription {
   public String key;
   public String label;

   public ElementDescription(String key, String label) {
      this.key = key;
      this.label = label;
   }
}
