/*
 * Lets the user choose, for each selected interface of the discovery model's single device,
 * whether NBAR and NetFlow are turned on, and also set optional Mediatrace and a probe IP address.
 * On page event 3199 it loads the device's configuration properties, resets their success flags,
 * fills the InterfaceTableModel and refreshes the form; on event 3200 it saves a PageRecord and
 * writes the choices back. Edits from table cells, popup menus and checkboxes all go through
 * updateModel, which rebuilds the QoS and NetFlow properties with their with-methods and stores
 * them on the device model. The working fields deviceModel, configProps, qosProps, netflowProps
 * and fnfProps stay null until the 3199 branch loads them, so update methods must not run before
 * it.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.RectIcon;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardBuilder;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.ConfigurationState;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A wizard page whose state lives partly in Swing controls and partly in copies of the device's
 * configuration objects. Because those configuration objects are rebuilt with with-methods rather
 * than changed in place, each change must end with deviceModel.setConfigProperties or it is lost.
 */
public class SelectFeaturePage extends AbstractDeviceModelPage {
    private static final Logger LOGGER = LogManager.getLogger();
    static final String PAGE_TITLE = "Select Features";
    /**
     * Used only in the constructor, to read the license features.
     */
    private final ClientServices clientServices;
    /**
     * Stores and retrieves this page's PageRecord, so control values survive leaving the page and
     * coming back to it.
     */
    private final AddDeviceWizardUtils wizardUtils;
    /**
     * Backs the JideTable. Its lists are replaced wholesale by setInterfaces each time the 3199
     * event fires.
     */
    private final InterfaceTableModel selections = new InterfaceTableModel();
    /**
     * Both license flags are final and read once in the constructor. They gate the renderers,
     * editability and popups of the NBAR and NetFlow columns.
     */
    private final boolean qosLicenseSupported;
    private final boolean netflowLicenseSupported;

    private JideTable table;
    private JPanel tablePanel;
    private JCheckBox enableMediatraceCheckBox;
    private JCheckBox enableProbeAssociatedCheckBox;
    private JFormattedTextField probeAddressTextField;
    private JPopupMenu nbarPopup;
    private JPopupMenu netflowPopup;
    /**
     * Footnote shown under the table. It is non-empty only when some selected interface lacks CEF,
     * which matches the "*" the name column appends.
     */
    private JLabel interCEFLabel = new JLabel(" "); //$NON-NLS-1$
    /**
     * Immutable copy of the device's selected interface names, in the order the settings model's
     * set returns them. This order becomes the row order.
     */
    private List<String> selectedInterfaces; // All selected Interfaces, NBAR and NetFlow

    /**
     * Interfaces already marked for NBAR in the QoS properties. Used only to seed the table's
     * checkboxes.
     */
    private List<String> nbarSelectedInterfaces;

    /**
     * Either the TNF list or the FNF monitored list, as chosen by getNetflowSelectedInterfaces.
     */
    private List<String> netflowSelectedInterfaces;
    /**
     * Working copies of the device and its immutable configuration parts. They stay null until the
     * 3199 page event loads them.
     */
    private DeviceModel deviceModel = null;
    private QosProperties qosProps = null;
    private NetflowProperties netflowProps = null;
    private FlexibleNetflowProperties fnfProps = null;
    private ConfigProperties configProps = null;
    /**
     * These once-only dialog flags are saved in the PageRecord and restored by updateForm, so
     * returning to the page does not repeat the warnings.
     */
    private boolean duplicateExportersWarningShown = false;
    private boolean upgradeTnfToFnfSuggestionShown = false;

