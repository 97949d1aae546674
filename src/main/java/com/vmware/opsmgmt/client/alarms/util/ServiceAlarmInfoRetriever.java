package com.vmware.opsmgmt.client.alarms.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.opsmgmt.client.alarms.ServiceAlarmInfo;
import com.vmware.vim.binding.vim.alarm.AlarmState;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.event.HealthStatusChangedEvent;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.GlobalObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Utility responsible for retrieving service information associated with an AlarmState
 * entries from vCenter Operations Management Suite APIs.
 */
public class ServiceAlarmInfoRetriever {
   private static final String EVENT_MANAGER_KEY = "EventManager";
   private static final String SERVICES_PROPERTY_NAME = "vsphere:serviceList";
   private static final String ALARMS_UTIL_SYNC_OBJECT_KEY = "com.vmware.opsmgmt.client.alarms.util.ALARMS_UTIL_SYNC_OBJECT_KEY";
   private static final int MAX_EVENTS_QUERY_SIZE = 1000;

   private static final Log _logger = LogFactory.getLog(ServiceAlarmInfoRetriever.class);
   private static final Log _performanceLogger = LogFactory.getLog("PerformanceAuditingLogger");

   private DataService _dataService;
   // Cache for recently retrieved Service URIs
   // Key (String serviceId, String serverGuid) -> Value (URI serviceURI)
   private Cache<Pair<String, String>, URI> _cachedServiceUrisMap = CacheBuilder.newBuilder()
         .expireAfterWrite(1, TimeUnit.DAYS).maximumSize(1024)
         .build();
   /**
    * Held only while fetching service URIs that are missing from the cache. Cache reads happen
    * outside the lock, and the misses are checked again once the lock is taken.
    */
   private ReentrantLock _uriLock = new ReentrantLock();

   // Cache for recently retrieved service names
   private Cache<URI, String> _cachedServiceNamesMap = CacheBuilder.newBuilder()
         .expireAfterWrite(1, TimeUnit.DAYS).maximumSize(1024)
         .build();
   /**
    * Held only while fetching service names missing from the cache. This follows the same pattern
    * as the URI lock.
    */
   private Lock _namesLock = new ReentrantLock();
   
   // Cache of recently retrieved events.
   // Key (String serverGuid, Integer eventKey) -> Value (HealthStatusChangedEvent health status change event)
   private Cache<String, Object> _cachedEvents = CacheBuilder.newBuilder()
         .expireAfterWrite(12, TimeUnit.HOURS).maximumSize(2048)
         .build();
   /**
    * Held for the whole event fetch, including the remote queries, so event retrieval runs one
    * server GUID at a time across all callers.
    */
   private Lock _eventsLock = new ReentrantLock();
   /**
    * Shared marker cached for event keys whose event is not a HealthStatusChangedEvent, so those
    * keys are not queried again until the entry expires. It is checked by identity, so only this
    * instance counts as the marker.
    */
   private static final Object NON_HEALTH_STATUS_EVENT = new Object();

   public ServiceAlarmInfoRetriever(DataService dataService) {
      _dataService = dataService;
   }

