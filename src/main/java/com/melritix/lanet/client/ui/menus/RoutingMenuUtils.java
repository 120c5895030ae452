/*
 * Builds the routing entries of device and interface context menus as lists of menu items, where a
 * null entry marks a separator, as MenuUtils.populateMenu treats it. Each item's listener reads
 * what it needs from ClientServices only when clicked, except the polling check box, whose tick is
 * read from device settings when the list is built. Both builders share invokeRoutingReport for
 * their Reports entry; it checks that devices exist, picks a device and opens a report over the
 * last 24 hours.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.routing.reporting.RoutingReportingUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class RoutingMenuUtils {

    private RoutingMenuUtils() {
    }
    
    /**
     * Builds the device-level list: polling toggle, policy-based routing, route-map apply and
     * remove with no interface named, an optional routing-table entry, then Reports.
     */
    public static List<JMenuItem> getStandardDeviceRoutingMenuItems(final ClientServices services, final Frame parentFrame, final DeviceSerial deviceSerial) {
        
        List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
        
        menuItems.add(createEnableRoutingPollingMenuItem(services, deviceSerial));
        
        JMenuItem menuItem = new JMenuItem(MenuStrings.Routing.MANAGE_POLICY_BASED_ROUTING);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().handleEditPBRSettings(deviceSerial);
            }
        });
        menuItems.add(menuItem);
        
        // Apply/Un-apply from all interface
        menuItems.add(null);
        
        menuItem = new JMenuItem(MenuStrings.Routing.APPLY_ROUTE_MAP_TO_INTERFACES);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The null interface name distinguishes this entry from the interface menu's
                // variant, which passes its own interface name.
                services.getRoutingClientActions().handleApplyRouteMap(services.getRoutingClientActions().getMainFrame(), deviceSerial, null);
            }
        });
        menuItems.add(menuItem);
        
        menuItem = new JMenuItem(MenuStrings.Routing.REMOVE_ROUTE_MAP_FROM_INTERFACES);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getRoutingClientActions().handleUnapplyRouteMap(services.getRoutingClientActions().getMainFrame(), deviceSerial);
            }
        });
        menuItems.add(menuItem);
        
        // The routing-table entry and its separator are added only when test mode and the
        // developer edition are both on; if ServiceUnavailableException is thrown, the entry is
        // skipped and the rest of the list is still built.
        try {
            if (services.getClientSettings().isTestMode() && services.getClientLicensePropertiesService().getLicenseFeatures().isDeveloperEdition()) {
                menuItems.add(null);
                menuItem = new JMenuItem("Show Routing Table");
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        services.getClientActions().handleShowForwardingTableDialog(parentFrame, services.getForwardingTableManager(), deviceSerial);
                    }
                });
                menuItems.add(menuItem);
            }
        } catch (ServiceUnavailableException e) {
            // Do nothing
        }
        
        menuItems.add(null);
        
        JMenuItem reportMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RoutingMenuUtils.invokeRoutingReport(services, deviceSerial);
            }
        });
        menuItems.add(reportMenuItem);
        
        return menuItems;
    }
    
    
    /**
     * Opens a routing report for deviceSerial, or for a device taken from the configuration when
     * deviceSerial is null; services must not be null.
     */
    public static void invokeRoutingReport(ClientServices services, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(services);
        
        // With no historical device info, the user gets a message dialog and no report is
        // launched.
        if (services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
            JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(), 
                    "No devices have been added to the application.", "Unable to launch Routing Reports", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        Date endDate = new Date();
        // The window reaches one day back from now: 1000*60*60*24 = 86,400,000 milliseconds, which
        // still fits in an int.
        Date startDate = new Date(endDate.getTime() - (1000*60*60*24)); // 24 hours
        
        List<DeviceSerial> deviceSerials = services.getSdfConfigManager().getDeviceSerials();
        RoutingReportParams routingReportParams = null;
        // Report parameters come from deviceSerial when it is given; with a null serial the last
        // configured serial is used, and with neither the method throws IllegalArgumentException.
        if (deviceSerial == null && !deviceSerials.isEmpty()) {
            // Use the last device in the list
            routingReportParams = new RoutingReportParams(deviceSerials.get(deviceSerials.size() - 1));
        } else if (deviceSerial != null){
            routingReportParams = new RoutingReportParams(deviceSerial);
        } else {
            throw new IllegalArgumentException("No devices found.");
        }

        // The report receives the caller's deviceSerial, which may be null, together with the
        // parameters chosen above and the one-day window.
        RoutingReportingUtils.invokeReport(services, deviceSerial, startDate, endDate, routingReportParams, null);
    }
    
    
    /**
     * Creates the routing polling check box for one device; both arguments must be non-null.
     */
    public static JCheckBoxMenuItem createEnableRoutingPollingMenuItem(final ClientServices services, final DeviceSerial serial) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);
       
        final JCheckBoxMenuItem cbMenuItem = new JCheckBoxMenuItem("Enable Routing Polling");
        
        DeviceSettings settings = services.getSdfConfigManager().getDeviceSettings(serial);
        // The box is ticked only when general polling and routing polling are both enabled; for
        // example, polling on with routing polling off shows it unticked, and nothing here updates
        // the tick if settings change later.
        cbMenuItem.setSelected(settings.isEnablePoll() && settings.isEnabledRoutingPoll());
        
        cbMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Revert the click's toggle and pass the requested state on to the polling handler
                cbMenuItem.setSelected(!cbMenuItem.isSelected());
                // Example: clicking an unticked box makes Swing tick it, the line above unticks it
                // again, and true is passed as the new routing polling state.
                services.getClientActions().handleSetPollingStatus(services.getClientActions().getMainFrame(), 
                        serial, TechnologyType.ROUTING, !cbMenuItem.isSelected());
            }
        });
        
        return cbMenuItem;
    }
    
    
    /**
     * Builds the interface-level list, like the device list but with route-map entries naming
     * interfaceName and without the routing-table entry.
     */
    public static List<JMenuItem> getStandardDeviceInterfaceRoutingMenuItems(final ClientServices services, final DeviceSerial deviceSerial, 
            final String interfaceName, final boolean isRouteMapApplied) {
        
        List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
        
        menuItems.add(createEnableRoutingPollingMenuItem(services, deviceSerial));
        
        JMenuItem menuItem = new JMenuItem(MenuStrings.Routing.MANAGE_POLICY_BASED_ROUTING);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().handleEditPBRSettings(deviceSerial);
            }
        });
        menuItems.add(menuItem);
        
        menuItems.add(null);
        
        menuItem = new JMenuItem("Apply Route Map to Interface");
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getRoutingClientActions().handleApplyRouteMap(services.getRoutingClientActions().getMainFrame(), deviceSerial, interfaceName);
            }
        });
        menuItems.add(menuItem);
        
        menuItem = new JMenuItem("Remove Route Map from Interface");
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getRoutingClientActions().handleUnapplyRouteMap(services.getRoutingClientActions().getMainFrame(), deviceSerial, interfaceName);
            }
        });
        // Remove is clickable only when the caller reports that a route map is applied to this
        // interface; the apply entry is never disabled here.
        menuItem.setEnabled(isRouteMapApplied);
        menuItems.add(menuItem);
        
        menuItems.add(null);
        
        menuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reports still cover the whole device, since only the serial is passed on.
                RoutingMenuUtils.invokeRoutingReport(services, deviceSerial);
            }
        });
        menuItems.add(menuItem);

        return menuItems;
        
    }
    
     
}
