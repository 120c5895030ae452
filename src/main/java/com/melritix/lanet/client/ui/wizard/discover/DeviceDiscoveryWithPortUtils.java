/*
 * Parses text in which each line is an IPv4 address or range with an optional ':port' suffix, and
 * yields a set of address–port pairs plus a list of rejected lines. analyzeIpList reads the port
 * first and then tries the rest as a single address. Otherwise it expands the rest as a range
 * through doRangeExpansion and the recursive expandRange walk, and gives each expanded address the
 * line's port. Lines with a bad port or unparsable address text go to the error list.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDiscoveryWithPortUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private static int byteToInt(byte b) {
        return b & 0xFF;
    }

    private static String byteArrayToIPString(byte[] b) {
        return byteToInt(b[0]) + "." + byteToInt(b[1]) + "." + byteToInt(b[2]) + "." + byteToInt(b[3]);
    }

    private static List<Ipv4Address> expandRange(IpAddressRange range, byte[] startAddress, byte[] endAddress, int quadNumber) {

        int endQuad2;
        int endQuad3;
        switch (quadNumber) {
            case 1:
                ArrayList<Ipv4Address> quad1List = new ArrayList<Ipv4Address>();
                // iterate the quad 1 range

                for (int i = byteToInt(startAddress[0]); i <= byteToInt(endAddress[0]); i++) {
                    startAddress[0] = (byte) i;
                    quad1List.addAll(expandRange(range, startAddress, endAddress, 2));
                    startAddress[1] = 0;
                }
                return quad1List;
            case 2:
                ArrayList<Ipv4Address> quad2List = new ArrayList<Ipv4Address>();
                // iterate the quad 2 range
                endQuad2 = 0xFF;
                if (startAddress[0] == endAddress[0]) {
                    endQuad2 = byteToInt(endAddress[1]);
                }

                for (int i = byteToInt(startAddress[1]); i <= endQuad2; i++) {
                    startAddress[1] = (byte) i;
                    quad2List.addAll(expandRange(range, startAddress, endAddress, 3));
                    startAddress[2] = 0;
                }
                return quad2List;
            case 3:
                ArrayList<Ipv4Address> quad3List = new ArrayList<Ipv4Address>();
                // iterate the quad 3 range
                endQuad3 = 0xFF;
                if (startAddress[0] == endAddress[0] && startAddress[1] == endAddress[1]) {
                    endQuad3 = byteToInt(endAddress[2]);
                }

                for (int i = byteToInt(startAddress[2]); i <= endQuad3; i++) {
                    startAddress[2] = (byte) i;

                    quad3List.addAll(expandRange(range, startAddress, endAddress, 4));
                    startAddress[3] = 0;
                }

                return quad3List;
            case 4:
                ArrayList<Ipv4Address> quad4List = new ArrayList<Ipv4Address>();
                // iterate the quad 4 range

                for (int i = byteToInt(startAddress[3]); i <= 0xFF; i++) {
                    startAddress[3] = (byte) i;

                    Ipv4Address address = new Ipv4Address(byteArrayToIPString(startAddress));
                    if (range.isValueInRange(address)) {
                        quad4List.add(address);
                    }
                }

                return quad4List;
            default:
                return null;
        }
    }

    private static List<Ipv4Address> doRangeExpansion(String rangeString) {

        List<Ipv4Address> ipList = new ArrayList<Ipv4Address>();

        try {
            IpAddressRange addressPair = IpAddressRange.parse(IpAddressRange.ParseType.IPV4, rangeString);

            // Expansion starts from getStart() here. A failure is logged and gives an empty list,
            // so that line adds no pairs and no error entry.
            InetAddress start = InetAddress.getByName(addressPair.getStart().format());
            InetAddress end = InetAddress.getByName(addressPair.getEnd().format());

            byte[] startAddress = start.getAddress();
            byte[] endAddress = end.getAddress();

            ipList.addAll(expandRange(addressPair, startAddress, endAddress, 1));

        } catch (Exception ex) {

            LOGGER.error("error expanding range", ex);

        }

        return ipList;
    }

    private static boolean isValidRange(String addressRangeEntry) {
        try {
            IpAddressRange.parse(IpAddressRange.ParseType.IPV4, addressRangeEntry);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public static AddressEntryResultsWithPort analyzeIpList(final String addressEntriesString) {

        String addressEntries[] = addressEntriesString.split("[\r\n]+");

        List<String> addressErrors = new ArrayList<String>();
        // This is a set of pairs, so duplicate detection follows the pair type's equals and
        // hashCode.
        Set<Pair<Ipv4Address, Integer>> ipAddresses = new HashSet<Pair<Ipv4Address, Integer>>();

        for (String addressEntry : addressEntries) {
            addressEntry = addressEntry.trim();
            addressEntry = addressEntry.replace(" ", "");
            if (addressEntry.isEmpty()) {
                continue;
            }

            Ipv4Address ipv4Address = null;

            // first parse out the port from the addressEntry
            int port;
            try {
                port = parsePort(addressEntry);
            } catch (NumberFormatException ex) {
                LOGGER.debug("invalid port in address entry [{}]", addressEntry);
                addressErrors.add(addressEntry);
                continue;
            }

            // Only a colon after the first character counts as the port separator, matching
            // parsePort, and the address text ends at the first colon.
            if (addressEntry.indexOf(":") > 0) {
                addressEntry = addressEntry.substring(0, addressEntry.indexOf(":"));
            }

            try {

                ipv4Address = Ipv4Address.parse(addressEntry);
            } catch (ParseException ex) {
                // not a single address; checked as a range below
            }

            // Lines without a suffix carry port -1 in their pairs.
            if (ipv4Address != null) {
                ipAddresses.add(new ImmutablePair<Ipv4Address, Integer>(ipv4Address, port));
            } else if (isValidRange(addressEntry)) {
                // Every address in the range is paired with the same port.
                List<Ipv4Address> expandedRangeList = doRangeExpansion(addressEntry);
                for (Ipv4Address expandedIp : expandedRangeList) {
                    ipAddresses.add(new ImmutablePair<Ipv4Address, Integer>(expandedIp, port));
                }
            } else {
                LOGGER.debug("invalid address entry [{}]", addressEntry);
                addressErrors.add(addressEntry);
            }
        }

        AddressEntryResultsWithPort results = new AddressEntryResultsWithPort(ipAddresses, addressErrors);

        return results;
    }


    private static int parsePort(String ipAddress) {
        int port = -1;

        int colonIndex = ipAddress.indexOf(':');
        if (colonIndex > 0) {
            port = Integer.parseInt(ipAddress.substring(colonIndex + 1, ipAddress.length()));
        }

        return port;
    }
}
