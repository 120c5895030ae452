/*
 * Builds grouping keys from flex flow records for report post-processing. Each key is a record of
 * KEY_TEMPLATE holding source site, destination site, combined VXX id, application name, DSCP
 * value, service provider and application status reference id. Application names outside
 * applicationsToKeep are replaced by "Other" in the key, while isSupported drops such records
 * entirely unless showOther is set. getKeyExtractor returns a lambda that reads these values from
 * a record, feeds them into one reused DataRecordBuilder and returns the built key, or null when a
 * read fails.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class FlexSankeyPostProcessKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Seven-field IPFIX key layout, with every field added at its maximum length; the extractor
     * adds its values under these same element ids.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXX_ID)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID)
            .build();

    /**
     * Element lookup for KEY_TEMPLATE, passed with the template to each DataRecordBuilder.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Application names kept as they are in keys; any other name is grouped under "Other".
     */
    private final ImmutableSet<String> applicationsToKeep;
    private final boolean showOther;

    /**
     * Returns this same instance rather than a new one; its only state is the two final fields
     * fixed by the constructor.
     */
    @Override
    public FlexKeyMaker makeNew() {
        return this;
    }

    public FlexSankeyPostProcessKeyMaker(Set<String> applicationsToKeep, boolean showOther) {
        ValidationUtils.checkNull(applicationsToKeep);
        this.applicationsToKeep = CollectionUtils.toImmutableSet(applicationsToKeep);
        this.showOther = showOther;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // With showOther, every record passes, since the extractor still keeps applications
        // outside the set under "Other".
        if (this.showOther) {
            return true;
        }
        try {
            String applicationName = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
            if (!this.applicationsToKeep.contains(applicationName)) {
                return false;
            }
        } catch (InvalidDataException e) {
            LOGGER.error("unable to read dataRecord", e);
            return false;
        }
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.toImmutableSet(
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID.getId()
        );
    }
    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Created once per getKeyExtractor call and reused by the returned lambda for every record
        // it processes.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return (flexDataRecord) -> {
            try {
                String sourceSite = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_SOURCE_SITE);
                String destinationSite = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_DESTINATION_SITE);

                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);

                UnsignedLong vxxId = DataRecordExtractors.COMBINED_VXX_ID_OR_INVALID_VALUE.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXX_ID.getId(), vxxId);

                String applicationName = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                // Example: with applicationsToKeep {"http"}, a record for "dns" gets the key name
                // "Other", so all non-kept applications whose other fields match fall into one
                // key.
                if(!this.applicationsToKeep.contains(applicationName)) {
                    applicationName = "Other";
                } 
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
                
                UnsignedByte dscpValue = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpValue);
    
                String serviceProvider = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), serviceProvider);
                
                // Unlike the other fields, the status id is read with readGhostValue.
                Integer applicationStatusId = flexDataRecord.readGhostValue(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_APP_STATUS_REFERENCE_ID.getId(), applicationStatusId);

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing drops the values already added for this record, so they cannot carry
                // over into the key built for the next record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
