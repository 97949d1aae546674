// Stand-in for the host's configuration service: the host's settings by name.
package com.vmware.vise.util.client.configuration;

import java.util.Properties;

public class ConfigurationService {
   private final Properties _settings;

   public ConfigurationService(Properties settings) {
      _settings = settings;
   }

   public String getProperty(String name) {
      return _settings.getProperty(name);
   }
}
