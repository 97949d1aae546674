// Stand-in for the host's helpers that read properties of objects through the DataService; a
// failed query is thrown.
package com.vmware.vise.data.query.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.List;

public class QueryUtil {

   /** The value of one property of one object, or null when the object is unknown. */
   public static Object getProperty(DataService dataService, Object object, String property)
         throws Exception {
      PropertyValue[] values = getProperties(dataService, new Object[] {object},
            new String[] {property});
      return values.length == 0 ? null : values[0].value;
   }

   public static PropertyValue[] getProperty(DataService dataService,
         ManagedObjectReference[] objects, String property) throws Exception {
      return getProperties(dataService, objects, new String[] {property});
   }

   public static PropertyValue[] getProperties(DataService dataService, Object[] objects,
         String[] properties) throws Exception {
      ResultSet resultSet = new QueryExecutor(dataService)
            .getData(new QuerySpecBuilder().buildQuerySpec(objects, properties));
      if (resultSet.error != null) {
         throw resultSet.error;
      }
      List<PropertyValue> values = new ArrayList<>();
      for (ResultItem item : resultSet.items) {
         values.addAll(List.of(item.properties));
      }
      return values.toArray(new PropertyValue[0]);
   }
}
