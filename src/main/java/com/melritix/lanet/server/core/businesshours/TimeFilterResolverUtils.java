package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.flow.filter.MultipleRangesTimeFilter;
import com.melritix.lanet.server.core.tech.flow.filter.RangeTimeFilter;
import com.melritix.lanet.server.rest.JsonRestApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that resolve devices to sites, sites to business hours resources, and resources
 * to time filters.
 */
public class TimeFilterResolverUtils {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * One converter instance is shared by every static method here.
   */
  public static final BusinessHoursTimeFilterConverter TIME_FILTER_CONVERTER = new BusinessHoursTimeFilterConverter();

  private TimeFilterResolverUtils() {
    //do nothing
  }

  /**
   * Takes as input a set of {@link DeviceSerial DeviceSerials} and returns a map of these serials to their associated {@link
   * BusinessHoursResource} or the default resource if no resource is associated.
   *
   * @param devices                     The set of DeviceSerials to find resources for.
   *
   * @param username                    The user to check devices against
   *
   * @param userAccountManager          See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param historicalDeviceInfoService See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param userDefinedEntityProperties See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param configManager               See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param serverBusinessHoursManager  The server business hours manager to use for the current context.
   *
   * @return A map of each device to a business hours resource.
   */
  public static Map<DeviceSerial, BusinessHoursResource> resolveDevicesToBusinessHours(final Set<DeviceSerial> devices,
                                                                                      final String username,
                                                                                      final UserAccountManager userAccountManager,
                                                                                      final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                                      final UserDefinedEntityProperties userDefinedEntityProperties,
                                                                                      final SdfConfigManager configManager,
                                                                                      final ServerBusinessHoursManager serverBusinessHoursManager) {

    //Serial to resource   serial -> site -> resource
    // devices to site
    final Map<DeviceSerial, String> deviceMap = SiteHelperUtils.getSitesForDeviceList(devices, username, userAccountManager,
        historicalDeviceInfoService, userDefinedEntityProperties, configManager);

    // sites to resource
    final List<BusinessHoursResource> allResources = serverBusinessHoursManager.getAllResources();
    // Resources without a site are skipped. A site may belong to only one resource, because
    // Collectors.toMap throws IllegalStateException on a repeated key.
    final Map<String, BusinessHoursResource> immutableSitesToResourcesMap = allResources.stream()
        .filter(resource -> resource.getSite() != null)
        .collect(Collectors.toMap(BusinessHoursResource::getSite, resource -> resource));
    // Copied into a HashMap because the loop below adds site-to-default entries, and
    // Collectors.toMap does not promise a mutable result.
    final Map<String, BusinessHoursResource> sitesToResources = new HashMap<>(immutableSitesToResourcesMap);

    // default resource
    BusinessHoursResource defaultResource = null;
    BusinessHoursManager.BusinessHoursInvalidOperationException defaultResourceError = null;
    // If the default cannot be fetched, defaultResource stays null, and a device whose site has no
    // resource then causes an IllegalStateException.
    try {
      defaultResource = serverBusinessHoursManager.getDefaultResource();
    } catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
      LOGGER.error("Unable to get the default business hours resource");
      defaultResourceError = e;
    }

    // devices to business hours resource
    final Map<DeviceSerial, BusinessHoursResource> devicesToResources = new HashMap<>();
    for (final DeviceSerial serial : devices) {
      // This is null for a device with no site in deviceMap. HashMap accepts a null key, so such
      // devices also fall back to the default.
      final String siteName = deviceMap.get(serial);
      if (!sitesToResources.containsKey(siteName)) {
        if (defaultResource == null) {
          throw new IllegalStateException("Unable to get the default business hours resource", defaultResourceError);
        }
        // The fallback is stored under the site so that later devices on the same site find it
        // directly.
        sitesToResources.put(siteName, defaultResource);
      }
      // The value is the site's own resource or the default resource.
      devicesToResources.put(serial, sitesToResources.get(siteName));
    }

