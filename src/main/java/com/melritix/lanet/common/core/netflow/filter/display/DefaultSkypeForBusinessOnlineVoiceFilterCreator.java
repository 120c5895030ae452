/*
 * Builds a default NetFlow display filter, named by SKYPE_FOR_BUSINESS_VOICE_FILTER, from two
 * protocol/application definitions. One is SIP signaling on ports 5060 and 5061 over TCP and UDP.
 * The other is UDP audio media whose ports pair 50000-50019 with 50000-59999 or 3478.
 * createFilterEntries builds one IPv4 SHOW entry per definition, getting each UUID from the
 * inherited getOrCreateFilterDefinitionUuid. createFilterDefinitionUuid builds the named
 * definition and adds it to the definition repository.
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
 * Creates the "*SkypeForBusinessOnline-Voice" display filter, which matches SIP
 * traffic and Skype for Business Online audio media on UDP ports 50000-50019
 * paired with ports 50000-59999 or 3478.
 */
public class DefaultSkypeForBusinessOnlineVoiceFilterCreator extends AbstractDefaultFilterCreator {
  private static final Logger LOGGER = LogManager.getLogger();

  public static final String SKYPE_FOR_BUSINESS_VOICE_FILTER = "*SkypeForBusinessOnline-Voice";
  public static final String SIP = "cisco sip";
  /**
   * The audio definition is stored under this name, which differs from the filter name above.
   */
  public static final String SKYPE_FOR_BUSINESS_AUDIO = "*SkypeForBusinessOnline-Audio";

  public DefaultSkypeForBusinessOnlineVoiceFilterCreator() {
    filterName = SKYPE_FOR_BUSINESS_VOICE_FILTER;

    // Order matters: createFilterDefinitionUuid maps index 0 to the SIP definition and index 1 to
    // the audio definition, so reordering these names swaps which builder runs.
    filterDefinitionNames = new String[]{SIP, SKYPE_FOR_BUSINESS_AUDIO};
  }

  /**
   * Returns the SIP entry first and the audio entry second, with fixed color mapping ids 6 and 5
   * respectively.
   */
  @Override
  protected List<NFDisplayFilterEntry> createFilterEntries(NFDisplayFilterRepositorySet repositorySet, List<ColorMappingDefinition> colorMappingDefinitions) {
    List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();

    NFDisplayFilterSettingsEntry sipEntry = createSipEntry(repositorySet);
    sipEntry.setColorMappingId((byte) 6);
    filterEntries.add(sipEntry);

    NFDisplayFilterSettingsEntry skypeEntry = createSkypeForBusinessEntry(repositorySet);
    skypeEntry.setColorMappingId((byte) 5);
    filterEntries.add(skypeEntry);

    return filterEntries;
  }

  /**
   * Same inherited voice color mappings as the video filter creator.
   */
  @Override
  protected List<ColorMappingDefinition> createColorMappingDefinitions(NFDisplayFilterRepositorySet repositorySet) {
    return createDefaultVoiceColorMappingDefinitions(repositorySet);
  }

  private NFDisplayFilterSettingsEntry createSkypeForBusinessEntry(NFDisplayFilterRepositorySet repositorySet) {
    ValidationUtils.checkNull(repositorySet);

    // The entry keeps only this UUID reference; the UDP port rules live in the audio definition
    // stored under it.
    UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, SKYPE_FOR_BUSINESS_AUDIO);

    NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
    portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.SHOW);
    portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
    portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
    // Marks the protocol/application field as one this entry filters on, so the definition id set
    // above takes part in matching.
    portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);

    return portFilterSettingsEntry;
  }

  private NFDisplayFilterSettingsEntry createSipEntry(NFDisplayFilterRepositorySet repositorySet) {
    ValidationUtils.checkNull(repositorySet);

    UUID filterId = getOrCreateFilterDefinitionUuid(repositorySet, SIP);

    NFDisplayFilterSettingsEntry portFilterSettingsEntry = NFDisplayFilterSettingsEntry.newInstance();
    portFilterSettingsEntry.setFilterEntryAction(FilterEntryAction.SHOW);
    portFilterSettingsEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);
    portFilterSettingsEntry.setProtocolApplicationFilter(filterId);
    portFilterSettingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);

    return portFilterSettingsEntry;
  }

  /**
   * Builds the definition for the given name under the candidate UUID and stores it. Returns the
   * candidate on success, the existing definition's UUID when the name is taken, and the candidate
   * unchanged when the UUID is taken.
   */
  @Override
  protected UUID createFilterDefinitionUuid(NFDisplayFilterRepositorySet repositorySet, String filterDefinition, UUID filterDefinitionUuid) {
    ProtocolApplicationDefinition protocolApplicationDefinition = null;

    // Exact, case-sensitive lookup: SIP gives 0, SKYPE_FOR_BUSINESS_AUDIO gives 1, and any other
    // name gives -1 and reaches default.
    final int index = Arrays.asList(filterDefinitionNames).indexOf(filterDefinition);
    switch (index) {
      case 0:
        protocolApplicationDefinition = createSipDefinition(filterDefinitionUuid);
        break;
      case 1:
        protocolApplicationDefinition = createSkypeAudioDefinition(filterDefinitionUuid);
        break;
      default:
        LOGGER.error("Not a valid filter definition name");
    }

    try {
      repositorySet.getDefinitionRepository().addEntry(protocolApplicationDefinition);
    }
    catch (DuplicateNameException dne) {
      LOGGER.error("Unexpectedly encountered a duplicate NetFlow display filter named \"" + dne.getDuplicateName() + "\".");
      LOGGER.error("Using existing protocol definition");
      // Swaps in the UUID of the definition already stored under that name, so callers reference
      // the existing definition instead of the one just built.
      filterDefinitionUuid = repositorySet.getDefinitionRepository().getAlternateId(dne.getDuplicateName());
    }
    catch (DuplicateAlternateIdException daie) {
      LOGGER.error("Unexpectedly encountered a duplicate UUID for the \"" + filterDefinition + "\" definition. Unable to add this filter.");
    }

    return filterDefinitionUuid;
  }

  /**
   * Matches when either end's port is 5060 or 5061 (space-separated list), over TCP or UDP; the
   * second port string is empty.
   */
  private ProtocolApplicationDefinition createSipDefinition(UUID filterDefinitionUuid) {
    ProtocolApplicationEntry tcpEntry = L4ProtocolPortsEntry.newInstance(
        true, StandardIpProtocol.TCP.getIpProtocol(),
        SourceDestinationMatchType.SOURCE_OR_DESTINATION,
        "5060 5061",
        "");

    ProtocolApplicationEntry udpEntry = L4ProtocolPortsEntry.newInstance(
        true, StandardIpProtocol.UDP.getIpProtocol(),
        SourceDestinationMatchType.SOURCE_OR_DESTINATION,
        "5060 5061",
        "");

    ProtocolApplicationDefinition protocolApplicationDefinition = ProtocolApplicationDefinition.newInstance(true,
        filterDefinitionUuid,
        SIP,
        Arrays.asList(tcpEntry, udpEntry));

    return protocolApplicationDefinition;
  }

  /**
   * Every entry is UDP and needs both source and destination ports to match. Entries 2/3 and 4/5
   * are mirrored pairs, so direction does not matter: 50005 to 52000 matches entry2, 52000 to
   * 50005 matches entry3, 50005 to 3478 matches entry4. Because 50000-50019 lies inside
   * 50000-59999, any flow matching entry1 also matches entry2.
   */
  private ProtocolApplicationDefinition createSkypeAudioDefinition(UUID filterDefinitionUuid) {

    ProtocolApplicationEntry entry1 = L4ProtocolPortsEntry.newInstance(
        true, StandardIpProtocol.UDP.getIpProtocol(),
        SourceDestinationMatchType.SOURCE_AND_DESTINATION,
        "50000-50019",
        "50000-50019");

    ProtocolApplicationEntry entry2 = L4ProtocolPortsEntry.newInstance(
        true, StandardIpProtocol.UDP.getIpProtocol(),
        SourceDestinationMatchType.SOURCE_AND_DESTINATION,
        "50000-50019",
        "50000-59999");

    ProtocolApplicationEntry entry3 = L4ProtocolPortsEntry.newInstance(
        true, StandardIpProtocol.UDP.getIpProtocol(),
        SourceDestinationMatchType.SOURCE_AND_DESTINATION,
        "50000-59999",
        "50000-50019");

    ProtocolApplicationEntry entry4 = L4ProtocolPortsEntry.newInstance(
        true, StandardIpProtocol.UDP.getIpProtocol(),
        SourceDestinationMatchType.SOURCE_AND_DESTINATION,
        "50000-50019",
        "3478");

    ProtocolApplicationEntry entry5 = L4ProtocolPortsEntry.newInstance(
        true, StandardIpProtocol.UDP.getIpProtocol(),
        SourceDestinationMatchType.SOURCE_AND_DESTINATION,
        "3478",
        "50000-50019");

    ProtocolApplicationDefinition protocolApplicationDefinition = ProtocolApplicationDefinition.newInstance(true,
        filterDefinitionUuid,
        SKYPE_FOR_BUSINESS_AUDIO,
        Arrays.asList(entry1, entry2, entry3, entry4, entry5));

    return protocolApplicationDefinition;
  }
}
