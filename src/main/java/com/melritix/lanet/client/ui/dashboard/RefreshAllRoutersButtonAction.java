/*
 * A Swing action labeled "Refresh Devices" that passes each firing to the client actions'
 * refresh-all-devices handler.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.lanet.client.ui.actions.ClientActions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RefreshAllRoutersButtonAction extends AbstractAction {
    private final ClientActions clientActions;

    /**
     * A null argument fails at construction with IllegalArgumentException instead of failing later
     * on the first click.
     */
    public RefreshAllRoutersButtonAction(ClientActions clientActions) {
        super("Refresh Devices");
        if (clientActions == null) {
            throw new IllegalArgumentException("clientActions is null");
        } else {
            this.clientActions = clientActions;
        }
    }

    public void actionPerformed(ActionEvent e) {
        this.clientActions.handleRefreshAllDevices();
    }
}
