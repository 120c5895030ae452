/*
 * Identifies a tagged entity by an IP address range and acts as a root in the entity-id hierarchy:
 * it has no parent and inherits no tag type. Equality and hashing depend only on the wrapped
 * range, so two ids over equal ranges are interchangeable as set or map keys, and getEntityString
 * exposes the range's formatted text.
 */
package com.melritix.lanet.commons.core.tagging;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import net.jcip.annotations.Immutable;

@Immutable
public class IpRangeEntityId implements EntityId {

    private final IpAddressRange ipRange;

    public IpRangeEntityId(final IpAddressRange ipRange) {
        checkNull(ipRange);

        this.ipRange = ipRange;
    }

    @Override
    public EntityId getParent() {
        // This is the top level entity id;
        return null;
    }

    /*
     * Always false since this is the top level entity id
     */
    @Override
    public boolean shouldInherit(final EntityTagType tagType) {
        return false;
    }

    @Override
    public String getEntityString() {
        // The entity string is the range's own formatted text.
        return ipRange.format();
    }

    public IpAddressRange getIpRange() {
        return ipRange;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Single-field hash with multiplier 31 and start value 1, which works out to 31 +
        // ipRange.hashCode().
        result = prime * result + ((ipRange == null) ? 0 : ipRange.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals an IpRangeEntityId even over
        // the same range.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IpRangeEntityId other = (IpRangeEntityId) obj;
        if (ipRange == null) {
            if (other.ipRange != null) {
                return false;
            }
        } else if (!ipRange.equals(other.ipRange)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "IpEntityId [ipRange=" + ipRange + "]";
    }

}
