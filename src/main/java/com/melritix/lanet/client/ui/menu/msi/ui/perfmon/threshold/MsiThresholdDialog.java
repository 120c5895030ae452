/*
 * Document-modal dialog titled Current Thresholds that hosts MsiThresholdPanel, built for the
 * given endpoint and first selected monitor, and is sized and centred when it is built. Escape and
 * the window close button both go through close(), which closes the panel before disposing the
 * dialog.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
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

public class MsiThresholdDialog extends JDialog {

    private MsiThresholdPanel panel;

    public MsiThresholdDialog(Window parentWindow, ClientServices clientServices, MsiEndpoint endpoint, MsiPerformanceMonitor firstSelectedMonitor) {
        super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);

        String title = "Current Thresholds";
        // The endpoint alias is appended only when it is non-empty: alias edge1 gives Current
        // Thresholds (edge1), and an empty alias leaves the plain title.
        if (!endpoint.getAlias().isEmpty()) {
            title += " (" + endpoint.getAlias() + ")";
        }

        setTitle(title);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        panel = new MsiThresholdPanel(this, clientServices, endpoint, firstSelectedMonitor);
        getContentPane().add(panel);
        // The dialog opens at 600 by 400 after pack and can shrink to 350 by 200; no maximum size
        // is set.
        setMinimumSize(new Dimension(350, 200));
        setPreferredSize(new Dimension(600, 400));

        pack();
        UiUtils.centerWindow(this);

        // The listener is added to the dialog and also passed, together with the dialog, to
        // ApplyKeyListener.applyListenerToAllComponents, the same wiring the add dialog uses.
        EscKeyListener keyListener = new EscKeyListener();
        addKeyListener(keyListener);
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
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                close();
            }
        }
    }

    /**
     * Both the Escape handler and the window-closing handler call this method, so both paths close
     * the panel before the dialog is disposed.
     */
    public void close() {
        panel.close();
        dispose();
    }
}
