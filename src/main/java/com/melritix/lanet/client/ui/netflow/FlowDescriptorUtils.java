/*
 * Classifies flow descriptors by the attribute sets they carry and converts a descriptor into an
 * IPFIX data record. The classification methods pass fixed sets of info element IDs to the
 * descriptor's hasAttributes. toDataRecord builds a template from the descriptor's attribute keys,
 * fills a record builder with the matching values and interprets the result. The class holds only
 * constant sets and cannot be instantiated.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;

import java.util.Map;
import java.util.Set;

public class FlowDescriptorUtils {
    /**
     * Device serial, interface index and output SNMP index: the attributes checked before a
     * descriptor is treated as renderable.
     */
    private static final Set<InfoElementId> MINIMUM_RENDERABLE_FLOW_ATTRIBUTES = CollectionUtils.toOrderedImmutableSet(SnmpInfoElements.DEVICE_SERIAL.getId(),
            SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());

    /**
     * Medianet sets pair source and destination addresses with protocol and RTP SSRC; the IPv4 and
     * IPv6 variants differ only in their address elements.
     */
    private static final Set<InfoElementId> IPV4_MEDIANET_ATTRIBUTES = CollectionUtils.toOrderedImmutableSet(
            SnmpInfoElements.IPV4_SRC_ADDR.getId(),
            SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.PROTOCOL.getId(),
            SnmpInfoElements.RTP_SSRC.getId());
    private static final Set<InfoElementId> IPV6_MEDIANET_ATTRIBUTES = CollectionUtils.toOrderedImmutableSet(
            SnmpInfoElements.IPV6_SRC_ADDR.getId(),
            SnmpInfoElements.IPV6_DST_ADDR.getId(),
            SnmpInfoElements.PROTOCOL.getId(),
            SnmpInfoElements.RTP_SSRC.getId());

    /**
     * AVC sets match the Medianet ones, except that RTP SSRC is replaced by the retransmission
     * count element.
     */
    private static final Set<InfoElementId> IPV4_AVC_ATTRIBUTES = CollectionUtils.toOrderedImmutableSet(
            SnmpInfoElements.IPV4_SRC_ADDR.getId(),
            SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.PROTOCOL.getId(),
            SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
    private static final Set<InfoElementId> IPV6_AVC_ATTRIBUTES = CollectionUtils.toOrderedImmutableSet(
            SnmpInfoElements.IPV6_SRC_ADDR.getId(),
            SnmpInfoElements.IPV6_DST_ADDR.getId(),
            SnmpInfoElements.PROTOCOL.getId(),
            SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());

    private FlowDescriptorUtils() {
    }

    public static boolean isRenderableFlowDescriptor(FlowDescriptor flowDescriptor) {
        // A null descriptor counts as not renderable instead of failing, unlike the Medianet and
        // AVC checks below, which reject null.
        if (flowDescriptor != null) {
            return flowDescriptor.hasAttributes(MINIMUM_RENDERABLE_FLOW_ATTRIBUTES);
        } else {
            return false;
        }
    }

    public static boolean isMedianetFlowDescriptor(FlowDescriptor flowDescriptor) {
        ValidationUtils.checkNull(flowDescriptor);
        // The IPv4 set is tried first, so a descriptor carrying only IPv6 addresses with protocol
        // and RTP SSRC still qualifies through the second set.
        return flowDescriptor.hasAttributes(IPV4_MEDIANET_ATTRIBUTES) || flowDescriptor.hasAttributes(
                IPV6_MEDIANET_ATTRIBUTES);
    }

    public static boolean isAvcFlowDescriptor(FlowDescriptor flowDescriptor) {
        ValidationUtils.checkNull(flowDescriptor);
        return flowDescriptor.hasAttributes(IPV4_AVC_ATTRIBUTES) || flowDescriptor.hasAttributes(
                IPV6_AVC_ATTRIBUTES);
    }

    public static DataRecord toDataRecord(FlowDescriptor flowDescriptor) throws InvalidDataException {
        ValidationUtils.checkNull(flowDescriptor);

        Map<InfoElementId, Object> attributesMap = flowDescriptor.getAttributesMap();

        // One IPFIX template numbered 1 gets one field per attribute key, each sized to its info
        // element's maximum length, so a descriptor with three attributes gives a three-field
        // template.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        for (InfoElementId infoElementId : attributesMap.keySet()) {
            InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        Template template = templateBuilder.build();
        // Values are added by ID after the template is built. Both loops walk the same map, so
        // every value added here has a matching field in the template.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        for (Map.Entry<InfoElementId, Object> entry : attributesMap.entrySet()) {
            InfoElementId infoElementId = entry.getKey();
            Object value = entry.getValue();
            dataRecordBuilder.addFieldValue(infoElementId, value);
        }

        return DataRecord.interpret(template, dataRecordBuilder.build(), ReportingConstants.EMPTY_BAND_PATH, 0L);
    }
}
