package com.melritix.lanet.commons.core.site;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;
import javax.xml.bind.JAXBException;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This class manages tier categories, which are storing sites
 */
@ThreadSafe
public class TierCategoriesManager {
    /**
     * These three ids name the default categories used when no tiers file can be read. The next
     * save writes them to the file, so later loads find them there.
     */
    public static final String DEFAULT_TIER_ID1 = "2919faf1-1dbe-42c3-9930-c2df9f5d1fe0";
    public static final String DEFAULT_TIER_ID2 = "cecce0f4-02a9-4cbc-8bb7-5c40d7cac588";
    public static final String DEFAULT_TIER_ID3 = "95d1eaf3-6509-4946-8270-3452b5a6077a";

    /**
     * Guards tierMap and every site change this manager makes to the categories in it.
     */
    private final Object tierManagerLock = new Object();
    private final ConfigFilePersister<TiersXMLContainer> persistence;
    private final FileLocations fileLocation;

    private static final Logger LOGGER = LogManager.getLogger();

    @GuardedBy("tierManagerLock")
    private Map<String, TierCategory> tierMap;

    public TierCategoriesManager(FileLocations fileLocations) throws JAXBException, SAXException {
        fileLocation = fileLocations;
        persistence = ConfigFilePersisterFactory.makeXmlFilePersister(TiersXMLContainer.class);
    }

    /**
     * Loads all tier definitions from xml
     */
    public void load() {
        synchronized (tierManagerLock) {
            // Each load starts from an empty map, so earlier categories and their sites are
            // dropped. LinkedHashMap keeps file order, which getTierCategories and the saved file
            // then follow.
            tierMap = new LinkedHashMap<>();
            TiersXMLContainer tiersXMLContainer = null;
            try {
                tiersXMLContainer = persistence.readFile(fileLocation.getAppDataDir(), TiersManager.TIERS_XML_FILE);
            } catch (IOException e) {
                // A read failure is only logged. Like a null container, it falls through to the
                // three empty default categories.
                LOGGER.error(e.getMessage() + ". Default configuration will be used.");
            }
            if (tiersXMLContainer != null) {
                List<TierCategory> tierCategories = TierConverter.convertToTierCategoryList(
                        tiersXMLContainer.getTierCategoriesList());
                // A repeated category id keeps the later object but stays at the first entry's
                // position.
                tierCategories.forEach(tierCategory -> tierMap.put(tierCategory.getId(), tierCategory));
            } else {
                tierMap.put(DEFAULT_TIER_ID1, new TierCategory(DEFAULT_TIER_ID1, new ArrayList<>()));
                tierMap.put(DEFAULT_TIER_ID2, new TierCategory(DEFAULT_TIER_ID2, new ArrayList<>()));
                tierMap.put(DEFAULT_TIER_ID3, new TierCategory(DEFAULT_TIER_ID3, new ArrayList<>()));
            }
        }
    }

    /**
     * Retrieves tier category by id.
     *
     * @param id id of requested tier category.
     *           id can't be null.
     * @return a tier category
     */
    public TierCategory getTierCategory(String id) {
        ValidationUtils.checkNull(id);
        TierCategory category;
        synchronized (tierManagerLock) {
            // Returns null for an unknown id.
            category = tierMap.get(id);
        }
        return category;
    }

    /**
     * Retrieves all tier categories.
     *
     * @return a list of tier categories
     */
    public List<TierCategory> getTierCategories() {
        ArrayList list;
        synchronized (tierManagerLock) {
            // The list is copied under the lock so callers can iterate without it. The
            // TierCategory objects inside are shared, not copied.
            list = new ArrayList<>(tierMap.values());
        }
        return list;
    }

    /**
     * Adds a site to the tier category.
     *
     * @param site site to be added.
     */
    public void addSite(Site site) {
        ValidationUtils.checkNull(site);
        synchronized (tierManagerLock) {
            String tierCategoryId = site.getTierCategoryId();
            // A null or empty tier id means the site belongs to no category and is skipped without
            // error.
            if (tierCategoryId != null && !tierCategoryId.isEmpty()) {
                TierCategory tierCategory = tierMap.get(tierCategoryId);
                // An unknown id is rejected; categories are never created here.
                if (tierCategory == null) {
                    throw new IllegalArgumentException("Site: " + site.getSiteName() + " could not be added to existing tiers.");
                }
                tierCategory.addSite(site);
            }
        }
    }

    /**
     * Removes a site from the tier category.
     *
     * @param site site to be removed.
     */
    public void removeSite(Site site) {
        ValidationUtils.checkNull(site);
        synchronized (tierManagerLock) {
            String tierCategoryId = site.getTierCategoryId();
            if (tierCategoryId != null && !tierCategoryId.isEmpty()) {
                TierCategory tierCategory = tierMap.get(tierCategoryId);
                if (tierCategory == null) {
                    throw new IllegalArgumentException("Site: " + site.getSiteName() + " could not be removed from existing tiers.");
                }
                tierCategory.removeSite(site);
            }
        }
    }

    /**
     * Updates a specified site between the tier categories.
     *
     * @param oldSite old site definition. The site can't be null.
     * @param newSite new site definition. The site can't be null.
     */
    public void updateSite(Site oldSite, Site newSite) {
        ValidationUtils.checkNull(newSite);
        // Java monitors are reentrant, so the nested removeSite and addSite calls take the same
        // lock and the move happens as one step.
        synchronized (tierManagerLock) {
            String newTierCategoryId = newSite.getTierCategoryId();
            if (newTierCategoryId != null && !newTierCategoryId.isEmpty()) {
                // The target is checked before anything is removed, so a bad new id leaves the old
                // placement intact.
                TierCategory newTierCategory = tierMap.get(newTierCategoryId);
                if (newTierCategory == null) {
                    throw new IllegalArgumentException(newTierCategoryId + " is not an existing tier category ID.");
                }
                // Remove must come before add. Removal is by site id, so the reverse order would
                // drop a site that keeps its id and category.
                removeSite(oldSite);
                addSite(newSite);
            } else { //site contains null or empty tier category ID, so it should be deleted from tier categories
                removeSite(oldSite);
            }
        }
    }

    /**
     * Removes all the sites from all tiers
     */
    public void clearSites() {
        synchronized (tierManagerLock) {
            // Categories stay; only their sites are emptied.
            tierMap.values().forEach(TierCategory::clearSites);
        }
    }

    public void shutdown() {
        // Do nothing
    }

}
