/*
 * Holds template filters shared by several alert identifiers as static constants; the private
 * constructor stops instantiation, so callers use the fields directly.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.commons.core.tech.flow.filter.OrTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.Arrays;

/**
 * Container for filters re-used in multiple places
 */
public class SharedTemplateFilters {

    private SharedTemplateFilters() {}

    /**
     * Wraps three RequiredInfoElementIdsFilter instances in an OrTemplateFilter, one for each id:
     * source TOS, destination TOS and IPv6 traffic class.
     */
    public static final TemplateFilter DSCP_REQUIRED_FILTER = new OrTemplateFilter(
            new RequiredInfoElementIdsFilter(SnmpInfoElements.SRC_TOS.getId()),
            new RequiredInfoElementIdsFilter(SnmpInfoElements.DST_TOS.getId()),
            new RequiredInfoElementIdsFilter(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())
    );

    /**
     * A single filter built from a list of three ids: IPv4 source address, IPv4 destination
     * address and protocol.
     */
    public static final TemplateFilter FIVE_TUPLE_REQUIRED_FILTER = new RequiredInfoElementIdsFilter(
            Arrays.asList(
                    SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                    SnmpInfoElements.IPV4_DST_ADDR.getId(),
                    SnmpInfoElements.PROTOCOL.getId()
            )
    );

}
