/*
 * Builds a Swing panel that registers MSI endpoints through the client's MsiEndpointService. The
 * endpoints come either from IP addresses the user types or from a given list of VSOM devices. The
 * constructor picks the mode from whether that device list is empty and hands it to createPanel
 * and createButtonPanel, which build the matching input area and OK action. The radio buttons in
 * authtypeSelection carry mnemonics 0 to 3, which the OK action reads back to choose the
 * authentication type; their listeners show or hide the credential fields to suit. OK runs the
 * adds under a cancellable progress window and disposes the parent window on success, while Cancel
 * disposes it at once.
 */
package com.melritix.lanet.client.ui.menu.msi.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.NodeInfoCellRenderer;
import com.melritix.lanet.client.ui.wizard.discover.AddressEntryResultsWithPort;
import com.melritix.lanet.client.ui.wizard.discover.DeviceDiscoveryWithPortUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties.AuthenticationType;
import com.melritix.lanet.commons.core.msi.MsiEndpointService;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the input widgets as fields so the OK action built in createButtonPanel can read them when
 * clicked; those fields are assigned by createPanel, which the constructor calls first.
 */
public class MsiEndpointAddPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ActionBean okAction = new ActionBean();
    /**
     * Upper limit on how many addresses one OK may add. 1 << 18 is 262,144, and a larger list is
     * refused with a message before any endpoint is added.
     */
    private static final int MAX_DISCOVERY_ADDRESSES = 1 << 18;
    private JScrollPane ipRangeScroll;
    private JTextArea ipRangeTextArea;
    private ClientServices clientServices;
    private Window parentWindow;
    private JTextField userNameText;
    private JPasswordField passwordText;
    /**
     * The mnemonic (0 to 3) of the selected button model picks the authentication type in both OK
     * actions.
     */
    private ButtonGroup authtypeSelection;
    private JLabel userNameLabel;
    /**
     * Kept as a field because the OK action reads the certificate bytes from the chooser's
     * selected file, not from the text in selectedFile, which only displays the path.
     */
    private JFileChooser chooser;
    private JLabel fileLabel;
    private JTextField selectedFile;
    private JButton selectFileButton;
    private JLabel passwordLabel;
    /**
     * Devices to add in VSOM mode; an empty list means IP entry mode.
     */
    private List<VsomDevice> vsomDevices;
    /**
     * Created and filled in both modes, but shown and read by OK only in IP entry mode.
     */
    private JComboBox<NodeInfo> nodeSelector;

    /**
     * True when no VSOM devices were given; the user then types addresses and picks a node.
     */
    private boolean specifyIps;

    public MsiEndpointAddPanel(Window parentWindow, ClientServices clientServices) {
        // Passing an empty device list opens the panel in IP entry mode.
        this(parentWindow, clientServices, new ArrayList<>());
    }

    public MsiEndpointAddPanel(Window parentWindow, ClientServices clientServices, List<VsomDevice> vsomDevices) {
        this.clientServices = clientServices;
        this.parentWindow = parentWindow;
        this.vsomDevices = vsomDevices;
        // The list must not be null, since isEmpty is called on it. For example, three devices
        // give specifyIps false and the label text "Adding 3 VSOM devices."
        specifyIps = vsomDevices.isEmpty();

        // Three rows: the prompt label, the content panel that takes the spare height, and the
        // button row.
        this.setLayout(new MigLayout("", "grow", "[][grow][]"));
        JLabel label = new JLabel("Specify IP ranges (ex: 192.168.1.1-200) or one IP per line (ex: 192.168.1.1:8080):");
        if (!specifyIps) {
            label.setText("Adding " + vsomDevices.size() + " VSOM devices.");
        }
        add(label, "cell 0 0");
        // createPanel creates the widgets and assigns the fields that the OK listeners from
        // createButtonPanel read when clicked.
        add(createPanel(specifyIps), "grow, cell 0 1");
        add(createButtonPanel(specifyIps), "growx, cell 0 2");
    }

    /**
     * Fills a combo box with each NodeInfo from the node manager in list order, so the first node
     * is selected when any exist. The combo box and its label are added only in IP entry mode;
     * otherwise an empty panel is returned. If no nodes are listed, the selection stays null and
     * the IP mode OK action stops with a "No Node" warning.
     */
    private Component createNodePanel(boolean specifyIps) {
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new MigLayout("", "grow", "[]"));

        NodeManager nodeManager = clientServices.getNodeManager();
        List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();

        nodeSelector = new JComboBox<NodeInfo>();
        for (NodeInfo info : nodeInfos) {
            nodeSelector.addItem(info);
        }
        nodeSelector.setRenderer(new NodeInfoCellRenderer());

        if (specifyIps) {
            JLabel nodeLabel = new JLabel("Select Node Capable of Reaching Device(s):");
            jPanel.add(nodeLabel, "growx, cell 0 0");
            jPanel.add(nodeSelector, "growx, cell 0 1");
        }

        return jPanel;
    }

    /**
     * Builds the address box (shown only in IP entry mode), the node panel and the credentials
     * block. It also assigns the widget fields used by the radio listeners, the file button and
     * the OK actions.
     */
    private JPanel createPanel(boolean specifiyIps) {


        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new MigLayout("", "grow", "[]"));

        ipRangeScroll = new JScrollPane();
        ipRangeScroll.setSize(600, 80);
        ipRangeTextArea = new JTextArea();
        ipRangeTextArea.setSize(600, 80);
        // Each edit re-runs updateOKbutton, so OK is enabled only while the box holds text. In
        // VSOM mode the box is never added to the layout.
        ipRangeTextArea.getDocument().addDocumentListener(new UpdateOkayButtonListener());
        // Replaces the default traversal keys so Tab and Shift+Tab move focus out of the box
        // instead of inserting a tab character into the address list.
        ipRangeTextArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                new HashSet<>(Arrays.asList(KeyStroke.getKeyStroke("TAB"))));
        ipRangeTextArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                new HashSet<>(Arrays.asList(KeyStroke.getKeyStroke("shift TAB"))));
        ipRangeTextArea.setColumns(20);
        ipRangeTextArea.setRows(5);
        ipRangeScroll.setViewportView(ipRangeTextArea);

        if (specifiyIps) {
            // A second layout whose first row grows, so the address box takes the spare height. In
            // VSOM mode row 0 stays empty and the node panel in row 1 is empty too, leaving only
            // the credentials.
            contentPanel.setLayout(new MigLayout("", "grow", "[grow][]"));
            contentPanel.add(ipRangeScroll, "grow, cell 0 0");
        }

        JPanel credentialPanel = new JPanel();
        credentialPanel.setLayout(new MigLayout("", "[][grow]", "[]"));
        credentialPanel.setBorder(new TitledBorder("Credentials"));

        JPanel configGroup = new JPanel();
        configGroup.setLayout(new MigLayout("", "[][grow]", "[]"));

        JPanel buttonGroup = new JPanel();
        buttonGroup.setLayout(new MigLayout("", "[]", "[]"));

        authtypeSelection = new ButtonGroup();

        // Selected by default, which matches the initial widget state set below: user name and
        // password shown, file controls hidden.
        JRadioButton userNamePass = new JRadioButton("User/Password");
        // The mnemonic is the key the OK action switches on; 0 adds endpoints with
        // USERNAME_PASSWORD.
        userNamePass.setMnemonic(0);
        userNamePass.setSelected(true);
        // The listener touches fields that are assigned later in this method. This works because
        // it fires only on a click, after createPanel has returned.
        userNamePass.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = ((JRadioButton) e.getSource()).isSelected();
                if (selected) {
                    userNameLabel.setVisible(true);
                    userNameText.setVisible(true);
                    userNameText.setEnabled(true);

                    passwordText.setVisible(true);
                    passwordText.setEnabled(true);
                    passwordLabel.setVisible(true);

                    fileLabel.setVisible(false);
                    selectedFile.setVisible(false);
                    selectFileButton.setVisible(false);

                    userNameText.requestFocus();
                }
            }
        });
        authtypeSelection.add(userNamePass);

        JRadioButton userNamePassProxy = new JRadioButton("User/Password Proxy");
        // Mnemonic 1 maps to USERNAME_PASSWORD_PROXY; the fields shown are the same as for
        // User/Password.
        userNamePassProxy.setMnemonic(1);
        userNamePassProxy.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = ((JRadioButton) e.getSource()).isSelected();
                if (selected) {
                    userNameLabel.setVisible(true);
                    userNameText.setVisible(true);
                    userNameText.setEnabled(true);

                    passwordText.setVisible(true);
                    passwordText.setEnabled(true);
                    passwordLabel.setVisible(true);

                    fileLabel.setVisible(false);
                    selectedFile.setVisible(false);
                    selectFileButton.setVisible(false);

                    userNameText.requestFocus();
                }
            }
        });
        authtypeSelection.add(userNamePassProxy);

        JRadioButton certificateButton = new JRadioButton("Certificate");
        // Mnemonic 2 maps to CERTIFICATE. The password stays visible for the certificate, the file
        // picker appears, and the user name is hidden because its slot carries the certificate
        // path.
        certificateButton.setMnemonic(2);
        certificateButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = ((JRadioButton) e.getSource()).isSelected();
                if (selected) {
                    userNameLabel.setVisible(false);
                    userNameText.setVisible(false);
                    userNameText.setEnabled(false);

                    passwordText.setVisible(true);
                    passwordText.setEnabled(true);
                    passwordLabel.setVisible(true);

                    fileLabel.setVisible(true);
                    selectedFile.setVisible(true);
                    selectFileButton.setVisible(true);

                    passwordText.requestFocus();
                }
            }
        });
        authtypeSelection.add(certificateButton);

        JRadioButton caCertificateButton = new JRadioButton("CA Certificate");
        // Mnemonic 3 maps to CA_CERTIFICATE, which sends an empty user name and password, so every
        // credential field is hidden and no field takes focus.
        caCertificateButton.setMnemonic(3);
        caCertificateButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = ((JRadioButton) e.getSource()).isSelected();
                if (selected) {
                    userNameLabel.setVisible(false);
                    userNameText.setVisible(false);
                    userNameText.setEnabled(false);

                    passwordText.setVisible(false);
                    passwordText.setEnabled(false);
                    passwordLabel.setVisible(false);

                    fileLabel.setVisible(false);
                    selectedFile.setVisible(false);
                    selectFileButton.setVisible(false);
                }
            }
        });
        authtypeSelection.add(caCertificateButton);

        buttonGroup.add(userNamePass, "cell 0 0");
        buttonGroup.add(userNamePassProxy, "cell 0 1");
        buttonGroup.add(certificateButton, "cell 0 2");
        buttonGroup.add(caCertificateButton, "cell 0 3");

        userNameLabel = new JLabel("User Name: ");
        userNameText = new JTextField();
        userNameText.setSize(160, 20);
        configGroup.add(userNameLabel, "align right, cell 0 0");
        configGroup.add(userNameText, "grow, cell 1 0");

        passwordLabel = new JLabel("Password: ");
        passwordText = new JPasswordField();
        passwordText.setSize(160, 20);

        chooser = new JFileChooser();
        // The chooser offers .p12 files; the chosen file's bytes are later sent with CERTIFICATE
        // endpoints.
        FileNameExtensionFilter filter = new FileNameExtensionFilter("p12 certificates", "p12");
        chooser.setFileFilter(filter);

        JPanel fileSelectionPanel = new JPanel();
        fileSelectionPanel.setLayout(new MigLayout("", "[grow][]", "[]"));

        fileLabel = new JLabel("File: ");
        fileLabel.setVisible(false);

        selectedFile = new JTextField();
        // Read-only, so the displayed path can only come from the chooser.
        selectedFile.setEditable(false);
        selectedFile.setSize(160, 20);
        selectedFile.setVisible(false);

        selectFileButton = new JButton("...");
        selectFileButton.setVisible(false);
        selectFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A dialog closed without approval leaves the text field as it was.
                int returnVal = chooser.showOpenDialog(MsiEndpointAddPanel.this);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    selectedFile.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });

        fileSelectionPanel.add(selectedFile, "align left, growx, cell 0 0");
        fileSelectionPanel.add(selectFileButton, "align right, growx, cell 1 0");

        configGroup.add(passwordLabel, "align right, cell 0 1");
        configGroup.add(passwordText, "grow, cell 1 1");

        configGroup.add(fileLabel, "align right, cell 0 2");
        configGroup.add(fileSelectionPanel, "grow, cell 1 2");

        credentialPanel.add(buttonGroup, "cell 0 0");
        credentialPanel.add(configGroup, "grow, cell 1 0");

        contentPanel.add(createNodePanel(specifiyIps), "grow, cell 0 1");
        contentPanel.add(credentialPanel, "grow, cell 0 2");

        return contentPanel;
    }

    /**
     * Builds the OK and Cancel buttons. OK gets one of two listeners depending on the mode, and
     * both use the same switch on the selected mnemonic for each endpoint.
     */
    public ButtonPanel createButtonPanel(boolean specifiyIps) {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        okAction.setName("OK");

        if (specifiyIps) {
            okAction.setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Parses the trimmed text into addresses and error entries. The checks below
                    // run in order, and any failure shows a message and returns before anything is
                    // added.
                    final AddressEntryResultsWithPort addressEntryResults = DeviceDiscoveryWithPortUtils
                            .analyzeIpList(ipRangeTextArea.getText().trim());

                    // A single bad entry fits in a plain message dialog.
                    if (addressEntryResults.getAddressErrors().size() == 1) {
                        String messageString = "Invalid IP address entry for the following address:\n"
                                + addressEntryResults.getAddressErrors().get(0);
                        JOptionPane.showMessageDialog(MsiEndpointAddPanel.this, messageString,
                                "Invalid IP Address", JOptionPane.WARNING_MESSAGE);
                        return;
                    } else if (addressEntryResults.getAddressErrors().size() > 1) {
                        StringBuilder messageString = new StringBuilder();
                        messageString.append("Invalid IP address entry for the following addresses:\n");
                        for (String addressError : addressEntryResults.getAddressErrors()) {
                            messageString.append(addressError).append("\n");
                        }

                        // Several bad entries are listed in a read-only, borderless text area
                        // inside a scroll pane, so a long list stays within a 35 by 10 box.
                        JTextArea messageTextArea = new JTextArea(messageString.toString());

                        messageTextArea.setColumns(35);
                        messageTextArea.setRows(10);
                        messageTextArea.setBorder(null);
                        messageTextArea.setEditable(false);
                        messageTextArea.setOpaque(false);

                        JOptionPane.showMessageDialog(parentWindow, new JScrollPane(messageTextArea), "Invalid IP Addresses",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    if (addressEntryResults.getAddressesToBeDiscovered().isEmpty()) {
                        JOptionPane.showMessageDialog(MsiEndpointAddPanel.this, "No address entries to process.", "No Addresses",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    // For example, a range covering 300,000 addresses exceeds 262,144 and is
                    // refused.
                    if (addressEntryResults.getAddressesToBeDiscovered().size() > MAX_DISCOVERY_ADDRESSES) {
                        JOptionPane.showMessageDialog(MsiEndpointAddPanel.this,
                                String.format("You have specified too many addresses.  Please specify no more than %s addresses.",
                                        MAX_DISCOVERY_ADDRESSES),
                                "Too Many Addresses", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    // Null when the node manager listed no nodes.
                    if (nodeSelector.getSelectedItem() == null) {
                        JOptionPane.showMessageDialog(MsiEndpointAddPanel.this, "No node is available to reach the device(s).",
                                "No Node", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    try {
                        UiUtils.runWithProgressWindow(new Cancellable<List<String>>() {

                            private boolean isCanceled;

                            @Override
                            public List<String> call() throws Exception {
                                final List<String> validIps = new ArrayList<>();
                                final MsiEndpointService msiEndpointService = clientServices.getMsiEndpointService();

                                isCanceled = false;
                                // Read once before the loop, so every endpoint gets the same
                                // password.
                                final String password = new String(passwordText.getPassword());

                                // Every typed address is reached through the single node chosen in
                                // the combo box.
                                NodeInfo selectedItem = (NodeInfo) nodeSelector.getSelectedItem();
                                NodeId nodeId = selectedItem.getNodeId();
                                String nodeName = selectedItem.getName();

                                // Visits the addresses in the order returned by
                                // getAddressesToBeDiscoveredOrdered; each pair holds an address
                                // and its port.
                                for (Pair<Ipv4Address, Integer> ip : addressEntryResults
                                        .getAddressesToBeDiscoveredOrdered()) {

                                    String ipAddress = ip.getFirst().format();
                                    int port = ip.getSecond();

                                    // The authentication type is read from the selected radio
                                    // model on each pass; mnemonics 0 to 3 match the four cases.
                                    switch (authtypeSelection.getSelection().getMnemonic()) {
                                        case 0:
                                            msiEndpointService.addEndpoint(ipAddress, port, "",
                                                    new MsiAuthenticationProperties(ipAddress, userNameText.getText(), password,
                                                            AuthenticationType.USERNAME_PASSWORD),
                                                    null, nodeId, nodeName);
                                            break;
                                        case 1:
                                            msiEndpointService.addEndpoint(ipAddress, port, "",
                                                    new MsiAuthenticationProperties(ipAddress, userNameText.getText(), password,
                                                            AuthenticationType.USERNAME_PASSWORD_PROXY),
                                                    null, nodeId, nodeName);
                                            break;
                                        case 2:
                                            // Without a chosen file, the endpoint is added with an
                                            // empty path and null bytes.
                                            String certificatePath = "";
                                            byte[] byteArray = null;

                                            if (chooser.getSelectedFile() != null) {
                                                certificatePath = "/MSI/" + ipAddress + "/certificate.p12";
                                                // Read the certificate file so its bytes are sent with the endpoint
                                                byteArray = Files.readAllBytes(chooser.getSelectedFile().toPath());
                                            }

                                            msiEndpointService.addEndpoint(ipAddress, port, "",
                                                    new MsiAuthenticationProperties(ipAddress, certificatePath, password,
                                                            AuthenticationType.CERTIFICATE),
                                                    byteArray, nodeId, nodeName);
                                            break;
                                        case 3:
                                            msiEndpointService.addEndpoint(ipAddress, port, "",
                                                    new MsiAuthenticationProperties(ipAddress, "", "",
                                                            AuthenticationType.CA_CERTIFICATE),
                                                    null, nodeId, nodeName);
                                            break;
                                    }

                                    // Cancel is checked only after an add, so the current address
                                    // finishes and later ones are skipped. Endpoints already added
                                    // stay added.
                                    if (isCanceled) {
                                        break;
                                    }
                                }

                                return validIps;
                            }


                            @Override
                            public void cancel() {
                                // Only sets the flag; the loop in call sees it after its current
                                // add.
                                isCanceled = true;
                            }

                        }, parentWindow, "Checking IP's...");

                        // The dialog is disposed only when the run returns without an exception.
                        // On failure the error is logged and shown, and the panel stays open.
                        parentWindow.dispose();
                    } catch (Exception e) {
                        // Logs and reports any exception that reaches this handler, such as a
                        // failed certificate read. The panel stays open for another try, and
                        // endpoints added before the failure remain.
                        LOGGER.error("Unable to add MSI endpoints", e);
                        JOptionPane.showMessageDialog(MsiEndpointAddPanel.this, "Unable to add MSI endpoints: " + e.getMessage(),
                                "Add Endpoints Failed", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // Reached only after the parent window has been disposed.
                    setVisible(false);
                }
            });
        } else {
             // VSOM mode skips address parsing and the node choice; each device supplies its own
             // node, name and address.
             okAction.setActionListener(new ActionListener() {
                 @Override
                 public void actionPerformed(ActionEvent e) {
                     try {
                         UiUtils.runWithProgressWindow(new Cancellable<List<String>>() {

                             private boolean isCanceled;

                             @Override
                             public List<String> call() throws Exception {
                                 final List<String> validIps = new ArrayList<>();
                                 final MsiEndpointService msiEndpointService = clientServices.getMsiEndpointService();

                                 isCanceled = false;
                                 final String password = new String(passwordText.getPassword());

                                 for (VsomDevice device : vsomDevices) {

                                     // Unlike IP mode, the node comes from the device, so devices
                                     // in one list may be added through different nodes.
                                     NodeId nodeId = device.getNodeId();
                                     String nodeName = device.getNodeName();

                                     String ipAddress = "";
                                     // Only the first of a device's addresses is used; a device
                                     // with no addresses gets an empty address.
                                     if(!device.getIps().isEmpty()) {
                                         ipAddress = device.getIps().get(0);
                                     }
                                     // The device name becomes the endpoint alias, where IP mode
                                     // passes an empty string.
                                     String alias = device.getName();

                                     // No port is known for a VSOM device, so -1 is passed.
                                     int port = -1;

                                     switch (authtypeSelection.getSelection().getMnemonic()) {
                                         case 0:
                                             msiEndpointService.addEndpoint(ipAddress, port, alias,
                                                     new MsiAuthenticationProperties(ipAddress, userNameText.getText(), password,
                                                             AuthenticationType.USERNAME_PASSWORD),
                                                     null, nodeId, nodeName);
                                             break;
                                         case 1:
                                             msiEndpointService.addEndpoint(ipAddress, port, alias,
                                                     new MsiAuthenticationProperties(ipAddress, userNameText.getText(), password,
                                                             AuthenticationType.USERNAME_PASSWORD_PROXY),
                                                     null, nodeId, nodeName);
                                             break;
                                         case 2:
                                             String certificatePath = "";
                                             byte[] byteArray = null;

                                             if (chooser.getSelectedFile() != null) {
                                                 // The path uses the device's first address, giving
                                                 // /MSI//certificate.p12 when the device has none.
                                                 certificatePath = "/MSI/" + ipAddress + "/certificate.p12";
                                                 // Read the certificate file so its bytes are sent with the endpoint
                                                 byteArray = Files.readAllBytes(chooser.getSelectedFile().toPath());
                                             }

                                             msiEndpointService.addEndpoint(ipAddress, port, alias,
                                                     new MsiAuthenticationProperties(ipAddress, certificatePath, password,
                                                             AuthenticationType.CERTIFICATE),
                                                     byteArray, nodeId, nodeName);
                                             break;
                                         case 3:
                                             msiEndpointService.addEndpoint(ipAddress, port, alias,
                                                     new MsiAuthenticationProperties(ipAddress, "", "",
                                                             AuthenticationType.CA_CERTIFICATE),
                                                     null, nodeId, nodeName);
                                             break;
                                     }

                                     // Same cancel rule as in IP mode: the current device
                                     // completes before the loop stops.
                                     if (isCanceled) {
                                         break;
                                     }
                                 }

                                 return validIps;
                             }


                             @Override
                             public void cancel() {
                                 isCanceled = true;
                             }

                         }, parentWindow, "Checking IP's...");

                         // As in IP mode, the window is disposed only when the run completes
                         // without throwing.
                         parentWindow.dispose();
                     } catch (Exception ex) {
                         LOGGER.error("Unable to add MSI endpoints", ex);
                         JOptionPane.showMessageDialog(MsiEndpointAddPanel.this, "Unable to add MSI endpoints: " + ex.getMessage(),
                                 "Add Endpoints Failed", JOptionPane.ERROR_MESSAGE);
                         return;
                     }

                     setVisible(false);
                 }

             });

        }
        // ButtonPanel places the buttons by the role constant each is added with.
        panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);
        ActionBean cancelAction = new ActionBean();
        cancelAction.setName("Cancel");
        cancelAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closes the parent window without adding anything.
                cancelAction();
            }
        });
        panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

        // Evaluates to !specifiyIps. OK starts enabled in VSOM mode, where the device list is
        // already known, and disabled in IP mode until the box has text.
        okAction.setEnabled(false | !specifiyIps);

        return panel;
    }



    /**
     * Tests the untrimmed text, so whitespace alone enables OK; the OK action trims the text
     * before parsing it.
     */
    private void updateOKbutton() {
        boolean okFlag = false;

            okFlag = !ipRangeTextArea.getText().isEmpty();

        // Only enable the OK button if there is text in the ip range text box
        okAction.setEnabled(okFlag);
    }

    // For the ip address range text box
    class UpdateOkayButtonListener implements DocumentListener {

        /**
         * All three document events route to updateOKbutton, so insertions, removals and attribute
         * changes each re-check whether the box is empty.
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
            updateOKbutton();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateOKbutton();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateOKbutton();
        }
    }

    public void close() {
    }

    /**
     * Disposes the parent window directly, without hiding this panel first.
     */
    private void cancelAction() {
        parentWindow.dispose();
    }

}