    /**
     * Reads the license flags, sets up the wizard buttons and registers the listener that loads
     * and saves the page as its events fire.
     */
    public SelectFeaturePage(DiscoveryModel discoveryModel, WizardDialog wizardDialog, AddDeviceWizardUtils wizardUtils, ClientServices clientServices) {
        super(PAGE_TITLE, "Select the features you want to enable on each interface. " //$NON-NLS-1$
                + "Learn more about each feature in the Help section.", discoveryModel); //$NON-NLS-1$

        this.clientServices = clientServices;
        this.wizardUtils = wizardUtils;
        LicenseFeatures licProperties = clientServices.getClientLicensePropertiesService().getLicenseFeatures();
        qosLicenseSupported = licProperties.isQosMonitoringEnabled();
        netflowLicenseSupported = licProperties.isNetFlowEnabled();

        setupWizardButtons();

        // All model loading happens here rather than in the constructor, because the device's
        // properties can change between visits to the page.
        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(PageEvent pageEvent) {
                Component source = (Component) pageEvent.getSource();
                switch (pageEvent.getID()) {
                // Loads the device's configuration, fills the table and refreshes the form. The
                // steps inside depend on one another, so their order matters.
                case 3199:
                    initialFocus();
                    if (source != null) {
                        deviceModel = discoveryModel.getSingleDevice();

                        // configProps must be set before getNetflowSelectedInterfaces runs, since
                        // that method rebuilds it and stores it on the device.
                        configProps = deviceModel.getConfigProperties();

                        qosProps = configProps.getQosProperties();
                        netflowProps = configProps.getNetflowProperties();
                        // FNF properties are nested inside the NetFlow properties, so later
                        // updates must put them back through withFlexibleNetflowProperties.
                        fnfProps = configProps.getNetflowProperties().getFlexibleNetflowProperties();
                        Set<String> tempSelectedInterfaces = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
                        selectedInterfaces = CollectionUtils.toImmutableList(tempSelectedInterfaces);

                        nbarSelectedInterfaces = qosProps.getNbarEnabledInterfaces();
                        // May show dialogs and reload configProps, netflowProps and fnfProps from
                        // the device. For that reason the success-flag resets below build on the
                        // values it leaves behind.
                        netflowSelectedInterfaces = getNetflowSelectedInterfaces();

                        // Both enable-success flags are cleared each time the page is entered.
                        // Each with-call returns a new object, so configProps is rebuilt and then
                        // stored on the device.
                        qosProps = qosProps.withEnableNbarSuccessful(false);
                        configProps = configProps.withQosProperties(qosProps);

                        netflowProps = netflowProps.withNetFlowEnableSuccesful(false);
                        configProps = configProps.withNetflowProperties(netflowProps);

                        deviceModel.setConfigProperties(configProps);

                        // Seeds one row per selected interface, with its NBAR and NetFlow
                        // checkboxes taken from the two lists built above.
                        selections.setInterfaces(selectedInterfaces, nbarSelectedInterfaces, netflowSelectedInterfaces);
                        // qosProps already holds the reset copy here; the label is recomputed from
                        // configProps so it matches what was just stored.
                        interCEFLabel.setText(configProps.getQosProperties().hasSelectedNoCefInterface(selectedInterfaces)
                                ? "*CEF is not enabled on this inteface." : ""); //$NON-NLS-1$ //$NON-NLS-2$
                        // Column widths depend on the interface names, so they are resized after
                        // the new rows arrive.
                        TableUtils.autoResizeAllColumns(table);
                        selections.fireTableDataChanged();
                        callUpdateForm();
                    }
                    break;
                case 3200:
                    if (source != null) {
                        // On 3200 the record is saved before updateModel, so the controls' values
                        // are captured first and then pushed into the device model.
                        setAllowClosing(true);
                        savePageRecord();
                        updateModel();
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Decides whether the NetFlow column edits TNF or FNF interfaces and returns the list that
     * seeds it. If FNF is unavailable or TNF-only is already set, it forces useTnfOnly and returns
     * the TNF list. Otherwise it may offer the TNF-to-FNF upgrade once, warn once about custom
     * exporters, and initialize the FNF properties if needed. It returns the TNF list when TNF was
     * configured before and no upgrade was chosen, and the FNF monitored list otherwise.
     */
    private List<String> getNetflowSelectedInterfaces() {
        // check if the user has been upgraded from tnf to fnf
        boolean useTnfOnly = netflowProps.useTnfOnly();
        boolean isFnfAvailable = fnfProps.isFlexibleNetflowAvailable();
        List<String> tnfEnabledInterfaces = netflowProps.getNetFlowEnabledInterfaces();
        Ipv4Address serverAddress;
        FnfConfigType fnfConfigType;
        int netflowPort;

        // Server address, FNF config type and export port are collected only on the FNF path,
        // because only the dialogs and the initialization below use them.
        if (isFnfAvailable && !useTnfOnly) {
            netflowPort = discoveryModel.getNetflowExportPort();
            serverAddress = deviceModel.getDeviceInfoModel().getClientIp();
            fnfConfigType = deviceModel.getDeviceInfoModel().getFnfConfigType();
            netflowPort = discoveryModel.getNetflowExportPort();
        }
        else {
            // Forcing useTnfOnly makes later calls, and updateNetflowInterfacesModel, take the TNF
            // branch without checking FNF again.
            netflowProps = netflowProps.withUseTnfOnly(true);
            configProps = configProps.withNetflowProperties(netflowProps);

            deviceModel.setConfigProperties(configProps);
            return tnfEnabledInterfaces;
        }

        // The suggestion helper receives the device model and may change its properties. That is
        // why configProps, netflowProps and fnfProps are re-read from the device right after it
        // returns.
        if (!upgradeTnfToFnfSuggestionShown) {
            FlexibleNetflowUtils.handleSuggestTnfToFnfUpgrade(this, deviceModel, serverAddress, netflowPort, fnfConfigType);
            upgradeTnfToFnfSuggestionShown = true;
            configProps = deviceModel.getConfigProperties();
            netflowProps = configProps.getNetflowProperties();
            fnfProps = netflowProps.getFlexibleNetflowProperties();
            // If the user chose to stay on TNF, the early return skips the exporter warning and
            // the FNF initialization.
            if (netflowProps.useTnfOnly()) return tnfEnabledInterfaces;
        }
        // The flag takes whatever the helper returns, so a false result means the warning is
        // attempted again the next time the page is entered.
        if (!duplicateExportersWarningShown) {
            // check if there are existing exporters that will be deleted
            duplicateExportersWarningShown = FlexibleNetflowUtils.handleWarningForCustomFlowExporters(this, serverAddress, netflowPort, fnfProps);
        }
        // Initialization happens only once per FNF properties object. The null argument and the
        // current netflowProps are passed through unchanged to initializeFnfProperties.
        if (!fnfProps.isInitialized()) {
            // if choose to use FNF, initialize the fnf properties.
            fnfProps = fnfProps.initializeFnfProperties(netflowPort, serverAddress,
                    deviceModel.getDeviceInfoModel().isNbarCapable(), null, netflowProps);
            // The initialized fnfProps is placed inside the NetFlow properties taken from
            // configProps, not inside the local netflowProps, before being stored on the device.
            configProps = configProps.withNetflowProperties(
                    configProps.getNetflowProperties().withFlexibleNetflowProperties(fnfProps));
            deviceModel.setConfigProperties(configProps);
        }

        // Example: TNF was enabled on two interfaces before and no upgrade was chosen, so the size
        // is 2 and isUpgradeFromTnfToFnf is false. The table then edits the TNF list while FNF
        // remains available.
        if (netflowProps.getPreviouslyNetFlowEnabledInterfaces().size() > 0 && !netflowProps.isUpgradeFromTnfToFnf()) {
            return netflowProps.getNetFlowEnabledInterfaces();
        }
        return fnfProps.getMonitoredInterfaces();
    }

    /**
     * Builds the page once: a three-column table, its renderers and editors, a popup mouse
     * listener, and the Mediatrace and probe controls above the table.
     */
    @Override
    public JComponent createWizardContent() {
        // Setup
        table = new JideTable(selections);

        /* Interface Name column */
        TableColumn nameColumn = table.getColumnModel().getColumn(0);
        // Reads the configuration from the discovery model on each paint rather than from the
        // fields, so the star still shows correctly before the fields are loaded.
        nameColumn.setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                String interfaceName = (String) value;
                ConfigProperties configProperties = discoveryModel.getSingleDevice().getConfigProperties();
                if (!configProperties.getQosProperties().isInterCefEnabled(interfaceName)) {
                    // The trailing "*" points to the footnote in interCEFLabel.
                    label.setText(interfaceName + "*");
                } else {
                    label.setText(interfaceName);
                }
                return label;
            }
        });
        nameColumn.setMinWidth(65);

        /* NBAR column */
        TableColumn nbarColumn = table.getColumnModel().getColumn(1);
        // Shows a checkbox only when the license, the device's NBAR capability, device-wide CEF,
        // the interface's own CEF and a name not starting with "Null" or "Local" all allow it.
        // Otherwise it shows "N/A", for example for an interface named "Null0". These are the same
        // conditions as isCellEditable for column 1.
        nbarColumn.setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                DeviceModel deviceModel = discoveryModel.getSingleDevice();
                ConfigProperties configProperties = deviceModel.getConfigProperties();
                if (qosLicenseSupported && deviceModel.getDeviceInfoModel().isNbarCapable() && configProperties.getQosProperties().isEnableCef()) {
                    String interName = (String) selections.getValueAt(row, 0);
                    if (!configProperties.getQosProperties().isInterCefEnabled(interName)) {
                        return new JLabel("N/A", SwingConstants.CENTER); //NON-NLS-1$
                    }

                    if ((interName.startsWith("Null")) || interName.startsWith("Local")) { //NON-NLS-1$
                        return new JLabel("N/A", SwingConstants.CENTER); //NON-NLS-1$
                    }
                
                    // Hands the cell to the table's Boolean renderer so the stored flag is drawn
                    // as a checkbox.
                    return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
                else {
                    JLabel na = new JLabel("N/A", SwingConstants.CENTER); //NON-NLS-1$
                    return na;
                }
            }
        });
        // The Boolean editor writes through setValueAt, which pushes each toggle into the device
        // model at once.
        nbarColumn.setCellEditor(table.getDefaultEditor(Boolean.class));
        nbarColumn.setMinWidth(45);

