// Stand-in for the host's constraint that selects one given object.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class ObjectIdentityConstraint extends Constraint {
   public Object target;
}
