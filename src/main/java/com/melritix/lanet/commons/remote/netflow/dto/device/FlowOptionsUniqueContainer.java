/*
 * Collects the entries of one flow options type, keeping the last entry seen for each key value.
 * The key is derived per entry by running the type's key field through the
 * FlexFlowTemplateFieldProcessing. Each put is counted, overwritten entries are counted
 * separately, and the resulting map is read by FlowOptionsDevicesQueryResult.fromExporterIdMap.
 */
package com.melritix.lanet.commons.remote.netflow.dto.device;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Container which keeps one entry per key value, the key being the options type key field
 * processed by the FlexFlowTemplateFieldProcessing.
 */
public class FlowOptionsUniqueContainer {
    private final FlowOptionsType flowOptionsType;
    private final Map<Object, NetFlowEntry> uniqueEntries = new HashMap<>();
    private long putCounts;
    private long ignored;
    private final FlexFlowTemplateFieldProcessing process;
    private FlexFlowTemplateConfiguration configuration;

    public FlowOptionsUniqueContainer(FlowOptionsType flowOptionsType, FlexFlowTemplateFieldProcessing process, FlexFlowTemplateConfiguration configuration) {
        this.flowOptionsType = flowOptionsType;
        this.process = process;
        this.configuration = configuration;
    }

    public void put(NetFlowEntry entry) {
        putCounts++;
        // The key field is looked up in the configuration on every put, and a new
        // FlexFlowOptionsManager is created for each call.
        FlexFlowTemplateField field = configuration.getFlexFlowTemplateField(flowOptionsType.getKeyInfoElementId());
        Object object = process.processFieldForEntry(field, entry, new FlexFlowOptionsManager());
        // Map.put replaces any earlier entry with the same key, so the latest entry wins; for
        // example, three puts with keys k, k and j leave two entries, with putCounts 3 and ignored
        // 1.
        NetFlowEntry replaced = uniqueEntries.put(object, entry);
        if (replaced != null) {
            ignored++;
        }
    }

    /**
     * Returns the container's own map, not a copy, so it reflects later puts.
     */
    public Map<Object, NetFlowEntry> getEntryMap() {
        return this.uniqueEntries;
    }

    public long getIgnored() {
        return ignored;
    }

    public long getPutCounts() {
        return putCounts;
    }
}
