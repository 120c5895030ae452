/*
 * Selects flow records inside a half-open time window whose address on the side picked by flow
 * direction equals one IPv4 address. accept checks the time first and then reads the direction
 * through readFlowDirection. It compares the destination address for ingress flows and the source
 * address for egress flows. The filter holds no state beyond its three final fields.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

import java.util.Optional;

/**
 * A {@link Filter} that selects flows within a specific time range (start inclusive, end exclusive) whose
 * IPv4 destination address (ingress flows) or source address (egress flows) equals the given IP address.
 */
public class Ipv4SrcOrDstAddressDirectionTimeRangeFilter implements Filter {
    private final Ipv4Address ipAddr;
    private final long startTimeMillis;
    private final long endTimeMillis;

    public Ipv4SrcOrDstAddressDirectionTimeRangeFilter(Ipv4Address ipAddr, long startTimeMillis, long endTimeMillis) {
        ValidationUtils.checkNull(ipAddr);

        this.ipAddr = ipAddr;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {


        // Start is inclusive and end is exclusive: with start 1000 and end 2000, a record at 1000
        // passes and one at 2000 does not. If end is not above start, no record passes.
        if (flexDataRecord.getTimeMillis() >= startTimeMillis
                && flexDataRecord.getTimeMillis() < endTimeMillis) {

            Optional<NFDataDirection> direction = readFlowDirection(flexDataRecord);


            // A record is rejected if it has no direction, or any direction other than ingress or
            // egress, or no address of the needed kind.
            if (direction.isPresent()) {

                if (direction.get() == NFDataDirection.INGRESS) {
                    return UserLogonFilter.readIpv4DestAddress(flexDataRecord).map(ipAddr::equals).orElse(false);
                } else if (direction.get() == NFDataDirection.EGRESS) {
                    return UserLogonFilter.readIpv4SourceAddress(flexDataRecord).map(ipAddr::equals).orElse(false);
                } else {
                    return false;
                }

            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // nothing
    }

    @Override
    public boolean isValid() {
        return true;
    }

    private static Optional<NFDataDirection> readFlowDirection(FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);

        return Optional.ofNullable(DataRecordExtractors.FLOW_DIRECTION.extract(flexDataRecord.getDataRecord()));
    }
}