   /*
    * Retrieves and returns Service Alarm specific information(e.g. service name, alarm message)
    * for the alarms passed as parameter.
    * 
    * @param alarmStates List of {@link AlarmState} objects for which to retrieve service information
    * @param performanceLoggingPrefix Prefix to use for performance logging of this method.
    * @return Mapping from alarm keys to {@link ServiceAlarmInfo} objects.
    */
   public Map<String, ServiceAlarmInfo> retrieve(List<AlarmState> alarmStates,
         String performanceLoggingPrefix) {
      Map<String, ServiceAlarmInfo> result = new HashMap<String, ServiceAlarmInfo>();
      
      //Extract and check our list of Alarms are actually events which will eventually provide us 
      //with service information.
      List<AlarmState> filteredAlarmStates = new ArrayList<AlarmState>();
      for(AlarmState alarmState : alarmStates) {
         if(alarmState.alarm != null
               && alarmState.alarm.getServerGuid() != null
               && alarmState.eventKey != null) {
            filteredAlarmStates.add(alarmState);
         }
      }
      // When no alarm has an alarm, a server GUID and an event key, the method returns an empty
      // map without any query. The later steps rely on these three values being non-null.
      if(filteredAlarmStates.size() == 0) {
         return result;
      }
      boolean isPerformanceLoggerInfoEnabled = _performanceLogger.isInfoEnabled();
      long startTime = 0;
      long stopTime = 0;
      
      if (isPerformanceLoggerInfoEnabled) {
         startTime = System.currentTimeMillis();
      }

      // Retrieve the list of events for our filtered Alarms.
      // Returned Map's key is the ServerGUID for which Events were requested
      // and value is the list of retrieved HealthStatusChangedEvents
      Map<String, List<HealthStatusChangedEvent>> eventMap = getEventMap(filteredAlarmStates);
      
      if (isPerformanceLoggerInfoEnabled) {
         stopTime = System.currentTimeMillis();
         _performanceLogger.info(String.format(
               "%s: EventMap (part of ServiceAlarmInfos retrieval) retrieved in %d ms.",
               performanceLoggingPrefix, stopTime - startTime));
      }
      
      // Map retrieved Health status change Alarm event objects to the alarms
      // which triggered them. Returned Map's key is the Alarm key and
      // value is the HealthStatusChangedEvent object for the given Alarm
      Map<String, HealthStatusChangedEvent> serviceEventsMap = getServiceEventsMap(eventMap,
            filteredAlarmStates);

      Set<String> serviceAlarmKeys = serviceEventsMap.keySet();
      
      //If no alarms remained in consideration - return empty result
      if(serviceAlarmKeys.isEmpty()) {
         return result;
      }

      // Map retrieved service URIs to the alarmKeys.
      // Returned map's key is the Service URI and value
      // is the Alarm Key which triggered the service URI query
      Map<URI, String> serviceReferencesMap = getServiceReferencesMap(eventMap, serviceEventsMap, performanceLoggingPrefix);
  
      
      if (serviceReferencesMap.isEmpty()) {
         // If no service URIs were retrieved for the alarms, we can not get service names
         // and service messages for them. In this case discard the appropriate alarms and
         // don't return any information for them.
         Iterator<AlarmState> iterator = alarmStates.listIterator();
         // This changes the caller's list, so alarmStates must support removal. It runs only when
         // no service URI at all was found. Only alarms that had a matching health status event
         // are removed.
         while (iterator.hasNext()) {
            AlarmState alarm = iterator.next();
            String alarmKey = Util.buildAlarmKey(alarm);
            if (serviceAlarmKeys.contains(alarmKey)) {
               iterator.remove();
            }
         }
         return result;
      }

      // Get service names for the retrieved Service URIs.
      // Returned Map's key is the Alarm Key and value is the service
      // name of the service associated with the given Alarm
      Map<String, String> serviceNamesMap = getServiceNamesMap(serviceReferencesMap, performanceLoggingPrefix);

      // Build ServiceAlarmInfo objects for the given alarms
      Iterator<Entry<URI, String>> iterator = serviceReferencesMap.entrySet().iterator();
      // The service URI map holds one alarm key per URI. When two alarms resolve to the same URI,
      // only the alarm key stored last gets an entry in the result.
      while (iterator.hasNext()) {
         Entry<URI, String> serviceAlarmEntry = iterator.next();
         URI serviceRef = serviceAlarmEntry.getKey();
         String alarmKey = serviceAlarmEntry.getValue();
         // The name is null when the name lookup failed or returned nothing for this URI.
         // createServiceAlarmInfo accepts a null name.
         String serviceName = serviceNamesMap.get(alarmKey);
         // This is never null: every alarm key in serviceReferencesMap was taken from
         // serviceEventsMap.
         HealthStatusChangedEvent event = serviceEventsMap.get(alarmKey);
         ServiceAlarmInfo info = createServiceAlarmInfo(event, serviceName, serviceRef);
         result.put(alarmKey, info);
      }
      return result;
   }

