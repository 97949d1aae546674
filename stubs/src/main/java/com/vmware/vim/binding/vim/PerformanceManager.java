// Stand-in for the server API's PerformanceManager and its counter descriptions.
package com.vmware.vim.binding.vim;

public interface PerformanceManager {
   CounterInfo[] getPerfCounter();

   CounterInfo[] queryCounter(int[] counterIds);

   class CounterInfo {
      public enum RollupType { average, maximum, minimum, latest, summation, none }

      public int key;
      public ElementDescription nameInfo;
      public ElementDescription groupInfo;
      public RollupType rollupType;

      /**
       * The label here equals the key, whereas a real server gives counter labels as display text
       * separate from keys.
       */
      public CounterInfo(int key, String group, String name, RollupType rollupType) {
         this.key = key;
         this.groupInfo = new ElementDescription(group, group);
         this.nameInfo = new ElementDescription(name, name);
         this.rollupType = rollupType;
      }
   }

   class MetricId {
      public int counterId;

      public MetricId(int counterId) {
         this.counterId = counterId;
      }

      public int getCounterId() {
         return counterId;
      }
   }
}
