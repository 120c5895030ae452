package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.request.LanIpParams;
import com.melritix.lanet.commons.remote.request.LanJobType;
import com.melritix.lanet.commons.remote.request.LanMacParams;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.remote.request.LanRequestParams;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractLanJobRequestTest {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Implementations execute the request and return its result. E lets the caller choose the
     * type, but runJobs casts each result to LanJobListResult, so every job type used there must
     * produce one or the cast throws ClassCastException.
     */
    public abstract <E extends LanJobResult> E getLanJobResult(LanRequest request);

    /**
     * Each step waits for getLanJobResult to return before the next request is built. The jobs
     * therefore run one after another in the order written, and an exception from any job ends the
     * run.
     */
    public void runJobs() throws ParseException {
        IpAddress ipAddress = IpAddress.parse("30.30.10.5");
        // The same empty list is passed to every request, so no request here names a device
        // serial.
        List<DeviceSerial> deviceSerials = Collections.emptyList();

        // These three are reused by every step and overwritten by the next one. A step's request
        // and result are gone once the next step starts, apart from the lists held in the named
        // locals.
        LanRequestParams params;
        LanRequest<?> request;
        LanJobListResult<?> jobResult;

        // resolve IP to MAC address
        params = new LanIpParams(ipAddress);
        // The requester name is the runtime class name, so it shows the concrete subclass, not
        // this abstract class. The cast to LanIpParams always succeeds because params was just
        // built as one, and it gives the request its parameter type.
        request = new LanRequest<>(getClass().getName(),  LanJobType.RESOLVE_IP_TO_MAC_ADDRESS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        // This cast is unchecked, so elements are only checked when the loops read them, where a
        // non-MAC element would raise ClassCastException. The list is kept and drives both MAC
        // loops below.
        List<MacAddress> macAddresses = (List<MacAddress>) jobResult.getResultsList();
        LOGGER.debug("*******************************************");
        LOGGER.debug("Resolving " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " to MAC addresses:");
        for (MacAddress macAddress : macAddresses) {
            LOGGER.debug(macAddress.format(MacAddress.Format.DASH));
        }
        LOGGER.debug("*******************************************");

        // One RESOLVE_MAC_TO_IP_ADDRESS request is sent per MAC found, so three MACs mean three
        // requests. With no MACs, only the separators are logged.
        for (MacAddress macAddress : macAddresses) {
            // resolve MAC to IP address
            LOGGER.debug("Resolving " + macAddress.format(MacAddress.Format.DASH) + " to IP addresses:");
            params = new LanMacParams(macAddress);
            request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_MAC_TO_IP_ADDRESS, deviceSerials, (LanMacParams) params);
            jobResult = (LanJobListResult<?>) getLanJobResult(request);

            List<IpAddress> ipAddresses = (List<IpAddress>) jobResult.getResultsList();
            for (IpAddress ipAddress2 : ipAddresses) {
                LOGGER.debug(ipAddress2.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
            }
        }
        LOGGER.debug("*******************************************");

        // The header is logged once. Each MAC is then logged, followed by its paths, which go
        // through log4j's Object overload and so appear in their string form.
        LOGGER.debug("Getting MAC address forwarding entries for " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ":");
        for (MacAddress macAddress : macAddresses) {
            // get MAC address forwarding paths
            params = new LanMacParams(macAddress);
            request = new LanRequest<>(getClass().getName(), LanJobType.GET_MAC_FORWARDING_PATHS, deviceSerials, (LanMacParams) params);
            jobResult = (LanJobListResult<?>) getLanJobResult(request);

            List<MacForwardingPath> paths = (List<MacForwardingPath>) jobResult.getResultsList();
            LOGGER.debug("MAC Address: " + macAddress.format(MacAddress.Format.DASH));
            for (MacForwardingPath path : paths) {
                LOGGER.debug(path);
            }
        }
        LOGGER.debug("*******************************************");

        // resolve IP address to interfaces
        LOGGER.debug("Resolving " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " to interfaces:");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_PORTS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        // ipAddressPorts and ipAddressMappings are declared once here and reassigned for each
        // later address.
        List<IpMacPortResult> ipAddressPorts = (List<IpMacPortResult>) jobResult.getResultsList();
        for (IpMacPortResult interfaceId : ipAddressPorts) {
            LOGGER.debug(interfaceId);
        }
        LOGGER.debug("*******************************************");

        // get IP address mapping
        LOGGER.debug("Getting IP address mapping entries for " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ":");
        // A fresh LanIpParams is built even though the address is unchanged, so each request gets
        // its own params object.
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_MAC_MAPPINGS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        List<FullIpToMacMappingEntry> ipAddressMappings = (List<FullIpToMacMappingEntry>) jobResult.getResultsList();
        for (FullIpToMacMappingEntry mappingEntry : ipAddressMappings) {
            LOGGER.debug(mappingEntry);
        }
        LOGGER.debug("*******************************************");

        // resolve IP address to interfaces
        ipAddress = IpAddress.parse("192.168.21.1");
        // From here the same ports-then-mappings pair repeats for each newly parsed address, and
        // only the parse and the logged address change.
        LOGGER.debug("Resolving " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " to interfaces:");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_PORTS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        ipAddressPorts = (List<IpMacPortResult>) jobResult.getResultsList();
        for (IpMacPortResult interfaceId : ipAddressPorts) {
            LOGGER.debug(interfaceId);
        }
        LOGGER.debug("*******************************************");

        // get IP address mapping
        LOGGER.debug("Getting IP address mapping entries for " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ":");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_MAC_MAPPINGS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        ipAddressMappings = (List<FullIpToMacMappingEntry>) jobResult.getResultsList();
        for (FullIpToMacMappingEntry mappingEntry : ipAddressMappings) {
            LOGGER.debug(mappingEntry);
        }
        LOGGER.debug("*******************************************");

        // resolve IP address to interfaces
        ipAddress = IpAddress.parse("30.30.10.254");
        LOGGER.debug("Resolving " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " to interfaces:");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_PORTS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        ipAddressPorts = (List<IpMacPortResult>) jobResult.getResultsList();
        for (IpMacPortResult interfaceId : ipAddressPorts) {
            LOGGER.debug(interfaceId);
        }
        LOGGER.debug("*******************************************");

        // get IP address mapping
        LOGGER.debug("Getting IP address mapping entries for " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ":");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_MAC_MAPPINGS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        ipAddressMappings = (List<FullIpToMacMappingEntry>) jobResult.getResultsList();
        for (FullIpToMacMappingEntry mappingEntry : ipAddressMappings) {
            LOGGER.debug(mappingEntry);
        }
        LOGGER.debug("*******************************************");

        // resolve IP address to interfaces
        ipAddress = IpAddress.parse("30.30.30.100");
        LOGGER.debug("Resolving " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " to interfaces:");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_PORTS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        ipAddressPorts = (List<IpMacPortResult>) jobResult.getResultsList();
        for (IpMacPortResult interfaceId : ipAddressPorts) {
            LOGGER.debug(interfaceId);
        }
        LOGGER.debug("*******************************************");

        // get IP address mapping
        LOGGER.debug("Getting IP address mapping entries for " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ":");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_MAC_MAPPINGS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        ipAddressMappings = (List<FullIpToMacMappingEntry>) jobResult.getResultsList();
        for (FullIpToMacMappingEntry mappingEntry : ipAddressMappings) {
            LOGGER.debug(mappingEntry);
        }
        LOGGER.debug("*******************************************");

        // resolve IP address to interfaces
        ipAddress = IpAddress.parse("172.16.67.135");
        // The last address gets only the ports job. No mapping job follows, and the method ends
        // after this separator.
        LOGGER.debug("Resolving " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " to interfaces:");
        params = new LanIpParams(ipAddress);
        request = new LanRequest<>(getClass().getName(), LanJobType.RESOLVE_IP_ADDRESS_TO_PORTS, deviceSerials, (LanIpParams) params);
        jobResult = (LanJobListResult<?>) getLanJobResult(request);

        ipAddressPorts = (List<IpMacPortResult>) jobResult.getResultsList();
        for (IpMacPortResult interfaceId : ipAddressPorts) {
            LOGGER.debug(interfaceId);
        }
        LOGGER.debug("*******************************************");
    }
}
