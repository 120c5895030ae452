/*
 * Builds a modeless window around an MsiEndpointPanel, sized and centred on screen, and routes
 * both the Escape key and the window's close button to close(), which lets the panel detach from
 * the endpoint service before the dialog is disposed.
 */
package com.melritix.lanet.client.ui.menu.msi;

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

public class MsiEndpointDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private MsiEndpointPanel panel;

    public MsiEndpointDialog(Window parent, ClientServices clientServices) {
        // The superclass call must come first, so the null checks run only after the dialog
        // exists.
        super(parent, Dialog.ModalityType.MODELESS);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);

        String title = "MSI Endpoints";
        setTitle(title);
        setIconImage(SDFIconsFactory
                .getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        // The panel gets the application's main frame, not this dialog, as the parent window for
        // the dialogs it opens.
        panel = new MsiEndpointPanel(clientServices.getClientActions().getMainFrame(), clientServices);
        getContentPane().add(panel);

        setMinimumSize(new Dimension(400, 300));
        setPreferredSize(new Dimension(600, 400));
        pack();

        // Centred after pack so the final size is known.
        UiUtils.centerWindow(this);

        EscKeyListener keyListener = new EscKeyListener();
        addKeyListener(keyListener);
        // Key events go to the focused component, so the listener is attached to the dialog's
        // components as well as to the dialog itself.
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }

    class EscKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {
            // not implemented
        }

        @Override
        public void keyPressed(KeyEvent e) {
            char keyChar = e.getKeyChar();
            if (keyChar == KeyEvent.VK_ESCAPE) {
                close();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // not implemented
        }
    }

    public void close() {
        // dispose does not fire windowClosing, so close is not re-entered through the window
        // listener.
        panel.close();
        dispose();
    }
}
