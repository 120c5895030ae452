/*
 * Provides a Swing action, labelled "Test Status", that opens the IP SLA test status frame for a
 * given topology controller.
 */
package com.melritix.lanet.client.ui.topology.action;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.teststatus.IpslaStatType;
import com.melritix.lanet.client.ui.ipsla.teststatus.IpslaTestStatusFrame;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowTestStatusAction extends AbstractAction {
    private final ClientServices services;

    private final ClientPreferences preferences;

    private final IpslaSystemTopologyController topologyController;

    /**
     * Set from the stored general preference when the action is built, and not changed after that.
     */
    private IpslaStatType statType;

    public ShowTestStatusAction(final ClientServices services, final IpslaSystemTopologyController topologyController) {
        super("Test Status");
        this.services = services;
        this.topologyController = topologyController;
        preferences = services.getClientPreferences();
        // The preference name "ipslaStatType" is looked up as a string and turned into an
        // IpslaStatType by IpslaStatType.getEnumForName.
        final String pref = preferences.getGeneralStringPreference("ipslaStatType");
        statType = IpslaStatType.getEnumForName(pref);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Each trigger passes the same services and controller that were given to the constructor.
        IpslaTestStatusFrame.showIpslaTestStatusFrame(services, topologyController);
    }
}
