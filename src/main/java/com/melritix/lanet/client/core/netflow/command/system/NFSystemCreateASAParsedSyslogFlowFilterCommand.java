/*
 * Builds a new display filter named "ASA Syslog Filter" from address variables parsed out of a
 * syslog message, without showing a dialog. The constructor keeps the typed request and its parsed
 * variable map. execute passes this object as the NFCreateDisplayFilterCommand to the helper,
 * along with the repository set from the model's display filter manager.
 * createDisplayFilterEntries produces at most one IPv4 entry, choosing between a
 * source/destination pair and an inside/outside pair of addresses.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.remote.netflow.request.system.NFSystemCreateASAParsedSyslogFlowFilterRequest;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemCreateASAParsedSyslogFlowFilterCommand extends NFSystemCommandImpl implements NFCreateDisplayFilterCommand {

  private static final Logger LOGGER = LogManager.getLogger();
  
  /**
   * Every entry uses SHOW; no code path here reads an action from the request.
   */
  private FilterEntryAction filterEntryAction = FilterEntryAction.SHOW;
  /**
   * Taken from the request once in the constructor; createDisplayFilterEntries reads only this
   * field.
   */
  private Map<String, String> parsedVars;
  /**
   * Kept in its specific type because getRequest returns the base NFSystemRequest, and the
   * filter-on set is read from it.
   */
  private NFSystemCreateASAParsedSyslogFlowFilterRequest nfSystemCreateASAParsedSyslogFlowFilterRequest;

  public NFSystemCreateASAParsedSyslogFlowFilterCommand(NFSystemController controller, NFSystemModel model,
      NFSystemCreateASAParsedSyslogFlowFilterRequest request) {
    super(controller, model, request);
    this.nfSystemCreateASAParsedSyslogFlowFilterRequest = request;
    this.parsedVars = request.getParsedVars();
  }

  @Override
  public NFCommandDisplayFilterResult execute() {
    LOGGER.info("NFCommandDisplayFilter#execute");

    // Only the request's source is needed here, so the base type is enough.
    NFSystemRequest request = getRequest();

    NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
    NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

    // The dialog is always suppressed for this command.
    boolean shouldDisplayDialog = false;
    return NFDisplayFilterCommandHelper.createNewDisplayFilterFromEntryForSystemCommands(getModel().getServices(),
        getController(), request.getSource(), this, shouldDisplayDialog, "ASA Syslog Filter", repositorySet);
  }

  @Override
  public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet)
      throws Exception {
    List<NFDisplayFilterEntry> newEntries = new ArrayList<>();

    // Each pair counts only when both keys are present; for example, src_addr without dst_addr
    // leaves this false.
    boolean containsSourceDestinationAddresses = parsedVars.keySet().contains("src_addr") && parsedVars.keySet().contains("dst_addr");
    boolean containsInsideOutsideAddresses = parsedVars.keySet().contains("in_addr") && parsedVars.keySet().contains("out_addr");

    // When both pairs are present, the source/destination pair wins and the inside/outside
    // addresses are ignored; with keys src_addr, dst_addr and in_addr only, this branch runs.
    if (containsSourceDestinationAddresses) {
      IpAddress sourceIp = IpAddress.parse(parsedVars.get("src_addr"));
      IpAddress destinationIp = IpAddress.parse(parsedVars.get("dst_addr"));
      // A flow must match both addresses: the source address as source and the destination address
      // as destination.
      SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
      byte colorMappingId = 0;
      Set<FilterOn> filterOnSet = nfSystemCreateASAParsedSyslogFlowFilterRequest.getFilterOnSet();
      // IPv4 is fixed here regardless of what the parsed addresses contain.
      IpVersionMatchType ipVersionMatchType = IpVersionMatchType.IPv4;
      Ipv4AddressSourceDestinationFilter ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(sourceDestinationMatchType, sourceIp.format(), destinationIp.format());
      // A new UUID is generated for each entry built.
      UUID randomUUID = UUID.randomUUID();

      // Unlike the fixed-color factory method used by the subnet commands, this one takes the
      // color mapping id (0) and the UUID explicitly. The entry is enabled, and the nulls and 0
      // leave the other criteria unset.
      NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newInstance(true,
          filterEntryAction, ipVersionMatchType, colorMappingId, filterOnSet, null, null, randomUUID, ipv4Filter,
          null, 0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, null);

      newEntries.add(newEntry);
    } else if (containsInsideOutsideAddresses) {
      IpAddress inIp = IpAddress.parse(parsedVars.get("in_addr"));
      IpAddress outIp = IpAddress.parse(parsedVars.get("out_addr"));
      // Inside and outside addresses carry no direction, so either address may match on either
      // side of the flow.
      SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
      byte colorMappingId = 0;
      Set<FilterOn> filterOnSet = nfSystemCreateASAParsedSyslogFlowFilterRequest.getFilterOnSet();
      IpVersionMatchType ipVersionMatchType = IpVersionMatchType.IPv4;
      // The inside address goes in the first address slot and the outside address in the second.
      Ipv4AddressSourceDestinationFilter ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(sourceDestinationMatchType, inIp.format(), outIp.format());
      UUID randomUUID = UUID.randomUUID();

      NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newInstance(true,
          filterEntryAction, ipVersionMatchType, colorMappingId, filterOnSet, null, null, randomUUID, ipv4Filter,
          null, 0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, null);

      newEntries.add(newEntry);
    }

    // Empty when neither complete pair was found, for example a map holding only in_addr and
    // dst_addr.
    return newEntries;
  }
}
