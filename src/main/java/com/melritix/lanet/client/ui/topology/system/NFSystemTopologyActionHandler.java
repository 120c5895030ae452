/*
 * Topology action handler for the NetFlow system view. An action on a flow segment opens the
 * NetFlow system table for the segment's related flow ids, and any other element falls through to
 * the inherited handling.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.TopologyActionHandler;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;

import java.util.Set;
import java.util.UUID;

public class NFSystemTopologyActionHandler extends TopologyActionHandler {
	private final NFSystemController nfSystemController;

	public NFSystemTopologyActionHandler(ClientServices services, SelectionManager selectionManager, BasicSelectionContext<Set> topologySelectionManager, NFSystemController nfSystemController) {
		super(services, selectionManager, topologySelectionManager);
		ValidationUtils.checkNull(nfSystemController);
		this.nfSystemController = nfSystemController;	    
	}
	@Override
	public void performAction(JungMouseContext<Object, Object> context) {
		Object element = context.getGraphElementObject();
		// Only FlowSegment elements are caught here. A null element fails the instanceof test and
		// goes to the base handler along with vertices and other edges.
		if (element instanceof FlowSegment) {
			FlowSegment flowSegment = (FlowSegment)element;
			Set<UUID> flowIds = flowSegment.getRelatedFlowIds();
			// The first argument is this class's fully qualified name, and the second is the set
			// of flow ids the segment aggregates.
			nfSystemController.showTable(this.getClass().getName(), flowIds);
		}
		else {
			super.performAction(context);
		}
	}
}
