/*
 * Builds a summary response for the status results of one entity type. Results that pass the
 * caller's filter get a last-updated time and a display name. They are sorted by status, time and
 * name, optionally cut to a limit, and turned into per-entity summaries with metadata. Counts per
 * status indicator cover all filtered results, not only the limited ones. Display-name and
 * metadata lookups go through two registries keyed by entity type and filled in the constructor;
 * they resolve site names through the sites manager and device names through DeviceUtils.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.rest.DeviceUtils;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.status.SummaryEntityStatusResponse;
import com.melritix.lanet.server.rest.status.StatusEntityIdConverter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class EntityStatusResultSummaryAggregator {
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final SdfConfigManager configManager;
  private final SitesManager sitesManager;
  /**
   * Maps each entity type to a function that produces the metadata object attached to each
   * returned summary; it is filled once in the constructor.
   */
  private final MetadataGenerator metadataGenerator = new MetadataGenerator();
  private final DisplayNameGenerator displayNameGenerator = new DisplayNameGenerator();

  /**
   * Rejects null collaborators; the useSystemName flag is not stored but captured in the device
   * and interface display-name lambdas below.
   */
  public EntityStatusResultSummaryAggregator(HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager, SitesManager sitesManager, boolean useSystemName) {
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(sitesManager);
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.configManager = configManager;
    this.sitesManager = sitesManager;

    // Only SITE, DEVICE and INTERFACE get generators, so generate works only for these three
    // types; any other type finds no entry and fails with a NullPointerException when the missing
    // function is applied.
    this.metadataGenerator.register(StatusEntityType.SITE, this::generateSiteMetadata);
    this.metadataGenerator.register(StatusEntityType.DEVICE, this::generateDeviceMetadata);
    this.metadataGenerator.register(StatusEntityType.INTERFACE, this::generateInterfaceMetadata);
    this.displayNameGenerator.register(StatusEntityType.SITE, this::generateSiteDisplayName);
    this.displayNameGenerator.register(StatusEntityType.DEVICE, e -> generateDeviceDisplayName(e, useSystemName));
    this.displayNameGenerator.register(StatusEntityType.INTERFACE, e -> generateInterfaceDisplayName(e, useSystemName));
  }

  /**
   * Produces the summary for results of the given type. The filter decides which entity ids count
   * at all; a non-null entityLimit caps only the list of per-entity summaries, while the counts
   * still cover every filtered result. The type must match the ids in statusResults, because the
   * registered generators cast each id to the type's id class, and a mismatch throws
   * ClassCastException.
   */
  public SummaryEntityStatusResponse generate(StatusEntityType<?> statusEntityType, MultipleEntityStatusResults<?> statusResults, Predicate<StatusEntityId<?>> filter, Long entityLimit) throws ConversionException {
    ValidationUtils.checkNull(statusEntityType);
    ValidationUtils.checkNull(statusResults);
    ValidationUtils.checkNull(filter);

    final List<SummaryEntityStatusResponse.SingleEntityStatusSummary> singleEntityResponses = new ArrayList<>();
    final List<Pair<EntityStatusResult<?>, Instant>> filteredResultsWithLastUpdatedTime = new ArrayList<>();
    final List<StatusEntitySummaryResult> summaryResults = new ArrayList<>();

    for (EntityStatusResult<?> entityStatusResult : statusResults.getResults()) {
      final StatusEntityId<?> statusEntityId = entityStatusResult.getStatusEntityId();
      // Skipped results are left out of both the summaries and the counts.
      if (!filter.test(statusEntityId)) {
        continue;
      }

      // Null when the result has no contributing alerts or none of them matches its overall
      // status; such entries sort after timed ones.
      Instant lastUpdatedInstant = getLastUpdatedTime(entityStatusResult);

      filteredResultsWithLastUpdatedTime.add(new ImmutablePair<>(entityStatusResult, lastUpdatedInstant));
      // The display name is computed here only for sorting by name; it is not placed in the
      // response.
      summaryResults.add(new StatusEntitySummaryResult(entityStatusResult, lastUpdatedInstant, this.displayNameGenerator.generateDisplayName(statusEntityType, entityStatusResult.getStatusEntityId())));
    }

    // Sorts by StatusEntitySummaryResult's ordering and keeps the first entityLimit entries; with
    // no limit, the full size keeps everything. Example: five filtered results and a limit of 2
    // give two summaries, while the total count stays 5. A negative limit makes Stream.limit throw
    // IllegalArgumentException.
    List<StatusEntitySummaryResult> sortedLimitedResults = summaryResults.stream().sorted().limit(entityLimit != null ? entityLimit : summaryResults.size()).collect(Collectors.toList());
    for (StatusEntitySummaryResult entitySummaryResult : sortedLimitedResults) {
      EntityStatusResult<?> entityStatusResult = entitySummaryResult.getResult();
      Instant lastUpdatedTime = entitySummaryResult.getLastUpdatedInstant();
      // Each summary carries the converted id, the status display name, the last-updated time in
      // standard form or null, and the type-specific metadata, which is null for a site the sites
      // manager cannot find.
      singleEntityResponses.add(new SummaryEntityStatusResponse.SingleEntityStatusSummary(
              StatusEntityIdConverter.STATUS_ENTITY_ID_POJO_CONVERTER.toPojo(statusEntityType, entityStatusResult.getStatusEntityId()),
              entityStatusResult.getOverallStatus().getDisplayName(),
              (lastUpdatedTime != null) ? ResponseUtils.convertToStandardTime(lastUpdatedTime) : null,
              this.metadataGenerator.generateMetadata(statusEntityType, entityStatusResult.getStatusEntityId())));
    }

    // Groups all filtered results, not only the limited ones, by overall status to count each
    // indicator.
    final Map<EntityStatusIndicator, List<EntityStatusResult<?>>> groupedResultsByStatus = filteredResultsWithLastUpdatedTime.stream()
      .map(Pair::getFirst)
      .collect(Collectors.groupingBy(EntityStatusResult::getOverallStatus));

    // Indicators absent from the grouping count as zero through the empty-list default.
    return new SummaryEntityStatusResponse(
      StatusEntityIdConverter.STATUS_ENTITY_TYPE_STRINGER.toString(statusEntityType),
      singleEntityResponses,
      new SummaryEntityStatusResponse.CountSummary(
        filteredResultsWithLastUpdatedTime.size(),
        groupedResultsByStatus.getOrDefault(EntityStatusIndicator.CRITICAL, Collections.emptyList()).size(),
        groupedResultsByStatus.getOrDefault(EntityStatusIndicator.WARNING, Collections.emptyList()).size(),
        groupedResultsByStatus.getOrDefault(EntityStatusIndicator.GOOD, Collections.emptyList()).size(),
        groupedResultsByStatus.getOrDefault(EntityStatusIndicator.POLLING_DISABLED, Collections.emptyList()).size(),
        groupedResultsByStatus.getOrDefault(EntityStatusIndicator.NOT_APPLICABLE, Collections.emptyList()).size()
      )
    );
  }

  /**
   * The unspecified site is answered from constants without a lookup; a site id the sites manager
   * cannot resolve yields null metadata.
   */
  private SummaryEntityStatusResponse.SiteMetadata generateSiteMetadata(SiteStatusEntityId id) {
    ValidationUtils.checkNull(id);
    if (SiteConstants.UNSPECIFIED_SITE.getId().equals(id.getIdentifier())) {
      return new SummaryEntityStatusResponse.SiteMetadata(SiteConstants.UNSPECIFIED_SITE.getSiteName());
    }
    final Site site = this.sitesManager.getSiteById(id.getIdentifier());
    if (site == null) {
      return null;
    }
    return new SummaryEntityStatusResponse.SiteMetadata(site.getSiteName());
  }

  /**
   * Takes both names from the DeviceUtils pair for the serial, first then second, in the order the
   * metadata constructor receives them.
   */
  private SummaryEntityStatusResponse.DeviceMetadata generateDeviceMetadata(DeviceStatusEntityId id) {
    ValidationUtils.checkNull(id);
    ImmutablePair<String, String> pair = DeviceUtils.getDeviceNamesForDeviceSerial(this.historicalDeviceInfoService, this.configManager, id.getIdentifier());
    return new SummaryEntityStatusResponse.DeviceMetadata(pair.getFirst(), pair.getSecond());
  }

  /**
   * The interface id is a pair of the device serial and an interface part; names come from the
   * serial, and the second part is passed through unchanged.
   */
  private SummaryEntityStatusResponse.InterfaceMetadata generateInterfaceMetadata(InterfaceStatusEntityId id) {
    ValidationUtils.checkNull(id);
    ImmutablePair<String, String> pair = DeviceUtils.getDeviceNamesForDeviceSerial(this.historicalDeviceInfoService, this.configManager, id.getIdentifier().getFirst());
    return new SummaryEntityStatusResponse.InterfaceMetadata(pair.getFirst(), pair.getSecond(), id.getIdentifier().getSecond());
  }

  /**
   * Unlike site metadata, an unknown site still gets a name, the string form of its identifier, so
   * the name sort never sees null.
   */
  private String generateSiteDisplayName(SiteStatusEntityId id) {
    ValidationUtils.checkNull(id);
    if (SiteConstants.UNSPECIFIED_SITE.getId().equals(id.getIdentifier())) {
      return SiteConstants.UNSPECIFIED_SITE.getSiteName();
    }
    final Site site = this.sitesManager.getSiteById(id.getIdentifier());
    if (site == null) {
      return String.valueOf(id.getIdentifier());
    }
    return site.getSiteName();
  }

  private String generateDeviceDisplayName(DeviceStatusEntityId id, boolean useSystemName) {
    ValidationUtils.checkNull(id);
    return getFormattedDeviceName(id.getIdentifier(), useSystemName);
  }

  private String generateInterfaceDisplayName(InterfaceStatusEntityId id, boolean useSystemName) {
    ValidationUtils.checkNull(id);
    // Joins the interface part and the device name with a bar; for an interface part A on a device
    // named B, the result is "A | B".
    return id.getIdentifier().getSecond() + " | " + getFormattedDeviceName(id.getIdentifier().getFirst(), useSystemName);
  }

  /**
   * Resolves the device's names through the same DeviceUtils lookup as the metadata and returns an
   * element of that pair; interface display names reuse this for their device part.
   */
  private String getFormattedDeviceName(DeviceSerial deviceSerial, boolean useSystemName) {
    ValidationUtils.checkNull(deviceSerial);
    ImmutablePair<String, String> pair = DeviceUtils.getDeviceNamesForDeviceSerial(this.historicalDeviceInfoService, this.configManager, deviceSerial);
    return useSystemName ? pair.getSecond() : pair.getSecond();
  }

  /**
   * Finds the newest state change among the contributing alerts whose extracted indicator equals
   * the result's overall status. Example: an overall status of WARNING, with WARNING alerts
   * changed at 10:00 and 11:00 and a CRITICAL one at 12:00, gives 11:00.
   */
  private static Instant getLastUpdatedTime(EntityStatusResult<?> entityStatusResult) {
    ValidationUtils.checkNull(entityStatusResult);

    ImmutableList<AlertDto<?>> contributingAlerts = entityStatusResult.getContributingAlerts();
    // An entity with no contributing alerts has no last-updated time.
    if (contributingAlerts.isEmpty()) {
      return null;
    }

    final EntityStatusIndicator overallStatus = entityStatusResult.getOverallStatus();
    return contributingAlerts.stream()
      .filter((a) -> overallStatus.equals(MultipleEntityAggregator.STATUS_ENTITY_INDICATOR_EXTRACTOR.extract(a)))
      .map(AlertDto::getLastStateChangedTime)
      .max(Comparator.naturalOrder())
      .orElse(null);
  }

  /**
   * Holds one filtered result with its precomputed status, time and display name, so the sort
   * comparator does no lookups.
   */
  private static class StatusEntitySummaryResult implements Comparable<StatusEntitySummaryResult> {
    /**
     * Orders descending in the indicator's natural order.
     */
    private static final Comparator<StatusEntitySummaryResult> SEVERITY_COMPARATOR = Comparator.comparing(StatusEntitySummaryResult::getStatus).reversed();
    /**
     * nullsFirst followed by reversed puts newer times first and null times last: 12:00, 10:00,
     * null.
     */
    private static final Comparator<StatusEntitySummaryResult> TIME_COMPARATOR = Comparator.comparing(StatusEntitySummaryResult::getLastUpdatedInstant,
      Comparator.nullsFirst(Comparator.comparing(Function.identity()))).reversed();
    /**
     * Ties on status and time fall back to case-insensitive name order, so "alpha" precedes
     * "Beta".
     */
    private static final Comparator<StatusEntitySummaryResult> NAME_COMPARATOR = Comparator.comparing(StatusEntitySummaryResult::getExpectedDisplayName, String.CASE_INSENSITIVE_ORDER);
    private static final Comparator<StatusEntitySummaryResult> COMPARATOR = SEVERITY_COMPARATOR.thenComparing(TIME_COMPARATOR).thenComparing(NAME_COMPARATOR);

    private final EntityStatusResult<?> result;
    private final EntityStatusIndicator status;
    private final Instant lastUpdatedInstant;
    private final String expectedDisplayName;

    /**
     * The status is copied from the result at construction; the time may be null, but the display
     * name may not.
     */
    private StatusEntitySummaryResult(EntityStatusResult<?> result, Instant lastUpdatedInstant, String expectedDisplayName) {
      ValidationUtils.checkNull(result);
      ValidationUtils.checkNull(expectedDisplayName);
      this.result = result;
      this.status = result.getOverallStatus();
      this.lastUpdatedInstant = lastUpdatedInstant;
      this.expectedDisplayName = expectedDisplayName;
    }

    public EntityStatusResult<?> getResult() {
      return this.result;
    }

    public EntityStatusIndicator getStatus() {
      return this.status;
    }

    public Instant getLastUpdatedInstant() {
      return this.lastUpdatedInstant;
    }

    public String getExpectedDisplayName() {
      return this.expectedDisplayName;
    }

    @Override
    public int compareTo(StatusEntitySummaryResult o) {
      return COMPARATOR.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      StatusEntitySummaryResult that = (StatusEntitySummaryResult) o;
      return Objects.equals(this.result, that.result) &&
        this.status == that.status &&
        Objects.equals(this.lastUpdatedInstant, that.lastUpdatedInstant) &&
        Objects.equals(this.expectedDisplayName, that.expectedDisplayName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(result, status, lastUpdatedInstant, expectedDisplayName);
    }
  }

  /**
   * Registry from entity type to a metadata function that accepts the untyped id.
   */
  private class MetadataGenerator {
    private final Map<StatusEntityType<?>, Function<StatusEntityId<?>, Object>> generators =
      new HashMap<>();

    public Object generateMetadata(StatusEntityType<?> type, StatusEntityId<?> id) {
      ValidationUtils.checkNull(type);
      ValidationUtils.checkNull(id);
      // A type that was never registered gives null here, and the apply call then throws
      // NullPointerException.
      Function<StatusEntityId<?>, Object> statusEntityIdObjectFunction = this.generators.get(type);
      return statusEntityIdObjectFunction.apply(id);
    }

    // wraps the generator so the id is cast to the type's id class before it is applied
    @SuppressWarnings("unchecked")
    private <T extends StatusEntityId<?>> void register(StatusEntityType<T> type, Function<T, Object> generator) {
      ValidationUtils.checkNull(type);
      ValidationUtils.checkNull(generator);
      this.generators.put(type, id -> generator.apply(type.getClazz().cast(id)));
    }
  }

  /**
   * Same registry shape as MetadataGenerator, but it produces the names used for sorting.
   */
  private class DisplayNameGenerator {
    private final Map<StatusEntityType<?>, Function<StatusEntityId<?>, String>> generators = new HashMap<>();

    public String generateDisplayName(StatusEntityType<?> type, StatusEntityId<?> id) {
      ValidationUtils.checkNull(type);
      ValidationUtils.checkNull(id);
      Function<StatusEntityId<?>, String> statusEntityIdObjectFunction = generators.get(type);
      return statusEntityIdObjectFunction.apply(id);
    }

    // wraps the generator so the id is cast to the type's id class before it is applied
    @SuppressWarnings("unchecked")
    private <T extends StatusEntityId<?>> void register(StatusEntityType<T> type, Function<T, String> generator) {
      ValidationUtils.checkNull(type);
      ValidationUtils.checkNull(generator);
      this.generators.put(type, id -> generator.apply(type.getClazz().cast(id)));
    }
  }
}
