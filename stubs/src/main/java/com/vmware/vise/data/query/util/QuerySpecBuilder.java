// Stand-in for the host's helper that builds queries of properties.
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;

public class QuerySpecBuilder {

   public QuerySpec buildQuerySpec(Constraint constraint, String... properties) {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = properties;
      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = new ResourceSpec();
      querySpec.resourceSpec.constraint = constraint;
      querySpec.resourceSpec.propertySpecs = new PropertySpec[] {propertySpec};
      return querySpec;
   }

   /** The given properties of each of the given objects. */
   public QuerySpec buildQuerySpec(Object[] objects, String[] properties) {
      CompositeConstraint constraint = new CompositeConstraint();
      constraint.conjoiner = Conjoiner.OR;
      constraint.nestedConstraints = new Constraint[objects.length];
      for (int i = 0; i < objects.length; i++) {
         ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
         identity.target = objects[i];
         constraint.nestedConstraints[i] = identity;
      }
      return buildQuerySpec(constraint, properties);
   }
}
