/*
 * Holds the polled BGP peer table stats for one device and turns the flat map from OID to value
 * into one BgpPeerStateEntry per peer. buildBgpPeerStateEntryImmutableMap groups OIDs under the
 * table's entry OID by the IPv4 address in their last four components. It fills a builder from the
 * identifier, connection state and remote address columns. It keeps only rows whose builder
 * succeeds, keyed by the entry's remote address. Equality and hashing use only the device serial,
 * and needsRefreshing always returns false.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.poller.domain.PollStats;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that handles all polling data for the BgpPeerTable stat of a device.
 */
public class BgpPeerTableDataObject extends DataObject {
  private static final Logger LOGGER = LogManager.getLogger();

  private static final Oid UPTIME_STAT_OID = new Oid(".91283");
  /**
   * Rows of the table sit under the table OID with 1 appended; OIDs outside this prefix are
   * ignored.
   */
  private static final Oid BGP_PEER_ENTRY_OID = SnmpValues.bgpPeerTable.getOid().append(1);

  /**
   * Zero-based position in the full OID of the component that holds the column number, i.e. its
   * tenth component.
   */
  public static final int BGP_PEER_TABLE_COL_INDEX = 9;

  public static final int BGP_PEER_TABLE_PEER_IDENTIFIER_COL_INDEX = 1;
  public static final int BGP_PEER_TABLE_CONNECTION_STATE_COL_INDEX = 2;
  /**
   * Column numbers read from the position above; each is matched in the switch below.
   */
  public static final int BGP_PEER_TABLE_PEER_REMOTE_ADDRESS_COL_INDEX = 7;

  public BgpPeerTableDataObject(DeviceInfo deviceInfo) {
    super(deviceInfo);
  }

  @Override
  public boolean needsRefreshing() {
    return false;
  }

  @Override
  public Type getType() {
    return Type.BGP_PEER_TABLE;
  }

  /**
   * True only when stats exist and hold exactly one key, the uptime OID, such as a poll that
   * returned uptime and no peer rows.
   */
  public boolean onlyContainsUpTimeStat() {
    return getStats() != null && getStats().size() == 1 && getStats().containsKey(UPTIME_STAT_OID);
  }

  @Override
  public int hashCode() {
    // Only the device serial counts, so two objects for the same device are equal whatever stats
    // they hold.
    return Objects.hash(getDeviceSerial());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BgpPeerTableDataObject)) {
      return false;
    }

    BgpPeerTableDataObject other = (BgpPeerTableDataObject) o;
    return Objects.equals(this.getDeviceSerial(), other.getDeviceSerial());
  }

  public static Map<IpAddress, BgpPeerStateEntry> buildBgpPeerStateEntryImmutableMap(BgpPeerTableDataObject data) {
    ValidationUtils.checkNull(data);

    PollStats pollStats = data.getStats();
    // Null or empty stats give an empty map.
    if (pollStats == null || pollStats.size() == 0) {
      return Collections.emptyMap();
    }

    // Keyed by the address taken from the OID's index. One key gets one OID per column, and all of
    // them add to the same builder.
    Map<Ipv4Address, BgpPeerStateEntry.Builder> bgpEntryBuilderMap = new HashMap<>();
    for (Oid oidKey : pollStats.keySet()) {
      if (!oidKey.startsWith(BGP_PEER_ENTRY_OID)) {
        continue;
      }

      int colIndex;
      Ipv4Address ipv4Address = null;
      // An OID with no component at the column position lands in the catch and is skipped.
      try {
        ipv4Address = getIpFromOid(oidKey);
        colIndex = oidKey.get(BGP_PEER_TABLE_COL_INDEX);
      } catch (IndexOutOfBoundsException e) {
        LOGGER.info("Skipping oid in bgpPeerTable pollStats that was missing the column " + (BGP_PEER_TABLE_COL_INDEX + 1) + "th index");
        continue;
      }
      // getIpFromOid returns null when the last four components do not parse as an address.
      if (ipv4Address == null) {
        LOGGER.warn("Skipping oid in bgpPeerTable pollStats that could not parse the peer remote address");
        continue;
      }

      // The first OID seen for a peer creates its builder and sets the device serial, so later
      // columns only add their own field.
      if (!bgpEntryBuilderMap.containsKey(ipv4Address)) {
        BgpPeerStateEntry.Builder builder = new BgpPeerStateEntry.Builder();
        builder.setDeviceSerial(data.getDeviceSerial());
        bgpEntryBuilderMap.put(ipv4Address, builder);
      }

      BgpPeerStateEntry.Builder builder = bgpEntryBuilderMap.get(ipv4Address);
      switch (colIndex) {
        case BGP_PEER_TABLE_PEER_IDENTIFIER_COL_INDEX:
          // A value that does not parse leaves the field unset, so build() later rejects the row.
          IpAddress peerIdentifier = StatMapUtil.parseIpv4Address(pollStats.get(oidKey));
          if (peerIdentifier != null) {
            builder.setPeerIdentifier(peerIdentifier);
          }
          break;
        case BGP_PEER_TABLE_CONNECTION_STATE_COL_INDEX:
          BgpConnectionState bgpConnectionState = StatMapUtil.parseBgpConnectionState(pollStats.get(oidKey));
          if (bgpConnectionState != null) {
            builder.setBgpConnectionState(bgpConnectionState);
          }
          break;
        case BGP_PEER_TABLE_PEER_REMOTE_ADDRESS_COL_INDEX:
          IpAddress peerRemoteAddress = StatMapUtil.parseIpv4Address(pollStats.get(oidKey));
          if (peerRemoteAddress != null) {
            builder.setPeerRemoteAddress(peerRemoteAddress);
          } else {
            LOGGER.info("Unable to get the peer remote address from the bgp peer table, falling back on IP parsed from the OID.");
            builder.setPeerRemoteAddress(ipv4Address);
          }
          break;
        // A row never given its identifier or state column stays incomplete and is dropped below.
        default:
          // Other columns are not used
      }
    }

    ImmutableMapBuilder<IpAddress, BgpPeerStateEntry> bgpPeerStateEntrySetBuilder = new ImmutableMapBuilder<>();
    // Rows whose builder still has a null field are logged and left out, not passed to callers.
    for (BgpPeerStateEntry.Builder builder : bgpEntryBuilderMap.values()) {
      try {
        BgpPeerStateEntry entry = builder.build();
        bgpPeerStateEntrySetBuilder.put(entry.getPeerRemoteAddress(), entry);
      } catch (IllegalArgumentException e) {
        LOGGER.warn("BgpPeerStateEntry contained some null fields. Excluding from this polling set");
      }
    }
    return bgpPeerStateEntrySetBuilder.freeze();
  }

  public static Ipv4Address getIpFromOid(Oid oid) {
    ValidationUtils.checkNull(oid);
    StringJoiner stringJoiner = new StringJoiner ( "." );
    try {
      stringJoiner.add(String.valueOf(oid.getLast(3)));
      stringJoiner.add(String.valueOf(oid.getLast(2)));
      stringJoiner.add(String.valueOf(oid.getLast(1)));
      stringJoiner.add(String.valueOf(oid.getLast(0)));
      return Ipv4Address.parse(stringJoiner.toString());
    } catch (ParseException e) {
      LOGGER.warn("Unable to parse trailing characters of oid: " + oid + " to an IPv4 address");
    }
    return null;

  }
}
