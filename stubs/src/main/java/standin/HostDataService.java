// Stand-in for the host's DataService: it hands queries of a registered issue type to that type's
// adapter and answers every other query from the inventories of the registered server stand-ins;
// a property parameterised by an object is read only from objects of that object's server.
package standin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HostDataService implements DataService {
   private final Map<String, IssueAdapterBase> _adapters = new HashMap<>();

   public void registerAdapter(String type, IssueAdapterBase adapter) {
      _adapters.put(type, adapter);
   }

   /** One result set per query, in request order; a failed query gives its error. */
   @Override
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new ResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         QuerySpec querySpec = request.querySpec[i];
         ResultSet resultSet;
         try {
            IssueAdapterBase adapter = _adapters.get(querySpec.resourceSpec.constraint.targetType);
            resultSet = adapter != null ? adapter.getData(querySpec) : readProperties(querySpec);
         } catch (Exception e) {
            resultSet = new ResultSet();
            resultSet.error = e;
         }
         resultSet.queryName = querySpec.name;
         response.resultSet[i] = resultSet;
      }
      return response;
   }

   private ResultSet readProperties(QuerySpec querySpec) {
      List<ResultItem> items = new ArrayList<>();
      for (ManagedObjectReference object : find(querySpec.resourceSpec.constraint)) {
         VcService server = VimSessionUtil.getService(object.getServerGuid());
         List<PropertyValue> values = new ArrayList<>();
         for (PropertySpec propertySpec : querySpec.resourceSpec.propertySpecs) {
            for (String property : propertySpec.propertyNames) {
               String parameterServer = parameterServer(propertySpec, property);
               if (parameterServer == null || parameterServer.equals(object.getServerGuid())) {
                  values.add(new PropertyValue(object, property, server.getProperty(object, property)));
               }
            }
         }
         ResultItem item = new ResultItem();
         item.resourceObject = object;
         item.properties = values.toArray(new PropertyValue[0]);
         items.add(item);
      }
      ResultSet resultSet = new ResultSet();
      resultSet.totalMatchedObjectCount = items.size();
      // Only maxResultCount is applied here, and the ResultSpec's offset and order are ignored,
      // whereas the vSphere Client DataService pages and sorts results by them.
      Integer max = querySpec.resultSpec == null ? null : querySpec.resultSpec.maxResultCount;
      if (max != null && max >= 0 && max < items.size()) {
         items = items.subList(0, max);
      }
      resultSet.items = items.toArray(new ResultItem[0]);
      return resultSet;
   }

   /** The server of the object a property is parameterised by, or null. */
   private static String parameterServer(PropertySpec propertySpec, String property) {
      if (propertySpec.parameters != null) {
         for (ParameterSpec parameter : propertySpec.parameters) {
            if (property.equals(parameter.propertyName)
                  && parameter.parameter instanceof ManagedObjectReference) {
               return ((ManagedObjectReference) parameter.parameter).getServerGuid();
            }
         }
      }
      return null;
   }

   private Set<ManagedObjectReference> find(Constraint constraint) {
      Set<ManagedObjectReference> objects = new LinkedHashSet<>();
      if (constraint instanceof ObjectIdentityConstraint) {
         Object target = ((ObjectIdentityConstraint) constraint).target;
         if (target instanceof ManagedObjectReference) {
            VcService server = VimSessionUtil.getService(((ManagedObjectReference) target).getServerGuid());
            if (server != null && server.knows(target)) {
               objects.add((ManagedObjectReference) target);
            }
         }
      } else if (constraint instanceof CompositeConstraint) {
         // Nested results are always joined as a union, whatever the composite's conjoiner,
         // whereas the vSphere Client DataService intersects them for AND.
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            objects.addAll(find(nested));
         }
      } else if (constraint instanceof PropertyConstraint) {
         PropertyConstraint propertyConstraint = (PropertyConstraint) constraint;
         for (LinkedVcGroup group : VimSessionUtil.getLinkedVcGroupRegistry().getStartupLinkedVcGroups()) {
            for (VcService server : group.getVcServices()) {
               for (ManagedObjectReference object : server.getObjects()) {
                  // Every comparator is treated as equality here, unlike the vSphere Client
                  // DataService, which applies the constraint's comparator.
                  if (object.getType().equals(constraint.targetType) && Objects.equals(
                        server.getProperty(object, propertyConstraint.propertyName),
                        propertyConstraint.comparableValue)) {
                     objects.add(object);
                  }
               }
            }
         }
      } else {
         // Relational constraints and any other kind end here with an exception, while the vSphere
         // Client DataService resolves relational constraints.
         throw new IllegalArgumentException("Unsupported constraint: " + constraint);
      }
      return objects;
   }
}
