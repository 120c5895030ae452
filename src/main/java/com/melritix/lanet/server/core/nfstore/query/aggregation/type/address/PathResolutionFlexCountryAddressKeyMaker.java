/*
 * Builds path-resolution aggregation keys that hold the path fields filled by
 * PathResolutionFlexKeyMakerDataRecordBuilder plus an encoded country for either the source or the
 * destination address. The constructor picks a list of address element ids by whether the element
 * to read is the IPv4 source or the IPv4 destination id. It also precomputes NetFlow v9 forms of
 * that list and of the helper's required path ids. isSupported chooses the IPFIX or v9 sets from
 * the record's template flow version and demands every required path id plus at least one address
 * id. Each extractor reuses one builder: it copies a country value the record already carries, or
 * looks one up from the record's address, and on a build failure it clears the builder and returns
 * null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexCountryAddressKeyMaker extends FlexCountryAddressKeyMaker implements PathResolutionFlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();
  private static final InfoElement<Ipv4Address> IPV4_DST_ADDR_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_DST_ADDR);
  private static final InfoElement<Ipv4Address> IPV4_SRC_ADDR_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_SRC_ADDR);
  /**
   * Source-side address ids (IPv4, IPv6, AVC client, and an extra source address element);
   * isSupported needs any one of them, not all.
   */
  private static final ImmutableList<InfoElementId> SOURCE_ADDRESS_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(
      SnmpInfoElements.IPV4_SRC_ADDR.getId(),
      SnmpInfoElements.IPV6_SRC_ADDR.getId(),
      SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId(),
      SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId()
  );
  /**
   * Destination counterparts of the source list, in the same order.
   */
  private static final ImmutableList<InfoElementId> DEST_ADDRESS_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(
      SnmpInfoElements.IPV4_DST_ADDR.getId(),
      SnmpInfoElements.IPV6_DST_ADDR.getId(),
      SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId(),
      SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId()
  );

  /**
   * Path ids that the shared helper writes into every key, so isSupported requires a record to
   * carry all of them.
   */
  private final ImmutableSet<InfoElementId> requiredInfoElementIds = CollectionUtils.toImmutableSet(PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds());
  /**
   * The same ids in NetFlow v9 numbering, used for records whose template is not IPFIX.
   */
  private final ImmutableSet<InfoElementId> v9RequiredInfoElementIds = requiredInfoElementIds.stream()
      .map(infoElementId -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId))
      .collect(ImmutableCollectors.toImmutableSet());

  private final ImmutableList<InfoElementId> readInfoElementIds;
  private final ImmutableList<InfoElementId> v9ReadInfoElementIds;

  public PathResolutionFlexCountryAddressKeyMaker(final InfoElementId infoElementIdToRead, final InfoElement<UnsignedInteger> infoElementToWrite,
                                                  final Template keyTemplate) {
    super(infoElementIdToRead, infoElementToWrite, keyTemplate);

    // Only the IPv4 source or destination id is accepted, and any other id fails construction, so
    // readInfoElementIds is always set once an instance exists.
    if (infoElementIdToRead.equals(SnmpInfoElements.IPV4_SRC_ADDR.getId())) {
      readInfoElementIds = SOURCE_ADDRESS_INFO_ELEMENT_IDS;
    } else if (infoElementIdToRead.equals(SnmpInfoElements.IPV4_DST_ADDR.getId())) {
      readInfoElementIds = DEST_ADDRESS_INFO_ELEMENT_IDS;
    } else {
      throw new RuntimeException("unsupported infoElementIdToRead: " + infoElementIdToRead);
    }
    // v9 forms of the chosen address list, kept in step with readInfoElementIds for the non-IPFIX
    // branch of isSupported.
    v9ReadInfoElementIds = readInfoElementIds.stream()
        .map(infoElementId -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId))
        .collect(ImmutableCollectors.toImmutableList());
  }

  @Override
  public PathResolutionFlexCountryAddressKeyMaker makeNew() {
    // Yields an independent instance with the same read and write elements and key template.
    return new PathResolutionFlexCountryAddressKeyMaker(countryInfoElementIdToRead, countryInfoElementToWrite, getKeyTemplate());
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // Empty because the address check is any-of rather than all-of and cannot be written as a
    // fixed set, so the real checks live in isSupported.
    return CollectionUtils.emptyImmutableSet();
  }

  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    // Any flow version other than IPFIX is checked against the v9 sets.
    if (FlowVersion.IPFIX.equals(flexDataRecord.getTemplate().getFlowVersion())) {
      return flexDataRecord.hasInfoElementIds(requiredInfoElementIds) && flexDataRecord.hasAnyInfoElementIds(readInfoElementIds);
    } else {
      return flexDataRecord.hasInfoElementIds(v9RequiredInfoElementIds) && flexDataRecord.hasAnyInfoElementIds(v9ReadInfoElementIds);
    }
  }

  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    // One builder is made per extractor and shared by every call of the returned lambda, so it
    // carries state between records; that is why each failure path clears it.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(getKeyTemplate(), getKeyTemplateMap());
    return dataRecord -> {
      // When the record already holds the output country element, its stored value is copied
      // through unchanged and no address lookup is done.
      if (dataRecord.hasInfoElementId(countryInfoElementIdToWrite)) {
        // the country information is already encoded in this dataRecord
        try {
          // at first, we need to populate all the requiredIds in the template
          PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

          final Object object = dataRecord.readFieldValue(countryInfoElementToWrite);
          dataRecordBuilder.addFieldValue(countryInfoElementIdToWrite, object);

          return dataRecordBuilder.build();
        } catch (final InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
          LOGGER.error("unable to build dataRecord", e);
          // Clearing drops the fields added so far so the next record starts from an empty
          // builder, and null tells the caller that no key was made.
          dataRecordBuilder.clear();
          return null;
        }
      } else {
        try {
          // at first, we need to populate all the requiredIds in the template
          PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

          // The constructor accepts only the IPv4 source and destination ids, and these two
          // branches match those ids.
          LiveActionCountry country = null;
          if (SnmpInfoElements.IPV4_DST_ADDR.getId().equals(countryInfoElementIdToRead)) {
            // The extractor runs on the underlying data record rather than the flex wrapper.
            final IpAddress address = DataRecordExtractors.DEST_IP_ADDRESS.extract(dataRecord.getDataRecord());
            country = countryLookup.getCountryOrUnknown(address);
          } else if (SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(countryInfoElementIdToRead)) {
            final IpAddress address = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(dataRecord.getDataRecord());
            country = countryLookup.getCountryOrUnknown(address);
          }

          // The country code is packed by CountryCodeEncoder into the unsigned integer type that
          // the write element holds.
          dataRecordBuilder.addFieldValue(countryInfoElementIdToWrite, new UnsignedInteger(CountryCodeEncoder.encode(country.getCode())));

          return dataRecordBuilder.build();
        } catch (final InvalidDataException e) {
          LOGGER.error("unable to build dataRecord", e);
          dataRecordBuilder.clear();
          return null;
        }
      }
    };
  }

}
