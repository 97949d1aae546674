// Stand-in for the server API's expression on a performance metric.
package com.vmware.vim.binding.vim.alarm;

import com.vmware.vim.binding.vim.PerformanceManager.MetricId;

public class MetricAlarmExpression extends AlarmExpression {
   public MetricId metric;

   public MetricAlarmExpression(MetricId metric) {
      this.metric = metric;
   }

   public MetricId getMetric() {
      return metric;
   }
}
