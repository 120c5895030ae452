/*
 * Makes sure a "*Hide-SD-WAN-Control" display filter exists. When the filter repository lacks it,
 * createAndSaveFilter resolves or creates the "SDWanControlDefinition" protocol/application
 * definition. It then copies the entries and color mappings of the "*DefaultFilterGroup" filter if
 * that filter exists, and appends one IPv4 HIDE entry pointing at the definition's UUID. The
 * definition is resolved first because the new entry refers to it only by UUID. Name or UUID
 * clashes in either repository are logged, not thrown.
 */
package com.melritix.lanet.common.core.netflow.filter.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultHideSdWanControlFilterCreator
{
    public static final String HIDE_SD_WAN_CONTROL_FILTER = "*Hide-SD-WAN-Control";
    /**
     * Same text as DefaultCiscoVoiceFilterCreator.HIDE_SD_WAN_CONTROL_DEFINITION, so the existence
     * check in getOrCreateDefaultDefinitionUuid also finds a definition that the voice creator
     * stored under this name.
     */
    public static final String HIDE_SD_WAN_CONTROL_DEFINITION = "SDWanControlDefinition";
    /**
     * Name of the filter whose entries and color mappings seed the new filter;
     * extractDefaultDisplayFilter looks it up.
     */
    private static final String DEFAULT_FILTER_GROUP_NAME = "*DefaultFilterGroup";
    private static final Logger LOGGER = LogManager.getLogger();

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public void createAndSaveFilter(NFDisplayFilterRepositorySet repositorySet)
    {
        // If a filter with this name is already stored, nothing is changed or created, not even
        // the definition.
        if (!repositorySet.getFilterRepository().containsEntry(HIDE_SD_WAN_CONTROL_FILTER))
        {
            LOGGER.info("*Hide-SD-WAN-Control does not exist, creating the default filter.");

            final UUID protocolApplicationFilterId = getOrCreateDefaultDefinitionUuid(repositorySet);

            List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
            List<ColorMappingDefinition> colorMappingDefinitions = new ArrayList<>();

            // If the default group exists, its entries come first and the hide entry ends up last.
            // If it is missing, the new filter has only the hide entry and uses the default color
            // settings.
            final NFDisplayFilter defaultDisplayFilter = extractDefaultDisplayFilter(repositorySet.getFilterRepository());

            if (defaultDisplayFilter != null)
            {
                filterEntries.addAll(defaultDisplayFilter.getFilterEntries());
                colorMappingDefinitions.addAll(defaultDisplayFilter.getColorMappingDefinitions());
            }
            else
            {
                colorMappingDefinitions.addAll(ColorMappingDefinitionUtils.getDefaultSettings());
            }

            final NFDisplayFilterSettingsEntry portFilterSettingsEntry = createDefaultFilterSettingsEntry(protocolApplicationFilterId);
            filterEntries.add(portFilterSettingsEntry);

            // A fresh random UUID becomes the new filter's alternate id; the trailing true is
            // passed straight through to NFDisplayFilter.newInstance.
            final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance(HIDE_SD_WAN_CONTROL_FILTER, UUID.randomUUID(), filterEntries,
                                                                              colorMappingDefinitions, true);

            try
            {
                repositorySet.getFilterRepository().addEntry(displayFilter);
            }
            catch (DuplicateNameException dne)
            {
                // Name or UUID clashes are logged and the filter is not stored; nothing is thrown
                // to the caller.
                LOGGER.error("Unexpectedly encountered a duplicate NetFlow display filter named " + '"' + dne.getDuplicateName() + '"' + '.');
            }
            catch (DuplicateAlternateIdException daie)
            {
                LOGGER.error("Unexpectedly encountered a duplicate UUID for the " + '"' + HIDE_SD_WAN_CONTROL_FILTER + '"' + " filter. Unable to add this filter.");
            }
        }
    }

    /**
     * Returns the UUID the hide entry should reference. If no definition with the name exists, a
     * UDP definition is built with a new random UUID and added; if that add fails on the name, the
     * existing definition's alternate id is used instead. If the definition already exists, its
     * alternate id is returned and the random UUID goes unused.
     */
    private UUID getOrCreateDefaultDefinitionUuid(NFDisplayFilterRepositorySet repositorySet)
    {
        ValidationUtils.checkNull(repositorySet);

        // Generated before the existence check; only the create branch keeps this value.
        UUID protocolApplicationFilterId = UUID.randomUUID();
        if (!repositorySet.getDefinitionRepository().containsEntry(HIDE_SD_WAN_CONTROL_DEFINITION))
        {
            LOGGER.info(HIDE_SD_WAN_CONTROL_DEFINITION + " does not exist, creating the default definition.");

            final ProtocolApplicationEntry entry = L4ProtocolPortsEntry.newInstance(true,
                                                                                    StandardIpProtocol.UDP.getIpProtocol(),
                                                                                    SourceDestinationMatchType.SOURCE_AND_DESTINATION,
                                                                                    "18000",
                                                                                    "19000");
            final ProtocolApplicationDefinition protocolApplicationDefinition = ProtocolApplicationDefinition.newInstance(true, protocolApplicationFilterId,
                                                                                                                          HIDE_SD_WAN_CONTROL_DEFINITION, Arrays.asList(entry));
            try
            {
                repositorySet.getDefinitionRepository().addEntry(protocolApplicationDefinition);
            }
            catch (DuplicateNameException dne)
            {
                LOGGER.error("Unexpectedly encountered a duplicate NetFlow display filter named " + '"' + dne.getDuplicateName() + '"' + '.');
                LOGGER.error("Using existing protocol definition");
                protocolApplicationFilterId = repositorySet.getDefinitionRepository().getAlternateId(dne.getDuplicateName());
            }
            catch (DuplicateAlternateIdException daie)
            {
                // On a UUID clash the random UUID is still returned, although no definition was
                // stored under it.
                LOGGER.error("Unexpectedly encountered a duplicate UUID for the " + '"' + HIDE_SD_WAN_CONTROL_DEFINITION + '"' + " definition. Unable to add this filter.");
            }
        }
        else
        {
            protocolApplicationFilterId = repositorySet.getDefinitionRepository().getAlternateId(HIDE_SD_WAN_CONTROL_DEFINITION);
        }
        return protocolApplicationFilterId;
    }

    /**
     * Same settings as the voice creator's hide entry: HIDE, IPv4, and a protocol/application
     * filter by the given UUID.
     */
    private NFDisplayFilterSettingsEntry createDefaultFilterSettingsEntry(UUID protocolApplicationFilterId)
    {

        ValidationUtils.checkNull(protocolApplicationFilterId);

        final NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.HIDE);
        portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        portFilterSettingsEntry.setProtocolApplicationFilter(protocolApplicationFilterId);
        portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        return portFilterSettingsEntry;
    }

    /**
     * Returns the default group filter, or null when the repository reports it missing;
     * createAndSaveFilter treats null as a signal to start from the default color settings with no
     * copied entries.
     */
    private NFDisplayFilter extractDefaultDisplayFilter(NFDisplayFilterRepository repository)
    {
        ValidationUtils.checkNull(repository);

        try
        {
            return repository.getEntry(DEFAULT_FILTER_GROUP_NAME);
        }
        catch (EntryDoesNotExistException e)
        {
            LOGGER.warn("No " + DEFAULT_FILTER_GROUP_NAME + " exists");
            return null;
        }
    }
}