   /*
    * Groups Alarm Events by Server guid and retrieves and returns map
    * from Server guid to its associate events.
    * 
    * @param alarmStates List of {@link AlarmState} objects
    * for which to retrieve {@link HealthStatusChangedEvent} alarm events.
    * @return Mapping from server guid to {@link HealthStatusChangedEvent} objects.
    */
   private Map<String, List<HealthStatusChangedEvent>> getEventMap(List<AlarmState> alarmStates) {
      Map<String, List<HealthStatusChangedEvent>> result = new HashMap<String, List<HealthStatusChangedEvent>>();

      // Duplicate event keys for the same server collapse in the set, so each event is queried at
      // most once per call.
      Map<String, Set<Integer>> eventKeyMap = getEventKeyMap(alarmStates);
      Iterator<String> iterator = eventKeyMap.keySet().iterator();
      while (iterator.hasNext()) {
         String serverGuid = iterator.next();
         Set<Integer> eventKeySet = eventKeyMap.get(serverGuid);
         if (eventKeySet != null && !eventKeySet.isEmpty()) {
            List<HealthStatusChangedEvent> healthStatusEvents = new ArrayList<HealthStatusChangedEvent>();         
            
            _eventsLock.lock();
            try {
               List<Integer> eventKeysToRetrieve = new ArrayList<Integer>();
               for (Integer eventKey : eventKeySet) {
                  // The cache key is "<serverGuid>:<eventKey>", for example "abc:42". The puts
                  // below must build the same string from event.key, or cached entries are never
                  // found.
                  Object cacheValue = _cachedEvents.getIfPresent(serverGuid + ':' + eventKey);
                  // if not yet retrieved, add it to the list of event keys which should be queried
                  if (cacheValue == null) {
                     eventKeysToRetrieve.add(eventKey);
                  } else if (cacheValue != NON_HEALTH_STATUS_EVENT) {
                     // cast is always valid. cacheValue is HealthStatusChangedEvent and HealthStatusChangedEvent is inherited from Event
                     healthStatusEvents.add( (HealthStatusChangedEvent) cacheValue);
                  }
               }
               // All keys were answered from the cache. Keys marked as non-health events add
               // nothing, so the list may be empty.
               if (eventKeysToRetrieve.isEmpty()) {               
                  // If all the events have been previously retrieved - return them
                  result.put(serverGuid, healthStatusEvents);
                  // continue still runs the finally block, so the lock is released.
                  continue;
               }               
               EventManager eventManager = getEventManager(serverGuid);
               if (eventManager == null) {
                  _logger.error(String
                        .format("Unable to get event manager. Server GUID: %s", serverGuid));
                  // This server gets no entry in the result, so its alarms find no event in
                  // getServiceEventsMap. A failed lookup is not cached, so the next call tries
                  // again.
                  continue;
               }
               // Keys are queried in chunks of at most MAX_EVENTS_QUERY_SIZE. For example, 2500
               // keys give queries of 1000, 1000 and 500.
               Integer[] eventKeys = eventKeysToRetrieve.toArray(new Integer[0]);
               // Retrieve the events, querying them in batches of 1000.
               List<Integer[]> chunks = split(eventKeys,
                     MAX_EVENTS_QUERY_SIZE);
               for (Integer[] chunk : chunks) {
                  int[] queryArgs = new int[chunk.length];
                  for (int i = 0; i < queryArgs.length; ++i) {
                     queryArgs[i] = chunk[i].intValue();
                  }
                  Event[] events = eventManager.queryEventsById(queryArgs);
                  // Keys in a chunk that returns null are not cached, so they are queried again on
                  // the next call.
                  if (events == null) {
                     continue;
                  } else {
                     for (Event event : events) {
                        // Return only HealthStatusChangedEvents, as they contain all the
                        // information we need to extract Service information for the
                        // corresponding alarms. 
                        if (event instanceof HealthStatusChangedEvent) {
                           // Cache this event for further reuse
                           _cachedEvents.put(serverGuid + ':' + event.key, event);
                           healthStatusEvents.add( (HealthStatusChangedEvent) event);
                        } else{
                           //Blacklist non-health status change events
                           _cachedEvents.put(serverGuid + ':' + event.key, NON_HEALTH_STATUS_EVENT);
                        }
                     }
                  }
               }
            } finally {
               _eventsLock.unlock();
            }            
            // The entry is stored even when the list is empty. getServiceEventsMap skips empty
            // lists.
            result.put(serverGuid, healthStatusEvents);            
         }
      }

      return result;
   }

