/*
 * Shows a modal Swing form that either registers a new node and then writes its connection file,
 * or writes the connection file for a node that already exists. Which of the two it does depends
 * on whether a NodeInfo is passed to the constructor. Each editable field feeds a
 * BackupFormValidator kept in one list, and every edit, browse or password change ends in
 * validateForm, which enables the action button only when all validators pass. When clicked, the
 * button confirms any overwrite and, in add mode, creates the node through the node manager. It
 * then packs server host, server port and node address into RemoteConfParams and hands them, with
 * the path and password fields, to ExportNodeConnAction.
 */
package com.melritix.lanet.server.management.nodeini;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialLineBorder;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.common.core.service.AkkaApplicationProperties;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.server.management.ServerProperty;
import com.melritix.lanet.server.management.csp.MCSPNodeManager;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.backup.BackupDialog;
import com.melritix.lanet.server.management.ui.backup.BackupDialogCloseAction;
import com.melritix.lanet.server.management.ui.backup.BackupFormValidator;
import com.melritix.lanet.server.management.ui.backup.BackupLocationFilledListener;
import com.melritix.lanet.server.management.ui.backup.ExportPasswordCheckboxListener;
import com.melritix.lanet.server.management.ui.backup.PasswordFieldCompareListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclass of BackupDialog, so the reused backup listeners below can be given this dialog as their
 * owner and can be stored as validators alongside the node field checks.
 */
