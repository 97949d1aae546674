// Stand-in for the host's helper that names an object of a type by a URI.
package com.vmware.vise.data.uri.resolve;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DefaultUriSchemeUtil {

   public static URI createUri(String type, Object id) {
      return URI.create("urn:" + type + ":"
            + URLEncoder.encode(String.valueOf(id), StandardCharsets.UTF_8));
   }
}