   /*
    * Groups the event keys by VC server GUID
    * 
    * @param alarmStates List of {@link AlarmState} objects with the keys to be retrieved.
    * @return Mapping from server GUIDs to the set of event keys associated with the id.
    * The Set of event keys has unique elements.
    */
   private Map<String, Set<Integer>> getEventKeyMap(List<AlarmState> alarmStates) {
      Map<String, Set<Integer>> result = new HashMap<String, Set<Integer>>();
      Iterator<AlarmState> iterator = alarmStates.iterator();
      while (iterator.hasNext()) {
         AlarmState alarmState = iterator.next();
         String serverGuid = alarmState.alarm.getServerGuid();
         if (!result.containsKey(serverGuid)) {
            result.put(serverGuid, new HashSet<Integer>());
         }
         // eventKey is non-null here because retrieve filtered out alarms without one.
         result.get(serverGuid).add(alarmState.eventKey);
      }
      return result;
   }

   /*
    * Map the input alarm state objects into health status changed events. This
    * is done by comparing the keys of the events with
    * the event keys of the input alarm states.
    * 
    * @param eventMap Mapping from server guid to alarm Events received from that server
    * @param alarmStates List of {@link AlarmState} which are associated with the retrieved alarm
    * Event objects
    * @return Mapping from alarm keys to the health status changed events associated with them.
    */
   private Map<String, HealthStatusChangedEvent> getServiceEventsMap(Map<String, List<HealthStatusChangedEvent>> eventMap, List<AlarmState> alarmStates) {
      Map<String, HealthStatusChangedEvent> result = new HashMap<String, HealthStatusChangedEvent>();
      Iterator<AlarmState> iterator = alarmStates.iterator();
      while (iterator.hasNext()) {
         AlarmState alarm = iterator.next();
         // The server GUID is non-null because of the filter in retrieve. Servers whose events
         // could not be fetched have no entry.
         List<HealthStatusChangedEvent> events = eventMap.get(alarm.alarm.getServerGuid());
         if (events == null || events.isEmpty()) {
            continue;
         }
         for (HealthStatusChangedEvent event : events) {
            // This compares int values. The first event whose key equals the alarm's event key is
            // taken.
            if (event.key == alarm.eventKey.intValue()) {
               result.put(Util.buildAlarmKey(alarm), event);
               break;
            }
         }
      }
      return result;
   }

