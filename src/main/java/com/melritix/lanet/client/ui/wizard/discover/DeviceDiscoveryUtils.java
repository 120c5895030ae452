/*
 * Turns free-text address entries into IPv4 ranges and turns ranges into single addresses.
 * analyzeIpList splits the text into lines and parses each line as a range or a single address. It
 * packs the accepted ranges into one SiteIpRangesResource and collects rejected lines as errors.
 * getIndividualIpAddressList then walks the ranges of those resources and returns their IPv4
 * addresses as a sorted list. The private expandRange helper instead enumerates a range one octet
 * at a time over a shared byte array.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDiscoveryUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private static boolean isIpInCorrectFormat(String ip) {

        // do some basic verification on the IP provided
        try {
            Ipv4Address.parse(ip);
        } catch (ParseException ex) {
            LOGGER.warn("Incorrect IP format");
            return false;
        }

        return true;
    }

    private static int byteToInt(byte b) {
        // Java bytes are signed, so the mask recovers 0–255; for example (byte) 200 is -56, and
        // -56 & 0xFF gives 200.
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
                    // After the first pass the lower octets must restart at 0, not at the original
                    // start value.
                    startAddress[1] = 0;
                }
                return quad1List;
            case 2:
                ArrayList<Ipv4Address> quad2List = new ArrayList<Ipv4Address>();
                // iterate the quad 2 range
                endQuad2 = 0xFF;
                // The end's second octet is a real bound only while the first octets match;
                // otherwise the whole 0–255 span is walked.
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

    /**
     * Converts the parsed start and end to four-byte arrays through InetAddress and expands them
     * from the first octet. Any failure, including a null parse result, is logged and leaves the
     * returned list empty.
     */
    private static List<Ipv4Address> doRangeExpansion(String rangeString) {

        List<Ipv4Address> ipList = new ArrayList<Ipv4Address>();

        try {
            IpAddressRange addressPair = IpAddressRange.parse(IpAddressRange.ParseType.IPV4, rangeString);

            InetAddress start = InetAddress.getByName(addressPair.getValidStart().format());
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

    public static AddressEntryResults analyzeIpList(final String addressEntriesString) {

        // Splitting on runs of CR/LF means blank lines give no entries, except a possible leading
        // empty one, which the isEmpty check skips.
        String addressEntries[] = addressEntriesString.split("[\r\n]+");

        List<String> addressErrors = new ArrayList<String>();
        List<IpAddressRange> ipAddresses = new ArrayList<IpAddressRange>();

        for (String addressEntry : addressEntries) {
            addressEntry = addressEntry.trim();
            // Inner spaces are removed as well, so a line is parsed as if it had none.
            addressEntry = addressEntry.replace(" ", "");
            if (addressEntry.isEmpty()) {
                continue;
            }

            IpAddressRange ipRange = null;
            try {
                ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4, addressEntry);
                // A null result means the line is not range text; it is retried as a single
                // address and wrapped as a one-address range.
                if (ipRange == null) {
                    Ipv4Address ipv4Address = Ipv4Address.parse(addressEntry);
                    ipRange = IpAddressRange.newIpAddressInstance(ipv4Address);
                }

                if (ipRange != null) {
                    ipAddresses.add(ipRange);
                } else {
                    LOGGER.debug("invalid address entry [{}]", addressEntry);
                    addressErrors.add(addressEntry);
                }
            } catch (ParseException ex) {
                // A ParseException from either parse marks only this line as an error; the other
                // lines still go on.
                LOGGER.debug("invalid address entry [{}]", addressEntry);
                addressErrors.add(addressEntry);
            }
        }

        // Every accepted range goes into one resource, so the results hold exactly one
        // SiteIpRangesResource even when no line was accepted.
        SiteIpRangesResource.Builder builder = new SiteIpRangesResource.Builder();
        builder.setName("").setIpRanges(ipAddresses);

        List<SiteIpRangesResource> list = new ArrayList<SiteIpRangesResource>();
        try {
            list.add(builder.build());
        } catch (ParseException e) {
            // Only ranges given as text are parsed, and none are given here.
            throw new IllegalStateException(e);
        }

        AddressEntryResults results = new AddressEntryResults(list, addressErrors);

        return results;
    }

    public static List<Ipv4Address> getIndividualIpAddressList(
            final List<SiteIpRangesResource> siteIpRangeResources) {
        return getIndividualIpAddressList(siteIpRangeResources, false);
    }

    /**
     * Gathers each IPv4 address yielded by every range's iterator; other IpAddress types are
     * skipped. The list is then sorted by Ipv4Address.compareTo, and duplicates from overlapping
     * ranges are kept.
     */
    public static List<Ipv4Address> getIndividualIpAddressList(
            final List<SiteIpRangesResource> siteIpRangeResources,
            boolean ordered) {

        List<Ipv4Address> ipAddresses = new ArrayList<Ipv4Address>();
        for (SiteIpRangesResource siteIpRanges : siteIpRangeResources) {
            List<IpAddressRange> ipRanges = siteIpRanges.getIpRanges();
            for (IpAddressRange ipRange : ipRanges) {
                for (Iterator<IpAddress> iterator = ipRange.iterator(); iterator.hasNext(); ) {

                    IpAddress next = iterator.next();
                    if (next instanceof Ipv4Address) {
                        ipAddresses.add((Ipv4Address) next);
                    }
                }
            }
        }

        Collections.sort(ipAddresses, new Comparator<Ipv4Address>() {
            @Override
            public int compare(Ipv4Address o1, Ipv4Address o2) {
                return o1.compareTo(o2);
            }
        });
        return ipAddresses;
    }
}
