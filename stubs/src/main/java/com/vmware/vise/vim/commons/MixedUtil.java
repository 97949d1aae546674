// Stand-in for the host's helpers that turn failures into server faults.
package com.vmware.vise.vim.commons;

public class MixedUtil {

   /** The stand-in server fails with plain exceptions, which are the faults themselves. */
   public static Exception getMethodFault(Exception ex) {
      return ex;
   }

   public static Exception getInvalidEntityFault() {
      return new IllegalArgumentException("Invalid entity");
   }
}
