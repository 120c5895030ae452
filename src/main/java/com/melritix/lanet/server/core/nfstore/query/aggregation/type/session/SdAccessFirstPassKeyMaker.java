/*
 * Builds aggregation keys for a first pass over flow records: each key is a new record in a fixed
 * nine-field IPFIX template. The fields are flow ID, VXLAN SGT, VNI as text, resolved application
 * name, source and destination IPv4, DSCP, and ingress and egress interface indexes. A record
 * qualifies as soon as it carries a flow ID, and every other field gets a default when it is
 * absent. Application names are resolved only after setServices has run; before that they come
 * from the unknown-application extractor. Each extractor returned by getKeyExtractor owns one
 * record builder and reuses it on every call.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.ParsedLayer2SegmentIdField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SdAccessFirstPassKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Nothing here adds to this list, so getKeyElementIds returns it empty.
     */
    private static final List<Collection<InfoElementId>> KEY_ELEMENT_IDS = new ArrayList<>();
    /**
     * Shared by every instance and every key built; the key extractor adds its values in this same
     * field order.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.FLOW_ID)
        .addFieldWithMaxLength(SnmpInfoElements.VXLAN_SGT)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXLAN_VNI)
        .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
        .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
        .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
        .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
        .build();
    /**
     * Element lookup for the key template, handed to each record builder with the template.
     */
    private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

    /**
     * Starts as the unknown-application extractor; only setServices replaces it.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    /**
     * The new instance has no services, so it names applications through the unknown-application
     * extractor until setServices is called on it.
     */
    @Override
    public FlexKeyMaker makeNew() { return new SdAccessFirstPassKeyMaker(); }


    public void setServices(CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            PortAssignmentsManager portAssignmentsManager,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            ApplicationProjectionFilter applicationProjectionFilter) {
        // Only the five resolver and map arguments are checked here; applicationProjectionFilter
        // is handed on as given.
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);


        // The key extractor reads this field on each record rather than capturing it, so a later
        // call here also changes extractors already returned.
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
            customApplicationResolver,
            viptelaDpiApplicationResolver,
            dynamicCustomApplicationResolver,
            portAssignmentsManager,
            combinedNbarIdIntToNameMap,
            applicationProjectionFilter);
    }



    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }


    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Only the flow ID is required, because the key extractor supplies defaults for every
        // other key field.
        return flexDataRecord.hasInfoElementIds(getRequiredIds());
    }

    /**
     * Returns null when the record has no LAYER2_SEGMENT_ID value; otherwise returns the parsed
     * field.
     */
    private static ParsedLayer2SegmentIdField getLayer2SegmentId(FlexDataRecord flexDataRecord) {

        final ByteBuffer rawLayer2SegmentIdValue = flexDataRecord.getDataRecord().getFieldDataOrNull(SnmpInfoElements.LAYER2_SEGMENT_ID.getId());
        if (rawLayer2SegmentIdValue!=null){
            return GeneralExtractors.BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID.extract(rawLayer2SegmentIdValue);
        }
        return null;

    }

    public List<Collection<InfoElementId>> getKeyElementIds() {
        return KEY_ELEMENT_IDS;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Builds a new mutable set on each call, so a caller that changes it leaves other callers
        // unaffected.
        return new HashSet<>(Collections.singleton(SnmpInfoElements.FLOW_ID.getId()));
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created once per getKeyExtractor call and shared by every invocation of the returned
        // extractor.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        final Extractor<DataRecord, UnsignedLong> flowIdExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.FLOW_ID);
        final Extractor<DataRecord, UnsignedShort> sgtExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.VXLAN_SGT);


        final Extractor<DataRecord, Ipv4Address> srcIpExtractor = DataRecordExtractors.SOURCE_IPV4_ADDRESS;
        final Extractor<DataRecord, Byte> dscpExtractor = DataRecordExtractors.DSCP_VALUE;
        final Extractor<DataRecord, Ipv4Address> dstIpExtractor = DataRecordExtractors.DEST_IPV4_ADDRESS;
        // A record without an ingress interface index yields INVALID_UNSIGNED_INTEGER instead of
        // failing; the egress extractor below does the same.
        final Extractor<DataRecord, UnsignedInteger> ingressInterfaceExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.INTERFACE_INDEX).orElseValue(NFConstants.INVALID_UNSIGNED_INTEGER);
        final Extractor<DataRecord, UnsignedInteger> egressInterfaceExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.OUTPUT_SNMP).orElseValue(NFConstants.INVALID_UNSIGNED_INTEGER);
        return flexDataRecord -> {
            try {
                DataRecord dataRecord = flexDataRecord.getDataRecord();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.FLOW_ID.getId(), flowIdExtractor.extract(dataRecord));
                // SGT stays 0 unless the record's template declares the VXLAN_SGT element, and the
                // value is read only in that case.
                UnsignedShort sgtValue =  new UnsignedShort((short) 0);
                if (flexDataRecord.getTemplate().hasInfoElementId(SnmpInfoElements.VXLAN_SGT.getId())) {
                    sgtValue = sgtExtractor.extract(dataRecord);
                }
                dataRecordBuilder.addFieldValue(SnmpInfoElements.VXLAN_SGT.getId(),sgtValue);
                // The VNI is stored as decimal text, so segment identifier 5001 becomes "5001",
                // and the field is the empty string when the record has no segment ID.
                ParsedLayer2SegmentIdField layer2SegmentId = getLayer2SegmentId(flexDataRecord);
                if(layer2SegmentId!=null){
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId(),String.valueOf(layer2SegmentId.getSegmentIdentifier()));
                } else {
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId(),"");
                }

                // Uses whatever extractor setServices last installed, or the unknown-application
                // one if it was never called.
                String applicationName = combinedApplicationExtractor.extract(flexDataRecord).getName();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(),applicationName);

                Ipv4Address ipv4SrcAddress = srcIpExtractor.extract(dataRecord);
                // A null source address is replaced by an address built from "0", so the key
                // always carries this field; the destination address below works the same way.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), (ipv4SrcAddress == null) ? new Ipv4Address("0") : ipv4SrcAddress);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), ingressInterfaceExtractor.extract(dataRecord));
                Byte dscpByte = dscpExtractor.extract(dataRecord);
                // A record with no DSCP value keys as DSCP 0.
                UnsignedByte dscpValue = (dscpByte == null) ? new UnsignedByte((byte) 0) : new UnsignedByte(dscpByte);

                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpValue);
                Ipv4Address ipv4DstAddress = dstIpExtractor.extract(dataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), (ipv4DstAddress == null) ? new Ipv4Address("0") :  ipv4DstAddress);

                dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), egressInterfaceExtractor.extract(dataRecord));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
