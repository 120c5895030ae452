/*
 * Builds and runs a modal dialog where the user defines a custom application, either by network
 * attributes (IPv4 ranges, layer 4 protocols with ports, NBAR applications) or by HTTP host names,
 * and saves it through the CustomApplicationsManager. Every edit to a text field, a protocol or
 * NBAR checkbox, or the definition radio calls updateButtons. It clears the shared hasError flag
 * and reruns the validate methods, which return the parsed values and set hasError on any rejected
 * line. Save is enabled only when the active mode has no error, a non-blank name and at least one
 * criterion. Saving calls getCustomApplication, which reruns the same validators to build the
 * entity. The static showDialog entry points block until the modal dialog closes, then either
 * dispose it or hand the pending application to ManageCustomApplicationsDlg.
 */
package com.melritix.lanet.client.ui.customapp;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.PartialLineBorder;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefineCustomApplicationDlg extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Taken from ClientServices at construction and used only by the Save action to persist the
     * new application.
     */
    private final CustomApplicationsManager customApplicationsManager;
    /**
     * Shared by both constructors as the window title.
     */
    private static String title = "Define Custom Application";
    private JTextField nameTextField;
    private JTextArea descriptionTextArea;

    private JTextArea ipTextArea;
    private CheckBoxList l4ProtocolCheckboxList;
    private JTextArea portTextArea;
    /**
     * Sorted copy of the default NBAR mapping records, built in createNbarCheckboxList. Index i
     * here is the record shown at index i of nbarCheckboxList, and validateNbarIds relies on that
     * alignment.
     */
    private List<NbarEasyQosMappingRecord> nbarApplications;
    private CheckBoxList nbarCheckboxList;
    private JTextArea urlTextArea;

    private JButton okButton;

    private JRadioButton classicDefinitionRadio;
    private JRadioButton urlDefinitionRadio;

    /**
     * Set by any validate method that rejects a line. It is never cleared there, so updateButtons
     * resets it to false before running the validators.
     */
    private boolean hasError = false;

    /**
     * Set only by the Manage Custom Applications button. showDialog reads it after the modal
     * dialog returns to decide whether to open the management dialog.
     */
    private boolean openManageDialog = false;

    /**
     * Because the dialog is modal, setVisible(true) blocks until one of the button actions hides
     * it. Only then is openManageDialog checked.
     */
    public static void showDialog(Window parent, ClientServices clientServices) {
        DefineCustomApplicationDlg dialog = makeDialog(parent, clientServices);
        dialog.pack();
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
        if (dialog.openManageDialog) {
            // The pending application is built before dispose, while the input components still
            // hold the user's entries. A cancelled result, meaning Save was not enabled when
            // Manage was pressed, passes null instead.
            CustomApplication customApplication = dialog.getDialogResult() == StandardDialog.RESULT_CANCELLED ? null : dialog.getCustomApplication();
            dialog.dispose();
            ManageCustomApplicationsDlg.showDialog(parent, clientServices, customApplication);
        } else {
            dialog.dispose();
        }
    }

    /**
     * Same flow as the two-argument overload, but it prefills the IP and port fields from the
     * given values before showing. Either value may be null.
     */
    public static void showDialog(Window parent, ClientServices clientServices, IpAddressRange ipAddressRange, Port port) {
        DefineCustomApplicationDlg dialog = makeDialog(parent, clientServices);
        dialog.pack();
        UiUtils.centerWindow(dialog);
        // Must run after the content panel exists, because it writes to ipTextArea, portTextArea
        // and l4ProtocolCheckboxList, which createContentPanel assigns. pack() precedes it here.
        dialog.loadInitialValue(ipAddressRange, port);
        dialog.setVisible(true);
        if (dialog.openManageDialog) {
            CustomApplication customApplication = dialog.getDialogResult() == StandardDialog.RESULT_CANCELLED ? null : dialog.getCustomApplication();
            dialog.dispose();
            ManageCustomApplicationsDlg.showDialog(parent, clientServices, customApplication);
        } else {
            dialog.dispose();
        }
    }

    /**
     * Picks the constructor matching the owner type. An owner that is neither a Frame nor a
     * Dialog, including null, ends up as a null Dialog owner.
     */
    private static DefineCustomApplicationDlg makeDialog(Window parent, ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        if (parent instanceof Frame) {
            return new DefineCustomApplicationDlg((Frame) parent, clientServices);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }

            return new DefineCustomApplicationDlg(dialog, clientServices);
        }
    }

    private DefineCustomApplicationDlg(Frame parent, ClientServices clientServices) {
        super(parent, title, true);
        this.customApplicationsManager = clientServices.getCustomApplicationsManager();
    }

    private DefineCustomApplicationDlg(Dialog parent, ClientServices clientServices) {
        super(parent, title, true);
        this.customApplicationsManager = clientServices.getCustomApplicationsManager();
    }

    /**
     * Each setText fires the document listener and the checkbox change fires the selection
     * listener, so updateButtons runs after every step. Setting the port text first briefly counts
     * as an error (ports without a protocol); checking the protocol then reruns validation and
     * clears it.
     */
    private void loadInitialValue(IpAddressRange ipAddressRange, Port port) {
        if (ipAddressRange != null) {
            List<IpAddressRange> ranges = new ArrayList<>();
            ranges.add(ipAddressRange);
            ipTextArea.setText(formatIpAddressRanges(ranges));
        }
        if (port != null) {
            // Concatenating with the empty string turns the numeric port value into its decimal
            // text, for example 8080 becomes "8080".
            portTextArea.setText("" + port.getDecimal());
            l4ProtocolCheckboxList.setCheckBoxListSelectedValue(port.getL4Protocol(), true);
        }
    }

    /**
     * Produces one formatted range per line, the same layout that validateIpAddressRanges splits
     * on.
     */
    private static String formatIpAddressRanges(List<IpAddressRange> ipAddressRanges) {
        List<String> ipRanges = ipAddressRanges.stream().map(IpAddressRange::format).collect(Collectors.toList());
        return StringUtils.join(ipRanges, "\n");
    }

    /**
     * Returns null when no protocol is checked, and a PortMap when at least one is. The PortMap
     * can hold an empty range list if every port line is blank, and updateButtons still treats
     * that non-null map as a valid criterion.
     */
    private PortMap validatePortMap() {
        Object[] selectedProtocols = l4ProtocolCheckboxList.getCheckBoxListSelectedValues();
        ImmutableSet<StandardIpProtocol> protocols = Arrays.stream(selectedProtocols)
                .map(value -> (StandardIpProtocol) value)
                .collect(ImmutableCollectors.toImmutableSet());

        String portRangeEntriesString = portTextArea.getText();
        if (!protocols.isEmpty()) {
            // Splitting on runs of CR/LF skips blank lines between entries and handles both
            // Windows and Unix line ends.
            String[] portRangeEntries = portRangeEntriesString.split("[\r\n]+");
            List<PortRange> ranges = new ArrayList<>();
            for (String portRangeEntry: portRangeEntries) {
                portRangeEntry = portRangeEntry.trim();
                // Inner spaces are removed as well as outer ones, so "2427 - 2430" is parsed as
                // "2427-2430".
                portRangeEntry = portRangeEntry.replace(" ", "");
                if (!portRangeEntry.isEmpty()) {
                    try {
                        PortRange portRange = PortRange.parse(portRangeEntry);
                        ranges.add(portRange);
                    } catch (Exception e) {
                        hasError = true;
                        LOGGER.debug("invalid port range entry [{}]", portRangeEntry);
                    }
                }
            }
            return new PortMap(protocols, ranges);
        } else {
            // Port text with no protocol checked is an error rather than being ignored. Usually
            // the port area is disabled in that state, but text entered earlier remains.
            if (!portRangeEntriesString.isEmpty()) {
                hasError = true;
                LOGGER.debug("At least one protocol must be selected to specify ports or port ranges");
            }
        }
        return null;
    }

    private List<IpAddressRange> validateIpAddressRanges() {
        String addressEntriesString = ipTextArea.getText();
        String[] addressEntries = addressEntriesString.split("[\r\n]+");
        List<IpAddressRange> ranges = new ArrayList<>();
        for (String addressEntry: addressEntries) {
            addressEntry = addressEntry.trim();
            addressEntry = addressEntry.replace(" ", "");
            if (!addressEntry.isEmpty()) {
                try {
                    IpAddressRange ipAddressRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4, addressEntry);
                    ranges.add(ipAddressRange);
                } catch (ParseException ex) {
                    hasError = true;
                    LOGGER.debug("invalid address entry [{}]", addressEntry);
                }
            }
        }
        return ranges;
    }

    /**
     * Maps checked positions back to ids through the index-aligned nbarApplications list. It never
     * sets hasError. Duplicate ids collapse in the set.
     */
    private Set<Long> validateNbarIds() {
        int[] selectedIndices = nbarCheckboxList.getCheckBoxListSelectedIndices();
        Set<Long> nbarIds = new HashSet<>();
        for (int index : selectedIndices) {
            nbarIds.add(nbarApplications.get(index).getApplicationId());
        }
        return nbarIds;
    }

    private Set<String> validateHostnames() {
        // A host is dot-separated labels. Each label is a single alphanumeric or starts and ends
        // alphanumeric with hyphens allowed inside, and any label except the last may be "*". So
        // "*.webex.com" matches, while "webex.*" and "-a.com" do not.
        Pattern pattern = Pattern.compile("^((\\*|[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
        String urlEntriesString = urlTextArea.getText();
        String[] urlEntries = urlEntriesString.split("[\r\n]+");
        Set<String> urls = new HashSet<>();
        for (String urlEntry: urlEntries) {
            urlEntry = urlEntry.trim();
            urlEntry = urlEntry.replace(" ", "");
            if (!urlEntry.isEmpty()) {
                // Valid hosts are collected into a set, so the same host given twice is stored
                // once.
                if (pattern.matcher(urlEntry).matches()) {
                    urls.add(urlEntry);
                } else {
                    hasError = true;
                    LOGGER.debug("invalid host name entry [{}]", urlEntry);
                }
            }
        }
        return urls;
    }

    /**
     * Recomputes Save enablement from scratch on every edit. The validators only ever raise
     * hasError, so it must be cleared first, or one past bad entry would keep Save disabled after
     * it is fixed.
     */
    private void updateButtons() {
        hasError = false;
        boolean enabled = false;
        if (classicDefinitionRadio.isSelected()) {
            // disable port ranges selection when no l4 protocol selected
            portTextArea.setEnabled(l4ProtocolCheckboxList.getCheckBoxListSelectedValues().length > 0);
            // All three validators run before the check, even though any one criterion suffices,
            // so an invalid line in any section blocks Save. For example, a valid IP plus a bad
            // port line leaves Save disabled.
            List<IpAddressRange> validateIpAddress = validateIpAddressRanges();
            PortMap portMap = validatePortMap();
            Set<Long> nbarIds = validateNbarIds();
            // The name is trimmed here, so a name of only spaces keeps Save disabled.
            if (!hasError && !nameTextField.getText().trim().isEmpty()) {
                if (!validateIpAddress.isEmpty()) {
                    enabled = true;
                } else if (portMap != null) {
                    enabled = true;
                } else if (!nbarIds.isEmpty()) {
                    enabled = true;
                }
            }
        } else {
            // In host-name mode only the host list is validated. Entries in the network-attribute
            // fields do not affect enablement.
            Set<String> validatedUrls = validateHostnames();
            if (!hasError && !nameTextField.getText().trim().isEmpty()) {
                if (!validatedUrls.isEmpty()) {
                    enabled = true;
                }
            }
        }

        okButton.setEnabled(enabled);
    }

    /**
     * Builds the entity from the current field values with a new random UUID on each call. It
     * returns null when the name is empty or, in network-attribute mode, when no IP range,
     * protocol selection or NBAR id is present. The validators it calls also update hasError as a
     * side effect.
     */
    public CustomApplication getCustomApplication() {
        String name = nameTextField.getText();
        if (name.isEmpty()) {
            return null;
        }

        String description = descriptionTextArea.getText();

        // Host-name mode uses the constructor that takes only the host set. The network-attribute
        // fields are ignored even if filled.
        if (urlDefinitionRadio.isSelected()) {
            Set<String> urls = validateHostnames();
            return new CustomApplication(UUID.randomUUID(), name, description, urls);
        }

        PortMap portMap = validatePortMap();
        List<IpAddressRange> ipAddressRanges = validateIpAddressRanges();
        Set<Long> nbarIds = validateNbarIds();

        if (portMap == null && ipAddressRanges.isEmpty() && nbarIds.isEmpty()) {
            return null;
        }

        return new CustomApplication(UUID.randomUUID(), name, description, ipAddressRanges, portMap, nbarIds);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setSizeConstraint(1);
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Closes the dialog and flags showDialog to open the management dialog. The dialog result
        // records whether the form was complete enough for Save, which showDialog uses to decide
        // whether to pass along a pending application.
        JButton manageCustomAppsButton = new JButton(new ActionBean()
                .setName("Manage Custom Applications")
                .setActionListener(e -> {
                    setDialogResult(okButton.isEnabled() ? StandardDialog.RESULT_AFFIRMED : StandardDialog.RESULT_CANCELLED);
                    openManageDialog = true;
                    setVisible(false);
                    dispose();}));
        panel.add(manageCustomAppsButton, "AFFIRMATIVE");


        // Assigned here and read by updateButtons, so the button panel must exist before the first
        // validation event.
        okButton = new JButton(new ActionBean()
                .setName("Save")
                .setActionListener(e -> {
                    setDialogResult(StandardDialog.RESULT_AFFIRMED);
                    // A null result, which can happen only if the fields changed without Save
                    // being disabled, closes the dialog without saving. The dialog result stays
                    // affirmed.
                    CustomApplication customApp = getCustomApplication();
                    if (customApp != null) {
                        // The add runs under a progress window. On success the dialog is hidden on
                        // the event dispatch thread. On failure the error is logged and reported,
                        // and the dialog stays open so the user can retry or cancel.
                        UiUtils.runWithProgressWindow((Runnable) () -> {
                            try {
                                customApplicationsManager.addCustomApplication(customApp);
                                SwingUtilities.invokeLater(() -> {
                                    setVisible(false);
                                    dispose();
                                });
                            } catch (Exception exception) {
                                LOGGER.error("Failed to save custom application.", exception);
                                JOptionPane.showMessageDialog(this, "Failed to save custom application.", "Save Failed", JOptionPane.ERROR_MESSAGE);
                            }
                        }, this, "Saving...");
                    } else {
                        setVisible(false);
                        dispose();
                    }
                }));

        panel.add(okButton, "AFFIRMATIVE");
        // Starts disabled, because an empty form has no name and no criteria. Only updateButtons
        // enables it.
        okButton.setEnabled(false);

        JButton cancelButton = new JButton(new ActionBean().setName("Cancel").setActionListener(e -> {
            setDialogResult(StandardDialog.RESULT_CANCELLED);
            setVisible(false);
            dispose();
        }));
        panel.add(cancelButton, "CANCEL");

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        // One shared listener feeds every text change, whether insert, remove or attribute change,
        // into updateButtons.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateButtons();
            }
        };

        JLabel nameLabel = new JLabel("Name");

        // To make name and description boldness
        Font font = nameLabel.getFont();
        font = font.deriveFont(Collections.singletonMap(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD));
        nameLabel.setFont(font);

        // The document filter installed on the next line governs what text the name field accepts.
        // Its rules live in ProtocolNameDocumentFilter.
        nameTextField = new JTextField(25);
        ((AbstractDocument)nameTextField.getDocument()).setDocumentFilter(new ProtocolNameDocumentFilter());

        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BorderLayout());
        namePanel.add(nameLabel, BorderLayout.WEST);
        namePanel.add(nameTextField, BorderLayout.CENTER);

        JLabel descriptionLabel = new JLabel("Description");
        descriptionLabel.setFont(font);
        descriptionTextArea = new JTextArea(2, 25);
        // Replaces the default document with one limited to 500 characters. The document listener
        // is attached later through getDocument(), so it lands on this replacement.
        descriptionTextArea.setDocument(new LimitDocument(500));
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        JScrollPane descriptionScrollPane = new JScrollPane(descriptionTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setLayout(new BorderLayout());
        descriptionPanel.add(descriptionLabel, BorderLayout.WEST);
        descriptionPanel.add(descriptionScrollPane, BorderLayout.CENTER);

        classicDefinitionRadio = new JRadioButton("Network Attributes");
        urlDefinitionRadio = new JRadioButton("HTTP Host");
        ButtonGroup definitionGroup = new ButtonGroup();
        definitionGroup.add(classicDefinitionRadio);
        definitionGroup.add(urlDefinitionRadio);
        // Network-attribute mode is the default, matching the CLASSIC card that CardLayout shows
        // first because it is added first.
        classicDefinitionRadio.setSelected(true);

        JPanel definitionTypesPanel = new JPanel();
        definitionTypesPanel.add(new JLabel("Define custom application by:"));
        definitionTypesPanel.add(classicDefinitionRadio);
        definitionTypesPanel.add(new JLabel("or"));
        definitionTypesPanel.add(urlDefinitionRadio);


        JLabel ipTipLabel = new JLabel("Specify IPs or IP ranges (ex: 192.168.1.1-200), one per line");

        ipTextArea = new JTextArea(5, 30);
        ipTextArea.setLineWrap(true);
        ipTextArea.setWrapStyleWord(true);
        JScrollPane ipScrollPane = new JScrollPane(ipTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel ipTextPanel = new JPanel();
        ipTextPanel.setLayout(new BorderLayout());
        ipTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        ipTextPanel.add(ipTipLabel, BorderLayout.NORTH);
        ipTextPanel.add(ipScrollPane, BorderLayout.SOUTH);

        JPanel ipPanel = new JPanel();
        ipPanel.setLayout(new BorderLayout());
        ipPanel.add(ipTextPanel, BorderLayout.CENTER);

        PartialLineBorder border = new PartialLineBorder(Color.gray, 1, 1);
        TitledBorder ipTitledBorder = BorderFactory.createTitledBorder(border, "IP Address");
        Font titleFont = ipTitledBorder.getTitleFont();
        titleFont = titleFont.deriveFont(Collections.singletonMap(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD));
        ipTitledBorder.setTitleFont(titleFont);
        ipPanel.setBorder(ipTitledBorder);

        JPanel portPanel = new JPanel();
        portPanel.setLayout(new BorderLayout());
        TitledBorder portTitledBorder = BorderFactory.createTitledBorder(border, "Protocol and Port");
        portTitledBorder.setTitleFont(titleFont);
        portPanel.setBorder(portTitledBorder);

        JLabel l4ProtocolTipLabel = new JLabel("Select one or more Layer 4 Protocols");
        l4ProtocolCheckboxList = createProtocolCheckboxList();

        portPanel.add(l4ProtocolTipLabel, BorderLayout.NORTH);
        portPanel.add(new JScrollPane(l4ProtocolCheckboxList), BorderLayout.CENTER);

        JLabel portTipLabel = new JLabel("Specify ports or port ranges (ex: 2427-2430), one per line");

        portTextArea = new JTextArea(5, 30);
        portTextArea.setLineWrap(true);
        portTextArea.setWrapStyleWord(true);
        // Starts disabled because no protocol is checked yet. updateButtons enables it once at
        // least one protocol is checked.
        portTextArea.setEnabled(false);
        JScrollPane portScrollPane = new JScrollPane(portTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel portTextPanel = new JPanel();
        portTextPanel.setLayout(new BorderLayout());
        portTextPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        portTextPanel.add(portTipLabel, BorderLayout.NORTH);
        portTextPanel.add(portScrollPane, BorderLayout.SOUTH);

        portPanel.add(portTextPanel, BorderLayout.SOUTH);

        JLabel nbarIdTipLabel = new JLabel("Select one or more NBAR Applications");
        nbarCheckboxList = createNbarCheckboxList();

        TitledBorder nbarTitledBorder = BorderFactory.createTitledBorder(border, "Application");
        nbarTitledBorder.setTitleFont(titleFont);
        // The titled border goes on the tip label rather than the panel, so the title sits above
        // the hint text at the top of the NBAR section.
        nbarIdTipLabel.setBorder(nbarTitledBorder);
        JPanel nbarIdPanel = new JPanel();
        nbarIdPanel.setLayout(new BorderLayout());
        nbarIdPanel.add(new JScrollPane(nbarCheckboxList), BorderLayout.CENTER);
        nbarIdPanel.add(nbarIdTipLabel, BorderLayout.NORTH);

        JLabel urlTipLabel = new JLabel("Specify host names (ex: *.webex.com), one per line");

        urlTextArea = new JTextArea(5, 30);
        urlTextArea.setLineWrap(true);
        urlTextArea.setWrapStyleWord(true);
        JScrollPane urlScrollPane = new JScrollPane(urlTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel urlPanel = new JPanel();
        urlPanel.setLayout(new BorderLayout());
        urlPanel.add(urlScrollPane, BorderLayout.CENTER);
        urlPanel.add(urlTipLabel, BorderLayout.NORTH);

        border = new PartialLineBorder(Color.gray, 1, 1);
        TitledBorder urlTitledBorder = BorderFactory.createTitledBorder(border, "Host Names");
        urlTitledBorder.setTitleFont(titleFont);
        urlPanel.setBorder(urlTitledBorder);


        JPanel classicDefinitionPanel = new JPanel(new BorderLayout());
        classicDefinitionPanel.add(ipPanel, BorderLayout.NORTH);
        classicDefinitionPanel.add(portPanel, BorderLayout.CENTER);
        classicDefinitionPanel.add(nbarIdPanel, BorderLayout.SOUTH);

        JPanel urlDefinitionPanel = new JPanel(new BorderLayout());
        urlDefinitionPanel.add(urlPanel, BorderLayout.NORTH);
        urlDefinitionPanel.add(new JPanel(), BorderLayout.CENTER);

        // Holds the two definition forms as cards. The keys "CLASSIC" and "URL" must match those
        // used by the radio listener below.
        JPanel definitionPanel = new JPanel(new CardLayout());
        definitionPanel.add(classicDefinitionPanel, "CLASSIC");
        definitionPanel.add(urlDefinitionPanel, "URL");

        JPanel panel = new JPanel();

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Forces the Name and Description labels to the same width so their input fields start at
        // the same x position.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{nameLabel, descriptionLabel});

        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(nameLabel)
                                        .addComponent(nameTextField)))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(descriptionLabel)
                                        .addComponent(descriptionScrollPane)))
                        .addComponent(definitionTypesPanel)
                        .addComponent(definitionPanel))
        );
        // Baseline alignment keeps each label level with the text in its field.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(nameLabel)
                        .addComponent(nameTextField))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(descriptionLabel)
                        .addComponent(descriptionScrollPane))
                .addComponent(definitionTypesPanel)
                .addComponent(definitionPanel)
        );

        // Only the classic radio has a listener. Since the two radios share a ButtonGroup,
        // choosing HTTP Host deselects it and fires this listener too, so both directions switch
        // the card and revalidate.
        classicDefinitionRadio.addItemListener(e -> {
            boolean selected = classicDefinitionRadio.isSelected();
            CardLayout cl = (CardLayout)(definitionPanel.getLayout());
            cl.show(definitionPanel, selected ? "CLASSIC" : "URL");
            updateButtons();
        });

        // NBAR and protocol checkboxes are covered by their own selection listeners, so together
        // with these five documents every input reaches updateButtons.
        nameTextField.getDocument().addDocumentListener(documentListener);
        descriptionTextArea.getDocument().addDocumentListener(documentListener);
        ipTextArea.getDocument().addDocumentListener(documentListener);
        portTextArea.getDocument().addDocumentListener(documentListener);
        urlTextArea.getDocument().addDocumentListener(documentListener);
        return panel;
    }

    /**
     * The list model holds StandardIpProtocol values directly, which lets validatePortMap cast the
     * checked values back to that type.
     */
    private CheckBoxList createProtocolCheckboxList() {
        DefaultListModel<StandardIpProtocol> model = new DefaultListModel<>();
        model.addAll(Arrays.asList(CustomApplicationUtils.PROTOCOLS));

        CheckBoxList checkBoxList = new CheckBoxList(model);
        checkBoxList.getCheckBoxListSelectionModel().addListSelectionListener(e -> updateButtons());
        return checkBoxList;
    }

    /**
     * Sorting by name, ignoring case, fixes the display order, and the model is filled from the
     * same sorted list so each display index matches its record in nbarApplications.
     */
    private CheckBoxList createNbarCheckboxList() {
        Map<Long, NbarEasyQosMappingRecord> mapping = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping().getMapping();
        nbarApplications = new ArrayList<>(mapping.values());
        nbarApplications.sort(Comparator.comparing(NbarEasyQosMappingRecord::getApplicationName, String.CASE_INSENSITIVE_ORDER));

        DefaultListModel<String> model = new DefaultListModel<>();
        for (NbarEasyQosMappingRecord record : nbarApplications) {
            model.addElement(record.getApplicationName());
        }

        CheckBoxList checkBoxList = new CheckBoxList(model);
        checkBoxList.getCheckBoxListSelectionModel().addListSelectionListener(e -> updateButtons());
        return checkBoxList;
    }
}
