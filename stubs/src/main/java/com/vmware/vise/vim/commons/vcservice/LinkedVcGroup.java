// Stand-in for the host's group of linked servers.
package com.vmware.vise.vim.commons.vcservice;

public class LinkedVcGroup {
   private final VcService[] _vcServices;

   public LinkedVcGroup(VcService... vcServices) {
      _vcServices = vcServices;
   }

   public VcService[] getVcServices() {
      return _vcServices;
   }
}
