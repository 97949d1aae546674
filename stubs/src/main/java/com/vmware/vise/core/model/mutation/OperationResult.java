// Stand-in for the host's result of a mutation: its target and, on failure, the fault.
package com.vmware.vise.core.model.mutation;

public class OperationResult {
   public Object entity;
   public Exception error;
}
