/*
 * Builds, once in the constructor, a filter over flow records from the addresses a user was logged
 * on from, taken from two sources: the user-id manager's address history for a security id and a
 * list of pxGrid sessions. Each source yields triples of address, start seconds and end seconds,
 * and each triple becomes one address filter. These filters are wrapped in an AnyMatchFilter, and
 * accept delegates to it. The data direction decides which address field the pxGrid filters look
 * at. Static helpers read a record's source or destination IPv4 address, combined with the AVC
 * client or server address element.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkEmptyCollection;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class UserLogonFilter implements Filter {

  /**
   * Combines the standard source IPv4 extractor with the AVC client address extractor through
   * firstSuccessful.
   */
  private static final Extractor<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS_EXTRACTOR =
      Extractor.firstSuccessful(
          DataRecordExtractors.SOURCE_IPV4_ADDRESS,
          DataRecordExtractors.extractInfoElement(SnmpInfoElementsV9.AVC_IPV4_CLIENT_ADDRESS));

  private static final Extractor<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS_EXTRACTOR =
      Extractor.firstSuccessful(
          DataRecordExtractors.DEST_IPV4_ADDRESS,
          DataRecordExtractors.extractInfoElement(SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS));

  /**
   * Combined filter built in the constructor; it is the only state and the target of every accept
   * call.
   */
  private final Filter userFilter;

  /**
   * @param securityId security id used for search NetFlow that contain this securityId
   * @param startTimeMillis required to see if a ip address were associated with the securityId during this period
   * @param endTimeMillis required to match a securityId with an ip address
   * @param userIdManager to check if a particular ip address were associated with the securityId
   * @param pxGridUserCacheList to check if a particular ip address were associated with the securityId
   * @param dataDirectionMatchType when dataDirectionMatchType is INGRESS userFilter is match to ipDestAdd, when EGRESS to ipSrcAdd, otherwise to either
   * @throws IllegalArgumentException if userIdManager is null,<br/>
   *                                  if dataDirectionMatchType is null
   */
  public UserLogonFilter(String securityId, long startTimeMillis, long endTimeMillis, UserIdManager userIdManager,
                         List<PxGridSessionInfoDto> pxGridUserCacheList, NFDataDirectionMatchType dataDirectionMatchType) {
    // Both arguments are checked up front; securityId and pxGridUserCacheList may be null or
    // empty, and then their part is skipped.
    checkAllNull(userIdManager, dataDirectionMatchType);

    final List<Filter> filters = new ArrayList<>();

    // Addresses from the user-id manager always go through toFilter, so they keep their time
    // window whatever the data direction.
    if (securityId != null && !securityId.isEmpty()) {
      filters.addAll(userIdManager.queryAddressesBySecurityId(securityId, startTimeMillis, endTimeMillis).stream().map(this::toFilter).collect(Collectors.toList()));
    }

    if (pxGridUserCacheList != null && !pxGridUserCacheList.isEmpty()) {
      // Session times are cut to whole seconds so that both sources share the triple format, which
      // toFilter scales back to milliseconds.
      final Set<ImmutableTriple<Ipv4Address, Long, Long>> ipAddressesSession = convertToIpAddressSessionSet(pxGridUserCacheList, endTimeMillis);

      // INGRESS matches the session address as destination and EGRESS as source; those two filter
      // kinds match on address only and ignore the session window, while any other direction keeps
      // the window through toFilter.
      if (dataDirectionMatchType == NFDataDirectionMatchType.INGRESS) {
        filters.addAll(ipAddressesSession.stream().map(this::toDstFilter).collect(Collectors.toList()));
      } else if (dataDirectionMatchType == NFDataDirectionMatchType.EGRESS) {
        filters.addAll(ipAddressesSession.stream().map(this::toSrcFilter).collect(Collectors.toList()));
      } else {
        filters.addAll(ipAddressesSession.stream().map(this::toFilter).collect(Collectors.toList()));
      }
    }

    userFilter = new AnyMatchFilter(filters);
  }

  /**
   * Turns each session with a parseable IPv4 address into a triple of address, start and end in
   * epoch seconds; a session with a null end is closed at the query's endTimeMillis. For example,
   * endTimeMillis 12345 gives an end of 12 seconds, which toFilter later turns into 12000 ms. The
   * list must be non-empty and every start time non-null. Collecting into a set keeps one copy of
   * triples that compare equal.
   */
  private Set<ImmutableTriple<Ipv4Address, Long, Long>> convertToIpAddressSessionSet(List<PxGridSessionInfoDto> pxGridUserCacheList, long endTimeMillis) {
    checkEmptyCollection(pxGridUserCacheList);
    final Set<ImmutableTriple<Ipv4Address, Long, Long>> ipAddressesSession = new HashSet<>();

    pxGridUserCacheList.forEach(pxGridSessionInfoDto -> {
      // An address that does not parse as IPv4 comes back as null here, and the session is dropped
      // without error.
      Ipv4Address ipv4Address = Ipv4Address.tryParse(pxGridSessionInfoDto.getIpAddress());
      if (ipv4Address != null) {
        ImmutableTriple<Ipv4Address, Long, Long> immutableTripleEntry = ImmutableTriple.makeTriple(ipv4Address
            , pxGridSessionInfoDto.getStartTime().toEpochMilli() / 1000
            , pxGridSessionInfoDto.getEndTime() != null ? pxGridSessionInfoDto.getEndTime().toEpochMilli() / 1000 : endTimeMillis / 1000);
        ipAddressesSession.add(immutableTripleEntry);
      }
    });
    return ipAddressesSession;
  }

  /**
   * Delegates to the combined filter, where all address and time matching happens.
   */
  @Override
  public boolean accept(FlexDataRecord flexDataRecord) {
    return userFilter.accept(flexDataRecord);
  }

  /**
   * Country data plays no part in this filter, so the lookup is ignored.
   */
  @Override
  public void setCountryLookup(CountryLookup countryLookup) {
    // Do nothing
  }

  /**
   * Always valid, even when no addresses were found and the combined filter holds no sub-filters.
   */
  @Override
  public boolean isValid() {
    return true;
  }

  /**
   * Returns empty when the extractor yields nothing for the record's source address; a null record
   * is rejected by checkNull first.
   */
  protected static Optional<Ipv4Address> readIpv4SourceAddress(FlexDataRecord flexDataRecord) {
    checkNull(flexDataRecord);

    return Optional.ofNullable(SOURCE_IPV4_ADDRESS_EXTRACTOR.extract(flexDataRecord.getDataRecord()));
  }

  /**
   * Same as readIpv4SourceAddress, but for the destination, combined with the AVC server address
   * element.
   */
  protected static Optional<Ipv4Address> readIpv4DestAddress(FlexDataRecord flexDataRecord) {
    checkNull(flexDataRecord);

    return Optional.ofNullable(DEST_IPV4_ADDRESS_EXTRACTOR.extract(flexDataRecord.getDataRecord()));
  }

  /**
   * Triples carry seconds, so both bounds are multiplied by 1000: the triple (a, 12, 30) gives a
   * filter on a from 12000 to 30000 ms.
   */
  private Ipv4AddressTimeRangeFilter toFilter(ImmutableTriple<Ipv4Address, Long, Long> addrTriple) {
    checkNull(addrTriple);

    return new Ipv4AddressTimeRangeFilter(addrTriple.getFirst(), addrTriple.getSecond() * 1000, addrTriple.getThird() * 1000);
  }

  private Ipv4SrcOrDstAddressDirectionTimeRangeFilter toSrcOrDstFilter(ImmutableTriple<Ipv4Address, Long, Long> addrTriple) {
    checkNull(addrTriple);

    return new Ipv4SrcOrDstAddressDirectionTimeRangeFilter(addrTriple.getFirst(), addrTriple.getSecond() * 1000, addrTriple.getThird() * 1000);
  }

  private Ipv4SourceAddressRangeFilter toSrcFilter(ImmutableTriple<Ipv4Address, Long, Long> addrTriple) {
    checkNull(addrTriple);

    return new Ipv4SourceAddressRangeFilter(IpAddressRange.newIpAddressInstance(addrTriple.getFirst()));
  }

  private Ipv4DestAddressRangeFilter toDstFilter(ImmutableTriple<Ipv4Address, Long, Long> addrTriple) {
    checkNull(addrTriple);

    return new Ipv4DestAddressRangeFilter(IpAddressRange.newIpAddressInstance(addrTriple.getFirst()));
  }
}
