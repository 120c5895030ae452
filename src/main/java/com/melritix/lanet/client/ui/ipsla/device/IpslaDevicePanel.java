/*
 * Shows the IP SLA view for a single device: a command bar on top and a charts panel in the
 * centre, fed by a data stream for that device's serial. The constructor registers listeners with
 * the config manager, the client preferences and the chart data controller, and close() removes
 * each of them again. Config events for this device update the polling button, the responder
 * button and the chart poll interval. Preference changes for the chart type or device-name display
 * are forwarded to the charts panel. Every listener callback moves its Swing work onto the event
 * thread with invokeLater.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.DataController;
import com.melritix.lanet.client.ui.technology.TechnologySingleEntityPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaDevicePanel extends TechnologySingleEntityPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientPreferences preferences;
    private final ObjectWrapper<Controllers> controllers;

    private DataController ipslaChartController;
    private DataRequest chartDataRequest;
    private SdfConfigManager sdfConfigManager;
    private String deviceName;
    private IpslaChartsPanel chartsPanel;

    private JideButton enablePollingButton;
    private JideButton startStopResponderButton;
    private JideSplitButton testTypeButton;
    /**
     * Held in fields so close() can remove the same instances that were registered.
     */
    private IpslaConfigListener configListener = new IpslaConfigListener();
    private ClientPreferenceListener preferenceListener = new ClientPreferenceListener();
    private DeviceInfo deviceInfo;

    public IpslaDevicePanel(ClientServices services, ObjectWrapper<Controllers> controllers, DeviceSerial deviceSerial, String deviceName) {
        super(TechnologyType.IPSLA, services, deviceSerial);
        ValidationUtils.checkNull(controllers);
        this.controllers = controllers;
        // Without this fallback, a null name would be passed to the responder toggle action.
        if (deviceName == null) {
            this.deviceName = "Unknown Device";
        } else {
            this.deviceName = deviceName;
        }
        preferences = services.getClientPreferences();
        sdfConfigManager = services.getSdfConfigManager();
        // Registered before any UI exists, so updatePanel must tolerate the buttons still being
        // null.
        sdfConfigManager.addSdfConfigListener(configListener);

        setLayout(new BorderLayout());

        // Loaded here so that shouldEnableStartStopResponder, called while the command bar is
        // built, can read the device's IP SLA type.
        deviceInfo = sdfConfigManager.getDeviceInfo(getDeviceSerial());
        boolean allowPolling = allowPolling();

        add(getCommandBar(allowPolling), BorderLayout.NORTH);
        // createChartsPanel assigns the chartsPanel field, which the next lines register with the
        // data controller and which every listener uses.
        add(createChartsPanel(), BorderLayout.CENTER);

        ipslaChartController = getServices().getIpslaChartDataController();
        ipslaChartController.addListener(chartsPanel);
        chartDataRequest = new DataRequestImpl(deviceSerial, "");
        // The charts panel is added as a listener before the stream starts, so it is already
        // registered by the time the controller starts delivering data for this request.
        ipslaChartController.startDataStream(chartDataRequest);

        // Both keys go to the same listener, which tells them apart by the event key. The same two
        // keys are removed in close().
        preferences.addGeneralPreferencesListener(preferenceListener, "ipslaChartType");
        preferences.addGeneralPreferencesListener(preferenceListener, "useDeviceName");
    }

    @Override
    protected CommandBar createCommandBar() {
        CommandBar commandBar = new CommandBar();
        commandBar.setStretch(true);
        commandBar.setMenuBar(true);

        enablePollingButton = createEnablePollingButton();

        boolean selected = false;
        // With no device settings the polling button starts unselected.
        if (getDeviceSettings() != null) {
            selected = getDeviceSettings().isEnableIpslaPoll();
        }
        enablePollingButton.setSelected(selected);
        commandBar.add(enablePollingButton);
        commandBar.addSeparator();

        commandBar.add(createTestTypeButton());
        commandBar.addSeparator();

        startStopResponderButton = crateToggleResponderButton();
        // Disabled for monitor-only devices and for devices whose IP SLA type is missing or
        // UNSUPPORTED.
        startStopResponderButton.setEnabled(shouldEnableStartStopResponder(deviceInfo, getDeviceSettings()));
        commandBar.add(startStopResponderButton);
        commandBar.addSeparator();

        commandBar.add(createScreenCaptureButton());
        return commandBar;
    }

    /**
     * True only when device info exists and its type is MONITOR or NORMAL. A null deviceInfo gives
     * false.
     */
    private boolean isIpslaCapable() {
        boolean capable = false;
        if (deviceInfo != null) {
            if (deviceInfo.getIpSlaType() == IpSlaCommandType.MONITOR || deviceInfo.getIpSlaType() == IpSlaCommandType.NORMAL) {
                capable = true;
            }
        }
        return capable;
    }

    private JideButton createEnablePollingButton() {
        enablePollingButton = new JideButton("Enable Polling", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/polling.png"));
        enablePollingButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Requests the opposite of the state the button now shows. The shown state comes
                // from the device settings here and is refreshed in updatePanel when the settings
                // change.
                getServices().getClientActions().handleSetPollingStatus(UiUtils.getParentWindow(IpslaDevicePanel.this), getDeviceSerial(), TechnologyType.IPSLA,
                        !enablePollingButton.isSelected());
            }
        });
        enablePollingButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        enablePollingButton.setToolTipText("Enable/disable IP SLA polling for device");
        enablePollingButton.setFocusPainted(false);
        return enablePollingButton;
    }

    private JideSplitButton createTestTypeButton() {
        // The preference holds an IpSla.Type enum name, the same value the menu actions below
        // write.
        String pref = preferences.getGeneralStringPreference("ipslaChartType");
        IpSla.Type selectedType = IpSla.Type.getEnumForName(pref);

        if (selectedType == null) {
            selectedType = IpSla.Type.JITTER; // Fall back to jitter when the preference is unset or unknown.
        }

        testTypeButton = new JideSplitButton(selectedType.getDisplayName());
        testTypeButton.setAlwaysDropdown(true);

        // Only the chart-capable types are offered. Each gets its own action that captures its
        // type and display name.
        List<IpSla.Type> types = Arrays.asList(IpSla.Type.CHARTING_SUPPORTED);
        for (final IpSla.Type type : types) {
            final String displayName = type.getDisplayName();
            testTypeButton.add(new AbstractAction(displayName) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only the preference and the label change here. The chart itself follows
                    // through ClientPreferenceListener, which is registered for this key.
                    preferences.putGeneralStringPreference("ipslaChartType", type.name());
                    testTypeButton.setText(displayName);
                }
            });
        }
        testTypeButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        return testTypeButton;
    }

    private JideButton crateToggleResponderButton() {
        startStopResponderButton = new JideButton("Toggle Responder State");
        startStopResponderButton.setToolTipText("Turn on or turn off responder on this device");
        startStopResponderButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        startStopResponderButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The action gets the main frame as its parent window, while the polling action
                // uses this panel's own window.
                getServices().getIpslaClientActions().handleToggleResponder(getServices().getClientActions().getMainFrame(), getDeviceSerial(), deviceName);
            }
        });
        return startStopResponderButton;
    }

    private JideButton createScreenCaptureButton() {
        JideButton screenCaptureButton = new JideButton(
                new AbstractAction("", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/capture_image.png")) {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        chartsPanel.captureScreen();
                    }
                });
        screenCaptureButton.setToolTipText("Capture Image");
        screenCaptureButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return screenCaptureButton;
    }

    private JComponent createChartsPanel() {
        // Unlike createTestTypeButton, this passes the parsed type to the charts panel with no
        // JITTER fallback.
        String pref = preferences.getGeneralStringPreference("ipslaChartType");
        IpSla.Type testType = IpSla.Type.getEnumForName(pref);

        long pollInterval = getDeviceSettings().getPollInterval();
        chartsPanel = new IpslaChartsPanel(getServices(), getDeviceSerial(), testType, pollInterval, 30);
        return chartsPanel;
    }

    @Override
    public void close() {
        sdfConfigManager.removeSdfConfigListener(configListener);

        preferences.removeGeneralPreferencesListener(preferenceListener, "ipslaChartType");
        preferences.removeGeneralPreferencesListener(preferenceListener, "useDeviceName");

        if (chartsPanel != null) {
            chartsPanel.close();
            ipslaChartController.removeListener(chartsPanel);
            ipslaChartController.removeStream(chartDataRequest);
        }
    }

    /**
     * Listens for changes in IP SLA preferences.
     */
    class ClientPreferenceListener implements PreferenceChangeListener {

        @Override
        public void preferenceChange(PreferenceChangeEvent evt) {
            // A null new value means the key was removed, so the charts are left unchanged.
            if (evt.getNewValue() != null) {
                // java.util.prefs delivers change events on its own dispatch thread, so the chart
                // update is moved onto the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (evt.getKey().equals("ipslaChartType")) {
                            // The new value is the enum name stored by the test-type menu.
                            chartsPanel.updateChartDisplay(evt.getNewValue());
                        } else if (evt.getKey().equals("useDeviceName")) {
                            chartsPanel.updateChartPanelTitle();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reacts only to settings or info changes for this panel's device and ignores all other event
     * types.
     */
    class IpslaConfigListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            if (!event.getSerial().equals(getDeviceSerial())) {
                return;
            }

            switch (event.getType()) {
            case DEVICE_SETTINGS_CHANGED:
            case DEVICE_INFO_CHANGED:
                updatePanel(event.getDeviceInfo(), event.getDeviceSettings());
                break;
            default:
                break;
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            if (!event.getSerials().contains(getDeviceSerial())) {
                return;
            }

            switch (event.getType()) {
            case DEVICE_SETTINGS_CHANGED:
            case DEVICE_INFO_CHANGED:
                // A bulk event covers several serials, so the info and settings for this device
                // are looked up by serial.
                updatePanel(event.getDeviceInfo(getDeviceSerial()), event.getDeviceSettings(getDeviceSerial()));
                break;
            default:
                break;
            }
        }

        /**
         * Runs on the event thread. The button null checks cover events that arrive before
         * createCommandBar has built them.
         */
        private void updatePanel(final DeviceInfo deviceInfo, final DeviceSettings deviceSettings) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    long pollInterval = deviceSettings.getPollInterval();
                    if (enablePollingButton != null) {
                        enablePollingButton.setSelected(deviceSettings.isEnableIpslaPoll());
                    }
                    if (startStopResponderButton != null) {
                        startStopResponderButton.setEnabled(shouldEnableStartStopResponder(deviceInfo, deviceSettings));
                    }
                    chartsPanel.setPollInterval(pollInterval);
                }
            });
        }
    }

    /**
     * Example: a NORMAL device that is not monitor-only gives true, and the same device with
     * isMonitorOnly true gives false. A null info, null settings or null type also gives false.
     */
    private static boolean shouldEnableStartStopResponder(DeviceInfo deviceInfo, DeviceSettings deviceSettings) {
        if (deviceInfo != null && deviceSettings != null && !deviceSettings.isMonitorOnly()) {
            IpSlaCommandType type = deviceInfo.getIpSlaType();
            if (type != null && type != IpSlaCommandType.UNSUPPORTED) {
                return true;
            }
        }
        return false;
    }
}
