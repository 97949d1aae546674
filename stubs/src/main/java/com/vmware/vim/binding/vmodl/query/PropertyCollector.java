// Stand-in for the server API's property collector data objects: filter specs and the updates a
// filter reports.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

public interface PropertyCollector {

   class FilterSpec {
      public ObjectSpec[] objectSet;
      public PropertySpec[] propSet;
   }

   class ObjectSpec {
      public ManagedObjectReference obj;
      public Boolean skip;

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public void setSkip(Boolean skip) {
         this.skip = skip;
      }
   }

   class PropertySpec {
      public TypeName type;
      public String[] pathSet;

      public void setType(TypeName type) {
         this.type = type;
      }

      public void setPathSet(String[] pathSet) {
         this.pathSet = pathSet;
      }
   }

   class FilterUpdate {
      public ObjectUpdate[] objectSet;

      public ObjectUpdate[] getObjectSet() {
         return objectSet;
      }
   }

   /**
    * Unlike the server's ObjectUpdate, this stub has no kind telling modify, enter or leave.
    */
   class ObjectUpdate {
      public ManagedObjectReference obj;
      public Change[] changeSet;
      public Object[] missingSet;

      public Change[] getChangeSet() {
         return changeSet;
      }
   }

   class Change {
      /**
       * Unlike the server's change operations, this stub's Op has no indirectRemove value.
       */
      public enum Op { add, remove, assign }

      public String name;
      public Op op;
      public Object val;

      public Change(String name, Op op, Object val) {
         this.name = name;
         this.op = op;
         this.val = val;
      }

      public String getName() {
         return name;
      }

      public Op getOp() {
         return op;
      }

      public Object getVal() {
         return val;
      }
   }
}
