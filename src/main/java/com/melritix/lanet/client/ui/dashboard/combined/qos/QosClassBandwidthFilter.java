/*
 * Dashboard table filter labelled "Exclude class-default". It resolves the QoS class field once
 * from the "ALL" template configuration. When the filter is enabled, it drops entries whose mapped
 * class name ends in "class-default". In every case it keeps at most the first ten entries, in
 * input order.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionMappedField;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.FlexTableFilter;

import java.util.ArrayList;
import java.util.List;

public class QosClassBandwidthFilter extends FlexTableFilter {

    /**
     * Resolved in the constructor and reused for every entry, so the template is looked up only
     * once per filter.
     */
    private FlexFlowTemplateField classField;
    public QosClassBandwidthFilter() {
        super("Exclude class-default");

        FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
        FlexFlowTemplateConfiguration templateConfig = manager.getFlexFlowTemplateConfiguration("ALL");
        classField = templateConfig.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_QOS_CLASS.getId());
    }

    @Override
    public List<SystemFlexEntry> filterEntries(List<SystemFlexEntry> entries, boolean enabled, FlexFlowOptionsManager options) {
        List<SystemFlexEntry> filteredEntries = new ArrayList<SystemFlexEntry>();
        for (SystemFlexEntry systemFlexEntry : entries) {
            // When disabled, no class check runs and entries pass straight to the ten-entry cap.
            if (enabled) {
                Object value = FlexEntryUtil.getValueAtLegacy(classField, systemFlexEntry.getAggregateEntry(), options);

                // Values that are not mapped fields, or that map to a null name, are kept.
                if (value instanceof FFLiveActionMappedField) {
                    FFLiveActionMappedField mappedValue = (FFLiveActionMappedField) value;
                    String className = mappedValue.getMappedObjectValue();

                    // Matches by suffix, so "class-default" and any name ending in it are both
                    // excluded.
                    if (enabled && className != null && className.endsWith("class-default")) {
                        continue;
                    }
                }
            }

            filteredEntries.add(systemFlexEntry);

            // always restrict to 10 values
            if (filteredEntries.size() == 10) {
                break;
            }
        }
        return filteredEntries;
    }
}
