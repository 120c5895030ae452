/*
 * Shows the layer 2 QoS queue threshold panel for one device in a document-modal dialog, and stops
 * the panel's polling when the dialog goes away. The title-bar close button and the Escape key
 * both go through close(), which shuts the panel down before the window is disposed.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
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

public class LanQosQueueThresholdDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private LanQosQueueThresholdPanel panel;

    /**
     * The parent, services and serial must not be null; systemName may be null, and then the title
     * is just the base text without the " - name" suffix.
     */
    public LanQosQueueThresholdDialog(Window parent, ClientServices clientServices, DeviceSerial deviceSerial, String systemName) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(parent);

        String title = "Layer 2 QoS Statistics";
        if (systemName != null) {
            title += " - " + systemName;
        }
        setTitle(title);

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new LanQosQueueThresholdPanel(this, clientServices, deviceSerial);
        getContentPane().add(panel);

        setMinimumSize(new Dimension(600, 300));
        // Centering comes after pack() because it depends on the dialog's final packed size.
        pack();
        UiUtils.centerWindow(this);

        // The same listener is registered on the dialog itself and also handed to ApplyKeyListener
        // with the dialog as root, after the panel has been added to the content pane.
        EscKeyListener keyListener = new EscKeyListener();

        addKeyListener(keyListener);
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

        // Closing from the title bar also runs close(), so polling stops there too and not only on
        // Escape.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }

    /**
     * Shuts the panel down first and then releases the window; dispose() alone would not go
     * through panel.close().
     */
    public void close() {
        panel.close();
        dispose();
    }

    class EscKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
            // 27 is the Escape character code, so Escape is the only key that closes the dialog.
            if (e.getKeyChar() == 27) {
                close();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // NOOP
        }

        @Override
        public void keyTyped(KeyEvent e) {
            // NOOP
        }

    }
}
