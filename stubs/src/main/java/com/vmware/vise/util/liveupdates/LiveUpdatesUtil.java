// Stand-in for the host's live-update switches, read from its settings (both off unless set).
package com.vmware.vise.util.liveupdates;

import com.vmware.vise.util.client.configuration.ConfigurationService;

public class LiveUpdatesUtil {
   public static final String ALARMS_ENABLED = "live.updates.alarms.enabled";
   public static final String ALARMS_PC_BASED_UPDATE_ENABLED = "live.updates.alarms.pc.enabled";

   public static boolean alarmsEnabled(ConfigurationService configurationService) {
      return Boolean.parseBoolean(configurationService.getProperty(ALARMS_ENABLED));
   }

   public static boolean alarmsPcBasedUpdateEnabled(ConfigurationService configurationService) {
      return Boolean.parseBoolean(configurationService.getProperty(ALARMS_PC_BASED_UPDATE_ENABLED));
   }
}