   /*
    * Builds and returns to an instance of the EventManager object for the given serverGuid.
    * 
    * @param serverGuid server guid for which to return the event manager instance.
    * @return an instance of EventManager for the serverGuid
    */
   private EventManager getEventManager(String serverGuid) {
      // Returns null when there is no service for the GUID or no HTTP session, and when the fetch
      // fails. Callers skip the server in all three cases.
      VcService service = VimSessionUtil.getService(serverGuid);
      if (service == null) {
         return null;
      }

      HttpSession httpSession = SessionUtil.getHttpSession();
      if (httpSession == null) {
         return null;
      }
      // The per-session sync object guards the GUID-to-EventManager map stored in the session. The
      // map is created on first use.
      Object syncObject = SessionUtil.getSyncObject(ALARMS_UTIL_SYNC_OBJECT_KEY, httpSession);
      Map<String, EventManager> serverGuidToEventMgrMap = null;
      synchronized (syncObject) {
         serverGuidToEventMgrMap = (Map<String, EventManager>) SessionUtil.getData(EVENT_MANAGER_KEY,
               httpSession);
         if (serverGuidToEventMgrMap == null) {
            serverGuidToEventMgrMap = new HashMap<String, EventManager>();
            SessionUtil.setData(EVENT_MANAGER_KEY, serverGuidToEventMgrMap);
         }

         if (serverGuidToEventMgrMap.containsKey(serverGuid)) {
            return serverGuidToEventMgrMap.get(serverGuid);
         }
      }

      // The remote fetch runs outside the synchronized block so other threads of the session are
      // not blocked. Two threads may both fetch the same GUID; the one that puts last wins.
      EventManager eventManager = null;
      try {
         eventManager = (EventManager) ManagedObjectUtil.getManagedObject(
               service.getServiceInstanceContent().eventManager);
      } catch (Exception e) {
         _logger.error("Failed to retrieve event manager for serverGUID: " + serverGuid, e);
         return null;
      }

      synchronized (syncObject) {
         serverGuidToEventMgrMap.put(serverGuid, eventManager);
      }

      return eventManager;
   }

   /*
    * Creates and returns {@link ServiceAlarmInfo} object for the given information.
    * The service name and the service reference can be null; the event must not be null.
    * 
    * @param event {@link HealthStatusChangedEvent} event from which to get the message
    * of the new {@link ServiceAlarmInfo} object.
    * @param serviceName The name of the service associated with the alarm.
    * @param serviceRef {@link URI} object referencing the service associated with the alarm.
    */
   private ServiceAlarmInfo createServiceAlarmInfo(HealthStatusChangedEvent event,
         String serviceName, URI serviceRef) {
      ServiceAlarmInfo info = new ServiceAlarmInfo();

      info.serviceName = serviceName;
      info.service = serviceRef;
      // event must not be null. In retrieve it always comes from serviceEventsMap.
      info.message = event.fullFormattedMessage;

      return info;
   }

