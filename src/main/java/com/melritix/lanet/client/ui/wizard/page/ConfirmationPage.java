/*
 * Shows the last page of the device wizard: a summary of the device's polling settings and the
 * NBAR and NetFlow state of each selected interface. createWizardContent builds the two tables and
 * their panels. A page listener then reacts to event 3199 by copying flags from the single
 * DeviceModel into this page's fields, and, when the NEXT button fired it, by loading both table
 * models and choosing between a plain interface list and the interface table. On event 3200 the
 * listener writes the finished state back to the models. The cell renderers and
 * DeviceSettingTableModel read the cached fields and the license flags fixed in the constructor,
 * so createWizardContent must run before any page event reaches the listener.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Confirmation page that only displays results. Its single write to the model is the
 * SET_TEMPLATE_WIZARD flag set in updateModel, plus the finished flags set by the page listener.
 */
public class ConfirmationPage extends AbstractDeviceModelPage {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Passed to the superclass as the page title; in add-configure mode the constructor also calls
     * setName with a different label.
     */
    static final String PAGE_TITLE = "Device Updated";
    private DeviceSettingTableModel deviceTableModel;
    private InterfaceSettingTableModel interfaceTableModel;
    private JList interfaceList;
    private JCheckBox templateCheckBox;
    /**
     * These three panel initializers are replaced when createWizardContent runs, so the listener's
     * remove and add calls act on the panels built there.
     */
    private JPanel tablePanel = new JPanel(new GridLayout(2, 1, 0, 10));
    private JPanel interfaceTablePanel = new JPanel(new BorderLayout(0, 5));
    private JPanel interfacePanel = new JPanel(new BorderLayout(0, 5));
    /**
     * The fields below are cached copies of device state, refreshed on every event 3199 and read
     * later by the cell renderers and table models. They keep their previous values until the next
     * refresh.
     */
    private boolean manualConfig = false;
    private boolean cefEnabled = false;
    private boolean cefSupported = false;
    private boolean nbarCapable = false;
    private boolean netflowTopTalkersSupported = false;
    private boolean netflowCollectorSupported = false;
    private boolean mediatraceSupported = false;
    private boolean mediatraceEnabled = false;
    private boolean netflowEnabled = false;
    private boolean qosEnabled = false;
    private boolean ipslaEnabled = false;
    private boolean routingEnabled = false;
    /**
     * Treated as milliseconds by the column-1 renderer, so this default would read "3 seconds".
     */
    private long pollInterval = 3000;
    private NetflowPollingType pollType = NetflowPollingType.NONE;
    private final ClientServices clientServices;
    /**
     * The four license flags are read once in the constructor, so a license change while the page
     * is alive is not reflected in the tables.
     */
    private final boolean qosLicenseSupport ;
    private final boolean netflowLicenseSupport;
    private final boolean ipslaLicenseSupport;
    private final boolean routingLicenseSupport;


