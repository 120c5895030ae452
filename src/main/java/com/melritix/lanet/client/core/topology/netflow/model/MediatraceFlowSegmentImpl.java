/*
 * Wraps an existing flow segment for topology drawing and adds Mediatrace results to it. At
 * construction it picks the Mediatrace responder that matches the device at one end of the
 * segment, then turns that responder's collection status and RTP loss into a fixed color. Flow
 * IDs, endpoints, counters and the duplicate ID pass through to the wrapped segment, while color,
 * tooltip and thickness come from this wrapper. Responder matching reads device info and cached
 * configuration models through the client services, so these are consulted while the instance is
 * built. Equality and hashing depend only on the wrapped segment.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficRtpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.IpGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Instances are built through newInstance, and every field is final and fixed once the constructor
 * finishes.
 */
public class MediatraceFlowSegmentImpl implements FlowSegment, Serializable {

    private final ClientServices clientServices;
    private final FlowSegment flowSegment;
    private final MediatraceModel mediatraceModel;
    /**
     * Computed once in the constructor; getColor returns it without looking at the responder
     * again.
     */
    private final Color thresholdColor;
    /**
     * Responder matched to this segment, or null when no endpoint could be tied to a hop in the
     * model; the tooltip branches on it.
     */
    private final MediatraceResponder mediatraceResponder;
    /**
     * Status colors: gray when nothing could be judged, red for failed collection, orange for RTP
     * loss above 1 percent, and green otherwise.
     */
    public final static Color NO_DATA = Color.gray;
    public final static Color FAILED = Color.RED;
    public final static Color WARNING = Color.ORANGE;
    public final static Color GOOD = Color.GREEN;

    private MediatraceFlowSegmentImpl(ClientServices clientServices, FlowSegment flowSegment, MediatraceModel mediatraceModel, NetflowSystemTopologyController netflowSystemTopologyController) {
        ValidationUtils.checkNull(flowSegment);
        ValidationUtils.checkNull(mediatraceModel);

        this.clientServices = clientServices;
        this.flowSegment = flowSegment;
        this.mediatraceModel = mediatraceModel;


        // Starts as NO_DATA and keeps it when no responder is found, or when the responder
        // succeeded but has no RTP profile.
        Color thisThresholdColor = NO_DATA;

        MediatraceResponder thisMediatraceResponder = null;
        // Only one endpoint is used, in this order. An interface from-endpoint gives its device
        // directly. Otherwise an IP from-endpoint, or failing that an IP to-endpoint, is mapped to
        // its nearest interfaces and the first one's device is taken. An interface to-endpoint
        // with a from-endpoint of neither kind yields no responder.
        if((mediatraceModel != null) && (this.getFromEndPoint() instanceof FlowSegmentInterfaceEndPoint)) {
            DeviceSerial deviceSerial = ((FlowSegmentInterfaceEndPoint)this.getFromEndPoint()).getDeviceSerial();
            thisMediatraceResponder = this.getResponder(deviceSerial);
        } else if ((mediatraceModel != null) && (this.getFromEndPoint() instanceof IpGnoFlowSegmentEndPoint)) {
            List<FlowSegmentInterfaceEndPoint> nearestInterfaces = FlowSegmentUtilities.getNearestInterfaces((FlowEndPoint) (IpGnoFlowSegmentEndPoint) this.getFromEndPoint(), netflowSystemTopologyController);
            // With no nearest interface the responder stays null, so the color stays NO_DATA.
            if(!nearestInterfaces.isEmpty()) {
                DeviceSerial deviceSerial = nearestInterfaces.get(0).getDeviceSerial();
                thisMediatraceResponder = this.getResponder(deviceSerial);
            }
        } else if ((mediatraceModel != null) && (this.getToEndPoint() instanceof IpGnoFlowSegmentEndPoint)) {
            List<FlowSegmentInterfaceEndPoint> nearestInterfaces = FlowSegmentUtilities.getNearestInterfaces((FlowEndPoint) (IpGnoFlowSegmentEndPoint) this.getToEndPoint(), netflowSystemTopologyController);
            if(!nearestInterfaces.isEmpty()) {
                DeviceSerial deviceSerial = nearestInterfaces.get(0).getDeviceSerial();
                thisMediatraceResponder = this.getResponder(deviceSerial);
            }
        }
        this.mediatraceResponder = thisMediatraceResponder;

        // A failed collection takes precedence over any profile data the responder carries.
        if(this.mediatraceResponder != null) {
            if(!this.mediatraceResponder.isSuccessfulMetricCollection()) {
                thisThresholdColor = FAILED;
            } else if (this.mediatraceResponder.getMediatracePerTrafficProfile() != null && this.mediatraceResponder.getMediatracePerTrafficProfile().getType() == MediatracePerTrafficProfile.Type.RTP) {
                MediatracePerTrafficRtpProfile mediatracePerTrafficProfile = (MediatracePerTrafficRtpProfile) this.mediatraceResponder.getMediatracePerTrafficProfile();
                Double packetLossPercentage = mediatracePerTrafficProfile.getRtpLossPercent();
                // The threshold is strictly greater than 1 percent: a loss of 1.0 gives GOOD,
                // while 1.5 gives WARNING.
                if (packetLossPercentage > 1) {
                    thisThresholdColor = WARNING;
                } else {
                    thisThresholdColor = GOOD;
                }
            }
        }

        this.thresholdColor = thisThresholdColor;
    }

