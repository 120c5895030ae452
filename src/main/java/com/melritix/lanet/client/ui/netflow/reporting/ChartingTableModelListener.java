/*
 * Callback that ChartingFlexFlowTableModel invokes with a flow's ID and its new charted state each
 * time the checkbox in column 0 is toggled.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import java.util.UUID;

public interface ChartingTableModelListener {
	void flowChecked(UUID flowId, boolean isChecked);
}
