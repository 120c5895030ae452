/*
 * Key for the status of one site, wrapping its non-null site id; keys are equal, and hash alike,
 * exactly when their ids are.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Identifies a site whose status is tracked, by the site's id.
 */
@Immutable
public final class SiteStatusEntityId implements StatusEntityId<String> {

    private static final long serialVersionUID = 1L;

    private final String siteId;

    public SiteStatusEntityId(String siteId) {
        // Rejecting null here keeps equals, hashCode and toString free of null checks.
        ValidationUtils.checkNull(siteId);
        this.siteId = siteId;
    }

    @Override
    public String getIdentifier() {
        return siteId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SiteStatusEntityId)) {
            return false;
        }
        // The comparison is on the exact text of the id, with case counting.
        return siteId.equals(((SiteStatusEntityId) o).siteId);
    }

    @Override
    public int hashCode() {
        return siteId.hashCode();
    }

    @Override
    public String toString() {
        return "SiteStatusEntityId{" + siteId + "}";
    }
}
