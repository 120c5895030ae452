/*
 * Builds one device's routing-neighbor report from SNMP records held in a FlowStore, covering the
 * window from end minus the poll interval up to end. getData runs the EIGRP, OSPF and IS-IS
 * queries in that order, and each query streams that device's records, turns each record into a
 * neighbor DTO and gathers the DTOs in a HashMap keyed by the DTO itself, so records whose DTOs
 * are equal collapse into one entry. A record that fails to parse is logged and skipped, and it
 * sets that protocol's error flag. getData copies all three flags into the result only after every
 * query has finished.
 */
package com.melritix.lanet.server.core.tech.routing;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborSystemType;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborTypeUsage;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDeviceDto;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;

public class RoutingNeighborTableSetupQueryTask {
  private static final Logger LOGGER = LogManager.getLogger();
  private static final String POLLING_TYPE = "Basic Polling";

  private final DeviceSerial deviceSerial;
  private final ConfigModel configModel;
  private final DeviceInfo deviceInfo;
  private final String deviceName;
  private final HierarchyMonitorModel hierarchyModel;
  /**
   * Only the query methods below set these flags, and they only ever set them to true, so a second
   * getData call on the same task still reports errors from the first call.
   */
  private boolean hasOspfError = false;
  private boolean hasEigrpError = false;
  private boolean hasIsisError = false;

  private final FlowStore snmpStore;

  private final long end;
  private final long start;

  /**
   * Only deviceSerial and deviceName are null-checked; a null deviceInfo or hierarchyModel shows
   * up later as a per-record failure inside the query loops.
   */
  public RoutingNeighborTableSetupQueryTask(DeviceSerial deviceSerial, String deviceName, ConfigModel configModel, DeviceInfo deviceInfo, HierarchyMonitorModel hierarchyModel, FlowStore snmpStore, long queryEndTime, long pollInterval) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(deviceName);

