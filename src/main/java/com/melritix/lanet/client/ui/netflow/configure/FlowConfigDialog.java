/*
 * Provides a two-phase Swing window for choosing network devices and then staging per-interface
 * flow settings and an optional flow export destination before saving them to the devices. The
 * static showDialog entry points check the user's capability, sanitize the device list and build
 * the window, whose FlowConfigController owns the tree table, the filter field and the staged
 * changes. The controller calls back into setupDialogForFlowConfigSetupPhase to swap the button
 * set and instructions, and into refreshTable when table state changes. Every listener funnels
 * into updateButtons, which re-derives button enablement on the event thread from controller state
 * and from getFlowExportConfiguration.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.Row;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.netflow.configure.FlowExportConfiguration;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The window is a JFrame, so setVisible does not block and showDialog returns while the window is
 * still open. All later work runs from button, mouse and window listeners.
 */
public class FlowConfigDialog extends JFrame {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String DIALOG_TITLE = "Flow Configuration";
    private static final Dimension DIALOG_SIZE = new Dimension(850, 700);

    private final boolean useBoldForDevices = false;

    private final ClientServices services;
    private final FlowConfigController flowConfigController;
    private final JPanel contentPanel = new JPanel();

    private QuickTableFilterField filterField;
    private JPanel treePanel;
    private FlowDeviceTreeTable treeTable;

    /**
     * Gates the whole export section: while it is unchecked the radio buttons and fields are
     * disabled and getFlowExportConfiguration returns null whatever they hold.
     */
    private JCheckBox configureCheckBox = new JCheckBox("Configure Flow Export Destination");
    private JRadioButton option1 = new JRadioButton("LiveNX node");
    private JRadioButton option2 = new JRadioButton("LiveNX node flow replicator at port");
    private JRadioButton option3 = new JRadioButton("Other at IP address");
    private JTextField ipField3 = new JTextField(15);
    /**
     * The port fields are built in field initializers, which is why createPortField is static;
     * they exist before the constructor body runs.
     */
    private JTextField portField2 = createPortField();
    private JTextField portField3 = createPortField();

    private JPanel instructionsPanel;
    private JLabel instructionsLabel;
    private JPanel flowExportPanel;
    private ButtonPanel buttonPanel;
    private JButton configureSelectedButton;
    private JButton sendToDevicesButton;
    private JButton previewCliButton;
    private JButton revertButton;
    private JButton closeButton;
    private JButton reselectButton;
    private JButton helpButton;

    /**
     * Set once from the access check in privateShowDialog; it decides whether Save to Devices can
     * ever be enabled and whether Close releases the capability.
     */
    private final boolean haveCapabilityAccess;

    /**
     * The parent window is used only by the static launcher for positioning; the constructor takes
     * services and devices and hands them to the controller.
     */
    private FlowConfigDialog(final Window parent, final ClientServices clientServices, final Collection<DeviceSerial> devicesToDisplay,
            final boolean allowUserToSelectDevices, final boolean haveCapabilityAccess) {
        // Fails fast on any missing service the controller and tree model depend on, before
        // anything is built.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(clientServices.getSdfConfigManager());
        ValidationUtils.checkNull(clientServices.getConfigModelCache());
        ValidationUtils.checkNull(clientServices.getUserDefinedEntityProperties());
        ValidationUtils.checkNull(clientServices.getDiscoveryManager());

        services = clientServices;

        // The controller receives this while filterField, treeTable, the panels and the buttons
        // are still null, because initComponents has not run yet.
        flowConfigController = new FlowConfigController(services, devicesToDisplay, this, allowUserToSelectDevices);
        this.haveCapabilityAccess = haveCapabilityAccess;

        initComponents();
    }

    /**
     * Shows every device serial known to the config manager and passes true, so the user may go
     * Back to reselect devices.
     */
    public static void showDialog(final Window parent, final ClientServices clientServices) {
        final SdfConfigManager configManager = clientServices.getSdfConfigManager();
        privateShowDialog(parent, clientServices, configManager.getDeviceSerials(), true);
    }

