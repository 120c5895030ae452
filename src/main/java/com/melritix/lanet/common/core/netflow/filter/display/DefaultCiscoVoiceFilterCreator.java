/*
 * Builds the default "*Cisco-Voice" NetFlow display filter from six protocol/application
 * definitions: one UDP definition that is hidden, and five voice protocol definitions that are
 * shown. Each create*Entry method gets the UUID of its named definition through the inherited
 * getOrCreateFilterDefinitionUuid and wraps it in an IPv4 settings entry that filters on
 * protocol/application. createFilterEntries collects these entries in a fixed order and sets a
 * color mapping id on the five shown ones. createFilterDefinitionUuid picks a definition builder
 * by the name's position in filterDefinitionNames and stores the result in the definition
 * repository; if the name is already taken, it returns the existing definition's UUID instead.
 */
package com.melritix.lanet.common.core.netflow.filter.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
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

/**
 * Sets the inherited filterName and filterDefinitionNames fields and fills in the entry, color
 * mapping and definition hooks that it overrides from AbstractDefaultFilterCreator.
 */
public class DefaultCiscoVoiceFilterCreator extends AbstractDefaultFilterCreator
{
    /**
     * Name of the display filter this creator produces; the constructor copies it into the
     * inherited filterName.
     */
    public static final String CISCO_VOICE_FILTER = "*Cisco-Voice";

    /**
     * Same text as DefaultHideSdWanControlFilterCreator.HIDE_SD_WAN_CONTROL_DEFINITION, so both
     * creators refer to one definition name in the definition repository.
     */
    public static final String HIDE_SD_WAN_CONTROL_DEFINITION = "SDWanControlDefinition";
    /**
     * These names are both the stored definition names and the lookup keys:
     * createFilterDefinitionUuid finds each one by its position in filterDefinitionNames, so
     * renaming one here also renames the definition that gets stored.
     */
    public static final String MGCP = "cisco mgcp";
    public static final String SKINNY = "cisco skinny";
    public static final String H323 = "cisco h323";
    public static final String SIP = "cisco sip";
    public static final String RTP = "cisco rtp";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The order of filterDefinitionNames matters: positions 0 to 5 must match the case labels in
     * createFilterDefinitionUuid. Reordering this array without reordering the switch would build
     * the wrong definition for a name.
     */
    public DefaultCiscoVoiceFilterCreator()
    {
        filterName = CISCO_VOICE_FILTER;
        filterDefinitionNames = new String[] {HIDE_SD_WAN_CONTROL_DEFINITION, MGCP, SKINNY, H323, SIP, RTP};
    }

    /**
     * Builds one entry per definition, in the same order as filterDefinitionNames, with the hide
     * entry first; the returned list keeps that order.
     */
    @Override
    protected List<NFDisplayFilterEntry> createFilterEntries(NFDisplayFilterRepositorySet repositorySet, List<ColorMappingDefinition> colorMappingDefinitions)
    {
        final List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();

        // The hide entry gets no setColorMappingId call, unlike the five shown entries below.
        NFDisplayFilterSettingsEntry hideSdWanEntry = createHideSdWanEntry(repositorySet);
        filterEntries.add(hideSdWanEntry);

        NFDisplayFilterSettingsEntry mgcpEntry = createMgcpEntry(repositorySet);
        // Each shown protocol gets its own fixed color mapping id, and the ids do not follow list
        // order (MGCP 0, Skinny 1, H323 4, SIP 6, RTP 5). Change them entry by entry, not by
        // position.
        mgcpEntry.setColorMappingId((byte) 0);
        filterEntries.add(mgcpEntry);

        NFDisplayFilterSettingsEntry skinnyEntry = createSkinnyEntry(repositorySet);
        skinnyEntry.setColorMappingId((byte) 1);
        filterEntries.add(skinnyEntry);

        NFDisplayFilterSettingsEntry h323Entry = createH323Entry(repositorySet);
        h323Entry.setColorMappingId((byte) 4);
        filterEntries.add(h323Entry);

        NFDisplayFilterSettingsEntry sipEntry = createSipEntry(repositorySet);
        sipEntry.setColorMappingId((byte) 6);
        filterEntries.add(sipEntry);

        NFDisplayFilterSettingsEntry rtpEntry = createRtpEntry(repositorySet);
        rtpEntry.setColorMappingId((byte) 5);
        filterEntries.add(rtpEntry);

        return filterEntries;
    }