    return devicesToResources;
  }

  /**
   * Takes as input a map of {@link DeviceSerial}s to {@link BusinessHoursResource}s and a list of monthly time ranges, and returns a list of month maps
   * of {@link DeviceSerial}s to {@link TimeFilter}s.
   *
   * @param serialsToBusinessHours A map of device serials to business hours resources. All resources should be a valid time filter.
   *
   * @param monthMapList           List of maps of device serials to monthly start and end time pairs, in millis.
   *
   * @param invertFilters          See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}.
   *
   * @return The list of month maps of device serials to time filters created by the business hours resources and time range.
   *
   * @throws BusinessHoursTimeFilterConverter.NoValidRangesFoundException If the business hours cannot be resolved into a valid time filter (i.e. there are no
   *                                                                      business hours).
   *
   */
  public static List<Map<DeviceSerial, TimeFilter>> resolveDevicesToTimeFilters(final Map<DeviceSerial, BusinessHoursResource> serialsToBusinessHours,
                                                                                final List<Map<DeviceSerial, Pair<Long, Long>>> monthMapList,
                                                                                final boolean invertFilters) throws
      BusinessHoursTimeFilterConverter.NoValidRangesFoundException {
    //Months of map of devices

    final List<Map<DeviceSerial, TimeFilter>> monthDeviceSerialToTimeFilters = new ArrayList<>();

    // Per-month cache keyed by resource id, so devices sharing a resource get the same filter
    // instance for a given month.
    final List<Map<String, TimeFilter>> businessHoursIdToFilter = new ArrayList<>();
    for (int i = 0; i < monthMapList.size(); i++) {
      monthDeviceSerialToTimeFilters.add(new HashMap<>());
      businessHoursIdToFilter.add(new HashMap<>());
    }

    //for each device, get something from each month list
    for (final Map.Entry<DeviceSerial, BusinessHoursResource> serialResourcePair : serialsToBusinessHours.entrySet()) {
      final DeviceSerial deviceSerial = serialResourcePair.getKey();
      final BusinessHoursResource resource = serialResourcePair.getValue();
      // Each resource must be non-null; a null value fails here with a NullPointerException.
      final String resourceId = resource.getId();

      for (int monthIndex = 0; monthIndex < businessHoursIdToFilter.size(); monthIndex++) {
        final Map<String, TimeFilter> resourceIdToFilter = businessHoursIdToFilter.get(monthIndex);

        // if businessHoursId not already in resourceIdToFilter
        if (!resourceIdToFilter.containsKey(resourceId)) {
          // The cached filter is built from the first device's range for this month and reused for
          // every later device with the same resource id, whatever that device's own range is.
          final Pair<Long, Long> timeRange = monthMapList.get(monthIndex).get(deviceSerial);
          // With no range for this device and nothing cached, the device is mapped to null for
          // this month.
          if (timeRange != null) {
            // create time filter from the time range
            final long startMillis = timeRange.getFirst();
            final long endMillis = timeRange.getSecond();
            final TimeFilter timeFilter = TIME_FILTER_CONVERTER.createFilter(resource.getTimeSettings(), startMillis, endMillis, invertFilters);

            resourceIdToFilter.put(resourceId, timeFilter);
          }
        }

        final TimeFilter timeFilter = resourceIdToFilter.get(resourceId);
        monthDeviceSerialToTimeFilters.get(monthIndex).put(deviceSerial, timeFilter);
      }
    }

    return monthDeviceSerialToTimeFilters;
  }

  /**
   * Takes as input a map of {@link DeviceSerial}s to {@link BusinessHoursResource}s, start time and end time, and returns a map of {@link DeviceSerial}s to
   * {@link TimeFilter}s.
   *
   * @param serialsToBusinessHours See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}.
   *
   * @param startTime              Start time (in ms) of time filter in UTC.
   *
   * @param endTime                End time (in ms) of time filter in UTC.
   *
   * @param invertFilters          See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}.
   *
   * @return The map of device serials to time filters created by the business hours resources and time range.
   *
   * @throws BusinessHoursTimeFilterConverter.NoValidRangesFoundException If the business hours cannot be resolved into a valid time filter (i.e. there are no
   *                                                                      business hours).
   *
   */
  public static Map<DeviceSerial, TimeFilter> resolveDevicesToTimeFilters(final Map<DeviceSerial, BusinessHoursResource> serialsToBusinessHours,
                                                                          final long startTime,
                                                                          final long endTime,
                                                                          final boolean invertFilters) throws BusinessHoursTimeFilterConverter
      .NoValidRangesFoundException {
    // Only the map itself is checked. A null resource value fails with a NullPointerException at
    // getTimeSettings.
    ValidationUtils.checkNull(serialsToBusinessHours);

    final Map<DeviceSerial, TimeFilter> deviceSerialToTimeFilters = new HashMap<>();
    for (final Map.Entry<DeviceSerial, BusinessHoursResource> deviceSerialBusinessHoursResourceEntry : serialsToBusinessHours.entrySet()) {
      final DeviceSerial deviceSerial = deviceSerialBusinessHoursResourceEntry.getKey();
      final BusinessHoursResource businessHoursResource = deviceSerialBusinessHoursResourceEntry.getValue();

      // One resource with no valid ranges throws and aborts the whole call; a partial map is never
      // returned.
      final MultipleRangesTimeFilter businessHoursFilter = TIME_FILTER_CONVERTER.createFilter(businessHoursResource.getTimeSettings(), startTime, endTime,
          invertFilters);

      deviceSerialToTimeFilters.put(deviceSerial, businessHoursFilter);
    }

    return deviceSerialToTimeFilters;
  }

  /**
   * Converts the specified {@link DeviceSerial DeviceSerials} to {@link TimeFilter}s constructed from their associated business hours.
   *
   * @param deviceSerials               The set of DeviceSerials to associate to
   *
   * @param userName                    The user
   *
   * @param userAccountManager          See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param historicalDeviceInfoService See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param userDefinedEntityProperties See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param configManager               See {@link SiteHelperUtils#getSitesForDeviceList(Iterable, String, UserAccountManager, HistoricalDeviceInfoService,
   *                                    UserDefinedEntityProperties, SdfConfigManager)}.
   *
   * @param serverBusinessHoursManager  The server business hours manager to use for the current context.
   *
   * @param invertFilters               See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}.
   *
   * @param startTime                   See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}
   *
   * @param endTime                     See {@link BusinessHoursTimeFilterConverter#createFilter(TimeSettings, long, long, boolean)}
   *
   * @return a map of {@link DeviceSerial} to {@link TimeFilter}.
   *
   * @throws JsonRestApiException If no valid time filter could be generated.
   */
  public static Map<DeviceSerial, TimeFilter> resolveDevicesToTimeFilters(final Set<DeviceSerial> deviceSerials,
                                                                          final String userName,
                                                                          final UserAccountManager userAccountManager,
                                                                          final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                          final UserDefinedEntityProperties userDefinedEntityProperties,
                                                                          final SdfConfigManager configManager,
                                                                          final ServerBusinessHoursManager serverBusinessHoursManager,
                                                                          final boolean invertFilters,
                                                                          final long startTime,
                                                                          final long endTime) throws JsonRestApiException {

    // deviceSerials is passed on without its own null check.
    ValidationUtils.checkNull(userName);
    ValidationUtils.checkNull(userAccountManager);
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(serverBusinessHoursManager);

    final Map<DeviceSerial, BusinessHoursResource> deviceSerialBusinessHoursResourceMap = resolveDevicesToBusinessHours(deviceSerials, userName, userAccountManager,
        historicalDeviceInfoService, userDefinedEntityProperties, configManager, serverBusinessHoursManager);

    // The checked converter exception is turned into a BAD_REQUEST REST error here, so callers of
    // this overload only see JsonRestApiException.
    try {
      return resolveDevicesToTimeFilters(deviceSerialBusinessHoursResourceMap, startTime, endTime, invertFilters);
    } catch (final BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
      LOGGER.info("No valid time range was found when getting time filters");
      throw generateNoValidTimeWebException();
    }
  }

  /**
   * Gets a business hours resource given a site. This is done by iterating through each resource and checking its site. If there is no site defined in the
   * business hours resource, or there is no matching site, then the default resource is returned.
   *
   * @param site      The site to find the BusinessHours resource of.
   *
   * @param bhManager The Business hours manager to retrieve the BH resource from.
   *
   * @return The business hours resource associated with the site, or the default business hours resource.
   *
   */
  public static BusinessHoursResource getBusinessHoursForSite(final String site, final ServerBusinessHoursManager bhManager) {
    // Scanned in list order and the first resource whose site matches wins. Unlike
    // resolveDevicesToBusinessHours, a repeated site does not throw here.
    final List<BusinessHoursResource> allResources = bhManager.getAllResources();
    for (final BusinessHoursResource resource : allResources) {
      if (resource.getSite() != null && resource.getSite().equals(site)) {
        return resource;
      }
    }
    try {
      // Returns null, not an exception, when the default resource cannot be obtained.
      return bhManager.getDefaultResource();
    } catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
      LOGGER.error("Unable to get the default business hours resource");
      return null;
    }
  }

  /**
   * Only builds the exception; callers must throw it themselves.
   */
  public static JsonRestApiException generateNoValidTimeWebException() {
    return new JsonRestApiException(
        Response.Status.BAD_REQUEST,
        "The resolved time filters would not allow any data to be queried",
        "No data would be found for the current time range using business hours. Please adjust the time range and/or business hours setting.",
        HttpRestApiBundleActivator.getSwaggerPath());
  }

  /**
   * Returns the duration of the input range for the time filter.
   *
   * @param startTime  Start of the input range, in millis.
   * @param endTime    End of the input range, in millis.
   * @param timeFilter The time filter to measure the input range against.
   *
   * @return The duration of the input range covered by the time filter, or 0 for unsupported filters.
   */
  public static long getDuration(final long startTime,
                                 final long endTime,
                                 final TimeFilter timeFilter) {
    // Sums the part of startTime..endTime covered by each range of the filter. Any other filter
    // type counts as 0.
    if (timeFilter instanceof MultipleRangesTimeFilter) {
      long duration = 0;
      final TreeMap<Long, RangeTimeFilter> endTimeSortedRangeFilters = ((MultipleRangesTimeFilter) timeFilter).getEndTimeSortedRangeFilters();
      for (final RangeTimeFilter rangeTimeFilter : endTimeSortedRangeFilters.values()) {
        duration += getDurationFromRangeTimeFilter(startTime, endTime, rangeTimeFilter);
      }
      return duration;
    } else if (timeFilter instanceof RangeTimeFilter) {
      return getDurationFromRangeTimeFilter(startTime, endTime, (RangeTimeFilter) timeFilter);
    } else {
      return 0L;
    }
  }

  /**
   * Clamps the requested range to the filter range and returns the overlap in ms. Example: a
   * request of 1000..5000 against a filter of 2000..3000 gives 3000 - 2000 = 1000.
   */
  private static long getDurationFromRangeTimeFilter(final long startTime,
                                                     final long endTime,
                                                     final RangeTimeFilter rangeTimeFilter) {
    // When endTime equals the filter start, this check is passed, but the clamping below then
    // yields 0.
    if (endTime < rangeTimeFilter.getStartMillis()) { // the requested range is totally out of the filter range
      return 0;
    }
    if (startTime > rangeTimeFilter.getEndMillis()) { // the requested range starts after the filter range
      return 0;
    }
    long actualDataRangeStartTime = startTime;
    if (startTime < rangeTimeFilter.getStartMillis()) {
      actualDataRangeStartTime = rangeTimeFilter.getStartMillis();
    }
    long actualDataRangeEndTime = endTime;
    if (endTime > rangeTimeFilter.getEndMillis()) {
      actualDataRangeEndTime = rangeTimeFilter.getEndMillis();
    }
    // The result is never negative as long as startTime <= endTime.
    return actualDataRangeEndTime - actualDataRangeStartTime;
  }

}
