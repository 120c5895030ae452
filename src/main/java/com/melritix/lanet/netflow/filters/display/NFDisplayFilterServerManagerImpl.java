/*
 * Loads, keeps and serves the server's NetFlow display filter repository set. load reads the user
 * filter file through a chain of parsers, from the current format back to legacy topology and
 * device view files. When an older format or nothing was found, it merges in the default
 * definitions and filters. It then adds built-in and alerting filters and persists the result
 * through the executor if anything changed. Resolution calls delegate to the repository set with
 * the historical device info service, and an unknown UUID falls back to the no-filtering filter.
 * Updates are persisted and then announced to listeners under eventLock.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.AbstractNFDisplayFilterManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.NFDisplayFilterPersistence;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.DeviceDisplayViewPersistence16;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.FilterSettings;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NFDisplayFilterPersistence18;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NFDisplayFilterPersistence20;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NFDisplayFilterPersistence21;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NFDisplayFilterPersistence2s2;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NetflowDisplayFiltersMap;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.TopologyDisplayFilterPersistance16;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.TopologyDisplayFilterPersistence17;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

 @ThreadSafe
 public class NFDisplayFilterServerManagerImpl extends AbstractNFDisplayFilterManager implements NFDisplayFilterServerManager {
   private static final Logger LOGGER = LogManager.getLogger();
 
   /**
    * IDs of the default alerting filters. load adds any of them that are missing from the user
    * filters by taking them from the default set.
    */
   private static final UUID CRIT_TRAFFIC_ALERT_FILTER_UUID = UUID.fromString("9142036b-03a0-46d4-a598-b1b2aca59e48");
   private static final UUID VOICE_VIDEO_ALERT_FILTER_UUID = UUID.fromString("a0c2b781-0664-4f8f-b3f7-9575bcc61dcb");
   private static final UUID VOICE_FOR_ALERTING_UUID = UUID.fromString("66b4d81e-4849-4b14-994d-379b5bb63d5c");
   private static final Set<UUID> ALERTING_DEFAULT_FILTER_UUIDS = CollectionUtils.toImmutableSet(new UUID[] {
               CRIT_TRAFFIC_ALERT_FILTER_UUID, VOICE_VIDEO_ALERT_FILTER_UUID, VOICE_FOR_ALERTING_UUID
       });
 
   private final FileLocations fileLocations;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   /**
    * Passed to every save; shutdown stops it.
    */
   private final SerialExecutor executor = new SerializingExecutor("Save Display Filters");
 
   private final NFServerValueObjectWrapperFactory wrapperFactory;
   private final NFDisplayFilterReturnObjectMatcherFactory matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
 
   /**
    * Makes fireState and fireUpdateState run one at a time, so each snapshot is taken and
    * delivered before the next begins.
    */
   private final Object eventLock = new Object();
 
   /**
    * Each dependency goes through ValidationUtils.checkNull before it is stored. init is called
    * last, after every field is assigned.
    */
   private NFDisplayFilterServerManagerImpl(FileLocations fileLocations, HistoricalDeviceInfoService historicalDeviceInfoService, CountryLookup countryLookup) {
     ValidationUtils.checkNull(fileLocations);
     ValidationUtils.checkNull(historicalDeviceInfoService);
     ValidationUtils.checkNull(countryLookup);
     this.fileLocations = fileLocations;
     this.historicalDeviceInfoService = historicalDeviceInfoService;
     this.wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(countryLookup);
     init();
   }
 
   public static NFDisplayFilterServerManagerImpl newInstance(FileLocations fileLocations, HistoricalDeviceInfoService historicalDeviceInfoService, CountryLookup countryLookup) {
     return new NFDisplayFilterServerManagerImpl(fileLocations, historicalDeviceInfoService, countryLookup);
   }
 
   /**
    * A null result moves on to the next, older parser, and the first non-null result wins. Any hit
    * below the current format sets saveFilters, so the set is rewritten in the current format.
    */
   protected NFDisplayFilterRepositorySet load() {
     boolean filtersMerged = false;
     boolean saveFilters = false;
     File folder = this.fileLocations.getAppDataDir();
 
     NFDisplayFilterRepositorySet userFilterRepositorySet = NFDisplayFilterPersistence.parseUserDisplayFiltersFile12(folder);
 
     if (userFilterRepositorySet == null) {
       userFilterRepositorySet = NFDisplayFilterPersistence21.parseUserDisplayFiltersFile11(folder, true);
       if (userFilterRepositorySet == null) {
         userFilterRepositorySet = NFDisplayFilterPersistence20.parseUserDisplayFiltersFile1(folder, true);
         if (userFilterRepositorySet == null) {
           userFilterRepositorySet = NFDisplayFilterPersistence2s2.parseUserDisplayFiltersFile03(folder, true);
           if (userFilterRepositorySet == null) {
             userFilterRepositorySet = NFDisplayFilterPersistence18.restoreDisplayFilters02(folder);
             if (userFilterRepositorySet == null) {
               // The oldest sources yield a legacy name-to-settings map rather than a repository
               // set. The topology file from TopologyDisplayFilterPersistence17 is tried first,
               // then TopologyDisplayFilterPersistance16, and device view filters are read alone
               // only when neither gave a map.
               NetflowDisplayFiltersMap netflowDisplayFiltersMap = TopologyDisplayFilterPersistence17.restoreDisplayFilters(folder);
               if (netflowDisplayFiltersMap == null) {
                 netflowDisplayFiltersMap = TopologyDisplayFilterPersistance16.restoreDisplayFilters(folder);
               }
               if (netflowDisplayFiltersMap == null) {
                 netflowDisplayFiltersMap = DeviceDisplayViewPersistence16.restoreDisplayFiltersMap(folder);
               } else {
                 // When topology filters exist, the device view filters are merged into the same
                 // map. An entry with a new name is added, while a same-named entry is skipped if
                 // it equals the existing one or the existing one is named "(unnamed filter)".
                 filtersMerged = true;
                 NetflowDisplayFiltersMap oldDeviceFiltersMap = DeviceDisplayViewPersistence16.restoreDisplayFiltersMap(folder);
                 if (oldDeviceFiltersMap != null) {
                 for (Map.Entry<CaseInsensitiveString, FilterSettings> entry : oldDeviceFiltersMap.entrySet()) {
                   FilterSettings existingFilter = netflowDisplayFiltersMap.get(entry.getKey());
                   if (existingFilter != null) {
                    if (existingFilter.equals(entry.getValue()) || existingFilter.getFilterName().equals("(unnamed filter)")) {
                       continue;
                     }
                    // Conflicting name: append the first free numeric suffix
                    int increment = 1;
                     // Example: a device view "Web" clashes with a different topology "Web" while
                     // "Web 1" is taken, so increment reaches 2 and the device filter is renamed
                     // and stored as "Web 2".
                     StringBuilder filterName = new StringBuilder(entry.getKey().toString()).append(" ").append(increment);
                     while (netflowDisplayFiltersMap.containsKey(filterName.toString())) {
                      filterName = new StringBuilder(entry.getKey().toString()).append(" ").append(++increment);
                     }
                    entry.getValue().setFilterName(filterName.toString());
                    netflowDisplayFiltersMap.put(filterName.toString(), entry.getValue());
                     continue;
                   } 
                   netflowDisplayFiltersMap.put(entry.getKey(), entry.getValue());
                 } 
                 }
               } 
 
               if (netflowDisplayFiltersMap != null) {
                 // The merged legacy map is translated into a fresh repository set and marked for
                 // saving. If no legacy source gave a map, the user set stays null.
                 userFilterRepositorySet = NFDisplayFilterPersistence18.translateLegacySettingsToCurrent(netflowDisplayFiltersMap, NFDisplayFilterRepositorySet.newInstance());
                 saveFilters = true;
               } 
             } else {
               saveFilters = true;
             } 
           } else {
             saveFilters = true;
           } 
         } else {
           saveFilters = true;
         } 
       } 
     } 
 
     NFDisplayFilterRepositorySet defaultRepositorySet = null;
     // Defaults are loaded when the user set came from an older format or from nothing. They are
     // merged into an existing user set, definitions before filters, through the persistence add
     // handlers. With no user set, the defaults are used as they are, and if both are missing an
     // empty set is created.
     if (saveFilters || userFilterRepositorySet == null) {
       defaultRepositorySet = loadDefaultRepositorySet();
       if (defaultRepositorySet != null) {
         if (userFilterRepositorySet != null) {
           for (ProtocolApplicationDefinition entry : defaultRepositorySet.getDefinitionRepository().getEntryListCopy())
           {
             NFDisplayFilterPersistence.handleProtocolApplicationDefinitionAdd(entry.getName(), entry, userFilterRepositorySet);
           }
           for (NFDisplayFilter entry : defaultRepositorySet.getFilterRepository().getEntryListCopy())
           {
             NFDisplayFilterPersistence.handleDisplayFilterAdd(entry.getName(), entry, userFilterRepositorySet);
           }
         } else {
           userFilterRepositorySet = defaultRepositorySet;
         } 
       }
       if (userFilterRepositorySet == null) {
         userFilterRepositorySet = NFDisplayFilterRepositorySet.newInstance();
       }
     } 
 
     // Runs on every load, whichever path produced the set. On the current-format path
     // defaultRepositorySet is still null, so createDefaultAlertingDisplayFilters loads the
     // defaults itself if needed.
     createDefaultUneditableFilters(userFilterRepositorySet.getFilterRepository());
     createDefaultEditableFilters(userFilterRepositorySet);
     saveFilters |= createDefaultAlertingDisplayFilters(defaultRepositorySet, userFilterRepositorySet);
     
     // A current-format file that already holds every alerting filter is not written back.
     if (saveFilters) {
       persist(userFilterRepositorySet);
     }
 
     return userFilterRepositorySet;
   }
 
   /**
    * Adds each alerting default missing from the user repository and reports whether any was
    * added. Defaults load at most once, at the first missing ID, so a false return on load failure
    * comes before anything was added. An ID absent from the defaults, or one clashing by name or
    * alternate ID, is logged and skipped. For example, with only the critical traffic filter
    * present, the two voice filters are added and true is returned.
    */
   private boolean createDefaultAlertingDisplayFilters(NFDisplayFilterRepositorySet defaultRepositorySet, NFDisplayFilterRepositorySet userRespositorySet) {
     if (userRespositorySet == null) {
       return false;
     }
     NFDisplayFilterRepository userRepository = userRespositorySet.getFilterRepository();
     NFDisplayFilterRepository defaultRepository = (defaultRepositorySet != null) ? defaultRepositorySet.getFilterRepository() : null;
     boolean userRepositoryModified = false;
 
     for (UUID filterId : ALERTING_DEFAULT_FILTER_UUIDS) {
       if (userRepository.containsEntry(filterId)) {
         continue;
       }
       try {
         if (defaultRepository == null) {
           NFDisplayFilterRepositorySet loadedDefaultSet = loadDefaultRepositorySet();
           if (loadedDefaultSet == null) {
             return false;
           }
           defaultRepository = loadedDefaultSet.getFilterRepository();
         } 
         NFDisplayFilter defaultFilter = defaultRepository.getEntry(filterId);
         userRepository.addEntry(defaultFilter);
         userRepositoryModified = true;
       } catch (EntryDoesNotExistException e) {
         LOGGER.error("Filter not found in defaults for critical traffic alert. Skipping...", e);
       } catch (DuplicateAlternateIdException|DuplicateNameException e) {
         LOGGER.error("Can't add default filter, name already exists. Skipping...", e);
       } 
     } 
     return userRepositoryModified;
   }
 
   /**
    * Tries the current default filters file, then the older parser. A null from both is logged and
    * returned, and load and createDefaultAlertingDisplayFilters each handle that null.
    */
   private NFDisplayFilterRepositorySet loadDefaultRepositorySet() {
     NFDisplayFilterRepositorySet defaultRepositorySet = NFDisplayFilterPersistence.parseDefaultDisplayFiltersFile12();
     if (defaultRepositorySet == null) {
       defaultRepositorySet = NFDisplayFilterPersistence21.parseDefaultDisplayFiltersFile11();
     }
 
     if (defaultRepositorySet == null) {
       LOGGER.error("Failed to load default filters");
     }
     
     return defaultRepositorySet;
   }
 
   /**
    * Always writes the current format, whichever format load read.
    */
   protected void persist(NFDisplayFilterRepositorySet repositorySet) {
     File folder = this.fileLocations.getAppDataDir();
     NFDisplayFilterPersistence.saveDisplayFilters12(folder, repositorySet, this.executor);
   }
 
   public ResolvedNFDisplayFilter getResolvedNetflowDisplayFilter(UUID displayFilterUuid, long date, DeviceSerial deviceSerial) throws InterfaceFilterResolutionException {
     ValidationUtils.checkNull(displayFilterUuid);
     try {
       return getRepositorySet().getResolvedNetflowDisplayFilter(this.historicalDeviceInfoService, displayFilterUuid, date, deviceSerial);
     } catch (FilterDoesNotExistException fdnee) {
       // An unknown UUID resolves to the no-filtering filter instead. Only if that filter is
       // missing too is the error logged and raised as IllegalStateException, and an
       // InterfaceFilterResolutionException from either attempt passes to the caller.
       try {
         return getRepositorySet().getResolvedNetflowDisplayFilter(this.historicalDeviceInfoService, NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID, date, deviceSerial);
       } catch (FilterDoesNotExistException fdnee2) {
         String message = "Unable to resolve the default filter.";
         NFDisplayFilterServerManagerImpl.LOGGER.error(message); throw new IllegalStateException(message);
       } 
     } 
   }
 
   public ResolvedNFDisplayFilter getResolvedNetflowDisplayFilter(NFDisplayFilter displayFilter, long date, DeviceSerial deviceSerial) throws InterfaceFilterResolutionException {
     return getRepositorySet().getResolvedNetflowDisplayFilter(this.historicalDeviceInfoService, displayFilter, date, deviceSerial);
   }
 
   public ResolvedNFDisplayFilter getResolvedNetflowDisplayFilterIgnoreInterfaceResolution(NFDisplayFilter displayFilter, long date, DeviceSerial deviceSerial) throws InterfaceFilterResolutionException {
     // The trailing true is the only difference from the object overload above.
     return getRepositorySet().getResolvedNetflowDisplayFilter(this.historicalDeviceInfoService, displayFilter, date, deviceSerial, true);
   }
 
   public void shutdown() {
     this.executor.shutdown();
   }
   
   @GuardedBy("eventLock")
   public void fireState() {
     // The lock covers both taking the set and delivering it, so concurrent fires reach listeners
     // one at a time, each with the set as it was when taken.
     synchronized (this.eventLock) {
       NFDisplayFilterRepositorySet repositorySet = getRepositorySetCopy();
       getFilterChangeManager().fireState(repositorySet);
     } 
   }
   
   @GuardedBy("eventLock")
   public void fireUpdateState() {
     synchronized (this.eventLock) {
       NFDisplayFilterRepositorySet repositorySet = getRepositorySetCopy();
       getFilterChangeManager().fireUpdateState(repositorySet);
     } 
   }
 
   public void initRepository(ProtocolApplicationRepository definitionRepository, NFDisplayFilterRepository filterRepository) {}
 
   /**
    * Hands the updated set to persist before announcing it through fireUpdateState, so the save is
    * requested before listeners hear of the change.
    */
   public void updateRepositorySet(List<ProtocolApplicationDefinition> definitionList, List<NFDisplayFilter> displayFilterList) {
     super.updateRepositorySet(definitionList, displayFilterList);
     persist(getRepositorySet());
     fireUpdateState();
   }
 
   public NFServerValueObjectWrapperFactory getFlowValueObjectWrapperFactory() {
     return this.wrapperFactory;
   }
 
   public NFDisplayFilterReturnObjectMatcherFactory getMatcherFactory() {
     return this.matcherFactory;
   }
 }
