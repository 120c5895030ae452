/*
 * Shows a modeless window listing MSI flows for one endpoint address, wrapping an
 * MsiEndpointFlowPanel that does the fetching and display. Both the window's close button and the
 * ESC key end in close(), which lets the panel release its table before the dialog is disposed.
 */
package com.melritix.lanet.client.ui.menu.msi.flow;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiEndpointFlowDialog extends JDialog {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Kept so close() can tell the panel to clean up; set once in the constructor.
	 */
	private MsiEndpointFlowPanel panel;

	public MsiEndpointFlowDialog(Window parent, final ClientServices clientServices, String ipAddress) {
		super(parent, Dialog.ModalityType.MODELESS);
		ValidationUtils.checkNull(parent);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(parent);

		String title = "MSI Flows - " + ipAddress;

		this.setTitle(title);
		this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
		this.panel = new MsiEndpointFlowPanel(this, clientServices, ipAddress);
		this.getContentPane().add(this.panel);
		// Set before pack() so the packed size never falls below 600 by 300 pixels.
		this.setMinimumSize(new Dimension(600, 300));
		this.pack();

		UiUtils.centerWindow(this);
		EscKeyListener keyListener = new EscKeyListener();
		this.addKeyListener(keyListener);
		ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// Routes the window's close button through close() so the panel cleanup is not
				// skipped.
				MsiEndpointFlowDialog.this.close();
			}
		});
	}

	public void close() {
		// Panel cleanup runs first, while its components still exist, then dispose() frees the
		// window.
		this.panel.close();
		this.dispose();
	}

	class EscKeyListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
			// 27 is the ESC character; only keyPressed reacts, the other two callbacks are empty.
			if (e.getKeyChar() == 27) {
				MsiEndpointFlowDialog.this.close();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	}
}
