/*
 * Builds the right-click menu for the routing topology graph: populateMenu looks at the clicked
 * graph element's type and hands the popup to an overload for a device serial, an IPv4 subnet, an
 * interface id, or anything else. The device and interface menus build the same Routing submenu
 * and skip monitor-only devices. Their items capture the serial at build time and send it to
 * ClientActions or the routing client actions when clicked. The subnet item writes the subnet's
 * text into the panel's route destination. The fallback item reports on whatever device the panel
 * has selected at click time.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.RoutingMenuUtils;
import com.melritix.lanet.client.ui.routing.forwardingtable.PrefixTextFieldDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class RoutingSystemTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {

    private final RoutingSystemTopologyPanel topologyPanel;
    private final ClientServices clientServices;
    /**
     * Taken once from clientServices in the constructor; the menu actions use this cached instance
     * rather than asking clientServices again on each click.
     */
    private final ClientActions clientActions;

    /**
     * Both arguments are required. A null topologyPanel is rejected through ValidationUtils before
     * clientServices is checked, and a null clientServices throws IllegalArgumentException.
     */
    public RoutingSystemTopologyPopupHandler(final ClientServices clientServices, final RoutingSystemTopologyPanel topologyPanel) {
        ValidationUtils.checkNull(topologyPanel, "topologyPanel is null");
        if (clientServices == null) {
            throw new IllegalArgumentException("clientServices is null");
        }
        this.topologyPanel = topologyPanel;
        this.clientServices = clientServices;
        this.clientActions = clientServices.getClientActions();
    }


    @Override
    public void populateMenu(final JungMouseContext<Object, Object> context, final JPopupMenu popup) {
        // A null element matches none of the instanceof checks, so clicks on empty space get the
        // generic menu from the last branch.
        final Object element = context.getGraphElementObject();

        if (element instanceof DeviceSerial) {
            populateMenu((DeviceSerial) element, popup);
        } else if (element instanceof Ipv4Subnet) {
            populateMenu((Ipv4Subnet) element, popup);
        } else if (element instanceof InterfaceId) {
            populateMenu((InterfaceId) element, popup);
        } else {
            populateMenu(popup);
        }

    }

    private void populateMenu(final Ipv4Subnet subnet, final JPopupMenu popup) {
        // The separator is added only when the popup already has items, so an empty popup never
        // starts with a separator.
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        popup.add(new AbstractAction("Use as Destination Address") {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // The subnet is captured when the menu is built, and its formatted text is handed
                // to the panel only when the item is clicked.
                topologyPanel.setRouteDestinationNetwork(subnet.format());
            }
        });
    }


    private void populateMenu(final DeviceSerial deviceSerial, final JPopupMenu popup) {
        // Monitor-only devices get no routing items at all, and the popup is returned unchanged.
        if (clientServices.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial)) {
            return;
        }

        final JMenu routingMenu = new JMenu(MenuStrings.Routing.ROUTING);

        popup.add(routingMenu);

        routingMenu.add(RoutingMenuUtils.createEnableRoutingPollingMenuItem(clientServices, deviceSerial));


        final JMenu refreshRoutesMenu = new JMenu(MenuStrings.Routing.REFRESH_ROUTES);
        routingMenu.add(refreshRoutesMenu);

        refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_ALL_ROUTES) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                clientActions.handleRefreshDeviceForwardingTable(deviceSerial);
            }
        });

        refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_SPECIFIED_ROUTES) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // isCancelled and getValue are read right after setVisible returns, so this path
                // relies on setVisible blocking until the user closes the dialog.
                final PrefixTextFieldDialog dialog = PrefixTextFieldDialog.makeDialog(UiUtils.getParentWindow(topologyPanel), "Refresh Network", true, clientServices.getClientPreferences());
                JideSwingUtilities.centerWindow(dialog);
                dialog.setVisible(true);
                // A cancelled dialog triggers no refresh; otherwise the entered value is sent as
                // the set of routes to refresh on this device only.
                if (!dialog.isCancelled()) {
                    clientActions.handleRefreshDeviceAbbreviatedForwardingTable(deviceSerial, dialog.getValue());
                }
            }
        });

        routingMenu.addSeparator();
        routingMenu.add(new AbstractAction(MenuStrings.Routing.MANAGE_POLICY_BASED_ROUTING) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                clientActions.handleEditPBRSettings(deviceSerial);
            }
        });
        routingMenu.addSeparator();
        routingMenu.add(new AbstractAction(MenuStrings.Routing.APPLY_ROUTE_MAP_TO_INTERFACES) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // No interface name is passed, so the route-map dialog covers the whole device;
                // the interface menu below passes one.
                clientServices.getRoutingClientActions().handleApplyRouteMap(UiUtils.getParentWindow(topologyPanel), deviceSerial);
            }
        });
        routingMenu.add(new AbstractAction(MenuStrings.Routing.REMOVE_ROUTE_MAP_FROM_INTERFACES) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                clientServices.getRoutingClientActions().handleUnapplyRouteMap(UiUtils.getParentWindow(topologyPanel), deviceSerial);
            }
        });
        routingMenu.addSeparator();
        routingMenu.add(new AbstractAction(MenuStrings.Reports.REPORTS) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                RoutingMenuUtils.invokeRoutingReport(clientServices, deviceSerial);
            }
        });
    }

    /**
     * Builds the same Routing submenu as the device menu, using the device that owns the
     * interface, but scopes the route-map items to this single interface.
     */
    private void populateMenu(final InterfaceId interfaceId, final JPopupMenu popup) {
        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

        if (clientServices.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial)) {
            return;
        }

        final JMenu routingMenu = new JMenu(MenuStrings.Routing.ROUTING);

        popup.add(routingMenu);

        routingMenu.add(RoutingMenuUtils.createEnableRoutingPollingMenuItem(clientServices, deviceSerial));

        final JMenu refreshRoutesMenu = new JMenu(MenuStrings.Routing.REFRESH_ROUTES);
        routingMenu.add(refreshRoutesMenu);

        refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_ALL_ROUTES) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                clientActions.handleRefreshDeviceForwardingTable(deviceSerial);
            }
        });

        refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_SPECIFIED_ROUTES) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final PrefixTextFieldDialog dialog = PrefixTextFieldDialog.makeDialog(UiUtils.getParentWindow(topologyPanel), "Refresh Network", true, clientServices.getClientPreferences());
                JideSwingUtilities.centerWindow(dialog);
                dialog.setVisible(true);
                if (!dialog.isCancelled()) {
                    clientActions.handleRefreshDeviceAbbreviatedForwardingTable(deviceSerial, dialog.getValue());
                }
            }
        });

        routingMenu.addSeparator();
        routingMenu.add(new AbstractAction(MenuStrings.Routing.MANAGE_POLICY_BASED_ROUTING) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                clientActions.handleEditPBRSettings(deviceSerial);
            }
        });
        // The match ignores case, so an interface named "OTHER" or "other" also stops here. Such
        // an interface keeps the polling, refresh and policy-based routing items but gets no
        // route-map or report items.
        if (interfaceId.getInterfaceName().equalsIgnoreCase("Other")) {
            return;
        }
        routingMenu.addSeparator();
        routingMenu.add(new AbstractAction("Apply Route Map to Interface") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Passing the interface name narrows the apply to this one interface, unlike the
                // device-wide call in the device menu.
                clientServices.getRoutingClientActions().handleApplyRouteMap(UiUtils.getParentWindow(topologyPanel), deviceSerial, interfaceId.getInterfaceName());
            }
        });
        routingMenu.add(new AbstractAction("Remove Route Map from Interface") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                clientServices.getRoutingClientActions().handleUnapplyRouteMap(UiUtils.getParentWindow(topologyPanel), deviceSerial, interfaceId.getInterfaceName());
            }
        });
        routingMenu.addSeparator();
        routingMenu.add(new AbstractAction(MenuStrings.Reports.REPORTS) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                RoutingMenuUtils.invokeRoutingReport(clientServices, deviceSerial);
            }
        });
    }

    /**
     * Used for any element that is not a device, subnet or interface, including a null element. It
     * offers only a routing report.
     */
    private void populateMenu(final JPopupMenu popup) {


        final JMenu routingMenu = new JMenu(MenuStrings.Routing.ROUTING);

        final JMenuItem menuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // The selected device is read from the panel when the item is clicked, not when
                // the menu is built, so it reflects the selection at that moment.
                RoutingMenuUtils.invokeRoutingReport(clientServices, topologyPanel.getSelectedDevice());
            }
        });
        routingMenu.add(menuItem);

        popup.add(routingMenu);
        // Unlike the other branches, this one adds a trailing separator after its Routing submenu.
        popup.addSeparator();

    }

}
