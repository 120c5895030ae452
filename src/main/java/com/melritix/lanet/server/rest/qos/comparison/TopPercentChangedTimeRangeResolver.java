/*
 * Splits a comparison's time ranges by each device's time zone and, unless every hour is wanted,
 * turns them into per-device time filters that apply business hours. resolve first looks up each
 * device's business hours. It then groups devices by the zone-adjusted range list their zone
 * yields. Finally it either only records each device's time zone, or records it while also
 * building one serial-to-filter map per range index. The time zones live in an instance map that
 * each resolve call adds to and overwrites but never clears, so getDeviceSerialToTimeZoneMap
 * reflects every call made so far on this instance.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.BusinessHoursTimeFilterConverter;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.controllers.TimeZoneController;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.resources.TimeZoneResource;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopPercentChangedTimeRangeResolver {
   private static final Logger LOGGER = LogManager.getLogger();

   private final UserAccountManager userAccountManager;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final SdfConfigManager configManager;
   private final UserDefinedEntityProperties userDefinedEntityProperties;
   private final ServerBusinessHoursManager serverBusinessHoursManager;
   /* The time zone is taken from each device's business hours time settings. */
   private final Map<DeviceSerial, TimeZoneResource> deviceSerialToTimeZone = new HashMap<>();       /* Keeps track of the time zone resolved for that particular serial */

   public TopPercentChangedTimeRangeResolver(
         RemoteServerServices remoteServerServices,
         SdfConfigManager configManager,
         UserDefinedEntityProperties userDefinedEntityProperties,
         ServerBusinessHoursManager serverBusinessHoursManager,
         ComparisonTimeRangeType comparisonTimeRangesType
   ) {
      ValidationUtils.checkNull(remoteServerServices);
      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(userDefinedEntityProperties);
      ValidationUtils.checkNull(serverBusinessHoursManager);
      ValidationUtils.checkNull(comparisonTimeRangesType);

      // Only the account manager and historical device service are taken from the remote services;
      // both feed the business-hours lookup in getDeviceSerialToBusinessHoursMap.
      this.userAccountManager = remoteServerServices.getUserAccountManager();
      this.historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

      this.configManager = configManager;
      this.userDefinedEntityProperties = userDefinedEntityProperties;
      this.serverBusinessHoursManager = serverBusinessHoursManager;
   }

   /**
    * Resolves {@link TimeRange}s and corresponding {@link TimeFilter}s from the
    * provided {@link ComparisonTimeRanges} and device serials. The resolved
    * time filters and time ranges maps from device serial to its viable time
    * range/time filters after factoring in the timezone, DST, and business
    * hours of each device serial.
    */
   public TimeRangesAndFiltersDto resolve(
         ComparisonTimeRanges comparisonTimeRanges,
         Set<DeviceSerial> deviceSerials,
         String username,
         BusinessHoursRange businessHoursRange
   ) {
      ValidationUtils.checkNull(comparisonTimeRanges);
      ValidationUtils.checkNull(deviceSerials);
      ValidationUtils.checkNull(username);
      ValidationUtils.checkNull(businessHoursRange);

      // NONE skips business-hours filtering entirely, INVERT asks resolveDevicesToTimeFilters for
      // inverted filters, and any other value asks for plain ones.
      boolean allHours = businessHoursRange == BusinessHoursRange.NONE;
      boolean inverted = businessHoursRange == BusinessHoursRange.INVERT;

      List<Map<DeviceSerial, TimeFilter>> timeFilters = new ArrayList<>();
      // Devices absent from this map get no group, filter or time zone, since every later step
      // iterates over its entries.
      Map<DeviceSerial, BusinessHoursResource> deviceSerialToBusinessHoursMap = getDeviceSerialToBusinessHoursMap(deviceSerials, username);

      /* In this instance, we have to break each range up in as many arrays as there are different zones -- we can't arbitrary assign something to be the first range when it may be among different zones.  This is to our
         benefit here as it will allow us to use the existing time filter resolver mechanisms.*/
      Map<List<TimeRange>, Set<DeviceSerial>> timeRangeToSerialsMap = createTimeRangeToSerialsMap(deviceSerialToBusinessHoursMap, comparisonTimeRanges);

      /* Final result we need to have is a list of maps that share the same indices as the time ranges array in the ComparisonTimeRanges object.
       * If there are no business hours that need to be applied, each time range gets an empty filter map -- otherwise, the filters are resolved per device. */
      if (allHours) {
         // With all hours only the time zones are recorded, yet the zone grouping built above is
         // still returned, so callers still get each device's zone-adjusted ranges.
         fillInDeviceSerialToTimeZoneMap(deviceSerialToBusinessHoursMap, comparisonTimeRanges);
         // One empty map per range keeps the filter list index-aligned with getTimeRanges(); for
         // example, two ranges give two empty maps.
         IntStream.range(0, comparisonTimeRanges.getTimeRanges().size()).forEach(i -> timeFilters.add(new HashMap<>()));

      } else {
         // May throw the web exception built by generateNoValidTimeWebException when no valid
         // range is found.
         timeFilters.addAll(getTimeFilters(deviceSerialToBusinessHoursMap, timeRangeToSerialsMap, inverted, comparisonTimeRanges));
      }
      return new TimeRangesAndFiltersDto(timeRangeToSerialsMap, timeFilters);
   }

   /**
    * Returns a copy, so changes by the caller do not reach this instance's map; it stays empty
    * until resolve has run.
    */
   public Map<DeviceSerial, TimeZoneResource> getDeviceSerialToTimeZoneMap() {
      return new HashMap<>(this.deviceSerialToTimeZone);
   }

   private Map<DeviceSerial, BusinessHoursResource> getDeviceSerialToBusinessHoursMap(Set<DeviceSerial> deviceSerials, String username) {
      return TimeFilterResolverUtils.resolveDevicesToBusinessHours(deviceSerials, username, userAccountManager, historicalDeviceInfoService,
            userDefinedEntityProperties, configManager, serverBusinessHoursManager);
   }

   private Map<List<TimeRange>, Set<DeviceSerial>> createTimeRangeToSerialsMap(
         Map<DeviceSerial, BusinessHoursResource> deviceSerialToBusinessHoursMap,
         ComparisonTimeRanges comparisonTimeRanges
   ) {
      // Caches the zone-adjusted range list per zone, so every device in the same zone gets the
      // very same list instance, which then serves as the grouping key.
      Map<ZoneId, List<TimeRange>> zoneIdToTimeRange = new HashMap<>();
      Map<List<TimeRange>, Set<DeviceSerial>> timeRangeToDeviceSerials = new HashMap<>();
      for (Map.Entry<DeviceSerial, BusinessHoursResource> entry : deviceSerialToBusinessHoursMap.entrySet()) {
         DeviceSerial currentSerial = entry.getKey();
         BusinessHoursResource value = entry.getValue();
         BusinessHoursResource.TimeSettings timeSettings = value.getTimeSettings();
         // The zone is resolved at the start of the last range as given, before any zone is
         // applied, so a zone whose offset depends on DST is chosen for that instant.
         long startMillis = comparisonTimeRanges.getLastTimeRange().getStartMillis();
         Instant startInstant = Instant.ofEpochMilli(startMillis);
         ZoneId resolvedZoneId = timeSettings.getResolvedZoneId(startInstant);
         // Normalizing turns a fixed-offset region ID into its ZoneOffset, so ZoneId.of("UTC") and
         // ZoneOffset.UTC land in one cache entry instead of two.
         resolvedZoneId = resolvedZoneId.normalized();
         if (!zoneIdToTimeRange.containsKey(resolvedZoneId)) {
            ComparisonTimeRanges rangeWithResolvedZoneId = comparisonTimeRanges.applyZoneId(resolvedZoneId);
            zoneIdToTimeRange.put(resolvedZoneId, rangeWithResolvedZoneId.getTimeRanges());
         }
         List<TimeRange> timeRanges = zoneIdToTimeRange.get(resolvedZoneId);
         // Keys compare by list equality, so two distinct zones whose applied ranges come out
         // equal share one serial set.
         if (!timeRangeToDeviceSerials.containsKey(timeRanges)) {
            timeRangeToDeviceSerials.put(timeRanges, new HashSet<>());
         }
         Set<DeviceSerial> deviceSerials = timeRangeToDeviceSerials.get(timeRanges);
         deviceSerials.add(currentSerial);
      }
      return timeRangeToDeviceSerials;
   }

   /* Used when there are no business hours to consider. */
   private void fillInDeviceSerialToTimeZoneMap(
         Map<DeviceSerial, BusinessHoursResource> devicesToBusinessHoursMap,
         ComparisonTimeRanges comparisonTimeRanges
   ) {
      for (Map.Entry<DeviceSerial, BusinessHoursResource> entry : devicesToBusinessHoursMap.entrySet()) {
         DeviceSerial serial = entry.getKey();
         BusinessHoursResource resource = entry.getValue();
         Instant instant = getStartInstantOfLastTimeRange(
               comparisonTimeRanges,
               resource.getTimeSettings().getTimeZone()
         );
         // The zone resource is built for the start of the last range in that device's own zone,
         // so its offset reflects DST at that instant; it then carries the device's own DST
         // setting.
         TimeZoneResource timeZoneResource = TimeZoneController.getTimeZoneResource(resource.getTimeSettings().getTimeZone(), instant);
         timeZoneResource.setDstEnabled(resource.getTimeSettings().isEnableDst());
         this.deviceSerialToTimeZone.put(serial, timeZoneResource);
      }
   }

   /**
    * Records each device's time zone the same way fillInDeviceSerialToTimeZoneMap does. It then
    * transposes the zone groups into one serial-to-(start, end) map per range index. Finally it
    * lets resolveDevicesToTimeFilters turn those maps into filters with business hours applied.
    */
   private List<Map<DeviceSerial, TimeFilter>> getTimeFilters(
         Map<DeviceSerial, BusinessHoursResource> businessHours,
         Map<List<TimeRange>, Set<DeviceSerial>> timeRangeToSerialsMap,
         boolean invertTimeFilters,
         ComparisonTimeRanges comparisonTimeRanges
   ) {
      try {
         for (Map.Entry<DeviceSerial, BusinessHoursResource> entry : businessHours.entrySet()) {
            DeviceSerial serial = entry.getKey();
            BusinessHoursResource resource = entry.getValue();
            Instant instant = getStartInstantOfLastTimeRange(
                  comparisonTimeRanges,
                  resource.getTimeSettings().getTimeZone()
            );
            TimeZoneResource timeZoneResource = TimeZoneController.getTimeZoneResource(resource.getTimeSettings().getTimeZone(), instant);
            timeZoneResource.setDstEnabled(resource.getTimeSettings().isEnableDst());
            this.deviceSerialToTimeZone.put(serial, timeZoneResource);
         }

         // For example, with two ranges, device A in one zone and B in another, slot 0 holds A's
         // and B's zone-adjusted first range and slot 1 their second.
         List<Map<DeviceSerial, Pair<Long, Long>>> monthMapList = new ArrayList<>();
         for (int i = 0; i < comparisonTimeRanges.getTimeRanges().size(); i++) {
            monthMapList.add(new HashMap<>());
         }
         for (Map.Entry<List<TimeRange>, Set<DeviceSerial>> entry : timeRangeToSerialsMap.entrySet()) {
            List<TimeRange> timeRanges = entry.getKey();
            Set<DeviceSerial> deviceSerials = entry.getValue();
            for (DeviceSerial deviceSerial : deviceSerials) {
               // Index i reads from the zone-applied list, so that list must be at least as long
               // as the original range list.
               for (int i = 0; i < comparisonTimeRanges.getTimeRanges().size(); i++) {
                  monthMapList.get(i).put(
                        deviceSerial,
                        timeRanges.get(i).toPair()
                  );
               }
            }
         }
         return TimeFilterResolverUtils.resolveDevicesToTimeFilters(businessHours, monthMapList, invertTimeFilters);
      } catch (BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
         // Business hours that leave no valid range end the request with the web exception from
         // generateNoValidTimeWebException instead of the converter's exception.
         LOGGER.info("No valid time range was found when getting time filters");
         throw TimeFilterResolverUtils.generateNoValidTimeWebException();
      }
   }

   /**
    * Applies the zone before reading the start, so the instant is the last range's start as
    * counted in that zone rather than in the zone the ranges came with.
    */
   private Instant getStartInstantOfLastTimeRange(ComparisonTimeRanges comparisonTimeRanges, ZoneId zoneId) {
      ValidationUtils.checkNull(comparisonTimeRanges);
      ValidationUtils.checkNull(zoneId);
      ComparisonTimeRanges appliedZoneIdComparisonTimeRanges = comparisonTimeRanges.applyZoneId(zoneId);
      return Instant.ofEpochMilli(appliedZoneIdComparisonTimeRanges.getLastTimeRange().getStartMillis());
   }

}
