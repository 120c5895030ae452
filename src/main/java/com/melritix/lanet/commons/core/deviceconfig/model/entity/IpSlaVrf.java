package com.melritix.lanet.commons.core.deviceconfig.model.entity;

/**
 * Base for IP SLA operations that can run inside a VRF. The vrf is stored as given and may be
 * null for the global routing table; subclasses return a new instance from setVrf.
 */
public abstract class IpSlaVrf extends IpSla {

    protected final String vrf;

    protected IpSlaVrf(String id,
                       String sourceAddress,
                       String destAddress,
                       FilterType filterType,
                       Integer hoursOfStatsKept,
                       Integer distOfStatsKept,
                       Integer statsDistInterval,
                       Integer livesKept,
                       Integer bucketsKept,
                       Integer frequency,
                       Integer timeout,
                       Integer threshold,
                       Integer enhancedHistoryInterval,
                       Integer enhancedHistoryBucket,
                       Integer tos,
                       String tag,
                       String owner,
                       String vrf) {
        super(id, sourceAddress, destAddress, filterType, hoursOfStatsKept, distOfStatsKept, statsDistInterval,
                livesKept, bucketsKept, frequency, timeout, threshold, enhancedHistoryInterval, enhancedHistoryBucket,
                tos, tag, owner);
        this.vrf = vrf;
    }

    public String getVrf() {
        return vrf;
    }

    public abstract IpSlaVrf setVrf(String vrf);
}
