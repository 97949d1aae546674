// Stand-in for the server API's type name implementation; the wire (WSDL) name is the given name.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;

public class TypeNameImpl implements TypeName {
   private final String _name;
   private final String _wsdlName;

   public TypeNameImpl(String wsdlName) {
      this(null, wsdlName);
   }

   public TypeNameImpl(String name, String wsdlName) {
      _name = name;
      _wsdlName = wsdlName;
   }

   @Override
   public String getName() {
      return _name;
   }

   public String getWsdlName() {
      return _wsdlName;
   }

   @Override
   public String toString() {
      return _name != null ? _name : _wsdlName;
   }
}
