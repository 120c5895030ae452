package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;

/**
 * Maps a value for FlexDataEntry and FlexFlowTemplateField
 */
public interface FlexFieldMapper {

    /**
     * @param flexFlowTemplateField flexFlowTemplateField to check
     * @return true if this mapper can map value of given field
     */
    boolean isValid(FlexFlowTemplateField flexFlowTemplateField);

    /**
     * @param flexFlowTemplateField flexFlowTemplateField to map value of
     * @param flexDataEntry         FlexDataEntry from which value is taken
     * @param flexFlowOptionsManager  flow options manager for mapped values
     * @param originalValue         original value
     * @return mapped value
     */
    Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField,
                          FlexDataEntry flexDataEntry,
                          FlexFlowOptionsManager flexFlowOptionsManager,
                          Object originalValue);

}
