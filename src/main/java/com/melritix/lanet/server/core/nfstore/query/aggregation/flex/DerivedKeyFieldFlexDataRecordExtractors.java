/*
 * Computes derived key fields for flex data records: source and destination site, source and
 * destination country, and a combined application name, each from an extractor registered against
 * its info element. A static map holds one supplier per element, and every instance calls each
 * supplier once, so extractors and their injected services belong to that instance. setServices
 * walks those extractors and gives each the services that match the setter interfaces it
 * implements. extractValue then finds the extractor for the requested element and runs it. Static
 * helpers expose the supported elements and reject requests for IDs outside them.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.util.TypeConversionUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.CountryLookupServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.SiteResolverServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The class manages DerivedKey SNMP extension info elements extraction for Flex FlexDataRecord.
 */

public final class DerivedKeyFieldFlexDataRecordExtractors implements DerivedKeysExtractorsServiceSetter, Serializable {

  /**
   * Suppliers are stored instead of shared extractor objects, so each instance gets fresh
   * extractors whose services can be set independently. A new derived field needs an entry here
   * whose extractor produces the element's value type.
   */
  private static final ImmutableMap<InfoElement<?>, Supplier<FlexDataRecordExtractor<?>>> DATA_RECORD_EXTRACTORS_SUPPLIER_MAP
      = CollectionUtils.toOrderedImmutableMap(
          new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE, (Supplier<FlexDataRecordExtractor<?>>) () -> new SourceSiteExtractor()),
          new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE, (Supplier<FlexDataRecordExtractor<?>>) () -> new DestinationSiteExtractor()),
          new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SRC_COUNTRY, (Supplier<FlexDataRecordExtractor<?>>) () -> new SourceCountryExtractor()),
          new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DST_COUNTRY, (Supplier<FlexDataRecordExtractor<?>>) () -> new DestinationCountryExtractor()),
          new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME, (Supplier<FlexDataRecordExtractor<?>>) () -> new CombinedApplicationNameExtractor())
  );

  /**
   * Computed once from the map keys. validateSupportedInfoElements checks requested IDs against
   * this set.
   */
  private static final ImmutableSet<InfoElementId> SUPPORTED_INFO_ELEMENT_IDS = DATA_RECORD_EXTRACTORS_SUPPLIER_MAP
      .keySet()
      .stream()
      .map(InfoElement::getId)
      .collect(ImmutableCollectors.toOrderedImmutableSet());

  /**
   * Each supplier is invoked once per instance, giving five fresh extractors whose services stay
   * unset until setServices runs.
   */
  private final ImmutableMap<InfoElement<?>, FlexDataRecordExtractor<?>> dataRecordExtractorsMap
      = DATA_RECORD_EXTRACTORS_SUPPLIER_MAP.entrySet()
      .stream()
      .collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey, entry -> entry.getValue().get()));

  /**
   * Returns the supplier map's key set directly, so it always lists exactly the elements
   * extractValue can handle.
   */
  public static ImmutableSet<InfoElement<?>> getSupportedInfoElements() {
    return DATA_RECORD_EXTRACTORS_SUPPLIER_MAP.keySet();
  }

  public static ImmutableSet<InfoElementId> getSupportedInfoElementIds() {
    return SUPPORTED_INFO_ELEMENT_IDS;
  }

  /**
   * An empty input passes, because containsAll of an empty set is true. Otherwise every
   * unsupported ID is named in the message. For example, if the input is {supported X, unsupported
   * Y}, the set difference leaves {Y} and only Y is listed.
   */
  public static void validateSupportedInfoElements(Set<InfoElementId> infoElementIds) throws IllegalArgumentException {
    ValidationUtils.checkNull(infoElementIds);
    if (!SUPPORTED_INFO_ELEMENT_IDS.containsAll(infoElementIds)) {
      Set<InfoElementId> unsupportedElementIs = CollectionUtils.setDifference(infoElementIds, SUPPORTED_INFO_ELEMENT_IDS);
      String message = "Unsupported derived info element IDs: " +
          unsupportedElementIs.stream().map(InfoElementId::toString).collect(Collectors.joining(", "));
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Extracts the value from the given {@link FlexDataRecord}.
   *
   * @param infoElement The information element to extract.
   * @param dataRecord The {@link FlexDataRecord} containing the value.
   * @return The extracted value.
   */
  public <T> T extractValue(final InfoElement<T> infoElement,
                            final FlexDataRecord dataRecord) {
    ValidationUtils.checkNull(infoElement);
    ValidationUtils.checkNull(dataRecord);
    // This unchecked cast relies on each map entry pairing an InfoElement<T> with an extractor
    // that returns T. For example, the country elements are paired with extractors returning
    // UnsignedInteger.
    final FlexDataRecordExtractor<T> extractor = (FlexDataRecordExtractor<T>) dataRecordExtractorsMap.get(infoElement);
    if (extractor != null) {
      return extractor.extract(dataRecord);
    }
    // An element outside the map raises an exception instead of yielding null, which keeps it
    // apart from an extractor that returned null.
    throw new IllegalArgumentException("Derived InfoElement with ID " + infoElement.getId() + " is not supported");
  }

  @Override
  public void setServices(final SiteResolver siteResolver,
                          final CountryLookup countryLookup,
                          final CustomApplicationResolver customApplicationResolver,
                          final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                          final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                          final PortAssignmentsManager portAssignmentsManager,
                          final Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                          final ApplicationProjectionFilter applicationProjectionFilter) {

    // viptelaDpiApplicationResolver and applicationProjectionFilter are not checked here and are
    // forwarded exactly as given.
    ValidationUtils.checkNull(siteResolver);
    ValidationUtils.checkNull(countryLookup);
    ValidationUtils.checkNull(customApplicationResolver);
    ValidationUtils.checkNull(portAssignmentsManager);
    ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
    ValidationUtils.checkNull(dynamicCustomApplicationResolver);

    // The site extractors receive only siteResolver, the country extractors only countryLookup,
    // and the application extractor the six application services. An extractor that implements
    // none of the three setter interfaces gets nothing.
    for (FlexDataRecordExtractor<?> dataRecordExtractor : dataRecordExtractorsMap.values()) {
      if (dataRecordExtractor instanceof SiteResolverServiceSetter) {
        ((SiteResolverServiceSetter) dataRecordExtractor).setServices(siteResolver);
      }

      if (dataRecordExtractor instanceof CountryLookupServiceSetter) {
        ((CountryLookupServiceSetter) dataRecordExtractor).setServices(countryLookup);
      }

      if (dataRecordExtractor instanceof CombinedApplicationKeyExtractorServiceSetter) {
        ((CombinedApplicationKeyExtractorServiceSetter) dataRecordExtractor).setServices(customApplicationResolver,
                viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager,
                combinedNbarIdIntToNameMap, applicationProjectionFilter);
      }
    }
  }

  /**
   * Resolves the source site name of a record through the resolver injected by setServices.
   */
  private static class SourceSiteExtractor implements FlexDataRecordExtractor<String>, SiteResolverServiceSetter {
    /** The site resolver, used for site indexing. */
    private transient SiteResolver siteResolver;

    @Override
    public String extract(final FlexDataRecord dataRecord) {
      ValidationUtils.checkNull(dataRecord);
      // Without a resolver, either because setServices was never called or because the transient
      // field is null after Java deserialization, this returns "Unknown" instead of failing.
      return siteResolver != null ? FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord) : "Unknown";
    }

    @Override
    public void setServices(SiteResolver siteResolver) {
      ValidationUtils.checkNull(siteResolver);
      this.siteResolver = siteResolver;
    }
  }

  /**
   * Resolves the destination site name of a record, mirroring SourceSiteExtractor.
   */
  private static class DestinationSiteExtractor implements FlexDataRecordExtractor<String>, SiteResolverServiceSetter {
    /** The site resolver, used for site indexing. */
    private transient SiteResolver siteResolver;

    @Override
    public String extract(final FlexDataRecord dataRecord) {
      ValidationUtils.checkNull(dataRecord);
      // Falls back to "Unknown" under the same conditions as the source site extractor.
      return siteResolver != null ? FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord) : "Unknown";
    }

    @Override
    public void setServices(SiteResolver siteResolver) {
      ValidationUtils.checkNull(siteResolver);
      this.siteResolver = siteResolver;
    }
  }

  /**
   * Maps the source IP of a record to an encoded country code.
   */
  private static class SourceCountryExtractor implements FlexDataRecordExtractor<UnsignedInteger>, CountryLookupServiceSetter {

    /** The country resolver, used for geo-ip indexing. */
    private transient CountryLookup countryLookup;

    @Override
    public UnsignedInteger extract(final FlexDataRecord dataRecord) {
      // The source address may be null. That case, like a missing lookup, yields UNKNOWN_COUNTRY
      // instead of a lookup call.
      final IpAddress srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord);
      final LiveActionCountry sourceCountry = countryLookup != null && srcIpAddress != null
          ? countryLookup.getCountryOrUnknown(srcIpAddress)
          : CountryLookup.UNKNOWN_COUNTRY;

      // The unknown country also passes through the encoding, so a value is always returned, never
      // null.
      return new UnsignedInteger(TypeConversionUtils.encodeCountryCode(sourceCountry.getCode()));
    }

    @Override
    public void setServices(CountryLookup countryLookup) {
      ValidationUtils.checkNull(countryLookup);
      this.countryLookup = countryLookup;
    }
  }

  /**
   * Maps the destination IP of a record to an encoded country code, mirroring
   * SourceCountryExtractor.
   */
  private static class DestinationCountryExtractor implements FlexDataRecordExtractor<UnsignedInteger>, CountryLookupServiceSetter {

    /** The country resolver, used for geo-ip indexing. */
    private transient CountryLookup countryLookup;

    @Override
    public UnsignedInteger extract(final FlexDataRecord dataRecord) {
      // A null destination address or a missing lookup yields UNKNOWN_COUNTRY.
      final IpAddress dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(dataRecord);
      final LiveActionCountry destinationCountry = countryLookup != null && dstIpAddress != null
          ? countryLookup.getCountryOrUnknown(dstIpAddress)
          : CountryLookup.UNKNOWN_COUNTRY;

      // Encodes the destination country's code the same way as the source country, including the
      // unknown case.
      return new UnsignedInteger(TypeConversionUtils.encodeCountryCode(destinationCountry.getCode()));
    }

    @Override
    public void setServices(CountryLookup countryLookup) {
      ValidationUtils.checkNull(countryLookup);
      this.countryLookup = countryLookup;
    }
  }

  /**
   * Derives the application name through its own helper. The helper field is final and not
   * transient, unlike the services held by the other extractors.
   */
  private static class CombinedApplicationNameExtractor implements FlexDataRecordExtractor<String>, CombinedApplicationKeyExtractorServiceSetter {

    /** The combined application extractor helper. */
    private final CombinedApplicationKeyExtractorHelper combinedApplicationKeyExtractorHelper
        = new CombinedApplicationKeyExtractorHelper();

    @Override
    public String extract(final FlexDataRecord dataRecord) {
      // Unlike the site and country extractors, this has no fallback when services are unset; the
      // result depends entirely on what the helper's extractor returns.
      final DerivedApplication derivedApplication = combinedApplicationKeyExtractorHelper.getExtractor().extract(dataRecord);
      return derivedApplication.getName();
    }

    @Override
    public void setServices(final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            final PortAssignmentsManager portAssignmentsManager,
                            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            final ApplicationProjectionFilter applicationProjectionFilter) {

      ValidationUtils.checkNull(customApplicationResolver);
      ValidationUtils.checkNull(portAssignmentsManager);
      ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
      ValidationUtils.checkNull(dynamicCustomApplicationResolver);

      // These are the same six services the outer setServices forwards. The two that are not
      // checked are passed through as given.
      combinedApplicationKeyExtractorHelper.setServices(customApplicationResolver, viptelaDpiApplicationResolver,
              dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
    }
  }

  /**
   * An extractor, used to extract extra info element/
   *
   * @param <T> The type of related information element.
   */
  private interface FlexDataRecordExtractor<T> extends Serializable {
    /**
     * Extracts T for a given {@link FlexDataRecord}.
     *
     * @param dataRecord The data record to scan.
     * @return The derived value, or {@code null} if not found.
     */
    T extract(FlexDataRecord dataRecord);

  }
}
