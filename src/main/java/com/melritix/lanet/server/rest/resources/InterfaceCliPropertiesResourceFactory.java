/*
 * Turns the single device of a discovery model into one CLI properties resource per interface
 * node. It combines license features, device capabilities, QoS and NetFlow configuration, and the
 * chosen interface selection. The build method computes the two device-wide capability flags once,
 * then ANDs each of them with per-interface name and CEF checks. getNetflowSelectedInterfaces is
 * public on its own and decides which configured NetFlow list counts as enabled.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InterfaceCliPropertiesResourceFactory {

   private InterfaceCliPropertiesResourceFactory() {
      // Factory class
   }

   /**
    * @return a list of interface resources for the single device of the discovery model.
    */
   public static List<InterfaceCliPropertiesResource> buildInterfaceCliPropResourcesFromDeviceModel(LicensePropertiesService licensePropertiesService, DiscoveryModel discoveryModel, boolean usePreviouslySelectedInterfaces) {

      // Argument checks run before the device is read. The device returned by getSingleDevice is
      // then checked before any of its settings are used.
      ValidationUtils.checkAllNull(licensePropertiesService, discoveryModel);
      DeviceModel deviceModel = discoveryModel.getSingleDevice();
      ValidationUtils.checkNull(deviceModel);

      List<InterfaceCliPropertiesResource> interfaceResources = new ArrayList<>();

      boolean isDeviceNbarCapable = isDeviceNbarCapable(licensePropertiesService, deviceModel);
      boolean isDeviceNetflowCapable = isDeviceNetflowCapable(licensePropertiesService, deviceModel);

      // get information on which interfaces are configured as netflow
      List<String> netflowSelectedInterfaces = getNetflowSelectedInterfaces(discoveryModel);

      Set<String> selectedInterfaceNames;
      // Previously selected names win only when requested and present. A null saved set falls back
      // to the current settings selection, so asking for previous selections on a device without
      // any still yields a selection.
      if (usePreviouslySelectedInterfaces && deviceModel.getPreviouslySelectedInterfaces() != null) {
         selectedInterfaceNames = deviceModel.getPreviouslySelectedInterfaces();
      } else {
         selectedInterfaceNames = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
      }

      // for each interface node, build our resource
      for (ImmutableInterfaceNode ifNode : deviceModel.getDeviceSettingsModel().getInterfaceNodes()) {

         String ifName = ifNode.getName();
         boolean isSelected = selectedInterfaceNames.contains(ifName);
         boolean isTrunking = deviceModel.getDeviceSettingsModel().getInterfaceConfiguration().isTrunking(ifNode.getIfIndex());

         // Arguments map to name, nbarEnabled, isNbarSupported, netflowEnabled,
         // isNetflowSupported, isCefEnabled, address, mask, description, selected and trunking. A
         // supported flag needs both the device-wide capability and the per-interface check. For
         // example, an NBAR-capable device with CEF on for "Null0" still reports NBAR unsupported
         // because of the name prefix.
         InterfaceCliPropertiesResource interfaceResource = new InterfaceCliPropertiesResource(
               ifName,
               deviceModel.getConfigProperties().getQosProperties().getNbarEnabledInterfaces().contains(ifName),
               isDeviceNbarCapable && isNbarCapableInterface(ifName, deviceModel),
               netflowSelectedInterfaces.contains(ifName),
               isDeviceNetflowCapable && isNetflowCapableInterface(ifName, deviceModel),
               deviceModel.getConfigProperties().getQosProperties().isInterCefEnabled(ifName),
               ifNode.getIpAddress(),
               ifNode.getSubnetMask(),
               ifNode.getDescription(),
               isSelected,
               isTrunking);

         interfaceResources.add(interfaceResource);
      }

      return interfaceResources;
   }

   /**
    * Get list of netflow-configured interface
    */
   public static List<String> getNetflowSelectedInterfaces(DiscoveryModel discoveryModel) {
      ValidationUtils.checkNull(discoveryModel);
      DeviceModel deviceModel = discoveryModel.getSingleDevice();
      ValidationUtils.checkNull(deviceModel);

      ConfigProperties configProps = deviceModel.getConfigProperties();
      NetflowProperties netflowProps = configProps.getNetflowProperties();
      FlexibleNetflowProperties fnfProps = configProps.getNetflowProperties().getFlexibleNetflowProperties();

      boolean useTnfOnly = netflowProps.useTnfOnly();
      boolean isFnfAvailable = fnfProps.isFlexibleNetflowAvailable();
      List<String> tnfEnabledInterfaces = netflowProps.getNetFlowEnabledInterfaces();

      // Flexible NetFlow's monitored interfaces are used only when it is available and traditional
      // NetFlow is not forced. For example, available with useTnfOnly true returns the traditional
      // enabled list.
      if (isFnfAvailable && !useTnfOnly) {
         return fnfProps.getMonitoredInterfaces();
      }
      return tnfEnabledInterfaces;
   }

   /**
    * Requires CEF on this interface and a name that starts with neither "Null" nor "Local". The
    * prefix test is case-sensitive, so "GigabitEthernet0/1" with CEF on passes, and so does
    * "Loopback0".
    */
   private static boolean isNbarCapableInterface(String ifName, DeviceModel deviceModel) {
      if (!deviceModel.getConfigProperties().getQosProperties().isInterCefEnabled(ifName)) {
         return false;
      }
      // Only enable NBAR for interfaces that are not null or local
      return !(ifName.startsWith("Null") || ifName.startsWith("Local"));
   }

   /**
    * All three must hold: the QoS monitoring license feature, NBAR capability reported for the
    * device, and CEF enabled in its QoS configuration.
    */
   private static boolean isDeviceNbarCapable(final LicensePropertiesService licensePropertiesService, final DeviceModel deviceModel) {
      return (licensePropertiesService.getLicenseFeatures().isQosMonitoringEnabled()
            && deviceModel.getDeviceInfoModel().isNbarCapable()
            && deviceModel.getConfigProperties().getQosProperties().isEnableCef());
   }

   /**
    * Needs the NetFlow license feature, collector or top-N capability (either suffices), and a
    * NetFlow polling type set in the device settings.
    */
   private static boolean isDeviceNetflowCapable(final LicensePropertiesService licensePropertiesService, final DeviceModel deviceModel) {
      return (licensePropertiesService.getLicenseFeatures().isNetFlowEnabled()
            && (deviceModel.getDeviceInfoModel().isNetflowCollectorCapable() || deviceModel.getDeviceInfoModel().isNetflowTopNCapable())
            && deviceModel.getDeviceSettingsModel().getDeviceSettings().isNetflowPollingTypeSet());
   }

   /**
    * Only the name prefix decides here. Unlike the NBAR check, there is no CEF condition.
    */
   private static boolean isNetflowCapableInterface(String ifName, DeviceModel deviceModel) {
      // Only enable netflow for interfaces that are not null or local
      return !(ifName.startsWith("Null") || ifName.startsWith("Local"));
   }
}
