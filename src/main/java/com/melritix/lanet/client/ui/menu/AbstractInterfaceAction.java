/*
 * Base for menu actions that work on one interface of a device. Like the device-level base, it
 * starts disabled and on each selection event derives a serial and an interface name from the
 * device tree or the topology view. It enables itself only when both values are present, the name
 * is not empty, "Local" or "Other", the optional configured-device rule passes and the license
 * resolver allows it. Subclasses read the pair through getDeviceSerial and getInterfaceName.
 */
package com.melritix.lanet.client.ui.menu;

import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.AgnosticLicenseCapabilityResolver;
import com.melritix.lanet.commons.core.license.LicenseCapabilityResolver;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;

public abstract class AbstractInterfaceAction extends AbstractClientAction {

    private DeviceSerial deviceSerial;
    /**
     * Tree and topology values are held as pairs; the tree pair survives topology events and takes
     * priority while its serial is non-null.
     */
    private DeviceSerial treeSerial = null;
    private DeviceSerial topologySerial = null;

    /**
     * Interface the action acts on, recomputed with deviceSerial on every selection event.
     */
    private String interfaceName;
    private String treeInterfaceName = null;
    private String topInterfaceName = null;

    private final boolean configuredDeviceOnly;
    private final SdfConfigManager configManager;
    private final LicenseCapabilityResolver licenseCapabiliyResolver;

    public AbstractInterfaceAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic,
                                   DeviceSerial deviceSerial, String interfaceName, boolean configuredDeviceOnly, SdfConfigManager configManager) {
        this(name, icon, shortDescription, mnemonic, deviceSerial, interfaceName, configuredDeviceOnly, configManager, AgnosticLicenseCapabilityResolver.getInstance());
    }

    public AbstractInterfaceAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic,
                                   DeviceSerial deviceSerial, String interfaceName, boolean configuredDeviceOnly, SdfConfigManager configManager,
                                   LicenseCapabilityResolver licenseCapabiliyResolver) {
        super(name, icon, shortDescription, mnemonic);

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(licenseCapabiliyResolver);

        // Both values are only starting values; the action stays disabled until a selection event
        // arrives.
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.configuredDeviceOnly = configuredDeviceOnly;
        this.configManager = configManager;
        this.licenseCapabiliyResolver = licenseCapabiliyResolver;

        setEnabled(false);
    }

    @Override
    public void selectionChanged(SelectionEvent e) {
        deviceSerial = null;
        interfaceName = null;
        if (e.getNewSelection() instanceof SelectionManagerEvent) {
            SelectionManagerEvent smEvent = (SelectionManagerEvent) e.getNewSelection();
            // Device Tree tab support
            treeSerial = smEvent.getDeviceSerial();
            // Taken with the serial so that both values come from the same tree event.
            treeInterfaceName = smEvent.getInterfaceName();
        } else if (e.getNewSelection() instanceof Set) {
            // Topology tab support
            topologySerial = null;
            topInterfaceName = null;
            // Only InterfaceId elements count here. A bare DeviceSerial in the set is skipped, so
            // a selection of devices alone leaves both topology values null and the action
            // disabled.
            Set set = (Set) e.getNewSelection();
            Iterator<Object> iter = set.iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof InterfaceId) {
                    InterfaceId interId = (InterfaceId) obj;
                    topologySerial = interId.getDeviceSerial();
                    topInterfaceName = interId.getInterfaceName();
                    // The first interface in iterator order is used and any others are ignored.
                    break;
                }
            }
        }

        if (treeSerial != null) {
            deviceSerial = treeSerial;
            // The name always follows the serial's source, so a tree serial with a null tree
            // interface name gives a null name even if the topology view holds one.
            interfaceName = treeInterfaceName;
        } else {
            deviceSerial = topologySerial;
            interfaceName = topInterfaceName;
        }

        boolean enabled = false;
        // A tree selection of device X with the name "Local" fails here, as does an empty name,
        // and the config manager is not consulted in those cases.
        if ((deviceSerial != null) && (interfaceName != null) && !interfaceName.isEmpty() && !interfaceName.equals("Local") && !interfaceName.equals("Other")) {
            if (configuredDeviceOnly) {
                DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                if (deviceSettings != null) {
                    enabled = !deviceSettings.isMonitorOnly();
                }
            } else {
                enabled = true;
            }
        }
        // As in the device-level base, the license check is applied last and can only turn the
        // action off.
        enabled = enabled && licenseCapabiliyResolver.isSupported();

        setEnabled(enabled);
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }
}
