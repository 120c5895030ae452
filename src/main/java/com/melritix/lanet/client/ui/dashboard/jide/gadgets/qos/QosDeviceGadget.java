/*
 * A dashboard gadget that shows one QoS chart and its legend for a chosen device, interface,
 * traffic direction and, for CLASS gadgets, a pre- or post-policy class type. A command bar holds
 * the device and interface combo boxes, a filter-dialog button and split buttons. A device or
 * interface change closes and rebuilds a QosInterfacePanel, while a button change only calls
 * updatePanel, which reads the chart type from the button texts and swaps the matching chart and
 * legend into innerPanel. The listeners share selectedDeviceSerial, selectedInterface and
 * qosInterfacePanel. startPolling makes the first selection and subscribes to data events, and
 * dispose undoes both; export and setSettings save and restore the selection by names and a
 * chart-type display name.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.action.CommandBar;
import com.jidesoft.dashboard.Gadget;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.DataController;
import com.melritix.lanet.client.ui.dashboard.jide.MainDashboard;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.DeviceGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.DeviceSettingsListener;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.qos.interfce.QosChart;
import com.melritix.lanet.client.ui.qos.interfce.QosInterfacePanel;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each selection control's listener removes itself, rebuilds or redraws, and the button texts
 * double as the state that getChartType, setTitle and export read back.
 */
public class QosDeviceGadget extends CollapsiblePaneGadget implements DataListener<QosChartDataEvent>, DeviceGadget {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ObjectWrapper<Controllers> controllers;
    /**
     * Serial of the device whose panel is shown; null until the device listener accepts a
     * selection, and reset to null whenever the device list is rebuilt.
     */
    private DeviceSerial selectedDeviceSerial;

    private CommandBar commandBar = new CommandBar();
    private final JPanel innerPanel = new JPanel();
    private final JPanel chartPanel = new JPanel();
    private final JPanel legendPanel = new JPanel();

    private final JComboBox<String> deviceComboBox = new JComboBox<>();
    private final JComboBox<String> interfaceComboBox = new JComboBox<>();
    private JideSplitButton directionButton;
    private JideSplitButton classTypeButton;

    private QosInterfacePanel qosInterfacePanel;
    /**
     * Registered with the config manager in the constructor and removed again in dispose, so the
     * two must stay paired.
     */
    private final DeviceSettingsListener deviceSettingsListener;
    private final SdfConfigManager configManager;
    /**
     * Fixed at construction; CLASS adds the class-type button, NBAR leaves classTypeButton null,
     * and every later read of that button is guarded by a CLASS check.
     */
    private final QosDeviceGadgetType qosType;

    private ActionListener deviceComboBoxActionListener;
    private ActionListener interfaceComboBoxActionListener;

    private QosLegendPanel qosLegendPanel;
    /**
     * Starts as an empty string so the first real interface name never matches it in the interface
     * listener's duplicate check.
     */
    private String selectedInterface = "";
    private JButton openFilterDialogButton = new JButton("...");
    private final MainDashboard parent;

    /**
     * Display names are cached once and compared by equals against the split-button texts, so
     * button text and these constants must come from the same enum values.
     */
    private final static String INBOUND = InterfaceDirection.INPUT.getDisplayName();
    private final static String OUTBOUND = InterfaceDirection.OUTPUT.getDisplayName();
    private final static String PRE_POLICY = QosDataType.PRE_POLICY.getDisplayName();
    private final static String POST_POLICY = QosDataType.POST_POLICY.getDisplayName();

    public enum QosDeviceGadgetType {
        NBAR, CLASS
    }

