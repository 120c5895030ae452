/*
 * Relays every change in the flow device tree table model to the owning configuration dialog,
 * which then refreshes its table.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.melritix.commons.util.ValidationUtils;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowDeviceTreeTableModelListener implements TableModelListener {

	private static final Logger LOGGER = LogManager.getLogger();

	private final FlowConfigDialog flowConfigDialog;

	public FlowDeviceTreeTableModelListener(FlowConfigDialog flowConfigDialog) {
		// The dialog is checked once here so that tableChanged can call it on each event without a
		// null check.
		ValidationUtils.checkNull(flowConfigDialog);
		this.flowConfigDialog = flowConfigDialog;
	}

    @Override
    public void tableChanged(TableModelEvent e) {
    	LOGGER.trace(e);
    	flowConfigDialog.refreshTable();
    }

}
