/*
 * Opens the historical performance data count dialog from a menu item and keeps at most one such
 * dialog at a time. The dialog is created on the first click and reused on later clicks while it
 * still exists. The field is cleared when the window is closed, so the next click builds a new
 * one. The constructor adds the action as the menu item's listener.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.NFHistoricalPerformanceDataCountDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenuItem;

public class NFInitHistoricalPerformanceDataCountAction implements ActionListener {

    private JMenuItem button;

    private final NFHistoricalController historicalController;
    private final ClientServices clientServices;
    private NFHistoricalPerformanceDataCountDialog dialog;

    public NFInitHistoricalPerformanceDataCountAction(NFHistoricalController historicalController, JMenuItem button, ClientServices clientServices) {
        ValidationUtils.checkNull(historicalController);
        ValidationUtils.checkNull(clientServices);

        this.button = button;
        this.historicalController = historicalController;
        this.clientServices = clientServices;

        button.addActionListener(this);
    }

    public JMenuItem getComponent() {
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Events from any source other than the registered menu item are ignored.
        if (event.getSource() != button) {
            return;
        }

        showWindow();
    }

    private void showWindow() {
        if (dialog == null) {
            dialog = new NFHistoricalPerformanceDataCountDialog(UiUtils.getParentWindow(button), historicalController, clientServices);
            // windowClosed fires when the dialog is disposed. A dialog that is only hidden keeps
            // its instance and is shown again on the next click.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent event) {
                    dialog = null;
                }
            });
            // Centering happens only on creation, so a reused dialog keeps the position it had.
            SDFGUIHelper.centerWindowOnParent(dialog);
        }
        // For an existing dialog this simply makes it visible again instead of creating a second
        // one.
        dialog.setVisible(true);
    }
}
