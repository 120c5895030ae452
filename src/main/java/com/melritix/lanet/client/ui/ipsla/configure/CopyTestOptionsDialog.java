/*
 * Fixed-size, application-modal dialog that hosts a CopyTestOptionsPanel for one IP SLA test. Its
 * title is the constant text followed by the router name. Callers open it through
 * showCopyOptionsDialog, which builds the dialog and shows it.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

public class CopyTestOptionsDialog extends JDialog {

	private static String TITLE = "Copy Test Options";

	private final IpSlaConfigure ipslaConfigure;
	private final IpSla ipsla;
	private final ClientServices clientServices;

	public static void showCopyOptionsDialog(final ClientServices clientServices, final Window parent, final String routerName, final IpSla ipsla, final IpSlaConfigure ipslaConfigure) {
		final CopyTestOptionsDialog dialog = new CopyTestOptionsDialog(clientServices, parent, routerName, ipsla, ipslaConfigure);
		showDialog(dialog);
	}

	/**
	 * The first pack gives the window its size so centering can use it. Because the dialog is
	 * modal, setVisible blocks the caller until the window is closed, and closing disposes it.
	 */
	private static void showDialog(final JDialog dialog) {
		dialog.pack();
		UiUtils.centerWindow(dialog);
		dialog.pack();
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	private CopyTestOptionsDialog(final ClientServices clientServices, final Window parent, final String routerName, final IpSla ipsla, final IpSlaConfigure ipslaConfigure) {
		// APPLICATION_MODAL blocks input to every other window of the application while the dialog
		// is open.
		super(parent, TITLE + " - " + routerName, Dialog.ModalityType.APPLICATION_MODAL);
		this.clientServices = clientServices;
		this.ipslaConfigure = ipslaConfigure;
		this.ipsla = ipsla;
		initComponents();
	}

	public void initComponents() {
		final CopyTestOptionsPanel copyOptionPanel = new CopyTestOptionsPanel(this, clientServices, ipsla, ipslaConfigure);
		setContentPane(copyOptionPanel);
	}
}