    this.deviceSerial = deviceSerial;
    this.deviceName = deviceName;
    this.configModel = configModel;
    this.deviceInfo = deviceInfo;
    this.hierarchyModel = hierarchyModel;
    this.snmpStore = snmpStore;
    this.end = queryEndTime;
    // The window ends at queryEndTime and reaches back one poll interval, e.g. an end of 600000
    // and an interval of 300000 give a start of 300000, in whatever unit the store uses.
    this.start = end - pollInterval;
  }

  /**
   * Exceptions from opening a query or advancing its iterator are not caught by the per-record
   * handlers, so they leave this method and no partial DTO is returned.
   */
  public RoutingDeviceDto getData() throws DataAccessException {
    RoutingDeviceDto deviceDto = new RoutingDeviceDto(deviceSerial);
    deviceDto.setDeviceName(deviceName);

    /*
     * EIGRP Neighbors
     */
    deviceDto.setEIGRPNeighbors(this.queryEigrpNeighborsSnmpStore());

    /*
     * OSPF Neighbors
     */
    deviceDto.setOSPFNeighbors(this.queryOspfNeighborsSnmpStore());

    /*
     * ISIS Neighbors
     */
    deviceDto.setISISNeighbors(this.queryIsisNeighborsSnmpStore());

    // The flags are read here, after all three queries have run, because each query sets its flag
    // as a side effect rather than returning it.
    deviceDto.setOspfPollError(hasOspfError);
    deviceDto.setEigrpPollError(hasEigrpError);
    deviceDto.setIsisPollError(hasIsisError);

    return deviceDto;
  }

  private List<ISISRoutingNeighborDto> queryIsisNeighborsSnmpStore() {
    // Putting a DTO that equals one already stored keeps the existing key but replaces the value,
    // so the later record's DTO wins.
    Map<ISISRoutingNeighborDto, ISISRoutingNeighborDto> dtos = new HashMap<>();
    // try-with-resources closes the iterator even when hasNext throws; only failures inside the
    // inner try count as per-record errors.
    try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryIsisData(snmpStore, Arrays.asList(deviceSerial), start, end)) {
      while (recordIterator.hasNext()) {
        try {
          DataRecord record = recordIterator.next();

          // A field that is absent or cannot be read as the expected type throws here, and the
          // catch below turns that into the IS-IS error flag.
          int adjNeighborType = (int) record.readFieldValue(SnmpInfoElements.ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE);
          int adjState = (int) record.readFieldValue(SnmpInfoElements.ISIS_ADJ_STATE);
          long adjHoldTimer = record.readFieldValue(SnmpInfoElements.ISIS_ADJ_HOLD_TIMER).longValue();
          long adjLastUpTime = record.readFieldValue(SnmpInfoElements.ISIS_IS_ADJ_LAST_UP_TIME).longValue();
          String neighborSystemId = record.readFieldValue(SnmpInfoElements.ISIS_IS_NEIGHBOR_SYSTEM_ID);
          int adjUsage = (int) record.readFieldValue(SnmpInfoElements.ISIS_IS_ADJ_USAGE);
          String neighborAddress = record.readFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS);
          int addressType = (int)record.readFieldValue(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE);

          // The address type chooses how parseIp reads the raw address string.
          String neighborIp = parseIp(neighborAddress, addressType);

          String hostDeviceIp = deviceInfo.getAddress().format();
          // IS-IS neighbors are reported with an empty interface name; the interface lookup on the
          // next line has no effect on the DTO.
          String hostInterface = "";
          hierarchyModel.getInterfacesForRouter(deviceSerial);

          // The neighbor's identity string is the serial, then the IS-IS short name, then the
          // neighbor IP, so two records for the same neighbor in the window produce the same
          // identity.
          ISISRoutingNeighborDto dto = new ISISRoutingNeighborDto(deviceSerial, hostDeviceIp, deviceSerial.getSerialString() + RoutingProtocol.IS_IS.getShortDisplayName() + neighborIp, record.getTimeMillis());

          dto.setHostDeviceName(deviceInfo.getHostName());
          dto.setNeighborAddress(neighborIp);
          dto.setInterfaceName(hostInterface);

          ISISNeighborState state = ISISNeighborState.getEnumForValue(adjState);
          dto.setNeighborState(state);
          ISISNeighborTypeUsage usage = ISISNeighborTypeUsage.getEnumForValue(adjUsage);
          dto.setNeighborUsage(usage);
          ISISNeighborSystemType type = ISISNeighborSystemType.getEnumForValue(adjNeighborType);
          dto.setNeighborType(type);
          dto.setHoldTimer(adjHoldTimer);
          // The stored last-up value is wrapped as SNMP4J TimeTicks, which count hundredths of a
          // second.
          dto.setLastUpdate(new TimeTicks(adjLastUpTime));

          dto.setSystemId(neighborSystemId);

          dtos.put(dto, dto);

        } catch (Exception e) {
          hasIsisError = true;
          LOGGER.error("Unable to parse data record", e);
        }
      }
    }

    // The list order follows HashMap iteration, not the order of the records.
    return new ArrayList<>(dtos.values());
  }

  private List<OSPFRoutingNeighborDto> queryOspfNeighborsSnmpStore() {
    Map<OSPFRoutingNeighborDto, OSPFRoutingNeighborDto> dtos = new HashMap<>();
    try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryOspfData(snmpStore, Arrays.asList(deviceSerial), start, end)) {
      while (recordIterator.hasNext()) {
        try {
          DataRecord record = recordIterator.next();

          String neighborAddress = record.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS);
          String routerId = record.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID);
          int nbrState = (int)record.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_STATE);

          // Unlike the IS-IS and EIGRP paths, the OSPF address goes straight to IpAddress.parse
          // without an address type or hex fallback, so an unparsable value makes the record fail.
          String neighborIp = IpAddress.parse(neighborAddress).format();
          String hostDeviceIp = deviceInfo.getAddress().format();
          String hostInterface = "";
          hierarchyModel.getInterfacesForRouter(deviceSerial);
          // The identity string combines the serial, the OSPF short name, the neighbor router id
          // and the host IP, so the neighbor's interface address plays no part in it.
          OSPFRoutingNeighborDto dto = new OSPFRoutingNeighborDto(deviceSerial, hostDeviceIp, deviceSerial.getSerialString() + RoutingProtocol.OSPF.getShortDisplayName() + routerId + hostDeviceIp, record.getTimeMillis());

          dto.setInterfaceName(hostInterface);
          dto.setHostDeviceName(deviceInfo.getHostName());
          dto.setNeighborAddress(neighborIp);
          dto.setNeighborRouterId(routerId);

          OSPFNeighborState state = OSPFNeighborState.getEnumForValue(nbrState);
          dto.setNeighborState(state);

          dtos.put(dto, dto);

        } catch (Exception e) {
          // Marks OSPF as failed but keeps looping, so the neighbors from the other records are
          // still returned.
          hasOspfError = true;
          LOGGER.error("Unable to parse data record", e);
        }
      }
    }

    return new ArrayList<>(dtos.values());
  }

  private List<EIGRPRoutingNeighborDto> queryEigrpNeighborsSnmpStore() {
    Map<EIGRPRoutingNeighborDto, EIGRPRoutingNeighborDto> dtos = new HashMap<>();
    try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryEigrpData(snmpStore, Arrays.asList(deviceSerial), start, end)) {
      while (recordIterator.hasNext()) {
        try {
          DataRecord record = recordIterator.next();

          String neighborAddress = record.readFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS);
          int neighborIfIndex = (int)record.readFieldValue(SnmpInfoElements.EIGRP_PEER_INTERFACE_INDEX);
          int addressType = (int)record.readFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS_TYPE);
          int holdTime = record.readFieldValue(SnmpInfoElements.EIGRP_HOLD_TIME).intValue();
          String upTime = record.readFieldValue(SnmpInfoElements.EIGRP_UP_TIME);
          int srtt = record.readFieldValue(SnmpInfoElements.EIGRP_SMOOTH_ROUND_TRIP_TIME).intValue();
          int rto = record.readFieldValue(SnmpInfoElements.EIGRP_RETRANSMISSION_TIME_OUT).intValue();
          int qCount = record.readFieldValue(SnmpInfoElements.EIGRP_PACKETS_ENQUEUED).intValue();

          // Resolves the local interface name and its IP from the peer's interface index; both
          // come back empty when the router has no interface with that index.
          Pair<String, String> neighborInterfaceInfo = getNeighborInterfaceInfo(neighborIfIndex);
          String hostInterface = neighborInterfaceInfo.getFirst();
          String hostDeviceIp = neighborInterfaceInfo.getSecond();

          EIGRPRoutingNeighborDto dto = new EIGRPRoutingNeighborDto(deviceSerial, hostDeviceIp, deviceSerial.getSerialString() + RoutingProtocol.EIGRP.getShortDisplayName() + neighborIfIndex + hostDeviceIp, record.getTimeMillis());

          dto.setInterfaceName(hostInterface);
          dto.setHostDeviceName(deviceInfo.getHostName());
          dto.setNeighborAddress(parseIp(neighborAddress, addressType));
          dto.setHoldTime(holdTime);
          dto.setUpTime(upTime);
          dto.setSrtt(srtt);
          dto.setRto(rto);
          dto.setqCount(qCount);

          dtos.put(dto, dto);

        } catch (Exception e) {
          hasEigrpError = true;
          LOGGER.error("Unable to parse data record", e);
        }
      }
    }

    return new ArrayList<>(dtos.values());
  }

  /**
   * Address type 1 is read as IPv4 and 2 as IPv6, matching the InetAddressType values ipv4(1) and
   * ipv6(2); any other type returns the trimmed input unchanged. A null input throws on trim, and
   * the calling loop counts that as a record failure.
   */
  private String parseIp(String hexIpValue, int addressType) {
    hexIpValue = hexIpValue.trim();
    if (addressType == 1) {
      try {
        return Ipv4Address.parse(hexIpValue).format();
      } catch (ParseException e) {
        try {
          OctetString os = OctetString.fromHexString(hexIpValue, ':');
          return new Ipv4Address(os.getValue()).format();
        } catch (Exception ex) {
          LOGGER.error("Unable to parse ip as v4: " + hexIpValue, ex);
          return hexIpValue;
        }
      }
    } else if (addressType == 2) {
      try {
        // The IPv6 branch has no hex fallback, so a value that does not parse is logged and
        // returned as-is.
        return IpAddress.parse(hexIpValue).format();
      } catch (ParseException ex) {
        LOGGER.error("Unable to parse ip as v6: " + hexIpValue, ex);
        return hexIpValue;
      }
    } else {
      return hexIpValue;
    }
  }

  /**
   * Scans the router's interfaces in order and stops at the first one whose ifIndex string equals
   * the decimal form of the index, so 7 matches "7" but not "07". The result is ("", "") when
   * nothing matches.
   */
  private Pair<String, String> getNeighborInterfaceInfo(int neighborIfIndex) {
    String hostInterface;
    String hostDeviceIp = "";
    hostInterface = "";
    List<InterfaceMonitorModel> ifcs = hierarchyModel.getInterfacesForRouter(deviceSerial);
    for (InterfaceMonitorModel mdl : ifcs) {
      if (mdl.getIfIndexString().equals(String.valueOf(neighborIfIndex))) {
        hostInterface = mdl.getName();
        hostDeviceIp = mdl.getIpAddressString();
        break;
      }
    }

    return new ImmutablePair<>(hostInterface, hostDeviceIp);
  }

}
