/*
 * Opens the Mediatrace device selection dialog either for a system flow, with its related flows
 * and controllers, or for a single NetFlow entry, once the user passes the advanced remote device
 * configuration check. For a flow, it first records the system view's selected display filter and
 * switches that view to merged flows. If the user may manage flow filters, it then synchronously
 * creates a filter for the flow and passes its id to the dialog along with the recorded filter.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.core.netflow.command.system.NFCommandDisplayFilterResult;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemCreateFlowFilterRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.mediatrace.MediatraceDeviceSelectionDialog;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.topology.system.NFSystemControllerImpl;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Action launching the Mediatrace Device Selection modal dialog 
 *
 */
public class MediatraceDialogAction implements ActionListener {
		
	private final ClientServices clientServices;
	private final Window parent;
	private final NFSystemController nfSystemController;
	private final NetflowSystemTopologyController netflowSystemTopologyController;
	private final SystemFlow systemFlow;
	/**
	 * Copied from the caller's list so later changes there do not reach the dialog; stays empty
	 * under the entry constructor.
	 */
	private final List<SystemFlow> relatedSystemFlows = new ArrayList<SystemFlow>();	
	/**
	 * Set only by the entry constructor; the flow constructor sets it null, so whether systemFlow
	 * is null decides which dialog actionPerformed builds.
	 */
	private final NetFlowEntry entry;	
	
	public MediatraceDialogAction(ClientServices clientServices,
			NFSystemController nfSystemController, NetflowSystemTopologyController netflowSystemTopologyController,
			SystemFlow systemFlow, List<SystemFlow> relatedSystemFlows, Window parent) {
		this.clientServices = clientServices;
		this.nfSystemController = nfSystemController;
		this.netflowSystemTopologyController = netflowSystemTopologyController;
		this.systemFlow = systemFlow;
		this.relatedSystemFlows.addAll(relatedSystemFlows);
		this.parent = parent;
		this.entry = null;		
	}
	
	public MediatraceDialogAction(ClientServices clientServices,
			NetFlowEntry entry, Window parent) {
		this.clientServices = clientServices;
		this.parent = parent;
		this.entry = entry;
		this.systemFlow = null;
		this.nfSystemController = null;
		this.netflowSystemTopologyController = null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// When the capability check fails, the method returns without opening anything.
		boolean featureAuthorized = clientServices.getClientActions().requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
		if (!featureAuthorized) {
			return;
		}
		MediatraceDeviceSelectionDialog deviceSelectionDialog;		
		if (systemFlow != null) {
			// Retrieve active filter from system view
			NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);
			NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
			// Read before the view settings and filters are changed below, so the dialog gets the
			// filter that was selected when the action started.
			UUID selectedFilter = viewSettingsManager.getViewSettings(viewId).getSelectedDisplayFilterUuid();
			
			// Set merge to true
			NFViewSettings systemViewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
			// The settings are written back only when merging was off.
			if (!systemViewSettings.shouldUseMergedFlows()){	
				systemViewSettings.setUseMergedFlows(true);
				viewSettingsManager.setViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM), systemViewSettings);
			}			
					
			// Create Mediatrace filter in the target SDF
			Set<FilterOn> filterOnSet = EnumSet.of(FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
			ClientActions clientActions = clientServices.getClientActions();
			// Stays null when the user lacks MANAGE_FLOW_FILTERS, so the dialog then gets no
			// Mediatrace filter.
			UUID mediatraceFilter = null;
			if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_FLOW_FILTERS)) {
				NFSystemCreateFlowFilterRequest request = new NFSystemCreateFlowFilterRequest(getClass(),
						NFSystemCommands.CREATE_FLOW_FILTER, FilterEntryAction.SHOW, filterOnSet, systemFlow.getFlowId(),
						"Custom Mediatrace Filter", true, false);

				// The create request runs synchronously, so the new filter id exists before the
				// dialog opens; the cast requires the services' controller to be an
				// NFSystemControllerImpl, otherwise it throws ClassCastException.
				NFCommandDisplayFilterResult result = (NFCommandDisplayFilterResult)
						((NFSystemControllerImpl) clientServices.getNFSystemController()).executeSync2(request);
				mediatraceFilter = result.getDisplayFilterUuid();
			}
			
			deviceSelectionDialog = new MediatraceDeviceSelectionDialog(parent, clientServices, 
					nfSystemController, netflowSystemTopologyController, systemFlow,
					relatedSystemFlows, selectedFilter, mediatraceFilter);
		} else if (entry != null) {
			deviceSelectionDialog = new MediatraceDeviceSelectionDialog(parent, clientServices, entry);
		} else {
			// With neither a flow nor an entry, nothing is shown.
			return;
		}
		// The dialog is centered on its parent before it is made visible.
		SDFGUIHelper.centerWindowOnParent(deviceSelectionDialog);
		deviceSelectionDialog.setVisible(true);
	}

}
