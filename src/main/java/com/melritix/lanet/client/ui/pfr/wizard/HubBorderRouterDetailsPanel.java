package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

/**
 * A small panel class that allows a user to specify some details for a list of border router devices
 * via a table GUI. The border router details are a specific source interface name, a specific wan tunnel name
 * and a string of maximum length 7.
 */
@SuppressWarnings("serial")
public class HubBorderRouterDetailsPanel extends JPanel {

    private final ClientServices services;
    private final List<DeviceInfo> devices;
    private final List<JComboBox<String>> sourceInterfaces;
    private final List<JComboBox<String>> wanTunnels;
    private final List<JTextField> serviceProviders;
    /**
     * The 7 is repeated in the filter's pattern, so changing one needs the other changed too.
     */
    private final int MAX_SERVICE_PROVIDER_LENGTH = 7;

    public HubBorderRouterDetailsPanel(ClientServices services) {
        this.services = services;
        devices = new ArrayList<DeviceInfo>();
        sourceInterfaces = new ArrayList<JComboBox<String>>();
        wanTunnels = new ArrayList<JComboBox<String>>();
        serviceProviders = new ArrayList<JTextField>();
    }

    /**
     * Digests a set of device infos and their interface infos to create a list of border router
     * items with a specific source interface, a specific wan tunnel and a service provider specification.
     *
     * @param devices the list of border router device infos. If null or empty, nothing happens
     * @param deviceSerialToInterfaceMap the map from physical device serial to a collection of physical interfaces.
     *        Must not be null and must contain an entry for each device
     */
    public void updateBorderRouters(List<DeviceInfo> devices, Map<DeviceSerial, Collection<? extends InterfaceInfo>> deviceSerialToInterfaceMap) {
        // A null or empty list leaves the previous rows on screen.
        if (devices != null && devices.size() > 0) {
            // devices, sourceInterfaces, wanTunnels and serviceProviders are parallel lists
            // indexed by row. They are cleared and refilled together.
            this.removeAll();
            this.devices.clear();
            this.sourceInterfaces.clear();
            this.wanTunnels.clear();
            this.serviceProviders.clear();
            int rowCount = devices.size();
            // One row constraint for the header plus one per device. Three devices give
            // "[][][][]".
            StringBuilder layoutBuilder = new StringBuilder();
            layoutBuilder.append("[]");
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                layoutBuilder.append("[]");
            }
            this.setLayout(new MigLayout("", "[grow][grow][grow][grow]", layoutBuilder.toString()));
            JLabel lblBorderRouter = new JLabel("Border Router");
            this.add(lblBorderRouter, "cell 0 0,alignx left");
            JLabel lblSourceInterface = new JLabel("Source Interface");
            this.add(lblSourceInterface, "cell 1 0,alignx center");
            JLabel lblWanTunnel = new JLabel("WAN Tunnel");
            this.add(lblWanTunnel, "cell 2 0,alignx center");
            JLabel lblSp = new JLabel("SP");
            this.add(lblSp, "cell 3 0,alignx center");

            // Row 0 holds the headers, so routers start at row 1.
            int routerRowIndex = 1;
            for (DeviceInfo device : devices) {
                // Each device needs an entry in the map. A null collection cannot be iterated in
                // addBorderRouter.
                addBorderRouter(device, deviceSerialToInterfaceMap.get(device.getSerial()), routerRowIndex);
                routerRowIndex += 1;
            }
        }
    }

    private void addBorderRouter(DeviceInfo device, Collection<? extends InterfaceInfo> interfaces, int routerRowIndex) {
        String deviceName = device.getSystemName();
        DeviceSerial deviceSerial = device.getSerial();
        DeviceId deviceId = services.getHistoricalDeviceInfoService().getModifiedDeviceId(deviceSerial);
        if (deviceId != null) {
            deviceName = services.getClientPreferences().getUseDeviceNamePreference() ? deviceId.getSystemName() : deviceId.getHostName();
        }
        JTextField txtRouter = new JTextField(deviceName);
        txtRouter.setEditable(false);
        this.add(txtRouter, String.format("cell 0 %d,growx", routerRowIndex));

        List<String> interfaceNames = new ArrayList<String>();
        for (InterfaceInfo value : interfaces) {
            interfaceNames.add(value.getInterfaceName());
        }
        // Names starting with "Loopback" sort first. A combo box built from an array selects its
        // first item, so a Loopback interface is the default when one exists.
        Collections.sort(interfaceNames, new StringPrefixAscendingComparator("Loopback"));
        String[] interfaceNamesArray = new String[interfaceNames.size()];
        interfaceNames.toArray(interfaceNamesArray);
        @SuppressWarnings("rawtypes")
        JComboBox<String> cbSourceInterface = new JComboBox<>(new DefaultComboBoxModel(interfaceNamesArray));
        this.add(cbSourceInterface, String.format("cell 1 %d,growx", routerRowIndex));

        List<String> tunnelNames = new ArrayList<String>();
        for (InterfaceInfo value : interfaces) {
            tunnelNames.add(value.getInterfaceName());
        }
        // Both combo boxes list every interface. Only the ordering differs, and here names
        // starting with "Tunnel" come first.
        Collections.sort(tunnelNames, new StringPrefixAscendingComparator("Tunnel"));
        // interfaceNames and tunnelNames come from the same collection, so their sizes are equal.
        String[] tunnelNamesArray = new String[interfaceNames.size()];
        tunnelNames.toArray(tunnelNamesArray);
        @SuppressWarnings("rawtypes")
        JComboBox<String> sbWanTunnel = new JComboBox<>(new DefaultComboBoxModel(tunnelNamesArray));
        this.add(sbWanTunnel, String.format("cell 2 %d,growx", routerRowIndex));

        // The default is numbered by row. Row 1 gives "SP01" and row 12 gives "SP12".
        JTextField txtSp = new JTextField(String.format("SP%02d", routerRowIndex));
        txtSp.setColumns(MAX_SERVICE_PROVIDER_LENGTH);
        txtSp.setHorizontalAlignment(SwingConstants.TRAILING);
        ((AbstractDocument) txtSp.getDocument()).setDocumentFilter(new ServiceProviderFilter());
        txtSp.setToolTipText(String.format("Service Provider field can be at max %d characters when sent to the device", MAX_SERVICE_PROVIDER_LENGTH));
        this.add(txtSp, String.format("cell 3 %d,growx", routerRowIndex));

        // Appending in row order keeps the four lists aligned by index.
        this.devices.add(device);
        this.sourceInterfaces.add(cbSourceInterface);
        this.wanTunnels.add(sbWanTunnel);
        this.serviceProviders.add(txtSp);
    }

    /**
     * Read the separate GUI components to pass out a list of specific border router
     * details.
     *
     * @return the map of border router settings described by the user in the GUI components for each specific border
     * router.
     */
    public Map<DeviceInfo, HubBorderRouterSettings> getBorderRouterSettings() {
        // The map is keyed by DeviceInfo, so it relies on DeviceInfo's equals and hashCode.
        Map<DeviceInfo, HubBorderRouterSettings> settings = new HashMap<DeviceInfo, HubBorderRouterSettings>();
        int length = devices.size();
        for (int listIndex = 0; listIndex < length; listIndex++) {
            settings.put(devices.get(listIndex),
                new HubBorderRouterSettings((String) sourceInterfaces.get(listIndex).getSelectedItem(),
                                            (String) wanTunnels.get(listIndex).getSelectedItem(),
                                            serviceProviders.get(listIndex).getText()));
        }
        return settings;
    }

    /**
     * Update the GUI components of this border router panel with specific border router settings. If the settings
     * belong to a set of devices that is not the same set of devices considered in the list passed to updateBorderRouters
     * then it will find the exact matches in the current device list and ignore the others.
     *
     * @param hubBorderRouterSettings the border router settings to apply to each separate device. Must not be null. Null
     * or empty setting values are ignored.
     */
    public void updateBorderRouterSettings(Map<DeviceInfo, HubBorderRouterSettings> hubBorderRouterSettings) {
        int length = devices.size();
        for (int listIndex = 0; listIndex < length; listIndex++) {
            DeviceInfo deviceInfo = devices.get(listIndex);
            // Settings for devices not shown here are ignored, and devices without settings keep
            // their current values.
            if (hubBorderRouterSettings.containsKey(deviceInfo)) {
                HubBorderRouterSettings singleRouterSettings = hubBorderRouterSettings.get(deviceInfo);
                String sourceInterface = singleRouterSettings.getSourceInterface();
                String wanTunnel = singleRouterSettings.getWanTunnel();
                String serviceProvider = singleRouterSettings.getServiceProvider();

                if (sourceInterface != null && !sourceInterface.isEmpty()) {
                    JComboBox<String> interfacesComboBox = sourceInterfaces.get(listIndex);
                    int interfacesCount = interfacesComboBox.getModel().getSize();
                    // If the saved name is not among the items, the current selection is kept.
                    for (int comboBoxIndex = 0; comboBoxIndex < interfacesCount; comboBoxIndex++) {
                        String currentInterface = interfacesComboBox.getItemAt(comboBoxIndex);
                        if (sourceInterface.equals(currentInterface)) {
                            interfacesComboBox.setSelectedIndex(comboBoxIndex);
                            break;
                        }
                    }
                }

                if (wanTunnel != null && !wanTunnel.isEmpty()) {
                    JComboBox<String> tunnelsComboBox = wanTunnels.get(listIndex);
                    int tunnelsCount = tunnelsComboBox.getModel().getSize();
                    for (int comboBoxIndex = 0; comboBoxIndex < tunnelsCount; comboBoxIndex++) {
                        String currentTunnel = tunnelsComboBox.getItemAt(comboBoxIndex);
                        if (wanTunnel.equals(currentTunnel)) {
                            tunnelsComboBox.setSelectedIndex(comboBoxIndex);
                            break;
                        }
                    }
                }

                if (serviceProvider != null && !serviceProvider.isEmpty()) {
                    // setText goes through the document filter. A value that does not fit 1 to 7
                    // word characters is rejected with a beep, and the old text stays.
                    serviceProviders.get(listIndex).setText(serviceProvider);
                }
            }
        }
    }

    /**
     * Restricts the Service Provider text field to 1 to 7 word characters, beeping on rejected edits.
     */
    private class ServiceProviderFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String text,
                                 AttributeSet attr)
                throws BadLocationException {
            StringBuilder sb = new StringBuilder();
            // The filter checks the full text the edit would produce. A rejected edit beeps and
            // leaves the document unchanged.
            sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
            sb.insert(offset, text);
            if (!isValidString(sb.toString())) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            fb.insertString(offset, text, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length,
                            String text, AttributeSet attr)
                throws BadLocationException {
            StringBuilder sb = new StringBuilder();
            sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
            // For "SP01" with "01" selected (offset 2, length 2), typing "x" gives "SPx", which
            // passes.
            sb.replace(offset, offset + length, text);
            if (!isValidString(sb.toString())) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            fb.replace(offset, length, text, attr);
        }

        public boolean isValidString(String text) {
            // The length 7 here must stay in step with MAX_SERVICE_PROVIDER_LENGTH. \w accepts
            // letters, digits and underscore, and matches() requires the whole text to fit.
            Pattern pattern = Pattern.compile("\\w{1,7}");
            Matcher matcher = pattern.matcher(text);
            boolean isMatch = matcher.matches();
            return isMatch;
        }
    }

    public static class StringPrefixAscendingComparator implements Comparator<String> {

        private final String startString;

        public StringPrefixAscendingComparator(String startString) {
            this.startString = startString;
        }

        /**
         * Strings with the prefix come before those without. Within each group the order is
         * String.compareTo, so "Loopback10" sorts before "Loopback2".
         */
        @Override
        public int compare(String firstString, String secondString) {
            boolean firstHasPrefix = firstString.startsWith(startString);
            boolean secondHasPrefix = secondString.startsWith(startString);
            if (firstHasPrefix) {
                if (secondHasPrefix) {
                    return firstString.compareTo(secondString);
                }
                return -1;
            } else {
                if (secondHasPrefix) {
                    return 1;
                }
            }
            return firstString.compareTo(secondString);
        }
    }
}
