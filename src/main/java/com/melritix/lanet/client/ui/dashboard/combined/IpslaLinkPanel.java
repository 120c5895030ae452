/*
 * Builds the IP SLA section of a combined dashboard link panel. The inherited license flag follows
 * whether IP SLA is enabled, and the tab is titled IP SLA Triggers. Its reports action shows the
 * IP SLA report frame only after confirming that historical devices exist and that the user may
 * view at least one. It also adds a setup link that opens the system tests dialog.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.menus.MenuStrings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class IpslaLinkPanel extends DashboardLinkPanel {

    public IpslaLinkPanel(ClientServices services) {
        super(services);
        this.historicalLicenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures()
                .isIpSlaEnabled();
        this.tabName = "IP SLA Triggers";
    }

    @Override
    protected void init() {
        // Adds nothing to the inherited layout.
        super.init();
    }

    @Override
    protected AbstractAction createReportsAction(String name) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // No devices at all gives an information message, and devices that are all
                // unviewable give the unauthorized warning. Only otherwise is the report frame
                // shown.
                if (services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog(getParentWindow(), "No devices have been added to the application.",
                            "Unable to launch IP SLA Reports", JOptionPane.INFORMATION_MESSAGE);
                } else if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                    ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                } else {
                    services.getIpslaClientActions().getIpslaReportFrame().setVisible(true);
                }
            }
        };
    }

    @Override
    protected List<Component> createSetupLinksAfter() {
        return Arrays.<Component> asList(createManageSysteTestLink());
    }

    private Component createManageSysteTestLink() {
        return createLink(new AbstractAction(MenuStrings.IpSla.MANAGE_SYSTEM_TESTS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The window ancestor is cast to Frame, so the panel must sit inside a Frame or in
                // no window, which passes null.
                services.getIpslaClientActions().showIpSlaSystemTestsDialog(
                        (Frame) SwingUtilities.getWindowAncestor(IpslaLinkPanel.this));
            }
        });
    }

}
