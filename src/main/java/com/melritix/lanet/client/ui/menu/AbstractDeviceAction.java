/*
 * Base for menu actions that work on one device. It starts disabled, and on each selection event
 * it works out the current device serial from either the device tree or the topology view. It then
 * enables itself only if a serial was found, the optional configured-device rule passes and the
 * license resolver allows it. Subclasses read the chosen serial through getDeviceSerial when they
 * run. The tree and topology serials are kept between events, so a non-null tree serial takes
 * priority until a later tree event replaces it.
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

public abstract class AbstractDeviceAction extends AbstractClientAction {

    /**
     * Serial the action acts on; it starts as the constructor argument and is recomputed on every
     * selection event.
     */
    private DeviceSerial deviceSerial;
    /**
     * Set only by tree events and not cleared by topology events, so while it is non-null it wins
     * over topologySerial.
     */
    private DeviceSerial treeSerial = null;
    private DeviceSerial topologySerial = null;

    /**
     * When true, the device must have settings in the config manager that are not monitor-only
     * before the action can be enabled.
     */
    private final boolean configuredDeviceOnly;
    private final SdfConfigManager configManager;
    private final LicenseCapabilityResolver licenseCapabiliyResolver;

    public AbstractDeviceAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic,
                                DeviceSerial deviceSerial, boolean configuredDeviceOnly, SdfConfigManager configManager) {
        // Falls back to the shared agnostic resolver when the caller supplies none.
        this(name, icon, shortDescription, mnemonic, deviceSerial, configuredDeviceOnly, configManager, AgnosticLicenseCapabilityResolver.getInstance());
    }

    public AbstractDeviceAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic,
                                DeviceSerial deviceSerial, boolean configuredDeviceOnly, SdfConfigManager configManager,
                                LicenseCapabilityResolver licenseCapabiliyResolver) {
        super(name, icon, shortDescription, mnemonic);

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(licenseCapabiliyResolver);

        this.deviceSerial = deviceSerial;
        this.configuredDeviceOnly = configuredDeviceOnly;
        this.configManager = configManager;
        this.licenseCapabiliyResolver = licenseCapabiliyResolver;

        // Disabled until the first selection event decides otherwise, even when a serial was
        // passed in.
        setEnabled(false);
    }

    @Override
    public void selectionChanged(SelectionEvent e) {
        deviceSerial = null;
        if (e.getNewSelection() instanceof SelectionManagerEvent) {
            SelectionManagerEvent smEvent = (SelectionManagerEvent) e.getNewSelection();
            // Device Tree tab support
            treeSerial = smEvent.getDeviceSerial();
        } else if (e.getNewSelection() instanceof Set) {
            // Topology tab support
            topologySerial = null;
            // The set is raw, so each element is checked by type as it is read.
            Set set = (Set) e.getNewSelection();
            Iterator<Object> iter = set.iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                // A device element ends the search at once, but an interface element only records
                // its device and keeps looking. With elements [InterfaceId of A, DeviceSerial B]
                // in that order the result is B, and with two interfaces the later one wins; the
                // order is whatever the set's iterator gives.
                if (obj instanceof DeviceSerial) {
                    topologySerial = (DeviceSerial) obj;
                    break;
                }
                if (obj instanceof InterfaceId) {
                    InterfaceId interId = (InterfaceId) obj;
                    topologySerial = interId.getDeviceSerial();
                }
            }
        }

        if (treeSerial != null) {
            deviceSerial = treeSerial;
        } else {
            deviceSerial = topologySerial;
        }

        if (deviceSerial == null) {
            setEnabled(false);
        } else {
            boolean enabled = false;
            if (configuredDeviceOnly) {
                // A null result for an unknown device leaves enabled false.
                DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                if (deviceSettings != null) {
                    enabled = !deviceSettings.isMonitorOnly();
                }
            } else {
                enabled = true;
            }
            // The license check is applied on top of every other rule, so an unsupported resolver
            // keeps the action disabled whatever is selected.
            enabled = enabled && licenseCapabiliyResolver.isSupported();

            setEnabled(enabled);
        }
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }
}
