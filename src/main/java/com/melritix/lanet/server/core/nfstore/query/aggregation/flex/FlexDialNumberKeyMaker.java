/*
 * Builds aggregation keys that group VoIP flex records by exporter, signalling protocol, dial
 * number, media endpoint IP address and media endpoint port. isSupported accepts only records that
 * carry the fields the key needs. getKeyExtractor returns a function that writes those values in
 * template order into a builder shared by that extractor, and returns null when extraction fails.
 * makeNew gives each user its own instance.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexDialNumberKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The field order here must match the order of the positional addFieldValue calls in the
     * extractor, because values are added without ids.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.VOIP_SIGNALING_PROTOCOL)
            .addFieldWithMaxLength(SnmpInfoElements.DIAL_NUMBER)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED)
            .addFieldWithMaxLength(SnmpInfoElements.MEDIA_ENDPOINT_PORT)
            .build();
    /**
     * Per-instance field map for the key template, built once in the constructor.
     */
    private ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    public FlexDialNumberKeyMaker() {
        this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // No ids are required up front; record support is checked field by field in isSupported.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        DataRecord dataRecord = flexDataRecord.getDataRecord();
        // The exporter id is not required because the extractor can fall back to the record's own
        // exporter id; at least one media endpoint address, IPv4 or IPv6, must be present.
        return DataRecordExtractors.hasInfoElement(SnmpInfoElements.VOIP_SIGNALING_PROTOCOL).extract(dataRecord) &&
               DataRecordExtractors.hasInfoElement(SnmpInfoElements.DIAL_NUMBER).extract(dataRecord) &&
               DataRecordExtractors.hasInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_PORT).extract(dataRecord) &&
               (DataRecordExtractors.hasInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_IPV4).extract(dataRecord) ||
                DataRecordExtractors.hasInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_IPV6).extract(dataRecord));
    }

    @Override
    public FlexKeyMaker makeNew() {
        return new FlexDialNumberKeyMaker();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is captured by the returned function and reused on every call, so calls on
        // the same extractor must not overlap.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, keyTemplateMap, true);
        return flexDataRecord -> {
            DataRecord dataRecord = flexDataRecord.getDataRecord();
            try {
                // An exporter id stored as a field takes precedence over the record's own exporter
                // id.
                ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_FIELD.extract(dataRecord);
                if (exporterId == null) {
                    exporterId = dataRecord.getExporterId();
                }
                dataRecordBuilder.addFieldValue(exporterId.getData());
                dataRecordBuilder.addFieldValue(DataRecordExtractors.extractInfoElement(SnmpInfoElements.VOIP_SIGNALING_PROTOCOL).extract(dataRecord));
                dataRecordBuilder.addFieldValue(DataRecordExtractors.extractInfoElement(SnmpInfoElements.DIAL_NUMBER).extract(dataRecord));
                // IPv4 is used when both address families are present; either one goes as raw
                // bytes into the single combined address field.
                if (DataRecordExtractors.hasInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_IPV4).extract(dataRecord)) {
                    dataRecordBuilder.addFieldValue(DataRecordExtractors.extractInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_IPV4).extract(dataRecord).getByteBuffer());
                } else {
                    dataRecordBuilder.addFieldValue(DataRecordExtractors.extractInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_IPV6).extract(dataRecord).getByteBuffer());
                }
                dataRecordBuilder.addFieldValue(DataRecordExtractors.extractInfoElement(SnmpInfoElements.MEDIA_ENDPOINT_PORT).extract(dataRecord));
                 return dataRecordBuilder.build();
            }
            catch(Exception e) {
                // Failures are logged and swallowed, so the caller sees null instead of an
                // exception.
                LOGGER.error("unable to build dataRecord", e);
            }
            // Clearing on the failure path discards partly added values, so the next key starts
            // again at the first field.
            dataRecordBuilder.clear();
            return null;
        };
    }
}
