package com.melritix.lanet.commons.core.site;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * The sites keyed by id and by name. Sites keep the order they were first put in, which is the
 * order they are written to the sites file. The caller synchronizes.
 */
@NotThreadSafe
class SitesIndex {

    private final Map<String, Site> sitesById = new LinkedHashMap<>();
    private final Map<String, Site> sitesByName = new HashMap<>();

    /**
     * Adds the site, or replaces the site with the same id, and returns the site replaced, or null.
     * When the replaced site had another name, that name no longer finds a site.
     */
    Site put(Site site) {
        ValidationUtils.checkNull(site);

        final Site previous = sitesById.put(site.getId(), site);
        if (previous != null && !previous.getSiteName().equals(site.getSiteName())) {
            sitesByName.remove(previous.getSiteName());
        }
        sitesByName.put(site.getSiteName(), site);
        return previous;
    }

    Collection<Site> getSites() {
        return Collections.unmodifiableCollection(sitesById.values());
    }

    Set<String> getSiteNames() {
        return Collections.unmodifiableSet(sitesByName.keySet());
    }

    boolean containsSiteId(String siteId) {
        return sitesById.containsKey(siteId);
    }

    boolean siteNameAlreadyExist(String siteName) {
        return sitesByName.containsKey(siteName);
    }

    /**
     * Returns null when no site has the id.
     */
    Site getSiteById(String siteId) {
        return sitesById.get(siteId);
    }

    /**
     * Returns null when no site has the name.
     */
    Site getSiteByName(String siteName) {
        return sitesByName.get(siteName);
    }

    /**
     * Returns the site removed, or null when no site has the id.
     */
    Site removeSiteById(String siteId) {
        final Site removed = sitesById.remove(siteId);
        if (removed != null) {
            sitesByName.remove(removed.getSiteName());
        }
        return removed;
    }

    /**
     * Returns the site removed, or null when no site has the name.
     */
    Site removeSiteByName(String siteName) {
        final Site removed = sitesByName.remove(siteName);
        if (removed != null) {
            sitesById.remove(removed.getId());
        }
        return removed;
    }

    void clear() {
        sitesById.clear();
        sitesByName.clear();
    }
}
