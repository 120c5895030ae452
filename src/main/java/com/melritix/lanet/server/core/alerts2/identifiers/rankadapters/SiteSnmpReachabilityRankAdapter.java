/*
 * Rank adapter for site SNMP reachability alerts. It keys router data objects from poll data
 * results by device serial, through the shared SNMP extractor, under the id registered for its
 * type.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.SiteSnmpReachabilityRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;

public class SiteSnmpReachabilityRankAdapter extends SnmpRankAdapter<SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.SITE_SNMP_REACHABILITY;
    /**
     * Resolved while the class loads, so a type with no entry in RankAdapterIds makes this class
     * fail to initialize.
     */
    private static final UUID RANK_ADAPTER_ID = RankAdapterIds.getIdForRankAdapterType(TYPE);

    public SiteSnmpReachabilityRankAdapter() {
        super(TYPE, AlertSourceType.POLL_DATA_OBJECT, RANK_ADAPTER_ID, deviceSerialAndInterfaceNameExtractor);
    }

}
