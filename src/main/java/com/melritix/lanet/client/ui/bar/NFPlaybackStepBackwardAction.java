/*
 * Moves the shared player one interval backward when its button is clicked. The constructor does
 * not add the object as the button's listener, so its creator must register it for clicks to have
 * any effect.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class NFPlaybackStepBackwardAction extends NFPlaybackBaseAction<JButton> implements ActionListener {

    private final NFController controller;

    public NFPlaybackStepBackwardAction(NFPlayer player, JButton component, NFController controller, DeviceSerial serial) {
        super(component, player, serial);
        this.controller = controller;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        getPlayer().stepBackward();
    }
}
