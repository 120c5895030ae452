/*
 * Handles fields whose info element id is in a set fixed at construction. For JSON it returns the
 * object value read through FlexEntryUtil.getValueAt rather than the value passed in. Values
 * marked invalid become null, so JSON output shows them as missing.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.InvalidFlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Collection;
import java.util.Set;

public class FFValidFieldMapper implements FlexFieldMapper {
    private final Set<InfoElementId> supportedInfoElementIds;

    public FFValidFieldMapper(Collection<InfoElementId> ids) {
        this.supportedInfoElementIds = CollectionUtils.toImmutableSet(ids);
    }

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        return supportedInfoElementIds.contains(infoElementId);
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        // The value argument is ignored. The field value is looked up again from the entry with
        // the options manager and a null last argument, and a null result is returned as null.
        FlexFlowFieldValue<?, ?> flexFlowFieldValue = FlexEntryUtil.getValueAt(flexFlowTemplateField, flexDataEntry, flexFlowOptionsManager, null);
        if (flexFlowFieldValue == null) {
            return null;
        }
        // An InvalidFlexFlowFieldValue whose isInvalid returns false still yields its object
        // value.
        if (flexFlowFieldValue instanceof InvalidFlexFlowFieldValue) {
            // only return null if the value is really marked invalid
            if (((InvalidFlexFlowFieldValue) flexFlowFieldValue).isInvalid()) {
                return null;
            }
        }
        return flexFlowFieldValue.getObjectValue();
    }
}