    /**
     * Returns the first hop, in the model's order, whose reachability address equals either the
     * device's own formatted address or the formatted IP of an interface in the device's cached
     * configuration model. Returns null when nothing matches.
     */
    private MediatraceResponder getResponder(DeviceSerial deviceSerial) {

        for(MediatraceResponder responder: mediatraceModel.getHopData()) {
            SdfConfigManager configManager = clientServices.getSdfConfigManager();
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            // Without device info the responder is skipped, so a device unknown to the config
            // manager matches no hop.
            if(deviceInfo != null) {

                if (deviceInfo.getAddress().format().equals(responder.getReachabilityAddress())) {

                    return responder;
                }

                //is system address ip or loopback interface else check all
                ConfigModelCache configModelCache = clientServices.getConfigModelCache();
                ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
                // Interfaces with no IP are passed over; when no cached model exists, only the
                // device address was compared.
                if (configModel != null) {
                    for (Interface interfaceObject : configModel.getInterfaces()) {
                        if ((interfaceObject.getIpAddress() != null) && interfaceObject.getIpAddress().format().equals(responder.getReachabilityAddress())) {
                            return responder;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static MediatraceFlowSegmentImpl newInstance(ClientServices clientServices, FlowSegment flowSegment, MediatraceModel mediatraceModel, NetflowSystemTopologyController netflowSystemTopologyController) {
        return new MediatraceFlowSegmentImpl(clientServices, flowSegment, mediatraceModel, netflowSystemTopologyController);
    }

    @Override
    public Set<UUID> getFlowIds() {
        return flowSegment.getFlowIds();
    }

    @Override
    public Set<UUID> getRelatedFlowIds() {
        return flowSegment.getRelatedFlowIds();
    }

    @Override
    public Color getColor() {
        return thresholdColor;
    }

    @Override
    public FlowSegmentEndPoint getFromEndPoint() {
        return flowSegment.getFromEndPoint();
    }

    @Override
    public FlowSegmentEndPoint getToEndPoint() {
        return flowSegment.getToEndPoint();
    }

    @Override
    public float getThickness() {
        // Fixed width, the same for every Mediatrace segment regardless of its traffic.
        return 20;
    }

    @Override
    public String getTooltipText() {
        // With a responder but no traffic profile, the tooltip is only the collection status text.
        // With a profile, it is an HTML block showing status, the rate formatted from the kilobit
        // average, and the drop count.
        if((this.mediatraceResponder != null) && (this.mediatraceResponder.getMediatracePerTrafficProfile() == null)) {
            return mediatraceResponder.getMetricCollectionStatus();
        } else if((this.mediatraceResponder != null) && (this.mediatraceResponder.getMediatracePerTrafficProfile() != null)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<html>");
            stringBuilder.append("Status: ");
            stringBuilder.append(mediatraceResponder.getMetricCollectionStatus());
            stringBuilder.append("<br\\>");
            stringBuilder.append("Rate: ");
            stringBuilder.append(NFResources.formatBPS((float) this.mediatraceResponder.getMediatracePerTrafficProfile().getIpKiloBitRateAverage()));
            stringBuilder.append("<br\\>");
            stringBuilder.append("Drop: ");
            stringBuilder.append(this.mediatraceResponder.getMediatracePerTrafficProfile().getIpPacketDropCount());
            stringBuilder.append("</html>");
            return stringBuilder.toString();
        } else {
            return "make mediatrace tooltip";
        }
    }

    @Override
    public int getDuplicateId() {
        return flowSegment.getDuplicateId();
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when their wrapped segments are equal, so the model and responder
        // are ignored; comparing with an unwrapped segment gives false.
        if(obj instanceof MediatraceFlowSegmentImpl) {
            MediatraceFlowSegmentImpl other = (MediatraceFlowSegmentImpl)obj;
            return flowSegment.equals(other.flowSegment);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Matches equals by hashing only the wrapped segment: a wrapped hash of 10 gives 53 * 7 +
        // 10 = 381.
        hash = 53 * hash + flowSegment.hashCode();
        return hash;
    }

    @Override
    public long getBytes() {
        return flowSegment.getBytes();
    }

    @Override
    public int getNumFlows() {
        return flowSegment.getNumFlows();
    }

    @Override
    public float getBitRate() {
        return flowSegment.getBitRate();
    }

    @Override
    public Long getPackets() {
        return flowSegment.getPackets();
    }
}
