package com.melritix.lanet.commons.core.site;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a class representing the tier category object.
 */
public class TierCategory {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String id;
    /**
     * Keyed by site id, so a category holds each site id at most once.
     */
    private final Map<String, Site> sites = new HashMap<>();

    /**
     * Constructs new object from the id and initial sites.
     * The ID can't be null.
     * If the sites param is null or empty, it will be ignored.
     * A site with a duplicate ID replaces the earlier one.
     *
     * @param id ID of the tier category
     * @param sites initial sites
     */
    public TierCategory(String id, List<Site> sites) {
        ValidationUtils.checkNull(id);
        this.id = id;

        if (sites != null && !sites.isEmpty()) {
            for (Site site : sites) {
                // Every element must be non-null, since getId is called on it.
                Site existingSite = this.sites.put(site.getId(), site);
                if (existingSite != null) {
                    LOGGER.warn("Site with duplicate ID {} was replaced by {}", existingSite, site);
                }
            }
        }
    }

    /**
     * @return id of the tier category
     */
    public String getId() {
        return id;
    }

    /**
     * @return a list of sites that are in the category
     */
    public List<Site> getSites() {
        // A snapshot copy in HashMap order, not insertion order.
        return new ArrayList<>(sites.values());
    }

    /**
     * Adds a site to the site list.
     *
     * @param site site to be added
     */
    public void addSite(Site site) {
        // Replaces any site already stored under the same id.
        sites.put(site.getId(), site);
    }

    /**
     * Removes a site from the site list.
     *
     * @param site site to be removed
     */
    public void removeSite(Site site) {
        if (site != null) {
            // Removal is by id, so a different Site object with the same id removes the stored
            // one.
            sites.remove(site.getId());
        }
    }

    /**
     * Clear the tier category's site list.
     */
    public void clearSites() {
        sites.clear();
    }
}
