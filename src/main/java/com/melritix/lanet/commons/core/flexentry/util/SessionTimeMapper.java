/*
 * Formats session start and end time fields as UTC date strings in RFC 1123 form, reading a
 * numeric value as milliseconds since the epoch. isValid admits only LIVEACTION_SESSION_START_TIME
 * and LIVEACTION_SESSION_END_TIME, and values that are not numbers are returned as they came.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionTimeMapper implements FlexFieldMapper {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Holds the two session time ids and is frozen once in the static block.
     */
    private static final Set<InfoElementId> SESSION_TIME_EXTRACTION_IDS;

    static {
        ImmutableSetBuilder<InfoElementId> builder = new ImmutableSetBuilder<>();
        builder.add(SnmpInfoElements.LIVEACTION_SESSION_START_TIME.getId());
        builder.add(SnmpInfoElements.LIVEACTION_SESSION_END_TIME.getId());
        SESSION_TIME_EXTRACTION_IDS = builder.freeze();
    }

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        return SESSION_TIME_EXTRACTION_IDS.contains(infoElementId);
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry dataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        if (value instanceof Number) {
            Number switchTime = (Number) value;
            // Zero is shown as N/A instead of being rendered as the epoch start.
            if (switchTime.longValue() == 0L) {
                return "N/A";
            }
            // Any fraction is dropped by longValue first. For example, 86400000 becomes Fri, 2 Jan
            // 1970 00:00:00 GMT.
            return DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(switchTime.longValue()));
        }
        return value;
    }
}
