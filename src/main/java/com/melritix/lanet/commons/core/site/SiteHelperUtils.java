/*
 * Static helpers that map devices to sites and sites to devices, based on the site tags held in
 * UserDefinedEntityProperties. Two names are handled apart from real site tags. UNSPECIFIED_SITE
 * stands for the devices that carry no site tag, worked out as a base device set minus every
 * device under any site tag. ALL_SITES stands for the whole base set. Depending on the method, the
 * base set is the configured devices from SdfConfigManager or the historical ones from
 * HistoricalDeviceInfoService. User-scoped variants intersect these sets with the user's viewable
 * devices from UserDeviceUtils. The class also parses IP range strings and sums interface
 * capacities, and it keeps no state beyond its constants and logger.
 */
package com.melritix.lanet.commons.core.site;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.site.SiteConstants.ALL_SITES;
import static com.melritix.lanet.commons.domain.ip.IpUtils.getPrivateIpAddressSet;

import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.site.resolver.SiteAddressLookup;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange.ParseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteHelperUtils {
  /**
   * The plain name of SiteConstants.UNSPECIFIED_SITE. It is returned and used as a map key for
   * devices that belong to no site tag.
   */
  public static final String UNSPECIFIED_SITE = SiteConstants.UNSPECIFIED_SITE.getSiteName();
  public static final String INTERNET_SITE = "Internet";
  public static final String UNKNOWN_SITE = "Unknown";
  public static final SiteAddressLookup INTERNET_SITE_ADDRESS_LOOKUP = new SiteAddressLookup(INTERNET_SITE, null);
  public static final SiteAddressLookup UNKNOWN_SITE_ADDRESS_LOOKUP = new SiteAddressLookup(UNKNOWN_SITE, null);

  private static final Logger LOGGER = LogManager.getLogger();


  /**
   * Never instantiated; every member is static.
   */
  private SiteHelperUtils() {}


  /**
   * Entity ids that are not DeviceEntityId, such as other tagged entity kinds, are dropped
   * silently. Ids mapping to the same serial collapse into one set element.
   */
  private static Set<DeviceSerial> convertEntityIdsToDeviceSerials(Set<EntityId> entityIds) {
    checkNull(entityIds);
    Set<DeviceSerial> deviceSerials = entityIds.stream()
        .filter(DeviceEntityId.class::isInstance)
        .map(DeviceEntityId.class::cast)
        .map(DeviceEntityId::getDeviceSerial)
        .collect(Collectors.toSet());
    return deviceSerials;
  }

  /**
   * Looks up the devices under one site tag, built from the name with EntityTag.newSiteInstance,
   * without any user-visibility filtering.
   */
  private static Set<DeviceSerial> getDeviceSerialsForSiteName(
      String siteName,
      UserDefinedEntityProperties userDefinedEntityProperties) {
    checkNull(siteName);
    checkNull(userDefinedEntityProperties);
    
    EntityTag siteEntityTag = EntityTag.newSiteInstance(siteName);
    Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(siteEntityTag);
    return convertEntityIdsToDeviceSerials(entityIds);
  }

  /**
   * Like getDeviceSerialsForSiteName but for several sites in one getEntityIdsForTags call. The
   * result is the set of devices found under the site tags.
   */
  public static Set<DeviceSerial> getDeviceSerialsForSites(Set<String> siteNames,
                                                           UserDefinedEntityProperties userDefinedEntityProperties) {
    checkAllNull(siteNames, userDefinedEntityProperties);

    if (siteNames.isEmpty()) {
      // The early return is a fresh set, so callers may add to it.
      return new HashSet<>(); // Nothing to do here
    }

    Set<EntityTag> siteTags = siteNames.stream().map(EntityTag::newSiteInstance).collect(Collectors.toSet());
    Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTags(siteTags, true);

    return convertEntityIdsToDeviceSerials(entityIds);
  }

  /**
   * Builds a dense index for the sites that actually hold at least one of the given devices, plus
   * a reverse map. Indices run from 0 in collator order of site name, and sites with none of the
   * devices get no index. If some devices fall in no site, UNSPECIFIED_SITE takes the next index.
   * Example: sites Alpha {d1}, Beta {d9} and Gamma {d2}, with devices {d1, d2, d3}, give Alpha=0
   * and Gamma=1. Only 2 of the 3 devices were found, so Unspecified=2. An empty devices collection
   * yields two empty maps.
   */
  public static Pair<Map<String, Integer>, Map<Integer, String>> createSitesWithDevicesIndexMaps(
      UserDefinedEntityProperties userDefinedEntityProperties,
      SitesManager sitesManager,
      Collection<DeviceSerial> devices) {
    checkNull(userDefinedEntityProperties);
    checkNull(sitesManager);
    checkNull(devices);

    Map<String, Integer> siteStringToIndexMap = new HashMap<>();
    Map<Integer, String> siteIndexToStringMap = new HashMap<>();

    // A device tagged with several sites is counted once here, so the size check below compares
    // distinct devices found.
    Set<DeviceSerial> foundDevices = new HashSet<>();

    int siteIndex = 0;

    // Sort the sites by site name
    List<Site> sortedSites = sitesManager.getSites().stream()
            .sorted(Comparator.comparing(Site::getSiteName, Utils.getPrimaryCollator())).collect(Collectors.toList());

    for (Site site : sortedSites) {
      String siteName = site.getSiteName();
      // The tag lookup result is copied before retainAll, so the set owned by
      // UserDefinedEntityProperties is not modified.
      Set<DeviceSerial> deviceSerialsForSiteTag = new HashSet<>(getDeviceSerialsForSiteName(siteName, userDefinedEntityProperties));
      deviceSerialsForSiteTag.retainAll(devices);

      if (!deviceSerialsForSiteTag.isEmpty()) {
        foundDevices.addAll(deviceSerialsForSiteTag);
        siteStringToIndexMap.put(siteName, siteIndex);
        siteIndexToStringMap.put(siteIndex, siteName);
        // The counter only advances for sites that got an entry, which keeps the indices
        // contiguous with no gaps for empty sites.
        ++siteIndex;
      }
    }
    if (foundDevices.size() < devices.size()) {
      siteStringToIndexMap.put(UNSPECIFIED_SITE, siteIndex);
      siteIndexToStringMap.put(siteIndex, UNSPECIFIED_SITE);
    }

    return new ImmutablePair<>(siteStringToIndexMap, siteIndexToStringMap);
  }


  /**
   * Intersects a caller-supplied viewable set with all configured devices of the site. The site
   * may also be UNSPECIFIED_SITE or ALL_SITES, as resolved by
   * getAllConfiguredDeviceSerialsForSite. A null site yields an empty result.
   */
  public static Set<DeviceSerial> getViewableDevicesForSite(String site,
                                                            UserDefinedEntityProperties userDefinedEntityProperties,
                                                            SdfConfigManager configManager,
                                                            Set<DeviceSerial> viewableDeviceSerials) {
    checkNull(viewableDeviceSerials);
    // The copy leaves the caller's viewable set untouched by retainAll.
    Set<DeviceSerial> deviceSerialsToQueryFor = new HashSet<>(viewableDeviceSerials);
    Set<DeviceSerial> allDeviceSerialsForSite =
            getAllConfiguredDeviceSerialsForSite(site, userDefinedEntityProperties, configManager);
    deviceSerialsToQueryFor.retainAll(allDeviceSerialsForSite);
    return deviceSerialsToQueryFor;
  }

  /**
   * Resolves the user's viewable devices, then delegates to the overload above. Each call
   * recomputes the viewable set, which matters for callers that loop over sites.
   */
  public static Set<DeviceSerial> getViewableDevicesForSite(String site,
                                                            String username,
                                                            UserAccountManager userAccountManager,
                                                            HistoricalDeviceInfoService historicalDeviceInfoService,
                                                            UserDefinedEntityProperties userDefinedEntityProperties,
                                                            SdfConfigManager configManager) {
    checkNull(userAccountManager);
    checkNull(username);

    Set<DeviceSerial> viewableDeviceSerials =
        UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, username, true);
    return getViewableDevicesForSite(site, userDefinedEntityProperties, configManager, viewableDeviceSerials);
  }
  
  /**
   * Same three-way resolution as getAllConfiguredDeviceSerialsForSite, but the base set is every
   * historical device rather than the configured ones. A null site returns an empty set. For a
   * named site the result comes from tags alone and is not checked against the historical set.
   */
  public static Set<DeviceSerial> getAllHistoricalDeviceSerialsForSite(
      String site,
      UserDefinedEntityProperties userDefinedEntityProperties,
      HistoricalDeviceInfoService historicalDeviceInfoService) {
    checkNull(userDefinedEntityProperties);
    checkNull(historicalDeviceInfoService);

    Set<DeviceSerial> deviceSerials = new HashSet<>();
    if (site != null) {
      // Unspecified means historical devices minus devices under any site tag. Example: historical
      // {d1, d2, d3} with d1 tagged to some site gives {d2, d3}.
      if (UNSPECIFIED_SITE.equals(site)) {
        Set<DeviceSerial> deviceSerialsInSites = new HashSet<>();
        List<EntityTag> allTagsSorted = userDefinedEntityProperties.getAllTagsSorted(EntityTagType.SITE);
        // A null tag list is treated as no sites, so every historical device counts as
        // unspecified.
        if (allTagsSorted != null) {
          for (EntityTag entityTag : allTagsSorted) {
            Set<EntityId> entities = userDefinedEntityProperties.getEntityIdsForTag(entityTag);
            deviceSerialsInSites.addAll(convertEntityIdsToDeviceSerials(entities));
          }
        }
        Set<DeviceSerial> allHistoricalDeviceSerials = historicalDeviceInfoService.getAllHistoricalDeviceSerials();
        deviceSerials.addAll(allHistoricalDeviceSerials);
        deviceSerials.removeAll(deviceSerialsInSites);
      } else if (ALL_SITES.equals(site)) {
        Set<DeviceSerial> allHistoricalDeviceSerials = historicalDeviceInfoService.getAllHistoricalDeviceSerials();
        deviceSerials.addAll(allHistoricalDeviceSerials);
      } else {
        Set<EntityId> entities = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(site));
        deviceSerials.addAll(convertEntityIdsToDeviceSerials(entities));
      }
    }
    return deviceSerials;
  }
  
  /**
   * Maps every site tag name to its devices and always adds an UNSPECIFIED_SITE entry, which may
   * be empty. That entry holds the configured devices under no site tag. The value sets are built
   * by convertEntityIdsToDeviceSerials and the local copy, and getAllSitesToPolledDevicesMapping
   * later modifies them in place.
   */
  public static Map<String, Set<DeviceSerial>> getAllSiteToDevicesMapping(UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager configManager) {
    Map<String, Set<DeviceSerial>> siteNameToDevicesMap = new HashMap<>();
    
    // Devices tagged with several sites appear under each of those site names.
    List<EntityTag> allSitesTagsSorted = userDefinedEntityProperties.getAllTagsSorted(EntityTagType.SITE);
    Set<DeviceSerial> deviceSerialsInSites = new HashSet<>();
    if (allSitesTagsSorted != null) {
      for (EntityTag entityTag : allSitesTagsSorted) {
        Set<EntityId> entities = userDefinedEntityProperties.getEntityIdsForTag(entityTag);
        Set<DeviceSerial> serialsForSite = convertEntityIdsToDeviceSerials(entities);
        siteNameToDevicesMap.put(entityTag.getName(), serialsForSite);
        deviceSerialsInSites.addAll(serialsForSite);
      }
    }
    // Copied so that removeAll does not alter the config manager's device set.
    Set<DeviceSerial> devicesOutsideOfSites = new HashSet<>(configManager.getDeviceSerials());
    devicesOutsideOfSites.removeAll(deviceSerialsInSites);
    siteNameToDevicesMap.put(UNSPECIFIED_SITE, devicesOutsideOfSites);
    
    return siteNameToDevicesMap;
  }

  /**
   * Starts from getAllSiteToDevicesMapping and strips, from every site's set, the devices whose
   * settings have polling disabled. A device with no entry in getDeviceSettingsBulk is kept.
   */
  public static Map<String, Set<DeviceSerial>> getAllSitesToPolledDevicesMapping(
      UserDefinedEntityProperties userDefinedEntityProperties,
      SdfConfigManager sdfConfigManager) {
    checkAllNull(userDefinedEntityProperties, sdfConfigManager);

    Map<String, Set<DeviceSerial>> siteNameToDevices = getAllSiteToDevicesMapping(userDefinedEntityProperties, sdfConfigManager);
    Set<DeviceSerial> devicesNotBeingPolled = new HashSet<>();
    for (Entry<DeviceSerial, DeviceSettings> entry : sdfConfigManager.getDeviceSettingsBulk().entrySet()) {
      DeviceSerial serial = entry.getKey();
      DeviceSettings settings = entry.getValue();
      if (!settings.isEnablePoll()) {
        devicesNotBeingPolled.add(serial);
      }
    }

    // This mutates the value sets of the freshly built map in place instead of copying them.
    siteNameToDevices.values().forEach(serials -> serials.removeAll(devicesNotBeingPolled));
    return siteNameToDevices;
  }
  
  /**
   * Resolves a site name to configured device serials. UNSPECIFIED_SITE gives configured devices
   * under no site tag, and ALL_SITES gives all configured devices. Any other name gives the
   * devices tagged with that site, taken from tags alone without checking against the configured
   * set. A null site returns an empty set.
   */
  public static Set<DeviceSerial> getAllConfiguredDeviceSerialsForSite(
      String site,
      UserDefinedEntityProperties userDefinedEntityProperties,
      SdfConfigManager configManager) {
    checkNull(userDefinedEntityProperties);
    checkNull(configManager);

    Set<DeviceSerial> deviceSerials = new HashSet<>();
    if (site != null) {
      if (UNSPECIFIED_SITE.equals(site)) {
        Set<DeviceSerial> deviceSerialsInSites = new HashSet<>();
        List<EntityTag> allTagsSorted = userDefinedEntityProperties.getAllTagsSorted(EntityTagType.SITE);
        if (allTagsSorted != null) {
          for (EntityTag entityTag : allTagsSorted) {
            Set<EntityId> entities = userDefinedEntityProperties.getEntityIdsForTag(entityTag);
            deviceSerialsInSites.addAll(convertEntityIdsToDeviceSerials(entities));
          }
        }
        Set<DeviceSerial> allConfiguredDevices = new HashSet<>(configManager.getDeviceSerials());
        deviceSerials.addAll(allConfiguredDevices);
        deviceSerials.removeAll(deviceSerialsInSites);
      } else if (ALL_SITES.equals(site)) {
        Set<DeviceSerial> allConfiguredDevices = new HashSet<>(configManager.getDeviceSerials());
        deviceSerials.addAll(allConfiguredDevices);
      } else {
        Set<EntityId> entities = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(site));
        deviceSerials.addAll(convertEntityIdsToDeviceSerials(entities));
      }
    }
    return deviceSerials;
  }
  
  /**
   * Strict parse of each string as an IPv4 or IPv6 range, with no trimming. On the first failure
   * the message is logged and the ParseException is rethrown, so the ranges parsed before it are
   * discarded. Equal ranges collapse in the result set.
   */
  public static Set<IpAddressRange> convertIpRangeStringToIpRanges(Collection<String> ipRangeStrings)
      throws ParseException {
    checkNull(ipRangeStrings);

    Set<IpAddressRange> ipRangeIds = new HashSet<>();
    for (String ipRangeString : ipRangeStrings) {
      try {
        IpAddressRange ipRange = IpAddressRange.parse(ParseType.IPV4_AND_IPV6, ipRangeString);
        ipRangeIds.add(ipRange);
      } catch (ParseException e) {
        LOGGER.info(e.getMessage());
        throw e;
      }
    }

    return ipRangeIds;
  }

  /**
   * Lenient counterpart of convertIpRangeStringToIpRanges. Each string is trimmed, blank strings
   * are skipped, and any unparseable entry is logged and omitted. The result therefore holds only
   * the entries that parsed.
   */
  public static Set<IpAddressRange> convertIpRangeStringToIpRangesIgnoreException(Collection<String> ipRangeStrings) {
    checkNull(ipRangeStrings);

    Set<IpAddressRange> ipRangeIds = new HashSet<>();
    for (String ipRangeString : ipRangeStrings) {
      String ipString = ipRangeString.trim();
      if (!ipString.isEmpty()) {
        try {
          IpAddressRange ipRange = IpAddressRange.parse(ParseType.IPV4_AND_IPV6, ipString);
          ipRangeIds.add(ipRange);
        } catch (ParseException e) {
          LOGGER.warn("Cannot parse {} to IP address range", ipString);
        }
      }
    }

    return ipRangeIds;
  }


  /**
   * Walks site tags in their sorted order and returns the first site whose user-viewable devices
   * contain the serial. So a device in several sites reports the earliest one, and a device not
   * viewable in any site reports UNSPECIFIED_SITE. The user's viewable set is rebuilt for every
   * site checked.
   */
  public static String getSiteForDevice(
      DeviceSerial serial,
      String username,
      UserAccountManager userAccountManager,
      HistoricalDeviceInfoService historicalDeviceInfoService,
      UserDefinedEntityProperties userDefinedEntityProperties,
      SdfConfigManager configManager) {

    checkNull(userDefinedEntityProperties);
    List<EntityTag> sites = userDefinedEntityProperties.getAllTagsSorted(EntityTagType.SITE);

    for (EntityTag siteEntityTag : sites) {
      String siteName = siteEntityTag.getName();

      // Get all devices in this site that can be viewed by this user
      Set<DeviceSerial> devices =
              getViewableDevicesForSite(siteName, username, userAccountManager,
                      historicalDeviceInfoService, userDefinedEntityProperties, configManager);
      
      if (devices.contains(serial)) {
        return siteName;
      }
    }

    return UNSPECIFIED_SITE;
  }

  public static boolean isInternetSite(IpAddress ipAddress) {
    // A null address is never the Internet site. Any non-null address not in the private address
    // set is.
    return ipAddress != null && !getPrivateIpAddressSet().contains(ipAddress);
  }


  /**
   * Checks viewability once, then reads the device's own site tags directly instead of scanning
   * all sites. A device the user cannot view, or one with no site tag, reports UNSPECIFIED_SITE.
   */
  public static String getSiteForDevice2(
      DeviceSerial serial,
      UserDeviceAccess userDeviceAccess,
      HistoricalDeviceInfoService historicalDeviceInfoService,
      UserDefinedEntityProperties userDefinedEntityProperties,
      SdfConfigManager configManager) {

    checkNull(serial);
    checkNull(userDeviceAccess);
    checkNull(historicalDeviceInfoService);
    checkNull(userDefinedEntityProperties);
    checkNull(configManager);

    Set<DeviceSerial> viewableDeviceSerials =
        UserDeviceUtils.getViewableDeviceSerials(userDeviceAccess, historicalDeviceInfoService, configManager);

    if (!viewableDeviceSerials.contains(serial)) {
      return UNSPECIFIED_SITE;
    }

    Set<EntityTag> tagsForEntityId =
        userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(serial), EntityTagType.SITE);

    if (!tagsForEntityId.isEmpty()) {
      // With several site tags, the name returned is whichever the set's iterator yields first,
      // not necessarily the first in sorted order.
      return tagsForEntityId.iterator().next().getName();
    }
    return UNSPECIFIED_SITE;
  }


  /**
   * Assigns each requested serial to the first site, in list order, whose user-viewable devices
   * contain it. The serials still unassigned shrink after every site, and the loop stops as soon
   * as all are placed. Serials the user cannot view in any site are left out of the map rather
   * than mapped to UNSPECIFIED_SITE.
   */
  public static Map<DeviceSerial, String> getSitesForDeviceList(
      Set<DeviceSerial> serials,
      String username,
      UserAccountManager userAccountManager,
      HistoricalDeviceInfoService historicalDeviceInfoService,
      UserDefinedEntityProperties userDefinedEntityProperties,
      SdfConfigManager configManager) {
    checkNull(serials);
    checkNull(username);
    checkNull(userAccountManager);
    checkNull(userDefinedEntityProperties);

    List<EntityTag> sites = new ArrayList<>();
    // Unspecified goes first as a pseudo-tag. getViewableDevicesForSite resolves it to viewable
    // configured devices with no site tag, so untagged devices are placed before any real site is
    // queried.
    sites.add(EntityTag.newInstance(UNSPECIFIED_SITE, EntityTagType.SITE));
    sites.addAll(userDefinedEntityProperties.getAllTagsSorted(EntityTagType.SITE));

    Map<DeviceSerial, String> deviceToSiteNameMap = new HashMap<>();
    Set<DeviceSerial> remainingSerials = new HashSet<>(serials);
    // Example: serials {d1, d2}, with d2 untagged and d1 in site Alpha. The Unspecified pass maps
    // d2, the Alpha pass maps d1, and the loop then breaks.
    for (EntityTag siteEntityTag : sites) {
      Set<DeviceSerial> viewableDevicesInSite = getViewableDevicesForSite(siteEntityTag.getName(), username,
          userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);

      Set<DeviceSerial> devicesFound = new HashSet<>();
      for (DeviceSerial serial : remainingSerials) {
        if (viewableDevicesInSite.contains(serial)) {
          deviceToSiteNameMap.put(serial, siteEntityTag.getName());
          devicesFound.add(serial);
        }
      }

      remainingSerials.removeAll(devicesFound);
      if (remainingSerials.isEmpty()) {
        break;// All done - get out of here
      }
    }
    return deviceToSiteNameMap;
  }

  /**
   * Sums input capacity across the devices of the site with this id, or across all devices when
   * the id is null or empty.
   */
  public static Long getInputCapacityForWanInterfaces(String siteId,
                                                      SitesManager sitesManager,
                                                      UserDefinedEntityProperties entityProperties,
                                                      CapacityService capacityService) {
    checkNull(sitesManager);
    checkNull(entityProperties);
    checkNull(capacityService);

    return getCapacityForWanInterfaces(siteId, sitesManager, entityProperties, capacityService, true);
  }

  /**
   * Output-side counterpart of getInputCapacityForWanInterfaces.
   */
  public static Long getOutputCapacityForWanInterfaces(String siteId,
                                                      SitesManager sitesManager,
                                                      UserDefinedEntityProperties entityProperties,
                                                      CapacityService capacityService) {
    checkNull(sitesManager);
    checkNull(entityProperties);
    checkNull(capacityService);

    return getCapacityForWanInterfaces(siteId, sitesManager, entityProperties, capacityService, false);
  }

  /**
   * The input flag selects input or output capacity queries. A null or empty siteId uses the
   * all-interfaces totals. A non-empty siteId resolves the site by id and collects the
   * DeviceEntityId serials under its tag. An id with no matching site leaves the serial set empty,
   * and the per-device query still runs with it.
   */
  private static Long getCapacityForWanInterfaces(String siteId,
                                                  SitesManager sitesManager,
                                                  UserDefinedEntityProperties entityProperties,
                                                  CapacityService capacityService,
                                                  boolean input) {
    checkNull(sitesManager);
    checkNull(entityProperties);
    checkNull(capacityService);

    boolean allSites = true;
    Set<DeviceSerial> serials = new HashSet<>();

    // Get capacity for a single site
    if (siteId != null && !siteId.isEmpty()) {
      allSites = false;

      Site site = sitesManager.getSiteById(siteId);
      if (site != null) {
        Set<EntityId> devices =
                entityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(site.getSiteName()), true);

        for (EntityId entityId : devices) {
          if (entityId instanceof DeviceEntityId) {
            serials.add(((DeviceEntityId) entityId).getDeviceSerial());
          }
        }
      }
    }

    ImmutableCollection<Long> capacities;
    if (allSites) {
      capacities = input ? capacityService.getAllInputInterfaceCapacityInBps(true).values()
              : capacityService.getAllOutputInterfaceCapacityInBps(true).values();
    } else {
      capacities = input ? capacityService.getInputInterfaceCapacityForDevicesInBps(serials).values()
              : capacityService.getOutputInterfaceCapacityForDevicesInBps(serials).values();
    }
    // Sums all capacity values, for example 100 and 250 giving 350, and returns null rather than 0
    // when there are none. Long::sum wraps silently on overflow.
    return capacities.stream().reduce(Long::sum).orElse(null);
  }


  /**
   * Make an attempt to lookup the Site for a Device. If no site is found, return null.
   *
   * @param deviceSerial to lookup
   * @param userDefinedEntityProperties the tags
   * @return site if there is one, null if not found
   */
  public static String getSiteForDeviceOrNull(
          DeviceSerial deviceSerial,
          UserDefinedEntityProperties userDefinedEntityProperties) {

    checkNull(deviceSerial);
    checkNull(userDefinedEntityProperties);

    DeviceEntityId deviceId = new DeviceEntityId(deviceSerial);

    Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(deviceId, EntityTagType.SITE);

    // When the device carries several site tags, the one returned is whichever the set's iterator
    // yields first.
    Iterator<EntityTag> siteIterator = sites.iterator();
    if (siteIterator.hasNext()) {
      return siteIterator.next().getName();
    }

    return null;
  }

  /**
   * Same tag lookup as getSiteForDeviceOrNull, with no user-visibility check, but it falls back to
   * UNSPECIFIED_SITE instead of null when the device has no site tag.
   */
  public static String getSiteForDevice(DeviceSerial deviceSerial, UserDefinedEntityProperties userDefinedEntityProperties) {
    checkNull(deviceSerial);
    checkNull(userDefinedEntityProperties);

    DeviceEntityId deviceId = new DeviceEntityId(deviceSerial);

    Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(deviceId, EntityTagType.SITE);

    Iterator<EntityTag> siteIterator = sites.iterator();
    if (siteIterator.hasNext()) {
      return siteIterator.next().getName();
    }

    return UNSPECIFIED_SITE;
  }

}
