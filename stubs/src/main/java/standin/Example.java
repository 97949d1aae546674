// The README's example: one server stand-in with a few entities, two alarm definitions and three
// triggered alarms, the plug-in started through the host stand-in, and the issues of one host
// queried through the DataService as the client does.
package standin;

import com.vmware.vim.binding.vim.ManagedEntity.Status;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class Example {

   public static void main(String[] args) throws Exception {
      VcService server = new VcService("vc1-guid", "vc1.lab.test", "6.0.0", "linux");
      ManagedObjectReference datacenter = server.addEntity("Datacenter", "datacenter-2", "Lab");
      ManagedObjectReference host = server.addEntity("HostSystem", "host-10", "esx-10");
      ManagedObjectReference vm = server.addEntity("VirtualMachine", "vm-20", "web-01");

      AlarmManager alarmManager = (AlarmManager) server.getManagedObject(
            server.getServiceInstanceContent().alarmManager);
      ManagedObjectReference cpuAlarm = alarmManager.create(datacenter, alarmSpec("CPU usage"));
      ManagedObjectReference connectionAlarm = alarmManager.create(datacenter,
            alarmSpec("Host connection lost"));
      server.trigger(cpuAlarm, host, Status.yellow, new GregorianCalendar(2026, Calendar.MAY, 1));
      server.trigger(connectionAlarm, host, Status.red, new GregorianCalendar(2026, Calendar.MAY, 2));
      server.trigger(cpuAlarm, vm, Status.red, new GregorianCalendar(2026, Calendar.MAY, 3));

      try (PluginHost pluginHost = new PluginHost(new Properties(), server)) {
         PropertyConstraint constraint = new PropertyConstraint();
         constraint.targetType = "AlarmIssue";
         constraint.propertyName = "info.entity";
         constraint.comparator = Comparator.EQUALS;
         constraint.comparableValue = host;
         QuerySpec querySpec = new QuerySpecBuilder().buildQuerySpec(constraint, "info");
         querySpec.resultSpec = new ResultSpec();
         querySpec.resultSpec.maxResultCount = 10;

         ResultSet issues = new QueryExecutor(pluginHost.dataService).getData(querySpec);
         System.out.println(issues.totalMatchedObjectCount + " issues of esx-10:");
         for (ResultItem item : issues.items) {
            IssueInfo info = (IssueInfo) item.properties[0].value;
            System.out.println(item.resourceObject + " | " + info.entityName + " | "
                  + info.description + " | " + info.status);
         }
      }
   }

   private static AlarmSpec alarmSpec(String name) {
      AlarmSpec spec = new AlarmSpec();
      spec.name = name;
      return spec;
   }
}
