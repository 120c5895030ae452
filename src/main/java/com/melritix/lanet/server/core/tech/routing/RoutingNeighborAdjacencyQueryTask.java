/*
 * Builds the historical list of routing neighbors for one device over a time window from SNMP
 * neighbor records in a flow store. queryAllNeighbors streams the device's records between start
 * and end. It sorts each record into IS-IS, OSPF or EIGRP by which info elements it carries,
 * normalizes the neighbor address with parseIp, and remembers a record time per address. It then
 * turns every remembered address into a protocol-specific neighbor DTO, and getData wraps the list
 * in the device neighbors DTO.
 */
package com.melritix.lanet.server.core.tech.routing;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDeviceNeighborsDto;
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

/**
 * Holds one query's inputs and is used by calling getData; each call repeats the full store query,
 * since nothing is cached between calls.
 */
public class RoutingNeighborAdjacencyQueryTask {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerial deviceSerial;
    private final DeviceInfo deviceInfo;
    private final String deviceName;
    /**
     * start and end bound the records returned by SnmpStoreQueryUtil.queryAllNeighbors; this class
     * passes them through without checking their order.
     */
    private final long start;
    private final long end;
    /**
     * Despite the name it is a FlowStore, handed straight to the SNMP query helper.
     */
    private final FlowStore snmpStore;

    public RoutingNeighborAdjacencyQueryTask(DeviceSerial deviceSerial,
                                             String deviceName,
                                             FlowStore snmpStore,
                                             DeviceInfo deviceInfo,
                                             long start,
                                             long end
    ) {

        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.deviceInfo = deviceInfo;
        this.start = start;
        this.end = end;
        this.snmpStore = snmpStore;
    }

    public RoutingHistoricalDeviceNeighborsDto getData() throws DataAccessException {

        List<RoutingNeighborDto> allDtos = queryAllNeighbors();

        // Only the neighbor list is filled; the other three constructor arguments are always null
        // here.
        RoutingHistoricalDeviceNeighborsDto deviceDto = new RoutingHistoricalDeviceNeighborsDto(allDtos, null, null, null);

        return deviceDto;
    }

