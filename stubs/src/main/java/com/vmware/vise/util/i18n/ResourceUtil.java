// Stand-in for the host's lookup of localized strings in a plug-in's resource bundle.
package com.vmware.vise.util.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceUtil {

   public static String getString(String bundle, String key, ClassLoader classLoader) {
      return ResourceBundle.getBundle(bundle, Locale.getDefault(), classLoader).getString(key);
   }
}
