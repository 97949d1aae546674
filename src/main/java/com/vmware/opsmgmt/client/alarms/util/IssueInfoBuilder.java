/*
 * Builds an IssueInfo for one triggered alarm from lookup maps of alarm definitions, entity names,
 * icon ids and label ids, attaching a TriggeredAlarmDetails as its details. build fills the
 * summary fields from the alarm state and its definition, and sets the VAMI link flag only for the
 * DB health alarm on a vCenter whose reported OS type contains "linux". That OS check is cached
 * per server guid in a map kept in session data. Access to the map is guarded by a per-session
 * sync object, so later calls for the same guid in that session reuse the stored answer instead of
 * querying the vCenter again.
 */
package com.vmware.opsmgmt.client.alarms.util;

import com.vmware.opsmgmt.client.alarms.TriggeredAlarmDetails;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.alarm.AlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueInfoBuilder {
    
    private static final Log _logger = LogFactory.getLog(IssueInfoBuilder.class);
    
    private static final String ISSUE_INFO_BUILDER_SYNC_OBJECT_KEY = 
            "com.vmware.opsmgmt.client.alarms.util.IssueInfoBuilder";    
    
    private static final String DB_HEALTH_ALARM_SYSTEM_NAME = "alarm.DBHealthAlarm";
    private static final String SERVER_GUID_TO_OS_TYPE_MAP = "serverGuidToOsTypeMap";
    private static final String OS_TYPE_LINUX = "linux";

    /**
     * Builds the issue info for a single triggered alarm. Returns null if
     * no alarm definition is available for the alarm.
     */
    public IssueInfo build(AlarmState alarm,
            Map<ManagedObjectReference, AlarmInfo> alarmDefinitions,
            Map<ManagedObjectReference, String> entityNames,
            Map<ManagedObjectReference, String> iconIds,
            Map<ManagedObjectReference, String> labelIds) {

        boolean hasIconsRequested = (iconIds != null && !iconIds.isEmpty());
        boolean hasLabelsRequested = (labelIds != null && !labelIds.isEmpty());
            
        // A missing definition returns null before any field is filled, and callers must handle
        // that null. The check also lets the lines below read the definition's entity.
        if (!alarmDefinitions.containsKey(alarm.alarm)) {
            _logger.warn("AlarmInfo is not available for the "
                    + "following alarm: " + alarm.key);
            return null;
        }

        IssueInfo alarmIssueInfo = new IssueInfo();
        alarmIssueInfo.typeDisplayName = Util
                .getLocalizedString("alarmIssue.displayName");
        alarmIssueInfo.timestamp = alarm.time.getTime();
        alarmIssueInfo.entity = alarm.entity;
        // Stays null when the entity has no entry in entityNames.
        alarmIssueInfo.entityName = entityNames.get(alarm.entity);
        alarmIssueInfo.description = getAlarmDescription(alarm.alarm,
                alarmDefinitions);
        alarmIssueInfo.status = convertAlarmStatus(alarm.overallStatus);

        TriggeredAlarmDetails alarmIssueDetails = new TriggeredAlarmDetails();
        alarmIssueDetails.alarmState = alarm;
        alarmIssueDetails.alarmInfo = alarmDefinitions.get(alarm.alarm);
        // This is the entity the definition is defined on, which can differ from the alarm's own
        // entity, so entityNames needs entries for definition entities too.
        alarmIssueDetails.definedInEntityName =
                entityNames.get(alarmIssueDetails.alarmInfo.entity);
        // Icon and label ids are copied only when a non-empty map was passed; otherwise the
        // details keep their default values.
        if(hasIconsRequested) {            
            alarmIssueDetails.entityIconId = iconIds.get(alarm.entity);
        }
        if(hasLabelsRequested) { 
            alarmIssueDetails.entityLablesIds = labelIds.get(alarm.entity);
        }
        // The && short-circuits, so vcIsVCSA, with its session and vCenter access, runs only for
        // the DB health alarm.
        alarmIssueDetails.showVAMILink = isDBHealthAlarm(alarmIssueDetails.
                alarmInfo) && vcIsVCSA(alarm.entity.getServerGuid());
        alarmIssueInfo.details = alarmIssueDetails;

        return alarmIssueInfo;
    }
    
    
    /**
     * <p>Utility method to convert Alarms status to IssueStatus.</p>
     * 
     * @param alarmStatus The current alarm status
     * @return IssueStatus enum that is created from the alarm status
     */
    private IssueStatus convertAlarmStatus(ManagedEntity.Status alarmStatus) {
        // yellow maps to WARNING and red to ERROR; green, gray and any other value map to INFO. A
        // null status throws NullPointerException at the switch.
        switch (alarmStatus) {
        case yellow:
            return IssueStatus.WARNING;
        case red:
            return IssueStatus.ERROR;
        case green:
            return IssueStatus.INFO;
        case gray:
            return IssueStatus.INFO;
        default:
            return IssueStatus.INFO;
        }
    }
    
    private String getAlarmDescription(ManagedObjectReference alarm,
            Map<ManagedObjectReference, AlarmInfo> alarmDefinitions) {
        AlarmInfo alarmInfo = alarmDefinitions.get(alarm);
        if (alarmInfo != null) {
            return alarmInfo.name;
        } else {
            _logger.warn(String.format("Could not retrieve alarm definition "
                    + "for a triggered alarm - %s", alarm.toString()));
            return "";
        }
    }
    
    // Simple utility method to check whether the given alarm is DBHealthAlarm
    private boolean isDBHealthAlarm(final AlarmInfo alarmInfo) {
        // The emptiness check keeps a null systemName from reaching equals, and the match is exact
        // and case-sensitive.
        return StringUtils.isNotEmpty(alarmInfo.systemName) && 
                alarmInfo.systemName.equals(DB_HEALTH_ALARM_SYSTEM_NAME);
    }
    
    // Checks whether the vCenter runs on Linux; the result is cached per
    // server guid in the HTTP session.
    private boolean vcIsVCSA(String serverGuid) {
                 
        // Starts false, so a skipped or failed about query is cached as false.
        boolean isVCSA = false;
        
        VcService service = VimSessionUtil.getService(serverGuid);
        // Returns without caching when there is no service or no session, so a later call tries
        // again.
        if (service == null) {
            return false;
        }
        
        HttpSession httpSession = SessionUtil.getHttpSession();
        if (httpSession == null) {
            return false;
        }
           
        // One sync object per session lets concurrent requests share a single map without both
        // creating it or querying the same vCenter.
        Object syncObject = SessionUtil
                .getSyncObject(ISSUE_INFO_BUILDER_SYNC_OBJECT_KEY,
                        httpSession); 
        synchronized (syncObject) {
            
            Map<String, Boolean> sessionData =
                    (Map<String, Boolean>) SessionUtil
                            .getData(SERVER_GUID_TO_OS_TYPE_MAP);
            if (sessionData == null) {
                sessionData = new HashMap<String, Boolean>();
                SessionUtil.setData(SERVER_GUID_TO_OS_TYPE_MAP, sessionData);
            }
            
            // A cached false is returned as well as a cached true.
            if (sessionData.containsKey(serverGuid)) {
                return sessionData.get(serverGuid);
            }
            
            // For versions before 6.1 the about query is skipped and false is stored.
            if (VcServiceUtil.isVc61OrLater(serverGuid)) {
                     
                try {
                    AboutInfo aboutInfo = service.getServiceInstanceContent().about;
                    // contains is case-sensitive, so an osType mentioning "Linux" with a capital L
                    // yields false.
                    isVCSA = StringUtils.isNotEmpty(aboutInfo.osType) && aboutInfo.osType.
                            contains(OS_TYPE_LINUX);
                } catch (Exception e) {
                    _logger.error("Failed to retrieve service about info.", e);
                }
                
            }
            // Stored even when the query threw, so a failure is not retried in this session.
            sessionData.put(serverGuid, isVCSA);
        }
        
        return isVCSA;
    }
    
}
