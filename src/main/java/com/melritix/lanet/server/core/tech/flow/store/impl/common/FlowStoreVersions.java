/*
 * Predefined version descriptions, each wrapping the matching EpicVersions constant under its own
 * name.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.epic.impl.common.EpicVersions;

public class FlowStoreVersions {

    private FlowStoreVersions() {
    }

    public static final FlowStoreVersionDesc EPIC_V3 = new FlowStoreVersionDesc("EPIC_V3", EpicVersions.V3);
    public static final FlowStoreVersionDesc EPIC_V4 = new FlowStoreVersionDesc("EPIC_V4", EpicVersions.V4);
    public static final FlowStoreVersionDesc EPIC_V3_AND_LATER = new FlowStoreVersionDesc("EPIC_V3_AND_LATER", EpicVersions.V3_AND_LATER);
    public static final FlowStoreVersionDesc EPIC_V4_AND_LATER = new FlowStoreVersionDesc("EPIC_V4_AND_LATER", EpicVersions.V4_AND_LATER);

    /**
     * Refers to the same object as EPIC_V3_AND_LATER, not to a separate description.
     */
    public static final FlowStoreVersionDesc ALL_AVAILABLE = EPIC_V3_AND_LATER;

}
