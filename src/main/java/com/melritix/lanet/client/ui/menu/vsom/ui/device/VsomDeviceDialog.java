/*
 * Shows the devices of one VSOM server in a modeless window built around a VsomDevicePanel. The
 * dialog takes its title from the server's host name, sizes and centers itself, then sends both
 * the Escape key and the window-close button to close(). close() makes the panel release its table
 * before the dialog is disposed.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui.device;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.vsom.VsomServer;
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

public class VsomDeviceDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();
    private VsomDevicePanel panel;

    /**
     * Instantiates a new vsom device dialog.
     *
     * @param parent the parent
     * @param clientServices the client services
     * @param server the server
     */
    public VsomDeviceDialog(Window parent, ClientServices clientServices, VsomServer server) {
        // Modeless, so the owner window stays usable while the device list is open.
        super(parent, Dialog.ModalityType.MODELESS);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(parent);

        // server is dereferenced here, so a null server fails with a NullPointerException.
        String title = "Devices - " + server.getVsomHostName();
		setTitle(title);

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        panel = new VsomDevicePanel(this, clientServices, server);
        getContentPane().add(panel);

        // The minimum size is set before pack() so pack() cannot shrink the dialog below 600x300;
        // centering comes after pack() because it needs the final size.
        setMinimumSize(new Dimension(600, 300));
        pack();
        UiUtils.centerWindow(this);

        EscKeyListener keyListener = new EscKeyListener();
        addKeyListener(keyListener);
        // Key events go to the focused component rather than the dialog, so the listener is also
        // attached to the children; this runs after the panel is added so the panel's components
        // are already present.
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Closing by the window button takes the same path as Escape, so panel cleanup is
                // never skipped.
                close();
            }
        });
    }

    /**
     * Close.
     */
    public void close() {
        // The panel is cleaned up first, then the window is released.
        panel.close();
        dispose();
    }

    /**
     * The Class EscKeyListener.
     */
    class EscKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent event) {
        }

        @Override
        public void keyReleased(KeyEvent event) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // The key char of an Escape press equals the VK_ESCAPE code, so comparing the char
            // catches that key.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                close();
            }
        }
    }

}
