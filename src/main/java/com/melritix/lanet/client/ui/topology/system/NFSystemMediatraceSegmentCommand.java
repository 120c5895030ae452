/*
 * Builds merged system-view flow segments for a single NetFlow entry, for use in a mediatrace.
 * execute gathers several inputs: the system view settings, the generic network objects, the
 * user-defined edges and the collapsed topology elements. It also builds an index from interfaces
 * to trunk links out of the system topology model view. It passes all of these to a
 * MergedSystemViewFlowSegmentBatchCreator, feeds it the request's one flow and interface info, and
 * wraps the resulting segments. The controller, model, request and type accessors delegate to an
 * inner NFSystemCommandImpl built from the constructor arguments.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.system.MediatraceSegmentResult;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommand;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommandImpl;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemMediatraceSegmentRequest;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.MergedSystemViewFlowSegmentBatchCreator;
import com.melritix.lanet.client.ui.topology.groups.CollapsedTopologyElements;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemMediatraceSegmentCommand implements NFSystemCommand<NFSystemMediatraceSegmentRequest, MediatraceSegmentResult> {
	private final static Logger LOGGER = LogManager.getLogger();
	private final NFSystemCommandImpl command;
	/**
	 * Kept alongside the delegate; execute reads services through this field.
	 */
	private final NFSystemModel model;

	public NFSystemMediatraceSegmentCommand(NFSystemController controller, NFSystemModel model, NFSystemRequest request) {
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(model);
		ValidationUtils.checkNull(request);
		this.command = new NFSystemCommandImpl(controller, model, request);
		this.model = model;
	}

	@Override
	public NFSystemController getController() {
		return command.getController();
	}

	@Override
	public NFSystemModel getModel() {
		return command.getModel();
	}

	@Override
	public NFSystemMediatraceSegmentRequest getRequest() {
		// The cast only succeeds when the constructor was given an
		// NFSystemMediatraceSegmentRequest, although the constructor accepts any NFSystemRequest.
		return (NFSystemMediatraceSegmentRequest) command.getRequest();
	}

	@Override
	public NFSystemCommands getType() {
		return command.getType();
	}

	@Override
	public void cancel() {
	}

	@Override
	public MediatraceSegmentResult execute() {
		NFViewSettings systemViewSettings = model.getServices()
				.getNFViewSettingsManager()
				.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
		// Both lists stay null when there is no config manager or a service is unavailable, and
		// they are then passed on as null to the segment creator.
		List<GenericNetworkObject> genericNetworkObjects = null;
		List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges = null;
		try {
			SdfConfigManager sdfConfigManager = model.getServices().getSdfConfigManager();
			// The annotation manager is only queried when a config manager exists, so edges are
			// never loaded without network objects.
			if (sdfConfigManager != null) {
				genericNetworkObjects = sdfConfigManager.getGenericNetworkObjects();
				AnnotationManager annotationManager = model.getServices().getAnnotationManager();
				userDefinedEdges = annotationManager.getUserDefinedEdges();
			}
		} catch (ServiceUnavailableException e) {
			LOGGER.warn("Config or annotation service unavailable; building mediatrace segments without network objects or user defined edges", e);
		}
		
		CollapsedTopologyElements collapsedTopologyElements = getController().getCollapsedTopologyElements();
		// The controller must be an NFSystemControllerImpl, because only that type is cast to
		// reach the system topology model view.
		SystemTopologyModelView systemTopologyModelView = ((NFSystemControllerImpl) getController()).getSystemTopologyModelView();

		//  Get the entire list of trunk links from the model view, then create a lookup map for interfaces to links
		Map<DeviceSerial, List<InterDeviceTrunkLink>> devicesTrunkLinksMap = systemTopologyModelView.getAllInterDeviceTrunkLinks();

		// Each trunk link is indexed under both of its interfaces, so a flow seen on either end
		// finds it. If an interface belongs to several links, the last one iterated wins.
		Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap = new HashMap<InterfaceId, InterDeviceTrunkLink>();
		for (List<InterDeviceTrunkLink> deviceTrunkLinks : devicesTrunkLinksMap.values()) {
			for (InterDeviceTrunkLink deviceTrunkLink: deviceTrunkLinks) {            
				InterfaceId interfaceId1 = deviceTrunkLink.getInterface1();
				interfacesToTrunkLinksMap.put(interfaceId1, deviceTrunkLink);
				InterfaceId interfaceId2 = deviceTrunkLink.getInterface2();
				interfacesToTrunkLinksMap.put(interfaceId2, deviceTrunkLink);            
			}
		}

		//  Build segments for the requested flow
		MergedSystemViewFlowSegmentBatchCreator segmentCreator = 
				MergedSystemViewFlowSegmentBatchCreator.newInstance(model,
															NFResources.EndPointType.IP_ADDRESS,
															systemViewSettings.shouldUseBidirectionalMerging() ? NFResources.FlowDirectionalType.BIDIRECTIONAL : NFResources.FlowDirectionalType.UNIDIRECTIONAL,
															systemViewSettings.getColorMappingType(), 
															genericNetworkObjects, 
															userDefinedEdges,
															collapsedTopologyElements,
															interfacesToTrunkLinksMap);

		
		// The creator takes a list, so the request's single entry is wrapped in a one-element
		// list.
		List<NetFlowEntry> netFlowEntryList = new ArrayList<NetFlowEntry>();
		netFlowEntryList.add(getRequest().getNetFlowEntry());
		segmentCreator.addDeviceFlows(getRequest().getInterfaceInfoMap(), null, netFlowEntryList);

		return new MediatraceSegmentResult(segmentCreator.getSegments());
	}

	public void undo() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isBackgroundTask() {
		return false;
	}

	@Override
	public NFSystemCommandId getExecutionId() {
		// A new random UUID is generated on each call, so the execution id differs every time it
		// is asked for rather than being fixed per command.
		return new NFSystemCommandId(UUID.randomUUID(), getType());
	}
}
