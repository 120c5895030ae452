/*
 * Base panel for one device in one technology. It looks up the device's settings during
 * construction and refuses to build when none exist. The settings then choose the command bar: a
 * device that allows polling gets the subclass's own bar from createCommandBar, and a live-sensor
 * or virtual device gets a placeholder bar holding an explanatory label.
 */
package com.melritix.lanet.client.ui.technology;

import com.jidesoft.action.CommandBar;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class TechnologySingleEntityPanel extends TechnologyPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final DeviceSerial deviceSerial;
    private final DeviceSettings deviceSettings;

    public TechnologySingleEntityPanel(TechnologyType technologyType,
                                       ClientServices services,
                                       DeviceSerial deviceSerial) {
        super(technologyType);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        this.services = services;
        this.deviceSerial = deviceSerial;
        // When the lookup yields null, the constructor logs and throws IllegalArgumentException. A
        // constructed panel therefore always has non-null settings.
        deviceSettings = this.services.getSdfConfigManager().getDeviceSettings(deviceSerial);
        if (deviceSettings == null) {
            String errMsg = "DeviceSetting for DeviceSerial " + this.deviceSerial + " is null";
            LOGGER.error(errMsg);
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Builds a non-floating, stretched bar holding only a label. IPSLA gets a virtual-device
     * message, and every other technology gets the non-configured-device message.
     */
    private CommandBar createEmptyCommandBar() {
        CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(true);

        JLabel dummyLabel = new JLabel("Feature is unavailable for non-configured devices");
        if (getTechnologyType().equals(TechnologyType.IPSLA)) {
            dummyLabel = new JLabel("Feature is unavailable for virtual devices");
        }
        commandBar.add(dummyLabel);
        return commandBar;
    }

    /**
     * @return the full command bar if polling is allowed for this device, otherwise a placeholder bar
     */
    protected JComponent getCommandBarVTapDisabled() {
        return getCommandBar(allowPolling());
    }

    protected boolean allowPolling() {
        // Example: a virtual device that is not a live sensor gives true && false, which is false.
        // getCommandBarVTapDisabled then returns the placeholder bar.
        return !deviceSettings.isLiveSensor() && !deviceSettings.isVirtualDevice();
    }

    /**
     * A new bar is built on every call, and createCommandBar runs only when allowPolling is true.
     */
    protected JComponent getCommandBar(boolean allowPolling) {
        if (allowPolling) {
            return createCommandBar();
        } else {
            return createEmptyCommandBar();
        }
    }

    protected abstract CommandBar createCommandBar();

    public ClientServices getServices() {
        return services;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

}