    /**
     * Shows only the given devices and passes false, so the Back button is left out in configure
     * mode.
     */
    public static void showDialog(final Window parent, final ClientServices clientServices, final Collection<DeviceSerial> devicesToDisplay) {
        privateShowDialog(parent, clientServices, devicesToDisplay, false);
    }

    /**
     * Two gates come first. requireCapabilities stops users without the capability at all. The
     * continuation prompt then returns false in its first slot to abort. Its second slot holds the
     * capabilities actually obtained, which may exclude CONFIGURE_REMOTE_DEVICE_ADVANCED; the
     * window still opens, but read-only for saving.
     */
    private static void privateShowDialog(final Window parent, final ClientServices services, final Collection<DeviceSerial> devicesToDisplay,
            final boolean allowUserToSelectDevices) {
        ValidationUtils.checkNull(services);

        // make sure they can edit flow configs
        if (!services.getClientActions().requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED))
            return;

        // make sure they are not currently editing
        ImmutablePair<Boolean, Set<Capability>> pair =
                services.getClientActions().requireCapabilityAccessWithContinuationPrompt(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        if (!pair.getFirst())
            return;

        Set<Capability> access = pair.getSecond();
        boolean haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);

        // sanitizeSerials may drop serials; an empty result shows the error message instead of an
        // empty window.
        List<DeviceSerial> sanitized = FlowDeviceTreeTableModel.sanitizeSerials(devicesToDisplay, services, parent);

