// Stand-in for the server API's expression on an event type, with comparisons of its arguments.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vmodl.TypeName;

public class EventAlarmExpression extends AlarmExpression {
   public String eventTypeId;
   public TypeName eventType;
   public Comparison[] comparisons;

   public String getEventTypeId() {
      return eventTypeId;
   }

   public static class Comparison {
      public String attributeName;

      public Comparison(String attributeName) {
         this.attributeName = attributeName;
      }
   }
}
