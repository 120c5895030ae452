package com.melritix.lanet.commons.core.site;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.site.SitesManagerImpl.BulkAddOrUpdateResult;
import com.melritix.lanet.commons.core.site.SitesManagerImpl.SiteInvalidOperationException;
import com.melritix.lanet.commons.core.site.regions.RegionManager;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

/**
 * Keeps the sites, with their tiers and regions, and persists them. A site is found by its id or
 * by its name; both are unique. A site to add carries the id "default" and gets a generated id.
 */
public interface SitesManager {

    /**
     * Replaces the sites with those of the sites file, then writes the file back.
     */
    void load() throws IOException, JAXBException;

    void save() throws IOException, JAXBException;

    void addSiteManagerListener(SitesManagerListener listener);

    void removeSiteManagerListener(SitesManagerListener listener);

    /**
     * Replaces the sites in memory only: nothing is saved and no listener is told.
     */
    void setSites(List<Site> sites);

    List<Site> getSites();

    boolean hasSiteById(String siteId);

    boolean hasSiteByName(String name);

    /**
     * Returns null when no site has the id.
     */
    Site getSiteById(String siteId);

    Site getSiteByName(String name) throws NoSuchObjectException;

    Site addSite(Site site) throws SiteInvalidOperationException, IOException, JAXBException;

    BulkAddOrUpdateResult bulkAddOrUpdateSites(Collection<Site> sites) throws SiteInvalidOperationException, IOException, JAXBException;

    Site updateSite(Site site) throws SiteInvalidOperationException, IOException, JAXBException;

    Site updateSitePosition(String siteId, Site.GeoLocation geoLocation) throws SiteInvalidOperationException, IOException, JAXBException;

    Site updateSiteIpRanges(String siteId, Set<IpAddressRange> ipRanges) throws SiteInvalidOperationException, IOException, JAXBException;

    Site updateSiteDataCenter(String siteId, boolean isDataCenter) throws SiteInvalidOperationException, IOException, JAXBException;

    Site updateSiteDescription(String siteId, String siteDescription) throws SiteInvalidOperationException, IOException, JAXBException;

    Site removeSiteById(String id) throws SiteInvalidOperationException, IOException, JAXBException;

    Site removeSiteByName(String siteName) throws SiteInvalidOperationException, JAXBException, IOException;

    List<Site> removeSites(List<String> ids) throws SiteInvalidOperationException, IOException, JAXBException;

    SiteApiState getApiState();

    SiteApiState updateApiState(SiteApiState state) throws IOException, JAXBException;

    TiersManager getTiersManager();

    RegionManager getRegionManager();

    /**
     * Saves the sites and stops the manager; later calls throw IllegalStateException.
     */
    void close();
}
