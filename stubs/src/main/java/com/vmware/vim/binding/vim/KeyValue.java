// Stand-in for the server API's key/value pair.
package com.vmware.vim.binding.vim;

public class KeyValue {
   private final String _key;
   private final String _value;

   public KeyValue(String key, String value) {
      _key = key;
      _value = value;
   }

   public String getKey() {
      return _key;
   }

   public String getValue() {
      return _value;
   }
}
