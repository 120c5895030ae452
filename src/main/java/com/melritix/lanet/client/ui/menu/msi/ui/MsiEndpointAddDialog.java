/*
 * Builds a modeless dialog that hosts an MsiEndpointAddPanel, handing it the client services and a
 * device list. Pressing Escape or using the window's close button both go through close(), which
 * shuts the panel down before the dialog is disposed.
 */
package com.melritix.lanet.client.ui.menu.msi.ui;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiEndpointAddDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private MsiEndpointAddPanel panel;

    public MsiEndpointAddDialog(Window parentWindow, ClientServices clientServices) {
        // A fresh empty list is passed, so the panel always receives a non-null device list.
        this(parentWindow, clientServices, new ArrayList<>());
    }

    public MsiEndpointAddDialog(Window parentWindow, ClientServices clientServices, List<VsomDevice> vsom) {
        // The modeless setting keeps the parent window usable while this dialog is open.
        super(parentWindow, Dialog.ModalityType.MODELESS);

        String title = "MSI Endpoints";

        setTitle(title);

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MsiEndpointAddPanel(this, clientServices, vsom);


        this.getContentPane().add(panel);

        // The minimum is set before pack(), so packing never shrinks the dialog below 430 by 200.
        this.setMinimumSize(new Dimension(430, 200));
        this.pack();

        // Centering comes after pack() so it uses the final size.
        UiUtils.centerWindow(this);

        EscKeyListener keyListener = new EscKeyListener();
        this.addKeyListener(keyListener);
        // Key events go to the focused child, so the listener must be on every component for
        // Escape to work anywhere.
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Routing the close button here ensures the panel's close() runs as well.
                close();
            }

        });

    }


    class EscKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {
            // not used
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // The Escape key's character code, 27, equals VK_ESCAPE, so this comparison matches
            // Escape.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) close();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // not used
        }


    }


    private void cancelAction() {
        this.setVisible(false);
        this.dispose();
    }

    public void close() {
        // The panel is closed first, while the dialog still exists.
        panel.close();
        dispose();
    }

}
