// Stand-in for the host's access to the HTTP session of the user being served.
package com.vmware.vise.util.session;

import javax.servlet.http.HttpSession;

public class SessionUtil {
   private static volatile HttpSession _httpSession;

   public static void setHttpSession(HttpSession httpSession) {
      _httpSession = httpSession;
   }

   public static HttpSession getHttpSession() {
      return _httpSession;
   }

   /** One lock object per key and session. */
   public static Object getSyncObject(String key, HttpSession httpSession) {
      synchronized (httpSession) {
         Object syncObject = httpSession.getAttribute(key);
         if (syncObject == null) {
            syncObject = new Object();
            httpSession.setAttribute(key, syncObject);
         }
         return syncObject;
      }
   }

   public static Object getData(String key) {
      return _httpSession.getAttribute(key);
   }

   public static void setData(String key, Object value) {
      _httpSession.setAttribute(key, value);
   }
}
