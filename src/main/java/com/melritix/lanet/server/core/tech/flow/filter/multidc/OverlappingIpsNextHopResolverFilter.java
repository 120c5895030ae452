/*
 * Decides, record by record, whether a flow record passes a destination-site check that treats
 * overlapping addresses specially. accept reads the destination address and rejects it unless it
 * falls in one of the destination site's ranges. If that address is listed as overlapping, singly
 * or by range, the record passes only when its next hop is one of the given WAN addresses.
 * Non-overlapping destinations inside the site pass unconditionally.
 */
package com.melritix.lanet.server.core.tech.flow.filter.multidc;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OverlappingIpsNextHopResolverFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Single overlapping addresses, checked by hash lookup before the range scan.
     */
    private final Set<IpAddress> overlappingIps;

    /**
     * Overlapping ranges scanned in order; the first range that contains the destination settles
     * the match.
     */
    private final List<IpAddressRange> overlappingIpRanges;

    /**
     * Next-hop addresses that let an overlapping destination through; any other next hop rejects
     * it.
     */
    private final Set<Ipv4Address> wanIpsToMatch;

    /**
     * Ranges the destination must fall in; if this set is empty, accept rejects every record.
     */
    private final Set<IpAddressRange> dstSiteIpMappings;

    private final String dstSiteName;

    private static final InfoElement<Ipv4Address> DST_ADDR = SnmpInfoElements.IPV4_DST_ADDR;

    private static final InfoElement<Ipv4Address> NEXT_HOP = SnmpInfoElements.IPV4_NEXT_HOP;

    private static final InfoElement<UnsignedByte> DIRECTION = SnmpInfoElements.DIRECTION;

    /**
     * NetFlow v9 records use their own element definitions, so the v9 variants are resolved once
     * here and chosen per record by template version.
     */
    private static final InfoElement<Ipv4Address> DST_ADDR_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, DST_ADDR);

    private static final InfoElement<Ipv4Address> NEXT_HOP_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, NEXT_HOP);

    private static final InfoElement<UnsignedByte> DIRECTION_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, DIRECTION);

    /**
     * Each collection is copied, so later changes to the caller's sets do not alter the filter; a
     * null collection argument fails here with an exception rather than later in accept.
     */
    public OverlappingIpsNextHopResolverFilter(Set<IpAddress> overlappingIps, Set<IpAddressRange> overlappingIpRanges, Set<Ipv4Address> wanIpsToMatch, Set<IpAddressRange> dstSiteIpMappings, String dstSiteName) {
        this.overlappingIps = new HashSet<>(overlappingIps);
        this.overlappingIpRanges = new ArrayList<>(overlappingIpRanges);
        this.wanIpsToMatch = new HashSet<>(wanIpsToMatch);
        this.dstSiteIpMappings = new HashSet<>(dstSiteIpMappings);
        this.dstSiteName = dstSiteName;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        try {
            Template template = flexDataRecord.getTemplate();
            InfoElement<Ipv4Address> dstAddressElement = DST_ADDR;
            InfoElement<Ipv4Address> nextHopElement = NEXT_HOP;

            // Records of any other version keep the generic elements chosen above.
            if (FlowVersion.NETFLOW_V9.equals(template.getFlowVersion())) {
                dstAddressElement = DST_ADDR_V9;
                nextHopElement = NEXT_HOP_V9;
            }

            // A record without a destination cannot be placed in a site, so it is rejected.
            Ipv4Address dstAddress = flexDataRecord.readFieldValueOrNull(dstAddressElement);
            if (dstAddress == null) {
                return false;
            }

            // Linear scan over the site ranges; a single containing range is enough.
            boolean isWithinDstIpMappings = false;
            for (IpAddressRange range : dstSiteIpMappings) {
                if (range.contains(dstAddress)) {
                    isWithinDstIpMappings = true;
                    break;
                }
            }

            if (!isWithinDstIpMappings) {
                return false;
            }

            // An exact address hit skips the range loop; the ranges are tried only on a miss.
            boolean isOverlapping = overlappingIps.contains(dstAddress);
            if (!isOverlapping) {
                for (IpAddressRange overlappingIpAddrRange : overlappingIpRanges) {
                    if (overlappingIpAddrRange.contains(dstAddress)) {
                        isOverlapping = true;
                        break;
                    }
                }
            }

            if (isOverlapping) {
                Ipv4Address nextHopAddr = flexDataRecord.readFieldValueOrNull(nextHopElement);
                if (nextHopAddr != null && nextHopAddr.getValue() != 0) {
                    return wanIpsToMatch.contains(nextHopAddr);
                } else {
                    LOGGER.warn("No next-hop ip: " + nextHopAddr + " for overlapping dst ip: " + dstAddress);
                    return false;
                }
            }else {
                // destination is not overlapping: accept the record
                return true;
            }
        } catch (InvalidDataException ex) {
            // Unreadable field data is logged with its stack trace and the record is dropped
            // rather than passed.
            LOGGER.error("", ex);
            return false;
        }
    }

    @Override
    public boolean isValid() {
        // No configuration state is checked, so the filter always reports itself valid.
        return true;
    }

    /**
     * Country data plays no part in this filter, so the lookup is ignored.
     */
    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
    }

}
