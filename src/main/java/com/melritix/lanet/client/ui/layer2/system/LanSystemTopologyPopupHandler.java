/*
 * Fills the right-click popup of the LAN system topology with a LAN submenu. populateMenu looks at
 * the clicked graph element: a device serial or an interface, mapped to its device, gets a device
 * menu with polling, find IP/MAC, VLAN association link and reports items scoped to that device.
 * Any other element gets a general menu without the polling item. All actions, configuration and
 * preferences come from the ClientServices given at construction.
 */
package com.melritix.lanet.client.ui.layer2.system;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.LanClientActions;
import com.melritix.lanet.client.ui.layer2.reporting.LanReportingUtils;
import com.melritix.lanet.client.ui.menus.LanMenuUtils;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.FixedAllDeviceSerialResolver;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Popup handler for context menus in the LAN system topology.
 * <p/>
 */
public class LanSystemTopologyPopupHandler implements PopupHandler<JungMouseContext<Object,Object>> {
    private final ClientServices services;

    public LanSystemTopologyPopupHandler(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public void populateMenu(JungMouseContext<Object,Object> context, JPopupMenu popup) {
        Object element = context.getGraphElementObject();

        if (element instanceof DeviceSerial) {
            populateMenu(context, (DeviceSerial) element, popup);
        } else if (element instanceof InterfaceId) {
            populateMenu(context, (InterfaceId) element, popup);
        } else {
            populateMenu(popup);
        }
    }

    private void populateMenu(JungMouseContext<Object,Object> context, DeviceSerial deviceSerial, JPopupMenu popup) {
        // A separator is added only when earlier handlers have already put items in the popup, so
        // the menu never starts with one.
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }

        JMenu lanMenu = new JMenu(MenuStrings.Lan.LAN);

        // The polling item is bound to the clicked device and uses the context's parent window.
        lanMenu.add(LanMenuUtils.getEnablePollingMenuItem(context.getParentWindow(), deviceSerial, services.getSdfConfigManager(),
                                                          services.getClientActions()));
        lanMenu.add(LanMenuUtils.getFindIpMacMenuItem(services.getLanClientActions()));
        lanMenu.add(LanMenuUtils.getShowVlanAssociationLinksMenuItem(services.getClientPreferences()));

        lanMenu.addSeparator();
            // Reports opened from this menu are limited to the clicked device through the fixed
            // resolver.
            lanMenu.add(LanReportingUtils.createLanReportsMenu(MenuStrings.Reports.REPORTS, services, new FixedAllDeviceSerialResolver(deviceSerial)));

        popup.add(lanMenu);
    }

    private void populateMenu(JungMouseContext<Object,Object> context, InterfaceId interfaceId, JPopupMenu popup) {
        // An interface click produces exactly the same menu as a click on its device.
        populateMenu(context, interfaceId.getDeviceSerial(), popup);
    }

    /**
     * General menu for clicks on anything other than a device or interface: it has no polling
     * item, builds its reports resolver with null, and adds a separator after the LAN menu instead
     * of before it.
     */
    private void populateMenu(JPopupMenu popup) {
        JMenu lanMenu = new JMenu(MenuStrings.Lan.LAN);

        LanClientActions lanClientActions = services.getLanClientActions();

        lanMenu.add(LanMenuUtils.getFindIpMacMenuItem(lanClientActions));
        lanMenu.add(LanMenuUtils.getShowVlanAssociationLinksMenuItem(services.getClientPreferences()));

        lanMenu.addSeparator();
        lanMenu.add(LanReportingUtils.createLanReportsMenu(MenuStrings.Reports.REPORTS, services, new FixedAllDeviceSerialResolver(null)));

        popup.add(lanMenu);
        popup.addSeparator();
    }
}
