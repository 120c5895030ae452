package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a class that is used for resolving a flex search string expression to a list of matching devices and interfaces.
 */
public class FlexSearchStringDeviceResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FlexFilterEvaluator flexFilterEvaluator;

    public FlexSearchStringDeviceResolver(SdfConfigManager configManager,
                                          HistoricalDeviceInfoService historicalDeviceInfoService,
                                          FlexFilterEvaluator flexFilterEvaluator) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(flexFilterEvaluator);
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.flexFilterEvaluator = flexFilterEvaluator;
    }

    /**
     * Resolves a flex search string into a set of matching device serial numbers
     *
     * @param flexSearchString         The flex search string
     * @param deviceSerialsToQueryFor  The set of device serial numbers to query for
     * @return                         Set of matching DeviceSerial numbers
     */
    public Set<DeviceSerial> resolveDevices(String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor) {
        ValidationUtils.checkNull(flexSearchString);

        // build/evaluate flex search string query expression
        List<FlexFilterEntity> flexFilterEntities = getFlexFilterEntities(flexSearchString, deviceSerialsToQueryFor);

        // build resolved device serial number set
        Set<DeviceSerial> resolvedDevices = getDeviceSerialsFromFlexFilterEntries(flexFilterEntities);

        return resolvedDevices;
    }

    /**
     * Resolves a flex search string into a set of matching interfaces
     *
     * @param flexSearchString         The flex search string
     * @param deviceSerialsToQueryFor  The set of device serial numbers to query for
     * @return                         Set of matching interfaces
     */
    public Set<InterfaceEntityId> resolveInterfaces(String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor) {
        ValidationUtils.checkNull(flexSearchString);

        // build/evaluate flex search string query expression
        List<FlexFilterEntity> flexFilterEntities = getFlexFilterEntities(flexSearchString, deviceSerialsToQueryFor);

        // build resolved interfaces set
        Set<InterfaceEntityId> interfaces = getInterfacesFromFlexFilterEntries(flexFilterEntities);

        return interfaces;
    }

    // helper methods

    public List<FlexFilterEntity> getFlexFilterEntities(String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor) {
        ValidationUtils.checkNull(flexSearchString);

        // Evaluation failures are logged and turned into an empty list. Both public resolvers then
        // return an empty set instead of throwing.
        try {
            // attempt to evaluate flex search string
            FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString, deviceSerialsToQueryFor);
            LOGGER.debug("evaluated flex search string: {}", flexSearchString);
            LOGGER.debug("flex filter entry: {}", flexFilterEntry);

            // Duplicate entities are harmless because the callers collect results into sets.
            return flexFilterEntry.getFilterEntities();
        } catch (InvalidFlexExpressionException | ConversionException ex) {
            LOGGER.warn("failed to evaluate flex search string: " + flexSearchString, ex);
            return new ArrayList<>();
        }
    }

    /**
     * Expands entities to device serials. An entity with a serial contributes only that serial,
     * even if it also names an interface. An entity with neither field adds nothing.
     */
    public Set<DeviceSerial> getDeviceSerialsFromFlexFilterEntries(List<FlexFilterEntity> flexFilterEntities) {
        ValidationUtils.checkNull(flexFilterEntities);

        // build resolved device serial number set
        Set<DeviceSerial> deviceSerials = new HashSet<>();
        for (FlexFilterEntity entity : flexFilterEntities) {
            DeviceSerial deviceSerial = entity.getDeviceSerial();
            String interfaceName = entity.getInterfaceName();

            // device only entry
            if (deviceSerial != null) {
                deviceSerials.add(deviceSerial);

            // interface only entry
            } else if (interfaceName != null) {
                // An interface-only entity matches every device whose historical interface names
                // contain that name. The map is fetched again for each such entity.
                ImmutableMap<DeviceSerial, ImmutableSet<String>> deviceInterfaceNamesMap = historicalDeviceInfoService.getAllDeviceInterfaceNamesMap();
                for (DeviceSerial serial : deviceInterfaceNamesMap.keySet()) {
                    Set<String> interfaceNames = deviceInterfaceNamesMap.get(serial);
                    if (interfaceNames.contains(interfaceName)) {
                        deviceSerials.add(serial);
                    }
                }
            }
        }
        return deviceSerials;
    }

    /**
     * Unlike device resolution, this uses the configured selected interfaces from DeviceSettings
     * rather than historical data. Devices without settings contribute nothing.
     */
    public Set<InterfaceEntityId> getInterfacesFromFlexFilterEntries(List<FlexFilterEntity> flexFilterEntities) {
        ValidationUtils.checkNull(flexFilterEntities);

        // build resolved interfaces set
        Set<InterfaceEntityId> interfaceEntities = new HashSet<>();
        for (FlexFilterEntity entity : flexFilterEntities) {
            DeviceSerial deviceSerial = entity.getDeviceSerial();
            String interfaceName = entity.getInterfaceName();

            // build interface entity for device serial and specific interface name
            if (deviceSerial != null && interfaceName != null) {
                DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                if (deviceSettings != null) {
                    Set<String> interfaceNames = deviceSettings.getSelectedInterfaceNames();
                    // A named interface is kept only if it is among the device's selected
                    // interfaces. Unselected or unknown names are dropped without a log.
                    if (interfaceNames.contains(interfaceName)) {
                        interfaceEntities.add(new InterfaceEntityId(deviceSerial, interfaceName));
                    }
                }

            // add all interfaces for device serial
            } else if (deviceSerial != null) {
                DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                if (deviceSettings != null) {
                    Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
                    for (String name : selectedInterfaceNames) {
                        interfaceEntities.add(new InterfaceEntityId(deviceSerial, name));
                    }
                }

            // add all interfaces for specific interface name
            } else if (interfaceName != null) {
                // An interface-only entity scans every configured device and adds one entry for
                // each device that has the name selected.
                List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
                for (DeviceSerial serial : deviceSerials) {
                    DeviceSettings settings = configManager.getDeviceSettings(serial);
                    if (settings != null) {
                        Set<String> selectedInterfaceNames = settings.getSelectedInterfaceNames();
                        for (String name : selectedInterfaceNames) {
                            if (interfaceName.equals(name)) {
                                interfaceEntities.add(new InterfaceEntityId(serial, interfaceName));
                            }
                        }
                    }
                }
            }
        }
        return interfaceEntities;
    }
}