    /**
     * Builds the command bar left to right; the device combo is filled before the interface combo
     * because populateInterfaceComboBox reads selectedDeviceSerial.
     */
    public QosDeviceGadget(Gadget gadget, ClientServices services, ObjectWrapper<Controllers> controllers, QosDeviceGadgetType qosType, MainDashboard parent) {
        super(gadget, services);

        ValidationUtils.checkNull(controllers);
        this.controllers = controllers;

        // The listener gets both combo boxes and this gadget so config changes can reach them;
        // dispose removes it through the same config manager.
        this.configManager = this.services.getSdfConfigManager();
        this.deviceSettingsListener = new DeviceSettingsListener(this, deviceComboBox, interfaceComboBox);
        configManager.addSdfConfigListener(deviceSettingsListener);

        this.qosType = qosType;
        this.parent = parent;

        getContentPane().setLayout(new BorderLayout());
        innerPanel.setLayout(new BorderLayout());

        commandBar.setFloatable(false);
        commandBar.setPaintBackground(true);

        populateDeviceComboBox();
        commandBar.add(deviceComboBox);

        configureFilterDialogButton();
        commandBar.add(openFilterDialogButton);
        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.addSeparator();

        populateInterfaceComboBox();
        commandBar.add(interfaceComboBox);
        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.addSeparator();

        if (selectedDeviceSerial != null) {
            DeviceInfo deviceInfo = this.services.getSdfConfigManager().getDeviceInfo(selectedDeviceSerial);
            String deviceName = "";
            if (deviceInfo != null) {
                deviceName = deviceInfo.getHostName();
            }
            String interfaceName = interfaceComboBox.getItemAt(0).toString();
            if (interfaceName.equals("No interfaces found.")) {
                LOGGER.warn("Device has no interfaces: " + selectedDeviceSerial);
            } else {
                qosInterfacePanel = new QosInterfacePanel(services, controllers, selectedDeviceSerial, deviceName, interfaceName, false, false);
            }
        }

        // The direction button is added for both gadget types since every chart type needs a
        // direction.
        directionButton = createDirectionButton();
        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.add(directionButton);

        // Only CLASS gadgets get the pre/post-policy button; NBAR chart types have no class
        // dimension.
        if (this.qosType.equals(QosDeviceGadgetType.CLASS)) {
            commandBar.add(Box.createHorizontalStrut(4));
            commandBar.addSeparator();

            classTypeButton = createClassTypeButton();
            commandBar.add(Box.createHorizontalStrut(4));
            commandBar.add(classTypeButton);
        }

        commandBar.add(Box.createHorizontalStrut(4));
        // The expansion keeps the command bar from overflowing when the gadget is narrow.
        commandBar.addExpansion();

        // The bar sits at NORTH; updatePanel later fills CENTER with the chart and EAST with the
        // legend.
        innerPanel.add(commandBar, BorderLayout.NORTH);
        add(innerPanel);

        if (selectedDeviceSerial != null) {
            updatePanel();
        }
    }

