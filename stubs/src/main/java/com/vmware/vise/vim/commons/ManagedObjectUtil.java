// Stand-in for the host's helpers on managed object references, answered by the registered
// server stand-ins.
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class ManagedObjectUtil {

   public static boolean isOfType(ManagedObjectReference mor, Class<?> type) {
      return type.getSimpleName().equals(mor.getType());
   }

   public static boolean isRootFolder(ManagedObjectReference mor) {
      return mor != null && mor.equals(getRootFolder(mor.getServerGuid()));
   }

   public static ManagedObjectReference getRootFolder(String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid);
      return service == null ? null : service.getServiceInstanceContent().rootFolder;
   }

   /** The server's object behind a reference; an unknown reference is refused. */
   public static Object getManagedObject(ManagedObjectReference mor) throws Exception {
      VcService service = VimSessionUtil.getService(mor.getServerGuid());
      if (service == null) {
         throw new IllegalArgumentException("No session to the server of " + mor);
      }
      return service.getManagedObject(mor);
   }
}
