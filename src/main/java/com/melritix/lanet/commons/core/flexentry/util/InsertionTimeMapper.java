/*
 * Turns the epoch-millisecond LIVEACTION_TIME field into an RFC 1123 string in UTC. When
 * FlexEntryUtil's JSON lookup finds a matching field, it calls isValid and then getJsonValueAt
 * with the field's current value, which may be null. The String returned here is then passed back
 * as is.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Maps InsertionTime (epoch milliseconds) to RFC 1123 format in UTC
 */
public class InsertionTimeMapper implements FlexFieldMapper {

    /**
     * The UTC zone is what lets an Instant be formatted at all, since RFC_1123 needs date fields
     * that an Instant only yields once a zone is set; the zone prints as GMT.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        return SnmpInfoElements.LIVEACTION_TIME.getId().equals(flexFlowTemplateField.getInfoElementId());
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField,
                                 FlexDataEntry flexDataEntry,
                                 FlexFlowOptionsManager flexFlowOptionsManager,
                                 Object value) {
        if (value instanceof Number) {
            return FORMATTER.format(Instant.ofEpochMilli(((Number) value).longValue()));
        } else {
            // A null or non-numeric value falls back to the entry's own time, so a string is
            // returned even when the record lacks the field.
            long time = flexDataEntry.getTime();
            return FORMATTER.format(Instant.ofEpochMilli(time));
        }
    }

}
