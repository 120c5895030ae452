/*
 * Hosts the endpoint editor in a dialog that, while open, blocks input to other windows of its
 * owner's document. The dialog is sized to fit its content, fixed in size and centred. Pressing
 * Escape or closing the window both run close(), which tells the panel first and then disposes the
 * dialog. The panel's own OK and Cancel buttons dispose the dialog directly.
 */
package com.melritix.lanet.client.ui.menu.msi.ui;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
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

public class MsiEndpointEditDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private MsiEndpointEditPanel panel;

    public MsiEndpointEditDialog(Window parentWindow, ClientServices clientServices, MsiEndpoint endpoint) {
        super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);
        final String title = "Edit Endpoint";
        setTitle(title);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MsiEndpointEditPanel(this, clientServices, endpoint);

        getContentPane().add(panel);

        setMinimumSize(new Dimension(225, 150));
        setResizable(false);
        // pack must come before centring, because centring places the window by its packed size.
        pack();
        UiUtils.centerWindow(this);

        EscKeyListener keyListener = new EscKeyListener();
        addKeyListener(keyListener);
        // Key presses go to the focused component rather than the dialog, so the same listener is
        // also handed to ApplyKeyListener for the dialog's components.
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                MsiEndpointEditDialog.this.close();
            }
        });
    }

    private void cancelAction() {
        setVisible(false);
        dispose();
    }


    public void close() {
        // The panel is told before the dialog is disposed, so it still has a live window when its
        // close runs.
        panel.close();
        dispose();
    }

    class EscKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
            // The character of the Escape key has the same value as VK_ESCAPE, so comparing the
            // key character against it matches this key.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
                close();
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

    }
}
