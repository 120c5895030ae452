/*
 * Document-modal dialog that hosts MsiThresholdAddPanel for adding a threshold condition to a
 * performance monitor, and is sized and centred when it is built. Escape and the window close
 * button both go through close(), which lets the panel dispose this dialog before it is disposed
 * here as well.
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

public class MsiThresholdAddDialog extends JDialog {

    private MsiThresholdAddPanel panel;
    private MsiPerformanceMonitor perfMon;

    /**
     * The height is fixed at 250 by the minimum, maximum and preferred sizes; only the width
     * varies, from 280 to 800, starting at 400 after pack.
     */
    public MsiThresholdAddDialog(Window parentWindow, MsiEndpoint endpoint, ClientServices clientServices, MsiPerformanceMonitor perfMon) {
        super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);

        String title = "Add Threshold Condition ";
        setTitle(title);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        panel = new MsiThresholdAddPanel(this, endpoint, clientServices, perfMon);
        getContentPane().add(panel);
        setMinimumSize(new Dimension(280, 250));
        setMaximumSize(new Dimension(800, 250));
        setPreferredSize(new Dimension(400, 250));

        this.perfMon = perfMon;

        pack();
        UiUtils.centerWindow(this);

        // The listener is added to the dialog and also passed, together with the dialog, to
        // ApplyKeyListener.applyListenerToAllComponents.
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

    private void cancelAction() {
        setVisible(false);
        dispose();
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
            // getKeyChar is compared with VK_ESCAPE; both are 27 for the Escape key.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                close();
            }
        }
    }

    /**
     * The panel was built with this dialog as its parent window, so panel.close already disposes
     * this dialog before the dispose call here.
     */
    public void close() {
        panel.close();
        dispose();
    }
}
