/*
 * Replaces the unsigned 32-bit maximum in four connection and window counters with a dash. When
 * FlexEntryUtil sees a matching field, it calls isValid and then getJsonValueAt. Because the dash
 * is a String produced by a matching mapper, it is returned as is rather than reformatted.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

/**
 * Connection counters sent as the unsigned 32-bit maximum (0xFFFFFFFF) are mapped to {@code "-"}
 */
public class InvalidIntegerLongFieldMapper implements FlexFieldMapper {

    /**
     * isValid is just membership in this immutable set, so adding a counter here is enough to make
     * it subject to the mapping.
     */
    private static final Set<InfoElementId> LIVE_WIRE_FIELD_IDS = CollectionUtils.toImmutableSet(new InfoElementId[]{
            SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId(),
            SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId(),
            SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId(),
            SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId()});

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        return LIVE_WIRE_FIELD_IDS.contains(flexFlowTemplateField.getInfoElementId());
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField,
                                 FlexDataEntry flexDataEntry,
                                 FlexFlowOptionsManager flexFlowOptionsManager,
                                 Object value) {
        if (value instanceof Number) {
            Number switchTime = (Number) value;
            // Only a long value of exactly 4294967295 matches; for example, an Integer holding -1
            // has longValue -1 and passes through unchanged.
            if (switchTime.longValue() == 0xFFFFFFFFL) {
                return "-";
            }
        }
        // Any other number, a non-number, or null is returned unchanged, so the caller's normal
        // handling applies.
        return value;
    }

}