    public ConfirmationPage(DiscoveryModel discoveryModel, ClientServices clientServices) {
        super(PAGE_TITLE, "You have configured this device successfully with the following settings (You may want to save the current configuration to the device's startup config, so your settings will not be lost when the device is restarted): ", discoveryModel);
        if (discoveryModel.isAddConfigureMode()) {
            super.setName("Device Added");
        }
        this.clientServices = clientServices;
        qosLicenseSupport = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
        netflowLicenseSupport =clientServices.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
        ipslaLicenseSupport = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isIpSlaEnabled();
        routingLicenseSupport = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isRoutingEnabled();
        // Add the page listener to perform data refreshes on the table
        addPageListener(new PageListener() {
            public void pageEventFired(PageEvent pageEvent) {
                // The event source is cast to Component, so a source of any other type would throw
                // ClassCastException before the switch runs.
                Component source = (Component) pageEvent.getSource();
                String sourceName = (source != null)? source.getName() : null;
                // The page always works on the discovery model's single device; every branch below
                // dereferences it.
                DeviceModel deviceModel = ConfirmationPage.this.discoveryModel.getSingleDevice();
                switch (pageEvent.getID()) {
                    case 3199:
                        initialFocus();

                        callUpdateForm();

                        // Add Config Settings
                        boolean isMonitorOnly=true;
                        // A device that is still being configured is never treated as
                        // monitor-only. Otherwise the flag comes from the device settings.
                        if(!deviceModel.isConfiguring()){
                            isMonitorOnly = deviceModel.getDeviceSettingsModel().isMonitorOnly();
                        }else{
                            isMonitorOnly = false;
                        }

                        LOGGER.debug("isMonitorOnly: {}", isMonitorOnly);
                        manualConfig = deviceModel.getConfigProperties().getSettingsFlag(ConfigProperties.ConfigSettingsFlag.MANUAL_CONFIG);
                        cefEnabled = deviceModel.getConfigProperties().getQosProperties().isEnableCef();
                        // cefSupported is set to true here, so the NBAR column's rendering depends
                        // only on the QoS license, NBAR capability and cefEnabled.
                        cefSupported = true;
                        nbarCapable = deviceModel.getDeviceInfoModel().isNbarCapable();
                        ipslaEnabled = deviceModel.getDeviceSettingsModel().isEnableIpslaPoll();
                        qosEnabled = deviceModel.getDeviceSettingsModel().isEnableQosPoll();
                        routingEnabled=deviceModel.getDeviceSettingsModel().isEnableRoutingPoll();
                        netflowTopTalkersSupported = deviceModel.getDeviceInfoModel().isNetflowTopNCapable();
                        netflowCollectorSupported = deviceModel.getDeviceInfoModel().isNetflowCollectorCapable();
                        mediatraceSupported = deviceModel.getDeviceInfoModel().isMediatraceCapable();
                        mediatraceEnabled = deviceModel.getConfigProperties().getNetflowProperties().isMediatraceEnabled();
                        netflowEnabled =  deviceModel.getDeviceSettingsModel().isEnableNetflowPoll();
                        pollType = deviceModel.getDeviceSettingsModel().getNetflowPollingType();
                        pollInterval = deviceModel.getDeviceSettingsModel().getPollInterval();

                        // The fields above refresh on every event 3199, but the tables and the
                        // interface panel are only reloaded when the NEXT button caused the event.
                        // Arriving by any other source leaves the previously loaded rows on
                        // screen.
                        if (source != null && sourceName != null && sourceName.equals("NEXT")) {
                            deviceTableModel.setSettings(manualConfig, cefEnabled, cefSupported, pollType, pollInterval, netflowEnabled,
                                    ipslaEnabled, qosEnabled, routingEnabled, isMonitorOnly, mediatraceSupported, mediatraceEnabled);
                            Set<String> tempSelectedInterfaces = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
                            // Copied into a list so the interface table gets a stable row order,
                            // namely the iteration order of the returned set.
                            List<String> selectedInterfaces = new ArrayList<String>(tempSelectedInterfaces);
                            ConfigProperties configProp = deviceModel.getConfigProperties();
                            QosProperties qosProp = configProp.getQosProperties();
                            configProp.getNetflowProperties();

                            // The second grid row holds exactly one of the two interface views.
                            // Container.remove ignores a component that is not a child, so
                            // removing the other view and then adding this one works whichever
                            // view was shown before.
                            if(isMonitorOnly){
                                 tablePanel.remove(interfaceTablePanel);
                                 tablePanel.add(interfacePanel);
                                 interfaceList.setListData(selectedInterfaces.toArray());
                            }else{
                                tablePanel.remove(interfacePanel);
                                tablePanel.add(interfaceTablePanel);
                                // The NBAR and NetFlow name lists only feed the membership test in
                                // setInterfaces, so their order does not affect the table.
                                List<String> nbarEnabledInterfaces = qosProp.getNbarEnabledInterfaces();
                                List<String> netflowEnabledInterfaces = getNetflowEnabledInterfaces();
                                interfaceTableModel.setInterfaces(selectedInterfaces, nbarEnabledInterfaces, netflowEnabledInterfaces);
                            }
                            // Revalidates after the child swap; without this the grid keeps the
                            // old layout until something else triggers one.
                            tablePanel.validate();
                        }
                        break;
                    case 3200:
                        // Update the finished state depending on the button that closes the page
                        if (source != null) {
                            if ((sourceName != null) && (sourceName.equals("BACK"))) {
                                // clear the successful-enable flags of the configs
                                ConfigProperties configProps = deviceModel.getConfigProperties();
                                // The with* methods return new objects, so the cleared NBAR and
                                // NetFlow success flags only take effect through the
                                // setConfigProperties call below.
                                configProps = configProps.withQosProperties(configProps.getQosProperties().withEnableNbarSuccessful(false));
                                configProps = configProps.withNetflowProperties(configProps.getNetflowProperties().withNetFlowEnableSuccesful(false));
                                deviceModel.setConfigProperties(configProps);

                                // Finished is kept in two places, the device properties and the
                                // discovery model state, and both are updated together here and in
                                // the FINISH branch.
                                deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsFinished(false));
                                discoveryModel.getDiscoveryModelState().setFinished(false);
                            }
                            if ((sourceName != null) && (sourceName.equals("FINISH"))) {
                                deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsFinished(true));
                                discoveryModel.getDiscoveryModelState().setFinished(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /**
     * Chooses which configured interface list counts as NetFlow-enabled. When useTnfOnly is true
     * it returns the NetFlow properties' own enabled-interface list; otherwise it returns the
     * monitored interfaces of the flexible NetFlow properties.
     */
    private List<String> getNetflowEnabledInterfaces() {
        ConfigProperties configProps = discoveryModel.getSingleDevice().getConfigProperties();
        NetflowProperties netflowProps = configProps.getNetflowProperties();
        FlexibleNetflowProperties fnfProps = netflowProps.getFlexibleNetflowProperties();
        boolean useTnfOnly = netflowProps.useTnfOnly();
        if (useTnfOnly) {
            return netflowProps.getNetFlowEnabledInterfaces();
        } else {
            return fnfProps.getMonitoredInterfaces();
        }
    }

    /**
     * Builds the page layout and creates both table models. The page listener dereferences
     * deviceTableModel and interfaceTableModel, so this must run first.
     */
    public JComponent createWizardContent() {
        // Device Settings
        JLabel deviceLabel = new JLabel("Device Settings");
        deviceTableModel = new DeviceSettingTableModel();
        JideTable deviceSettingTable = new JideTable(deviceTableModel);
        // Column 1 holds either a Long poll interval or a String. A Long is split into days,
        // hours, minutes, seconds and milliseconds, and only the non-zero parts are printed, each
        // pluralised when greater than one. For example, 3723500 gives millis 500, then seconds 3,
        // minutes 2, hours 1, days 0, which prints "1 hour 2 minutes 3 seconds 500 milliseconds".
        // A value of zero or less leaves the label empty.
        deviceSettingTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // A fresh centered JLabel is returned on every call instead of the inherited
                // renderer, so selection and focus colors are not applied; row selection is turned
                // off for this table anyway.
                JLabel label = new JLabel();
                label.setHorizontalAlignment(SwingConstants.CENTER);
                if (value instanceof Long) {
                    long time = (Long) value;
                    if (time > 0) {
                        long millis = time % 1000;
                        time /= 1000;
                        long seconds = time % 60;
                        time /= 60;
                        long minutes = time % 60;
                        time /= 60;
                        long hours = time % 24;
                        time /= 24;
                        long days = time;
                        StringBuffer buf = new StringBuffer();
                        if (days > 0) {
                            buf.append(days).append(" day");
                            if (days > 1) {
                                buf.append("s");
                            }
                        }
                        if (hours > 0) {
                            if (buf.length() > 0) {
                                buf.append(" ");
                            }
                            buf.append(hours).append(" hour");
                            if (hours > 1) {
                                buf.append("s");
                            }
                        }
                        if (minutes > 0) {
                            if (buf.length() > 0) {
                                buf.append(" ");
                            }
                            buf.append(minutes).append(" minute");
                            if (minutes > 1) {
                                buf.append("s");
                            }
                        }
                        if (seconds > 0) {
                            if (buf.length() > 0) {
                                buf.append(" ");
                            }
                            buf.append(seconds).append(" second");
                            if (seconds > 1) {
                                buf.append("s");
                            }
                        }
                        if (millis > 0) {
                            if (buf.length() > 0) {
                                buf.append(" ");
                            }
                            buf.append(millis).append(" millisecond");
                            if (millis > 1) {
                                buf.append("s");
                            }
                        }
                        label.setText(buf.toString());
                    }
                } else {
                    label.setText(value.toString());
                }
                return label;
            }
        });

        deviceSettingTable.getColumnModel().getColumn(0).setMinWidth(55);
        deviceSettingTable.getColumnModel().getColumn(1).setMinWidth(70);
        deviceSettingTable.getTableHeader().setReorderingAllowed(false);
        deviceSettingTable.setShowGrid(false);
        deviceSettingTable.setRowSelectionAllowed(false);
        deviceSettingTable.setColumnAutoResizable(true);
        // Column widths are fitted once here, to the initial seven setting labels, before any data
        // is loaded.
        TableUtils.autoResizeAllColumns(deviceSettingTable);

        JScrollPane scroll1 = new JScrollPane(deviceSettingTable);
        scroll1.getViewport().setBackground(deviceSettingTable.getBackground());

        JPanel deviceTablePanel = new JPanel(new BorderLayout(0, 5));
        deviceTablePanel.add(deviceLabel, BorderLayout.NORTH);
        deviceTablePanel.add(scroll1, BorderLayout.CENTER);
        // Two rows with a 10-pixel gap: the device table on top and one interface view below.
        tablePanel = new JPanel(new GridLayout(2, 1, 0, 10));
        tablePanel.add(deviceTablePanel);

        // Only builds interfacePanel and its list and stores them in fields. The panel is not
        // added here; the listener adds it when the device is monitor-only, and until then the
        // second row shows the interface settings table.
        createInterfacePanel();
        tablePanel.add(createInterfaceSettingsTable());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(tablePanel, BorderLayout.CENTER);
        setInitialFocusComponent(deviceTablePanel);

        // Create the checkbox for the templates
        templateCheckBox = new JCheckBox("Start Templates and Shaping Wizard");
        // Each toggle immediately writes the checkbox state into the device's config properties
        // through updateModel.
        templateCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                updateModel();
            }
        });

        return panel;
    }
    /**
     * Creates the interface list used in monitor-only mode. The listener fills it with setListData
     * from the selected interface names.
     */
    private JComponent createInterfacePanel(){
        JLabel interfaceLabel = new JLabel("Interfaces");
        interfaceList = new JList();
        interfacePanel = new JPanel(new BorderLayout(0,5));
        interfacePanel.add(interfaceLabel, BorderLayout.NORTH);
        interfacePanel.add(new JScrollPane(interfaceList), BorderLayout.CENTER);

        return interfacePanel;
    }

