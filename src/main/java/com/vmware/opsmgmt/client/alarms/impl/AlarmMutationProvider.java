/*
 * Applies alarm mutations by calling the AlarmManager of the target server, or the Alarm managed
 * object itself. Each operation returns an OperationResult that names the affected object. On an
 * exception, the result carries the fault from MixedUtil.getMethodFault instead of the exception
 * being rethrown. The AlarmManager is resolved on every call from the server GUID of the reference
 * involved. Only acknowledgement and status changes then try to push a live update to
 * "/topic/alarms". The configuration service and the publisher used for that arrive through
 * setters.
 */
package com.vmware.opsmgmt.client.alarms.impl;

import com.vmware.opsmgmt.client.alarms.AlarmAcknowledgementSpec;
import com.vmware.opsmgmt.client.alarms.AlarmStatusSpec;
import com.vmware.opsmgmt.client.alarms.EnableAlarmActionsSpec;
import com.vmware.opsmgmt.client.alarms.NewAlarmDefinitionSpec;
import com.vmware.opsmgmt.client.alarms.RemoveAlarmDefinitionSpec;
import com.vmware.opsmgmt.client.alarms.ToggleEnableAlarmOnEntitySpec;
import com.vmware.opsmgmt.client.alarms.util.AlarmUtil;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.alarm.Alarm;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.alarm.AlarmSpec;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.liveupdates.LiveUpdatesUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.messaging.MutationOperationUpdatePublisher;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(AlarmMutationProvider.class);

   private ConfigurationService _configurationService;
   private MutationOperationUpdatePublisher _mutationOperationUpdatePublisher;

   /**
    * publishOperationUpdateIfNeeded passes this to LiveUpdatesUtil to decide whether an update is
    * published at all.
    */
   public void setConfigurationService(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   /**
    * May stay unset; publishing then stops with a warning, and the mutation result is unaffected.
    */
   public void setMutationOperationUpdatePublisher(
         MutationOperationUpdatePublisher mutationOperationUpdatePublisher) {
      _mutationOperationUpdatePublisher = mutationOperationUpdatePublisher;
   }

   /**
    * Acknowledges spec.alarm on the entity, then may publish an update. Publishing failures are
    * caught inside the helper, so they never become this operation's error.
    */
   public OperationResult apply(ManagedObjectReference entity, AlarmAcknowledgementSpec spec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;

      try {
         _logger.info("Set alarm acknowledged state.");
         AlarmManager alarmManager = getAlarmManager(entity.getServerGuid());
         final ManagedObjectReference alarm = spec.alarm;
         alarmManager.acknowledgeAlarm(alarm, entity);
         publishOperationUpdateIfNeeded(alarmManager, entity, alarm);
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to set the alarm's acknowledged state " + ex);
      }
      return operationResult;
   }

   /**
    * Same flow as acknowledgement, but applies spec.status to the alarm on the entity.
    */
   public OperationResult apply(ManagedObjectReference entity, AlarmStatusSpec spec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;

      try {
         _logger.info("Set alarm status " + spec.status);
         AlarmManager alarmManager = getAlarmManager(entity.getServerGuid());
         final ManagedObjectReference alarm = spec.alarm;
         alarmManager.setAlarmStatus(alarm, entity, spec.status);
         publishOperationUpdateIfNeeded(alarmManager, entity, alarm);
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to set the alarm status " + ex);
      }
      return operationResult;
   }

   /**
    * Here entity is the alarm itself, not the object it is attached to. The reference is resolved
    * and cast to Alarm before being reconfigured.
    */
   public OperationResult apply(ManagedObjectReference entity, AlarmSpec alarmSpec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;

      try {
         _logger.info("Reconfigure alarm " + alarmSpec.name); //$NON-NLS-1$
         Alarm alarm = (Alarm) ManagedObjectUtil.getManagedObject(entity);
         alarm.reconfigure(alarmSpec);
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to reconfigure alarm " + ex); //$NON-NLS-1$
      }

      return operationResult;
   }

   /**
    * Turns alarm actions on or off for the entity through its own server's AlarmManager. No live
    * update is published.
    */
   public OperationResult apply(ManagedObjectReference entity, EnableAlarmActionsSpec spec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;
      try {
         _logger.info("Set enabled alarms state to " + spec.enabled); //$NON-NLS-1$
         AlarmManager alarmMgr = getAlarmManager(entity.getServerGuid());
         alarmMgr.setAlarmActionsEnabled(entity, spec.enabled);
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to set the enabled alarm state. " + ex.getMessage());
      }
      return operationResult;
   }

   /**
    * spec.context is the entity the new definition is created on. It also supplies the server GUID
    * and becomes the result's entity.
    */
   public OperationResult add(NewAlarmDefinitionSpec spec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = spec.context;

      try {
         _logger.info("Create mew Alarm " + spec.alarmSpec.name);
         AlarmManager alarmMgr = getAlarmManager(spec.context.getServerGuid());
         alarmMgr.create(spec.context, spec.alarmSpec);
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to crate a new alarm " + ex.getMessage());
      }
      return operationResult;
   }

   /**
    * The alarm is removed through its own managed object, resolved from alarmRef.
    */
   public OperationResult remove(ManagedObjectReference alarmRef, RemoveAlarmDefinitionSpec spec) {
      OperationResult operationResult = new OperationResult();

      operationResult.entity = alarmRef;
      try {
         _logger.info("Remove alarm " + alarmRef);
         Alarm alarm = (Alarm) ManagedObjectUtil.getManagedObject(alarmRef);
         alarm.remove();
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to remove alarm " + ex.getMessage());
      }
      return operationResult;
   }

   /**
    * spec.context holds the alarm reference, and entity is the object on which it is enabled or
    * disabled.
    */
   public OperationResult apply(final ManagedObjectReference entity,
         final ToggleEnableAlarmOnEntitySpec spec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;

      try {
         _logger.info(String.format("Set alarms state to %s for alarm %s on entity %s",
               spec.enabled ? "enabled" : "disabled", spec.context, entity));
         AlarmManager alarmMgr = getAlarmManager(entity.getServerGuid());
         if (spec.enabled) {
            alarmMgr.enableAlarm(spec.context, entity);
         } else {
            alarmMgr.disableAlarm(spec.context, entity);
         }
      } catch (Exception ex) {
         operationResult.error = MixedUtil.getMethodFault(ex);
         _logger.error("Unable to enable or disable an alarm on entity.", ex);
      }
      return operationResult;
   }

   /**
    * Sends nothing on a server for which is65VcOrLaterByServerGuid is true. It also sends nothing
    * when alarm live updates are off, or when alarmsPcBasedUpdateEnabled is true.
    */
   private void publishOperationUpdateIfNeeded(AlarmManager alarmManager,
         ManagedObjectReference entity, ManagedObjectReference alarm) {
      String serverGuid = entity.getServerGuid();
      boolean is65OrLater = VcServiceUtil.is65VcOrLaterByServerGuid(serverGuid);
      if (is65OrLater || !LiveUpdatesUtil.alarmsEnabled(_configurationService)
            || LiveUpdatesUtil.alarmsPcBasedUpdateEnabled(_configurationService)) {
         return;
      }
      if (_mutationOperationUpdatePublisher == null) {
         _logger.warn("The mutation publisher is not initialized.");
         return;
      }

      // Errors from here on are only logged, so the caller's OperationResult never reflects them.
      try {
         // Current states are read again after the mutation, so the update carries the server's
         // resulting state.
         AlarmState[] states = alarmManager.getAlarmState(entity);
         if (states == null) {
            return;
         }

         PartialUpdateItem<AlarmState> item = null;
         // Only the first state for the changed alarm is examined. A green state becomes a delta
         // with a null value keyed by state.key. An acknowledged non-green state becomes a delta
         // carrying the state, keyed by state.alarm. Any other state produces nothing.
         for (AlarmState state : states) {
            if (!state.alarm.equals(alarm)) {
               continue;
            }

            if (state.overallStatus.equals(ManagedEntity.Status.green)) {
               item = PartialUpdateItem.deltaOf(null, state.key);
            } else if (state.acknowledged) {
               item = PartialUpdateItem.deltaOf(state, state.alarm);
            }
            break;
         }

         if (item == null) {
            return;
         }

         // Tags the item with the server GUID under objUpdateGuid.
         AlarmUtil.assignMetadata(item, "objUpdateGuid", serverGuid);

         PartialUpdate<AlarmState> update = PartialUpdate.empty();
         update.updates.add(item);
         update.setDestination("/topic/alarms");
         _mutationOperationUpdatePublisher.publish(update);
      } catch (Exception exception) {
         _logger.error("Failed to publish operation update.", exception);
      }
   }

   /**
    * Follows the session's service instance content to the alarmManager reference on that server
    * and resolves it to a managed object. Failures propagate to the catch block of the calling
    * operation.
    */
   private AlarmManager getAlarmManager(String vcServerGuid) throws Exception {
      final ManagedObjectReference alarmMgrRef = VimSessionUtil.getService(vcServerGuid)
            .getServiceInstance().getContent().alarmManager;
      return (AlarmManager) ManagedObjectUtil.getManagedObject(alarmMgrRef);
   }
}
