/*
 * Change operation describing one site tag's definition: its IP ranges and whether the site is a
 * data center. Both values may be null, and getEntityId throws UnsupportedOperationException
 * instead of returning an id.
 */
package com.melritix.lanet.commons.core.tagging;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Deprecated
@Immutable
public class SiteTagDefinitionChangeOp implements UserDefinedEntityPropertyChangeOp {

    private final EntityTag tag;
    private final Set<IpAddressRange> ipRanges;
    /**
     * Boxed Boolean, so it holds null as well as true or false.
     */
    private final Boolean isDataCenterSite;

    public SiteTagDefinitionChangeOp(final EntityTag tag, final Set<IpAddressRange> ipRanges, final Boolean isDataCenterSite) {
        checkNull(tag);

        this.tag = tag;
        // A null ranges argument stays null, distinct from an empty set; any other set is
        // converted with toImmutableSet.
        this.ipRanges = (ipRanges == null) ? null : CollectionUtils.toImmutableSet(ipRanges);
        this.isDataCenterSite = isDataCenterSite;
    }

    public EntityTag getTag() {
        return tag;
    }

    public Set<IpAddressRange> getIpRanges() {
        return ipRanges;
    }

    public Boolean getIsDataCenterSite() {
        return isDataCenterSite;
    }

    @Override
    public EntityId getEntityId() {
        throw new UnsupportedOperationException();
    }

}