        /**
         * Creates the three-column interface table (name, NBAR, NetFlow) and stores both its model
         * and its panel in fields for the listener to use.
         */
        private JComponent createInterfaceSettingsTable() {
            // Interface Settings
            JLabel interfaceLabel = new JLabel("Interface Settings");
            interfaceTableModel = new InterfaceSettingTableModel();
            JideTable interfaceSettingTable = new JideTable(interfaceTableModel);
            interfaceSettingTable.getColumnModel().getColumn(0).setMinWidth(70);

            TableColumn nbarColumn = interfaceSettingTable.getColumnModel().getColumn(1);
            nbarColumn.setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // The NBAR icon is shown only when the QoS license, NBAR capability, CEF
                    // support and CEF enablement all hold; otherwise a centered "N/A" label
                    // replaces the icon from the model.
                    if(qosLicenseSupport && nbarCapable && cefSupported && cefEnabled ) {

                        // Delegates to the table's Icon renderer, so the icon that getValueAt
                        // returns is drawn as an image.
                        return table.getDefaultRenderer(Icon.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    } else {
                        return new JLabel("N/A", SwingConstants.CENTER);
                    }
                }

            });

            nbarColumn.setMinWidth(45);

            TableColumn netflowColumn = interfaceSettingTable.getColumnModel().getColumn(2);
            netflowColumn.setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // The NetFlow icon is shown only with a NetFlow license, at least one of the
                    // top-talkers or collector capabilities, and a polling type other than NONE.
                    if(netflowLicenseSupport && (netflowTopTalkersSupported || netflowCollectorSupported) && pollType != NetflowPollingType.NONE) {
                        return table.getDefaultRenderer(Icon.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    } else {
                        return new JLabel("N/A", SwingConstants.CENTER);
                    }

                }
            });
            netflowColumn.setMinWidth(60);
            interfaceSettingTable.getTableHeader().setReorderingAllowed(false);
            interfaceSettingTable.setShowGrid(false);
            interfaceSettingTable.setRowSelectionAllowed(false);
            interfaceSettingTable.setColumnAutoResizable(true);
            TableUtils.autoResizeAllColumns(interfaceSettingTable);

            JScrollPane scroll2 = new JScrollPane(interfaceSettingTable);
            scroll2.getViewport().setBackground(interfaceSettingTable.getBackground());

            interfaceTablePanel = new JPanel(new BorderLayout(0, 5));
            interfaceTablePanel.add(interfaceLabel, BorderLayout.NORTH);
            interfaceTablePanel.add(scroll2, BorderLayout.CENTER);

            return interfaceTablePanel;
        }

    @Override
    public void setupWizardButtons() {
        // The names passed here are the same strings the page listener compares against the event
        // source's name to choose its BACK and FINISH handling.
        fireButtonEvent(3302, "BACK");
        fireButtonEvent(3301, "CANCEL");
        fireButtonEvent(3307, "FINISH");
    }

    /**
     * Stores the template checkbox state as the SET_TEMPLATE_WIZARD settings flag.
     * withSettingsFlag yields a new ConfigProperties object, so it has to be set back on the
     * device.
     */
    @Override
    public void updateModel() {
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        deviceModel.setConfigProperties(deviceModel.getConfigProperties()
                .withSettingsFlag(ConfigProperties.ConfigSettingsFlag.SET_TEMPLATE_WIZARD, templateCheckBox.isSelected()));
    }



    @Override
    public void showHelp() {
        // Opens the help topic registered under this key.
        SdfHelpUtil.getInstance().showHelp("Login_Screen");
    }

    /**
     * Two-column model of setting names and their values. The initial seven labels are used only
     * until setSettings replaces them.
     */
    private class DeviceSettingTableModel extends AbstractTableModel {
        List<String> settings = Arrays.asList("Polling Rate", "NetFlow Monitoring", "NetFlow Polling", "Routing Polling", "Qos Polling", "IP SLA Polling", "CEF");
        boolean manualConfigure;
        boolean isEnableCef, deviceSupportsCef, netflowEnabled, ipslaEnabled, qosEnabled, routingEnabled, monitorOnly,
                mediatraceCapable,  mediatraceEnabled;
        NetflowPollingType netflowPollingType;
        long pollInterval;

        /**
         * Copies all values first and then rebuilds the label list, so row count and values change
         * together before listeners are notified.
         */
        public void setSettings(boolean manualConfigure, boolean isEnableCef, boolean isDeviceSupportsCef, NetflowPollingType netflowPollingType,
                                long pollInterval, boolean netflowEnabled, boolean ipslaEnabled, boolean qosEnabled, boolean routingEnabled, boolean monitorOnly,
                                boolean mediatraceCapable, boolean mediatraceEnabled) {
            this.manualConfigure = manualConfigure;
            this.isEnableCef = isEnableCef;
            this.netflowPollingType = netflowPollingType;
            this.pollInterval = pollInterval;
            this.deviceSupportsCef = isDeviceSupportsCef;
            this.netflowEnabled= netflowEnabled;
            this.ipslaEnabled=ipslaEnabled;
            this.qosEnabled=qosEnabled;
            this.routingEnabled=routingEnabled;
            this.monitorOnly=monitorOnly;
            this.mediatraceEnabled=mediatraceEnabled;
            this.mediatraceCapable = mediatraceCapable;
            setSettingsList();
            // Fired after setSettingsList so the table reads the new row count (four or eight) on
            // refresh.
            fireTableDataChanged();

        }

        /**
         * Monitor-only mode shows four rows; otherwise eight. getValueAt picks each column-1 value
         * by row index, so the order of these labels and of its row cases have to match.
         */
        private void setSettingsList() {
            if (monitorOnly) {
                settings = Arrays.asList("Polling Rate", "Flow Monitoring", "Flow Polling",  "Routing Polling");
            } else {
                settings = Arrays.asList("Polling Rate", "NetFlow Monitoring", "NetFlow Polling",  "Mediatrace", "Routing Polling", "Qos Polling", "IP SLA Polling", "CEF");
            }
        }

        @Override
        public int getRowCount() {
            return settings.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return "Setting";
                case 1:
                    return "Description";
            }
            return null;
        }

        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    return settings.get(row);
                case 1:
                    switch (row) {
                        case 0:
                            // Returned as a boxed Long so the column-1 renderer formats it as a
                            // duration rather than calling toString.
                            return pollInterval;
                        case 1:
                            // Decision order for row 1: no NetFlow license gives "N/A", then
                            // monitor-only gives "Flow Collector", then manual configuration gives
                            // "Manual Configure", then polling type NONE or COLLECTOR gives a
                            // fixed text. For example, licensed, not monitor-only, not manual,
                            // COLLECTOR shows "NetFlow collector".
                            if (netflowLicenseSupport) {
                                if (monitorOnly) {
                                    return "Flow Collector";
                                } else if (manualConfigure) {
                                    return "Manual Configure";
                                } else {
                                    switch (netflowPollingType) {
                                        case NONE:
                                             return "None";
                                        case COLLECTOR:
                                            return "NetFlow collector";
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                return "N/A";
                            }
                            // other polling types show the NetFlow polling state
                        case 2:
                            if (netflowLicenseSupport) {
                                if (netflowEnabled) {
                                    return "Enabled";
                                } else {
                                    return "Disabled";
                                }
                            } else {
                                return "N/A";
                            }
                        case 3:
                            // Mediatrace needs both the NetFlow license and device capability;
                            // otherwise "N/A".
                            if (netflowLicenseSupport && mediatraceCapable) {
                                if (mediatraceEnabled) {
                                    return "Enabled";
                                } else {
                                    return "Disabled";
                                }
                            } else {
                                return "N/A";
                            }
                        // Routing polling has no license check here and always shows Enabled or
                        // Disabled.
                        case 4:
                            if (routingEnabled) {
                                return "Enabled";
                            } else {
                                return "Disabled";
                            }
                        case 5:
                            if (qosLicenseSupport) {
                                if (qosEnabled) {
                                    return "Enabled";
                                } else {
                                    return "Disabled";
                                }
                            } else {
                                return "N/A";
                            }
                        case 6:
                            if (ipslaLicenseSupport) {
                                if (ipslaEnabled) {
                                    return "Enabled";
                                } else {
                                    return "Disabled";
                                }
                            } else {
                                return "N/A";
                            }
                        case 7:
                            // Row 7 only exists in the eight-row list, so the monitor-only test
                            // here does not normally decide anything. Manual configuration takes
                            // precedence over the CEF state, and CEF also needs the QoS license.
                            if (!monitorOnly) {
                                if (manualConfigure) {
                                    return "Manual Configure";
                                } else if (deviceSupportsCef && qosLicenseSupport) {
                                    return isEnableCef ? "Enabled" : "Disabled";
                                } else {
                                    return "N/A";
                                }
                            }
                    }
            }
            return null;
        }
    }

    /**
     * Three parallel lists of equal length, one entry per interface row. All start empty so the
     * table shows no rows before setInterfaces is called.
     */
    private class InterfaceSettingTableModel extends AbstractTableModel {
        private List<String> interfaces = Collections.emptyList();
        private List<Boolean> nbarInterfaces = Collections.emptyList();
        private List<Boolean> netflowInterfaces = Collections.emptyList();

        /**
         * Each selected name becomes one row with two membership flags. For example, selected [a,
         * b] with NBAR-enabled [b] and NetFlow-enabled [a, b] gives NBAR flags [false, true] and
         * NetFlow flags [true, true]. Duplicate selected names give duplicate rows, and names that
         * appear only in the enabled lists are ignored.
         */
        public void setInterfaces(List<String> selected, List<String> nbarEnabled, List<String> netflowEnabled) {
            interfaces = new ArrayList<String>(selected);
            nbarInterfaces = new ArrayList<Boolean>(selected.size());
            netflowInterfaces = new ArrayList<Boolean>(selected.size());
            for (String interfaceName : interfaces) {
                nbarInterfaces.add(nbarEnabled.contains(interfaceName));
                netflowInterfaces.add(netflowEnabled.contains(interfaceName));
            }
            fireTableDataChanged();
        }


        @Override
        public int getRowCount() {
            return interfaces.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return "Interface";
                case 1:
                    return "NBAR";
                case 2:
                    return "NetFlow";
            }
            return null;
        }

        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    return interfaces.get(row);
                case 1:
                    // The Boolean flag picks the icon of the SUCCEEDED or FAILED status; the
                    // column renderer may replace it with "N/A".
                    return nbarInterfaces.get(row) ? SelectFeaturePage.EnableStatus.SUCCEEDED.getIcon() : SelectFeaturePage.EnableStatus.FAILED.getIcon();
                case 2:
                    return netflowInterfaces.get(row) ? SelectFeaturePage.EnableStatus.SUCCEEDED.getIcon() : SelectFeaturePage.EnableStatus.FAILED.getIcon();
            }
            return null;
        }
    }
}
