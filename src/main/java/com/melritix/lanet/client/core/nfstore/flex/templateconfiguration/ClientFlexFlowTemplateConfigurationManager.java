/*
 * Supplies the base flex-flow template configuration manager with client-side view components: a
 * formatter and cell renderer pair for IP address fields and another for device serial fields,
 * both built from the services held by ClientServices. The constructor must hand these to super as
 * its first statement, so they are assembled in static helper methods that run before the
 * superclass constructor.
 */
package com.melritix.lanet.client.core.nfstore.flex.templateconfiguration;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.ClientFFIpAddressCellRenderer;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.DeviceDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.IpAddressDisplayFormatter;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldViewComponents;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.netflow.renderer.DeviceCellRenderer;

public class ClientFlexFlowTemplateConfigurationManager extends FlexFlowTemplateConfigurationManager {


    public ClientFlexFlowTemplateConfigurationManager(ClientServices clientServices) {
        super(getIpAddressView(clientServices), getDeviceSerialView(clientServices));
    }

    private static FlexFlowTemplateFieldViewComponents getIpAddressView(ClientServices clientServices) {
        // A null clientServices is tolerated: the formatter and renderer then receive null
        // properties and preferences, and how they handle that is left to them.
        IpAddressProperties ipAddressProperties = null;
        ClientPreferences clientPreferences = null;
        if (clientServices != null) {
            ipAddressProperties = clientServices.getIpAddressProperties();
            clientPreferences = clientServices.getClientPreferences();
        }

        // IP address viewer
        return new FlexFlowTemplateFieldViewComponents(
                new IpAddressDisplayFormatter(),
                new ClientFFIpAddressCellRenderer(clientPreferences, ipAddressProperties));
    }

    /**
     * The formatter and the renderer receive the same historical device service and preferences
     * instances, each null when clientServices is null.
     */
    private static FlexFlowTemplateFieldViewComponents getDeviceSerialView(ClientServices clientServices) {
        ClientPreferences clientPreferences = null;
        HistoricalDeviceInfoService historicalDeviceInfoService = null;
        if (clientServices != null) {
            clientPreferences = clientServices.getClientPreferences();
            historicalDeviceInfoService = clientServices.getHistoricalDeviceInfoService();
        }



        return new FlexFlowTemplateFieldViewComponents(
                new DeviceDisplayFormatter(historicalDeviceInfoService, clientPreferences),
                new DeviceCellRenderer(historicalDeviceInfoService, clientPreferences));
    }

}
