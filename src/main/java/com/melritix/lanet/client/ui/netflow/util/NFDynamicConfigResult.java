/*
 * Holds the result of building a dynamic flow template: the template configuration plus a map from
 * info element ids to display names. The constructor copies the given map into its own map, but
 * the setter stores the caller's map object itself, and the getter returns the stored map, not a
 * copy.
 */
package com.melritix.lanet.client.ui.netflow.util;

import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashMap;

public class NFDynamicConfigResult {
    private final FlexFlowTemplateConfiguration FlexFlowTemplateConfiguration;
    private HashMap<InfoElementId, String> fieldNameMap = new HashMap<>();

    public NFDynamicConfigResult(FlexFlowTemplateConfiguration FlexFlowTemplateConfiguration, HashMap<InfoElementId, String> fieldNameMap) {
        this.FlexFlowTemplateConfiguration = FlexFlowTemplateConfiguration;
        this.fieldNameMap.putAll(fieldNameMap);
    }

    public HashMap<InfoElementId, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public void setFieldNameMap(final HashMap<InfoElementId, String> fieldNameMap) {
        this.fieldNameMap = fieldNameMap;
    }

    public FlexFlowTemplateConfiguration getFlexFlowTemplateConfiguration() {
        return FlexFlowTemplateConfiguration;
    }
}
