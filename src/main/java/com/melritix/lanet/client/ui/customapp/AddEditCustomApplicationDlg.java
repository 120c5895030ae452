/*
 * Runs a modal dialog that builds a CustomApplication either from network attributes (IPv4 ranges,
 * Layer 4 protocols with ports, NBAR applications) or from a list of HTTP host names. Every edit
 * to a text area or checkbox list calls updateButtons. That method clears the shared hasError
 * flag, reruns the validate methods (which set the flag on any bad entry), and enables OK only
 * when the name is non-blank, nothing failed, and the chosen kind has content. When the dialog
 * closes, getCustomApplication reruns the same validators to build the result. The edit path fills
 * the fields from an existing application and locks the name.
 */
package com.melritix.lanet.client.ui.customapp;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.PartialLineBorder;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationClassicDefinition;
import com.melritix.lanet.commons.core.customapp.CustomApplicationUrlDefinition;
import com.melritix.lanet.commons.core.customapp.CustomApplicationUtils;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Create or edit a custom application.
 */
public class AddEditCustomApplicationDlg extends StandardDialog {

    /**
     * Used only at debug level, to record entries the validators reject.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private JTextField nameTextField;
    private JTextArea descriptionTextArea;
    private JTextArea ipTextArea;
    private CheckBoxList l4ProtocolCheckboxList;
    private JTextArea portTextArea;
    /**
     * Sorted copy of the default NBAR mapping. Its index order matches the rows of
     * nbarCheckboxList, and validateNbarIds relies on that to turn checked rows into ids.
     */
    private List<NbarEasyQosMappingRecord> nbarApplications;
    private CheckBoxList nbarCheckboxList;
    private JTextArea urlTextArea;

    /**
     * Stays null for a new application until getCustomApplication generates one. When editing, it
     * holds the existing id so the result replaces the same application.
     */
    private UUID customAppId = null;
    private JButton okButton;
    private JRadioButton classicDefinitionRadio;
    private JRadioButton urlDefinitionRadio;
    /**
     * Set to true by any validate method that meets a bad entry. It is cleared only at the start
     * of updateButtons, so it reflects the most recent full validation pass.
     */
    private boolean hasError = false;

    /**
     * The dialog is modal, so setVisible blocks until OK or Cancel closes it. The result is null
     * on cancel, and also whenever getCustomApplication finds nothing to build.
     */
    public static CustomApplication showDialog(Window parent) {
        AddEditCustomApplicationDlg dialog = makeDialog(parent, "Define Custom Application");
        dialog.pack();
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);

