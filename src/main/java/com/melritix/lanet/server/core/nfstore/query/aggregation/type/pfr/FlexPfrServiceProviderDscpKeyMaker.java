/*
 * Builds aggregation keys from an interface index, source site id, exporter id and DSCP value.
 * setMatchDirection picks which interface field feeds the key: the input interface for INGRESS,
 * the output interface for other directions, or a per-record choice for ANY or null. isSupported
 * and the extractor make that same choice and map each element to the record's flow version
 * through SnmpInfoElements. The extractor writes the chosen interface value under the
 * INTERFACE_INDEX id whichever field it came from.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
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

public class FlexPfrServiceProviderDscpKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX,1)
        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
        .addFieldWithMaxLength(SnmpInfoElements.SOURCE_SITE_ID)
        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
        .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
        .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Fixed set returned by getRequiredIds whatever direction is set; isSupported does its own
     * per-version checks instead.
     */
    private static final Set<InfoElementId> PFR_SERVICE_PROVIDER_DSCP_REQUIRED_FIELDS = CollectionUtils.toImmutableSet(SnmpInfoElements.IN_BYTES.getId(), SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());


    private static final InfoElement<UnsignedInteger> IFINDEX = SnmpInfoElements.INTERFACE_INDEX;
    private static final InfoElement<UnsignedInteger> OUT_IFINDEX = SnmpInfoElements.OUTPUT_SNMP;
    private static final InfoElement<Ipv4Address> SOURCE_SITE_ID = SnmpInfoElements.SOURCE_SITE_ID;
    private static final InfoElement<ByteBuffer> EXPORTER_ID= SnmpInfoElements.EXPORTER_ID;
    private static final InfoElement<UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;

    /**
     * Both flags are false after construction, which means the output interface is used;
     * setMatchDirection is the only place they change.
     */
    private boolean isMatchIngressMeasurementTemplate;
    private boolean isMatchAny;

    public FlexPfrServiceProviderDscpKeyMaker() {
        isMatchIngressMeasurementTemplate = false;
        isMatchAny = false;
    }

    @Override
    public FlexPfrServiceProviderDscpKeyMaker makeNew() {
        // The new instance starts with both flags false and does not copy this instance's
        // direction, so setMatchDirection must be called on it again if needed.
        return new FlexPfrServiceProviderDscpKeyMaker();
    }

    public void setMatchDirection(NFDataDirectionMatchType direction) {
        // INGRESS gives isMatchAny false and isMatchIngressMeasurementTemplate true; null or ANY
        // gives true and false; any other value gives false and false, which selects the output
        // interface.
        isMatchAny = (direction == null) || NFDataDirectionMatchType.ANY.equals(direction);
        isMatchIngressMeasurementTemplate = NFDataDirectionMatchType.INGRESS.equals(direction);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created once and reused for every record this extractor handles.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

        return dataRecord -> {
            FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
            try {
                InfoElement<?> ifindex = null;
                if (isMatchAny) {
                    // In ANY mode, a record carrying the input interface field uses it; otherwise
                    // the output interface field is read, matching the either-or check in
                    // isSupported.
                    boolean isIngressMeasurementTemplate = dataRecord.hasInfoElementId(getId(flowVersion, IFINDEX));
                    ifindex = isIngressMeasurementTemplate ? getIe(flowVersion, IFINDEX) : getIe(flowVersion, OUT_IFINDEX);
                } else {
                    ifindex = isMatchIngressMeasurementTemplate ? getIe(flowVersion, IFINDEX) : getIe(flowVersion, OUT_IFINDEX);
                }
                InfoElement<?> srcSiteID =  getIe(flowVersion, SOURCE_SITE_ID);
                InfoElement<?> dscp = getIe(flowVersion, DSCP_IPV6_TRAFFIC_CLASS);

                // Both interface choices are stored under the IFINDEX id because the key template
                // has only INTERFACE_INDEX and no output-interface field.
                dataRecordBuilder.addFieldValue(IFINDEX.getId(), dataRecord.readFieldValue(ifindex));
                dataRecordBuilder.addFieldValue(SOURCE_SITE_ID.getId(), dataRecord.readFieldValue(srcSiteID));
                // The exporter id comes from the record's exporter rather than from a field, so
                // isSupported does not check for it.
                dataRecordBuilder.addFieldValue(EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                dataRecordBuilder.addFieldValue(DSCP_IPV6_TRAFFIC_CLASS.getId(), dataRecord.readFieldValue(dscp));

                return dataRecordBuilder.build();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing removes fields already added for this record before the builder is
                // reused, and null signals that no key was built.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    private static InfoElement<?> getIe(FlowVersion fv, InfoElement<?> IE) {
        return SnmpInfoElements.getInfoElement(fv, IE);
    }

    /**
     * Returns null when SnmpInfoElements gives no element for the version.
     */
    private static InfoElementId getId(FlowVersion fv, InfoElement<?> IE) {
        InfoElement<?> ie = getIe(fv, IE);
        return (ie != null) ? ie.getId() : null;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

        // Source site and DSCP are always needed, and the interface requirement then follows the
        // same direction rules as the extractor.
        boolean isSupported = flexDataRecord.hasInfoElementId(getId(flowVersion, SOURCE_SITE_ID))
            && flexDataRecord.hasInfoElementId(getId(flowVersion, DSCP_IPV6_TRAFFIC_CLASS));

        if (isMatchAny) {
            isSupported = isSupported && (
                flexDataRecord.hasInfoElementId(getId(flowVersion, IFINDEX)) ||
                    flexDataRecord.hasInfoElementId(getId(flowVersion, OUT_IFINDEX))
            );
        } else {
            isSupported = isSupported && (isMatchIngressMeasurementTemplate ?
                flexDataRecord.hasInfoElementId(getId(flowVersion, IFINDEX)) :
                flexDataRecord.hasInfoElementId(getId(flowVersion, OUT_IFINDEX)));

        }
        return isSupported;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return PFR_SERVICE_PROVIDER_DSCP_REQUIRED_FIELDS;
    }

}