        if (sanitized.size() > 0) {
            LOGGER.info("Showing the Flow Configuration Dialog");
            final FlowConfigDialog dialog = new FlowConfigDialog(parent, services, sanitized, allowUserToSelectDevices, haveCapabilityAccess);
            dialog.setLocationRelativeTo(parent);
            // With DO_NOTHING_ON_CLOSE the frame is not hidden automatically. It goes away only
            // when the Close handler disposes it, that is, after any unsaved-changes prompt is
            // confirmed.
            dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            // The title-bar close control follows the same path as the Close button.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dialog.closeButton.doClick();
                }
            });
            dialog.setVisible(true);

            // Queued after setVisible so the raise happens once the frame is realized and shown,
            // bringing it in front of the parent.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dialog.toFront();
                }
            });

            // Runs after the window is visible, so any warning the controller shows appears over
            // the new window.
            dialog.flowConfigController.handleTnfAndFnfConfiguredWarning();

        } else {
            String msg = "Cannot show any devices to configure.";
            String ttl = "Cannot Configure Flow";
            JOptionPane.showMessageDialog(parent, msg, ttl, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Order matters: the three init methods create every component the controller may touch. Only
     * then is handleInitialFlowConfigModelDialogSetup called, since a call back into
     * setupDialogForFlowConfigSetupPhase would dereference filterField, instructionsLabel,
     * flowExportPanel and buttonPanel.
     */
    private void initComponents() {
        setTitle(DIALOG_TITLE);
        setName("FlowConfigDialog");
        setSize(DIALOG_SIZE);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_16x16.png").getImage());

        initInstructionsPanel();
        initTreePanel();
        initButtonPanel();

        // After this call the controller has put the dialog into its starting phase; the content
        // panes are assembled afterwards.
        flowConfigController.handleInitialFlowConfigModelDialogSetup();

        // content panel
        setFocusable(true);
        setAutoRequestFocus(true);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(instructionsPanel, BorderLayout.NORTH);
        contentPanel.add(treePanel, BorderLayout.CENTER);

        // dialog
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Builds the export section as a checkbox above three radio rows, each with its own fields.
     * Option 1 needs no input, option 2 needs a port, and option 3 needs an IPv4 address and a
     * port.
     */
    private void initFlowExportPanel() {
        flowExportPanel = new JPanel();
        flowExportPanel.setBorder(new TitledBorder(null, "Flow Export Destination", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        flowExportPanel.setLayout(new BorderLayout());

        final ButtonGroup group = new ButtonGroup();
        group.add(option1);
        group.add(option2);
        group.add(option3);
        // Selected before any listener is attached, so this default fires no updateButtons call.
        option1.setSelected(true);

        // Default replicator port shown when option 2 is first chosen; it is only read when option
        // 2 is selected.
        portField2.setText("9991");

        // Both option2 listeners run on every selection change, and item events fire for
        // DESELECTED as well as SELECTED.
        option2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                updateButtons();
            }
        });

        // Enabled only while option 2 is selected; switching to option 3 fires DESELECTED here and
        // disables portField2.
        option2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                portField2.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                updateButtons();
            }
        });

        // The address and its port are toggled together, so both are editable only while option 3
        // is selected.
        option3.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                portField3.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                ipField3.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                updateButtons();
            }
        });

        // Initial field states match the default selection of option 1: all three fields start
        // disabled.
        portField2.setEnabled(option2.isSelected());
        portField3.setEnabled(option3.isSelected());
        ipField3.setEnabled(option3.isSelected());

        // row one
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel1.add(option1);

        // row two
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel2.add(option2);
        panel2.add(portField2);

        // row three
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel3.add(option3);
        panel3.add(ipField3);
        panel3.add(new JLabel("and port"));
        panel3.add(portField3);

        final JPanel innerPanel = new JPanel();
        final GroupLayout layout = new GroupLayout(innerPanel);
        innerPanel.setLayout(layout);
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(panel1).addComponent(panel2).addComponent(panel3)));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(panel1).addComponent(panel2).addComponent(panel3));

        // The checkbox starts unchecked, so this fires no item event; the explicit
        // setFlowExportComponentsEnabled(false) at the end of the method provides the initial
        // disabled state.
        configureCheckBox.setSelected(false);

        configureCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                final boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                setFlowExportComponentsEnabled(enabled);
                updateButtons();
            }
        });

        // Re-evaluates the buttons on every edit, so Save, Preview and Revert track whether the
        // typed destination currently parses.
        final DocumentListener documentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateButtons();
            }

            public void removeUpdate(DocumentEvent e) {
                updateButtons();
            }

            public void changedUpdate(DocumentEvent e) {
                updateButtons();
            }
        };
        portField2.getDocument().addDocumentListener(documentListener);
        portField3.getDocument().addDocumentListener(documentListener);
        ipField3.getDocument().addDocumentListener(documentListener);

        flowExportPanel.add(configureCheckBox, BorderLayout.NORTH);
        flowExportPanel.add(innerPanel, BorderLayout.CENTER);

        // Without this call the radio buttons would start enabled even though the checkbox is
        // unchecked.
        setFlowExportComponentsEnabled(false);
    }

    /**
     * Grouping is turned off so a port such as 9991 is shown as "9991" and not "9,991", which
     * Integer.valueOf in getFlowExportConfiguration could not parse.
     */
    private static JFormattedTextField createPortField() {
        final NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        final NumberFormatter formatter = new NumberFormatter(format);
        // Restricts the committed value to an Integer from 0 to 65535 (0xffff).
        formatter.setValueClass(Integer.class);
        formatter.setMinimum(0);
        formatter.setMaximum(0xffff);
        // With invalid edits refused, keystrokes that would leave a non-number or an out-of-range
        // value are rejected. Committing on each valid edit keeps the field's value current while
        // typing.
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        final JFormattedTextField field = new JFormattedTextField(formatter);
        field.setColumns(10);
        return field;
    }

    /**
     * A field is enabled only when the checkbox is on and its own option is selected. For example,
     * enabled true with option 3 selected enables ipField3 and portField3 but leaves portField2
     * disabled.
     */
    private void setFlowExportComponentsEnabled(final boolean enabled) {
        option1.setEnabled(enabled);
        option2.setEnabled(enabled);
        option3.setEnabled(enabled);
        portField2.setEnabled(enabled && option2.isSelected());
        portField3.setEnabled(enabled && option3.isSelected());
        ipField3.setEnabled(enabled && option3.isSelected());
    }

    public FlowExportConfiguration getFlowExportConfiguration() {
        FlowExportConfiguration flowExport = null;

        if (configureCheckBox.isSelected()) {
            try {
                if (option1.isSelected()) {
                    flowExport = new FlowExportConfiguration();

                } else if (option2.isSelected()) {
                    // Reads the text rather than the formatter value. An empty field throws
                    // NumberFormatException, which the catch turns into null.
                    final Integer port = Integer.valueOf(portField2.getText());
                    if (port == null || port < 0 || port > 0xffff) {
                        return null;
                    }
                    flowExport = new FlowExportConfiguration(port);

                } else if (option3.isSelected()) {
                    // A ParseException from the address and a NumberFormatException from the port
                    // both end in the catch below, so either bad field yields null.
                    final Ipv4Address serverAddress = Ipv4Address.parse(ipField3.getText());
                    final Integer port = Integer.valueOf(portField3.getText());
                    if (port == null || port < 0 || port > 0xffff) {
                        return null;
                    }
                    flowExport = new FlowExportConfiguration(serverAddress, port);
                }
            } catch (ParseException | NumberFormatException e) {
                // An unparsable destination is reported as null rather than thrown, since this
                // method also runs on every keystroke through updateButtons.
                return null;
            }
        }

        return flowExport;
    }

    /**
     * The filter field and tree table come from the controller, which keeps the filtering and
     * table state. initTreeTable must run first because treeTable is wrapped in the scroll pane
     * here.
     */
    private void initTreePanel() {
        initTreeTable();
        treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        filterField = flowConfigController.getFilterField();

        final JPanel treeTablePanel = new JPanel();
        Border border = null;
        treeTablePanel.setBorder(new TitledBorder(border, "Flow Configuration Table", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        treeTablePanel.setLayout(new BorderLayout());
        treeTablePanel.add(filterField, BorderLayout.NORTH);
        treeTablePanel.add(new JScrollPane(treeTable), BorderLayout.CENTER);

        // The export panel is built here and placed below the table;
        // setupDialogForFlowConfigSetupPhase later shows it only in configure mode.
        initFlowExportPanel();
        treePanel.add(flowExportPanel, BorderLayout.SOUTH);
        treePanel.add(treeTablePanel, BorderLayout.CENTER);
    }

    /**
     * Sizes the columns by the indexes FlowTreeColumn reports and hooks mouse handling. Popups and
     * double clicks are handed to showPopup and the controller.
     */
    private void initTreeTable() {
        treeTable = flowConfigController.getTreeTable();

        // The device/interface column carries the expand icons that nest interface rows under
        // device rows.
        treeTable.setExpandableColumn(FlowTreeColumn.DEVICEINTERFACE_COLUMN.getIndex());
        treeTable.setShowTreeLines(false);
        treeTable.setExpandIconVisible(true);
        treeTable.setRowAutoResizes(true);
        treeTable.setColumnAutoResizable(true);

        treeTable.getColumnModel().getColumn(FlowTreeColumn.SELECTED_COLUMN.getIndex()).setPreferredWidth(30);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.DEVICEINTERFACE_COLUMN.getIndex()).setPreferredWidth(160);

        final int deviceTypeWidth = 92; // Make room for "Device Type" column
                                        // label
        treeTable.getColumnModel().getColumn(FlowTreeColumn.DEVICETYPE_COLUMN.getIndex()).setPreferredWidth(deviceTypeWidth);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.IPADDRESS_COLUMN.getIndex()).setPreferredWidth(80);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.DESCRIPTION_COLUMN.getIndex()).setPreferredWidth(65);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.TAGS_COLUMN.getIndex()).setPreferredWidth(35);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.TNF_COLUMN.getIndex()).setPreferredWidth(45);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.FNF_COLUMN.getIndex()).setPreferredWidth(45);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.AVC_COLUMN.getIndex()).setPreferredWidth(45);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.MEDIANET_COLUMN.getIndex()).setPreferredWidth(60);
        treeTable.getColumnModel().getColumn(FlowTreeColumn.CUSTOMFNF_COLUMN.getIndex()).setPreferredWidth(45);

        // Popup triggers are checked on both press and release because platforms differ on which
        // mouse event reports isPopupTrigger.
        treeTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(final MouseEvent me) {
                showPopup(me);
            }

            public void mouseReleased(final MouseEvent me) {
                showPopup(me);
            }

            // Only a click count of exactly 2 is forwarded, so single clicks and triple clicks are
            // ignored here.
            public void mouseClicked(final MouseEvent me) {
                if (me.getClickCount() == 2) {
                    handleDoubleClick(me);
                }
            }
        });
    }

    private void initInstructionsPanel() {
        instructionsPanel = new JPanel();
        instructionsPanel.setBorder(new TitledBorder(null, "Instructions", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        instructionsPanel.setLayout(new BorderLayout());
        // Runs after setSize(DIALOG_SIZE), so the requested size is 850 by 175 (700 / 4f = 175.0,
        // cast to 175).
        instructionsPanel.setSize(getWidth(), (int) (getHeight() / 4f));
        instructionsLabel = new JLabel(FlowConfigSetupPhase.DEVICE_SELECTION_MODE.getInstructions());
        instructionsPanel.add(instructionsLabel, BorderLayout.WEST);
    }

    /**
     * Creates every button up front but adds none to the panel; setupDialogForFlowConfigSetupPhase
     * decides which buttons the panel holds in each phase.
     */
    private void initButtonPanel() {
        buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 10, 6));

        buttonPanel.setPreferredSize(new Dimension(getContentPane().getWidth(), 40));

        // The save runs only after an explicit Yes; closing the confirm box or choosing No does
        // nothing.
        sendToDevicesButton = new JButton("Save to Devices");
        sendToDevicesButton.addActionListener(new AbstractAction("Save to Devices") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final String ttl = "Save Flow Configurations";
                final String msg = "Are you sure you want to send these flow configurations?";
                final int choice = JOptionPane.showConfirmDialog(FlowConfigDialog.this, msg, ttl, JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION == choice)
                    flowConfigController.saveToRouter();
            }
        });

        previewCliButton = new JButton("Preview CLI");
        previewCliButton.setEnabled(false);
        previewCliButton.addActionListener(new AbstractAction("Preview CLI") {
            @Override
            public void actionPerformed(ActionEvent e) {
                flowConfigController.showAllCli();
            }
        });

        // Revert starts disabled; updateButtons enables it only in configure mode while there are
        // valid changes and no preview is running.
        revertButton = new JButton("Revert");
        revertButton.setEnabled(false);
        revertButton.addActionListener(new AbstractAction("Revert") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final String ttl = "Revert Changes";
                final String msg = "Are you sure you would like to revert staged changes?";
                final int choice = JOptionPane.showConfirmDialog(FlowConfigDialog.this, msg, ttl, JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION == choice) {
                    // After reverting, the buttons are recomputed so Save, Preview and Revert turn
                    // off if nothing remains staged.
                    flowConfigController.revertTableModelChanges();
                    updateButtons();
                }
            }
        });

        configureSelectedButton = new JButton("Configure Selected");
        configureSelectedButton.addActionListener(new AbstractAction("Configure Selected") {
            @Override
            public void actionPerformed(ActionEvent e) {
                flowConfigController.setupModelForFlowConfigSetupPhase(FlowConfigSetupPhase.CONFIGURE_DEVICES_MODE);
            }
        });

        // Labelled Back in the panel. The prompt appears only when the table has staged changes;
        // with none, the phase switch happens at once.
        reselectButton = new JButton("Back");
        reselectButton.addActionListener(new AbstractAction("Reselect Devices") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (flowConfigController.hasTableModelChanges()) {
                    final String ttl = "Reselect Devices";
                    final String msg = "Are you sure you want to reselect devices?\n" + "This will undo all staged changes.";
                    final int choice = JOptionPane.showConfirmDialog(FlowConfigDialog.this, msg, ttl, JOptionPane.YES_NO_OPTION);
                    if (JOptionPane.YES_OPTION != choice)
                        return;
                }
                flowConfigController.setupModelForFlowConfigSetupPhase(FlowConfigSetupPhase.DEVICE_SELECTION_MODE);
            }
        });

        // Also reached from the title-bar close through doClick. The window is disposed only if
        // there are no staged changes or the user confirms losing them.
        closeButton = new JButton("Close");
        closeButton.addActionListener(new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean rollbackAccess = false;

                if (flowConfigController.hasTableModelChanges()) {
                    final String ttl = "Close Flow Configuration Dialog?";
                    final String msg = "Updated flow configurations will be lost.\n" + "Are you sure you want to close this dialog?\n";
                    final int choice = JOptionPane.showConfirmDialog(FlowConfigDialog.this, msg, ttl, JOptionPane.YES_NO_OPTION);
                    if (JOptionPane.YES_OPTION == choice)
                        rollbackAccess = true;
                } else {
                    rollbackAccess = true;
                }

                if (rollbackAccess) {
                    // Access is released only if it was granted in privateShowDialog. The release
                    // runs through ThreadManagement so the service call does not block the event
                    // thread while the window closes.
                    if (haveCapabilityAccess) {
                        ThreadManagement.performInThread(new Runnable() {
                            @Override
                            public void run() {
                                Set<Capability> access = new HashSet<>();
                                access.add(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
                                services.getCapabilityAccessService().releaseAccess(access);
                            }
                        }, "Releasing capability access...");
                    }
                    FlowConfigDialog.this.dispose();
                    FlowConfigDialog.this.setVisible(false);
                }
            }
        });

        helpButton = new JButton("Help");
        helpButton.addActionListener(new AbstractAction("Help") {
            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("Help");
            }
        });
    }

    /**
     * Called with the new phase to rebuild the button panel and the instructions. Buttons are
     * removed before being re-added so each one appears at most once; removing a button that is
     * not in the panel has no effect. Close and Help are removed and re-added in configure mode so
     * they come after the other buttons.
     */
    public void setupDialogForFlowConfigSetupPhase(final FlowConfigSetupPhase flowConfigSetupPhase) {
        // Clears any filter text from the previous phase so every row is visible in the new one.
        this.filterField.setText("");
        this.instructionsLabel.setText(flowConfigSetupPhase.getInstructions());

        if (FlowConfigSetupPhase.DEVICE_SELECTION_MODE.equals(flowConfigSetupPhase)) {
            this.flowExportPanel.setVisible(false);
            this.buttonPanel.remove(this.sendToDevicesButton);
            this.buttonPanel.remove(this.previewCliButton);
            this.buttonPanel.remove(this.revertButton);
            this.buttonPanel.remove(this.reselectButton);
            this.buttonPanel.remove(this.closeButton);
            this.buttonPanel.remove(this.helpButton);
            this.buttonPanel.add(this.configureSelectedButton, "AFFIRMATIVE");
            this.buttonPanel.add(this.closeButton, "ALTERNATIVE");
            this.buttonPanel.add(this.helpButton, "HELP");
            // Enter triggers Configure Selected during device selection; no default button is set
            // for configure mode here.
            getRootPane().setDefaultButton(this.configureSelectedButton);

        } else if (FlowConfigSetupPhase.CONFIGURE_DEVICES_MODE.equals(flowConfigSetupPhase)) {
            this.flowExportPanel.setVisible(true);
            this.buttonPanel.remove(this.configureSelectedButton);
            this.buttonPanel.remove(this.closeButton);
            this.buttonPanel.remove(this.helpButton);
            this.buttonPanel.add(this.sendToDevicesButton, "AFFIRMATIVE");
            this.buttonPanel.add(this.previewCliButton, "ALTERNATIVE");
            this.buttonPanel.add(this.revertButton, "ALTERNATIVE");
            // Back is offered only when the controller allows device selection, as it does for the
            // showDialog overload that lists all devices.
            if (flowConfigController.isAllowDeviceSelection()) {
                this.buttonPanel.add(this.reselectButton, "ALTERNATIVE");
            }
            this.buttonPanel.add(this.closeButton, "ALTERNATIVE");
            this.buttonPanel.add(this.helpButton, "HELP");
        }

        // Marks the panel for relayout after the button swap; refreshTable then re-derives which
        // buttons are enabled.
        this.buttonPanel.invalidate();
        refreshTable();
    }

    private void handleDoubleClick(final MouseEvent me) {
        flowConfigController.handleDoubleClick(me);
    }

    /**
     * Builds a fresh popup for each trigger from the clicked column and row type. In selection
     * mode only device rows get items. In configure mode interface rows get feature check items
     * and the device/interface column gets refresh or expand items. A device row whose isDtoOk is
     * false gets Refresh Device instead of the selection or expand items.
     */
    private void showPopup(final MouseEvent me) {
        if (me.isPopupTrigger()) {
            Row aRow;
            int colIndex = treeTable.columnAtPoint(me.getPoint());
            int rowIndex = treeTable.rowAtPoint(me.getPoint());
            final String columnName = treeTable.getColumnName(colIndex);
            // Columns are matched by header name through FlowTreeColumn.getColumn, not by model
            // index.
            final FlowTreeColumn column = FlowTreeColumn.getColumn(columnName);
            aRow = treeTable.getRowAt(rowIndex);
            boolean isDeviceRow = aRow instanceof FlowDeviceRow;
            final boolean isInterfaceRow = aRow instanceof FlowInterfaceRow;
            final JPopupMenu popup = new JPopupMenu();

            if (!flowConfigController.isConfigureMode() && isDeviceRow) {
                if (FlowTreeColumn.SELECTED_COLUMN.equals(column)) {
                    popup.add(new AbstractAction("Select all") {
                        public void actionPerformed(ActionEvent ae) {
                            flowConfigController.preSelectDevices(true, false);
                        }
                    });
                    popup.add(new AbstractAction("Select none") {
                        public void actionPerformed(ActionEvent ae) {
                            flowConfigController.preSelectDevices(false, false);
                        }
                    });

                } else if (FlowTreeColumn.DEVICEINTERFACE_COLUMN.equals(column)) {
                    // Returns without a popup if the selected column is not currently in the
                    // table, since highlighted selection needs it.
                    int selectColumn = this.treeTable.getColumnIndex(FlowTreeColumn.SELECTED_COLUMN);
                    if (selectColumn == -1)
                        return;
                    if (!((FlowDeviceRow) aRow).isDtoOk()) {
                        popup.add(new AbstractAction("Refresh Device") {
                            public void actionPerformed(ActionEvent ae) {
                                flowConfigController.refreshDevice((FlowDeviceRow) aRow);
                            }
                        });
                    } else {
                        popup.add(new AbstractAction("Select highlighted") {
                            public void actionPerformed(ActionEvent ae) {
                                flowConfigController.preSelectDevices(true, true);
                            }
                        });
                        popup.add(new AbstractAction("Deselect highlighted") {
                            public void actionPerformed(ActionEvent ae) {
                                flowConfigController.preSelectDevices(false, true);
                            }
                        });
                    }

                } else if (FlowTreeColumn.DEVICETYPE_COLUMN.equals(column)) {
                    // Adds one entry for each FnfConfigType value, so the menu grows with the
                    // enum.
                    for (final FnfConfigType fsdt : FnfConfigType.values()) {
                        popup.add(new AbstractAction("Set highlighted to " + fsdt.getDisplayName()) {
                            public void actionPerformed(ActionEvent ae) {
                                flowConfigController.setHighlightedRowsToFlowConfigType(fsdt);
                            }
                        });
                    }
                }

            } else if (flowConfigController.isConfigureMode()) {
                // Select all and Select none are offered only on interface rows in the TNF, FNF,
                // AVC and Medianet columns; Custom FNF and the other columns get none.
                if (isInterfaceRow && (FlowTreeColumn.TNF_COLUMN.equals(column) || FlowTreeColumn.FNF_COLUMN.equals(column)
                        || FlowTreeColumn.AVC_COLUMN.equals(column) || FlowTreeColumn.MEDIANET_COLUMN.equals(column))) {
                    popup.add(new AbstractAction("Select all") {
                        public void actionPerformed(ActionEvent ae) {
                            flowConfigController.preCheckFeatures(true, column, aRow);
                        }
                    });
                    popup.add(new AbstractAction("Select none") {
                        public void actionPerformed(ActionEvent ae) {
                            flowConfigController.preCheckFeatures(false, column, aRow);
                        }
                    });
                }

                if (FlowTreeColumn.DEVICEINTERFACE_COLUMN.equals(column)) {
                    if (isDeviceRow && !((FlowDeviceRow) aRow).isDtoOk()) {
                        popup.add(new AbstractAction("Refresh Device") {
                            public void actionPerformed(ActionEvent ae) {
                                flowConfigController.refreshDevice((FlowDeviceRow) aRow);
                            }
                        });
                    } else {
                        popup.add(new AbstractAction("Expand All") {
                            public void actionPerformed(ActionEvent ae) {
                                flowConfigController.makeAllExpandedOrCollapsed(true);
                            }
                        });
                        popup.add(new AbstractAction("Collapse All") {
                            public void actionPerformed(ActionEvent ae) {
                                flowConfigController.makeAllExpandedOrCollapsed(false);
                            }
                        });
                    }
                }
            }
            // Shown at the mouse position within the component that received the event.
            popup.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * Public hook for the controller; refreshing here means recomputing button states and
     * repainting the tree panel.
     */
    public void refreshTable() {
        updateButtons();
    }

    /**
     * The work is queued with invokeLater, so callers on any thread are safe to call it and
     * several rapid calls each re-evaluate the latest state.
     */
    private void updateButtons() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final boolean devNotPreviewing = !flowConfigController.isPreviewMode();
                // A change counts as valid when the table has staged edits or a parsable export
                // destination is set. Checking the box with option 1 alone is enough to enable
                // Save.
                final boolean hasValidChanges = flowConfigController.hasTableModelChanges() || getFlowExportConfiguration() != null;
                final boolean isConfigureMode = flowConfigController.isConfigureMode();

                if (isConfigureMode) {
                    // Saving also needs capability access; Preview and Revert do not, so a user
                    // without access can still preview and revert staged work.
                    sendToDevicesButton.setEnabled(hasValidChanges && devNotPreviewing && haveCapabilityAccess);
                    previewCliButton.setEnabled(hasValidChanges && devNotPreviewing);
                    revertButton.setEnabled(hasValidChanges && devNotPreviewing);
                    buttonPanel.repaint();
                } else {
                    // Outside configure mode only Configure Selected is managed, and it is
                    // disabled while a preview is in progress.
                    configureSelectedButton.setEnabled(!isConfigureMode && devNotPreviewing);
                    buttonPanel.repaint();
                }
                treePanel.repaint();
            }
        });
    }
}