    private List<RoutingNeighborDto> queryAllNeighbors() {

        List<RoutingNeighborDto> dtos = new ArrayList<>();

        // These element lists decide the protocol of a record. Because the checks below are an
        // else-if chain, a record matching IS-IS is never also counted as OSPF or EIGRP.
        List<InfoElementId> isisInfoElementIds = Arrays.asList(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(),
                                                               SnmpInfoElements.ISIS_IP_ADDRESS_TYPE.getId());
        List<InfoElementId> ospfInfoElementIds = Arrays.asList(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId());
        List<InfoElementId> eigrpInfoElementIds = Arrays.asList(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId(),
                                                                SnmpInfoElements.EIGRP_PEER_ADDRESS_TYPE.getId());

        // Each map is keyed by the formatted neighbor address, so repeated records for one
        // neighbor collapse into a single entry. The value is the time of the last such record
        // seen in iteration order.
        Map<String, Long> isisNeighborAddresses = new HashMap<>();
        Map<String, Long> ospfNeighborAddresses = new HashMap<>();
        Map<String, Long> eigrpNeighborAddresses = new HashMap<>();

        // try-with-resources closes the iterator even if building the maps throws; the query is
        // limited to this one device serial.
        try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryAllNeighbors(snmpStore,
                                                                                                Arrays.asList(deviceSerial),
                                                                                                start,
                                                                                                end)) {
            while (recordIterator.hasNext()) {

                // Any exception while reading or parsing one record is logged and that record
                // skipped, so one bad record does not abort the whole query.
                try {

                    DataRecord record = recordIterator.next();

                    if (record.hasAnyInfoElementIds(isisInfoElementIds)) {

                        String neighborAddress = record.readFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS);
                        int addressType = record.readFieldValue(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE);
                        isisNeighborAddresses.put(parseIp(neighborAddress, addressType), record.getTimeMillis());
                    }

                    else if (record.hasAnyInfoElementIds(ospfInfoElementIds)) {

                        String neighborAddress = record.readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS);
                        // OSPF records carry no address type element, so the address is always
                        // parsed with type 1, the IPv4 path.
                        ospfNeighborAddresses.put(parseIp(neighborAddress, 1), record.getTimeMillis());
                    }

                    else if (record.hasAnyInfoElementIds(eigrpInfoElementIds)) {

                        String neighborAddress = record.readFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS);
                        int addressType = record.readFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS_TYPE);
                        eigrpNeighborAddresses.put(parseIp(neighborAddress, addressType), record.getTimeMillis());
                    }

                } catch (Exception e) {
                    LOGGER.error("Unable to parse data record", e);
                }
            }
        }

        // HashMap key order is unspecified, so DTO order within a protocol is not stable;
        // protocols are appended IS-IS first, then OSPF, then EIGRP.
        for (String neighbor : isisNeighborAddresses.keySet()) {

            ISISRoutingNeighborDto dto = new ISISRoutingNeighborDto(deviceSerial,
                                                                    deviceInfo.getSystemName(),
                                                                    deviceSerial.getSerialString() +
                                                                    RoutingProtocol.IS_IS.getShortDisplayName() +
                                                                    neighbor,
                                                                    isisNeighborAddresses.get(neighbor));
            dto.setHostDeviceName(deviceInfo.getHostName());
            dto.setNeighborAddress(neighbor);
            // Interface name is always empty, as nothing in the neighbor records read above
            // supplies it.
            dto.setInterfaceName("");
            dtos.add(dto);
        }

        for (String neighbor : ospfNeighborAddresses.keySet()) {

            OSPFRoutingNeighborDto dto = new OSPFRoutingNeighborDto(deviceSerial,
                                                                    deviceInfo.getSystemName(),
                                                                    deviceSerial.getSerialString() +
                                                                    RoutingProtocol.OSPF.getShortDisplayName() +
                                                                    neighbor,
                                                                    ospfNeighborAddresses.get(neighbor));
            dto.setHostDeviceName(deviceInfo.getHostName());
            dto.setNeighborAddress(neighbor);
            dto.setInterfaceName("");
            dtos.add(dto);
        }

        for (String neighbor : eigrpNeighborAddresses.keySet()) {

            EIGRPRoutingNeighborDto dto = new EIGRPRoutingNeighborDto(deviceSerial,
                                                                    deviceInfo.getSystemName(),
                                                                    deviceSerial.getSerialString() +
                                                                    RoutingProtocol.EIGRP.getShortDisplayName() +
                                                                    neighbor,
                                                                    eigrpNeighborAddresses.get(neighbor));
            dto.setHostDeviceName(deviceInfo.getHostName());
            dto.setNeighborAddress(neighbor);
            dto.setInterfaceName("");
            dtos.add(dto);
        }

        return dtos;
    }

    // addressType 1 is parsed as IPv4 (dotted or ':'-separated hex), 2 as IPv6; anything else is returned as is
    private String parseIp(String hexIpValue, int addressType) {
        // A null value throws here; inside queryAllNeighbors that is caught by the per-record
        // handler and the record is dropped.
        hexIpValue = hexIpValue.trim();
        // The int is widened to double, so this test matches exactly addressType 1.
        if (addressType == 1.0) {
            try {
                // Dotted text is tried first. On ParseException the value is read as ':'-separated
                // hex octets, so "0a:00:00:01" becomes the bytes 10, 0, 0, 1 and is formatted as
                // an IPv4 address.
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
        }
        else if (addressType == 2.0) {
            try {
                // IPv6 has no hex fallback; a value IpAddress.parse rejects is logged and kept as
                // trimmed text.
                return IpAddress.parse(hexIpValue).format();
            } catch (ParseException ex) {
                LOGGER.error("Unable to parse ip as v6: " + hexIpValue, ex);
                return hexIpValue;
            }
        }
        // The result is the trimmed value, not the original, so surrounding whitespace never
        // reaches a map key.
        return hexIpValue;
    }
}
