/*
 * Identifies a tagged entity by site name and acts as a root id, with no parent and no inherited
 * tags. Equality and hashing use the name alone, so an id built by fromSite from a Site equals one
 * built directly from that site's name string.
 */
package com.melritix.lanet.commons.core.tagging;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SiteEntityId implements EntityId {

    private final String siteName;

    public SiteEntityId(final String siteName) {
        checkNull(siteName);
        this.siteName = siteName;
    }

    @Override
    public String getEntityString() {
        return siteName;
    }

    @Override
    /*
     * This is the root level ID there is nothing above
     */
    public EntityId getParent() {
        return null;
    }

    @Override
    /*
     * Never inherit since this is the root ID
     */
    public boolean shouldInherit(final EntityTagType type) {
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Because the class is final, the getClass comparison accepts exactly the same objects as
        // an instanceof check would.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final SiteEntityId that = (SiteEntityId) o;
        return Objects.equals(siteName, that.siteName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteName);
    }

    /**
     * Factory that takes the name from a Site, giving an id equal to new
     * SiteEntityId(site.getSiteName()).
     */
    public static SiteEntityId fromSite(final Site site) {
        checkNull(site);
        return new SiteEntityId(site.getSiteName());
    }
}
