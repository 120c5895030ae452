/*
 * Keeps the in-memory set of sites, their tiers, their regions and an API state object, and
 * mirrors all of them to a "sites.xml" file in the application data directory. Nearly every public
 * method first acquires the shutdown synchronizer, throwing IllegalStateException when that fails.
 * It then works while holding configLock and releases the synchronizer in a finally block. load()
 * rebuilds the index, tiers and regions from the file, while mutating methods change the index and
 * tiers, call save() to rewrite the whole file, and then fire a change event naming the added,
 * updated and removed sites. Single add and update calls are routed through bulkAddOrUpdateSites,
 * which treats a site id of exactly "default" as an add and any other id as an update.
 */
package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.core.site.regions.MutableRegionManager;
import com.melritix.lanet.commons.core.site.regions.RegionManager;
import com.melritix.lanet.commons.core.site.regions.RegionManagerImpl;
import com.melritix.lanet.commons.core.site.regions.RegionXmlConverter;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.dto.state.SiteStateDto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.concurrent.GuardedBy;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Several methods call save(), getSiteById() or bulkAddOrUpdateSites() while already holding
 * configLock; that nesting works because Java monitors are reentrant.
 */
public class SitesManagerImpl implements SitesManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Listeners registered here are reached through the dispatcher's dispatching proxy in
     * fireChangeEvent; close() closes the dispatcher only after the synchronizer has shut down.
     */
    private final EventDispatcher<SitesManagerListener> eventDispatcher = new EventDispatcher<>(SitesManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    private static final String ERROR_SITE_MANAGER_CLOSED = "Site Manager is closed";

    /**
     * Index of current sites; put returns the entry it replaced, or null, and the remove calls
     * return the removed site or null.
     */
    @GuardedBy("configLock") private final SitesIndex sitesIndex = new SitesIndex();
    /**
     * Replaced wholesale by load() and updateApiState() and written by save(); the getters hand
     * out a new SiteApiState built from it rather than this field.
     */
    @GuardedBy("configLock") private SiteApiState siteApiState;
    /**
     * Derived state: load(), setSitesInternal() and save() each reinitialize it from a site list,
     * so the regions it holds follow whatever the sites reference.
     */
    @GuardedBy("configLock") private final RegionManagerImpl regionManager = new RegionManagerImpl();

    private final FileLocations fileLocation;
    /**
     * One monitor covers the three guarded fields and every tier change, so an index change, tier
     * change, file write and event happen as one step to other threads.
     */
    private final Object configLock = new Object();
    /**
     * Each operation acquires before touching state and releases in finally; close() shuts it down
     * and then calls waitForShutdown() before closing the dispatcher.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final SitePersistence sitePersistence;
    private final TiersManager tiersManager;

    /**
     * Builds the helpers but reads nothing from disk; load() must run to fill the index. The
     * SiteApiState created here remains in place if the file turns out to be missing.
     */
    public SitesManagerImpl(FileLocations fileLocation) throws JAXBException, SAXException {
        this.fileLocation = fileLocation;
        this.sitePersistence = new SitePersistence();
        this.siteApiState = new SiteApiState();
        tiersManager = new TiersManager(fileLocation);
    }

    @Override
    public void load() throws IOException, JAXBException {
        // A false return is treated as closed; the finally below releases only after a successful
        // acquire.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Cleared before reading, so sites left from an earlier load() or setSites() call
                // do not survive.
                sitesIndex.clear();

                try {
                    // Tiers are loaded before any site is read, so that addSiteToTier below has a
                    // tier structure to place each site into.
                    tiersManager.load();

                    SiteXMLContainer container = sitePersistence.readFile(fileLocation.getAppDataDir(), "sites.xml");
                    // Regions are converted first because site conversion takes the region list,
                    // letting each site refer to one of these regions.
                    List<ImmutableLinkedRegion> regions = RegionXmlConverter.convertNodesFromXml(container.getRegionXmlElementsList());
                    List<Site> sites = SiteXMLConverter.convertXMLElementsToSites(container.getSiteXmlElementsList(), regions);

                    for (Site site : sites) {
                        // Names in SPECIAL_CASED_SITE_NAMES are reserved; a stored site using one
                        // is skipped entirely, neither indexed nor tiered.
                        if (SiteConstants.SPECIAL_CASED_SITE_NAMES.contains(site.getSiteName())) {
                            LOGGER.warn("Avoiding adding site due to conflict with special cased name: {}", () -> site);
                        } else {
                            // When two stored sites collide in the index, the one later in the
                            // file wins and the earlier one is only logged.
                            Site existingSite = sitesIndex.put(site);
                            if (existingSite != null) {
                                // This is an error scenario.
                                LOGGER.warn("load(): Duplicate site entries detected for {} and {}, using the latter", existingSite, site);
                            }
                            // A site that cannot be placed in a tier stays in the index; the tier
                            // error is only logged at info level.
                            try {
                                tiersManager.addSiteToTier(site);
                            } catch (IllegalArgumentException iae) {
                                LOGGER.info(iae.getMessage());
                            }
                        }
                    }

                    // Regions are rebuilt from the sites actually indexed, which leaves out any
                    // reserved-name sites skipped above.
                    regionManager.initializeFromSites(sitesIndex.getSites());
                    // The API state is replaced only after a complete read; a missing file keeps
                    // the previous value.
                    this.siteApiState = SiteXMLConverter.convertXMLElementToSiteApiState(container.getSiteApiState());
                } catch (final FileNotFoundException fofe) {
                    // A missing file is not an error: the index stays empty and the save() below
                    // creates the file.
                    LOGGER.info(fofe.getMessage() + ". Empty configuration will be used.");
                } catch (final IOException e) {
                    // I/O errors pass through unchanged, and any other failure, such as a
                    // conversion error, is wrapped in an IOException. Both leave the block before
                    // save(), so a file that failed to read is not overwritten.
                    throw e;
                } catch (final Exception ex) {
                    throw new IOException(ex.getMessage() + ". Stored sites could not be read.", ex);
                }

                // Writes back what was accepted, so the file no longer holds reserved-name sites
                // or the earlier entry of a duplicate pair.
                save();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addSiteManagerListener(SitesManagerListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Site manager is closed");
        }

        try {
            synchronized (configLock) {
                // Registering under configLock orders this against fireChangeEvent, which every
                // caller invokes with the same lock held.
                eventDispatcher.addListener(listener);
            }
        } finally {
            shutdownSynchronizer.release();
        }

    }

    @Override
    public void removeSiteManagerListener(SitesManagerListener listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Site manager is closed");
        }
        try {
            synchronized (configLock) {
                eventDispatcher.removeListener(listener);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setSites(List<Site> sites) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sites manager is closed");
        }

        try {
            // Replaces every site in memory but neither writes the file nor fires a change event;
            // nothing is persisted until save() runs.
            setSitesInternal(sites);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void setSitesInternal(final List<Site> sites) {
        ValidationUtils.checkNull(sites);

        final ImmutableList<Site> immutableCopy = CollectionUtils.toImmutableList(sites);

        synchronized (configLock) {
            // First, clear the sites index
            sitesIndex.clear();

            // Clear the tier structure
            tiersManager.removeSites();

            // Next, populate the sites index with the immutableCopy
            for (Site site : immutableCopy) {
                // As in load(), a later site colliding with an earlier one wins and the clash is
                // only logged.
                Site existingSite = sitesIndex.put(site);
                if (existingSite != null) {
                    // This is an error scenario.
                    LOGGER.warn("setSitesInternal(): Duplicate site entries detected for {} and {}, using the latter", existingSite, site);
                }
                // Unlike load(), a tier failure is not caught here and propagates to the caller,
                // leaving the sites put so far in the index and tiers.
                tiersManager.addSiteToTier(site);
            }

            // Initialize the private region manager
            regionManager.initializeFromSites(sites);
        }
    }

    @Override
    public List<Site> getSites() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Returns a new ArrayList, so a caller can change the returned list without
                // touching the index.
                return new ArrayList<>(sitesIndex.getSites());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean hasSiteById(String siteId) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                return sitesIndex.containsSiteId(siteId);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean hasSiteByName(String name) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Matches against the index's set of names, so the comparison is exact and
                // case-sensitive as String.equals is.
                return sitesIndex.getSiteNames().contains(name);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site getSiteById(String siteId) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Returns what the index holds for the id; updateSiteDataCenter and
                // updateSiteDescription treat a null result as not found.
                return sitesIndex.getSiteById(siteId);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site getSiteByName(final String name) throws NoSuchObjectException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                return sitesIndex.getSiteByName(name);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site addSite(Site site) throws SiteInvalidOperationException, IOException, JAXBException {
        // A null site is reported as RESOURCE_NOT_FOUND before the synchronizer is touched.
        if (site == null) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Checked here under the lock so a clash is thrown directly as DUPLICATE_SITE_NAME
                // instead of coming back through the bulk error list.
                if (sitesIndex.siteNameAlreadyExist(site.getSiteName())) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.DUPLICATE_SITE_NAME);
                }
                // The site must carry the placeholder id "default", which bulkAddOrUpdateSites
                // reads as an add request; any other id would be taken as an update, so it is
                // refused with ONLY_SUPPORT_DEFAULT.
                if (!"default".equals(site.getId())) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.ONLY_SUPPORT_DEFAULT);
                }

                // It's bulk add even though there is only one site being added, which shows what all might fail here.
                BulkAddOrUpdateResult result = bulkAddOrUpdateSites(Collections.singletonList(site));
                // The bulk method records at most one error per site, so with a single site there
                // is at most one, and it is rethrown as its SiteInvalidOperationException.
                List<SiteOperationError> errors = result.getFailedSiteErrors();
                if (!errors.isEmpty()) {
                    throw errors.get(0).getError();
                }

                // Looked up by name because the stored site carries the generated id, which the
                // caller's object does not have.
                return sitesIndex.getSiteByName(site.getSiteName());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public BulkAddOrUpdateResult bulkAddOrUpdateSites(Collection<Site> sites) throws SiteInvalidOperationException, IOException, JAXBException {
        // Each site is judged on its own: one that fails a check is recorded in the result's error
        // list and skipped while the rest go on. A null entry, a tier failure or a write failure
        // instead ends the whole call with an exception.
        ValidationUtils.checkNull(sites);

        Set<String> validatedSiteNames = new HashSet<>();
        List<Site> validSites = new ArrayList<>();
        List<SiteOperationError> errors = new ArrayList<>();

        // This first pass holds no lock because it checks the request only against itself. For
        // names [east, east, west], the second east gets DUPLICATE_SITE_NAME, while the first east
        // and west go on to the locked pass.
        for (final Site site : sites) {
            if (site == null) {
                // A null entry aborts the call before any state changes, so a batch containing one
                // applies none of its sites.
                throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
            }

            if (SiteConstants.SPECIAL_CASED_SITE_NAMES.contains(site.getSiteName())) {
                errors.add(new SiteOperationError(site.getSiteName(),
                        new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.INVALID_SITE_NAME),
                        "Invalid site name. " + site.getSiteName() + " is a reserved name."));
                continue;
            }

            // Sites with no name skip the in-batch duplicate check, since an update may leave the
            // name out to keep the stored one.
            if (site.getSiteName() != null && !validatedSiteNames.add(site.getSiteName())) {
                errors.add(new SiteOperationError(site.getSiteName(),
                        new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.DUPLICATE_SITE_NAME),
                        "The request contains more than one site with name " + site.getSiteName()));
                continue;
            }

            validSites.add(site);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            final ImmutableSetBuilder<String> addedSiteNames = new ImmutableSetBuilder<>();
            final ImmutableSetBuilder<String> updatedSiteNames = new ImmutableSetBuilder<>();
            synchronized (configLock) {
                // Regions of incoming sites go through getOrCreate on this manager, seeded with
                // all current regions, and each site stores the region it returns. regionManager
                // itself is rebuilt from the sites only when save() runs.
                MutableRegionManager mutableRegionManager = new MutableRegionManager(regionManager.getAllRegions());
                for (Site site : validSites) {
                    String siteName = site.getSiteName();
                    if (site.getId().equals("default")) {
                        // This is an add request.
                        if (sitesIndex.siteNameAlreadyExist(siteName)) {
                            errors.add(new SiteOperationError(siteName,
                                    new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.DUPLICATE_SITE_NAME),
                                    "The site had the default id but its site name already exists"));
                            continue;
                        }
                        // The placeholder id is replaced with a fresh UUID string before anything
                        // is stored.
                        String id = generateNewId();
                        Site siteToAdd = site.toBuilder().withId(id).toSite();
                        ImmutableLinkedRegion region = siteToAdd.getRegion();
                        if (region != null) {
                            siteToAdd = siteToAdd.toBuilder().withRegion(mutableRegionManager.getOrCreate(region)).toSite();
                        }

                        try {
                            // Tier placement comes before the index put. On failure, the adds and
                            // updates already done earlier in this batch are saved and announced,
                            // the failing site is not indexed, and the exception is rethrown, so
                            // the caller gets no result for the partial batch.
                            tiersManager.addSiteToTier(siteToAdd);
                        } catch (IllegalArgumentException iae) {
                            save();
                            fireChangeEvent(addedSiteNames.freeze(), updatedSiteNames.freeze(), Collections.emptySet());
                            throw iae;
                        }
                        Site existingSite = sitesIndex.put(siteToAdd);
                        if (existingSite != null) {
                            // This is an error scenario.
                            LOGGER.warn("addSite(): Site already existed for {} and {}, using the latter", existingSite, siteToAdd);
                        }
                        addedSiteNames.add(siteToAdd.getSiteName());
                    } else {
                        // This is an update request.
                        if (!sitesIndex.containsSiteId(site.getId())) {
                            // The error is keyed by the site name when given and by the id
                            // otherwise, since an update may omit the name.
                            errors.add(new SiteOperationError(siteName != null ? siteName : site.getId(),
                                    new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND),
                                    "A site with id " + site.getId() + " doesn't exist to update"));
                            continue;
                        }

                        Site oldSite = sitesIndex.getSiteById(site.getId());
                        Site updateSite = site;
                        // A null name means keep the stored name; any other name must equal it, as
                        // renames are refused with SITE_NAME_UPDATE_NOT_SUPPORTED.
                        if (updateSite.getSiteName() == null) {
                            updateSite = updateSite.toBuilder().withSiteName(oldSite.getSiteName()).toSite();
                        } else if (!oldSite.getSiteName().equals(siteName)) {
                            errors.add(new SiteOperationError(siteName,
                                    new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.SITE_NAME_UPDATE_NOT_SUPPORTED),
                                    "Can't change site name from " + oldSite.getSiteName() + " to " + siteName));
                            continue;
                        }

                        ImmutableLinkedRegion region = updateSite.getRegion();
                        if (region != null) {
                            updateSite = updateSite.toBuilder().withRegion(mutableRegionManager.getOrCreate(region)).toSite();
                        }

                        try {
                            // Same failure handling as for adds: earlier work in the batch is
                            // saved and announced before the exception is rethrown.
                            tiersManager.updateSiteInTier(oldSite, updateSite);
                        } catch (IllegalArgumentException iae) {
                            save();
                            fireChangeEvent(addedSiteNames.freeze(), updatedSiteNames.freeze(), Collections.emptySet());
                            throw iae;
                        }
                        // The index is written only when the site actually differs, but the name
                        // is reported as updated in both cases.
                        if (!oldSite.equals(updateSite)) {
                            Site existingSite = sitesIndex.put(updateSite);
                            if (existingSite == null) {
                                // This is an error scenario. Still add it in, just log a warning.
                                LOGGER.warn("updateSite(): Site with id {} did not exist for update, upserting.", updateSite.getId());
                            }
                        }
                        updatedSiteNames.add(updateSite.getSiteName());
                    }
                }

                // One save and one event cover the whole batch; the name sets are frozen once and
                // shared by the event and the returned result.
                save();

                Set<String> addedSiteNamesFreeze = addedSiteNames.freeze();
                Set<String> updatedSiteNamesFreeze = updatedSiteNames.freeze();
                // Fired even when nothing was added or updated, for example when every site in the
                // batch failed a check.
                fireChangeEvent(addedSiteNamesFreeze, updatedSiteNamesFreeze, Collections.emptySet());
                return new BulkAddOrUpdateResult(addedSiteNamesFreeze, updatedSiteNamesFreeze, errors);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site removeSiteById(String id) throws SiteInvalidOperationException, IOException, JAXBException {
        if (id == null) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }

        // The placeholder "default" is refused with NOT_SUPPORTED_ON_DEFAULT before the index is
        // consulted.
        if (id.equals("default")) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.NOT_SUPPORTED_ON_DEFAULT);
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Removal from the index comes first; if the id is unknown, nothing else has
                // changed when RESOURCE_NOT_FOUND is thrown.
                Site removedSite = sitesIndex.removeSiteById(id);
                if (removedSite == null) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }
                tiersManager.removeSiteFromTier(removedSite);
                save();

                fireChangeEvent(Collections.emptySet(), Collections.emptySet(), Collections.singleton(removedSite.getSiteName()));
                return removedSite;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site removeSiteByName(String siteName) throws SiteInvalidOperationException, JAXBException, IOException {
        if (siteName == null) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Same sequence as removeSiteById but keyed by name; no "default" check is made on
                // this path.
                Site removedSite = sitesIndex.removeSiteByName(siteName);
                if (removedSite == null) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }
                tiersManager.removeSiteFromTier(removedSite);
                save();

                fireChangeEvent(Collections.emptySet(), Collections.emptySet(), Collections.singleton(removedSite.getSiteName()));
                return removedSite;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<Site> removeSites(List<String> ids) throws SiteInvalidOperationException, IOException, JAXBException {
        if (ids == null) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                List<Site> removedSites = new ArrayList<>();
                Set<String> removedSiteNames = new HashSet<>();
                // Ids not found are skipped without error. For ids [a, missing, b], the sites for
                // a and b are removed and returned in that order.
                for (String id : ids) {
                    Site removedSite = sitesIndex.removeSiteById(id);
                    if (removedSite != null) {
                        removedSites.add(removedSite);
                        removedSiteNames.add(removedSite.getSiteName());
                        tiersManager.removeSiteFromTier(removedSite);
                    }
                }
                // The file is rewritten and an event fired even when no id matched, in which case
                // the removed set is empty.
                save();

                fireChangeEvent(Collections.emptySet(), Collections.emptySet(), removedSiteNames);

                return removedSites;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site updateSite(Site site) throws SiteInvalidOperationException, IOException, JAXBException {
        if (site == null) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }

        // "default" is refused because bulkAddOrUpdateSites would read that id as an add rather
        // than an update.
        if ("default".equals(site.getId())) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.NOT_SUPPORTED_ON_DEFAULT);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // It's bulk update even though there is only one site being updated, which shows what all might fail here.
                BulkAddOrUpdateResult result = bulkAddOrUpdateSites(Collections.singletonList(site));
                List<SiteOperationError> errors = result.getFailedSiteErrors();
                if (!errors.isEmpty()) {
                    throw errors.get(0).getError();
                }
                // Re-read from the index so the caller receives the stored form, including the
                // kept name when the request omitted it.
                return sitesIndex.getSiteById(site.getId());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site updateSitePosition(final String siteId, final Site.GeoLocation geoLocation) throws SiteInvalidOperationException, IOException, JAXBException {
        if (geoLocation == null) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Unlike the bulk path, this call touches neither tiers nor regions; only the geo
                // location of the stored site changes.
                if (!sitesIndex.containsSiteId(siteId)) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }

                final Site currentSite = sitesIndex.getSiteById(siteId);

                final Site updatedSite = currentSite.toBuilder().withGeoLocation(geoLocation).toSite();
                Site previousSite = sitesIndex.put(updatedSite);
                if (previousSite == null) {
                    // This is an error scenario. Still add it in, just log a warning.
                    LOGGER.warn("updateSitePosition(): Site with id {} did not exist for update, upserting.", updatedSite.getId());
                }

                save();
                fireChangeEvent(Collections.emptySet(), Collections.singleton(updatedSite.getSiteName()), Collections.emptySet());
                return updatedSite;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site updateSiteIpRanges(String siteId, Set<IpAddressRange> ipRanges) throws SiteInvalidOperationException, IOException, JAXBException {
        // Only null is rejected; an empty set is accepted and clears the site's ranges.
        if (ipRanges == null) {
            throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                if (!sitesIndex.containsSiteId(siteId)) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }

                final Site currentSite = sitesIndex.getSiteById(siteId);

                // The given set replaces the site's ranges as a whole rather than being merged
                // with them.
                final Site updatedSite = currentSite.toBuilder().withIpRanges(ipRanges).toSite();
                Site existingSite = sitesIndex.put(updatedSite);
                if (existingSite == null) {
                    // This is an error scenario. Still add it in, just log a warning.
                    LOGGER.warn("updateSiteIpRanges(): Site with id {} did not exist for update, upserting.", updatedSite.getId());
                }

                save();
                fireChangeEvent(Collections.emptySet(), Collections.singleton(updatedSite.getSiteName()), Collections.emptySet());
                return updatedSite;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site updateSiteDataCenter(String siteId, boolean isDataCenter) throws SiteInvalidOperationException, IOException, JAXBException {

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Goes through getSiteById, which acquires the synchronizer and configLock again
                // while this method already holds them; a null result becomes RESOURCE_NOT_FOUND.
                Site currentSite = getSiteById(siteId);
                if (currentSite == null) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }
                final Site updatedSite = currentSite.toBuilder().isDataCenter(isDataCenter).toSite();
                Site existingSite = sitesIndex.put(updatedSite);
                if (existingSite == null) {
                    // This is an error scenario. Still add it in, just log a warning.
                    LOGGER.warn("updateSiteDataCenter(): Site with id {} did not exist for update, upserting.", updatedSite.getId());
                }

                save();
                fireChangeEvent(Collections.emptySet(), Collections.singleton(updatedSite.getSiteName()), Collections.emptySet());
                return updatedSite;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void fireChangeEvent(Set<String> added, Set<String> updated, Set<String> removed) {
        // Every caller holds configLock, so the site list sent here matches the change the three
        // name sets describe.
        final ImmutableList<Site> sites = CollectionUtils.toImmutableList(sitesIndex.getSites());
        eventDispatcher.getDispatchingProxy().siteStateChanged(new SiteStateDto(sites), CollectionUtils.toImmutableSet(added),
                CollectionUtils.toImmutableSet(updated), CollectionUtils.toImmutableSet(removed));
    }

    /**
     * Generate an id that's unique. Currently it's just a {@link UUID}.
     *
     * @return the new id.
     */
    private String generateNewId() {
        // Keeps drawing random UUIDs until one is not already used as a site id; it is called
        // under configLock, so the check and the later put see the same index.
        UUID newId;
        do {
            newId = UUID.randomUUID();
        } while (sitesIndex.containsSiteId(newId.toString()));
        return newId.toString();
    }

    @Override
    public SiteApiState getApiState() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Returns a new SiteApiState built from the stored one, not the field itself.
                return new SiteApiState(siteApiState);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SiteApiState updateApiState(final SiteApiState state) throws IOException, JAXBException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Stores the caller's object itself, while the returned value is a new
                // SiteApiState built from it.
                this.siteApiState = state;
                save();
                return new SiteApiState(siteApiState);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public TiersManager getTiersManager() {
        // Returns the shared instance itself, without taking the synchronizer or configLock.
        return tiersManager;
    }

    @Override
    public RegionManager getRegionManager() {
        // Returns the live region manager, which load(), setSitesInternal() and save()
        // reinitialize from the sites.
        return regionManager;
    }

    @Override
    public void save() throws IOException, JAXBException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Regions are rebuilt from the current sites first, so the regions written to the
                // file are those derived from the sites, including ones created by getOrCreate
                // during a bulk call.
                regionManager.initializeFromSites(sitesIndex.getSites());

                List<SiteXmlElement> siteElements = SiteXMLConverter.convertSitesToXMLElements(sitesIndex.getSites());
                SiteApiStateXmlElement apiStateElement = SiteXMLConverter.convertSiteApiStateToXMLElement(siteApiState);

                // Sites, regions and API state always go out together in one container, so every
                // save writes a full snapshot rather than a partial update.
                sitePersistence.writeFile(fileLocation.getAppDataDir(), "sites.xml",
                        new SiteXMLContainer(siteElements, RegionXmlConverter.convertToXml(regionManager.getAllRegions()), apiStateElement));
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Site updateSiteDescription(String siteId, String siteDescription) throws SiteInvalidOperationException, IOException, JAXBException {

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SITE_MANAGER_CLOSED);
        }

        try {
            synchronized (configLock) {
                // Same shape as updateSiteDataCenter: lookup through getSiteById, with a null
                // result reported as RESOURCE_NOT_FOUND.
                Site currentSite = getSiteById(siteId);
                if (currentSite == null) {
                    throw new SiteInvalidOperationException(SiteInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }
                final Site updatedSite = currentSite.toBuilder().withSiteDescription(siteDescription).toSite();
                Site existingSite = sitesIndex.put(updatedSite);
                if (existingSite == null) {
                    // This is an error scenario. Still add it in, just log a warning.
                    LOGGER.warn("updateSiteDescription(): Site with id {} did not exist for update, upserting.", updatedSite.getId());
                }

                save();
                fireChangeEvent(Collections.emptySet(), Collections.singleton(updatedSite.getSiteName()), Collections.emptySet());
                return updatedSite;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void close() {
        try {
            // Saving happens before shutdown, while the synchronizer can still be acquired; a
            // write failure is only logged so that shutdown still goes ahead.
            save();
        } catch (IOException | JAXBException e) {
            LOGGER.error("", e); // log and continue shutting down
        }

        // Waiting for shutdown and closing the dispatcher happen only when shutdown() returns
        // true.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();

            eventDispatcher.close();
        }
    }

    /**
     * Carries one ErrorType, and the message is that constant's name; for DUPLICATE_SITE_NAME,
     * getMessage() returns "DUPLICATE_SITE_NAME".
     */
    public static class SiteInvalidOperationException extends Exception {
        public enum ErrorType {
            RESOURCE_NOT_FOUND,
            NOT_SUPPORTED_ON_DEFAULT,
            /**
             * Thrown by addSite when the incoming id is not the "default" placeholder.
             */
            ONLY_SUPPORT_DEFAULT,
            DUPLICATE_SITE_NAME,
            /**
             * Used by the bulk path when an update names a site differently from the stored one.
             */
            SITE_NAME_UPDATE_NOT_SUPPORTED,
            INVALID_SITE_NAME,
        }

        private final ErrorType error;

        public SiteInvalidOperationException(ErrorType errorType) {
            super(errorType.toString());
            this.error = errorType;
        }

        public ErrorType getError() {
            return error;
        }
    }

    /**
     * Result of a bulk add/update: the names of the added and updated sites,
     * and an error for each site that could not be added or updated.
     */
    public static class BulkAddOrUpdateResult {
        private final Set<String> addedSiteNames;
        private final Set<String> updatedSiteNames;
        private final List<SiteOperationError> failedSiteErrors;

        /**
         * Built only inside bulkAddOrUpdateSites, which passes its own frozen name sets and its
         * error list.
         */
        private BulkAddOrUpdateResult(Set<String> addedSiteNames, Set<String> updatedSiteNames, List<SiteOperationError> failedSiteErrors) {
            ValidationUtils.checkAllNull(addedSiteNames, updatedSiteNames, failedSiteErrors);
            this.addedSiteNames = addedSiteNames;
            this.updatedSiteNames = updatedSiteNames;
            this.failedSiteErrors = failedSiteErrors;
        }

        public Set<String> getAddedSiteNames() {
            return addedSiteNames;
        }

        public Set<String> getUpdatedSiteNames() {
            return updatedSiteNames;
        }

        public List<SiteOperationError> getFailedSiteErrors() {
            return failedSiteErrors;
        }
    }

    /**
     * Information about why {@link Site}s were not able to be added/updated.
     */
    public static class SiteOperationError {
        private final String siteName;
        private final SiteInvalidOperationException error;
        private final String detailMessage;

        /**
         * Created only by bulkAddOrUpdateSites, once for each site that failed a check.
         */
        private SiteOperationError(String siteName, SiteInvalidOperationException error, String detailMessage) {
            ValidationUtils.checkAllNull(siteName, error, detailMessage);
            this.siteName = siteName;
            this.error = error;
            this.detailMessage = detailMessage;
        }

        public String getSiteName() {
            return siteName;
        }

        public SiteInvalidOperationException getError() {
            return error;
        }

        public String getDetailMessage() {
            return detailMessage;
        }

        public static String createErrorString(SiteOperationError siteOperationError) {
            ValidationUtils.checkNull(siteOperationError);
            // For name "east" with DUPLICATE_SITE_NAME, this gives "Site: east, Error Type:
            // DUPLICATE_SITE_NAME, Description: " followed by the detail message.
            return "Site: " + siteOperationError.getSiteName() + ", Error Type: " + siteOperationError.getError().getError() + ", Description: " + siteOperationError.getDetailMessage();
        }
    }
}
