/*
 * Produces a copy of a flex data entry whose template also carries combined user-name and
 * session-id fields, optionally without the application-name field. createDataRecordBuilder
 * derives the widened template from the source record. createFlexDataEntryWithUser then fills
 * every field of that template from the source record, its ghost values or an "Unknown" default.
 * It builds the new record with the source band path and time and copies session and
 * endpoint-profile ghost values onto the new entry.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.util.HashSet;
import java.util.Set;

public class FlexDataUserEntryCreator {

    /**
     * Source entry; it is read but never modified.
     */
    private FlexDataEntry flexDataEntry;

    /**
     * When true, the application-name field is left out of the new template, so it is not copied
     * into the result.
     */
    private boolean ignoreApplicationAsKey;

    public FlexDataUserEntryCreator(final FlexDataEntry flexDataEntry, final boolean ignoreApplicationAsKey) {
        this.flexDataEntry = flexDataEntry;
        this.ignoreApplicationAsKey = ignoreApplicationAsKey;
    }

    /**
     * Each call builds a fresh builder and template, so repeated calls give independent entries
     * from the same source.
     */
    public FlexDataEntry createFlexDataEntryWithUser() throws InvalidDataException {

        // The template is built before the loop, so the loop covers the added user and session
        // fields as well as the copied source fields.
        DataRecordBuilder dataRecordBuilder = createDataRecordBuilder();

        Set<InfoElementId> infoElementIds = dataRecordBuilder.getTemplate().getInfoElementIds();
        FlexDataRecord dataRecord = flexDataEntry.getFlexDataRecord();
        for (InfoElementId infoElementId : infoElementIds) {
            InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
            Object object = null;

            // The user name falls back from the stored field to the ghost value and then to
            // "Unknown", so this field is always filled.
            if (infoElementId.equals(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId())) {
                object = dataRecord.readFieldValueOrNull(infoElement);
                if (object == null) {
                    object = dataRecord.readGhostValue(infoElement);
                    if (object == null) {
                        object = "Unknown";
                    }
                }
            } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_SESSION_ID.getId())){
                // The session id is read only from the ghost values, never from a stored field,
                // and defaults to "Unknown".
                object = flexDataEntry.getFlexDataRecord().readGhostValue(SnmpInfoElements.LIVEACTION_SESSION_ID);
                if (object == null) {
                    object = "Unknown";
                }
            }
            else {
                // Any other field is copied as stored and comes back null when the source record
                // lacks it.
                object = dataRecord.readFieldValueOrNull(infoElement);
            }
            // Null values are skipped, so fields missing from the source stay unset in the
            // builder.
            if (object != null) {
                dataRecordBuilder.addFieldValue(infoElementId, object);
            }
        }

        // The new record keeps the source band path and timestamp, so it lands in the same time
        // slot as the original.
        FlexDataEntry newFlexDataEntry = new FlexDataEntryImpl(
                                                new FlexDataRecordImpl(
                                                    dataRecordBuilder.build(dataRecord.getBandPath(), dataRecord
                                                            .getTimeMillis())));
        // Copy potential ghost values
        NFJobUtils.addSessionInfoAsGhostValue(flexDataEntry, newFlexDataEntry);
        // Ghost values are outside the template, so they must be copied onto the new entry after
        // it is built.
        NFJobUtils.addEndpointDeviceProfileAsGhostValue(flexDataEntry, newFlexDataEntry);

        return newFlexDataEntry;
    }

    // Tricky way to add new field in dataRecordBuilder !
    private DataRecordBuilder createDataRecordBuilder() {

        // The ids pass through a HashSet, so the field order of the new template may differ from
        // the source template.
        Set<InfoElementId> infoElementIds = new HashSet<>();
        Template dataRecordTemplate = flexDataEntry.getFlexDataRecord().getTemplate();
        infoElementIds.addAll(dataRecordTemplate.getInfoElementIds());

        Template.Builder keyAndAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        // add the fields of the source record template
        for (InfoElementId infoElementId : infoElementIds) {
            // The application name is dropped only when the flag is set; every other source field
            // is kept.
            if (ignoreApplicationAsKey && infoElementId.equals(SnmpInfoElements.APPLICATION_NAME.getId())) {
                continue;
            }
            // Each copied field keeps the length it had in the source template.
            keyAndAggregateTemplateBuilder.addField(infoElementId, dataRecordTemplate.getFieldLength(infoElementId));
        }
        // add the user name and session id fields
        keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED);
        keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SESSION_ID);

        Template keyAndAggregateTemplate = keyAndAggregateTemplateBuilder.build();
        // The builder resolves fields through the SNMP info element map, so every id in the
        // template must be known there.
        return new DataRecordBuilder(keyAndAggregateTemplate, SnmpInfoElements.getInfoElementMap());
    }
}