public class ExportNodeConnDialog extends BackupDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * FILE_EXT has no dot and is used for the chooser filter. DOT_FILE_EXT is appended to a chosen
     * path that lacks it, so "/tmp/edge1" becomes "/tmp/edge1.nodeconn".
     */
    private static String FILE_EXT = "nodeconn";
    private static String DOT_FILE_EXT = "." + FILE_EXT;

    /**
     * True only when a NodeInfo was supplied. The three existing* fields then hold its id, name
     * and address; in add mode they are all null.
     */
    private final boolean isExportNodeConnMode;
    private final NodeId existingNodeId;
    private final String existingNodeName;
    private final Ipv4Address existingAddress;

    private final JTextField exportLocationField = new JTextField();

    private final JTextField passwordField = new JPasswordField();
    private final JTextField reEnterPasswordField = new JPasswordField();

    private final JButton browseButton = new JButton("Browse...");
    private JButton exportButton = new JButton("Export");
    private final JButton cancelButton = new JButton("Cancel");

    private final JCheckBox encryptCheckbox = new JCheckBox("Encrypt");

    private JFormattedTextField nodeNameField;
    /**
     * Created only in add mode. In export mode the name field is disabled and has no validator.
     */
    private BackupFormValidator nodeNameFieldValidator;

    /**
     * A snapshot of the node manager's nodes, taken once in the constructor. The duplicate-name
     * check reads this list, so a node added elsewhere while the dialog is open is not seen.
     */
    private final List<NodeInfo> nodeInfos = new ArrayList<>();

    private JFormattedTextField ipAddressTextField;
    private BackupFormValidator ipAddressTextFieldValidator;

    /**
     * Filled while the panels are built, in this order: name check and IP check (add mode only),
     * then the location listener and the password compare listener. validateForm walks the list in
     * this order.
     */
    private final List<BackupFormValidator> validators = new ArrayList<>();

    /**
     * Passing null puts the dialog in add mode. Because the dialog is modal, setVisible blocks
     * until it closes.
     */
    public static void showCreateNodeDialog(ManagementServices services) {
        ExportNodeConnDialog dlg = new ExportNodeConnDialog(services, null);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    /**
     * A non-null existingNodeInfo selects export mode. Passing null here behaves exactly like
     * showCreateNodeDialog.
     */
    public static void showExportNodeConnDialog(ManagementServices services, NodeInfo existingNodeInfo) {
        ExportNodeConnDialog dlg = new ExportNodeConnDialog(services, existingNodeInfo);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    /**
     * The mode fields and nodeInfos must be set before initUi, because the panel builders and
     * validators read them.
     */
    private ExportNodeConnDialog(ManagementServices services, NodeInfo existingNodeInfo) {
        super(services);
        this.isExportNodeConnMode = existingNodeInfo != null;
        this.existingNodeId = existingNodeInfo != null ? existingNodeInfo.getNodeId() : null;
        this.existingNodeName = existingNodeInfo != null ? existingNodeInfo.getName() : null;
        this.existingAddress = existingNodeInfo != null ? existingNodeInfo.getNodeAddress() : null;

        nodeInfos.addAll(services.getNodeManager().getNodeInfos());
        initUi();
    }

    /**
     * Builds the form panel and then the button panel. pack runs after both are added so the
     * non-resizable dialog is sized to its contents, and setLocationRelativeTo runs after pack so
     * positioning uses that final size.
     */
    public void initUi() {
        MigLayout layout = new MigLayout(
                "insets 5 5 5 5",
                "[grow, fill]",
                "[" +
                        "][" +
                        "]"
        );
        getContentPane().setLayout(layout);

        setResizable(false);
        setTitle(isExportNodeConnMode ? "Export Node Connection File" : "Add Node");
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        getContentPane().add(createFormPanel(), "span");
        getContentPane().add(createButtonPanel(), "align right, grow");
        pack();
        setLocationRelativeTo(getServices().getParentWindow());
        SdfUiUtils.setEscAsCloseAction(this);
    }

    private JPanel createFormPanel() {
        JPanel panel = new JPanel(new MigLayout(
                "insets 1 1 1 1",
                "[]",
                "[grow, fill] 10 " +
                "[grow, fill]"
        ));
        panel.add(createNodeInformationPanel(), "wrap");
        panel.add(createExportOptionsPanel(), "wrap");

        return panel;
    }

    /**
     * Builds the name and IP rows. In export mode both fields are prefilled from the existing node
     * and disabled. In add mode each field gets a validator appended to the validators list.
     */
    private JPanel createNodeInformationPanel() {
        MigLayout layout = new MigLayout(
                "",             // Layout constraints
                "[]5[][]",     // Column constraints
                "[grow0][grow0][grow0][100%]"    // Row constraints
        );
        JPanel panel = new JPanel(layout);
        CompoundBorder border = BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(new PartialLineBorder(Color.gray, 1, true), "Node Information", TitledBorder.LEADING, TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setBorder(border);

        // Row: 0, Column: 0
        panel.add(new JLabel("* Node Name: "));

        // Row: 0, Column: 1,2
        nodeNameField = new JFormattedTextField(Formatters.getStringFormatter((Validator) new RegexValidator("[a-zA-Z0-9_\\-]*")));
        nodeNameField.setColumns(20);
        nodeNameField.setDocument(new LimitDocument(30));

        // Both the property-change and key-release hooks revalidate, so the button state follows
        // each keystroke as well as formatter value changes.
        nodeNameField.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                validateForm();
            }
        });

        nodeNameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                validateForm();
            }
        });

        // Export mode shows the stored name read-only. No validator is added, so the name never
        // blocks the export.
        if(isExportNodeConnMode) {
            nodeNameField.setText(existingNodeName);
            nodeNameField.setEnabled(false);
        } else {
            nodeNameFieldValidator = new BackupFormValidator() {
                @Override
                public boolean isValid() {
                    // An empty or null name fails. Otherwise both names are lowercased and trimmed
                    // before comparing, so typing "Edge1 " is rejected when a node named "edge1"
                    // exists.
                    boolean isValidNodeName = true;
                    String proposed = nodeNameField.getText();
                    if(proposed == null || proposed.isEmpty()) {
                        isValidNodeName = false;
                    }
                    else {
                        // validate the suggested node name
                        List<NodeInfo> infos = nodeInfos;
                        for(NodeInfo nodeInfo : infos) {
                            String existing = nodeInfo.getName();
                            if(proposed.toLowerCase().trim().equals(existing.toLowerCase().trim())) {
                                isValidNodeName = false;
                                break;
                            }
                        }
                    }
                    return isValidNodeName;
                }
            };
            validators.add(nodeNameFieldValidator);
        }
        panel.add(nodeNameField, "wrap");

        // Row: 1, Column: 0
        panel.add(new JLabel("* IP Address: "));

        // Row: 1, Column: 1,2
        ipAddressTextField = new JFormattedTextField(Formatters.getStringFormatter((Validator) new RegexValidator("[0-9\\.]*")));
        ipAddressTextField.setColumns(20);
        ipAddressTextField.setDocument(new LimitDocument(25));

        // A node without a stored address shows an empty, disabled IP field.
        if(isExportNodeConnMode) {
            ipAddressTextField.setText(existingAddress != null ? existingAddress.format() : "");
            ipAddressTextField.setEnabled(false);
        } else {
            // The formatter's regex only limits input to digits and dots. Whether the text is a
            // full IPv4 address is decided by Ipv4Address.checkIsFormatted.
            ipAddressTextFieldValidator = new BackupFormValidator() {
                @Override
                public boolean isValid() {
                    String proposed = ipAddressTextField.getText();
                    boolean isValidNodeIp = proposed != null && Ipv4Address.checkIsFormatted(proposed);
                    return isValidNodeIp;
                }
            };
            validators.add(ipAddressTextFieldValidator);
        }

        // Registered in both modes. It colours non-IPv4 text red, and getForeground here resolves
        // to the dialog's own foreground because the listener interface has no such method.
        ipAddressTextField.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String destinationTextString = ipAddressTextField.getText();
                Color textColor = stringIsIpv4Formatted(destinationTextString) ? getForeground() : Color.red;
                ipAddressTextField.setForeground(textColor);
                validateForm();
            }

            private boolean stringIsIpv4Formatted(String s) {
                return (s != null && Ipv4Address.checkIsFormatted(s));
            }

        });
        panel.add(ipAddressTextField, "wrap");

        return panel;
    }

    /**
     * The location field is not editable, so its text changes only through the file chooser. The
     * hyperlink label and the Browse button share one listener.
     */
    private JPanel createExportOptionsPanel() {
        exportLocationField.setColumns(40);
        exportLocationField.setEditable(false);

        MigLayout layout = new MigLayout(
                "",             // Layout constraints
                "[]5[grow, fill][]",     // Column constraints
                "[grow0][grow0][grow0][grow0]"    // Row constraints
        );
        JPanel panel = new JPanel(layout);
        CompoundBorder border = BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(new PartialLineBorder(Color.gray, 1, true), "Connection File", TitledBorder.LEADING, TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setBorder(border);

        // Row: 0, Column: 0

        ActionListener exportLocationActionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fileChooser = new JFileChooser();

                /**
                 * Attempt to build the File object that the JFileChooser wants by first loading the
                 * path contained in the exportLocationField. If there is nothing here, the User has
                 * not yet selected a file export path so we will suggest one that constructed from
                 * the node name field value, prefixed by the default directory.
                 */
                String currentlySelectedFilePath = exportLocationField.getText();
                // If no path has been chosen yet, the chooser suggests the default directory plus
                // the node name: name "edge1" gives <default dir>/edge1. With no name either,
                // nothing is preselected.
                File currentlySelectedFile = null;
                if(currentlySelectedFilePath == null || currentlySelectedFilePath.trim().isEmpty()) {

                    String nodeName = nodeNameField.getText();
                    if(nodeName != null && ! nodeName.trim().isEmpty()) {
                        currentlySelectedFile = new File(fileChooser.getFileSystemView().getDefaultDirectory(), nodeName);
                    }
                } else {
                    currentlySelectedFile = new File(currentlySelectedFilePath);
                }

                fileChooser.setDialogTitle("Export Node Connection File");
                // Disabling the accept-all filter leaves the extension filter as the only choice
                // in the chooser.
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(String.format("LiveAction Node Connection File (*%s)", DOT_FILE_EXT), FILE_EXT));
                fileChooser.setSelectedFile(currentlySelectedFile);

                int result = fileChooser.showSaveDialog(ExportNodeConnDialog.this);
                // If the chooser is cancelled, the field keeps its previous path, but validateForm
                // still runs afterwards.
                if(result == JFileChooser.APPROVE_OPTION) {
                    String selectedPath = fileChooser.getSelectedFile().getPath();

                    /**
                     * Make sure the selected file name ends with our filter's file extension.
                     */
                    String exportLocationString = selectedPath;
                    // An empty path is ignored. Any other path gets the extension appended at most
                    // once, because an existing ".nodeconn" suffix is left alone.
                    if(!"".equals(exportLocationString)) {
                        if(!exportLocationString.endsWith(DOT_FILE_EXT)) {
                            exportLocationString += DOT_FILE_EXT;
                        }
                        exportLocationField.setText(exportLocationString);
                    }
                }
                validateForm();
            }
        };

        JideButton button = new JideButton("* Export Connection File:");
        button.setButtonStyle(JideButton.HYPERLINK_STYLE);
        button.addActionListener(exportLocationActionListener);
        panel.add(button);

        // Row: 0, Column: 1,2
        panel.add(exportLocationField);
        panel.add(browseButton, "wrap");


        panel.add(new JLabel("Password:"));
        panel.add(passwordField);
        panel.add(encryptCheckbox, "span");

        panel.add(new JLabel("Reenter Password:"));
        panel.add(reEnterPasswordField, "wrap");

        // Both password fields start disabled. Enabling and disabling them is left to the checkbox
        // listener attached below.
        passwordField.setEnabled(false);
        reEnterPasswordField.setEnabled(false);

        // This object is both the caret listener on the location field and one of the validators,
        // so the export button depends on a location being filled.
        BackupLocationFilledListener locationFilledListener = new BackupLocationFilledListener(this);
        exportLocationField.addCaretListener(locationFilledListener);
        browseButton.addActionListener(exportLocationActionListener);

        // Listens to key events on both password fields and also acts as a validator, with access
        // to the encrypt checkbox and both fields.
        PasswordFieldCompareListener passwordFieldCompareListener = new PasswordFieldCompareListener(this, encryptCheckbox, passwordField, reEnterPasswordField);
        passwordField.addKeyListener(passwordFieldCompareListener);
        reEnterPasswordField.addKeyListener(passwordFieldCompareListener);
        encryptCheckbox.addItemListener(new ExportPasswordCheckboxListener(this, passwordField, reEnterPasswordField));

        validators.add(locationFilledListener);
        validators.add(passwordFieldCompareListener);

        // The checkbox is selected after its item listener is attached, so the
        // unchecked-to-checked change fires an ItemEvent that reaches
        // ExportPasswordCheckboxListener.
        encryptCheckbox.setSelected(true);

        return panel;
    }

    private JPanel createButtonPanel() {
        MigLayout layout = new MigLayout(
                "",             // Layout constraints
                "[grow]",     // Column constraints
                "[]"    // Row constraints
        );

        /*
         *  +-------------------------------------------------------------------+
         *  |  Layout | Column Constraints                   | Row Constraints  |
         *  +---------+--------------------------------------+------------------+
         *  | Layout  | Column                               | Row              |
         *  |         | 0) Execute Button                    | 0) Form Actions  |
         *  |         |                                      |                  |
         *  |         |                                      |                  |
         *  |         |                                      |                  |
         *  +-------------------------------------------------------------------+
         */
        JPanel panel = new JPanel(layout);

        // Replaces the button created at field declaration with one labelled for the current mode.
        // validateForm then toggles this new instance.
        exportButton = new JButton(isExportNodeConnMode ? "Export Node Connection File" : "Add Node");
        panel.add(exportButton, "split 2, align right");
        panel.add(cancelButton);

        // The button starts disabled and is enabled only by validateForm.
        exportButton.setEnabled(false);

        // The steps run in this order: confirm overwrite, add the node (add mode), build the
        // remote config, then run the export action. Each early return happens before the node is
        // added.
        exportButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                String nodeName = nodeNameField.getText();
                String nodeIpAddressStr = ipAddressTextField.getText();
                try {

                    final NodeId nodeIdForExport;
                    final String nodeNameForExport;

                    File exportFile = new File(exportLocationField.getText());
                    // Asking about an existing file before addNode means that declining the
                    // overwrite leaves no newly added node behind.
                    if(exportFile.exists()) {
                        int overwriteChoice = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(exportFile.getName());
                        if(overwriteChoice != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    if(! isExportNodeConnMode) {

                        // The address is checked again here even though the validator gates the
                        // button. An invalid address shows a message and nothing is created.
                        if(! Ipv4Address.checkIsFormatted(nodeIpAddressStr)) {
                            JOptionPane.showMessageDialog(ExportNodeConnDialog.this, "Invalid IP Address: " + nodeIpAddressStr);
                            return;
                        }
                        Ipv4Address nodeAddress = new Ipv4Address(nodeIpAddressStr);
                        MCSPNodeManager nodeManager = getServices().getNodeManager();
                        // The id and name written to the file come from the NodeInfo that addNode
                        // returns, not from the typed text.
                        NodeInfo nodeCreated = nodeManager.addNode(nodeName, nodeAddress, false);
                        nodeIdForExport = nodeCreated.getNodeId();
                        nodeNameForExport = nodeCreated.getName();
                    } else {
                        nodeIdForExport = existingNodeId;
                        nodeNameForExport = existingNodeName;
                    }

                    // Obtain the server remoting config parameters
                    String serverHostName = AkkaApplicationProperties.getServerHostName();
                    // Three properties go into the file: server host name, server port as a
                    // string, and the node host taken from the IP field text. In export mode that
                    // text is the existing address, or empty if the node has none.
                    ServerProperty serverIp = new ServerProperty("remoting.server.hostname", serverHostName);

                    int serverPort = AkkaApplicationProperties.getServerPort();
                    ServerProperty serverRemotingPort = new ServerProperty("remoting.server.port", String.valueOf(serverPort));

                    ServerProperty nodeIp = new ServerProperty("remoting.node.hostname", nodeIpAddressStr);

                    RemoteConfParams remoteConfParams = new RemoteConfParams(nodeIdForExport, nodeNameForExport, Arrays.asList(
                            serverIp,
                            serverRemotingPort,
                            nodeIp
                    ));

                    // ExportNodeConnAction receives the location and password field objects rather
                    // than their text, so it reads their current values itself.
                    ExportNodeConnAction action = new ExportNodeConnAction(getServices(), ExportNodeConnDialog.this, exportLocationField, remoteConfParams, passwordField);
                    action.actionPerformed(e);
                } catch(ObjectExistsException ex) {
                    LOGGER.error("Unable to add node.", ex);
                    JOptionPane.showMessageDialog(ExportNodeConnDialog.this, "Unable to add node. Node exists exception: " + ex.getMessage());
                } catch(LicenseConstraintException ex) {
                    LOGGER.error("Unable to add node.", ex);
                    JOptionPane.showMessageDialog(ExportNodeConnDialog.this, "Unable to add node. There was a license constraint exception: " + ex.getMessage());
                } catch(MissingRequiredSettingsException ex) {
                    LOGGER.error("Unable to add node.", ex);
                    JOptionPane.showMessageDialog(ExportNodeConnDialog.this, "Unable to add node. Server IP is missing or invalid : " + ex.getMessage());
                }

            }
        });

        // Cancel closes the dialog through the shared backup close action.
        cancelButton.addActionListener(new BackupDialogCloseAction(this));

        return panel;
    }

    /**
     * Stops at the first failing validator, and an empty list counts as valid. In export mode only
     * the location and password validators are present, so those two alone decide the button
     * state.
     */
    @Override
    public void validateForm() {

        boolean isFormValid = true;

        for(BackupFormValidator validator : validators) {
            if(! validator.isValid()) {
                isFormValid = false;
                break;
            }
        }

        if(isFormValid) {
            exportButton.setEnabled(true);
        } else {
            exportButton.setEnabled(false);
        }

    }
}
