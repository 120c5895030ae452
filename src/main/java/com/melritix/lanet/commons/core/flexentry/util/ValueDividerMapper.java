/*
 * Scales numeric fields by dividing them by a fixed float, for any field whose id is in the
 * non-empty collection given at construction. Values may arrive as plain Numbers or as
 * FlexFlowFieldValue wrappers whose raw value is numeric. Anything else, including null, is
 * returned unchanged.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Collection;
import java.util.HashSet;

public class ValueDividerMapper implements FlexFieldMapper {

    private final Collection<InfoElementId> infoElementIds;
    private final float divider;

    public ValueDividerMapper(Collection<InfoElementId> infoElementIds, float divider) {
        ValidationUtils.checkNull(infoElementIds);
        ValidationUtils.checkEmptyCollection(infoElementIds);
        // The ids are copied into a private HashSet, so later changes to the caller's collection
        // do not change which fields match.
        this.infoElementIds = new HashSet<>();
        this.infoElementIds.addAll(infoElementIds);
        this.divider = divider;
    }

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        return infoElementIds.contains(flexFlowTemplateField.getInfoElementId());
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry dataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        if (value == null) {
            return value;
        }

        Number valueAsNumber = null;

        if (value instanceof FlexFlowFieldValue) {
            FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
            Object rawValue = ffValue.getRawValue();
            if (rawValue instanceof  Number) {
                valueAsNumber = (Number) rawValue;
            }
        } else if (value instanceof Number) {
            valueAsNumber = (Number) value;
        }

        if (null != valueAsNumber) {
            long longValue = valueAsNumber.longValue();
            // Zero returns the long 0, not a float, so a zero stays an integer in the output.
            if (longValue == 0) {
                return longValue;
            }
            // Dividing a long by a float gives a float, and any fraction in the input is dropped
            // first. For example, raw 1500 with divider 1000 gives 1.5, and 2.9 with divider 2
            // gives 1.0.
            return longValue/divider;
        }

        return value;
    }
}
