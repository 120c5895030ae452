/*
 * Holds the raw SNMP table entries that describe how one interface is connected, tagged with the
 * InterfaceConnectionDataSource they came from. The constructor is private, so every instance
 * comes from one of five static factories. Each factory fixes the data source, checks the entries
 * that source needs and passes null for the ones it does not use. The constructor keeps the CDP
 * list non-null, and equals relies on that; everything is read back through plain getters.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CdpCacheTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpEtherChannelTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpProtocolConfigTableEntry;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class RawInterfaceInfoConnection implements Serializable {

  /**
   * Set by every factory. It tells which of the nullable table entries below carry data for this
   * connection.
   */
  private final InterfaceConnectionDataSource ifConnectionDataSource;
  /**
   * Never null: a null argument becomes an empty list, so a PAGP or LACP instance without CDP data
   * holds an empty list.
   */
  private final List<CdpCacheTableEntry> cdpCacheTableEntries;
  private final PagpEtherChannelTableEntry pagpEtherChannelTableEntry;
  private final PagpProtocolConfigTableEntry pagpProtocolConfigTableEntry;
  private final Dot3AdAggPortTableEntry dot3AdAggPortTableEntry;

  private RawInterfaceInfoConnection(InterfaceConnectionDataSource ifConnectionDataSource, List<CdpCacheTableEntry> cdpCacheTableEntries,
                                     PagpEtherChannelTableEntry pagpEtherChannelTableEntry, PagpProtocolConfigTableEntry pagpProtocolConfigTableEntry,
                                     Dot3AdAggPortTableEntry dot3AdAggPortTableEntry) {

    // The source must be present because equals calls equals on it directly rather than through a
    // null-safe helper.
    ValidationUtils.checkNull(ifConnectionDataSource);

    this.ifConnectionDataSource = ifConnectionDataSource;
    // Non-null input goes through CollectionUtils.toImmutableList; null becomes
    // Collections.emptyList(), which is also unmodifiable.
    this.cdpCacheTableEntries = (cdpCacheTableEntries != null) ? CollectionUtils.toImmutableList(cdpCacheTableEntries) : Collections.emptyList();
    this.pagpEtherChannelTableEntry = pagpEtherChannelTableEntry;
    this.pagpProtocolConfigTableEntry = pagpProtocolConfigTableEntry;
    this.dot3AdAggPortTableEntry = dot3AdAggPortTableEntry;
  }

  public static RawInterfaceInfoConnection newCdpConnectionInstance(List<CdpCacheTableEntry> cdpCacheTableEntries) {
    // A CDP connection needs at least one cache entry, so the list goes to checkEmptyCollection
    // before any instance is built.
    ValidationUtils.checkEmptyCollection(cdpCacheTableEntries);

    return new RawInterfaceInfoConnection(
        InterfaceConnectionDataSource.CDP, cdpCacheTableEntries,
        null, null, null);
  }

  /**
   * Both arguments are required here, unlike the LACP factory where the CDP entry may be null.
   */
  public static RawInterfaceInfoConnection newStaticPortChannelInstance(CdpCacheTableEntry cdpCacheTableEntry, PagpEtherChannelTableEntry pagpEtherChannelTableEntry) {
    ValidationUtils.checkNull(cdpCacheTableEntry);

    // pagp ether channel table entry must have non null value for static port channel
    ValidationUtils.checkNull(pagpEtherChannelTableEntry);

    // The single CDP entry is wrapped in a one-element list; the PAGP protocol config and LACP
    // entries stay null.
    return new RawInterfaceInfoConnection(
        InterfaceConnectionDataSource.STATIC, Collections.singletonList(cdpCacheTableEntry),
        pagpEtherChannelTableEntry, null, null);
  }

  public static RawInterfaceInfoConnection newPagpPortChannelInstance(
      List<CdpCacheTableEntry> cdpCacheTableEntries, PagpEtherChannelTableEntry pagpEtherChannelTableEntry,
      PagpProtocolConfigTableEntry pagpProtocolConfigTableEntry) {

    // pagp ether channel table entry must have non null value for pagp port channel
    ValidationUtils.checkNull(pagpEtherChannelTableEntry);

    // pagp protocol config entry must have non null value for pagp port channel
    ValidationUtils.checkNull(pagpProtocolConfigTableEntry);

    // Unlike the CDP factory, the CDP list is not checked here; a null list ends up as an empty
    // list in the constructor.
    return new RawInterfaceInfoConnection(
        InterfaceConnectionDataSource.PAGP, cdpCacheTableEntries,
        pagpEtherChannelTableEntry, pagpProtocolConfigTableEntry, null);
  }

  public static RawInterfaceInfoConnection newLacpPortChannelInstance(Dot3AdAggPortTableEntry dot3AdAggPortTableEntry,
                                                                      CdpCacheTableEntry cdpCacheTableEntry) {

    // LACP aggregator port table entry must have non null value for lacp port channel
    ValidationUtils.checkNull(dot3AdAggPortTableEntry);

    // A missing CDP entry is passed on as a null list rather than a list holding null, so
    // getCdpCacheTableEntries() returns an empty list.
    return new RawInterfaceInfoConnection(
        InterfaceConnectionDataSource.LACP, cdpCacheTableEntry != null ? Collections.singletonList(cdpCacheTableEntry) : null,
        null, null, dot3AdAggPortTableEntry);
  }

  /**
   * Same entries as newLacpPortChannelInstance, but the CDP entry is required and the source is
   * LACP_WITH_CDP, so the source alone shows whether CDP data is present.
   */
  public static RawInterfaceInfoConnection newLacpWithCdpPortChannelInstance(
      Dot3AdAggPortTableEntry dot3AdAggPortTableEntry, CdpCacheTableEntry cdpCacheTableEntry) {

    // LACP aggregator port table entry must have non null value for lacp port channel
    ValidationUtils.checkNull(dot3AdAggPortTableEntry);
    ValidationUtils.checkNull(cdpCacheTableEntry);

    return new RawInterfaceInfoConnection(
        InterfaceConnectionDataSource.LACP_WITH_CDP, Collections.singletonList(cdpCacheTableEntry),
        null, null, dot3AdAggPortTableEntry);
  }

  public InterfaceConnectionDataSource getIfConnectionDataSource() {
    return ifConnectionDataSource;
  }

  public List<CdpCacheTableEntry> getCdpCacheTableEntries() {
    return cdpCacheTableEntries;
  }

  public PagpEtherChannelTableEntry getPagpEtherChannelTableEntry() {
    return pagpEtherChannelTableEntry;
  }

  public PagpProtocolConfigTableEntry getPagpProtocolConfigTableEntry() {
    return pagpProtocolConfigTableEntry;
  }

  public Dot3AdAggPortTableEntry getDot3AdAggPortTableEntry() {
    return dot3AdAggPortTableEntry;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // Comparing getClass means an instance of a subclass never equals a plain
    // RawInterfaceInfoConnection, even with the same fields.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }

    RawInterfaceInfoConnection other = (RawInterfaceInfoConnection) obj;
    // The source and the CDP list are compared with equals directly because the constructor keeps
    // both set. The three table entries may be null and go through Objects.equals.
    return (getIfConnectionDataSource().equals(other.getIfConnectionDataSource())) &&
        (getCdpCacheTableEntries().equals(other.getCdpCacheTableEntries())) &&
        (Objects.equals(getPagpEtherChannelTableEntry(), other.getPagpEtherChannelTableEntry())) &&
        (Objects.equals(getPagpProtocolConfigTableEntry(), other.getPagpProtocolConfigTableEntry())) &&
        (Objects.equals(getDot3AdAggPortTableEntry(), other.getDot3AdAggPortTableEntry()));
  }

  @Override
  public int hashCode() {
    // Seed 3 and multiplier 59 fold the five fields in order. After the first field the hash is
    // 177 plus the source's hash, and any int overflow simply wraps.
    int hash = 3;
    hash = (59 * hash) + Objects.hashCode(ifConnectionDataSource);
    hash = (59 * hash) + Objects.hashCode(cdpCacheTableEntries);
    hash = (59 * hash) + Objects.hashCode(pagpEtherChannelTableEntry);
    hash = (59 * hash) + Objects.hashCode(pagpProtocolConfigTableEntry);
    hash = (59 * hash) + Objects.hashCode(dot3AdAggPortTableEntry);

    return hash;
  }

  @Override
  public String toString() {
    // Every field is printed, including unused table entries, which show as null.
    return (getClass().getSimpleName() + "[ifConnectionDataSource=" + getIfConnectionDataSource() +
        ", cdpCacheTableEntries=" + getCdpCacheTableEntries() +
        ", pagpEtherChannelTableEntry=" + getPagpEtherChannelTableEntry() +
        ", pagpProtocolConfigTableEntry=" + getPagpProtocolConfigTableEntry() +
        ", dot3AdAggPortTableEntry=" + getDot3AdAggPortTableEntry() + "]");
  }
}
