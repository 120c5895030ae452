/*
 * Immutable event naming a site that was added, removed or updated, optionally together with the
 * site as it was before.
 */
package com.melritix.lanet.commons.core.site;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class SiteConfigEvent implements Serializable {

    public enum Type {
        SITE_ADDED, SITE_REMOVED, SITE_UPDATED,
    }

    private final Type type;
    private final Site site;
    private final Site oldSite;

    /**
     * Leaves oldSite null; only the three-argument form records a previous site.
     */
    public SiteConfigEvent(Type type, Site site) {
        this.type = type;
        this.site = site;

        this.oldSite = null;
    }

    public SiteConfigEvent(Type type, Site site, Site oldSite) {
        this.type = type;
        this.site = site;

        this.oldSite = oldSite;
    }

    public Type getType() {
        return type;
    }

    public Site getSite() {
        return site;
    }

    public Site getOldSite() {
        return oldSite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SiteConfigEvent that = (SiteConfigEvent) o;

        // Equality uses only type and site, so two updates to the same new site with different old
        // sites compare equal. A null type or site makes hashCode throw NullPointerException, and
        // a null site does the same in equals.
        if (type != that.type)
            return false;
        return site.equals(that.site);

    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + site.hashCode();
        return result;
    }
}
