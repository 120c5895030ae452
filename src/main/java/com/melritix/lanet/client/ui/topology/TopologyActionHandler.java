/*
 * Turns a mouse action on a topology graph element into a client action, chosen by the element's
 * runtime type. A device serial or an interface id goes to the selection manager. A generic
 * network object id goes to the client actions' external tool handler. A topology group has its
 * collapsed state toggled through the group service, which is taken from the client services at
 * construction. Flow segments and any other type, null included, fall through with no effect.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.swing.ActionHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

public class TopologyActionHandler implements ActionHandler<JungMouseContext<Object, Object>> {

  private static final Logger LOGGER = LogManager.getLogger();

  private final SelectionManager selectionManager;

  /**
   * Not validated, so it may be null; the two-argument constructor always passes null for it.
   */
  private final BasicSelectionContext<Set> topologySelectionManager;

  private final ClientServices services;

  private final ClientGroupService groupService;

  private boolean canExpand = true;

  public TopologyActionHandler(ClientServices services,
                               SelectionManager selectionManager,
                               BasicSelectionContext<Set> topologySelectionManager) {
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(selectionManager);
    this.services = services;
    this.selectionManager = selectionManager;
    this.topologySelectionManager = topologySelectionManager;
    // Fetched once here, so performAction keeps using this instance even if services later returns
    // a different one.
    this.groupService = services.getGroupService();
  }

  public TopologyActionHandler(ClientServices services, SelectionManager selectionManager) {
    this(services, selectionManager, null);
  }

  @Override
  public void performAction(JungMouseContext<Object, Object> context) {

    Object element = context.getGraphElementObject();

    // The branches are tested in order and the first matching type wins, so an element matching
    // several types gets only the first branch's action.
    if (element instanceof DeviceSerial) {
      selectionManager.selectRouter((DeviceSerial)element);

    } else if (element instanceof GenericNetworkObjectId) {
      services.getClientActions().handleExternalTool((GenericNetworkObjectId)element);

    } else if (element instanceof InterfaceId) {
      selectionManager.selectInterface((InterfaceId)element);

    } else if (element instanceof FlowSegment) {
      // flow segments trigger no action

    } else if (element instanceof TopologyGroup) {
      // Handle non-persistent group changes using the group service

      TopologyGroup group = (TopologyGroup)element;
      final GroupIdentifier groupId = group.getId();

      // An expanded group gets collapsed, any other group expanded; the change is non-persistent (in memory only)
      final boolean collapse = (element instanceof ExpandedTopologyGroup);

      List<GroupChangeOp> groupCollapseOpChanges = new ArrayList<>();
      // The request carries one op for one group id, in NON_PERSISTENT mode.
      groupCollapseOpChanges.add(GroupChangeOpFactory.createCollapsedStateGroupChangeOp(
        Collections.singleton(groupId), collapse, GroupCollapseStateMode.NON_PERSISTENT));

      // Only an authorization failure is caught; it is logged as a warning and not rethrown, so
      // the click ends quietly, while any other exception from the group service reaches the
      // caller.
      try {
        groupService.handleGroupChangeRequest(groupCollapseOpChanges);

      } catch (UnauthorizedException ue) {
        LOGGER.warn("An authorization exception occurred when changing the group collapsed states.", ue);
      }
    }
  }
}
