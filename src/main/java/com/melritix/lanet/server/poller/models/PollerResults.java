/*
 * Bundles what one poll cycle produced: flow structs grouped by node path, flow store notification
 * flags, alerts, option records, data objects and a refresh flag. Every field is final and set
 * once in the constructor, and the getters return the stored references directly, so nothing can
 * be reassigned after construction.
 */
package com.melritix.lanet.server.poller.models;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.epic.Path;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.poller.data.DataObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PollerResults {

    private final Map<Path<String>, List<FlowStruct>> nodeStructsMap;

    private final Set<FlowStoreInsertionEvent.Type> notificationFlags;

    private final List<AlertData> alertsList;

    private final List<DataRecord> optionsList;

    private final Set<DataObject> dataObjects;

    /**
     * Plain flag that has no bearing on the collections; needsRefresh() returns it unchanged.
     */
    private final boolean needsRefresh;

    public PollerResults(
            Map<Path<String>, List<FlowStruct>> nodeStructsMap,
            Set<FlowStoreInsertionEvent.Type> notificationFlags,
            List<AlertData> alertsList,
            List<DataRecord> optionsList,
            Set<DataObject> dataObjects,
            boolean needsRefresh) {

        // Each collection passes through the matching CollectionUtils.toImmutable* call before it
        // is stored, and those results are what the getters hand out.
        this.nodeStructsMap = CollectionUtils.toImmutableMap(nodeStructsMap);
        this.notificationFlags = CollectionUtils.toImmutableSet(notificationFlags);
        this.alertsList = CollectionUtils.toImmutableList(alertsList);
        this.optionsList = CollectionUtils.toImmutableList(optionsList);
        this.dataObjects = CollectionUtils.toImmutableSet(dataObjects);
        this.needsRefresh = needsRefresh;
    }

    public Map<Path<String>, List<FlowStruct>> getNodeStructsMap() {
        return nodeStructsMap;
    }

    public Set<FlowStoreInsertionEvent.Type> getNotificationFlags() {
        return notificationFlags;
    }

    public List<AlertData> getAlertsList() {
        return alertsList;
    }

    public List<DataRecord> getOptionsList() {
        return optionsList;
    }

    public Set<DataObject> getDataObjects() {
        return dataObjects;
    }

    public boolean needsRefresh() {
        return needsRefresh;
    }
}