   /*
    * Gets and returns from vCenter Operations Management APIs the service URIs associated
    * with each of the given {@link HealthStatusChangedEvent} events.
    * 
    * This method will retrieve URIs from a cache if matching <serviceId, serverGuid> combination
    * exists in the cache. For missing entries it will retrieve URIs by performing a query to
    * the Data Service. Service IDs and server GUIDs are taken as specified in the
    * {@link HealthStatusChangedEvent} objects.
    *
    * @param eventMap Mapping of the server-guid-to-health-status-change-event associations to
    * be used for the service uri lookups.
    * @param alarmKeyByEvent Mapping between the alarms and health status change events. Service Uris
    * retrieved will be mapped to the alarms from this map.
    * @param performanceLoggingPrefix Prefix to be used for performance logging of this method.
    * @return Mapping from service URIs to alarm keys. Each of the returned service URIs is received
    * for the query made on behalf of the associated alarm key. If there is an error while retrieving
    * the service references, returned mapping will contain all successfully retrieved items.
    */
   private Map<URI, String> getServiceReferencesMap(
         Map<String, List<HealthStatusChangedEvent>> eventMap,
         Map<String, HealthStatusChangedEvent> alarmKeyByEvent,
         String performanceLoggingPrefix) {
      Map<URI, String> result = new HashMap<URI, String>();
      List<Pair<String, String>> serviceIdByServerGuids = new ArrayList<Pair<String, String>>();
      List<String> alarmKeys = new ArrayList<String>();

      // serviceIdByServerGuids and alarmKeys are parallel lists. Index i of one belongs to index i
      // of the other, and every removal must hit both.
      Iterator<String> guidsIterator = eventMap.keySet().iterator();
      
      // Check which events have cached service URIs and move them to the result
      // In case some service ids remain uncached, issue a query for them.
      while (guidsIterator.hasNext()) {
         String serverGuid = guidsIterator.next();
         List<HealthStatusChangedEvent> events = eventMap.get(serverGuid);
         Iterator<HealthStatusChangedEvent> iterator1 = events.iterator();
         while (iterator1.hasNext()) {
            HealthStatusChangedEvent event = iterator1.next();
            
            String alarmKeyForResult = null;
            Iterator<String> iterator2 = alarmKeyByEvent.keySet().iterator();
            while (iterator2.hasNext()) {
               String alarmKey = iterator2.next();
               // Matching is by event key within the event's server. Each server numbers its
               // events itself, and an alarm key starts with its server GUID (Util.buildAlarmKey).
               if (event.key == alarmKeyByEvent.get(alarmKey).key
                     && alarmKey.startsWith(serverGuid + "_")) {
                  alarmKeyForResult = alarmKey;
                  break;
               }
            }
            
            // Returns what has been found so far. Events not yet examined are neither served from
            // the cache nor queried.
            if (alarmKeyForResult == null) {
               _logger.error("Events and Service based alarms don't match!");
               return result;
            }

            Pair<String, String> serviceIdGuidPair = new Pair<String, String>(event.serviceId,
                  serverGuid);
            URI serviceUri = _cachedServiceUrisMap.getIfPresent(serviceIdGuidPair);
            if (serviceUri == null) {
               serviceIdByServerGuids.add(serviceIdGuidPair);
               alarmKeys.add(alarmKeyForResult);
            } else {
               result.put(serviceUri, alarmKeyForResult);
            }
         }
      }

      if (serviceIdByServerGuids.isEmpty()) {
         return result;
      }

      // Double-checked: another caller may have filled the cache while this thread waited for the
      // lock.
      _uriLock.lock();
      try {
         // Now that we are here, some of the service URIs may have been cached while we were waiting for a lock.
         // Check them, move them to the result and update the input lists.
         for (int i = 0; i < serviceIdByServerGuids.size(); ++i) {
            Pair<String, String> serviceIdGuidPair = serviceIdByServerGuids.get(i);
            URI serviceUri = _cachedServiceUrisMap.getIfPresent(serviceIdGuidPair);
            if (serviceUri != null) {
               result.put(serviceUri, alarmKeys.get(i));
               // Removing at i shifts the later entries down. The i-- on the next line makes the
               // loop look at index i again.
               serviceIdByServerGuids.remove(i);
               alarmKeys.remove(i--);
            }
         }
         if (alarmKeys.isEmpty()) {
            return result;
         }
         
         // The query parameter is the array of Pair(serviceId, serverGuid) still missing from the
         // cache.
         QuerySpec query = buildServiceReferencesQuery(serviceIdByServerGuids.toArray(new Object[0]));

         boolean isPerformanceLoggerInfoEnabled = _performanceLogger.isInfoEnabled();
         long startTime = 0;
         long stopTime = 0;
         
         if (isPerformanceLoggerInfoEnabled) {
            startTime = System.currentTimeMillis();
         }

         ResultSet dataResult = QueryUtil.getData(_dataService, query);
         
         if (isPerformanceLoggerInfoEnabled) {
            stopTime = System.currentTimeMillis();
            _performanceLogger
                  .info(String
                        .format(
                              "%s: ServiceReferences (part of ServiceAlarmInfos retrieval) retrieved in: %d ms.",
                              performanceLoggingPrefix, stopTime - startTime));
         }
         
         if (dataResult == null) {
            _logger.error("Data service returned null result for service URI query");
            return result;
         }
         // With an error or no items, the URIs found in the cache are still returned.
         if (dataResult.error != null || ArrayUtil.isNullOrEmpty(dataResult.items)) {
            _logger.warn("URIs for requested services are not found!", dataResult.error);
            return result;
         }

         // The returned URIs are taken to be in the same order as the requested pairs, so uris[i]
         // belongs to serviceIdByServerGuids.get(i) and alarmKeys.get(i).
         URI[] uris = (URI[]) dataResult.items[0].properties[0].value;
         // Add the successfully retrieved Service URIs to the cache for further usage and
         // create the result mapping.
         for (int i = 0; i < uris.length; ++i) {
            _cachedServiceUrisMap.put(serviceIdByServerGuids.get(i), uris[i]);
            result.put(uris[i], alarmKeys.get(i));
         }
      } catch (Exception e) {
         _logger.error(e.getMessage(), e);
      } finally {
         _uriLock.unlock();
      }

      return result;
   }

