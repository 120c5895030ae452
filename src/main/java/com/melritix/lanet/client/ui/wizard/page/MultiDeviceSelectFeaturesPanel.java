/*
 * Shows a table with one row per validated device, where the user toggles NBAR, NetFlow and
 * Mediatrace and can attach a probe address, then writes those choices into each device's models.
 * Rebuilding the table first auto-configures each device's NetFlow properties for the export port,
 * then wraps each device in a FeatureOption that reads its current state. Cell edits, the Select
 * all/Select none popup and the probe dialog change only the FeatureOption objects. The choices
 * reach the DeviceModel only when processFeatures runs. Each edit and the probe dialog first pass
 * a capability check through ClientServices.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.grid.JideTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.ConfigurationState;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiDeviceSelectFeaturesPanel extends JPanel {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used for the capability check made before every cell edit and before the probe dialog opens.
	 */
	private final ClientServices clientServices;

	/**
	 * These names are the table headers, and the code also matches them against header text to
	 * install renderers and to pick which popup menu opens, so changing a string changes that
	 * behaviour too.
	 */
	private static final String COLUMN_NAME_DEVICE_NAME = "Device";
	private static final String COLUMN_CEF_ENABLE       = "CEF";
	private static final String COLUMN_NBAR_ENABLE      = "NBAR";
	private static final String COLUMN_NETFLOW_ENABLE   = "NetFlow";
	private static final String COLUMN_MEDIATRACE_ENABLE = "Mediatrace";

    /**
     * Replaced on every rebuild; the renderers and the popup read this field when they run, so
     * they always see the current model.
     */
    private FeatureOptionsTableModel featureOptionsTableModel;

    /** Creates new form MultiDeviceSelectFeaturesPanel */
    public MultiDeviceSelectFeaturesPanel(ClientServices clientServices, int netflowExportPort) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
        // Must run first because it creates featuresTable and featuresScrollPane, which the
        // following lines use.
        initComponents();
        // Gives the empty area below the last row the same colour as the table rows.
        featuresScrollPane.getViewport().setBackground(featuresTable.getBackground());
        // At this point validateDeviceList is still the empty list from its field initializer, so
        // the table starts with no rows and noDevicesLabel visible.
        setupDeviceFeatureTable(netflowExportPort);

        // Both press and release are handled because isPopupTrigger is true on press on some
        // platforms and on release on others.
        featuresTable.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed( MouseEvent me) {
                showPopup(me);
            }

            @Override public void mouseReleased( MouseEvent me) {
                showPopup(me);
            }
        });
    }

    /**
     * Each call re-runs the NetFlow auto-configuration on every device and builds fresh
     * FeatureOption objects from device state, so toggles not yet applied by processFeatures are
     * lost.
     */
    void setSortedValidatedDeviceList(List<DeviceModel> validateDeviceList, int netflowExportPort) {
        this.validateDeviceList = validateDeviceList;
        setupDeviceFeatureTable(netflowExportPort);
        // Tells the table that all of its data changed after the new model is installed.
        featuresTable.tableChanged(new TableModelEvent(featureOptionsTableModel));
    }

    /**
     * Copies each row's toggles into its DeviceModel by building new QoS, NetFlow and settings
     * objects and setting them at the end; until this runs, table edits live only in
     * FeatureOption.
     */
    void processFeatures() {
        // Iterate over each device model and set their props accordingly
        for (FeatureOption feature : featureOptionsTableModel.featureOptions) {
                DeviceModel deviceModel = feature.deviceModel;
                // This settings object was captured when the FeatureOption was built, not re-read
                // here; the final setDeviceSettingsModel writes the derived copy back.
                DeviceSettingsModel deviceSettingsModel = feature.deviceSettings;
                ConfigProperties configProperties = deviceModel.getConfigProperties();

                // The with* calls return new values that the code reassigns, and nothing reaches
                // the device until setConfigProperties and setDeviceSettingsModel run.
                QosProperties qosProperties = deviceModel.getConfigProperties().getQosProperties();
                NetflowProperties netflowProperties = deviceModel.getConfigProperties().getNetflowProperties();

                // TODO If there is a second netflow collector installed, then
                // we need ask the user whether the other netflow collector should be disabled
                netflowProperties = netflowProperties.withDisableOtherNetFlow(false);

                // Set CEF value
                qosProperties = qosProperties.withEnableCef(feature.cefEnabled);

                // Set Mediatrace setting
                netflowProperties = netflowProperties.withMediatraceConfigurationState(feature.mediatraceConfigureState);

                // Set the NBAR enabled ifaces to either none or the selected ifaces that are CEF enabled
                Set<String> selectedInterfaces = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
                // NBAR candidates are selected interfaces whose CEF flag is on in the device's
                // existing QoS properties (not the cefEnabled value just applied), minus names
                // starting with Null or Local; e.g. selected {Gi0/1, Gi0/2, Null0} with CEF only
                // on Gi0/1 gives [Gi0/1].
                List<String> nbarCapableSelectedInterfaces = new ArrayList<>();
                for (String selectedInterface : selectedInterfaces) {
                    if (configProperties.getQosProperties().isInterCefEnabled(selectedInterface)) {
                        if (!(selectedInterface.startsWith("Null") || selectedInterface.startsWith("Local"))) 
                            nbarCapableSelectedInterfaces.add(selectedInterface);
                    }
                }

                // filter out the null0 and local interface
                List<String> netflowCapableSelectedInterfaces = new ArrayList<>();
                // Same filter without the CEF test: the example above gives [Gi0/1, Gi0/2].
                for (String selectedInterface : selectedInterfaces) {
                    if (!(selectedInterface.startsWith("Null") || selectedInterface.startsWith("Local"))) 
                        netflowCapableSelectedInterfaces.add(selectedInterface);
                }

                // Set nbar enabled interfaces
                if (feature.cefEnabled && feature.nbarEnabled) {
                    qosProperties = qosProperties.withNbarEnabledInterfaces(nbarCapableSelectedInterfaces);
                    // Keeps the current QoS polling value rather than switching it on.
                    deviceSettingsModel = deviceSettingsModel.withEnableQosPoll(deviceSettingsModel.isEnableQosPoll());
                } else {
                    qosProperties = qosProperties.withNbarEnabledInterfaces(new ArrayList<>());
                    deviceSettingsModel = deviceSettingsModel.withEnableQosPoll(false);
                }

                // Stores the QoS result now so the NetFlow changes below are added to the same
                // config object.
                configProperties = configProperties.withQosProperties(qosProperties);

                // Set the Netflow enabled ifaces to either none or the selected ifaces
                FlexibleNetflowProperties fnfProps = netflowProperties.getFlexibleNetflowProperties();
                // Traditional NetFlow gets the interface list when the device is TNF-only or has
                // no flexible NetFlow; otherwise the list goes to the flexible NetFlow monitored
                // interfaces, which are left alone when the device has custom FNF settings.
                if (feature.netflowEnabled) {
                    if (netflowProperties.useTnfOnly() || !fnfProps.isFlexibleNetflowAvailable()) {
                        netflowProperties = netflowProperties.withNetFlowEnabledInterfaces(netflowCapableSelectedInterfaces);
                    } else {
                        if (fnfProps.isFlexibleNetflowAvailable() && !fnfProps.hasCustomFnfSettings()) {
                            fnfProps = fnfProps.withMonitoredInterfaces(netflowCapableSelectedInterfaces);
                        }
                    }
                    // Enabling keeps the current NetFlow polling value; only disabling forces it
                    // off.
                    deviceSettingsModel = deviceSettingsModel.withEnableNetflowPoll(deviceSettingsModel.isEnableNetflowPoll());
                } else {
                    if (netflowProperties.useTnfOnly() || !fnfProps.isFlexibleNetflowAvailable()) {
                        // The traditional NetFlow list is cleared with an empty list.
                        netflowProperties = netflowProperties.withNetFlowEnabledInterfaces(Collections.emptyList());
                    } else {
                        if (fnfProps.isFlexibleNetflowAvailable() && !fnfProps.hasCustomFnfSettings()) {
                            // The flexible NetFlow path clears its monitored interfaces with null.
                            fnfProps = fnfProps.withMonitoredInterfaces(null);
                        }
                    }

                    deviceSettingsModel = deviceSettingsModel.withEnableNetflowPoll(false);
                }

                // fnfProps is written back in every branch, including when it was not changed.
                netflowProperties = netflowProperties.withFlexibleNetflowProperties(fnfProps);
                configProperties = configProperties.withNetflowProperties(netflowProperties);
                
                // Config is stored here; the settings model is stored only after the polling type
                // and probe address are applied below.
                deviceModel.setConfigProperties(configProperties);

            // TODO flow polling this requires nice ui element in feature table
            // Set netflow polling type
            if( feature.netFlowPollingType != NetflowPollingType.NONE )
                deviceSettingsModel = deviceSettingsModel.withEnableNetflowPoll(deviceSettingsModel.isEnableNetflowPoll());
             else
                deviceSettingsModel = deviceSettingsModel.withEnableNetflowPoll(false);

            // TODO flow polling this requires nice ui element in feature table
            // Probe Address
            if (feature.probeAddress != null) {
                // Writes the row's probe address, which the popup dialog may have set or cleared.
                deviceSettingsModel = deviceSettingsModel.withProbeAddress(feature.probeAddress);
            } else {
                deviceSettingsModel = deviceSettingsModel.withProbeAddress(null);
            }

            // We need to update the deviceModel's deviceSettingsModel with the new poling information
            deviceModel.setDeviceSettingsModel(deviceSettingsModel);
        }
    }

    /**
     * Rebuilds the model, column widths and renderers from validateDeviceList.
     */
    private void setupDeviceFeatureTable(int netflowExportPort) {
        // This only shows or hides a hint. The table below is still given a model, which has no
        // rows when the list is empty.
        noDevicesLabel.setVisible(validateDeviceList == null || validateDeviceList.size() == 0);

		List<FeatureOption> featureOptions = new ArrayList<>();

        for (DeviceModel deviceModel: validateDeviceList) {
        	// Runs before the FeatureOption is built, so the row's initial NetFlow checkbox
        	// reflects the auto-configured interfaces.
        	FlexibleNetflowUtils.autoConfigureNetflowProperties(deviceModel, netflowExportPort, FnfTemplate.TemplateType.NORMAL);
			FeatureOption featureOption = new FeatureOption(deviceModel);
			featureOptions.add(featureOption);
		}
        // The FeatureOption list is shared with the model, so processFeatures sees every edit made
        // through the table.
        featureOptionsTableModel = new FeatureOptionsTableModel(featureOptions);
        // setModel regenerates the table columns from the new model, which drops earlier widths
        // and renderers, so both are set again below.
        featuresTable.setModel(featureOptionsTableModel);

        // TODO Some columns are fixed width

        featuresTable.setShowVerticalLines(false);

        // Indexes 0 to 3 follow the model's column order: Device, NBAR, NetFlow, Mediatrace.
        featuresTable.getTableHeader().setReorderingAllowed(false);
        featuresTable.getColumnModel().getColumn(0).setPreferredWidth(160);
        featuresTable.getColumnModel().getColumn(0).setMinWidth(50);

        featuresTable.getColumnModel().getColumn(1).setPreferredWidth(40);
        featuresTable.getColumnModel().getColumn(1).setMinWidth(45);

        featuresTable.getColumnModel().getColumn(2).setPreferredWidth(60);
        featuresTable.getColumnModel().getColumn(2).setMinWidth(60);

        featuresTable.getColumnModel().getColumn(3).setPreferredWidth(60);
        featuresTable.getColumnModel().getColumn(3).setMinWidth(60);

        // Where a feature is not available, the checkbox is replaced with an N/A label

        for (int i = 0; i < featuresTable.getColumnCount(); i++) {
            // Renderers are chosen by header text, not index; a column whose name matches none of
            // these keeps the default renderer for its class.
            if (COLUMN_CEF_ENABLE.equals(featuresTable.getColumnName(i))) {
                featuresTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
                    @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                        return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    }
                });
            }

            if (COLUMN_NBAR_ENABLE.equals(featuresTable.getColumnName(i))) {
                featuresTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
                    @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                        // The row's FeatureOption decides the cell: a device that is not NBAR
                        // capable shows the text N/A, and isCellEditable blocks editing there too.
                        FeatureOption featureOption = featureOptionsTableModel.getRow(row);
                        if (!featureOption.isNBarCapable()) {
                            // The superclass returns this renderer itself, a JLabel, so the cast
                            // holds; its text is then replaced by N/A.
                            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                            label.setText("N/A");
                            label.setHorizontalAlignment(SwingConstants.CENTER);
                            return label;
                        } else {
                            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        }

                    }
                });
            }

            if (COLUMN_NETFLOW_ENABLE.equals(featuresTable.getColumnName(i))) {
                featuresTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
                    @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                        FeatureOption featureOption = featureOptionsTableModel.getRow(row);
                        // canNetFlowBeEnabled is false when the device is not collector capable,
                        // its polling type is NONE, or it has custom flexible NetFlow settings.
                        if (!featureOption.canNetFlowBeEnabled()) {
                            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                            label.setText("N/A");
                            label.setHorizontalAlignment(SwingConstants.CENTER);
                            return label;
                        } else {
                            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        }

                    }
                });
            }
            if (COLUMN_MEDIATRACE_ENABLE.equals(featuresTable.getColumnName(i))) {
                featuresTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
                    @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                        FeatureOption featureOption = featureOptionsTableModel.getRow(row);
                        // Three outcomes: a checkbox when the device is capable and the state is
                        // NOT_CONFIGURED or CONFIGURE, the label Configured when it is already
                        // CONFIGURED, and N/A in every other case.
                        if (featureOption.isMediatraceCapable() && (featureOption.getMediatraceConfigureState() == ConfigurationState.NOT_CONFIGURED ||
                                                                    featureOption.getMediatraceConfigureState() == ConfigurationState.CONFIGURE)) {
                            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        }
                        else if (featureOption.isMediatraceCapable() && featureOption.getMediatraceConfigureState() == ConfigurationState.CONFIGURED) {
                            // Shown as text so an existing Mediatrace setup cannot be toggled;
                            // isCellEditable and setValueAt also refuse CONFIGURED rows.
                            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                            label.setText("Configured");
                            label.setHorizontalAlignment(SwingConstants.CENTER);
                            return label;
                        } else {
                            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                            label.setText("N/A");
                            label.setHorizontalAlignment(SwingConstants.CENTER);
                            return label;
                        }

                    }
                });
            }
        }

    }

    /**
     * Maps each FeatureOption to a row; column indexes in getValueAt, isCellEditable and
     * setValueAt must match the order of columnNames.
     */
    private class FeatureOptionsTableModel extends AbstractTableModel {

        private String[] columnNames = new String[]{
                COLUMN_NAME_DEVICE_NAME,
                COLUMN_NBAR_ENABLE,
                COLUMN_NETFLOW_ENABLE,
                COLUMN_MEDIATRACE_ENABLE
        };

        /**
         * Holds the same list that processFeatures iterates.
         */
        private List<FeatureOption> featureOptions;

        public FeatureOptionsTableModel(List<FeatureOption> featureOptions) {
            this.featureOptions = featureOptions;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return featureOptions.size();
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            FeatureOption featureOption = featureOptions.get(row);

            switch (col) {
                case 0:
                    return featureOption.getSystemName();
                case 1:
                    return featureOption.isNbarEnabled();
                case 2:
                    return featureOption.isNetflowEnabled();
                case 3: // should always be returning boolean for the dialog to be consistent
                    // True only for CONFIGURE, so both NOT_CONFIGURED and CONFIGURED give false;
                    // CONFIGURED cells show the Configured label instead.
                    return featureOption.getMediatraceConfigureState() == ConfigurationState.CONFIGURE;
                default:
                    return "";
            }
        }

        public FeatureOption getRow(int row) {
            return featureOptions.get(row);
        }

        @Override
        public Class getColumnClass(int c) {
            // Takes the class from row 0's value, String for the device column and Boolean for the
            // rest, which lets JTable use its checkbox renderer and editor.
            return getValueAt(0, c).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Follows the renderer rules, so cells shown as N/A or Configured cannot be edited by
            // click.
            FeatureOption featureOption = featureOptions.get(row);
            switch (col) {
                case 0:
                    return false;
                case 1:
                    return featureOption.isNBarCapable();
                case 2:
                    return featureOption.canNetFlowBeEnabled();
                case 3:
                    return featureOption.mediatraceCapable &&
                            (featureOption.getMediatraceConfigureState() != ConfigurationState.CONFIGURED);
                default:
                    return false;
            }
        }

        /**
         * JTable.setValueAt forwards here without checking isCellEditable, so the capability and
         * capability-of-device checks below are what guard the Select all and Select none popup
         * actions.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            FeatureOption featureOption = featureOptions.get(row);
            DeviceSerial serial = featureOption.getSerial();
            switch (col) {
                case 1:
                    if (value instanceof Boolean) {
                        // When the capability check fails the edit is dropped and no update event
                        // fires; Select all runs this check once per row.
                        if( !clientServices.getClientActions().requireCapabilities( null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED ) )
                            break;
                        if (featureOption.isNBarCapable()) {
                            featureOption.setNbarEnabled((Boolean) value);
                            fireTableCellUpdated(row, col);
                        }
                    }
                    break;
                case 2:
                    if (value instanceof Boolean) {
                        if( !clientServices.getClientActions().requireCapabilities( null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED ) )
                            break;
                        if (featureOption.canNetFlowBeEnabled()) {
                            featureOption.setNetflowEnabled((Boolean) value);
                            fireTableCellUpdated(row, col);
                        }
                    }
                    break;
                case 3:
                    if (value instanceof Boolean) {
                        if( !clientServices.getClientActions().requireCapabilities( null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED ) )
                            break;
                        if (featureOption.isMediatraceCapable() && featureOption.getMediatraceConfigureState()!=ConfigurationState.CONFIGURED) {
                            // True sets CONFIGURE and false sets NOT_CONFIGURED; rows already
                            // CONFIGURED are skipped, so Select none leaves them unchanged.
                            if ((Boolean) value)
                                featureOption.setMediatraceConfigureState(ConfigurationState.CONFIGURE);
                            else
                                featureOption.setMediatraceConfigureState(ConfigurationState.NOT_CONFIGURED);
                            fireTableCellUpdated(row, col);
                        }
                    }
                    break;
                case 4:
                    if (value instanceof NetflowPollingType) {
                        if( !clientServices.getClientActions().requireCapabilities( null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED ) )
                            break;
                        featureOption.setNetFlowPollingType( (NetflowPollingType)value );
                        flowPollingTypeMap.put( serial, (NetflowPollingType)value );
                        fireTableCellUpdated(row, col);
                        fireTableCellUpdated(row, 3);                           // Netflow capability has changed, update mediatrace capability
                    }
                    break;
            }

        }
    }

    /**
     * A right-click on the device column offers the probe dialog for that row; on any other column
     * it offers select all or none for that column.
     */
    private void showPopup( MouseEvent me) {
        if (me.isPopupTrigger()) {
            JPopupMenu popup = new JPopupMenu();

            // Both indexes are captured when the popup opens, and the menu actions use these
            // values later.
            int col = featuresTable.columnAtPoint(me.getPoint());
            int row = featuresTable.rowAtPoint(me.getPoint());

            if( COLUMN_NAME_DEVICE_NAME.equals( featuresTable.getColumnName( col ) ) ) {
                // The menu label uses the device name in the clicked cell.
                popup.add(new AbstractAction("Associate probe with " + (String) featuresTable.getValueAt(row, col)) {
                    @Override
                    public void actionPerformed( ActionEvent ae) {
                        if( !clientServices.getClientActions().requireCapabilities( null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED ) )
                            return;

                        // Looks up the row's FeatureOption when the action runs, using the row
                        // captured when the popup opened.
                        FeatureOption featureOption = featureOptionsTableModel.getRow(row);
                        // The dialog is filled with the current probe address in formatted form,
                        // or left empty when there is none.
                        String probeAddress = (String) JOptionPane.showInputDialog(MultiDeviceSelectFeaturesPanel.this, "Enter the probe's IP Address: ",
                                "Probe for " + featureOption.getSystemName(), JOptionPane.QUESTION_MESSAGE, null, null,
                                featureOption.getProbeAddress() != null ? featureOption.getProbeAddress().format() : "");
                        // A null result means the dialog was cancelled, and the probe address is
                        // left as it was.
                        if (probeAddress != null) {
                            // A valid address is stored, an empty entry clears the probe, and any
                            // other text shows an error and changes nothing; the result reaches
                            // the device only through processFeatures.
                            if (Ipv4Address.checkIsFormatted(probeAddress)) {
                                featureOption.setProbeAddress(new Ipv4Address(probeAddress));
                            } else if (probeAddress.isEmpty()) {
                                featureOption.setProbeAddress(null);
                            } else {
                                JOptionPane.showMessageDialog(MultiDeviceSelectFeaturesPanel.this, "'" + probeAddress + "' is not a valid IP address.\nPlease enter a valid IP address", "Invalid IP address", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                } );
            }
            else {
	            // Writes true into every row of the clicked column through the model's setValueAt,
	            // which skips rows whose device cannot take the feature.
	            popup.add(new AbstractAction("Select all") {
	                @Override
	                public void actionPerformed( ActionEvent ae) {
	                    for (int row = 0; row < featuresTable.getRowCount(); row++) {
	                        featuresTable.setValueAt(true, row, col);
	                    }
	                }
	            } );
	            // Writes false into every row; Mediatrace rows go to NOT_CONFIGURED unless they
	            // are already CONFIGURED.
	            popup.add(new AbstractAction("Select none") {
	                @Override
	                public void actionPerformed( ActionEvent ae) {
	                    for (int row = 0; row < featuresTable.getRowCount(); row++) {
	                        featuresTable.setValueAt(false, row, col);
	                    }
	                }
	            } );
            }
            // Opens the menu at the mouse position, relative to the component that received the
            // event.
            popup.show( me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * List cell renderer that shows a NetflowPollingType by its toString; any other value is cast
     * to String, so values must be one or the other.
     */
    private static final class FlowTypeRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);

            if (c instanceof JLabel) {
                String labelText = "";
                JLabel label = (JLabel) c;

                if (value instanceof NetflowPollingType) {
                    NetflowPollingType type = (NetflowPollingType) value;
                    labelText = type.toString();
                } else {
                    labelText = (String) value;
                }

                label.setText(labelText);

                // The colours are set explicitly for both selected and unselected states so that a
                // reused renderer does not keep the colours of a previous cell.
                if (selected) {
                    setForeground(list.getSelectionForeground());
                    setBackground(list.getSelectionBackground());
                } else {
                    setForeground(list.getForeground());
                    setBackground(list.getBackground());
                }
            }

            return c;
        }
    }

    /**
     * Holds one row's editable state, read from its DeviceModel once at construction; the table
     * changes only these fields, and processFeatures later copies them into the device.
     */
    private class FeatureOption {
        private final DeviceModel deviceModel;

        private final DeviceInfoModel deviceInfo;
        /**
         * Captured once at construction; processFeatures starts from this object, not from the
         * device's current settings.
         */
        private final DeviceSettingsModel deviceSettings;

        private final boolean cefCapable;
        private boolean cefEnabled;

        private boolean nbarEnabled;                                            // Flag that tracks whether an NBar ifce is selected
        private boolean netflowEnabled;                                         // Flag that tracks whether a netflow fnf ifce is selected

        /**
         * Null means no probe is associated with the device.
         */
        private Ipv4Address probeAddress;

        private final boolean mediatraceCapable;
        /**
         * The table switches this only between CONFIGURE and NOT_CONFIGURED; CONFIGURED comes only
         * from the device's existing NetFlow properties.
         */
        private ConfigurationState mediatraceConfigureState;


        // TODO implement this as part of the common table, review the lifecycle of this attribute
        private NetflowPollingType netFlowPollingType;

        public FeatureOption(DeviceModel deviceModel) {
            ValidationUtils.checkNull(deviceModel);

            this.deviceModel = deviceModel;
            this.deviceInfo = deviceModel.getDeviceInfoModel();
            this.deviceSettings = deviceModel.getDeviceSettingsModel();
            ConfigProperties configProp = deviceModel.getConfigProperties();

            final boolean cefPollEnabled = configProp.getQosProperties().isEnableCef();
            // CEF capability is set to true for every device; the enabled flag comes from the
            // device's QoS properties.
            cefCapable = true;
            cefEnabled = cefPollEnabled;

            mediatraceCapable = deviceModel.getDeviceInfoModel().isMediatraceCapable();
            mediatraceConfigureState = configProp.getNetflowProperties().getMediatraceConfigurationState();

            // A device being configured starts with COLLECTOR; otherwise the type is read from its
            // settings model.
            if (deviceModel.isConfiguring()) {
                netFlowPollingType = NetflowPollingType.COLLECTOR;
            } else if (deviceModel.isEditingOnly()) {
                netFlowPollingType = deviceSettings.getNetflowPollingType();
            } else {
                netFlowPollingType = deviceSettings.getNetflowPollingType();
            }

            final Set<String> selectedInterfaces = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
            // Copied into a new set so that retainAll below does not change the list held by the
            // device.
            final Set<String> nbarEnabledInterfaces = new HashSet<>(deviceModel.getConfigProperties().getQosProperties().getNbarEnabledInterfaces());
            final Set<String> netflowEnabledInterfaces = new HashSet<>(FlexibleNetflowUtils.determineNetflowEnabledInterfaces(deviceModel)); // need a new object since this will get messed

            // Keep only the enabled ifaces that are also selected
            nbarEnabledInterfaces.retainAll(selectedInterfaces);
            // Example: NBAR enabled on {Gi0/1, Gi0/3} with {Gi0/1, Gi0/2} selected leaves {Gi0/1},
            // so the NBAR box starts checked; an empty intersection leaves it unchecked.
            netflowEnabledInterfaces.retainAll(selectedInterfaces);

            LOGGER.debug("nbarEnabledSelectedInterfaces: {}", nbarEnabledInterfaces);
            LOGGER.debug("netflowEnabSelectedledInterfaces: {}", netflowEnabledInterfaces);
            
            // A box starts checked when at least one selected interface already has the feature
            // enabled.
            this.nbarEnabled = (nbarEnabledInterfaces.size() > 0);
            this.netflowEnabled = (netflowEnabledInterfaces.size() > 0);

            // Starts from the settings model's probe, so the dialog shows the existing address.
            this.probeAddress = deviceSettings.getProbeAddress();
        }

        /**
         * Read from the device info each time, so it is not stored in a field.
         */
        private boolean isNBarCapable() {
            return deviceInfo.isNbarCapable();
        }

        private boolean isNetflowCapable() {
            return deviceInfo.isNetflowCollectorCapable();
        }

        // Note: that even though a device has netflow capability
        // we treat it as if it did not if user selected NONE on that row in device poll /dialog
        private boolean isNetflowPollingTypeSet(){
            return netFlowPollingType != NetflowPollingType.NONE;
        }

        private boolean canNetFlowBeEnabled() {
            // All three conditions must hold; custom flexible NetFlow settings block the checkbox
            // even on a capable device with polling set.
            return isNetflowCapable() && isNetflowPollingTypeSet()
                    && !deviceModel.getConfigProperties().getNetflowProperties().getFlexibleNetflowProperties().hasCustomFnfSettings();
        }

        public DeviceSerial getSerial() {
            return deviceInfo.getSerial();
        }

        public String getSystemName() {
            return deviceInfo.getSystemName();
        }

        public boolean isCefCapable() { return cefCapable; }
        public boolean isCefEnabled() { return cefEnabled; }
        public void setCefEnabled(boolean cefEnabled) { this.cefEnabled = cefEnabled; }

        public boolean isMediatraceCapable() { return mediatraceCapable; }
        public ConfigurationState getMediatraceConfigureState() { return mediatraceConfigureState; }
        public void setMediatraceConfigureState(ConfigurationState mediatraceConfigureState) { this.mediatraceConfigureState = mediatraceConfigureState; }

        public boolean isNbarEnabled() { return nbarEnabled; }
        public void setNbarEnabled(boolean nbarEnabled) { this.nbarEnabled = nbarEnabled; }

        public boolean isNetflowEnabled() { return netflowEnabled; }
        public void setNetflowEnabled(boolean netflowEnabled) { this.netflowEnabled = netflowEnabled; }

        public void setNetFlowPollingType(NetflowPollingType netFlowType) { this.netFlowPollingType = netFlowType; }

        public Ipv4Address getProbeAddress() { return probeAddress; }
        public void setProbeAddress(Ipv4Address probeAddress) { this.probeAddress = probeAddress; }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        featuresScrollPane = new javax.swing.JScrollPane();
        featuresTable = new javax.swing.JTable();

        featuresTable = new JideTable();

        // setupDeviceFeatureTable replaces this model in the constructor right after
        // initComponents returns.
        featuresTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null, null},
                {null, null, null, null, null},
                {null, null, null, null, null},
                {null, null, null, null, null}
            },
            new String [] {
                "Device", "Poll Interval", "Qos Poll", "Flow Poll", "IP SLA Poll"
            }
        ));
        // Grid lines are turned off here; setupDeviceFeatureTable turns vertical lines off again
        // after each rebuild.
        featuresTable.setShowHorizontalLines(false);
        featuresTable.setShowVerticalLines(false);
        featuresScrollPane.setViewportView(featuresTable);

        // noDevicesLabel sits above the scroll pane; GroupLayout by default leaves out hidden
        // components, so the label takes no space when there are devices.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The horizontal size grows from a preferred width of 400. The scroll pane's height stays
        // fixed at 274.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(noDevicesLabel)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addComponent(featuresScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(noDevicesLabel)
                .addComponent(featuresScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 274, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration//GEN-BEGIN:variables
     private List< DeviceModel > validateDeviceList = new ArrayList<>();
     /**
      * Created by a field initializer, which runs before the constructor body, so initComponents
      * can add it to the layout.
      */
     private final JLabel noDevicesLabel = new JLabel("  There are no devices added to the application.");
     /**
      * Keyed by device serial; written only when a row's polling type is set through setValueAt.
      */
     private Map< DeviceSerial, NetflowPollingType > flowPollingTypeMap = new HashMap<>();
     private javax.swing.JScrollPane featuresScrollPane;
     private javax.swing.JTable featuresTable;
     // End of variables declaration//GEN-END:variables
}
