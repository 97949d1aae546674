/*
 * Static helpers that look up localized strings in the alarm service bundle and build a key for a
 * triggered alarm.
 */
package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vise.util.i18n.ResourceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods class.
 */
public class Util {
    
    /**
     * Public and not final, so reassigning it changes the bundle that getLocalizedString reads.
     */
    public static String ALARM_SERVICE_STRINGS = "alarmservice";

    public static String getLocalizedString(String stringKey) {
        return ResourceUtil.getString(ALARM_SERVICE_STRINGS, stringKey,
                Util.class.getClassLoader());
    }
    
    public static String buildAlarmKey(AlarmState alarm) {
        // Rejects a null alarm, a null alarm reference, or a null or empty key with
        // IllegalArgumentException.
        if (alarm == null || alarm.alarm == null || StringUtils.isEmpty(alarm.key)) {
            throw new IllegalArgumentException("Alarm key and alarm fields cannot be null");
        }
        // A guid G and key K give "G_K".
        return String.format("%s_%s", alarm.alarm.getServerGuid(), alarm.key);
    }
}
