/*
 * Copies the choices from a device CLI properties request onto a discovered device model.
 * applyChangesToDiscoveryModel takes the single device from the discovery model and rebuilds its
 * settings and config properties through immutable with-copies. It sets selected interfaces,
 * NBAR-enabled interfaces, NetFlow interface lists, the mediatrace state and the probe address.
 * updateNetflowInterfacesModel decides whether NetFlow-enabled interfaces go to the plain
 * NetFlow-enabled list or to the flexible NetFlow monitored list.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.ConfigurationState;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.server.rest.requests.cli.DeviceCliPropertiesRequest;
import com.melritix.lanet.server.rest.requests.cli.InterfaceCliPropertiesRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DeviceCliConfigControllerUtils {

    /**
     * The private constructor keeps this static-only helper class from being instantiated.
     */
    private DeviceCliConfigControllerUtils() {
    }

    /**
     * Updates the discovery model based on CLI config request settings.
     *
     * @param discoveryModel DiscoveryModel to be modified
     * @param cliPropertiesRequest contains the CLI properties collected from the user
     */
    static public void applyChangesToDiscoveryModel(DiscoveryModel discoveryModel,
                                                    DeviceCliPropertiesRequest cliPropertiesRequest) {

        // Both arguments go through ValidationUtils.checkAllNull. The model must also yield a
        // device from getSingleDevice, or an IllegalArgumentException is thrown.
        ValidationUtils.checkAllNull(discoveryModel, cliPropertiesRequest);

        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        if (deviceModel == null) {
            throw new IllegalArgumentException("discoveryModel did not contain a device model.");
        }

        // The selection is collected into a set, so a name listed twice counts once. Unselected
        // interfaces are left out of the device settings.
        Set<String> newInterfaceNameSelections = cliPropertiesRequest.getInterfaces().stream()
                .filter(intf -> intf.isSelected())
                .map(intf -> intf.getName())
                .collect(Collectors.toSet());

        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel()
                .withSelectedInterfaceNames(newInterfaceNameSelections));

        // NBAR flags are read independently of the selected flag, so an unselected interface can
        // still appear in this list.
        List<String> nbarEnabledInterfaces = new ArrayList<>();
        for (InterfaceCliPropertiesRequest interfaceRequest : cliPropertiesRequest.getInterfaces()) {
            if (interfaceRequest.isNbarEnabled()) {
                nbarEnabledInterfaces.add(interfaceRequest.getName());
            }
        }

        // Each with-call returns a new properties object. The rebuilt chain takes effect only when
        // setConfigProperties stores it below.
        ConfigProperties newConfigProperties = deviceModel.getConfigProperties();
        QosProperties newQosProperties = newConfigProperties.getQosProperties();
        newQosProperties = newQosProperties.withNbarEnabledInterfaces(nbarEnabledInterfaces);
        newConfigProperties = newConfigProperties.withQosProperties(newQosProperties);

        NetflowProperties updatedNetflowProperties = updateNetflowInterfacesModel(
                newConfigProperties.getNetflowProperties(),
                cliPropertiesRequest
        );

        // Mediatrace is only ever switched to CONFIGURE here. A false flag leaves the existing
        // state as it was.
        if (cliPropertiesRequest.isEnableMediatrace()) {
            updatedNetflowProperties = updatedNetflowProperties.withMediatraceConfigurationState(
                    ConfigurationState.CONFIGURE
            );
            newConfigProperties = newConfigProperties.withNetflowProperties(updatedNetflowProperties);
        }

        // Applies the NetFlow result in every case, including when the mediatrace branch did not
        // run.
        newConfigProperties = newConfigProperties.withNetflowProperties(updatedNetflowProperties);
        deviceModel.setConfigProperties(newConfigProperties);

        Ipv4Address netflowProbeIpAddresss = cliPropertiesRequest.getAssociatedNetflowProbeIpAddress();
        // When the request has no probe address, the address is set to null, which clears any
        // earlier one instead of keeping it.
        if (netflowProbeIpAddresss != null) {
            deviceModel.setDeviceSettingsModel(
                    deviceModel.getDeviceSettingsModel().withProbeAddress(netflowProbeIpAddresss));
        } else {
            deviceModel.setDeviceSettingsModel(
                    deviceModel.getDeviceSettingsModel().withProbeAddress(null));
        }
    }

    /**
     * Picks where the NetFlow-enabled interface names go. Example: Gi0/1 is enabled and Gi0/2 is
     * not, flexible NetFlow is available, useTnfOnly is false, there are no earlier NetFlow
     * interfaces and no upgrade is requested. The result leaves the plain list unchanged and has
     * flexible NetFlow monitor [Gi0/1].
     */
    private static NetflowProperties updateNetflowInterfacesModel(
            NetflowProperties netflowProps,
            DeviceCliPropertiesRequest cliPropertiesRequest) {

        ValidationUtils.checkAllNull(netflowProps, cliPropertiesRequest);

        List<String> selectedInterfaces = new ArrayList<>();
        for (InterfaceCliPropertiesRequest interfaceRequest : cliPropertiesRequest.getInterfaces()) {
            if (interfaceRequest.isNetflowEnabled()) {
                selectedInterfaces.add(interfaceRequest.getName());
            }
        }

        FlexibleNetflowProperties fnfProps = netflowProps.getFlexibleNetflowProperties();

        boolean useTnfOnly = netflowProps.useTnfOnly();
        boolean isFnfAvailable = fnfProps.isFlexibleNetflowAvailable();
        boolean isUpgradeTnfToFnf = netflowProps.isUpgradeFromTnfToFnf();
        // Any interface in the earlier NetFlow-enabled list counts as an existing plain NetFlow
        // setup.
        boolean tnfAlreadyConfigured = netflowProps.getPreviouslyNetFlowEnabledInterfaces().size() > 0;

        NetflowProperties updatedNetflowProperties = netflowProps;

        // Applies when flexible NetFlow is unavailable or useTnfOnly is set. The selection goes to
        // the plain list and the flexible monitored list is set to null.
        if (!isFnfAvailable || useTnfOnly) {
            updatedNetflowProperties = updatedNetflowProperties.withNetFlowEnabledInterfaces(selectedInterfaces);
            fnfProps = fnfProps.withMonitoredInterfaces(null);
            return updatedNetflowProperties.withFlexibleNetflowProperties(fnfProps);
        }

        // An existing plain setup keeps using the plain list unless an upgrade is requested.
        if (tnfAlreadyConfigured && !isUpgradeTnfToFnf) {
            updatedNetflowProperties = updatedNetflowProperties.withNetFlowEnabledInterfaces(selectedInterfaces);
            fnfProps = fnfProps.withMonitoredInterfaces(null);
            return updatedNetflowProperties.withFlexibleNetflowProperties(fnfProps);
        }

        // On upgrade the plain list is emptied, and the selection moves to the flexible monitored
        // list below.
        if (isUpgradeTnfToFnf) {
            updatedNetflowProperties = updatedNetflowProperties.withNetFlowEnabledInterfaces((Collections.emptyList()));
        }
        fnfProps = fnfProps.withMonitoredInterfaces(selectedInterfaces);
        return updatedNetflowProperties.withFlexibleNetflowProperties(fnfProps);
    }
}
