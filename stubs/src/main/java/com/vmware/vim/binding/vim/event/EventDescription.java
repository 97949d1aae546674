// Stand-in for the server API's event descriptions: the details of each event type and the
// descriptions of an event's arguments.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.TypeName;

public class EventDescription {
   public EventDetail[] eventInfo;

   public static class EventDetail {
      public TypeName key;
      public String description;
      public String fullFormat;

      public EventDetail(TypeName key, String description, String fullFormat) {
         this.key = key;
         this.description = description;
         this.fullFormat = fullFormat;
      }

      public TypeName getKey() {
         return key;
      }
   }

   public static class EventArgDesc {
      public String name;
      public String description;

      public EventArgDesc(String name, String description) {
         this.name = name;
         this.description = description;
      }
   }
}
