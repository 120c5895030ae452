package com.melritix.lanet.client.core.netflow.flex;

import java.util.UUID;

/**
 * Implementations receive the ID of the flow picked in the flex-flow table.
 */
public interface FlexFlowTableSelectionListener {
    /**
     * Called when a NetFlow flow is selected in the table.
     *
     * @param id The NetFlow ID.
     */
    void flowSelected(UUID id);
}
