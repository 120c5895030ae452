/*
 * Keeps the available tier categorizations, each mapping tier category ids to display names, and
 * records which one is selected. load reads the shared tiers XML file, builds one display mapper
 * per stored categorization limited to the given categories, and then selects the stored id. If
 * the file can't be read, or the stored selection is invalid and no categorizations were read, it
 * falls back to two built-in categorizations with the numbered one selected. The selection changes
 * only through setSelectedId, which rejects ids missing from the current map, so load or
 * setTierDisplayValueMappers must run before any other call.
 */
package com.melritix.lanet.commons.core.site;

import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class TierCategorizationManager {
    /**
     * Keyed by categorization id and replaced as a whole on each load, so it stays null until load
     * or setTierDisplayValueMappers runs.
     */
    private Map<String, TierCategorizationDisplayMapper> tierDisplayValueMappers;
    /**
     * Assigned only inside setSelectedId, after checking that the id is a key of the map at that
     * moment.
     */
    private String selectedCategorizationId;
    private ConfigFilePersister<TiersXMLContainer> persistence;
    private FileLocations fileLocation;

    private static final Logger LOGGER = LogManager.getLogger();

    public TierCategorizationManager(FileLocations fileLocations) throws JAXBException, SAXException {
        fileLocation = fileLocations;
        persistence = ConfigFilePersisterFactory.makeXmlFilePersister(TiersXMLContainer.class);
    }

    public void load(Set<TierCategory> tierCategoryIds)  {
        // A fresh map on each call drops any categorization left over from an earlier load.
        tierDisplayValueMappers = new HashMap<>();
        TiersXMLContainer tiersXMLContainer = null;
        try {
            tiersXMLContainer = persistence.readFile(fileLocation.getAppDataDir(), TiersManager.TIERS_XML_FILE);
        } catch (IOException e) {
            // The IOException leaves the container null, which sends control to the built-in
            // branch below.
            LOGGER.error(e.getMessage() + ". Default configuration will be used.");
        }
        if (tiersXMLContainer != null) {
            // The converter drops display entries whose category id is not in tierCategoryIds, so
            // each mapper describes only loaded categories.
            List<TierCategorizationDisplayMapper> tierCategorizationDisplayMappers = TierConverter.convertToTierCategorizationDisplayMapperList(tiersXMLContainer.getTierCategorizationXmlElementsList(), tierCategoryIds);
            tierCategorizationDisplayMappers.forEach(tierCategorizationDisplayMapper -> tierDisplayValueMappers.put(tierCategorizationDisplayMapper.getId(), tierCategorizationDisplayMapper));
            try {
                // The stored selection must name one of the mappers just read; otherwise
                // setSelectedId throws and the catch below picks a substitute.
                setSelectedId(tiersXMLContainer.getSelectedCategorizationId().getCategorizationId());
            } catch (IllegalArgumentException iae) {
                // With nothing read from the file there is nothing to fall back to, so the
                // built-ins are added; otherwise the first one in file order wins. For example, if
                // the file lists "a" and "b" but selects "c", then "a" is selected.
                if (tierCategorizationDisplayMappers.isEmpty()) {
                    LOGGER.warn(iae.getMessage() + " Default configuration will be used.");
                    loadBuiltInCategorizations();
                } else {
                    LOGGER.warn(iae.getMessage() + " First available tier categorization will be used instead.");
                    setSelectedId(tierCategorizationDisplayMappers.get(0).getId());
                }
            }
        } else {
            loadBuiltInCategorizations();
        }
    }

    private void loadBuiltInCategorizations() {
        // Puts into the existing map, so the built-ins sit beside any categorizations already
        // read.
        tierDisplayValueMappers.put(NumberedTierDisplayValueMapper.ID, new NumberedTierDisplayValueMapper());
        tierDisplayValueMappers.put(MedalTierDisplayValueMapper.ID, new MedalTierDisplayValueMapper());
        setSelectedId(NumberedTierDisplayValueMapper.ID);
    }

    /**
     * Retrieves the selected tier categorization.
     *
     * @return selected categorization
     */
    public TierCategorizationDisplayMapper getSelectedTierCategorization() {
        // Returns null when nothing is selected yet or when the selected id is no longer a key.
        return tierDisplayValueMappers.get(selectedCategorizationId);
    }

    /**
     * Retrieves all categorization mappers.
     *
     * @return all categorization mappers
     */
    public Map<String, TierCategorizationDisplayMapper> getAllTierCategorizations() {
        return tierDisplayValueMappers;
    }
    /**
     * Sets the tier display value mappers.
     *
     * @param tierDisplayValueMappers categorization mappers keyed by categorization id
     */
    public void setTierDisplayValueMappers(Map<String, TierCategorizationDisplayMapper> tierDisplayValueMappers) {
        // The selection is neither checked nor reset, so if the selected id is absent from the new
        // map, getSelectedTierCategorization returns null until setSelectedId is called.
        this.tierDisplayValueMappers = tierDisplayValueMappers;
    }

    /**
     * Retrieves the selected id for the tier categorization.
     *
     * @return selected id
     */
    public String getSelectedId() {
        return selectedCategorizationId;
    }

    /**
     * Sets the selected id for the tier categorization.
     *
     * @param id value that needs to be selected
     * @throws IllegalArgumentException if id does not exist
     */
    public TierCategorizationDisplayMapper setSelectedId(String id) throws IllegalArgumentException {
        // The check comes before the assignment, so a rejected id keeps the previous selection.
        if (tierDisplayValueMappers.containsKey(id)) {
            selectedCategorizationId = id;
        } else {
            LOGGER.error("SelectedId: " + id + "does not exist.");
            throw new IllegalArgumentException("SelectedId: " + id + " does not exist.");
        }
        return getSelectedTierCategorization();
    }

    public void shutdown() {
        // do nothing
    }
}
