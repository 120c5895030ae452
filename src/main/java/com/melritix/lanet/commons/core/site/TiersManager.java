/*
 * Ties the two sub-managers to the single tiers.xml file in the app data directory. load must run
 * first: it loads the categories, then the categorizations filtered to those categories, then
 * writes the file back, so defaults or dropped entries are persisted. save rebuilds the whole file
 * from the current state. selectCategorization saves after each change, while site operations
 * change memory only; the file keeps categories by id alone.
 */
package com.melritix.lanet.commons.core.site;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class TiersManager {
    private final TierCategoriesManager tierCategoriesManager;
    private final TierCategorizationManager tierCategorizationManager;
    /**
     * Created in a field initializer, so each constructor must declare its checked JAXBException
     * and SAXException.
     */
    private final ConfigFilePersister<TiersXMLContainer> persistence = ConfigFilePersisterFactory.makeXmlFilePersister(
            TiersXMLContainer.class);
    private final FileLocations fileLocation;

    /**
     * Both sub-managers read this same file name, so load and save work on one file.
     */
    public static final String TIERS_XML_FILE = "tiers.xml";

    public TiersManager(FileLocations fileLocation) throws JAXBException, SAXException {
        this.fileLocation = fileLocation;
        this.tierCategoriesManager = new TierCategoriesManager(fileLocation);
        this.tierCategorizationManager = new TierCategorizationManager(fileLocation);
    }

    public void load() throws JAXBException, IOException {
        tierCategoriesManager.load();
        // Categorizations are filtered against the loaded categories, so the categories must be
        // loaded first.
        tierCategorizationManager.load(tierCategoriesManager.getTierCategories().stream().collect(Collectors.toSet()));
        save();
    }

    public void save() throws IOException, JAXBException {
        List<TierCategory> tierCategories = getCategories();
        // Writes the selected id, the category ids and the categorizations together, replacing the
        // file as a whole.
        persistence.writeFile(fileLocation.getAppDataDir(), TIERS_XML_FILE, new TiersXMLContainer(
                new CategorizationIdXmlElement(getSelectedCategorization().getId()),
                TierConverter.convertToCategoryXmlElementList(tierCategories),
                TierConverter.convertToTierCategorizationXmlElement(this.getCategorizations(), tierCategories)));
    }

    public TierCategory getCategory(String id) {
        return tierCategoriesManager.getTierCategory(id);
    }

    public List<TierCategory> getCategories() {
        return tierCategoriesManager.getTierCategories();
    }

    public TierCategorizationDisplayMapper getSelectedCategorization() {
        return tierCategorizationManager.getSelectedTierCategorization();
    }

    public TierCategorizationDisplayMapper selectCategorization(String id) throws IOException, JAXBException, IllegalArgumentException {
        // An unknown id throws here before save, so a rejected selection leaves the file
        // unchanged.
        TierCategorizationDisplayMapper tierCategorizationDisplayMapper = tierCategorizationManager.setSelectedId(id);
        save();
        return tierCategorizationDisplayMapper;
    }

    public List<TierCategorizationDisplayMapper> getCategorizations() {
        // A new list in the map's iteration order, not the order in the file.
        return new ArrayList<>(tierCategorizationManager.getAllTierCategorizations().values());
    }

    public void addSiteToTier(Site site) {
        ValidationUtils.checkNull(site);
        tierCategoriesManager.addSite(site);
    }

    public void updateSiteInTier(Site oldSite, Site newSite) {
        // Both sites are checked here, while TierCategoriesManager.updateSite checks only the new
        // one.
        ValidationUtils.checkNull(oldSite);
        ValidationUtils.checkNull(newSite);
        tierCategoriesManager.updateSite(oldSite, newSite);
    }

    public void removeSiteFromTier(Site site) {
        ValidationUtils.checkNull(site);
        tierCategoriesManager.removeSite(site);
    }

    public void removeSites() {
        // Empties every category's site list but keeps the categories themselves.
        tierCategoriesManager.clearSites();
    }

    public void shutdown() {
        tierCategoriesManager.shutdown();
        tierCategorizationManager.shutdown();
    }
}
