/*
 * Builds a modeless window that hosts a VSOM server panel and ties the panel's teardown to the
 * ways of closing the window. close first lets the panel clean up its table and remove its
 * listener from the VSOM service, then disposes the dialog. The window-closing handler and the
 * Escape key listener both go through close. The panel is parented to the application's main
 * frame, taken from the client actions, not to the dialog's own parent.
 */
package com.melritix.lanet.client.ui.menu.vsom;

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

public class VsomServerDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private VsomServerPanel panel;

    public VsomServerDialog(Window parent, ClientServices clientServices) {
        // Modeless, so the rest of the application stays usable while the server list is open.
        super(parent, Dialog.ModalityType.MODELESS);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);

        String title = "VSOM Servers";
        setTitle(title);

        // Set the icon for when this dialog is minimized
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png")
                .getImage());

        panel = new VsomServerPanel(clientServices.getClientActions()
                .getMainFrame(), clientServices);

        getContentPane().add(panel);

        setMinimumSize(new Dimension(400, 300));
        setPreferredSize(new Dimension(600, 400));

        pack();
        UiUtils.centerWindow(this);

        // Close window when 'Escape' key is pressed
        EscKeyListener keyListener = new EscKeyListener();
        this.addKeyListener(keyListener);
        // Key events go to the focused component, so the listener is also added to the dialog's
        // children for Escape to work wherever focus is.
        ApplyKeyListener.applyListenerToAllComponents(VsomServerDialog.this,
                keyListener);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }

    /**
     * The panel is closed before the window is disposed, so its service listener is removed on
     * every path that ends in close.
     */
    public void close() {
        panel.close();

        dispose();
    }

    class EscKeyListener implements KeyListener {
        @Override
        public void keyPressed(KeyEvent e) {
            // Escape closes the dialog the same way as the window's close button.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                close();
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
