/*
 * Shared constants and helpers for the alarm code. The issue-type strings drive AlarmStateFilter,
 * and TOP_TRIGGERED_ALARMS_COUNT_IN_VC bounds when AlarmStateRetriever uses its top-alarm query.
 * Other helpers add metadata to partial update items. They also decide whether to show a link for
 * an alarm, which requires a database-health system alarm on a VC that is 6.5 or later and reports
 * a Linux OS type.
 */
package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AlarmUtil {
    // alarm properties
    public static final String INFO_PROPERTY = "info";
    public static final String INFO_NAME_PROPERTY = "info.name";
    public static final String INFO_EXPRESSION_PROPERTY = "info.expression";
    public static final String NAME_PROPERTY = "name";
    public static final String INFO_ENTITY_PROPERTY = "info.entity";
    public static final String IS_ROOT_FOLDER_PROPERTY = "isRootFolder";

    // alarm strings
    public static final String GENERIC_ISSUE_TYPE = "Issue";
    /**
     * These are the only values AlarmStateFilter acts on: ALARM_ISSUE_TYPE keeps every state and
     * GENERIC_ISSUE_TYPE keeps only unacknowledged ones. Any other value is logged and left
     * unfiltered.
     */
    public static final String ALARM_ISSUE_TYPE = "AlarmIssue";
    public static final String META_ALARMINFO_NAME = "alarmInfoName";
    public static final String ALARM_NAME = "alarmName";
    public static final String ENTITY_NAME = "entityName";
    public static final String HAS_EXPRESSION = "hasExpression";
    public static final String META_SHOW_VAMI_LINK = "showVAMILink";
    public static final String META_ISSUE_URI = "issueUri";
    public static final String META_ISSUE_INFO = "issueInfo";
    public static final String META_OBJ_GUID = "objUpdateGuid";

    /**
     * Compared exactly, case included, with AlarmInfo.systemName in isDBHealthAlarm.
     */
    public static final String DB_HEALTH_ALARM_SYSTEM_NAME = "alarm.DBHealthAlarm";
    public static final String OS_TYPE_LINUX = "linux";

    // defines how many top triggered alarms per VC to query
   public static final int TOP_TRIGGERED_ALARMS_COUNT_IN_VC = 150;

    /**
     * Creates and attaches the metadata map on first use, so later keys land in the same map. A
     * repeated key overwrites its earlier value.
     */
    public static <T> void assignMetadata(PartialUpdateItem<T> item, String key, Object val) {
        Map<String, Object> m = item.getMetadata();
        if (m == null) {
            m = new HashMap<>();
            item.setMetadata(m);
        }
        m.put(key, val);
    }

    /**
     * A missing alarm definition or entity returns false before any service lookup is made.
     */
    public static boolean isVamiLinkVisisble(AlarmInfo alarmInfo, ManagedObjectReference alarmStateEntity) {
        if (alarmStateEntity == null || alarmInfo == null) {
            return false;
        }

        return isDBHealthAlarm(alarmInfo) && vcIsVCSA(alarmStateEntity.getServerGuid());
    }

    /** returns true if the alarm is system-defined for detecting Vsphere DB health, false otherwise. */
    private static boolean isDBHealthAlarm(AlarmInfo alarmInfo) {
        // The isNotEmpty check guards against a null systemName before equals runs.
        return (StringUtils.isNotEmpty(alarmInfo.systemName)
                && alarmInfo.systemName.equals(DB_HEALTH_ALARM_SYSTEM_NAME));
    }

    /** returns true if a 6.5 or later VC is running on Linux, false otherwise */
    private static boolean vcIsVCSA(String serverGuid) {
        // Query the SDK about the vCenter OS type to make sure it is not windows
        VcService service = VimSessionUtil.getService(serverGuid);
        // No service registered for this server GUID means the OS type cannot be read, so the
        // answer is false.
        if (service == null) {
            return false;
        }

        if (VcServiceUtil.is65VcOrLaterByServerGuid(serverGuid)) {
            AboutInfo aboutInfo = service.getServiceInstanceContent().about;
            // Matches only if osType contains the lowercase substring from OS_TYPE_LINUX.
            return (StringUtils.isNotEmpty(aboutInfo.osType) && aboutInfo.osType.contains(OS_TYPE_LINUX));
        } else {
            return false;
        }
    }
}
