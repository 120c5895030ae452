package com.melritix.lanet.server.core.tech.ipsla.dashboard.query;

import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Key of a cached IP SLA dashboard result: the report range, the end of the (rounded) time window,
 * the threshold settings the result was computed with, and the user for restricted views (null
 * when the user sees all devices).
 */
@Immutable
public final class IpslaDashboardCacheKey {
    private final ReportRange range;
    private final Date endBlock;
    private final IpslaThresholdSettings thresholdSettings;
    private final String restrictedViewAccessUsername;

    public IpslaDashboardCacheKey(ReportRange range, Date endBlock, IpslaThresholdSettings thresholdSettings, String restrictedViewAccessUsername) {
        this.range = range;
        this.endBlock = new Date(endBlock.getTime());
        this.thresholdSettings = thresholdSettings;
        this.restrictedViewAccessUsername = restrictedViewAccessUsername;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IpslaDashboardCacheKey that = (IpslaDashboardCacheKey) o;
        return Objects.equals(range, that.range) && endBlock.equals(that.endBlock)
                && Objects.equals(thresholdSettings, that.thresholdSettings)
                && Objects.equals(restrictedViewAccessUsername, that.restrictedViewAccessUsername);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, endBlock, thresholdSettings, restrictedViewAccessUsername);
    }
}
