/*
 * Builds a grouping key per record from the interface index, traffic direction, source site ID,
 * exporter ID and DSCP value. A match direction chooses whether the index is read from the input
 * or the output interface field. With ANY, the choice is made per record. isSupported checks the
 * same fields that the extractor later reads. Canonical elements are mapped to the element of the
 * record's flow version before each check and each read. The static block sets the shared key
 * template, its element map, the required IDs and the element constants.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexPfrServiceProviderDscpKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Template KEY_TEMPLATE;
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP;
    private static final ImmutableSet<InfoElementId> PFR_SERVICE_PROVIDER_DSCP_REQUIRED_FIELDS;
    private static final InfoElement<?> IFINDEX;
    private static final InfoElement<?> DIRECTION;
    private static final InfoElement<?> OUT_IFINDEX;
    private static final InfoElement<?> SOURCE_SITE_ID;
    private static final InfoElement<?> EXPORTER_ID;
    private static final InfoElement<?> DSCP_IPV6_TRAFFIC_CLASS;
    /**
     * True only when the match direction is INGRESS; then the input interface index is read and
     * the direction is set to ingress.
     */
    private boolean isMatchIngressMeasurementTemplate;
    /**
     * True when the match direction is null or ANY; then each record's own fields decide the
     * direction.
     */
    private boolean isMatchAny;

    public PathResolutionFlexPfrServiceProviderDscpKeyMaker() {
        this.isMatchIngressMeasurementTemplate = false;
        this.isMatchAny = false;
    }

    /**
     * Returns a new instance with both flags false, so a direction set on this instance is not
     * carried over.
     */
    public PathResolutionFlexPfrServiceProviderDscpKeyMaker makeNew() {
        return new PathResolutionFlexPfrServiceProviderDscpKeyMaker();
    }

    /**
     * For example, INGRESS gives isMatchAny false and ingress true. ANY or null gives isMatchAny
     * true. Any other value clears both flags, which selects the output interface index and the
     * egress direction.
     */
    public void setMatchDirection(NFDataDirectionMatchType direction) {
        this.isMatchAny = direction == null || NFDataDirectionMatchType.ANY.equals(direction);
        this.isMatchIngressMeasurementTemplate = NFDataDirectionMatchType.INGRESS.equals(direction);
    }

    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Each record gets one five-field key in the template's order. The builder is reused across
     * calls on the same extractor.
     */
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (dataRecord) -> {
            FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

            try {
                InfoElement<?> ifindex = null;
                boolean isIngress = true;
                if (this.isMatchAny) {
                    // Under ANY, a record is treated as ingress when it carries the input
                    // interface index for its flow version; otherwise the output index and the
                    // egress direction are used.
                    boolean isIngressMeasurementTemplate = dataRecord.hasInfoElementId(getId(flowVersion, IFINDEX));
                    ifindex = isIngressMeasurementTemplate ? getIe(flowVersion, IFINDEX) : getIe(flowVersion, OUT_IFINDEX);
                    isIngress = isIngressMeasurementTemplate;
                } else {
                    ifindex = this.isMatchIngressMeasurementTemplate ? getIe(flowVersion, IFINDEX) : getIe(flowVersion, OUT_IFINDEX);
                    isIngress = this.isMatchIngressMeasurementTemplate;
                }

                InfoElement<?> srcSiteID = getIe(flowVersion, SOURCE_SITE_ID);
                InfoElement<?> dscp = getIe(flowVersion, DSCP_IPV6_TRAFFIC_CLASS);
                // The chosen index is always stored under the key's single interface-index field,
                // whether it was read from the input or the output field; the direction field
                // tells the two apart.
                dataRecordBuilder.addFieldValue(IFINDEX.getId(), dataRecord.readFieldValue(ifindex));
                dataRecordBuilder.addFieldValue(DIRECTION.getId(), new UnsignedByte(isIngress ? NFDataDirection.INGRESS.getFlowDataValue() : NFDataDirection.EGRESS.getFlowDataValue()));
                dataRecordBuilder.addFieldValue(SOURCE_SITE_ID.getId(), dataRecord.readFieldValue(srcSiteID));
                dataRecordBuilder.addFieldValue(EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                dataRecordBuilder.addFieldValue(DSCP_IPV6_TRAFFIC_CLASS.getId(), dataRecord.readFieldValue(dscp));
                return dataRecordBuilder.build();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException | IllegalArgumentException e) {
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Maps a canonical element to the matching element for the given flow version.
     */
    private static InfoElement<?> getIe(FlowVersion fv, InfoElement<?> infoElement) {
        return SnmpInfoElements.getInfoElement(fv, infoElement);
    }

    /**
     * Returns null when the flow version has no matching element.
     */
    private static InfoElementId getId(FlowVersion fv, InfoElement<?> infoElement) {
        InfoElement<?> ie = getIe(fv, infoElement);
        return ie != null ? ie.getId() : null;
    }

    /**
     * A record needs the source site ID and DSCP fields. Under ANY it also needs either interface
     * index. Otherwise it needs the index that the flags select. This matches the fields the
     * extractor reads for the same flags.
     */
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        boolean isSupported = flexDataRecord.hasInfoElementId(getId(flowVersion, SOURCE_SITE_ID)) && flexDataRecord.hasInfoElementId(getId(flowVersion, DSCP_IPV6_TRAFFIC_CLASS));
        if (isSupported) {
            if (this.isMatchAny) {
                isSupported = isSupported && (flexDataRecord.hasInfoElementId(getId(flowVersion, IFINDEX)) || flexDataRecord.hasInfoElementId(getId(flowVersion, OUT_IFINDEX)));
            } else {
                isSupported = isSupported && (this.isMatchIngressMeasurementTemplate ? flexDataRecord.hasInfoElementId(getId(flowVersion, IFINDEX)) : flexDataRecord.hasInfoElementId(getId(flowVersion, OUT_IFINDEX)));
            }
        }

        return isSupported;
    }

    /**
     * The required set has input bytes, source site ID and DSCP, but no interface index; the index
     * is checked per record in isSupported.
     */
    public Set<InfoElementId> getRequiredIds() {
        return PFR_SERVICE_PROVIDER_DSCP_REQUIRED_FIELDS;
    }

    static {
        // The key template is IPFIX with template ID 1. Its five fields are interface index,
        // direction, source site ID, exporter ID and DSCP, in the order that the extractor fills
        // them.
        KEY_TEMPLATE = (new Template.Builder(FlowVersion.IPFIX, 1)).addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).addFieldWithMaxLength(SnmpInfoElements.DIRECTION).addFieldWithMaxLength(SnmpInfoElements.SOURCE_SITE_ID).addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS).build();
        KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
        PFR_SERVICE_PROVIDER_DSCP_REQUIRED_FIELDS = CollectionUtils.toImmutableSet(new InfoElementId[]{SnmpInfoElements.IN_BYTES.getId(), SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()});
        IFINDEX = SnmpInfoElements.INTERFACE_INDEX;
        DIRECTION = SnmpInfoElements.DIRECTION;
        // The output interface index is held apart from the key's interface-index field, because
        // the key stores both indexes in a single field.
        OUT_IFINDEX = SnmpInfoElements.OUTPUT_SNMP;
        SOURCE_SITE_ID = SnmpInfoElements.SOURCE_SITE_ID;
        EXPORTER_ID = SnmpInfoElements.EXPORTER_ID;
        DSCP_IPV6_TRAFFIC_CLASS = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
    }
}
