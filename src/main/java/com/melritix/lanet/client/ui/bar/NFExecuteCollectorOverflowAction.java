/*
 * Sends a collector overflow status request, tagged with this class's name, through the NetFlow
 * controller's executeAsync each time it fires. The constructor does not add itself to the button,
 * so the caller must register it as the button's listener.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class NFExecuteCollectorOverflowAction implements ActionListener {

    private final NFController nfController;
    private JButton button;

    public NFExecuteCollectorOverflowAction(JButton button, NFController nfController) {
        ValidationUtils.checkNull(nfController);

        this.nfController = nfController;
        this.button = button;
    }

    public JButton getComponent() {
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NFRequest request = new NFRequest(getClass().toString(), NFCommands.COLLECTOR_OVERFLOW_STATUS);
        nfController.executeAsync(request);
    }
}