        return dialog.getDialogResult() == RESULT_CANCELLED ? null : dialog.getCustomApplication();
    }

    /**
     * loadInitialValue uses the fields built in createContentPanel, so it runs after pack() and
     * before the blocking setVisible. Its setText calls fire the document listeners, so the OK
     * button state already matches the loaded data when the dialog appears.
     */
    public static CustomApplication showEditDialog(Window parent, CustomApplication customApplication) {
        AddEditCustomApplicationDlg dialog = makeDialog(parent, "Edit Custom Application");
        dialog.pack();
        UiUtils.centerWindow(dialog);
        dialog.loadInitialValue(customApplication);

        dialog.setVisible(true);

        return dialog.getDialogResult() == RESULT_CANCELLED ? null : dialog.getCustomApplication();
    }

    /**
     * A Frame parent uses the Frame constructor. A Dialog parent is passed through. Any other
     * Window, or null, yields a dialog with a null Dialog owner.
     */
    private static AddEditCustomApplicationDlg makeDialog(Window parent, String title) {
        if (parent instanceof Frame) {
            return new AddEditCustomApplicationDlg((Frame) parent, title);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            return new AddEditCustomApplicationDlg(dialog, title);
        }
    }

    private AddEditCustomApplicationDlg(Frame parent, String title) {
        super(parent, title, true);
    }

    private AddEditCustomApplicationDlg(Dialog parent, String title) {
        super(parent, title, true);
    }

    /**
     * A null application leaves the dialog as for a new one. Otherwise the id is kept and the name
     * is made read-only, so an edit cannot rename the application while keeping its id.
     */
    private void loadInitialValue(CustomApplication customApplication) {
        if (customApplication != null) {
            customAppId = customApplication.getId();
            nameTextField.setText(customApplication.getName());
            descriptionTextArea.setText(customApplication.getDescription());
            if (customApplication.isUrlDefinition()) {
                // Through the ButtonGroup this deselects the classic radio, whose item listener
                // switches the card to "URL" and revalidates.
                urlDefinitionRadio.setSelected(true);
                CustomApplicationUrlDefinition urlDefinition = customApplication.getUrlDefinition();
                urlTextArea.setText(StringUtils.join(urlDefinition.getUrls(), "\n"));
            } else {
                CustomApplicationClassicDefinition classicDefinition = customApplication.getClassicDefinition();
                if (classicDefinition.getIpAddressRanges() != null) {
                    ipTextArea.setText(formatIpAddressRanges(classicDefinition.getIpAddressRanges()));
                }
                PortMap portMap = classicDefinition.getPortMap();
                if (portMap != null) {
                    ImmutableSet<StandardIpProtocol> protocols = portMap.getL4Protocols();
                    // The port area is enabled only when at least one protocol is checked,
                    // matching the rule updateButtons enforces on every change.
                    l4ProtocolCheckboxList.setSelectedObjects(protocols.toArray());
                    if (!protocols.isEmpty()) {
                        portTextArea.setEnabled(true);
                        ImmutableList<PortRange> portRanges = portMap.getPortRanges();
                        List<String> portRangeStrings = portRanges.stream()
                                .map(PortRange::format).collect(Collectors.toList());
                        portTextArea.setText(StringUtils.join(portRangeStrings, "\n"));
                    } else {
                        portTextArea.setEnabled(false);
                    }
                }
                // Stored ids are shown by application name through the default mapping. An id
                // missing from that mapping is dropped, so it is not selected and will not be
                // saved again.
                Set<Long> nbarIds = classicDefinition.getNbarIds();
                Set<String> selectedNbarApplications = new HashSet<>();
                if (nbarIds != null) {
                    for (Long nbarId : nbarIds) {
                        NbarEasyQosMappingRecord record = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping().get(nbarId);
                        if (record != null) {
                            selectedNbarApplications.add(record.getApplicationName());
                        }
                    }
                }
                nbarCheckboxList.setSelectedObjects(selectedNbarApplications.toArray());
            }
            nameTextField.setEditable(false);
        }
    }

    /**
     * Writes one range per line, the same layout validateIpAddressRanges splits on when reading it
     * back.
     */
    private static String formatIpAddressRanges(List<IpAddressRange> ipAddressRanges) {
        List<String> ipRanges = ipAddressRanges.stream().map(IpAddressRange::format).collect(Collectors.toList());

        return StringUtils.join(ipRanges, "\n");
    }

    /**
     * Returns a PortMap whenever at least one protocol is checked, even if the port list is empty
     * or every entry failed to parse. Returns null when no protocol is checked, and flags an error
     * if port text was typed anyway. Example: TCP checked with text "2427 - 2430\n\n80". The blank
     * line collapses, spaces are stripped, and the map holds 2427-2430 and 80.
     */
    private PortMap validatePortMap() {
        Object[] selectedProtocols = l4ProtocolCheckboxList.getCheckBoxListSelectedValues();
        ImmutableSet<StandardIpProtocol> protocols = Arrays.stream(selectedProtocols)
                .map((value) -> (StandardIpProtocol) value).collect(ImmutableCollectors.toImmutableSet());

        String portRangeEntriesString = portTextArea.getText();
        if (!protocols.isEmpty()) {
            // The pattern treats any run of CR/LF as one separator, so blank lines produce no
            // entries. Empty text yields a single empty entry, which the isEmpty check skips.
            String[] portRangeEntries = portRangeEntriesString.split("[\r\n]+");
            List<PortRange> ranges = new ArrayList<>();
            for (String portRangeEntry : portRangeEntries) {
                portRangeEntry = portRangeEntry.trim();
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
        } else if (!portRangeEntriesString.isEmpty()) {
            hasError = true;
            LOGGER.debug("At least one protocol must be selected to specify ports or port ranges");
        }

        return null;
    }

    private List<IpAddressRange> validateIpAddressRanges() {
        String addressEntriesString = ipTextArea.getText();
        String[] addressEntries = addressEntriesString.split("[\r\n]+");
        List<IpAddressRange> ranges = new ArrayList<>();
        for (String addressEntry : addressEntries) {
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
     * Cannot fail. Each checked row index is looked up in nbarApplications, which was filled in
     * the same order as the list model.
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
        // Accepts dot-separated labels of letters, digits and inner hyphens. Any label except the
        // last may be a lone "*". Example: "*.webex.com" matches as "*." + "webex." + "com", while
        // "webex.*" and "-a.com" fail.
        Pattern pattern = Pattern.compile("^((\\*|[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
        String urlEntriesString = urlTextArea.getText();
        String[] urlEntries = urlEntriesString.split("[\r\n]+");
        // A HashSet, so repeated host names collapse into one entry and line order is not kept.
        Set<String> urls = new HashSet<>();
        for (String urlEntry : urlEntries) {
            urlEntry = urlEntry.trim();
            urlEntry = urlEntry.replace(" ", "");
            if (!urlEntry.isEmpty()) {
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
     * Runs on every keystroke and checkbox change. In classic mode all three validators run before
     * the check, so an error in any section blocks OK. OK is enabled if any one section has
     * content. Because validatePortMap returns a map whenever a protocol is checked, checking UDP
     * alone with a name is enough.
     */
    private void updateButtons() {
        hasError = false;
        boolean enabled = false;
        if (classicDefinitionRadio.isSelected()) {
            // Keeps the port area usable only while at least one protocol is checked.
            portTextArea.setEnabled(l4ProtocolCheckboxList.getCheckBoxListSelectedValues().length > 0);
            List<IpAddressRange> validateIpAddress = validateIpAddressRanges();
            PortMap portMap = validatePortMap();
            Set<Long> nbarIds = validateNbarIds();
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
            // In host-name mode only the host list is validated, so bad entries left in the hidden
            // classic fields do not block OK.
            Set<String> validatedUrls = validateHostnames();
            if (!hasError && !nameTextField.getText().trim().isEmpty() && !validatedUrls.isEmpty()) {
                enabled = true;
            }
        }

        okButton.setEnabled(enabled);
    }

    /**
     * Called by the static show methods after the dialog closes, not during editing. It rebuilds
     * everything from the current field contents, so it returns what was shown when OK was
     * pressed. Invalid entries are simply left out here, since OK could not be enabled while any
     * existed.
     */
    private CustomApplication getCustomApplication() {
        String name = nameTextField.getText();
        if (name.isEmpty()) {
            return null;
        }
        String description = descriptionTextArea.getText();
        if (customAppId == null) {
            // Stored in the field, so repeated calls for the same new dialog reuse one id.
            customAppId = UUID.randomUUID();
        }
        if (urlDefinitionRadio.isSelected()) {
            Set<String> urls = validateHostnames();

            return new CustomApplication(customAppId, name, description, urls);
        } else {
            PortMap portMap = validatePortMap();
            List<IpAddressRange> ipAddressRanges = validateIpAddressRanges();
            Set<Long> nbarIds = validateNbarIds();
            if ((portMap == null) && ipAddressRanges.isEmpty() && nbarIds.isEmpty()) {
                return null;
            } else {
                return new CustomApplication(customAppId, name, description, ipAddressRanges, portMap, nbarIds);
            }
        }
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        // Both buttons record the result, hide and dispose the dialog. Hiding releases the modal
        // setVisible call in the show methods, which then read getDialogResult.
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        okButton = new JButton(new ActionBean()
                .setName("OK")
                .setActionListener(e -> {
                    setDialogResult(RESULT_AFFIRMED);
                    setVisible(false);
                    dispose();
                }));
        panel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        // Disabled until updateButtons first finds valid input, because nothing has been entered
        // yet.
        okButton.setEnabled(false);
        JButton cancelButton = new JButton(new ActionBean()
                .setName("Cancel")
                .setActionListener(e -> {
                    setDialogResult(RESULT_CANCELLED);
                    setVisible(false);
                    dispose();
                }));
        panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        // One listener is shared by all five text documents. Any insertion, removal or attribute
        // change reruns the full validation in updateButtons.
        final DocumentListener documentListener = new DocumentListener() {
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
        Font font = nameLabel.getFont();
        // The bold font is derived once here and reused for the description label.
        font = font.deriveFont(Collections.singletonMap(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD));
        nameLabel.setFont(font);
        nameTextField = new JTextField(25);
        ((AbstractDocument) nameTextField.getDocument()).setDocumentFilter(new ProtocolNameDocumentFilter());
        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BorderLayout());
        namePanel.add(nameLabel, BorderLayout.WEST);
        namePanel.add(nameTextField, BorderLayout.CENTER);

        JLabel descriptionLabel = new JLabel("Description");
        descriptionLabel.setFont(font);
        descriptionTextArea = new JTextArea(2, 25);
        // The document is replaced before the listener is attached further down. Attaching first
        // would leave the listener on the discarded default document.
        descriptionTextArea.setDocument(new LimitDocument(500));
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);

        JScrollPane descriptionScrollPane = new JScrollPane(descriptionTextArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setLayout(new BorderLayout());
        descriptionPanel.add(descriptionLabel, BorderLayout.WEST);
        descriptionPanel.add(descriptionScrollPane, BorderLayout.CENTER);

        classicDefinitionRadio = new JRadioButton("Network Attributes");
        urlDefinitionRadio = new JRadioButton("HTTP Host");
        ButtonGroup definitionGroup = new ButtonGroup();
        definitionGroup.add(classicDefinitionRadio);
        definitionGroup.add(urlDefinitionRadio);
        // Classic is selected before the item listener is added, so this initial choice triggers
        // no revalidation. It matches the CardLayout, which shows its first added card, "CLASSIC".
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
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel ipTextPanel = new JPanel();
        ipTextPanel.setLayout(new BorderLayout());
        ipTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        ipTextPanel.add(ipTipLabel, BorderLayout.NORTH);
        ipTextPanel.add(ipScrollPane, BorderLayout.SOUTH);
        JPanel ipPanel = new JPanel();
        ipPanel.setLayout(new BorderLayout());

        ipPanel.add(ipTextPanel, BorderLayout.CENTER);

        // This one border instance is shared by the IP, port and application sections. The
        // host-name section gets its own below.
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
        JLabel l4ProtocolTipLabel = new JLabel("Select one or more Layer 4 Protocols");

        l4ProtocolCheckboxList = createProtocolCheckboxList();

        portPanel.add(l4ProtocolTipLabel, BorderLayout.NORTH);
        portPanel.add(new JScrollPane(l4ProtocolCheckboxList), BorderLayout.CENTER);
        JLabel portTipLabel = new JLabel("Specify ports or port ranges (ex: 2427-2430), one per line");

        portTextArea = new JTextArea(5, 30);
        portTextArea.setLineWrap(true);
        portTextArea.setWrapStyleWord(true);
        // Starts disabled because no protocol is checked yet.
        portTextArea.setEnabled(false);

        JScrollPane portScrollPane = new JScrollPane(portTextArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel portTextPanel = new JPanel();
        portTextPanel.setLayout(new BorderLayout());
        portTextPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        portTextPanel.add(portTipLabel, BorderLayout.NORTH);
        portTextPanel.add(portScrollPane, BorderLayout.SOUTH);
        portPanel.add(portTextPanel, BorderLayout.SOUTH);

        portPanel.setBorder(portTitledBorder);

        JLabel nbarIdTipLabel = new JLabel("Select one or more NBAR Applications");
        nbarCheckboxList = createNbarCheckboxList();

        TitledBorder nbarTitledBorder = BorderFactory.createTitledBorder(border, "Application");
        nbarTitledBorder.setTitleFont(titleFont);

        // Here the titled border goes on the tip label itself, so the title frames only the label
        // and not the scrolling list.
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
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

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

        // The card names "CLASSIC" and "URL" must match the names the radio listener passes to
        // show.
        JPanel definitionPanel = new JPanel(new CardLayout());
        definitionPanel.add(classicDefinitionPanel, "CLASSIC");
        definitionPanel.add(urlDefinitionPanel, "URL");

        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Gives both labels the same width so the name field and description area start at the
        // same column.
        layout.linkSize(SwingConstants.HORIZONTAL, nameLabel, descriptionLabel);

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

        // The listener is registered on the classic radio only. The ButtonGroup fires it on both
        // selection and deselection, so it handles switching in either direction.
        classicDefinitionRadio.addItemListener((e) -> {
            boolean selected = classicDefinitionRadio.isSelected();
            CardLayout cl = (CardLayout) definitionPanel.getLayout();
            cl.show(definitionPanel, selected ? "CLASSIC" : "URL");
            updateButtons();
        });

        // Listeners are attached only after all documents are final. The two checkbox lists
        // register their own selection listeners in their create methods.
        nameTextField.getDocument().addDocumentListener(documentListener);
        descriptionTextArea.getDocument().addDocumentListener(documentListener);
        ipTextArea.getDocument().addDocumentListener(documentListener);
        portTextArea.getDocument().addDocumentListener(documentListener);
        urlTextArea.getDocument().addDocumentListener(documentListener);

        return panel;
    }

    /**
     * The list values are StandardIpProtocol items, which validatePortMap casts back when reading
     * the checked values.
     */
    private CheckBoxList createProtocolCheckboxList() {
        DefaultListModel<StandardIpProtocol> model = new DefaultListModel<>();
        model.addAll(Arrays.asList(CustomApplicationUtils.PROTOCOLS));
        CheckBoxList checkBoxList = new CheckBoxList(model);
        checkBoxList.getCheckBoxListSelectionModel().addListSelectionListener((e) -> updateButtons());

        return checkBoxList;
    }

    /**
     * Fills the nbarApplications field as a side effect. Names are sorted case-insensitively, and
     * the model is filled in the same order, so a row index in the list is also an index into
     * nbarApplications.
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
        checkBoxList.getCheckBoxListSelectionModel().addListSelectionListener((e) -> updateButtons());

        return checkBoxList;
    }

}
