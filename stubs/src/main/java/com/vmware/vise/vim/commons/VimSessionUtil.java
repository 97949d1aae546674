// Stand-in for the host's sessions to the managed servers: the servers of the linked groups the
// host registered.
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class VimSessionUtil {
   private static volatile LinkedVcGroupRegistry _registry = new LinkedVcGroupRegistry();

   public static void setLinkedVcGroupRegistry(LinkedVcGroupRegistry registry) {
      _registry = registry;
   }

   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      return _registry;
   }

   public static VcService getService(String serverGuid) {
      for (LinkedVcGroup group : _registry.getStartupLinkedVcGroups()) {
         for (VcService service : group.getVcServices()) {
            if (service.getServiceGuid().equals(serverGuid)) {
               return service;
            }
         }
      }
      return null;
   }
}
