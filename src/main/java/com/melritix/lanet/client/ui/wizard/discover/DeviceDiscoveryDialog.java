/*
 * A modal dialog gathers what a device discovery needs in three steps and writes the answers into
 * the DiscoveryModel it is given. The steps are the addresses to scan (typed ranges and single
 * IPs, or one seed address with a hop count), the SNMP credentials, and the node that runs the
 * scan. The constructor fills in add-mode defaults and then builds the controls in init, which the
 * content and button panels place later. Document, radio and SNMP-panel listeners call
 * updateOKbutton to keep OK enabled only while the input is usable. OK validates everything and
 * marks the model not cancelled before closing, while Cancel and the window close button mark it
 * cancelled.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.client.ui.wizard.component.SnmpCredentialPanel;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDiscoveryDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Upper limit on individual addresses after ranges are expanded, checked when OK is pressed; a
     * list that expands to 262145 addresses is rejected with a message and the dialog stays open.
     */
    private static final int MAX_DISCOVERY_ADDRESSES = 262144;
    private final ClientServices clientServices;
    private final AddDeviceWizardUtils wizardUtils;
    private final DiscoveryModel discoveryModel;
    private final SnmpCredentialPanel snmpCredentialsPanel;
    private final ActionBean okAction = new ActionBean();
    /**
     * Recomputed from the SNMP panel on every updateOKbutton call, so it only reflects the panel's
     * state as of the last edit or radio change.
     */
    private boolean isSnmpConnectionInfoValid = false;
    /**
     * Stays null until OK is pressed; a null result from the SNMP panel blocks the submission.
     */
    private SnmpConnectionSettings snmpConnectionSettings;
    private JComboBox hopsCombo;
    private JLabel hopsLabel;
    private JRadioButton ipRangeRadioBtn;
    private JScrollPane ipRangeScroll;
    private JTextArea ipRangeTextArea;
    private JLabel ipSeedLabel;
    private JRadioButton ipSeedRadioBtn;
    private JTextField ipSeedTextbox;
    private ButtonGroup radioBtnGrp;
    private JComboBox<NodeInfo> nodeCombo;
    /**
     * Both colours are read from the seed text box, once before and once after it is disabled in
     * init, and are then applied to the range text area when the radio buttons switch.
     */
    private Color disabledColor;
    private Color enabledColor;

    /**
     * Both services and model are null-checked before use. In add mode the model's node is preset
     * to the local node and that node's netflow export port is fetched. init runs last because it
     * registers a listener on snmpCredentialsPanel, which must already exist.
     */
    private DeviceDiscoveryDialog(Window parent, boolean modal, DiscoveryModel discoveryModel, ClientServices clientServices) {
        super(parent, "Device Discovery");
        this.setModal(modal);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(discoveryModel);
        this.discoveryModel = discoveryModel;
        if (discoveryModel.isAddMode()) {
            NodeId localNodeId = clientServices.getNodeManager().getLocalNodeId();
            this.discoveryModel.setNodeId(localNodeId);
            try {
                // The remote lookup runs behind a progress window; any failure is logged and the
                // port is cleared to null, so the dialog still opens without it.
                Integer netflowExportPort = UiUtils.runWithProgressWindow((Callable<Integer>) () -> clientServices.getRemotePropertiesService().getNetflowExportPort(localNodeId), parent, "Retrieving netflow export port from node...");
                discoveryModel.setNetflowExportPort(netflowExportPort);
            } catch (Exception e) {
                LOGGER.error("", e);
                discoveryModel.setNetflowExportPort(null);
            }
        }
        this.clientServices = clientServices;
        this.wizardUtils = new AddDeviceWizardUtils(clientServices);
        this.snmpCredentialsPanel = new SnmpCredentialPanel(this.clientServices, this.clientServices.getClientActions().getMainFrame());
        this.init();
    }

    /**
     * The dialog is modal, so setVisible blocks until OK or Cancel disposes it; the caller then
     * reads the outcome from discoveryModel, including its cancelled flag.
     */
    public static void showDialog(Window parent, DiscoveryModel discoveryModel, ClientServices clientServices) {
        DeviceDiscoveryDialog deviceDiscoveryDialog = new DeviceDiscoveryDialog(parent, true, discoveryModel, clientServices);
        deviceDiscoveryDialog.pack();
        deviceDiscoveryDialog.setResizable(false);
        UiUtils.centerWindow(deviceDiscoveryDialog);
        deviceDiscoveryDialog.setVisible(true);
    }

    private void init() {
        this.radioBtnGrp = new ButtonGroup();
        this.ipRangeScroll = new JScrollPane();
        this.ipRangeTextArea = new JTextArea();
        // Each edit to the range text re-evaluates whether OK may be enabled.
        this.ipRangeTextArea.getDocument().addDocumentListener(new DeviceDiscoveryDialog.UpdateOkayButtonListener());
        // Let TAB / shift TAB move focus instead of inserting tab characters
        this.ipRangeTextArea.setFocusTraversalKeys(0, new HashSet(Collections.singletonList(KeyStroke.getKeyStroke("TAB"))));
        this.ipRangeTextArea.setFocusTraversalKeys(1, new HashSet(Collections.singletonList(KeyStroke.getKeyStroke("shift TAB"))));
        this.ipSeedLabel = new JLabel();
        this.hopsLabel = new JLabel();
        this.hopsCombo = new JComboBox();
        // Changes in the SNMP panel also re-evaluate OK, since valid SNMP info is required in both
        // scan modes.
        this.snmpCredentialsPanel.addWizardPanelListener((event) -> {
            this.updateOKbutton();
        });
        // Closing the window is handled as Cancel so the model is marked cancelled rather than
        // left unset.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                DeviceDiscoveryDialog.this.cancelAction();
            }
        });
        DeviceDiscoveryDialog.RadioBtnActionController rbListener = new DeviceDiscoveryDialog.RadioBtnActionController();
        // The range mode starts selected, which is why the seed text box and hops combo are
        // disabled further down.
        this.ipRangeRadioBtn = new JRadioButton("Specify IP ranges (ex: 192.168.1.1-200) or one IP per line:", true);
        this.ipRangeRadioBtn.addActionListener(rbListener);
        this.ipSeedRadioBtn = new JRadioButton();
        this.ipSeedRadioBtn.addActionListener(rbListener);
        this.ipRangeTextArea.setColumns(20);
        this.ipRangeTextArea.setRows(4);
        this.ipRangeScroll.setViewportView(this.ipRangeTextArea);
        this.ipSeedTextbox = new JTextField();
        // Read while the text box is still enabled; disabledColor below is read after
        // setEnabled(false).
        this.enabledColor = this.ipSeedTextbox.getBackground();
        this.ipSeedTextbox.getDocument().addDocumentListener(new DeviceDiscoveryDialog.UpdateOkayButtonListener());
        this.ipSeedTextbox.setEnabled(false);
        this.ipSeedTextbox.addFocusListener(new TextSelectingFocusAdapter(this.ipSeedTextbox));
        this.disabledColor = this.ipSeedTextbox.getBackground();
        this.ipSeedRadioBtn.setText("Specify seed device to scan");
        this.ipSeedLabel.setText("IP Address");
        this.hopsLabel.setText("Hops");
        // Hop counts are stored as strings and parsed back to an int when OK is pressed.
        this.hopsCombo.setModel(new DefaultComboBoxModel(new String[]{"1", "2", "3", "4", "5"}));
        this.hopsCombo.setEnabled(false);
        this.radioBtnGrp.add(this.ipRangeRadioBtn);
        this.radioBtnGrp.add(this.ipSeedRadioBtn);
        this.nodeCombo = new JComboBox();
        // The list returned by the node manager is sorted in place before it fills the combo.
        List<NodeInfo> nodeInfos = this.clientServices.getNodeManager().getNodeInfos();
        // Local node first, the rest by name
        nodeInfos.sort((node1, node2) -> {
            if (node1.isLocal()) {
                return -1;
            } else if (node2.isLocal()) {
                return 1;
            } else {
                return node1.getName().compareTo(node2.getName());
            }
        });

        // The first item added becomes the default selection, so with this ordering the local node
        // is preselected.
        for (NodeInfo node : nodeInfos) {
            this.nodeCombo.addItem(node);
        }

        // Shows each node by its name instead of its toString; other values fall back to toString.
        this.nodeCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof NodeInfo) {
                    label.setText(((NodeInfo) value).getName());
                } else {
                    label.setText(value.toString());
                }

                return label;
            }
        });
        this.setInitFocusedComponent(this.ipRangeTextArea);
    }

    /**
     * Returning null leaves out the top banner; the per-step banners are added inside the content
     * panel instead.
     */
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * A vertical box layout where only the SNMP step is flexible, so it takes any extra height
     * while the step 1 and step 3 panels keep their preferred size.
     */
    public JComponent createContentPanel() {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new JideBoxLayout(contentPanel, 1));
        contentPanel.add(new BannerPanel("Step 1: Specify what to scan"), "fix");
        contentPanel.add(this.creatStep1Panel(), "fix");
        contentPanel.add(new BannerPanel("Step 2: Specify SNMP settings"), "fix");
        contentPanel.add(this.creatStep2Panel(), "flexible");
        contentPanel.add(new BannerPanel("Step 3: Specify node"), "fix");
        contentPanel.add(this.creatStep3Panel(), "fix");
        return contentPanel;
    }

    private JPanel creatStep1Panel() {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, 1));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
        panel.add(this.ipRangeRadioBtn, "fix");
        panel.add(this.ipRangeScroll, "fix");
        panel.add(this.ipSeedRadioBtn, "fix");
        JPanel ipPanel = new JPanel();
        // A horizontal row with 5-pixel gaps in which only the seed text box stretches.
        ipPanel.setLayout(new JideBoxLayout(ipPanel, 0, 5));
        ipPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 0));
        ipPanel.add(this.ipSeedLabel, "fix");
        ipPanel.add(this.ipSeedTextbox, "flexible");
        ipPanel.add(this.hopsLabel, "fix");
        ipPanel.add(this.hopsCombo, "fix");
        panel.add(ipPanel, "fix");
        return panel;
    }

    private JPanel creatStep2Panel() {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, 1));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
        panel.add(this.snmpCredentialsPanel, "flexible");
        return panel;
    }

    private JPanel creatStep3Panel() {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, 1));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 20));
        panel.add(this.nodeCombo, "fix");
        return panel;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        this.okAction.setName("OK");
        // Steps run in a fixed order: SNMP settings, node and netflow port are written to the
        // model first, then the address input is checked. Any failed check shows a message and
        // returns with the dialog still open, but the SNMP, node and port values already written
        // stay in the model.
        this.okAction.setActionListener((event) -> {
            this.snmpConnectionSettings = this.snmpCredentialsPanel.getSnmpConnectionSettings();
            if (this.snmpConnectionSettings == null) {
                JOptionPane.showMessageDialog(this, "Unable to Connect without SNMP information.", "No SNMP information", 1);
            } else {
                // When the panel reports default settings the shared default spec is stored as is;
                // otherwise the entered settings are converted into a spec, with the default spec
                // passed in as well.
                SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = this.snmpCredentialsPanel.usingDefaultSettings() ?
                        DefaultSnmpConnectionSettingsSpec.getInstance() :
                            SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(this.snmpConnectionSettings, DefaultSnmpConnectionSettingsSpec.getInstance());
                this.discoveryModel.setGlobalSnmpConnectionSettingsSpec(snmpConnectionSettingsSpec);
                this.discoveryModel.getDiscoveryModelState().setUseDefaultSnmpSettings(this.snmpCredentialsPanel.usingDefaultSettings());
                // The combo is filled in init and preselects its first node, so a node is normally
                // selected here.
                NodeInfo node = (NodeInfo) this.nodeCombo.getSelectedItem();
                this.discoveryModel.setNodeId(node.getNodeId());
                Integer netflowExportPort;
                try {
                    // The inner catch turns a failed remote lookup into a null port. The outer
                    // catch covers a failure of the progress window call itself. In both cases
                    // discovery continues without a port.
                    netflowExportPort = UiUtils.runWithProgressWindow((Callable<Integer>) () -> {
                        try {
                            return this.clientServices.getRemotePropertiesService().getNetflowExportPort(node.getNodeId());
                        } catch (Exception e1) {
                            LOGGER.error("", e1);
                            return null;
                        }
                    }, (Window) this.getParent(), "Retrieving netflow export port from node...");
                } catch (Exception e) {
                    LOGGER.error("", e);
                    netflowExportPort = null;
                }

                this.discoveryModel.setNetflowExportPort(netflowExportPort);
                if (this.ipSeedRadioBtn.isSelected()) {
                    String seedIp = this.ipSeedTextbox.getText();
                    // Surrounding whitespace is trimmed; an address the Ipv4Address constructor
                    // rejects with IllegalArgumentException is reported and the dialog stays open.
                    seedIp = seedIp.trim();

                    try {
                        Ipv4Address ipAddress = new Ipv4Address(seedIp);
                        // The combo only offers 1 to 5, so the fallback of 0 applies only when
                        // nothing is selected.
                        int hop = NumberUtils.toInt((String) this.hopsCombo.getSelectedItem(), 0);
                        this.discoveryModel.setSeededDiscovery(ipAddress, hop);
                    } catch (IllegalArgumentException iae) {
                        JOptionPane.showMessageDialog(this, "Invalid IP address: " + seedIp, "Invalid IP Address", 1);
                        return;
                    }
                } else {
                    // The trimmed text is analysed into error entries and ranges to discover. A
                    // single error gets a short message; several errors are listed in a read-only
                    // 35 by 10 scrollable text area.
                    AddressEntryResults addressEntryResults = DeviceDiscoveryUtils.analyzeIpList(this.ipRangeTextArea.getText().trim());
                    if (addressEntryResults.getAddressErrors().size() == 1) {
                        String messageString = "Invalid IP address entry for the following address:\n" + addressEntryResults.getAddressErrors().get(0);
                        JOptionPane.showMessageDialog(this, messageString, "Invalid IP Address", 2);
                        return;
                    }

                    if (addressEntryResults.getAddressErrors().size() > 1) {
                        StringBuilder messageString = new StringBuilder();
                        messageString.append("Invalid IP address entry for the following addresses:\n");

                        for (String addressError : addressEntryResults.getAddressErrors()) {
                            messageString.append(addressError).append("\n");
                        }

                        JTextArea messageTextArea = new JTextArea(messageString.toString());
                        messageTextArea.setColumns(35);
                        messageTextArea.setRows(10);
                        messageTextArea.setBorder(null);
                        messageTextArea.setEditable(false);
                        messageTextArea.setOpaque(false);
                        JOptionPane.showMessageDialog(this, new JScrollPane(messageTextArea), "Invalid IP Addresses", 2);
                        return;
                    }

                    // Ranges are expanded into individual addresses only to count them; the model
                    // receives the ranges themselves below.
                    int numIndividualIps = DeviceDiscoveryUtils.getIndividualIpAddressList(addressEntryResults.getSiteIpRangesToBeDiscovered()).size();
                    if (numIndividualIps == 0) {
                        JOptionPane.showMessageDialog(this, "No address entries to process.", "No Addresses", 1);
                        return;
                    }

                    if (numIndividualIps > MAX_DISCOVERY_ADDRESSES) {
                        JOptionPane.showMessageDialog(this, String.format("You have specified too many addresses.  Please specify no more than %s addresses.", MAX_DISCOVERY_ADDRESSES), "Too Many Addresses", 1);
                        return;
                    }

                    this.discoveryModel.setBulkiIdentifyIpDeviceList(addressEntryResults.getSiteIpRangesToBeDiscovered());
                }

                // This is the only path that clears the cancelled flag, and it is reached only
                // after every check above has passed.
                this.discoveryModel.getDiscoveryModelState().setCancelled(false);
                this.setVisible(false);
                this.dispose();
            }

        });
        panel.add(new JButton(this.okAction), "AFFIRMATIVE");
        ActionBean cancelAction = new ActionBean();
        cancelAction.setName("Cancel");
        cancelAction.setActionListener((e) -> {
            this.cancelAction();
        });
        panel.add(new JButton(cancelAction), "CANCEL");
        // OK starts disabled until updateOKbutton enables it. It is also the dialog's default
        // action, and Cancel is registered as the default cancel action.
        this.okAction.setEnabled(false);
        this.setDefaultAction(this.okAction);
        this.setDefaultCancelAction(cancelAction);
        return panel;
    }

    /**
     * Only non-emptiness is checked here, without trimming. For example, a range area holding just
     * spaces enables OK, and the stricter parsing and counting happen when OK is pressed. The
     * field checked follows the selected radio button.
     */
    private void updateOKbutton() {
        this.isSnmpConnectionInfoValid = this.snmpCredentialsPanel.validInfo();
        boolean okFlag;
        if (this.ipRangeRadioBtn.isSelected()) {
            okFlag = this.isSnmpConnectionInfoValid && !this.ipRangeTextArea.getText().isEmpty();
        } else {
            okFlag = this.isSnmpConnectionInfoValid && !this.ipSeedTextbox.getText().isEmpty();
        }

        this.okAction.setEnabled(okFlag);
    }

    /**
     * Used by the Cancel button and the window close handler; marks the model cancelled before
     * hiding and disposing, so a caller blocked in showDialog resumes.
     */
    private void cancelAction() {
        this.discoveryModel.getDiscoveryModelState().setCancelled(true);
        this.setVisible(false);
        this.dispose();
    }

    /**
     * All three document events route to updateOKbutton, so typing, deleting and attribute changes
     * each refresh the OK state.
     */
    class UpdateOkayButtonListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            DeviceDiscoveryDialog.this.updateOKbutton();
        }

        public void removeUpdate(DocumentEvent e) {
            DeviceDiscoveryDialog.this.updateOKbutton();
        }

        public void changedUpdate(DocumentEvent e) {
            DeviceDiscoveryDialog.this.updateOKbutton();
        }
    }

    /**
     * Shared by both radio buttons. It enables the selected mode's inputs and disables the
     * other's, swaps the range area's background colour, moves focus to the active field, and then
     * refreshes OK because the field it checks has changed.
     */
    private class RadioBtnActionController implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            boolean seedControlsOn = DeviceDiscoveryDialog.this.ipSeedRadioBtn.isSelected();
            DeviceDiscoveryDialog.this.ipRangeTextArea.setEnabled(!seedControlsOn);
            DeviceDiscoveryDialog.this.ipSeedTextbox.setEnabled(seedControlsOn);
            DeviceDiscoveryDialog.this.hopsCombo.setEnabled(seedControlsOn);
            if (seedControlsOn) {
                DeviceDiscoveryDialog.this.ipSeedTextbox.requestFocus();
                DeviceDiscoveryDialog.this.ipRangeTextArea.setBackground(DeviceDiscoveryDialog.this.disabledColor);
                DeviceDiscoveryDialog.this.ipSeedTextbox.setEnabled(true);
            } else {
                DeviceDiscoveryDialog.this.ipRangeTextArea.setBackground(DeviceDiscoveryDialog.this.enabledColor);
                DeviceDiscoveryDialog.this.ipRangeTextArea.requestFocus();
            }

            DeviceDiscoveryDialog.this.updateOKbutton();
        }

    }
}
