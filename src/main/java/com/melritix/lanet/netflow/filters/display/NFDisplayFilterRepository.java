/*
 * Keeps NetFlow display filters under UUID keys through NameObjectMappingObjectRepository and
 * answers how the filters relate to each other and to protocol application UUIDs. Filters enter
 * through addEntry after passing through NFDisplayFilter.newInstance, and getCopy rebuilds a whole
 * repository the same way. Edits work in pairs: a find method scans entriesMap for the alternate
 * IDs of affected filters, and a remove method then changes the entries of exactly those filters.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

 public class NFDisplayFilterRepository extends NameObjectMappingObjectRepository<UUID, NFDisplayFilter> {
   private static final Logger LOGGER = LogManager.getLogger();
 
   public static final UUID NO_DISPLAY_FILTERING_UUID = UUID.fromString("35de61f7-5cc1-4b9a-8e6b-7bf4cdad574d");
   public static final UUID AD_HOC_FILTER_UUID = UUID.fromString("28e67e65-886d-4545-ab20-b3f29fead779");
   public static final UUID DEFAULT_FILTER_GROUP_UUID = UUID.fromString("eac674fc-be57-42c9-99c5-a54db5e8365a");
 
   private NFDisplayFilterRepository() {
   }
 
   /**
    * A null list gives an empty repository. Otherwise each filter goes through
    * NFDisplayFilter.newInstance and is added in list order, and the first duplicate name or
    * alternate ID thrown by addEntry aborts construction.
    */
   private NFDisplayFilterRepository(List<NFDisplayFilter> filterList) throws DuplicateNameException, DuplicateAlternateIdException {
     if (filterList != null) {
       for (NFDisplayFilter filter : filterList) {
         NFDisplayFilter copy = NFDisplayFilter.newInstance(filter);
         addEntry(copy);
       }
     }
   }
 
   public static NFDisplayFilterRepository newInstance() {
     return new NFDisplayFilterRepository();
   }
 
   public static NFDisplayFilterRepository newInstance(List<NFDisplayFilter> filterList) throws DuplicateNameException, DuplicateAlternateIdException {
     return new NFDisplayFilterRepository(filterList);
   }
 
   public NFDisplayFilter getEntryCopy(NFDisplayFilter entry) {
     return NFDisplayFilter.newInstance(entry);
   }
 
   /**
    * A duplicate exception here means this repository's own entries clash, so it is logged at
    * debug level and turned into an IllegalStateException; only a successful build returns.
    */
   public NFDisplayFilterRepository getCopy() {
     try {
       return new NFDisplayFilterRepository(getEntryListCopy());
     } catch (DuplicateNameException dne) {
       LOGGER.debug("An error occurred while creating a NetFlow display filter repository copy", dne);
     } catch (DuplicateAlternateIdException daie) {
       LOGGER.debug("An error occurred while creating a NetFlow display filter repository copy", daie);
     } 
     throw new IllegalStateException("This NetFlow display filter repository is in an invalid state.");
   }
 
   /**
    * Sorts with the primary collator, then takes each special name out of its sorted position and
    * inserts both at index 0 in reverse order. The list therefore starts with "No Display
    * Filtering", then "[ad hoc filter]", even if the repository lacks them.
    */
   public List<String> getSortedEntriesNameList() {
     List<String> result = getEntriesNameList();
     Collections.sort(result, Utils.getPrimaryCollator());
     result.remove("No Display Filtering");
     result.remove("[ad hoc filter]");
     result.add(0, "[ad hoc filter]");
     result.add(0, "No Display Filtering");
     return result;
   }
 
   protected void onDeleteEntry(UUID alternateId) {}
 
   /**
    * Counts filters that are neither the selected one nor reachable from it. With 6 filters and 2
    * reachable, 6 - 2 - 1 = 3 > 0 gives true; with 3 filters and 2 reachable the result is 0,
    * which gives false.
    */
   public boolean areThereReferenceableDisplayFilters(UUID selectedUuid) {
     Set<UUID> usedUuidSet = getUsedFilterUuidSet(selectedUuid);
     return size() - usedUuidSet.size() - 1 > 0;
   }
 
   /**
    * Collects the alternate IDs of filters that have a settings entry whose protocol application
    * filter equals the UUID. A filter with several such entries is listed once, because the result
    * is a set.
    */
   public Set<UUID> getUsedProtocolApplicationUuidInFilterSet(UUID protocolApplicationUuid) {
     if (protocolApplicationUuid == null) {
       throw new IllegalArgumentException("protocolApplicationUuid is null");
     }
     Collection<NFDisplayFilter> displayFilterCollection = entriesMap.values();
     Set<UUID> result = new HashSet<UUID>();
     for (NFDisplayFilter displayFilter : displayFilterCollection) {
       for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
         if (entry instanceof NFDisplayFilterSettingsEntry) {
           NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry)entry;
           if (settingsEntry.getProtocolApplicationFilter() != null && 
             settingsEntry.getProtocolApplicationFilter().equals(protocolApplicationUuid)) {
             result.add(displayFilter.getAlternateId());
           }
         } 
       } 
     } 
     return result;
   }
 
   public void removeProtocolApplicationUuidFromFilters(UUID protocolApplicationUuid) {
     if (protocolApplicationUuid == null) {
       throw new IllegalArgumentException("protocolApplicationUuid is null");
     }
     // Only filters the finder reported are looked up again. A filter missing on lookup is logged
     // and skipped, and each matching settings entry gets its protocol application filter set to
     // null.
     Set<UUID> filterSet = getUsedProtocolApplicationUuidInFilterSet(protocolApplicationUuid);
     for (UUID filterUuid : filterSet) {
       try {
         NFDisplayFilter displayFilter = getEntry(filterUuid);
         for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
           if (entry instanceof NFDisplayFilterSettingsEntry) {
             NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry)entry;
             if (settingsEntry.getProtocolApplicationFilter() != null && 
               settingsEntry.getProtocolApplicationFilter().equals(protocolApplicationUuid))
               settingsEntry.setProtocolApplicationFilter(null); 
           } 
         } 
       } catch (EntryDoesNotExistException ednee) {
         LOGGER.warn("The display filter " + filterUuid + " does not exist.");
       } 
     } 
   }
 
   /**
    * Follows reference entries recursively: if A references B and B references C, the result is
    * {B, C}. A null UUID gives an empty set, and an unknown one is logged and adds nothing.
    */
   public Set<UUID> getUsedFilterUuidSet(UUID uuid) {
     Set<UUID> result = new HashSet<UUID>();
     if (uuid != null) {
       try {
         NFDisplayFilter displayFilter = getEntry(uuid);
         for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
           if (entry instanceof NFDisplayFilterReference) {
             result.add(((NFDisplayFilterReference)entry).getUuid());
             result.addAll(getUsedFilterUuidSet(((NFDisplayFilterReference)entry).getUuid()));
           } 
         } 
       } catch (EntryDoesNotExistException ednee) {
         LOGGER.warn("The display filter " + uuid + " does not exist.");
       } 
     }
     return result;
   }
 
   /**
    * Finds direct referrers only: the alternate IDs of filters holding a reference entry to the
    * UUID. This differs from the transitive walk in getUsedFilterUuidSet.
    */
   public Set<UUID> findFilterUuidReferences(UUID uuid) {
     if (uuid == null) {
       throw new IllegalArgumentException("uuid is null");
     }
     Collection<NFDisplayFilter> displayFilterCollection = entriesMap.values();
     Set<UUID> result = new HashSet<UUID>();
     for (NFDisplayFilter displayFilter : displayFilterCollection) {
       for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
         if (entry instanceof NFDisplayFilterReference && ((NFDisplayFilterReference)entry)
           .getUuid().equals(uuid)) {
           result.add(displayFilter.getAlternateId());
         }
       } 
     } 
     return result;
   }
 
   /**
    * Both arguments must be non-null. Each UUID in the set is looked up directly in entriesMap,
    * and that filter drops its reference entries to uuid.
    */
   public void removeFilterUuidReferences(UUID uuid, Set<UUID> containedInUuidSet) {
     if (uuid == null) {
       throw new IllegalArgumentException("uuid is null");
     }
     if (containedInUuidSet == null) {
       throw new IllegalArgumentException("containedInUuidSet is null");
     }
     for (UUID containedInUuid : containedInUuidSet) {
       NFDisplayFilter netflowDisplayFilter = entriesMap.get(containedInUuid);
       netflowDisplayFilter.removeFilterEntryFilterReference(uuid);
     }
   }
 }