    /**
     * The button lists the devices now in the combo box and opens the filter dialog over the
     * dashboard frame, handing it the combo box as well.
     */
    private void configureFilterDialogButton() {
        openFilterDialogButton.setOpaque(false);
        openFilterDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<HistoricalDeviceInfo2> devices = FilterDeviceDialog.extractDevicesFromComboBox(deviceComboBox, services);
                FilterDeviceDialog.showDialog(parent.getDashboardFrame(), true, devices, deviceComboBox, null, services);
            }
        });
    }

    @Override
    public void populateDeviceComboBox() {
        // Only devices the user may view are listed, and a serial without DeviceInfo is dropped,
        // so the combo can hold fewer names than there are serials.
        List<DeviceSerial> serials = new ArrayList<>();
        serials.addAll(UserDeviceUtils.getViewableDeviceSerials(services));
        List<String> deviceNames = new ArrayList<>();
        for (DeviceSerial serial : serials) {
            DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(serial);
            if (deviceInfo != null) {
                deviceNames.add(deviceInfo.getHostName());
            }
        }

        // All old listeners come off before items change, because removeAllItems and addItem would
        // otherwise fire the previous listener mid-rebuild.
        for (ActionListener l : deviceComboBox.getActionListeners()) {
            deviceComboBox.removeActionListener(l);
        }

        deviceComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        // An empty list leaves the single sentinel entry that hasNoDevices checks for, and no
        // listener is attached in that case.
        if (deviceNames.isEmpty()) {
            deviceComboBox.removeAllItems();
            deviceComboBox.addItem("No devices found.");
            deviceComboBox.setSelectedIndex(0);
        } else {
            // Case-insensitive order, so for example "beta" and "Alpha" end up as "Alpha", "beta".
            Collections.sort(deviceNames, new Comparator<String>() {
                @Override
                public int compare(String name1, String name2) {
                    return name1.compareToIgnoreCase(name2);
                }
            });
            // Clearing the serial lets the next selection of any entry, even the same device, pass
            // the equality check below and rebuild the panel.
            selectedDeviceSerial = null;
            deviceComboBox.removeAllItems();
            for (String device : deviceNames) {
                deviceComboBox.addItem(device);
            }

            // The listener is attached only after the items are added, so filling the combo
            // selects the first entry without triggering a rebuild.
            deviceComboBoxActionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (hasNoDevices()) {
                        LOGGER.warn("There are no devices in the system.");
                        return;
                    }

                    String device = deviceComboBox.getSelectedItem().toString();

                    // The combo holds host names only, so the serial is looked up again by name;
                    // an unknown name leaves the current panel untouched.
                    DeviceSerial deviceSerial = GadgetUtils.getDeviceSerial(services, device);
                    if (deviceSerial == null) {
                        LOGGER.warn("Device does not exist: " + device);
                        return;
                    }

                    // Repeated events for the already shown device are ignored, which keeps the
                    // panel and its data stream from being rebuilt needlessly.
                    if (deviceSerial.equals(selectedDeviceSerial)) {
                        return;
                    }

                    // The serial is stored before the settings check, so a device whose settings
                    // fail to load still becomes the selected one without a new panel.
                    selectedDeviceSerial = deviceSerial;
                    DeviceSettings settings = configManager.getDeviceSettings(selectedDeviceSerial);
                    if (settings == null) {
                        LOGGER.warn("Unable to load settings for device: " + selectedDeviceSerial);
                        return;
                    }

                    // Refilling the interfaces does not fire the interface listener because that
                    // method detaches it first and re-attaches it afterwards.
                    populateInterfaceComboBox();

                    if (qosInterfacePanel != null) {
                        qosInterfacePanel.close();
                    }

                    // The first interface in sorted order is shown; recording it in
                    // selectedInterface makes a later event for the same name a no-op.
                    String interfaceName = interfaceComboBox.getItemAt(0).toString();
                    if (interfaceName.equals("No interfaces found.")) {
                        device = device + " [" + selectedDeviceSerial.getSerialString() + "]";
                        LOGGER.warn("Device has no interfaces: " + device);
                        return;
                    }

                    selectedInterface = interfaceName;
                    qosInterfacePanel = new QosInterfacePanel(services, controllers, selectedDeviceSerial, device, interfaceName, true, false);
                    // Focus goes back to the device combo after the rebuild.
                    deviceComboBox.requestFocusInWindow();

                    updatePanel();
                }
            };
            deviceComboBox.addActionListener(deviceComboBoxActionListener);
        }
    }

    @Override
    public void populateInterfaceComboBox() {
        // Interfaces come from the device's selected interface names, copied before sorting so the
        // settings list itself is not reordered; plain string order is case-sensitive.
        List<String> interfaces;
        if (selectedDeviceSerial == null) {
            interfaces = new ArrayList<>();
        } else {
            DeviceSettings settings = services.getSdfConfigManager().getDeviceSettings(selectedDeviceSerial);
            if (settings == null) {
                LOGGER.warn("Unable to load settings for device: " + selectedDeviceSerial);
                interfaces = new ArrayList<>();
            } else {
                interfaces = new ArrayList<>(settings.getSelectedInterfaceNames());
                Collections.sort(interfaces);
            }
        }

        for (ActionListener l : interfaceComboBox.getActionListeners()) {
            interfaceComboBox.removeActionListener(l);
        }

        interfaceComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        // The "No interfaces found." sentinel is what the constructor and the device listener
        // compare against to skip building a panel.
        if (interfaces.isEmpty()) {
            interfaceComboBox.removeAllItems();
            interfaceComboBox.addItem("No interfaces found.");
            interfaceComboBox.setSelectedIndex(0);
        } else {
            interfaceComboBox.removeAllItems();
            for (String interfaceName : interfaces) {
                interfaceComboBox.addItem(interfaceName);
            }

            interfaceComboBoxActionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // A gadget with only the device sentinel has nothing to chart, so selections
                    // are ignored.
                    if (hasNoDevices()) {
                        LOGGER.warn("There are no devices in the system.");
                        return;
                    }

                    String interfaze = interfaceComboBox.getSelectedItem().toString();

                    if (interfaze.equals(selectedInterface)) {
                        return;
                    }

                    selectedInterface = interfaze;
                    // The host name is fetched from DeviceInfo rather than the device combo,
                    // falling back to an empty string when no info exists.
                    DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(selectedDeviceSerial);
                    String deviceName = "";
                    if (deviceInfo != null) {
                        deviceName = deviceInfo.getHostName();
                    }

                    // The old panel is closed before a new one replaces it, so only one panel per
                    // gadget holds a data stream.
                    qosInterfacePanel.close();
                    qosInterfacePanel = new QosInterfacePanel(services, controllers, selectedDeviceSerial, deviceName, interfaze, true, false);

                    updatePanel();
                }
            };
            interfaceComboBox.addActionListener(interfaceComboBoxActionListener);
        }
    }

    /**
     * The split button's own text is the selected direction; it starts at the first entry,
     * INBOUND, and each menu action just rewrites it and redraws.
     */
    private JideSplitButton createDirectionButton() {
        final JideSplitButton directionButton; // Needs to be final for inner class

        List<String> directions = new ArrayList<>(2);
        directions.add(INBOUND);
        directions.add(OUTBOUND);

        directionButton = new JideSplitButton(directions.get(0));
        directionButton.setAlwaysDropdown(true);

        for (int i = 0; i < directions.size(); i++) {

            final String direction = directions.get(i); // Needs to be final for inner class
            directionButton.add(new AbstractAction(direction) {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (hasNoDevices()) {
                        LOGGER.warn("There are no devices in the system.");
                        return;
                    }

                    // Choosing the direction already shown does nothing, avoiding a redundant
                    // redraw.
                    if (directionButton.getText().equals(direction)) {
                        return;
                    }

                    directionButton.setText(direction);
                    updatePanel();
                }
            });
        }

        directionButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        return directionButton;
    }

    /**
     * Same pattern as the direction button, with PRE_POLICY as the starting text.
     */
    private JideSplitButton createClassTypeButton() {
        final JideSplitButton classTypeButton; // Needs to be final for inner class

        List<String> classTypes = new ArrayList<>();
        classTypes.add(PRE_POLICY);
        classTypes.add(POST_POLICY);

        classTypeButton = new JideSplitButton(classTypes.get(0));
        classTypeButton.setAlwaysDropdown(true);

        for (int i = 0; i < classTypes.size(); i++) {

            final String classType = classTypes.get(i); // Needs to be final for inner class
            classTypeButton.add(new AbstractAction(classType) {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (hasNoDevices()) {
                        LOGGER.warn("There are no devices in the system.");
                        return;
                    }

                    // Reselecting the current class type is ignored, as with the direction button.
                    if (classTypeButton.getText().equals(classType)) {
                        return;
                    }

                    classTypeButton.setText(classType);
                    updatePanel();
                }
            });
        }

        classTypeButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        return classTypeButton;
    }

    /**
     * True only when the combo holds exactly one item equal to the sentinel text set by
     * populateDeviceComboBox.
     */
    private boolean hasNoDevices() {
        return ((deviceComboBox.getItemCount() == 1) && (deviceComboBox.getItemAt(0).equals("No devices found.")));
    }

    /**
     * chartPanel is one reused instance, so updatePanel clears it before each call; the label
     * shows the chart's data-type description, indented by four spaces.
     */
    private JComponent createChartContainer(QosChart chart) {
        // Set up the chart panel
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(chart, BorderLayout.CENTER);
        chartPanel.setBackground(Color.WHITE);

        // Set the label
        JLabel label = new JLabel("    " + chart.getChartType().getDataType().getDescription());
        label.setPreferredSize(new Dimension(500, 25));
        label.setMinimumSize(new Dimension(500, 25));
        chartPanel.add(label, BorderLayout.NORTH);

        return chartPanel;
    }

    /**
     * Delegates to the current panel, which is set only once a device with interfaces has been
     * selected.
     */
    public DataController<?, ?, ?> getQosChartController() {
        return qosInterfacePanel.getQoSChartController();
    }

    /**
     * Maps gadget type and button texts to a chart type; for example a CLASS gadget whose buttons
     * read OUTBOUND and POST_POLICY yields OUT_POST_POLICY, while NBAR ignores the class button
     * entirely.
     */
    private QosChartType getChartType() {
        QosChartType chartType = null;

        if (qosType.equals(QosDeviceGadgetType.NBAR)) {
            if (INBOUND.equals(directionButton.getText())) {
                chartType = QosChartType.IN_NBAR;
            } else if (OUTBOUND.equals(directionButton.getText())) {
                chartType = QosChartType.OUT_NBAR;
            }
        } else if (qosType.equals(QosDeviceGadgetType.CLASS)) {
            if (INBOUND.equals(directionButton.getText())) {
                if (PRE_POLICY.equals(classTypeButton.getText())) {
                    chartType = QosChartType.IN_PRE_POLICY;
                } else if (POST_POLICY.equals(classTypeButton.getText())) {
                    chartType = QosChartType.IN_POST_POLICY;
                }
            } else if (OUTBOUND.equals(directionButton.getText())) {
                if (PRE_POLICY.equals(classTypeButton.getText())) {
                    chartType = QosChartType.OUT_PRE_POLICY;
                } else if (POST_POLICY.equals(classTypeButton.getText())) {
                    chartType = QosChartType.OUT_POST_POLICY;
                }
            }
        }

        // Any text that matches none of the constants ends in an exception rather than a null
        // lookup in the chart maps.
        if (chartType == null) {
            throw new IllegalArgumentException("chartType is null");
        }

        return chartType;
    }

    @Override
    public void setTitle() {
        String title = deviceComboBox.getSelectedItem().toString() + " - ";
        title = title + interfaceComboBox.getSelectedItem().toString();
        title = title + " (" + directionButton.getText() + ") ";
        if (qosType.equals(QosDeviceGadgetType.CLASS)) {
            title = title + " - " + classTypeButton.getText();
        }

        setTitle(title);
    }

    /**
     * Swaps in the chart and legend for the current selection. Does nothing while there is no
     * qosInterfacePanel; its chart and legend maps must hold the type getChartType returns.
     */
    private void updatePanel() {
        if (qosInterfacePanel == null) {
            return;
        }
        // The same chartPanel and legendPanel instances are re-added below, so emptying them first
        // is what stops old charts and legends from stacking up.
        chartPanel.removeAll();
        legendPanel.removeAll();

        QosChartType chartType = getChartType();

        QosChart chart = qosInterfacePanel.getQosChartsPanel().getQosCharts().get(chartType);
        innerPanel.add(createChartContainer(chart), BorderLayout.CENTER);

        qosLegendPanel = qosInterfacePanel.getQosChartsPanel().getQosLegends().get(chartType);
        // The legend is restyled to blend with the white chart: totals and footer go white, the
        // title is removed and the options menu is hidden.
        qosLegendPanel.getScrollPane().setTotalLabelBackgroundColor(Color.WHITE);
        qosLegendPanel.getScrollPane().setFooterTableBackgroundColor(Color.WHITE);
        qosLegendPanel.removeTitleLabel();
        qosLegendPanel.getOptionsMenu().setOpaque(false);
        qosLegendPanel.getOptionsMenu().setVisible(false);
        qosLegendPanel.setBackground(Color.WHITE);
        // Fixed preferred sizes in pixels keep the legend at 300x300 and the whole gadget at
        // 775x335.
        qosLegendPanel.setPreferredSize(new Dimension(300, 300));
        legendPanel.add(qosLegendPanel);
        legendPanel.setBackground(Color.WHITE);

        innerPanel.add(legendPanel, BorderLayout.EAST);
        innerPanel.setPreferredSize(new Dimension(775, 335));

        setTitle();

        // Components were swapped after layout, so the container is invalidated and laid out again
        // to show them.
        invalidate();
        validate();
    }

    @Override
    public PropNode export(PropNode parentNode, int childNodeId) {
        PropNode gadgetNode = super.export(parentNode, childNodeId);
        gadgetNode.putString("gadgetName", "QosDeviceGadget");
        // The count checks avoid calling toString on a null selection when a combo is empty.
        if (deviceComboBox.getItemCount() > 0) {
            gadgetNode.putString("deviceName", deviceComboBox.getSelectedItem().toString());
        }
        if (interfaceComboBox.getItemCount() > 0) {
            gadgetNode.putString("interfaceName", interfaceComboBox.getSelectedItem().toString());
        }
        gadgetNode.putString("chartType", getChartType().getDisplayName());
        return gadgetNode;
    }

    @Override
    public void dataFired(QosChartDataEvent event) {
        setUpdateMessage();
    }

    @Override
    public String getGadgetName() {
        return "QosDeviceGadget";
    }

    @Override
    public void startPolling() {
        // There are devices and no current device selected (first load)
        if ((selectedDeviceSerial == null) && !hasNoDevices()) {
            // JComboBox fires its action listeners even when the first entry is already selected,
            // so this runs the device listener and builds the first panel.
            deviceComboBox.setSelectedIndex(0);
        }

        // Both checks are needed because the device listener can accept a serial yet return before
        // creating a panel; the listener added here is removed again in dispose.
        if (selectedDeviceSerial != null && qosInterfacePanel != null) {
            qosInterfacePanel.startDataStream();
            qosInterfacePanel.getQoSChartController().addListener(this);
        }
    }

    @Override
    public void dispose() {
        // The chart listener is removed before the panel is closed, and the field is cleared so
        // later calls see that no panel exists.
        if (qosInterfacePanel != null) {
            qosInterfacePanel.getQoSChartController().removeListener(this);
            qosInterfacePanel.close();
            qosInterfacePanel = null;
        }

        // Removes the config listener registered in the constructor so config changes no longer
        // reach a disposed gadget.
        services.getSdfConfigManager().removeSdfConfigListener(deviceSettingsListener);

        commandBar = null;
        removeAll();
    }

    @Override
    public void setSettings(String deviceName, String interfaceName, String chartTypeDisplayName) {
        // A device name that is no longer in the combo leaves the current selection as it is.
        for (int index = 0; index < deviceComboBox.getItemCount(); index++) {
            if (deviceComboBox.getItemAt(index).equals(deviceName)) {
                deviceComboBox.setSelectedIndex(index);
                break;
            }
        }

        if (interfaceComboBox.getItemCount() > 0) {
            // Setting the item fires the interface listener, which rebuilds the panel only when
            // the name differs from selectedInterface.
            interfaceComboBox.setSelectedItem(interfaceName);
        }

        QosChartType chartType = QosChartType.getEnumForDisplayName(chartTypeDisplayName);
        // The NBAR cases set only the direction; the policy cases also set the class-type button,
        // which exists only on CLASS gadgets.
        switch (chartType) {
        case IN_NBAR:
            directionButton.setText(INBOUND);
            break;
        case OUT_NBAR:
            directionButton.setText(OUTBOUND);
            break;
        case IN_PRE_POLICY:
            directionButton.setText(INBOUND);
            classTypeButton.setText(PRE_POLICY);
            break;
        case IN_POST_POLICY:
            directionButton.setText(INBOUND);
            classTypeButton.setText(POST_POLICY);
            break;
        case OUT_PRE_POLICY:
            directionButton.setText(OUTBOUND);
            classTypeButton.setText(PRE_POLICY);
            break;
        case OUT_POST_POLICY:
            directionButton.setText(OUTBOUND);
            classTypeButton.setText(POST_POLICY);
            break;
        default:
            throw new IllegalArgumentException("Unsupport chart type.");
        }

        // The title is set directly because updatePanel returns early, without retitling, when no
        // panel exists.
        setTitle();
        updatePanel();
    }
}
