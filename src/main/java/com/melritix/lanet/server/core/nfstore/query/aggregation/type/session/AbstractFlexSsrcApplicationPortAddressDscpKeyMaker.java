/*
 * Builds aggregation keys for RTP sessions from flex data records: SSRC, protocol, source and
 * destination IPv4 address, source and destination port, DSCP and application name, in that order.
 * Subclasses pass in a template, usually started from getBaseTemplateBuilder, and may add further
 * fields after calling addBaseValuesToAggregation. The extractor from getKeyExtractor fills a
 * reused builder per record. A missing required field makes the key fail, and then the record
 * yields null. The application name comes from the record when present, otherwise from the
 * combined application extractor installed by setServices.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.google.common.base.MoreObjects;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractFlexSsrcApplicationPortAddressDscpKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Supplied by the subclass. Its first eight fields must match the order in which
     * addBaseValuesToAggregation adds values.
     */
    protected final Template keyTemplate;

    protected final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    /**
     * The IPFIX ids of the six fields whose absence makes addBaseValuesToAggregation throw; DSCP
     * and application name are optional.
     */
    private static final ImmutableSet<InfoElementId> REQ_INFO_IDS = CollectionUtils.toImmutableSet(
            SnmpInfoElements.RTP_SSRC.getId(),
            SnmpInfoElements.PROTOCOL.getId(),
            SnmpInfoElements.IPV4_SRC_ADDR.getId(),
            SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.L4_SRC_PORT.getId(),
            SnmpInfoElements.L4_DST_PORT.getId()
    );

    /**
     * The same six fields using their NetFlow v9 ids, chosen by isSupported for records that are
     * not IPFIX.
     */
    private static final ImmutableSet<InfoElementId> REQ_INFO_IDS_V9 = CollectionUtils.toImmutableSet(
            SnmpInfoElementsV9.RTP_SSRC.getId(),
            SnmpInfoElementsV9.PROTOCOL.getId(),
            SnmpInfoElementsV9.IPV4_SRC_ADDR.getId(),
            SnmpInfoElementsV9.IPV4_DST_ADDR.getId(),
            SnmpInfoElementsV9.L4_SRC_PORT.getId(),
            SnmpInfoElementsV9.L4_DST_PORT.getId()
    );

    // services

    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    /**
     * Rejects a null template or template map at construction.
     */
    public AbstractFlexSsrcApplicationPortAddressDscpKeyMaker(Template keyTemplate, ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap) {
        ValidationUtils.checkNull(keyTemplate);
        ValidationUtils.checkNull(keyTemplateMap);
        this.keyTemplate = keyTemplate;
        this.keyTemplateMap = keyTemplateMap;
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Always returns the IPFIX ids, whatever the record's flow version.
        return REQ_INFO_IDS;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Picks the id set by the record template's flow version: IPFIX uses REQ_INFO_IDS, and any
        // other version uses REQ_INFO_IDS_V9. All six ids must be present, not just one of them.
        return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_INFO_IDS : REQ_INFO_IDS_V9);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is reused for every record passed to the returned extractor.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);
        return (flexDataRecord) -> {
            try {
                // A subclass can override this method to append its own fields after the base
                // ones, before build is called.
                addBaseValuesToAggregation(dataRecordBuilder, flexDataRecord);

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing discards whatever was added before the failure, so the next record
                // starts with an empty builder.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Adds the eight base values in template order. Any of the six required values that is missing
     * throws InvalidDataException partway through, and the caller then clears the builder.
     */
    protected void addBaseValuesToAggregation(DataRecordBuilder dataRecordBuilder, FlexDataRecord flexDataRecord) throws InvalidDataException {
        ValidationUtils.checkNull(dataRecordBuilder);
        ValidationUtils.checkNull(flexDataRecord);

        final DataRecord dataRecord = flexDataRecord.getDataRecord();

        // ssrc

        UnsignedInteger ssrc = DataRecordExtractors.extractInfoElement(SnmpInfoElements.RTP_SSRC).extract(dataRecord);
        if (null == ssrc) {
            throw new InvalidDataException();
        }
        dataRecordBuilder.addFieldValue(ssrc);

        // protocol

        UnsignedByte protocol = DataRecordExtractors.PROTOCOL_VALUE.extract(dataRecord);
        if (null == protocol) {
            throw new InvalidDataException();
        }
        dataRecordBuilder.addFieldValue(protocol);

        // source address

        Ipv4Address srcIp = DataRecordExtractors.SOURCE_IPV4_ADDRESS.extract(dataRecord);
        if (null == srcIp) {
            throw new InvalidDataException();
        }
        dataRecordBuilder.addFieldValue(srcIp);

        // dest address

        Ipv4Address dstIp = DataRecordExtractors.DEST_IPV4_ADDRESS.extract(dataRecord);
        if (null == dstIp) {
            throw new InvalidDataException();
        }
        dataRecordBuilder.addFieldValue(dstIp);

        // source port

        UnsignedShort srcPort = DataRecordExtractors.SOURCE_PORT.extract(dataRecord);
        if (null == srcPort) {
            throw new InvalidDataException();
        }
        dataRecordBuilder.addFieldValue(srcPort);

        // dest port

        UnsignedShort dstPort = DataRecordExtractors.extractInfoElement(SnmpInfoElements.L4_DST_PORT).extract(dataRecord);
        if (null == dstPort) {
            throw new InvalidDataException();
        }
        dataRecordBuilder.addFieldValue(dstPort);

        // dscp

        Byte dscpValue = DataRecordExtractors.DSCP_VALUE.extract(dataRecord);
        // A missing DSCP value is stored as 0 rather than failing the key, so a record without
        // DSCP is grouped with records marked 0.
        dataRecordBuilder.addFieldValue(new UnsignedByte(MoreObjects.firstNonNull(dscpValue, (byte) 0)));

        // application

        String applicationName = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_NAME).extract(dataRecord);
        // A name reported in the record wins, and only a missing name falls back to the derived
        // one. Until setServices runs, that fallback is the unknown-application extractor.
        if (null == applicationName) {
            applicationName = combinedApplicationExtractor.extract(flexDataRecord).getName();
        }
        dataRecordBuilder.addFieldValue(applicationName);
    }

    public void setServices(
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            PortAssignmentsManager portAssignmentsManager,
            Map<ByteBuffer, String> combinedNbarIdIntToNameMap
    ) {
        // Replaces the unknown-application default with an extractor that combines the given
        // resolvers, the port assignments and the NBAR id-to-name map; the last argument is passed
        // as null.
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                portAssignmentsManager,
                combinedNbarIdIntToNameMap,
                null);
    }

    /**
     * Returns an unbuilt builder so that subclasses can append their own fields after the eight
     * base fields before calling build.
     */
    public static Template.Builder getBaseTemplateBuilder() {
        return new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.RTP_SSRC)
                .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
                .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
                .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME);
    }
}