   /*
    * Gets and returns the service names for the given service URIs.
    * 
    * This method will retrieve names from a cache if a matching service URI exists in the cache.
    * For missing entries it will retrieve service names by performing a query to the Data Service.
    * 
    * @param  alarmKeysByServiceUris Mapping from Service URIs to the Alarm Keys for which service
    * names have to be retrieved.
    * @param performanceLoggingPrefix Prefix to be used for performance logging of this method.
    * @return Mapping from alarm keys to the associate alarm service name.
    */
   private Map<String, String> getServiceNamesMap(Map<URI, String> alarmKeysByServiceUris, String performanceLoggingPrefix) {
      Map<String, String> result = new HashMap<String, String>();
      List<Entry<URI, String>> nonCachedServices = new ArrayList<Entry<URI,String>>();

      Iterator<Entry<URI, String>> iterator = alarmKeysByServiceUris.entrySet().iterator();
      while (iterator.hasNext()) {
         Entry<URI, String> entry = iterator.next();
         // check the cache for service names of cached services
         String serviceName = _cachedServiceNamesMap.getIfPresent(entry.getKey());
         if (serviceName != null) {
            result.put(entry.getValue(), serviceName);
         } else {
            nonCachedServices.add(entry);
         }
      }

      if (nonCachedServices.isEmpty()) {
         return result;
      }

      // Same double check as for URIs. Names cached by another caller while this thread waited are
      // used without a query.
      _namesLock.lock();
      try {
         List<URI> urisForNameRequest = new ArrayList<URI>();
         // Now that we are here, some of the service names may have been cached while we were waiting for a lock.
         // Check them, move them to the result and update the input lists.
         for (int i = 0; i < nonCachedServices.size(); ++i) {
            Entry<URI, String> serviceUriAlarmKeyPair = nonCachedServices.get(i);
            URI serviceUri = serviceUriAlarmKeyPair.getKey();
            String serviceName = _cachedServiceNamesMap.getIfPresent(serviceUri);
            if (serviceName != null) {
               result.put(serviceUriAlarmKeyPair.getValue(), serviceName);
               // Removing at i shifts the later entries down, so i is stepped back to look at the
               // new entry at i.
               nonCachedServices.remove(i);
               i -= 1;
            } else {
               urisForNameRequest.add(serviceUri);
            }
         }

         if (urisForNameRequest.isEmpty()) {
            return result;
         }

         boolean isPerformanceLoggerInfoEnabled = _performanceLogger.isInfoEnabled();
         long startTime = 0;
         long stopTime = 0;
         
         if (isPerformanceLoggerInfoEnabled) {
            startTime = System.currentTimeMillis();
         }

         PropertyValue[] propertyValues = QueryUtil.getProperty(_dataService,
               urisForNameRequest.toArray(new URI[0]), "name");
         
         if (isPerformanceLoggerInfoEnabled) {
            stopTime = System.currentTimeMillis();
            _performanceLogger.info(String.format(
                  "%s: ServiceNames (part of ServiceAlarmInfos retrieval) retrieved in %d ms.", performanceLoggingPrefix, stopTime
                        - startTime));
         }

         // A null result leaves the remaining alarms without a name. Their ServiceAlarmInfo then
         // has a null serviceName.
         if (propertyValues != null) {
            for (PropertyValue propertyValue : propertyValues) {
               URI serviceUri = (URI) propertyValue.resourceObject;
               String serviceName = (String) propertyValue.value;
               // Cache this service name for further reuse
               _cachedServiceNamesMap.put(serviceUri, serviceName);
               // Update the result with the newly retrieved service name.
               String alarmKey = alarmKeysByServiceUris.get(serviceUri);
               if (alarmKey == null) {
                  _logger.error("Cannot match name for service uri:"
                        + serviceUri);
               } else {
                  result.put(alarmKey, serviceName);
               }
            }
         }
      } catch (Exception ex) {
         // Errors are logged, and names found before the failure are still returned.
         _logger.error("Failed to retrieve service names", ex);
      } finally {
         _namesLock.unlock();
      }

      return result;
   }

