/*
 * Builds the list of flow segments shown for a mediatrace run. Every segment of the existing flow
 * is wrapped with the mediatrace model. Then each hop responder is resolved to a device and to
 * ingress and egress interface indexes. Responders on devices not already in the flow get new
 * segments through a synchronous system-controller request, and those are wrapped the same way. A
 * responder that fails any lookup is logged and skipped, so the result can be just the wrapped
 * existing segments.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.melritix.lanet.client.core.netflow.command.system.MediatraceSegmentResult;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemMediatraceSegmentRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NetFlowEntryFromMediatrace;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.topology.system.NFSystemControllerImpl;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediatraceResultsProcessing {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The result lists the wrapped input segments first, in input order, and then the new segments
     * for each responder in hop order. A null lastFlowSegments fails at the first for-each. The
     * controller must be an NFSystemControllerImpl, or the cast further down throws
     * ClassCastException.
     */
    public List<FlowSegment> createMediatraceSegments(List<FlowSegment> lastFlowSegments, ClientServices clientServices,
                                                      MediatraceManagerResult mediatraceManagerResult, SystemFlow currentFlow, NFSystemController controller,
                                                      Object sourceWindow, NetflowSystemTopologyController systemTopoController) {
        List<FlowSegment> mediatraceSegments = new ArrayList<>();

        for (FlowSegment flowSegment : lastFlowSegments) {
            // wrap each segment of the existing flow with the mediatrace data
            mediatraceSegments.add(MediatraceFlowSegmentImpl.newInstance(clientServices, flowSegment,
                    mediatraceManagerResult.getMediatraceModel(), systemTopoController));
        }

        // For each responder in mediatrace not in flow, create a flow segment and flow end point
        // execute system to send request to netFlow engine for every hop found that not in existing flow
        for (MediatraceResponder responder : mediatraceManagerResult.getMediatraceModel().getHopData()) {
            IpAddress ipAddress = null;
            try {
                // The Ipv4Address constructor rejects an invalid reachability address with
                // IllegalArgumentException, and that responder is skipped rather than ending the
                // whole run.
                ipAddress = new Ipv4Address(responder.getReachabilityAddress());
            } catch (IllegalArgumentException iae) {
                LOGGER.error("responder.getReachabilityAddress() is not valid; " + responder.getReachabilityAddress());
                continue;
            }

            SdfConfigManager sdfConfigMgr = clientServices.getSdfConfigManager();

            // A null serial means the config manager has no direct mapping for this address, so
            // the interface scan below is tried.
            DeviceSerial deviceSerial = sdfConfigMgr.getDeviceSerialForAddress(ipAddress);
            if (deviceSerial == null) {

                ConfigModelCache configModelCache = clientServices.getConfigModelCache();

                LOGGER.debug("searching for ip address in interfaces");
                // This fallback scans the interfaces of every known device for one whose IP equals
                // the responder address. There is no break, so if several devices match, the one
                // seen last in iteration order wins.
                for (DeviceSerial searchingForDeviceSerial : sdfConfigMgr.getDeviceSerials()) {
                    // Devices whose config model is not cached yet cannot be searched and are
                    // passed over.
                    ConfigModel configModel = configModelCache.getCachedValue(searchingForDeviceSerial);
                    if (configModel == null)
                        continue;
                    for (Interface anInterface : configModel.getInterfaces()) {
                        if (anInterface.getIpAddress() != null && ipAddress.equals(anInterface.getIpAddress())) {
                            deviceSerial = searchingForDeviceSerial;
                        }
                    }
                }


                if (deviceSerial == null) {
                    LOGGER.debug("not able to find deviceSerial for {}", () -> responder.getReachabilityAddress());
                    continue;
                }
            }


            // skip responders whose device already starts a segment of the existing flow
            boolean foundInLastFlowSegment = false;
            // Only interface end points carry a device serial; other end point types never count
            // as a match.
            for (FlowSegment flowSegment : lastFlowSegments) {
                if (flowSegment.getFromEndPoint() instanceof FlowSegmentInterfaceEndPoint) {
                    if (((FlowSegmentInterfaceEndPoint) flowSegment.getFromEndPoint()).getDeviceSerial().equals(deviceSerial)) {
                        foundInLastFlowSegment = true;
                    }
                }
            }

            if (foundInLastFlowSegment)
                continue;

            HierarchyMonitorModel hierarchyMonitorModel = clientServices.getHierarchyMonitorModel();
            RouterMonitorModel routerModel = hierarchyMonitorModel.getRouter(deviceSerial);
            if (routerModel == null) {
                // deviceSerial is reassigned above, so the lambda needs this effectively final
                // copy.
                DeviceSerial deviceSerialFinal = deviceSerial;
                LOGGER.debug(() -> "not able to find routerMonitorModel for " + deviceSerialFinal + ", " + responder.getReachabilityAddress());
                continue;
            }

            InterfaceInfoMap interfacesMap = routerModel.getInterfaceInfoMap();
            String egressInterface = responder.getEgressInterface();
            String ingressInterface = responder.getIngressInterface();

            // Interface names from the responder are turned into the router's interface indexes. A
            // missing ingress name skips the responder before any request is sent.
            Integer inInterfaceIndex = interfacesMap.getIndexFromInterfaceName(ingressInterface);
            if (inInterfaceIndex == null) {
                LOGGER.debug("can't find {}", ingressInterface);
                continue;
            }
            InterfaceInfo inInterface = interfacesMap.get(inInterfaceIndex);
            if (inInterface == null) {
                LOGGER.debug("can't find {}", inInterfaceIndex);
                continue;
            }

            Integer outInterfaceIndex = interfacesMap.getIndexFromInterfaceName(egressInterface);
            if (outInterfaceIndex == null) {
                LOGGER.debug("can't find {}", egressInterface);
                continue;
            }
            InterfaceInfo outInterface = interfacesMap.get(outInterfaceIndex);


            // The synthetic flow entry ties the hop's device and interface indexes to the flow
            // under trace.
            NetFlowEntryFromMediatrace entry = new NetFlowEntryFromMediatrace(deviceSerial, inInterfaceIndex, outInterfaceIndex, currentFlow);

            NFSystemController systemController = controller;
            // The request carries the source window, device, segment-creation command, entry and
            // interface map. The reply is cast to MediatraceSegmentResult, so the controller must
            // answer this command with that type.
            MediatraceSegmentResult mediatraceSegmentResult =
                    (MediatraceSegmentResult) ((NFSystemControllerImpl) systemController).executeSync2(new NFSystemMediatraceSegmentRequest(sourceWindow, deviceSerial, NFSystemCommands.CREATE_MEDIATRACE_SEGMENTS, entry, interfacesMap));

            // Segments returned for a hop get the same mediatrace wrapping as the existing ones,
            // so every element of the result is a MediatraceFlowSegmentImpl.
            for (FlowSegment flowSegment : mediatraceSegmentResult.getSegments()) {
                mediatraceSegments.add(MediatraceFlowSegmentImpl.newInstance(clientServices, flowSegment, mediatraceManagerResult.getMediatraceModel(), systemTopoController));
            }

        }

        return mediatraceSegments;
    }

}
