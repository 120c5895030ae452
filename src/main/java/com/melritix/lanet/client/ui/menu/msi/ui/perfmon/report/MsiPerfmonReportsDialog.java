/*
 * Shows a modeless window of performance monitor reports for one selected monitor, titled from the
 * monitor's flow or, when there is none, its endpoint IP. The report content comes from a
 * MsiPerfmonReportsPanel built for the same monitor. Closing the window and pressing Escape both
 * go through close(), which lets the panel clean up before the dialog is disposed.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class MsiPerfmonReportsDialog extends JDialog {

	private MsiPerfmonReportsPanel panel;

	public MsiPerfmonReportsDialog(Window parentWindow,
			ClientServices clientServices,
			MsiPerformanceMonitor selectedMonitor) {
		super(parentWindow, Dialog.ModalityType.MODELESS);

		MsiFlow flow = selectedMonitor.getFlow();
		FlowStatsType flowStatsType = selectedMonitor.getFlowStatsType();
		// A null flow stats type marks a host monitor, so the label falls back to "Host";
		// otherwise the type's own text is used.
		String monitorType = "";
		if (flowStatsType == null) {
			monitorType = "Host";
		} else {
			monitorType = flowStatsType.toString();
		}

		// The host title is the default and is replaced below whenever the monitor has a flow,
		// giving "source:port -> destination:port (type)".
		String title = "Performance Monitor Host Reports - " + selectedMonitor.getEndpointIp();
		
		if (flow != null) {
			title = "Performance Monitor Reports - " + flow.getSourceIp() + ":" + flow.getSrcPort()
					+ " -> " + flow.getDestinationIp() + ":" + flow.getDstPort()
					+ " (" + monitorType + ")";
		}

		setTitle(title);
		setIconImage(SDFIconsFactory.getImageIcon(
				"/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

		panel = new MsiPerfmonReportsPanel(this, clientServices, selectedMonitor);
		getContentPane().add(panel);
		
		// pack() sizes the window from the 1000x400 preferred size, and the minimum keeps later
		// resizing at 350x400 or larger; centering comes after pack so the final size is known.
		setMinimumSize(new Dimension(350, 400));
		setPreferredSize(new Dimension(1000, 400));
		pack();
		UiUtils.centerWindow(this);

		EscKeyListener keyListener = new EscKeyListener();
		addKeyListener(keyListener);
		// The listener is also attached to child components, so Escape still closes the dialog
		// while focus is inside the table.
		ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				close();
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void cancelAction() {
		setVisible(false);
		dispose();
	}

	/**
	 * The panel is closed before dispose so it can release anything it holds while the window
	 * still exists.
	 */
	public void close() {
		panel.close();
		dispose();
	}

	class EscKeyListener implements KeyListener {

		public EscKeyListener() {
		}

		public void keyPressed(KeyEvent e) {
			int key = e.getKeyChar();
			if (key == KeyEvent.VK_ESCAPE) {
				close();
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}
	}
}
