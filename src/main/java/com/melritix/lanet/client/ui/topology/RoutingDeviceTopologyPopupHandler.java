/*
 * Adds a routing submenu to the device topology's popup menu. It acts only when the router is
 * known to the monitor model and the device is not monitor-only; it then chooses device-level
 * items for a background or device click and interface-level items for an interface click.
 * Configuration lookups use the config manager taken from the services at construction.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.menus.RoutingMenuUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import javax.swing.JPopupMenu;

public class RoutingDeviceTopologyPopupHandler implements PopupHandler<JungMouseContext<Object,Object>> {

    private final ClientServices services;
    private final RoutingDeviceTopology topology;
    private final DeviceSerial deviceSerial;
    @SuppressWarnings("unused")
    private final String deviceInfoSystemName;
    private final HierarchyMonitorModel monitorModel;
    private final SdfConfigManager configManager;

    public RoutingDeviceTopologyPopupHandler(
            final ClientServices services,
            final RoutingDeviceTopology topology,
            final DeviceSerial deviceSerial,
            final String deviceInfoSystemName,
            final HierarchyMonitorModel monitorModel) {

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceInfoSystemName);
        ValidationUtils.checkNull(monitorModel);

        this.services = services;
        this.topology = topology;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.monitorModel = monitorModel;

        // Taken once so that each populateMenu call can read the device settings without going
        // back through the services.
        configManager = services.getSdfConfigManager();
    }

    @Override
    public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup) {

        RouterMonitorModel router = monitorModel.getRouter(deviceSerial);
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

        // If the router is unknown, the settings are missing or the device is monitor-only, no
        // routing entries are added at all.
        if ((router != null) && (deviceSettings != null) && !deviceSettings.isMonitorOnly()) {
            Object element = context.getGraphElementObject();

            // A null element means the click landed on the background, which is handled the same
            // way as a click on the device vertex.
            if ((element == null) || (element instanceof DeviceSerial)) {
                MenuUtils.populateSubmenu(MenuStrings.Routing.ROUTING,
                        RoutingMenuUtils.getStandardDeviceRoutingMenuItems(services, SdfUiUtils.getParentFrame(popup), deviceSerial), popup);

            } else if (element instanceof InterfaceId) {
                String interfaceName = ((InterfaceId) element).getInterfaceName();
                // Any case variant of "local", such as "LOCAL", is rewritten to lowercase before
                // the route map lookup and the menu build.
                if (interfaceName.equalsIgnoreCase("local")) {
                    interfaceName = "local";
                }

                ConfigModel configModel = services.getConfigModelCache().getCachedValue(deviceSerial);
                // A device with no cached config model is treated as having no route map on the
                // interface.
                boolean isRouteMapApplied = configModel != null && configModel.hasRouteMapApplied(interfaceName);

                MenuUtils.populateSubmenu(MenuStrings.Routing.ROUTING,
                        RoutingMenuUtils.getStandardDeviceInterfaceRoutingMenuItems(services, deviceSerial, interfaceName, isRouteMapApplied), popup);
            }

        }
    }

}
