/*
 * Maps raw values of a configured set of info elements to replacement values for JSON output. The
 * ids and the value map are copied into the mapper's own collections at construction, so later
 * changes to the caller's collections do not affect it.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mapper mapping values of specific infoElements based on a given value map.
 */
public class BasicInfoElementValueMapper implements FlexFieldMapper {

    private final Set<InfoElementId> validInfoElementIds = new HashSet<>();
    private final Map<Object, Object> valueMap;

    public BasicInfoElementValueMapper(Collection<InfoElementId> infoElementIds, Map<Object, Object> valueMap) {
        validInfoElementIds.addAll(infoElementIds);
        this.valueMap = new HashMap<>();
        this.valueMap.putAll(valueMap);
    }

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        return validInfoElementIds.contains(flexFlowTemplateField.getInfoElementId());
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        // The id check is repeated here, so a field outside the set keeps its value even when
        // isValid was not consulted. A value absent from the map is returned unchanged; for
        // example 7 stays 7 when only 1 and 2 are mapped.
        if (validInfoElementIds.contains(flexFlowTemplateField.getInfoElementId()) && valueMap.containsKey(value)) {
            return valueMap.get(value);
        } else {
            return value;
        }
    }
}
