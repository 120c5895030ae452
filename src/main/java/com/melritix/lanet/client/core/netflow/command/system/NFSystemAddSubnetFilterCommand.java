/*
 * Builds one IPv4 subnet display-filter entry from a subnet request and adds it to the current
 * display filter. Controller, model, request, type, execution id and background flag all come from
 * an inner NFSystemCommandImpl, which this class wraps instead of extending. execute fetches the
 * repository set from the model's display filter manager and passes it, the request's source and
 * dialog flag, and this object as the NFCreateDisplayFilterCommand to the helper.
 * createDisplayFilterEntries turns the request's subnet and source flag into the single entry.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateSubnetFilterRequest;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFCreateDisplayFilterCommand;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterCommandHelper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemAddSubnetFilterCommand implements NFSystemCommand<NFSystemCreateSubnetFilterRequest, NFCommandDisplayFilterResult>, NFCreateDisplayFilterCommand {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Holds the controller, model and request and creates the execution id once at construction, so
   * every getter below forwards here and returns the same values on each call.
   */
  private final NFSystemCommand<?, ?> command;

  public NFSystemAddSubnetFilterCommand(NFSystemController controller, NFSystemModel model, NFSystemRequest request) {
    this.command = new NFSystemCommandImpl(controller, model, request);
  }

  @Override
  public NFSystemCommands getType() {
    return command.getType();
  }

  @Override
  public NFSystemCreateSubnetFilterRequest getRequest() {
    // The factory builds this class for ADD_SUBNET_FILTER requests, and the cast relies on such a
    // request being an NFSystemCreateSubnetFilterRequest; any other request class fails here with
    // ClassCastException.
    return (NFSystemCreateSubnetFilterRequest) command.getRequest();
  }

  @Override
  public NFSystemModel getModel() {
    return command.getModel();
  }

  @Override
  public NFSystemController getController() {
    return command.getController();
  }

  @Override
  public NFCommandDisplayFilterResult execute() {
    NFSystemCreateSubnetFilterRequest request = (NFSystemCreateSubnetFilterRequest) command.getRequest();
    NFDisplayFilterClientManager displayFilterManager = getModel().getServices().getNFDisplayFilterManager();
    // The same repository set is passed to the helper, which receives this command as its entry
    // source.
    NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

    // Unlike the create variant, this helper call appends to the current filter, and whether a
    // dialog appears is taken from the request rather than fixed.
    return NFDisplayFilterCommandHelper.appendNewDisplayFilterFromEntryToCurrentFilterForSystemCommands(getModel().getServices(), getController(), request.getSource(), this, request.shouldDisplayDialog(), repositorySet);
  }

  @Override
  public List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet repositorySet) throws Exception {
    NFSystemCreateSubnetFilterRequest request = (NFSystemCreateSubnetFilterRequest) command.getRequest();

    // The entry filters on IP addresses only.
    Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.IP);
    Ipv4AddressSourceDestinationFilter ipv4Filter = null;
    Ipv6AddressSourceDestinationFilter ipv6Filter = null;

    // The match type is IPv4 whatever the subnet holds, and the IPv6 filter stays null.
    IpVersionMatchType ipVersionMatchType = IpVersionMatchType.IPv4;

    // The request's source flag picks both the match type and the slot for the formatted subnet:
    // with isSource true the call gets (SOURCE, subnet, empty string), with false it gets
    // (DESTINATION, empty string, subnet).
    ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(request.isSource() ? SourceDestinationMatchType.SOURCE : SourceDestinationMatchType.DESTINATION, request.isSource() ? request.getSubnet().format() : "", request.isSource() == false ? request.getSubnet().format() : "");

    // The entry is enabled (first argument true), takes its action from the request and uses a
    // fixed color mapping; 0 and the run of nulls leave the other criteria unset.
    NFDisplayFilterSettingsEntry newEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(true, request.getFilterAction(), ipVersionMatchType, filterOnSet, null, null, null, ipv4Filter, ipv6Filter, 0, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null);

    // The list always holds exactly this one entry.
    List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
    entriesList.add(newEntry);
    return entriesList;
  }

  @Override
  public void cancel() {

  }

  public void undo() {

  }

  @Override
  public NFSystemCommandId getExecutionId() {
    return command.getExecutionId();
  }

  @Override
  public boolean isBackgroundTask() {
    // Forwards to the inner command, which always reports true.
    return command.isBackgroundTask();
  }
}
