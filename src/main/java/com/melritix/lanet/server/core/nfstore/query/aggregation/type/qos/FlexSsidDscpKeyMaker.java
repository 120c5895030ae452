/*
 * Builds aggregation keys that pair a wireless SSID with the DSCP class derived from the record's
 * TOS byte. The SSID extractor lives in a per-instance helper configured through setServices, so
 * makeNew creates a fresh object rather than sharing one. isSupported accepts records with any
 * TOS, DSCP or SSID element for their flow version. The lambda from getKeyExtractor returns a key
 * only when an SSID extractor exists, the SSID is non-empty and a TOS byte is present; otherwise
 * it returns null, and it logs a warning when the extractor is missing.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSsidDscpKeyMaker implements FlexKeyMaker, SsidKeyExtractorServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Field order is SSID, then DSCP; the extractor fills both by id before building.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_SSID)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Because the SSID id is listed, a record with an SSID but no TOS still passes isSupported,
     * yet the extractor returns null for it.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.DST_TOS.getId(),
            SnmpInfoElements.SRC_TOS.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
            SnmpInfoElements.WIRELESS_SSID.getId());

    /**
     * Used for every flow version other than IPFIX.
     */
    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElementsV9.SRC_TOS.getId(),
            SnmpInfoElementsV9.DST_TOS.getId(),
            SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId(),
            SnmpInfoElementsV9.WIRELESS_SSID.getId());

    /**
     * Holds the SSID extractor that setServices configures from the query scope and node
     * distribution service.
     */
    private final SsidKeyExtractorHelper ssidKeyExtractorHelper = new SsidKeyExtractorHelper();


    @Override
    public FlexSsidDscpKeyMaker makeNew() {
        return new FlexSsidDscpKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // Rejects a null record before its template is read.
        ValidationUtils.checkNull(flexDataRecord);
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        return flexDataRecord.hasAnyInfoElementIds(flowVersion == FlowVersion.IPFIX ? IPFIX_REQUIRED_ID_LIST : V9_REQUIRED_ID_LIST);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public void setServices(final OptionsQueryScope optionsQueryScope, final ServerNodeDistributionService serverNodeDistributionService) {
        ssidKeyExtractorHelper.setServices(optionsQueryScope, serverNodeDistributionService);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, reused across records; only the error path below clears it.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);
        return dataRecord -> {
            // This check runs for each record, so a missing extractor logs one warning per record
            // processed.
            if (ssidKeyExtractorHelper.hasExtractor()) {
                // get SSID from the DataRecord
                String ssid = ssidKeyExtractorHelper.getExtractor().extract(dataRecord.getDataRecord());

                // A null or empty SSID produces no key, so such flows are left out of this
                // aggregation.
                if (!StringUtils.isNullOrEmptyString(ssid)) {
                    // Get the TOS field of the DataRecord
                    Byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                    if (tosByte != null) {
                        // Get the dscp value of the TOS field
                        int tosInt = tosByte & 0xFF;
                        byte dscp = (byte) (tosInt >> 2);

                        try {
                            // Fields are added only once SSID and TOS are both known, so the early
                            // null returns leave the builder untouched.
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.WIRELESS_SSID.getId(), ssid);
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));
                            return dataRecordBuilder.build();
                        } catch (InvalidDataException e ) {
                            LOGGER.error("unable to build dataRecord", e);
                            dataRecordBuilder.clear();
                            return null;
                        }
                    }
                }
            } else {
                LOGGER.warn("SSID extractor not defined. Key extractor will not return any data.");
            }
            // Reached when the extractor is missing, the SSID is empty or the TOS is absent.
            return null;
        };
    }
}