        /* NetFlow column */
        TableColumn netflowColumn = table.getColumnModel().getColumn(2);
        // Shows a checkbox only with a NetFlow license, a collector- or TopN-capable device, a set
        // NetFlow polling type, and a name not starting with "Null" or "Local". These are the same
        // conditions as isCellEditable for column 2.
        netflowColumn.setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                DeviceModel deviceModel = discoveryModel.getSingleDevice();

                if (netflowLicenseSupported && (deviceModel.getDeviceInfoModel().isNetflowCollectorCapable() || deviceModel.getDeviceInfoModel().isNetflowTopNCapable()) &&
                    deviceModel.getDeviceSettingsModel().getDeviceSettings().isNetflowPollingTypeSet()) {
                    String interName = (String) selections.getValueAt(row, 0);
                    if ((interName.startsWith("Null")) || interName.startsWith("Local")) {
                        return new JLabel("N/A", SwingConstants.CENTER); //NON-NLS-1$
                    }
                    
                    if (!deviceModel.getDeviceInfoModel().isNetflowCollectorCapable() && !deviceModel.getDeviceInfoModel().isNetflowTopNCapable()) {
                        return new JLabel("N/A", SwingConstants.CENTER); //NON-NLS-1$
                    }

                    return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
                else {
                    JLabel na = new JLabel("N/A", SwingConstants.CENTER); //NON-NLS-1$
                    return na;
                }
            }
        });
        netflowColumn.setCellEditor(table.getDefaultEditor(Boolean.class));
        netflowColumn.setMinWidth(60);

        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);
        // Row selection is off because the table is edited only through its checkbox cells.
        table.setRowSelectionAllowed(false);
        table.setColumnAutoResizable(true);

        TableUtils.autoResizeAllColumns(table);

        // isPopupTrigger becomes true on press on some platforms and on release on others, so both
        // events are checked.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                showPopup(me);
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                showPopup(me);
            }
        });

        // Reads the device from the discovery model into a local that hides the field, and guards
        // each use against null.
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        enableMediatraceCheckBox = new JCheckBox("Enable Mediatrace"); //NON-NLS-1$
        if (deviceModel != null) {
            // The checkbox starts selected only when Mediatrace is already CONFIGURED.
            enableMediatraceCheckBox.setSelected(deviceModel.getConfigProperties().getNetflowProperties().getMediatraceConfigurationState() == ConfigurationState.CONFIGURED);
        }
        // Toggling Mediatrace rewrites the whole model and then repaints the table.
        enableMediatraceCheckBox.addActionListener(new ActionBean().setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateModel();
                table.repaint();
            }
        }));

        enableProbeAssociatedCheckBox = new JCheckBox("Associate Probe at IP Address: ");
        Ipv4Address originalProbeAddress = null;
        if (null != deviceModel) {
            originalProbeAddress = deviceModel.getDeviceSettingsModel().getDeviceSettings().getProbeAddress();
            enableProbeAssociatedCheckBox.setSelected(null != originalProbeAddress);
        }
        // Unchecking clears the text field. The cleared value then fails the format check, so the
        // probe address is removed from the model.
        enableProbeAssociatedCheckBox.addActionListener(new ActionBean().setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean isSelected = enableProbeAssociatedCheckBox.isSelected();
                probeAddressTextField.setEnabled(isSelected);
                if (!isSelected) {
                    probeAddressTextField.setText("");
                }
            }
        }));

        // The regex allows only digits and dots, and LimitDocument caps the length at 25
        // characters. Full IPv4 validity is checked separately by Ipv4Address.checkIsFormatted.
        probeAddressTextField = new JFormattedTextField(Formatters.getStringFormatter((Validator) new RegexValidator("[0-9\\.]*")));
        probeAddressTextField.setColumns(20);
        probeAddressTextField.setDocument(new LimitDocument(25));
        probeAddressTextField.setEnabled(enableProbeAssociatedCheckBox.isSelected());
        probeAddressTextField.setText((null != originalProbeAddress) ? originalProbeAddress.format() : "");

        // Listens to the committed "value" property rather than to each keystroke. Malformed text
        // turns red and results in a null probe address being stored.
        probeAddressTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                Object source = e.getSource();
                if (source.equals(probeAddressTextField)) {
                    boolean isFormatted = Ipv4Address.checkIsFormatted(probeAddressTextField.getText());
                    probeAddressTextField.setForeground(isFormatted ? getForeground() : Color.RED);
                    updateModelForProbeFieldsOnly();
                }
            }
        });

        JPanel checkboxPanel = new JPanel(new MigLayout());
        // The Mediatrace checkbox is added to the panel only for Mediatrace-capable devices. The
        // probe controls are always shown.
        if ((deviceModel != null) && (deviceModel.getDeviceInfoModel().isMediatraceCapable())) {
            checkboxPanel.add(enableMediatraceCheckBox, "span2, wrap"); // has own panel. anchoring not primary issue
        }
        checkboxPanel.add(enableProbeAssociatedCheckBox);
        checkboxPanel.add(probeAddressTextField);
        // END Mediatrace

        JScrollPane pane = new JScrollPane(table);
        // Matches the empty area below the last row to the table's background.
        pane.getViewport().setBackground(table.getBackground());

        tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(pane, BorderLayout.CENTER);

        Box labelBox = Box.createVerticalBox();
        labelBox.add(Box.createVerticalStrut(4));
        labelBox.add(interCEFLabel);
        tablePanel.add(labelBox, BorderLayout.SOUTH);

        Box checkboxesPanel = Box.createVerticalBox();
        checkboxesPanel.add(checkboxPanel);

        JPanel deviceFeaturePanel = new JPanel(new BorderLayout());
        deviceFeaturePanel.setBorder(BorderFactory.createTitledBorder("Features on device"));
        deviceFeaturePanel.add(checkboxesPanel, BorderLayout.NORTH);
        deviceFeaturePanel.add(tablePanel, BorderLayout.CENTER);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(deviceFeaturePanel, BorderLayout.CENTER);
        return panel;
    }

    private void handleProbeAddressFields() {
        boolean isSelected = enableProbeAssociatedCheckBox.isSelected();
        probeAddressTextField.setEnabled(isSelected);
        String probeAddressTemp = isSelected ? probeAddressTextField.getText() : "";
        probeAddressTextField.setText(probeAddressTemp);

        if (Ipv4Address.checkIsFormatted(probeAddressTemp)) {
            probeAddressTextField.setForeground(getForeground());
        } else {
            probeAddressTextField.setForeground(Color.RED);
        }

        updateModelForProbeFieldsOnly();
    }

    /**
     * Shows the popup menu.
     */
    private void showPopup(MouseEvent me) {
        if (me.isPopupTrigger()) {
            if ((table.columnAtPoint(me.getPoint()) == 1) && qosLicenseSupported && deviceModel.getDeviceInfoModel().isNbarCapable() && qosProps.isEnableCef()) {
                if (nbarPopup == null) {
                    nbarPopup = new JPopupMenu();
                    nbarPopup.add(new AbstractAction("Select all") {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            selections.selectAllNbar();
                        }
                    });
                    nbarPopup.add(new AbstractAction("Select none") {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            selections.selectNoneNbar();
                        }
                    });
                }
                nbarPopup.show(me.getComponent(), me.getX(), me.getY());
            }
            if ((table.columnAtPoint(me.getPoint()) == 2) && netflowLicenseSupported && (deviceModel.getDeviceInfoModel().isNetflowCollectorCapable() || deviceModel.getDeviceInfoModel().isNetflowTopNCapable())
                    && deviceModel.getDeviceSettingsModel().getDeviceSettings().isNetflowPollingTypeSet()) {
                if (netflowPopup == null) {
                    netflowPopup = new JPopupMenu();
                    netflowPopup.add(new AbstractAction("Select all") {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            selections.selectAllNetFlow();
                        }
                    });
                    netflowPopup.add(new AbstractAction("Select none") {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            selections.selectNoneNetFlow();
                        }
                    });
                }
                netflowPopup.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    /**
     * Restores controls and dialog flags from the saved PageRecord if one exists. Otherwise it
     * sets the Mediatrace checkbox from the device's current state.
     */
    @Override
    protected void updateForm() {
        if (wizardUtils.hasPageRecord(AddDeviceWizardBuilder.PageListEnum.SELECT_FEATURE_PAGE)) {
            PageRecord pageRecord = wizardUtils.getPageRecord(AddDeviceWizardBuilder.PageListEnum.SELECT_FEATURE_PAGE);

            if (pageRecord.hasControl(ENABLE_MEDIATRACE_CHECKBOX)) {
                Boolean enableMediatrace = (Boolean) pageRecord.getControlValue(ENABLE_MEDIATRACE_CHECKBOX);
                // The saved value is a Boolean and is unboxed here. It is present only when the
                // checkbox was selected at save time.
                enableMediatraceCheckBox.setSelected(enableMediatrace);
            }

            // The probe checkbox and address are always saved together, so one key check is enough
            // to cover both.
            if (pageRecord.hasControl(ENABLE_PROBE_ASSOCIATED_CHECKBOX)) {
                Boolean enableProbeAssociated = (Boolean) pageRecord.getControlValue(ENABLE_PROBE_ASSOCIATED_CHECKBOX);
                enableProbeAssociatedCheckBox.setSelected(enableProbeAssociated);

                String probeAddress = (String) pageRecord.getControlValue(PROBE_ADDRESS_TEXTFIELD);
                probeAddressTextField.setText(probeAddress);
            }

            // Restoring these flags stops the upgrade suggestion and the exporter warning from
            // showing again on a later visit.
            if (pageRecord.hasControl(DUPLICATE_EXPORTERS_WARNING_SHOWN)) {
                Boolean duplicateExportersWarningShown = (Boolean) pageRecord.getControlValue(DUPLICATE_EXPORTERS_WARNING_SHOWN);
                this.duplicateExportersWarningShown = duplicateExportersWarningShown;
            }

            if (pageRecord.hasControl(UPGRADE_TNF_TO_FNF_SUGGESTION_SHOWN)) {
                Boolean upgradeTnfToFnfShown = (Boolean) pageRecord.getControlValue(UPGRADE_TNF_TO_FNF_SUGGESTION_SHOWN);
                this.upgradeTnfToFnfSuggestionShown = upgradeTnfToFnfShown;
            }
        }
        else {
            // Without a record, the Mediatrace checkbox is set up only under a NetFlow license.
            if (netflowLicenseSupported) {
                if (deviceModel.getDeviceInfoModel().isMediatraceCapable()) {
                    boolean isMediatraceConfigured = netflowProps.getMediatraceConfigurationState() == ConfigurationState.CONFIGURED;
                    // An already configured Mediatrace is shown checked and disabled, so this page
                    // cannot turn it off.
                    enableMediatraceCheckBox.setEnabled(!isMediatraceConfigured);
                    enableMediatraceCheckBox.setSelected(isMediatraceConfigured);
                }
                else {
                    enableMediatraceCheckBox.setVisible(false);
                    enableMediatraceCheckBox.setEnabled(false);
                    enableMediatraceCheckBox.setSelected(false);
                }
            }
        }
    }

    /**
     * Key names for this page's PageRecord entries.
     */
    private static String ENABLE_MEDIATRACE_CHECKBOX = "enableMediatraceCheckbox";
    private static String ENABLE_PROBE_ASSOCIATED_CHECKBOX = "enableProbeAssociatedCheckBox";
    private static String PROBE_ADDRESS_TEXTFIELD = "probeAddressTextField";
    private static String DUPLICATE_EXPORTERS_WARNING_SHOWN = "duplicateExportersWarningShown";
    private static String UPGRADE_TNF_TO_FNF_SUGGESTION_SHOWN = "upgradeTnfToFnfSuggestionShown";

    /**
     * Captures the controls and dialog flags into a new record that replaces this page's stored
     * record.
     */
    private void savePageRecord() {
        PageRecord pageRecord = new PageRecord(AddDeviceWizardBuilder.PageListEnum.SELECT_FEATURE_PAGE);

        // Saving only a true value means an unchecked state leaves no key, and updateForm then
        // leaves the checkbox as it is.
        if (enableMediatraceCheckBox.isSelected()) { // only save this if it is selected.
            pageRecord.setControlRecord(ENABLE_MEDIATRACE_CHECKBOX, Boolean.TRUE);
        }

        pageRecord.setControlRecord(ENABLE_PROBE_ASSOCIATED_CHECKBOX, enableProbeAssociatedCheckBox.isSelected());
        pageRecord.setControlRecord(PROBE_ADDRESS_TEXTFIELD, probeAddressTextField.getText());
        pageRecord.setControlRecord(DUPLICATE_EXPORTERS_WARNING_SHOWN, duplicateExportersWarningShown);
        pageRecord.setControlRecord(UPGRADE_TNF_TO_FNF_SUGGESTION_SHOWN, upgradeTnfToFnfSuggestionShown);

        wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
    }

    /**
     * Pushes all page choices into the device model in a fixed order: NBAR interfaces, NetFlow
     * interfaces, Mediatrace, then configProps stored on the device, and finally the probe
     * address.
     */
    @Override
    protected void updateModel() {
        qosProps = qosProps.withNbarEnabledInterfaces(selections.getNbarEnabledInterfaces());
        // configProps is rebuilt here, but it is stored on the device only after the NetFlow and
        // Mediatrace steps. updateNetflowInterfacesModel also stores its own copy along the way.
        configProps = configProps.withQosProperties(qosProps);

        updateNetflowInterfacesModel();

        // Only a selected checkbox changes the Mediatrace state, to CONFIGURE. Unchecking leaves
        // the existing state untouched.
        if (enableMediatraceCheckBox.isSelected()) {
            netflowProps = netflowProps.withMediatraceConfigurationState(ConfigurationState.CONFIGURE);
            configProps = configProps.withNetflowProperties(netflowProps);
        }

        deviceModel.setConfigProperties(configProps);

        updateModelForProbeFieldsOnly();
    }

    /**
     * Writes the table's NetFlow choices to exactly one list, TNF or FNF, using the same tests as
     * getNetflowSelectedInterfaces so that reading and writing agree. TNF is written and the FNF
     * list is set to null when TNF-only is used, FNF is unavailable, or TNF was configured before
     * without an upgrade. Otherwise FNF gets the list, and the TNF list is emptied when upgrading.
     */
    private void updateNetflowInterfacesModel() {
        List<String> selectedInterfaces = selections.getNetFlowEnabledInterfaces();
        List<String> emptyList = new ArrayList<>();
        // Only update the appropriate collection, TNF or FNF

        boolean useTnfOnly = netflowProps.useTnfOnly();
        boolean isFnfAvailable = fnfProps.isFlexibleNetflowAvailable();
        boolean isUpgradeTnfToFnf = netflowProps.isUpgradeFromTnfToFnf();
        // Example: if the previously enabled list has one entry and no upgrade was chosen, the
        // choices go to the TNF list even though FNF is available.
        boolean tnfAlreadyConfigured = netflowProps.getPreviouslyNetFlowEnabledInterfaces().size() > 0;

        if (isFnfAvailable && !useTnfOnly) {
            // reset fnfProps interfaces
            if (tnfAlreadyConfigured && !isUpgradeTnfToFnf) {
                netflowProps = netflowProps.withNetFlowEnabledInterfaces(selectedInterfaces);
                fnfProps = fnfProps.withMonitoredInterfaces(null);
                netflowProps = netflowProps.withFlexibleNetflowProperties(fnfProps);
                configProps = configProps.withNetflowProperties(netflowProps);

                deviceModel.setConfigProperties(configProps);
                return;
            }

            if (isUpgradeTnfToFnf) {
                // During an upgrade the TNF list is cleared so the same interfaces are not
                // monitored by both TNF and FNF.
                netflowProps = netflowProps.withNetFlowEnabledInterfaces(emptyList);
            }

            fnfProps = fnfProps.withMonitoredInterfaces(selectedInterfaces);
            netflowProps = netflowProps.withFlexibleNetflowProperties(fnfProps);
            configProps = configProps.withNetflowProperties(netflowProps);
            deviceModel.setConfigProperties(configProps);
        }
        else {
            netflowProps = netflowProps.withNetFlowEnabledInterfaces(selectedInterfaces);
            fnfProps = fnfProps.withMonitoredInterfaces(null);
            netflowProps = netflowProps.withFlexibleNetflowProperties(fnfProps);
            configProps = configProps.withNetflowProperties(netflowProps);

            deviceModel.setConfigProperties(configProps);
        }
    }

    // Stores the probe address when it is associated and well formed, otherwise clears it.
    private void updateModelForProbeFieldsOnly() {
        // An Ipv4Address is built only when the checkbox is on and the text passes
        // checkIsFormatted. In every other case the probe address is set to null.
        if (enableProbeAssociatedCheckBox.isSelected() && Ipv4Address.checkIsFormatted(probeAddressTextField.getText())) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withProbeAddress(new Ipv4Address(probeAddressTextField.getText())));
        }
        else {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withProbeAddress(null));
        }
    }

    /**
     * Reports whether the device's interface list has finished loading, read from the device's
     * status flag.
     */
    @Override
    protected boolean validateModelEarly() {
        return deviceModel.getConfigProperties().getStatusFlag(ConfigProperties.ConfigStatusFlag.FINISHED_LOADING_INTERFACE);
    }

    @Override
    public void showHelp() {
        // Opens the help topic for this page by its key.
        SdfHelpUtil.getInstance().showHelp("Enable_NBAR_Screen"); //NON-NLS-1$
    }

    /**
     * A table model holding the selected interfaces with their NBAR and NetFlow flags.
     */
    private class InterfaceTableModel extends AbstractTableModel {
        /**
         * Starts empty, so the table shows no rows until setInterfaces is called.
         */
        private List<String> interfaces = Collections.emptyList();
        private List<Boolean> nbarInterfaces = Collections.emptyList();
        private List<Boolean> netflowInterfaces = Collections.emptyList();

        /**
         * Copies the names and marks each row by membership in the enabled lists. Example:
         * selected [A, B, C] with NBAR enabled [B] gives NBAR flags [false, true, false]. A
         * repeated name in selected gives a repeated row.
         */
        void setInterfaces(List<String> selected, List<String> nbarEnabled, List<String> netflowEnabled) {
            this.interfaces = new ArrayList<>(selected);
            nbarInterfaces = new ArrayList<>(selected.size());
            netflowInterfaces = new ArrayList<>(selected.size());

            for (String interfaceName : interfaces) {
                nbarInterfaces.add(nbarEnabled.contains(interfaceName));
                netflowInterfaces.add(netflowEnabled.contains(interfaceName));
            }

            // Notifies the table that all rows changed, since the list lengths may differ from
            // before.
            fireTableDataChanged();
        }

        /**
         * Set the NBAR column to true for all editable interfaces.
         */
        public void selectAllNbar() {
            for (int i = 0; i < interfaces.size(); i++) {
                if (isCellEditable(i, 1)) {
                    nbarInterfaces.set(i, Boolean.TRUE);
                }
            }

            updateModel();
            fireTableDataChanged();
        }

        /**
         * Clears the NBAR flag on every row, including rows that are not editable. updateModel
         * then pushes the result to the device model.
         */
        public void selectNoneNbar() {
            if (qosProps.isEnableCef()) {
                for (int i = 0; i < interfaces.size(); i++) {
                    nbarInterfaces.set(i, Boolean.FALSE);
                }
            } else {
                Collections.fill(nbarInterfaces, Boolean.FALSE);
            }
            updateModel();
            fireTableDataChanged();
        }

        /**
         * Sets only the editable NetFlow cells to true, then pushes the result to the device
         * model.
         */
        public void selectAllNetFlow() {

            for (int i = 0; i < interfaces.size(); i++) {
                if (isCellEditable(i, 2)) {
                    netflowInterfaces.set(i, Boolean.TRUE);
                }
            }
            updateModel();
            fireTableDataChanged();
        }

        /**
         * Clears the NetFlow flag on every row, including rows that are not editable.
         */
        public void selectNoneNetFlow() {

            if (deviceModel.getDeviceInfoModel().isNetflowTopNCapable()) {
                for (int i = 0; i < interfaces.size(); i++) {
                    netflowInterfaces.set(i, Boolean.FALSE);
                }
            } else {
                Collections.fill(netflowInterfaces, Boolean.FALSE);
            }
            updateModel();
            fireTableDataChanged();
        }

        /**
         * Filters out names starting with "Null" or "Local" even when their flag is true. Such
         * flags can come in through setInterfaces from the stored list.
         */
        public List<String> getNbarEnabledInterfaces() {
            List<String> enabled = new ArrayList<>(interfaces.size());
            for (int i = 0; i < interfaces.size(); i++) {
                String interName = interfaces.get(i);
                if (!(interName.startsWith("Null")) && !interName.startsWith("Local")) {
                    if (nbarInterfaces.get(i)) {
                        enabled.add(interName);
                    }
                }
            }
            return enabled;
        }

        /**
         * Uses the same name filter as the NBAR list, so only real interfaces reach the NetFlow
         * properties.
         */
        public List<String> getNetFlowEnabledInterfaces() {
            List<String> enabled = new ArrayList<>(interfaces.size());
            for (int i = 0; i < interfaces.size(); i++) {
                String interName = interfaces.get(i);
                if (!(interName.startsWith("Null")) && !interName.startsWith("Local")) {
                    if (netflowInterfaces.get(i)) {
                        enabled.add(interName);
                    }
                }
            }
            return enabled;
        }

        @Override
        public int getRowCount() {
            return interfaces.size();
        }

        @Override
        public int getColumnCount() {
            // The three column indexes 0, 1 and 2 are the ones the renderers, the editors and
            // showPopup refer to.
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
            default:
                return null;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
            case 0:
                return interfaces.get(row);
            case 1:
                return nbarInterfaces.get(row);
            case 2:
                return netflowInterfaces.get(row);
            default:
                return null;
            }
        }

        /**
         * Each checkbox edit calls updateModel, so the device model always reflects the table
         * without waiting for the 3200 page event.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            if (col == 1) {
                Boolean selected = (Boolean) value;
                nbarInterfaces.set(row, selected);
            } else if (col == 2) {
                Boolean selected = (Boolean) value;
                netflowInterfaces.set(row, selected);
            }
            updateModel();
        }

        /**
         * Column 0 is never editable. Columns 1 and 2 follow the same conditions as their
         * renderers, and a null name returns false.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            String interName = (String) getValueAt(row, 0);
            if (null != interName) {
                if (col == 1) {
                    // Uses the qosProps field, so it depends on the 3199 page event having loaded
                    // the QoS properties.
                    boolean isEditable = qosLicenseSupported &&
                            deviceModel.getDeviceInfoModel().isNbarCapable() &&
                            qosProps.isInterCefEnabled(interName) &&
                            qosProps.isEnableCef() &&
                            (!interName.startsWith("Null") && !interName.startsWith("Local"));
                    return isEditable;
                } else if (col == 2) {
                    return netflowLicenseSupported &&
                            (deviceModel.getDeviceInfoModel().isNetflowCollectorCapable() || deviceModel.getDeviceInfoModel().isNetflowTopNCapable()) &&
                            deviceModel.getDeviceSettingsModel().getDeviceSettings().isNetflowPollingTypeSet() &&
                            (!interName.startsWith("Null") && !interName.startsWith("Local"));
                }
            }
            return false;
        }
    }

    /**
     * Status Enumeration
     */
    public enum EnableStatus {
        /**
         * Pending, In Progress, Succeeded, Failed, Already Enabled, Already Disabled.
         * 
         * <p>
         * The Icon and display name should not be null.
         */
        PENDING(new RectIcon(16, 16), "Pending"),
        /**
         * SUCCEEDED and ALREADY_ENABLED share the same icon and display name, as do D_SUCCEEDED
         * and ALREADY_DISABLED. Code can tell them apart only by the constant itself.
         */
        ENABLING(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png"), "In Progress"),
        SUCCEEDED(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png"), "Enabled"),
        D_SUCCEEDED(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/green_check.png"), "Disabled"),
        FAILED(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png"), "Failed"),
        ALREADY_ENABLED(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png"), "Enabled"),
        ALREADY_DISABLED(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/green_check.png"), "Disabled");

        /**
         * Both fields are checked for null in the constructor, so the getters return non-null
         * values.
         */
        private final Icon icon;
        private final String displayName;

        /**
         * A null icon or name throws IllegalArgumentException while the enum is being initialized,
         * which makes the whole enum unusable.
         */
        EnableStatus(Icon icon, String displayName) {
            if (icon == null) {
                throw new IllegalArgumentException("icon is null");
            }
            if (displayName == null) {
                throw new IllegalArgumentException("display name is null");
            }
            this.icon = icon;
            this.displayName = displayName;
        }

        /**
         * Getter for the embedded Icon.
         * 
         * @return the non-null Icon corresponding to this status.
         */
        public Icon getIcon() {
            // Returns the icon that was checked for null when the constant was built.
            return icon;
        }

        /**
         * Getter for the embedded display name.
         * 
         * @return the non-null display name for this status.
         */
        public String getDisplayName() {
            // Returns the label shown to the user, which can be the same for two different
            // constants.
            return displayName;
        }
    }
}
