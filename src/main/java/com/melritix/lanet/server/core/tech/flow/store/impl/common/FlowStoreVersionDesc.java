/*
 * Names a set of supported storage versions and turns its EpicVersionDesc into flow store version
 * handlers that share one data manager.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.epic.impl.common.EpicVersionDesc;
import com.melritix.epic.impl.common.EpicVersionHandler;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.datahandler.DataManagerImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.EpicFlowStoreUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.FlowStoreEpicHandler;

import java.util.ArrayList;
import java.util.List;

public class FlowStoreVersionDesc {

    private final String name;
    private final EpicVersionDesc epicVersions;

    public FlowStoreVersionDesc(String name, EpicVersionDesc epicVersions) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (epicVersions == null) {
            throw new IllegalArgumentException("epicVersions is null");
        }
        this.name = name;
        this.epicVersions = epicVersions;
    }

    /**
     * Builds fresh handlers on every call, in the order epicVersions.createHandlers returns them,
     * all sharing one DataManager made from dataMagicNumber and EpicFlowStoreUtils.DATA_HANDLERS.
     * createReaders treats the first handler as the one that writes.
     */
    public List<FlowStoreVersionHandler> createHandlers(int dataMagicNumber) {
        List<FlowStoreVersionHandler> handlers = new ArrayList<>();
        DataManager dataManager = new DataManagerImpl(dataMagicNumber, EpicFlowStoreUtils.DATA_HANDLERS);
        for (EpicVersionHandler epicHandler : epicVersions.createHandlers(dataMagicNumber)) {
            handlers.add(new FlowStoreEpicHandler(epicHandler, dataManager));
        }
        return handlers;
    }

    /**
     * Returns the name given at construction, such as "EPIC_V3" for FlowStoreVersions.EPIC_V3.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * True when the wrapped description is not empty.
     */
    public boolean isWriterSupportsTemplateIndex() {
        return !epicVersions.isEmpty();
    }

    public boolean supportsNodes() {
        return epicVersions.supportsNodes();
    }

}