    /**
     * Delegates to the inherited createDefaultVoiceColorMappingDefinitions, so this filter uses
     * that shared voice color set rather than building its own.
     */
    @Override
    protected List<ColorMappingDefinition> createColorMappingDefinitions(NFDisplayFilterRepositorySet repositorySet)
    {
        return createDefaultVoiceColorMappingDefinitions(repositorySet);
    }

    /**
     * The only entry builder here that sets HIDE instead of SHOW, so flows matching the SD-WAN
     * control definition are removed from the display rather than shown.
     */
    private NFDisplayFilterSettingsEntry createHideSdWanEntry(NFDisplayFilterRepositorySet repositorySet)
    {
        ValidationUtils.checkNull(repositorySet);

        // The entry refers to the definition only by this UUID; the definition object itself is
        // never attached to the entry.
        UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, HIDE_SD_WAN_CONTROL_DEFINITION);

        final NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.HIDE);
        portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
        // Every entry builder in this class pairs the UUID with the PROTOCOL_APPLICATION flag in
        // the entry's filter-on set.
        portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        return portFilterSettingsEntry;
    }

    /**
     * Same shape as the hide entry but with SHOW; createFilterEntries sets the color id afterwards
     * (0 for MGCP).
     */
    private NFDisplayFilterSettingsEntry createMgcpEntry(NFDisplayFilterRepositorySet repositorySet)
    {
        ValidationUtils.checkNull(repositorySet);

        UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, MGCP);

        final NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.SHOW);
        portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
        portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        return portFilterSettingsEntry;
    }

    /**
     * SHOW entry for the Skinny definition; createFilterEntries applies color id 1 after this
     * returns.
     */
    private NFDisplayFilterSettingsEntry createSkinnyEntry(NFDisplayFilterRepositorySet repositorySet)
    {
        ValidationUtils.checkNull(repositorySet);

        UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, SKINNY);

        final NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.SHOW);
        portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
        portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        return portFilterSettingsEntry;
    }

    /**
     * SHOW entry for the H323 definition; createFilterEntries applies color id 4 after this
     * returns.
     */
    private NFDisplayFilterSettingsEntry createH323Entry(NFDisplayFilterRepositorySet repositorySet)
    {
        ValidationUtils.checkNull(repositorySet);

        UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, H323);

        final NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.SHOW);
        portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
        portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        return portFilterSettingsEntry;
    }

    /**
     * SHOW entry for the SIP definition; createFilterEntries applies color id 6 after this
     * returns.
     */
    private NFDisplayFilterSettingsEntry createSipEntry(NFDisplayFilterRepositorySet repositorySet)
    {
        ValidationUtils.checkNull(repositorySet);

        UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, SIP);

        final NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.SHOW);
        portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
        portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        return portFilterSettingsEntry;
    }

    /**
     * SHOW entry for the RTP definition; createFilterEntries applies color id 5 after this
     * returns.
     */
    private NFDisplayFilterSettingsEntry createRtpEntry(NFDisplayFilterRepositorySet repositorySet)
    {
        ValidationUtils.checkNull(repositorySet);

        UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, RTP);

        final NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.SHOW);
        portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
        portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
        return portFilterSettingsEntry;
    }

    /**
     * Picks a definition builder by the name's index in filterDefinitionNames and stores the
     * result under the UUID passed in. For example, "cisco h323" is at index 3, so
     * createH323Definition builds a definition with filterDefinitionUuid and its TCP and UDP
     * entries. On success the same UUID is returned. If a definition with that name is already
     * stored, that definition's alternate id is returned instead, so the caller points at the
     * stored one.
     */
    @Override
    protected UUID createFilterDefinitionUuid(NFDisplayFilterRepositorySet repositorySet, String filterDefinitionName, UUID filterDefinitionUuid)
    {
        ProtocolApplicationDefinition protocolApplicationDefinition = null;

        // indexOf compares with String.equals, so the match is exact and case-sensitive; a name
        // missing from the array gives -1 and falls to the default branch.
        int index = Arrays.asList(filterDefinitionNames).indexOf(filterDefinitionName);
        switch (index)
        {
            case 0:
                protocolApplicationDefinition = createHideSdWanDefinition(filterDefinitionUuid);
                break;
            case 1:
                protocolApplicationDefinition = createMgcpDefinition(filterDefinitionUuid);
                break;
            case 2:
                protocolApplicationDefinition = createSkinnyDefinition(filterDefinitionUuid);
                break;
            case 3:
                protocolApplicationDefinition = createH323Definition(filterDefinitionUuid);
                break;
            case 4:
                protocolApplicationDefinition = createSipDefinition(filterDefinitionUuid);
                break;
            case 5:
                protocolApplicationDefinition = createRtpDefinition(filterDefinitionUuid);
                break;
            default:
                LOGGER.error("Not a valid filter definition name");
        }

        try
        {
            repositorySet.getDefinitionRepository().addEntry(protocolApplicationDefinition);
        }
        catch (DuplicateNameException dne)
        {
            LOGGER.error("Unexpectedly encountered a duplicate NetFlow display filter named " + '"' + dne.getDuplicateName() + '"' + '.');
            LOGGER.error("Using existing protocol definition");
            // On a name clash the new definition is not stored; the alternate id of the definition
            // already stored under that name replaces the argument, so the returned UUID matches
            // the repository.
            filterDefinitionUuid = repositorySet.getDefinitionRepository().getAlternateId(dne.getDuplicateName());
        }
        catch (DuplicateAlternateIdException daie)
        {
            // A UUID clash is only logged; filterDefinitionUuid stays as passed in and is returned
            // unchanged.
            LOGGER.error("Unexpectedly encountered a duplicate UUID for the " + '"' + filterDefinitionName + '"' + " definition. Unable to add this filter.");
        }
        return filterDefinitionUuid;
    }

    /**
     * UDP definition matched with SOURCE_AND_DESTINATION, unlike the voice definitions that use
     * SOURCE_OR_DESTINATION. Every builder here passes true as the first argument to both the
     * entry and the definition.
     */
    private ProtocolApplicationDefinition createHideSdWanDefinition(UUID filterDefinitionUuid)
    {
        // Both port strings are filled here, together with SOURCE_AND_DESTINATION; the OR-matched
        // definitions below leave the second string empty.
        final ProtocolApplicationEntry entry = L4ProtocolPortsEntry.newInstance(true,
                                                                                StandardIpProtocol.UDP.getIpProtocol(),
                                                                                SourceDestinationMatchType.SOURCE_AND_DESTINATION,
                                                                                "18000",
                                                                                "19000");

        return ProtocolApplicationDefinition.newInstance(true, filterDefinitionUuid,
                                                         HIDE_SD_WAN_CONTROL_DEFINITION, Arrays.asList(entry));
    }

    /**
     * Skinny matches TCP only: a single entry with one space-separated list of three ports,
     * matched on either side.
     */
    private ProtocolApplicationDefinition createSkinnyDefinition(UUID filterDefinitionUuid)
    {
        final ProtocolApplicationEntry entry = L4ProtocolPortsEntry.newInstance(true,
                                                                                StandardIpProtocol.TCP.getIpProtocol(),
                                                                                SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                                                                                "2000 2001 2002",
                                                                                "");

        return ProtocolApplicationDefinition.newInstance(true, filterDefinitionUuid,
                                                         SKINNY, Arrays.asList(entry));
    }

    /**
     * RTP uses a single UDP entry with the same hyphenated span in both port strings, matched with
     * SOURCE_AND_DESTINATION like the hide definition.
     */
    private ProtocolApplicationDefinition createRtpDefinition(UUID filterDefinitionUuid)
    {
        final ProtocolApplicationEntry entry = L4ProtocolPortsEntry.newInstance(true,
                                                                                StandardIpProtocol.UDP.getIpProtocol(),
                                                                                SourceDestinationMatchType.SOURCE_AND_DESTINATION,
                                                                                "16384-32767",
                                                                                "16384-32767");

        return ProtocolApplicationDefinition.newInstance(true, filterDefinitionUuid,
                                                         RTP, Arrays.asList(entry));
    }

    /**
     * The SIP port list is repeated in a TCP entry and a UDP entry, because each
     * L4ProtocolPortsEntry takes one IP protocol; the definition holds both entries.
     */
    private ProtocolApplicationDefinition createSipDefinition(UUID filterDefinitionUuid)
    {
        final ProtocolApplicationEntry tcpEntry = L4ProtocolPortsEntry.newInstance(true,
                                                                                   StandardIpProtocol.TCP.getIpProtocol(),
                                                                                   SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                                                                                   "5060 5061",
                                                                                   "");
        final ProtocolApplicationEntry udpEntry = L4ProtocolPortsEntry.newInstance(true,
                                                                                   StandardIpProtocol.UDP.getIpProtocol(),
                                                                                   SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                                                                                   "5060 5061",
                                                                                   "");

        return ProtocolApplicationDefinition.newInstance(true, filterDefinitionUuid,
                                                         SIP, Arrays.asList(tcpEntry, udpEntry));
    }

    /**
     * H323 follows the same TCP-plus-UDP pattern as SIP, with one shared three-port list in both
     * entries.
     */
    private ProtocolApplicationDefinition createH323Definition(UUID filterDefinitionUuid)
    {
        final ProtocolApplicationEntry tcpEntry = L4ProtocolPortsEntry.newInstance(true,
                                                                                   StandardIpProtocol.TCP.getIpProtocol(),
                                                                                   SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                                                                                   "1718 1719 1720",
                                                                                   "");
        final ProtocolApplicationEntry udpEntry = L4ProtocolPortsEntry.newInstance(true,
                                                                                   StandardIpProtocol.UDP.getIpProtocol(),
                                                                                   SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                                                                                   "1718 1719 1720",
                                                                                   "");

        return ProtocolApplicationDefinition.newInstance(true, filterDefinitionUuid,
                                                         H323, Arrays.asList(tcpEntry, udpEntry));
    }

    /**
     * The two MGCP entries differ: the TCP list has three ports and the UDP list has two, so edit
     * each protocol's list separately.
     */
    private ProtocolApplicationDefinition createMgcpDefinition(UUID filterDefinitionUuid)
    {
        final ProtocolApplicationEntry tcpEntry = L4ProtocolPortsEntry.newInstance(true,
                                                                                   StandardIpProtocol.TCP.getIpProtocol(),
                                                                                   SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                                                                                   "2427 2428 2727",
                                                                                   "");
        final ProtocolApplicationEntry udpEntry = L4ProtocolPortsEntry.newInstance(true,
                                                                                   StandardIpProtocol.UDP.getIpProtocol(),
                                                                                   SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                                                                                   "2427 2727",
                                                                                   "");

        return ProtocolApplicationDefinition.newInstance(true, filterDefinitionUuid,
                                                         MGCP, Arrays.asList(tcpEntry, udpEntry));
    }
}
