/*
 * Starts playback on the shared player when its button is clicked. Like the other playback
 * actions, it must be attached to the button by whoever creates it.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Action used to load netflow data automatically.  Extends NFPlaybackBaseAction generic class
 */
public class NFPlaybackPlayAction extends NFPlaybackBaseAction<JButton> implements ActionListener {

    private final NFController controller;

    public NFPlaybackPlayAction(NFPlayer player, JButton component, NFController controller, DeviceSerial serial) {
        super(component, player, serial);
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPlayer().startPlay();
    }

    /**
     * Returns the player's time per interval, which is in milliseconds.
     */
    private long getPollInterval() {
        return getPlayer().getTimePerInterval();
    }
}
