/*
 * Wraps the performance-monitor creation panel in a dialog titled with the target IP. While open,
 * it blocks other windows of its owner's document, and it is sized and centred before it is shown.
 * Escape and the window's close button both run close(), which tells the panel and then disposes
 * the dialog. The panel's own buttons dispose the dialog directly.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon;

import com.melritix.commons.ui.UiUtils;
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

public class MsiPerfmonAddDialog extends JDialog {

    private MsiPerfmonAddPanel panel;

    public MsiPerfmonAddDialog(Window parentWindow, String ipAddress, ClientServices clientServices) {
        super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);
        final String title = "Add Performance Monitor - " + ipAddress;
        setTitle(title);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MsiPerfmonAddPanel(this, ipAddress, clientServices);
        getContentPane().add(panel);

        // pack uses the 600×400 preferred size. Because this dialog stays resizable, the minimum
        // keeps it at least 350×400 when the user shrinks it.
        setMinimumSize(new Dimension(350, 400));
        setPreferredSize(new Dimension(600, 400));
        pack();
        UiUtils.centerWindow(this);

        EscKeyListener keyListener = new EscKeyListener();
        addKeyListener(keyListener);
        // Key presses reach the focused component, not the dialog, so the listener is also given
        // to ApplyKeyListener for the child components.
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                MsiPerfmonAddDialog.this.close();
            }
        });
    }

    private void cancelAction() {
        setVisible(false);
        dispose();
    }

    public void close() {
        panel.close();
        dispose();
    }

    class EscKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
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
