/*
 * Creates a named display filter in the repository set when none with that name exists, with
 * subclasses supplying the filter entries, the color mappings and the creation of definitions.
 * createAndSaveFilter first builds the color mappings, then passes them to createFilterEntries,
 * and wraps both in a new NFDisplayFilter with a random UUID. A duplicate name or UUID is logged,
 * and the filter is then not saved. Helpers return the UUID of an existing filter definition or
 * have the subclass create one. They also relabel the leading color mappings, taken from the
 * "Voice" filter or from the defaults, with the protocol names.
 */
package com.melritix.lanet.common.core.netflow.filter.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDefaultFilterCreator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The order matters: the protocol at index i labels color mapping i, and
     * getColorMappingIndexForLabel returns that same index.
     */
    protected static final String[] protocols = {"MGCP", "Skinny", "Ventrilo TCP", "Ventrilo UDP", "H323", "RTP", "SIP"};

    /**
     * This must be set before createAndSaveFilter runs, because it is both the key for the
     * existence check and the new filter's name.
     */
    protected String filterName;

    /**
     * Not read anywhere in this class.
     */
    protected String[] filterDefinitionNames;

    protected static final String DEFAULT_FILTER_GROUP_NAME = "Voice";

    public void createAndSaveFilter(NFDisplayFilterRepositorySet repositorySet) {
        // Does nothing when a filter of this name already exists, so repeated calls leave that
        // filter as it is.
        if (!repositorySet.getFilterRepository().containsEntry(filterName)) {
            LOGGER.info(filterName + " does not exist, creating the default filter.");

            List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();

            // The color mappings are built first because createFilterEntries receives them, and
            // the same list is also stored in the filter.
            List<ColorMappingDefinition> colorMappingDefinitions = createColorMappingDefinitions(repositorySet);

            filterEntries.addAll(createFilterEntries(repositorySet, colorMappingDefinitions));

            NFDisplayFilter displayFilter = NFDisplayFilter.newInstance(filterName, UUID.randomUUID(), filterEntries, colorMappingDefinitions, true);

            // Both duplicate exceptions are only logged; the filter is then not added, and no
            // exception reaches the caller.
            try {
                repositorySet.getFilterRepository().addEntry(displayFilter);
            } catch (DuplicateNameException dne) {
                LOGGER.error("Unexpectedly encountered a duplicate NetFlow display filter named \""
                                + dne.getDuplicateName() + "\".");

            } catch (DuplicateAlternateIdException daie) {
                LOGGER.error("Unexpectedly encountered a duplicate UUID for the \"" + filterName
                                + "\" filter. Unable to add this filter.");
            }
        }
    }

    protected abstract List<NFDisplayFilterEntry> createFilterEntries(NFDisplayFilterRepositorySet repositorySet, List<ColorMappingDefinition> colorMappingDefinitions);

    protected UUID getOrCreateFilterDefinitionUuid(NFDisplayFilterRepositorySet repositorySet, String filterDefinition) {
        ValidationUtils.checkNull(repositorySet);

        // This random UUID is used only when the definition is absent, where it is handed to
        // createFilterDefinitionUuid; otherwise the stored alternate id replaces it.
        UUID filterDefinitionUuid = UUID.randomUUID();

        if (!repositorySet.getDefinitionRepository().containsEntry(filterDefinition)) {
            LOGGER.info(filterDefinition + " does not exist, creating the default definition.");
            filterDefinitionUuid = createFilterDefinitionUuid(repositorySet, filterDefinition, filterDefinitionUuid);
        } else {
            filterDefinitionUuid = repositorySet.getDefinitionRepository().getAlternateId(filterDefinition);
        }

        return filterDefinitionUuid;
    }

    /**
     * Receives the random UUID drawn by getOrCreateFilterDefinitionUuid and returns the UUID that
     * the caller then gets back.
     */
    protected abstract UUID createFilterDefinitionUuid(NFDisplayFilterRepositorySet repositorySet, String filterDefinition, UUID filterDefinitionUuid);

    protected abstract List<ColorMappingDefinition> createColorMappingDefinitions(NFDisplayFilterRepositorySet repositorySet);

    protected List<ColorMappingDefinition> createDefaultVoiceColorMappingDefinitions(NFDisplayFilterRepositorySet repositorySet) {
        List<ColorMappingDefinition> colorMappingDefinitions = new ArrayList<>();

        // Starts from the color mappings of the "Voice" filter if it exists, and otherwise from
        // the default settings.
        NFDisplayFilter defaultDisplayFilter = extractDefaultDisplayFilter(repositorySet.getFilterRepository());

        if (defaultDisplayFilter != null) {
            colorMappingDefinitions.addAll(defaultDisplayFilter.getColorMappingDefinitions());
        } else {
            colorMappingDefinitions.addAll(ColorMappingDefinitionUtils.getDefaultSettings());
        }

        // Relabels the first seven mappings, one for each protocol; the list needs at least
        // protocols.length items, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < protocols.length; i++) {
            ColorMappingDefinition colorMappingDefinition = colorMappingDefinitions.get(i);
            colorMappingDefinition.setLabel(protocols[i]);
        }

        return colorMappingDefinitions;
    }

    /**
     * Matches labels without regard to case: "sip" returns 6 and "Skinny" returns 1. An unknown
     * label returns -1, which callers must check before they use it as an index.
     */
    protected int getColorMappingIndexForLabel(String label) {
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i].equalsIgnoreCase(label)) {
                return i;
            }
        }

        return -1;
    }

    private NFDisplayFilter extractDefaultDisplayFilter(NFDisplayFilterRepository repository) {
        ValidationUtils.checkNull(repository);

        try {
            // A missing "Voice" filter produces a warning and null instead of an exception, so the
            // caller falls back to the defaults.
            return repository.getEntry(DEFAULT_FILTER_GROUP_NAME);

        } catch (EntryDoesNotExistException e) {
            LOGGER.warn("No " + DEFAULT_FILTER_GROUP_NAME + " exists");
            return null;
        }
    }

}
