package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.ui.netflow.device.NFProgressDialog;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.awt.Dialog;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * {@link #NetFlowReportPanel} class represents a panel in the {@link NetFlowReportFrame }.
 * The subclasses generate the content for the reporting panels.
 */
@SuppressWarnings("serial")
public abstract class NetFlowReportPanel extends JPanel {

	/**
	 * One view id per panel, taken from the historical-report type.
	 */
	private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_REPORT);

	private NFProgressDialog progressDialog;

	/** NetFlowReportFrame */
	protected NetFlowReportFrame netFlowReportFrame;


	public NetFlowReportPanel() {
		super();
	}

	public NFViewId getViewId() {
		return viewId;
	}

	/** The controller driving this report panel */
	protected NFController controller;

	/**
	 * Locked on the panel so opening and closing cannot interleave. Only one dialog is tracked: an
	 * existing one is cancelled before it is replaced.
	 */
	protected void openProgressDialog(NFProcessEvent event, boolean allowCancel) {
		synchronized (NetFlowReportPanel.this) {
			// if a progress dialog is already visible, make sure it gets cleaned up
			if (progressDialog != null) {
				progressDialog.cancel();
			}

			// build up the new progress dialog
			progressDialog = new NFProgressDialog(controller, event.getExecutionId(), (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this),
					"Gathering Data...", allowCancel, Dialog.ModalityType.DOCUMENT_MODAL);
			progressDialog.showDialog();
		}
	}
	
	public NetFlowReportFrame getNetflowReportFrame() {
		return netFlowReportFrame;
	}

	/**
	 * The reference is kept after closing, so the next openProgressDialog still calls cancel() on
	 * this dialog.
	 */
	protected void closeProgressDialog() {
		synchronized (NetFlowReportPanel.this) {
			// if a progress dialog is already visible, make sure it gets cleaned up
			if (progressDialog != null) {
				progressDialog.closeDialog();
			}
		}
	}
	
	abstract public void close();

	abstract public boolean isClosed();
	
	abstract public void addToController();
	
	abstract public void removeFromController();
	
	abstract protected NetFlowReportParameters getCurrentParameters();

	abstract protected NetFlowReportParameters getLastUsedParameters();

	abstract protected ReportDefinition getReportDefinition();
	
	abstract public NetFlowReportHeader getReportHeader();

	abstract protected CommandResult getResult();
	
	abstract protected List<NetFlowEntry> getTopN ();

	abstract protected void exportTableDataToCsv(File file);

	abstract protected NFController getController();
}
