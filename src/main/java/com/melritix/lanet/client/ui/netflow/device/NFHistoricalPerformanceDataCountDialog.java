/*
 * Shows a modeless "Flow Data Status" window containing the historical data count panel. Closing
 * the window, pressing Esc and calling close all go through close, which closes the panel before
 * disposing the dialog.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

@SuppressWarnings("serial")
public class NFHistoricalPerformanceDataCountDialog extends JDialog {

    private NFHistoricalPerformanceDataCountPanel panel;

    public NFHistoricalPerformanceDataCountDialog(Window parent, NFHistoricalController historicalController, ClientServices clientServices) {
        // Modeless, so the parent and other windows stay usable while this dialog is open.
        super(parent, Dialog.ModalityType.MODELESS);

        this.setTitle("Flow Data Status");
        this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new NFHistoricalPerformanceDataCountPanel(this, historicalController, clientServices);

        this.getContentPane().add(panel);
        this.pack();
        // The minimum size is taken from the preferred size after pack, so the window cannot
        // shrink below its laid-out size.
        this.setMinimumSize(this.getPreferredSize());

        final EscKeyListener keyListener = new EscKeyListener();
        this.addKeyListener(keyListener);
        // Attached to every component so that Esc closes the dialog whatever has focus.
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);

        // The close button goes through close, so the panel is also closed and not just hidden.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                NFHistoricalPerformanceDataCountDialog.this.close();
            }
        });

    }

    /**
     * The panel is closed first, while the dialog still exists, and then the dialog is disposed.
     */
    public void close() {
        panel.close();
        dispose();
    }

    class EscKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Esc closes the dialog
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                NFHistoricalPerformanceDataCountDialog.this.close();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {

        }
    }
}