   /*
    * Builds and returns a new QuerySpec object with ObjectIdentityConstraint object,
    * targeting the VSphereClientInstance resource object and a single ParameterSpec
    * for service id list from which to extract corresponding Service URIs.
    * 
    * @param serviceIdByServiceGuids Array of String pairs of <service id, vc server guid>
    * from which to get the service URIs.
    * @return QuerySpec object with an ObjectIdentityConstraint and service URI list requested
    * per the given service id list.
    */
   private QuerySpec buildServiceReferencesQuery(Object[] serviceIdByServiceGuids) {
      QuerySpec query = new QuerySpec();

      // Build ObjectIdentityConstraint
      ObjectIdentityConstraint oic = new ObjectIdentityConstraint();
      // The single target is the vSphere client instance. The service list is requested from it as
      // a parameterized property.
      oic.target = GlobalObjectUtil.getVSphereClientInstance();

      // Build ResourceSpec
      ResourceSpec resourceSpec = new ResourceSpec();

      PropertySpec property = new PropertySpec();
      property.propertyNames = new String[] { SERVICES_PROPERTY_NAME };

      ParameterSpec parameter = new ParameterSpec();
      parameter.propertyName = SERVICES_PROPERTY_NAME;
      parameter.parameter = serviceIdByServiceGuids;

      property.parameters = new ParameterSpec[] { parameter };

      resourceSpec.propertySpecs = new PropertySpec[] { property };
      resourceSpec.constraint = oic;

      query.resourceSpec = resourceSpec;

      return query;
   }

   /*
    * Splits the input array into multiple sub arrays with maximum/no more than
    * N elements.
    * 
    * @param source The source array from which to create the subarrays.
    * @param n Maximum number of elements in each of the subarrays
    * @return List of subarrays from input source array
    */
   private static <T> List<T[]> split(T[] source, int n) {
      // n must be positive. Zero or a negative value would make chunks of no elements and never
      // advance.
      if (n <= 0) {
         throw new IllegalArgumentException("Invalid argument: n");
      }
      // Both a null source and an empty array give an empty list.
      if (source == null) {
         return Collections.emptyList();
      }

      List<T[]> chunks = new LinkedList<T[]>();

      int from = 0;
      while (from < source.length) {
         // The last chunk takes the remainder. For example, 2500 elements with n = 1000 give
         // chunks of 1000, 1000 and 500.
         int length = Math.min(n, source.length - from);
         int to = from + length;
         T[] chunk = Arrays.copyOfRange(source, from, to);
         chunks.add(chunk);
         from = to;
      }

      return chunks;
   }
}
