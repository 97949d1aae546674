// Stand-in for the host's checks of a server's name and version.
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

public class VcServiceUtil {

   public static boolean isVc61OrLater(String serverGuid) {
      return isAtLeast(versionOf(serverGuid), "6.1");
   }

   public static boolean is65VcOrLaterByServerGuid(String serverGuid) {
      return is65VcOrLaterByVersion(versionOf(serverGuid));
   }

   /** The flag asks for a cached answer; the stand-in reads the version each time. */
   public static boolean is65VcOrLaterByServerGuid(String serverGuid, boolean useCache) {
      return is65VcOrLaterByServerGuid(serverGuid);
   }

   public static boolean is685VcOrLaterByServerGuid(String serverGuid, boolean useCache) {
      return isAtLeast(versionOf(serverGuid), "6.8.5");
   }

   public static boolean is65VcOrLaterByVersion(String version) {
      return isAtLeast(version, "6.5");
   }

   public static String getServiceName(String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid);
      return service == null ? null : service.getServiceName();
   }

   private static String versionOf(String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid);
      return service == null ? null : service.getServiceVersion();
   }

   /** Compares dotted version numbers part by part; a missing part counts as 0. */
   private static boolean isAtLeast(String version, String minimum) {
      if (version == null) {
         return false;
      }
      String[] parts = version.split("\\.");
      String[] minimumParts = minimum.split("\\.");
      for (int i = 0; i < Math.max(parts.length, minimumParts.length); i++) {
         int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
         int minimumPart = i < minimumParts.length ? Integer.parseInt(minimumParts[i]) : 0;
         if (part != minimumPart) {
            return part > minimumPart;
         }
      }
      return true;
   }
}
