/*
 * Builds a single named extended ACL command from a template rule. The command is either a
 * permit/deny rule or a remark, and it is written into the device configuration and saved to the
 * router. The constructor builds and lays out the controls, groups the radios and wires the
 * listeners. It then offers every named extended ACL as an append or prepend target and copies the
 * template rule into the controls through loadExtendedAcl. Item listeners keep the enabled state
 * consistent while the user edits: the protocol choice gates the port controls, and the action
 * radios switch remark mode on and off through the selectedAction/deselectedAction pair. On Save,
 * okButtonActionPerformed reads and validates every control, merges the result with the target
 * ACL's existing commands in aclModel, and hands both the before and after models to AclUtility to
 * apply and save.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.acl.model.AclAddressPattern;
import com.melritix.lanet.client.core.acl.model.AclDirection;
import com.melritix.lanet.client.core.acl.model.AclPortFilter;
import com.melritix.lanet.client.core.acl.model.AclProtocolType;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.acl.ParseAclUtils;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddExtendedRuleNFDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String PERMIT = "permit";
    private static final String DENY = "deny";
    private static final String REMARK = "remark";
    /**
     * Passed to every PortDialog the dialog opens. handlePorts sets it to false when the device
     * lacks multiple port support, and nothing sets it back to true for the life of the dialog.
     */
    private boolean isExtendedNamed = true;
    /**
     * The protocol the current port lists were entered for. It is set from the template in
     * loadProtocolFromAcl and changed only when protocolComboListItemStateChanged accepts a new
     * protocol. It is also used to reselect the old list entry when the user declines the change.
     */
    private IpProtocol currentProtocol;
    /**
     * The last index seen in sPortCombo, compared with the new index by needsNewPortList to decide
     * whether the source port text must be cleared.
     */
    private int previousSourceIndex = 0;
    /**
     * The last index seen in dPortCombo, with the same role for the destination port text.
     */
    private int previousDestinationIndex = 0;
    private boolean hasMultiplePortSupport = false;
    /**
     * A single model instance is kept for each match kind, and updateMatchStatus swaps them into
     * matchComboList. A DefaultComboBoxModel holds its own selected item, so a value picked before
     * a swap is still selected after swapping back.
     */
    private DefaultComboBoxModel<DSCPType> dscpModel = new DefaultComboBoxModel<>(DSCPType.values());
    private DefaultComboBoxModel<IpPrecedence> ipPrecedenceModel = new DefaultComboBoxModel<>(IpPrecedence.values());

    //last selected and deselected action radio, used to toggle the remark state
    private String deselectedAction = "";
    /**
     * Both start empty. When loadAction first selects permit or deny, isPermitOrDeny("") is false
     * and deselectedAction is not REMARK, so handleActionRadio changes nothing during loading.
     */
    private String selectedAction = "";

    /**
     * Supplies the config model that lists the candidate ACLs and their current commands. It is
     * also the target of applyChangesToConfigModel and saveToRouter on Save.
     */
    private final ConfigEditor editor;
    private final DeviceInfo deviceInfo;

    /**
     * One pattern source gives both regexes. Elsewhere the code relies on networkPattern exposing
     * the four octets as groups 1 to 4 and the prefix length as group 5.
     */
    private AclAddressPattern addressPattern = new AclAddressPattern();
    private java.util.regex.Pattern ipPattern = addressPattern.getIpPattern();
    private java.util.regex.Pattern networkPattern = addressPattern.getNetworkPattern();

    /**
     * Each ButtonGroup makes its radios mutually exclusive, so selecting one fires a DESELECTED
     * item event on the previously selected radio. The action radio tracking depends on those
     * events.
     */
    private ButtonGroup actionGroup = new ButtonGroup();
    private ButtonGroup protocolGroup = new ButtonGroup();
    private ButtonGroup sourceAddressGroup = new ButtonGroup();
    private ButtonGroup destAddressGroup = new ButtonGroup();
    private ButtonGroup addAclGroup = new ButtonGroup();
    /**
     * Reused across Save clicks. Each click replaces its Acl and clears its command list before
     * rebuilding, so a failed attempt leaves nothing behind for the next one.
     */
    private final AclModel aclModel;
    private final ClientServices services;
    private javax.swing.JRadioButton serviceObjectGroupRadio;
    private javax.swing.JRadioButton sourceObjectGroupRadio;
    private javax.swing.JRadioButton destObjectGroupRadio;
    private javax.swing.JComboBox<ObjectGroup> serviceObjectGroupCombo;
    private javax.swing.JComboBox<ObjectGroup> sourceObjectGroupCombo;
    private javax.swing.JComboBox<ObjectGroup> destObjectGroupCombo;
    /**
     * Read inside initComponents to fill the object-group combos, so it must be assigned before
     * initComponents runs.
     */
    private ConfigModel configModel;

    /**
     * Local shorthands for the layout calls: -2 and -1 are GroupLayout.PREFERRED_SIZE and
     * GroupLayout.DEFAULT_SIZE, and 32767 equals Short.MAX_VALUE, the usual "grow without limit"
     * maximum.
     */
    private final int MAX_VALUE = 32767;
    private final int PREFERRED_SIZE = -2;
    private final int DEFAULT_SIZE = -1;
    private final GroupLayout.Alignment BASELINE = GroupLayout.Alignment.BASELINE;
    private final GroupLayout.Alignment LEADING = GroupLayout.Alignment.LEADING;
    private final LayoutStyle.ComponentPlacement RELATED = LayoutStyle.ComponentPlacement.RELATED;
    private javax.swing.JComboBox<String> aclCombo;
    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox dPortCheckBox;
    /**
     * A raw combo filled with AclRule.PortSpec.MatchType values. Its selected index drives
     * needsNewPortList and getPortFilter, and getPortSelection casts its selected item back to
     * MatchType.
     */
    private javax.swing.JComboBox dPortCombo;
    private javax.swing.JFormattedTextField dPortText;
    private javax.swing.JButton dSelectionButton;
    private javax.swing.JRadioButton denyRadio;
    private javax.swing.JRadioButton destAddressRadio;
    private javax.swing.JTextField destAddressText;
    private javax.swing.JRadioButton destAnyRadio;
    private javax.swing.JLabel destExampleAddressLabel;
    private javax.swing.JPanel destinationPanel;
    private javax.swing.JFormattedTextField eCommentField;
    private javax.swing.JRadioButton existingAclRadio;
    private javax.swing.JRadioButton ipRadio;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JButton leftArrowButton;
    private javax.swing.JCheckBox matchCheckBox;
    private javax.swing.JComboBox matchComboList;
    private javax.swing.JPanel matchPanel;
    private javax.swing.JComboBox<String> matchTypeCombo;
    private javax.swing.JRadioButton newAclRadio;
    private javax.swing.JTextField newAclText;
    private javax.swing.JButton okButton;
    private javax.swing.JRadioButton otherRadio;
    private javax.swing.JRadioButton permitRadio;
    private javax.swing.JComboBox<String> protocolCombo;
    /**
     * Items are pairs of display text and IpProtocol. The whole model is rebuilt by
     * protocolComboItemStateChanged whenever the name/number choice changes.
     */
    private javax.swing.JComboBox<Pair<?, ?>> protocolComboList;
    private javax.swing.JPanel protocolPanel;
    private javax.swing.JRadioButton remarkRadio;
    private javax.swing.JButton rightArrowButton;
    private javax.swing.JCheckBox sPortCheckBox;
    private javax.swing.JComboBox sPortCombo;
    private javax.swing.JFormattedTextField sPortText;
    private javax.swing.JButton sSelectionButton;
    private javax.swing.JRadioButton sourceAddressRadio;
    private javax.swing.JTextField sourceAddressText;
    private javax.swing.JRadioButton sourceAnyRadio;
    private javax.swing.JLabel sourceExampleAddressLabel;
    private javax.swing.JPanel sourcePanel;
    private javax.swing.JRadioButton tcpRadio;
    private javax.swing.JRadioButton udpRadio;
    private javax.swing.JRadioButton prependRuleRadio;
    private javax.swing.JComboBox<String> prependExistingAclCombo;
    private javax.swing.JCheckBox logCheckBox;
    private javax.swing.JComboBox<AclRule.LogType> logTypeComboBox;

    /**
     * Takes the template rule to pre-fill the controls, the editor whose config model is changed,
     * and the device flag that decides whether PortDialog may offer multiple ports.
     */
    public AddExtendedRuleNFDialog(final ClientServices services, JFrame frame, DeviceInfo deviceInfo,
            ConfigEditor editor, AclRule templateRule, boolean hasMultiplePortSupport, ConfigModel configModel) {

        // Modal over the given frame, so the caller is blocked until the dialog is disposed or
        // hidden.
        super(frame, true);
        setTitle("Create a New ACL from Flow for " + deviceInfo.getHostName());
        this.editor = editor;
        this.deviceInfo = deviceInfo;
        this.hasMultiplePortSupport = hasMultiplePortSupport;
        this.services = services;
        // Must come before initComponents, which reads this field to find the network and service
        // object groups.
        this.configModel = configModel;

        // Order matters here: components must exist before initRadioGroups adds them to groups,
        // and before initListeners installs the comment formatter and the close handler.
        initComponents();
        initRadioGroups();
        initListeners();

        // Selecting this radio fires newAclRadioItemStateChanged, which enables the name field and
        // disables both existing-ACL combos.
        newAclRadio.setSelected(true);

        // Only ACLs that are both extended and named are offered, because the saved command always
        // targets a NAMED_EXTENDED ACL.
        List<String> aclIds = new ArrayList<>();
        for (Acl acl : editor.getConfigModel().getAcls()) {
            if (acl.isExtended()) {
                if (acl.isNamed()) {
                    aclIds.add(acl.getId());
                }
            }
        }
        // Sorted with the shared collator so the names read in locale order. The same sorted list
        // fills both the append and the prepend combos.
        Collections.sort(aclIds, Utils.getPrimaryCollator());
        for (String idString : aclIds) {
            aclCombo.addItem(idString);
            prependExistingAclCombo.addItem(idString);
        }

        // The renderer shows each DSCP or precedence value by its label rather than by toString.
        matchComboList.setRenderer(Renderers.getLabeledListCellRenderer());

        aclModel = new AclModel();

        // Starts in rule mode: the comment field is disabled and emptied.
        enableRemark(false);

        // Port controls start disabled. loadExtendedAcl re-enables them through the TCP/UDP radio
        // listeners and the port checkbox listeners when the template carries ports.
        enablePortPanels(false, AclDirection.SOURCE);
        enablePortPanels(false, AclDirection.DESTINATION);

        try {
            // May select radios and combos, and those selections fire the item listeners that set
            // the enabled state of dependent controls.
            loadExtendedAcl(templateRule);
            // The port text fields are left enabled but read-only, so ports can change only
            // through the Manage Port(s) dialog or by copying between source and destination.
            sPortText.setEnabled(true);
            dPortText.setEnabled(true);
            sPortText.setEditable(false);
            dPortText.setEditable(false);
            // Disabled even when the template had logging. The log combo is re-enabled only by the
            // checkbox's action listener, which fires on a user click and not on setSelected.
            logTypeComboBox.setEnabled(false);

        } catch (IllegalArgumentException e) {
            // Loading errors are shown, but the dialog is still built and usable with whatever the
            // template load had filled in before the failure.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Groups radios into button groups: the action, the protocol, each address choice and the
     * target ACL choice each allow exactly one selection.
     */
    private void initRadioGroups() {
        actionGroup.add(permitRadio);
        actionGroup.add(denyRadio);
        actionGroup.add(remarkRadio);

        protocolGroup.add(ipRadio);
        protocolGroup.add(tcpRadio);
        protocolGroup.add(udpRadio);
        protocolGroup.add(serviceObjectGroupRadio);
        protocolGroup.add(otherRadio);

        sourceAddressGroup.add(sourceAnyRadio);
        sourceAddressGroup.add(sourceAddressRadio);
        sourceAddressGroup.add(sourceObjectGroupRadio);

        destAddressGroup.add(destAnyRadio);
        destAddressGroup.add(destAddressRadio);
        destAddressGroup.add(destObjectGroupRadio);

        addAclGroup.add(newAclRadio);
        addAclGroup.add(existingAclRadio);
        addAclGroup.add(prependRuleRadio);
    }

    /**
     * The formatter commits on every valid edit, so the comment field's "value" property changes
     * on each keystroke and the length cap is checked while typing. Overwrite mode is off, so
     * typing inserts.
     */
    private void initListeners() {
        DefaultFormatter formatter = new DefaultFormatter();
        formatter.setOverwriteMode(false);
        formatter.setCommitsOnValidEdit(true);
        DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
        eCommentField.setFormatterFactory(factory);

        // Closing the window goes through cancel, so closing and pressing Cancel behave the same:
        // the dialog is disposed without touching the config.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                cancel();
            }
        });
    }

    /**
     * Creates and configures every control, wires each listener to a named handler method, fills
     * the object-group combos from the config model, and builds the nested GroupLayouts. It relies
     * on configModel already being set.
     */
    private void initComponents() {
        matchPanel = new JPanel();
        matchTypeCombo = new JComboBox<>();
        matchComboList = new JComboBox<>();
        matchCheckBox = new JCheckBox();
        leftArrowButton = new JButton();
        destinationPanel = new JPanel();
        dPortCheckBox = new JCheckBox();
        // The combo's indices follow the enum's declaration order, which needsNewPortList and
        // getPortFilter both rely on.
        dPortCombo = new JComboBox<>(AclRule.PortSpec.MatchType.values());
        dSelectionButton = new JButton();
        dPortText = new JFormattedTextField();
        destExampleAddressLabel = new JLabel();
        destAddressRadio = new JRadioButton();
        destAnyRadio = new JRadioButton();
        destAddressText = new JTextField();
        protocolPanel = new JPanel();
        otherRadio = new JRadioButton();
        ipRadio = new JRadioButton();
        udpRadio = new JRadioButton();
        tcpRadio = new JRadioButton();
        protocolCombo = new JComboBox<>();
        protocolComboList = new JComboBox<>();
        jPanel7 = new JPanel();
        permitRadio = new JRadioButton();
        denyRadio = new JRadioButton();
        remarkRadio = new JRadioButton();
        eCommentField = new JFormattedTextField();
        rightArrowButton = new JButton();
        sourcePanel = new JPanel();
        sPortCheckBox = new JCheckBox();
        sPortCombo = new JComboBox<>(AclRule.PortSpec.MatchType.values());
        sSelectionButton = new JButton();
        sPortText = new JFormattedTextField();
        sourceAnyRadio = new JRadioButton();
        sourceAddressRadio = new JRadioButton();
        sourceAddressText = new JTextField();
        sourceExampleAddressLabel = new JLabel();
        cancelButton = new JButton();
        okButton = new JButton();
        newAclRadio = new JRadioButton();
        newAclText = new JTextField();
        existingAclRadio = new JRadioButton();
        aclCombo = new JComboBox<>();
        prependRuleRadio = new JRadioButton();
        prependExistingAclCombo = new JComboBox<>();
        logCheckBox = new JCheckBox();
        logTypeComboBox = new JComboBox<>();
        serviceObjectGroupRadio = new javax.swing.JRadioButton();
        sourceObjectGroupRadio = new javax.swing.JRadioButton();
        destObjectGroupRadio = new javax.swing.JRadioButton();
        serviceObjectGroupCombo = new javax.swing.JComboBox<>();
        sourceObjectGroupCombo = new javax.swing.JComboBox<>();
        destObjectGroupCombo = new javax.swing.JComboBox<>();

        // Disposing on close releases the dialog's resources. windowClosing also calls cancel,
        // which disposes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(true);

        logCheckBox.setText("Log Rule");
        // An ActionListener fires only on user clicks, so programmatic setSelected calls during
        // loading leave the log type combo's enabled state unchanged.
        logCheckBox.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                logTypeComboBox.setEnabled(logCheckBox.isSelected());

            }
        });

        // NONE is not offered. An unchecked log box stands for no logging, and
        // okButtonActionPerformed then passes a null log type.
        logTypeComboBox.setModel(new DefaultComboBoxModel<>(new AclRule.LogType[]{AclRule.LogType.LOG,
                AclRule.LogType.LOG_INPUT}));

        logTypeComboBox.setRenderer(Renderers.getLabeledListCellRenderer());

        prependRuleRadio.setText("Insert rule at beginning of ");
        // Any change to the prepend radio, selected or deselected, disables the name field and the
        // append combo. When another ACL radio becomes selected afterwards, its own listener
        // re-enables its control, because the group deselects the old radio before firing the new
        // one's selection.
        prependRuleRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                prependExistingAclCombo.setEnabled(prependRuleRadio.isSelected());
                newAclText.setEnabled(false);
                aclCombo.setEnabled(false);
            }
        });

        // Network groups feed both address combos and service groups feed the protocol combo. Each
        // kind of object-group radio is disabled when the config has no group of that type.
        java.util.List<com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup> networkObjectGroups =
                configModel.getObjectGroups(com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup.Type.NETWORK);
        java.util.List<com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup> serviceObjectGroups =
                configModel.getObjectGroups(com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup.Type.SERVICE);

        if (networkObjectGroups.isEmpty()) {
            sourceObjectGroupRadio.setEnabled(false);
            destObjectGroupRadio.setEnabled(false);
        }

        if (serviceObjectGroups.isEmpty()) {
            serviceObjectGroupRadio.setEnabled(false);
        }

        // The object-group combos use a custom renderer. Their items are the ObjectGroup instances
        // themselves, so loading a template selects by object equality.
        sourceObjectGroupCombo.setRenderer(new ObjectGroupListCellRenderer());
        for (com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup item : networkObjectGroups) {
            sourceObjectGroupCombo.addItem(item);
        }

        destObjectGroupCombo.setRenderer(new ObjectGroupListCellRenderer());
        for (com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup item : networkObjectGroups) {
            destObjectGroupCombo.addItem(item);
        }

        serviceObjectGroupCombo.setRenderer(new ObjectGroupListCellRenderer());
        for (com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup item : serviceObjectGroups) {
            serviceObjectGroupCombo.addItem(item);
        }

        // These two literal strings are compared in okButtonActionPerformed, loadMatch and
        // updateMatchStatus, so all four places must stay in step.
        matchTypeCombo.setModel(new DefaultComboBoxModel<>(new String[]{"by DSCP", "by IP Precedence"}));
        matchTypeCombo.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                matchTypeComboItemStateChanged(evt);
            }
        });

        matchComboList.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                matchComboListItemStateChanged(evt);
            }
        });

        matchCheckBox.setText("Match");
        matchCheckBox.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                matchCheckBoxItemStateChanged(evt);
            }
        });

        leftArrowButton.setText("<<");
        leftArrowButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                leftArrowButtonActionPerformed(evt);
            }
        });

        destinationPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Destination"));

        dPortCheckBox.setText("by Port");
        dPortCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        dPortCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dPortCheckBox.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                dPortCheckBoxItemStateChanged(evt);
            }
        });

        dPortCombo.setRenderer(Renderers.getLabeledListCellRenderer());
        dPortCombo.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                dPortComboItemStateChanged(evt);
            }
        });

        dSelectionButton.setText("Manage Port(s)");
        dSelectionButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dSelectionButtonActionPerformed(evt);
            }
        });

        // A hint only; the address text is actually accepted by parseWildcardAddress through the
        // shared ip and network patterns.
        destExampleAddressLabel.setText("e.g 192.168.1.0/24 or 192.168.1.19");

        destAddressRadio.setText("by Network or IP");
        destAddressRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                destAddressRadioItemStateChanged(evt);
            }
        });
        destAnyRadio.setText("any");
        destAnyRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                destAnyRadioItemStateChanged(evt);
            }
        });

        // The horizontal layout has two stacked rows. The port row holds the checkbox, then the
        // combo and button above the port text. The address row holds the any radio, the
        // by-address radio with the hint beneath it, then the object-group radio above its combo,
        // indented 21 pixels.
        GroupLayout destinationPanelLayout = new GroupLayout(destinationPanel);
        destinationPanel.setLayout(destinationPanelLayout);
        destinationPanelLayout.setHorizontalGroup(destinationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(destinationPanelLayout.createParallelGroup(LEADING)
                        .addGroup(destinationPanelLayout.createSequentialGroup()
                                .addComponent(dPortCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(destinationPanelLayout.createParallelGroup()
                                        .addGroup(destinationPanelLayout.createSequentialGroup()
                                                .addComponent(dPortCombo, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                                .addPreferredGap(RELATED)
                                                .addComponent(dSelectionButton))
                                        .addComponent(dPortText)))
                        .addGroup(destinationPanelLayout.createSequentialGroup()
                                .addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addGroup(LEADING, destinationPanelLayout.createSequentialGroup()
                                                .addComponent(destAnyRadio)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(destinationPanelLayout.createParallelGroup(LEADING)
                                                        .addGroup(destinationPanelLayout.createSequentialGroup()
                                                                .addGap(21, 21, 21)
                                                                .addComponent(destExampleAddressLabel))
                                                        .addGroup(destinationPanelLayout.createSequentialGroup()
                                                                .addComponent(destAddressRadio)
                                                                .addPreferredGap(RELATED)
                                                                .addComponent(destAddressText, PREFERRED_SIZE, 115, MAX_VALUE)))))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(destinationPanelLayout.createParallelGroup(LEADING)
                                        .addGroup(destinationPanelLayout.createSequentialGroup()
                                                .addGap(21, 21, 21)
                                                .addComponent(destObjectGroupCombo, PREFERRED_SIZE, 150, MAX_VALUE))
                                        .addComponent(destObjectGroupRadio))))
                .addContainerGap());
        // Vertically, the address controls and the object-group controls stand side by side,
        // followed by the port checkbox row and then the port text.
        destinationPanelLayout.setVerticalGroup(destinationPanelLayout.createParallelGroup(LEADING)
                .addGroup(destinationPanelLayout.createSequentialGroup()
                        .addGroup(destinationPanelLayout.createParallelGroup(LEADING)
                                .addGroup(destinationPanelLayout.createSequentialGroup()
                                        .addGroup(destinationPanelLayout.createParallelGroup(BASELINE)
                                                .addComponent(destAnyRadio, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                                                .addComponent(destAddressRadio, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                                                .addComponent(destAddressText, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE))
                                        .addPreferredGap(RELATED)
                                        .addComponent(destExampleAddressLabel))
                                .addGroup(destinationPanelLayout.createSequentialGroup()
                                        .addComponent(destObjectGroupRadio, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                                        .addPreferredGap(RELATED)
                                        .addComponent(destObjectGroupCombo, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(destinationPanelLayout.createParallelGroup(BASELINE)
                                .addComponent(dPortCheckBox, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                                .addComponent(dPortCombo, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                                .addComponent(dSelectionButton, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE))
                        .addPreferredGap(RELATED)
                        .addComponent(dPortText, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)));

        otherRadio.setText("Other");
        otherRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                otherRadioItemStateChanged(evt);
            }
        });

        serviceObjectGroupRadio.setText("Object-Group");
        serviceObjectGroupRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                serviceRadioItemStateChanged(evt);
            }
        });

        ipRadio.setText("IP");
        ipRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                ipRadioItemStateChanged(evt);
            }
        });
        ipRadio.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ipRadioActionPerformed(evt);
            }
        });

        udpRadio.setText("UDP");
        udpRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                udpRadioItemStateChanged(evt);
            }
        });
        udpRadio.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                udpRadioActionPerformed(evt);
            }
        });

        tcpRadio.setText("TCP");
        tcpRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                tcpRadioItemStateChanged(evt);
            }
        });
        tcpRadio.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tcpRadioActionPerformed(evt);
            }
        });

        // Index 0 lists protocols by name and index 1 lists the raw numbers 0 to 255.
        // protocolComboItemStateChanged rebuilds the list from this index.
        protocolCombo.setModel(new DefaultComboBoxModel<>(new String[]{"by Name", "by an IP protocol number <0-255>"}));
        protocolCombo.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                protocolComboItemStateChanged(evt);
            }
        });

        // The initial list is the by-name list, matching index 0 of protocolCombo. Its entries are
        // rendered by the first element of each pair.
        protocolComboList.setModel(new DefaultComboBoxModel<>(AclUtility.protocolNames.toArray(new Pair[0])));
        protocolComboList.setRenderer(new ProtocolComboListRenderer());
        protocolComboList.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                protocolComboListItemStateChanged(evt);
            }
        });

        // All protocol controls sit on one row in selection order. The object-group and Other
        // combos are given fixed starting widths.
        GroupLayout protocolPanelLayout = new GroupLayout(protocolPanel);
        protocolPanel.setLayout(protocolPanelLayout);
        protocolPanelLayout.setHorizontalGroup(protocolPanelLayout.createSequentialGroup()
                .addComponent(ipRadio)
                .addPreferredGap(RELATED)
                .addComponent(tcpRadio)
                .addPreferredGap(RELATED)
                .addComponent(udpRadio)
                .addPreferredGap(RELATED)
                .addComponent(serviceObjectGroupRadio)
                .addPreferredGap(RELATED)
                .addComponent(serviceObjectGroupCombo, PREFERRED_SIZE, 150, MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(otherRadio)
                .addPreferredGap(RELATED)
                .addComponent(protocolCombo, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                .addPreferredGap(RELATED)
                .addComponent(protocolComboList, PREFERRED_SIZE, 80, PREFERRED_SIZE)
                .addContainerGap(DEFAULT_SIZE, MAX_VALUE));
        protocolPanelLayout.setVerticalGroup(protocolPanelLayout.createParallelGroup(BASELINE)
                .addComponent(ipRadio)
                .addComponent(tcpRadio)
                .addComponent(udpRadio)
                .addComponent(serviceObjectGroupRadio)
                .addComponent(serviceObjectGroupCombo, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE)
                .addComponent(otherRadio)
                .addComponent(protocolCombo, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE)
                .addComponent(protocolComboList, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE));

        permitRadio.setText(PERMIT);
        permitRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                permitRadioItemStateChanged(evt);
            }
        });

        denyRadio.setText(DENY);
        denyRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                denyRadioItemStateChanged(evt);
            }
        });

        remarkRadio.setText(REMARK);
        remarkRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                remarkRadioItemStateChanged(evt);
            }
        });

        // Receives "value" property changes committed by the formatter and enforces the
        // 100-character limit on the remark.
        eCommentField.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                eCommentFieldPropertyChange(evt);
            }
        });

        // The action radios and the remark field sit on one row. The field is held at 309 pixels
        // so it does not push the row wider.
        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(jPanel7Layout.createSequentialGroup()
                .addComponent(permitRadio)
                .addPreferredGap(RELATED)
                .addComponent(denyRadio)
                .addPreferredGap(RELATED)
                .addComponent(remarkRadio)
                .addPreferredGap(RELATED)
                .addComponent(eCommentField, PREFERRED_SIZE, 309, PREFERRED_SIZE)
                .addContainerGap(DEFAULT_SIZE, MAX_VALUE));
        jPanel7Layout.setVerticalGroup(jPanel7Layout.createParallelGroup(BASELINE)
                .addComponent(permitRadio)
                .addComponent(denyRadio)
                .addComponent(remarkRadio)
                .addComponent(eCommentField, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE));

        rightArrowButton.setText(">>");
        rightArrowButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rightArrowButtonActionPerformed(evt);
            }
        });

        sourcePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Source"));

        sPortCheckBox.setText("by Port");
        sPortCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        sPortCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        sPortCheckBox.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                sPortCheckBoxItemStateChanged(evt);
            }
        });

        sPortCombo.setRenderer(Renderers.getLabeledListCellRenderer());
        sPortCombo.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                sPortComboItemStateChanged(evt);
            }
        });

        sSelectionButton.setText("Manage Port(s)");
        sSelectionButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sSelectionButtonActionPerformed(evt);
            }
        });

        sourceObjectGroupRadio.setText("by Object-Group");
        sourceObjectGroupRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                sourceObjectGroupRadioItemStateChanged(evt);
            }
        });

        destObjectGroupRadio.setText("by Object-Group");
        destObjectGroupRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                destObjectGroupRadioItemStateChanged(evt);
            }
        });

        sourceAnyRadio.setText("any");
        sourceAnyRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                sourceAnyRadioItemStateChanged(evt);
            }
        });

        sourceAddressRadio.setText("by Network or IP");
        sourceAddressRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                sourceAddressRadioItemStateChanged(evt);
            }
        });

        sourceExampleAddressLabel.setText("e.g 192.168.1.0/24 or 192.168.1.19");

        // Same arrangement as the destination panel, so the arrow buttons can copy control states
        // one-to-one between the two sides.
        GroupLayout sourcePanelLayout = new GroupLayout(sourcePanel);
        sourcePanel.setLayout(sourcePanelLayout);
        sourcePanelLayout.setHorizontalGroup(sourcePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(sourcePanelLayout.createParallelGroup(LEADING)
                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                .addComponent(sPortCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(sourcePanelLayout.createParallelGroup()
                                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                                .addComponent(sPortCombo, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                                .addPreferredGap(RELATED)
                                                .addComponent(sSelectionButton))
                                        .addComponent(sPortText)))
                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                .addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addGroup(LEADING, sourcePanelLayout.createSequentialGroup()
                                                .addComponent(sourceAnyRadio)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(sourcePanelLayout.createParallelGroup(LEADING)
                                                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                                                .addGap(21, 21, 21)
                                                                .addComponent(sourceExampleAddressLabel))
                                                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                                                .addComponent(sourceAddressRadio)
                                                                .addPreferredGap(RELATED)
                                                                .addComponent(sourceAddressText, PREFERRED_SIZE, 115, MAX_VALUE)))))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(sourcePanelLayout.createParallelGroup(LEADING)
                                        .addGroup(sourcePanelLayout.createSequentialGroup()
                                                .addGap(21, 21, 21)
                                                .addComponent(sourceObjectGroupCombo, PREFERRED_SIZE, 150, MAX_VALUE))
                                        .addComponent(sourceObjectGroupRadio))))
                .addContainerGap());
        // Unlike the destination panel, the object-group radio shares the first baseline row with
        // the address radios, and its combo shares the second row with the hint label.
        sourcePanelLayout.setVerticalGroup(sourcePanelLayout.createSequentialGroup()
                .addGroup(sourcePanelLayout.createParallelGroup(BASELINE)
                        .addComponent(sourceAnyRadio, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                        .addComponent(sourceAddressRadio, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                        .addComponent(sourceAddressText, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                        .addComponent(sourceObjectGroupRadio, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE))
                .addPreferredGap(RELATED)
                .addGroup(sourcePanelLayout.createParallelGroup(BASELINE)
                        .addComponent(sourceExampleAddressLabel)
                        .addComponent(sourceObjectGroupCombo, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(sourcePanelLayout.createParallelGroup(BASELINE)
                        .addComponent(sPortCheckBox, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                        .addComponent(sPortCombo, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                        .addComponent(sSelectionButton, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE))
                .addPreferredGap(RELATED)
                .addComponent(sPortText, PREFERRED_SIZE, PREFERRED_SIZE, PREFERRED_SIZE)
                .addContainerGap());

        // Stacks the action row, the protocol row, the source and destination panels with the
        // arrow buttons between them, then the match row and the log row.
        GroupLayout matchPanelLayout = new GroupLayout(matchPanel);
        matchPanel.setLayout(matchPanelLayout);
        matchPanelLayout.setHorizontalGroup(matchPanelLayout.createParallelGroup(LEADING)
                .addGroup(matchPanelLayout.createSequentialGroup()
                        .addGroup(matchPanelLayout.createParallelGroup().addComponent(matchCheckBox)
                                .addComponent(logCheckBox))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(matchPanelLayout.createParallelGroup()
                                .addGroup(matchPanelLayout.createSequentialGroup()
                                        .addComponent(matchTypeCombo, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(matchComboList, PREFERRED_SIZE, 100, PREFERRED_SIZE))
                                .addGroup(matchPanelLayout.createSequentialGroup()
                                        .addComponent(logTypeComboBox, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))))
                .addComponent(protocolPanel, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE)
                .addComponent(jPanel7, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE)
                .addGroup(matchPanelLayout.createSequentialGroup()
                        .addComponent(sourcePanel, PREFERRED_SIZE, PREFERRED_SIZE, MAX_VALUE)
                        .addPreferredGap(RELATED)
                        .addGroup(matchPanelLayout.createParallelGroup(LEADING)
                                .addComponent(rightArrowButton)
                                .addComponent(leftArrowButton))
                        .addPreferredGap(RELATED)
                        .addComponent(destinationPanel, PREFERRED_SIZE, PREFERRED_SIZE, MAX_VALUE)));
        // The arrow buttons are offset by fixed gaps so they sit roughly in the middle between the
        // two address panels.
        matchPanelLayout.setVerticalGroup(matchPanelLayout.createSequentialGroup()
                .addComponent(jPanel7, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(protocolPanel, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(matchPanelLayout.createParallelGroup(LEADING)
                        .addGroup(matchPanelLayout.createSequentialGroup()
                                .addGap(40, 40, 40)
                                .addComponent(rightArrowButton)
                                .addGap(28, 28, 28)
                                .addComponent(leftArrowButton))
                        .addComponent(destinationPanel, PREFERRED_SIZE, PREFERRED_SIZE, MAX_VALUE)
                        .addComponent(sourcePanel, PREFERRED_SIZE, PREFERRED_SIZE, MAX_VALUE))
                .addPreferredGap(RELATED)
                .addGroup(matchPanelLayout.createParallelGroup(BASELINE)
                        .addComponent(matchCheckBox)
                        .addComponent(matchTypeCombo, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                        .addComponent(matchComboList, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(matchPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(logCheckBox)
                        .addComponent(logTypeComboBox)));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("Save to Device");
        okButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        newAclRadio.setText("Create a new acl with name");
        newAclRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                newAclRadioItemStateChanged(evt);
            }
        });

        existingAclRadio.setText("Append rule to");
        existingAclRadio.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                existingAclRadioItemStateChanged(evt);
            }
        });

        javax.swing.JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);

        // The content pane holds the three ACL target rows, a separator, the match panel and the
        // Save/Cancel buttons aligned to the trailing edge.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(okButton)
                                .addPreferredGap(RELATED)
                                .addComponent(cancelButton))
                        .addComponent(matchPanel, PREFERRED_SIZE, DEFAULT_SIZE, MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup()
                                        .addComponent(newAclRadio)
                                        .addComponent(existingAclRadio)
                                        .addComponent(prependRuleRadio))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup()
                                        .addComponent(newAclText, 200, DEFAULT_SIZE, PREFERRED_SIZE)
                                        .addComponent(aclCombo, 200, DEFAULT_SIZE, PREFERRED_SIZE)
                                        .addComponent(prependExistingAclCombo, 200, DEFAULT_SIZE, PREFERRED_SIZE)))
                        .addComponent(separator))
                .addContainerGap());
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(BASELINE)
                                .addComponent(newAclRadio)
                                .addComponent(newAclText, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup(BASELINE)
                                .addComponent(existingAclRadio)
                                .addComponent(aclCombo, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup(BASELINE)
                                .addComponent(prependRuleRadio)
                                .addComponent(prependExistingAclCombo, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(separator)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(matchPanel, PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(BASELINE)
                        .addComponent(cancelButton)
                        .addComponent(okButton))
                .addContainerGap());
    }

    /**
     * Runs whenever the formatter commits a value. A trimmed value longer than 100 characters
     * triggers a warning and is cut back; for example, 120 characters become the first 100.
     * Writing the shortened text commits again, but that pass sees 100 characters and stops.
     */
    private void eCommentFieldPropertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("value")) {
            Object newValue = evt.getNewValue();
            if (newValue != null) {
                String text = ((String) newValue).trim();
                if (text.length() > 100) {
                    JOptionPane.showMessageDialog(this, "Max characters received for this option.");
                    text = text.substring(0, 100);
                    eCommentField.setText(text);
                }
            }
        }
    }

    /**
     * Copies the whole destination side onto the source side: address choice, address text, object
     * group, port checkbox, match type and port text.
     */
    private void leftArrowButtonActionPerformed(ActionEvent evt) {
        sourceAnyRadio.setSelected(destAnyRadio.isSelected());
        sourceAddressRadio.setSelected(destAddressRadio.isSelected());
        // Radios are copied one by one; the one that is selected on the destination side becomes
        // selected here, and its button group deselects the others.
        sourceAddressText.setText(destAddressText.getText());

        sourceObjectGroupRadio.setSelected(destObjectGroupRadio.isSelected());
        sourceObjectGroupCombo.setSelectedItem(destObjectGroupCombo.getSelectedItem());

        sPortCheckBox.setSelected(dPortCheckBox.isSelected());
        // The index is copied before the text, because changing the index can clear sPortText
        // through needsNewPortList. Setting the text afterwards keeps the copied ports.
        sPortCombo.setSelectedIndex(dPortCombo.getSelectedIndex());
        sPortText.setText(dPortText.getText());
    }

    /**
     * Mirror of leftArrowButtonActionPerformed: copies the source side onto the destination side,
     * in the same order and for the same reason.
     */
    private void rightArrowButtonActionPerformed(ActionEvent evt) {
        destAnyRadio.setSelected(sourceAnyRadio.isSelected());
        destAddressRadio.setSelected(sourceAddressRadio.isSelected());
        destAddressText.setText(sourceAddressText.getText());

        destObjectGroupRadio.setSelected(sourceObjectGroupRadio.isSelected());
        destObjectGroupCombo.setSelectedItem(sourceObjectGroupCombo.getSelectedItem());

        dPortCheckBox.setSelected(sPortCheckBox.isSelected());
        dPortCombo.setSelectedIndex(sPortCombo.getSelectedIndex());
        dPortText.setText(sPortText.getText());

    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        cancel();
    }

    /**
     * Disposes without applying anything. aclModel and the editor's config are changed only on
     * Save.
     */
    private void cancel() {
        dispose();
    }

    /**
     * Returns the protocol for the rule: null for IP, which means any protocol, the fixed TCP or
     * UDP protocol, or the second element of the selected Other entry. It is called only when the
     * service object-group radio is not selected; otherwise it throws.
     */
    private IpProtocol getProtocol() {
        if (ipRadio.isSelected()) {
            return null;
        } else if (tcpRadio.isSelected()) {
            return StandardIpProtocol.TCP.getIpProtocol();
        } else if (udpRadio.isSelected()) {
            return StandardIpProtocol.UDP.getIpProtocol();
        } else if (otherRadio.isSelected()) {
            // Entries from the numbered list always carry an IpProtocol, while an entry from the
            // named list may carry null.
            Pair<String, IpProtocol> protocol = (Pair<String, IpProtocol>) protocolComboList.getSelectedItem();
            return protocol.getSecond();
        } else {
            throw new RuntimeException("unexpected protocol.");
        }
    }

    /**
     * Resolves the target ACL name from whichever ACL radio is selected. A new name is trimmed and
     * rejected as null if it is empty or still contains a space: "web acl" gives null, " web "
     * gives "web". Existing choices return the combo's selected item, which is null when no named
     * extended ACL exists.
     */
    private String getAclId() {
        String returnString;
        if (newAclRadio.isSelected()) {
            returnString = newAclText.getText().trim();
            if ("".equals(returnString)) {
                returnString = null;
            } else //Make sure no spaces
            {
                if (returnString.indexOf(' ') >= 0) {
                    returnString = null;
                }
            }
        } else if (existingAclRadio.isSelected()) {
            returnString = (String) aclCombo.getSelectedItem();
        } else if (prependRuleRadio.isSelected()) {
            returnString = (String) prependExistingAclCombo.getSelectedItem();
        } else {
            returnString = null;
        }

        return returnString;
    }

    /**
     * Validates the form, builds a remark or a rule, merges it into the target ACL's command list,
     * then applies and saves. Validation errors keep the dialog open with a message, while any
     * save attempt ends with the dialog hidden.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        String identifier = getAclId();
        AclModel existingAclModel = null;
        if (identifier == null) {
            JOptionPane.showMessageDialog(this, "Please create a valid id for this extended acl rule.");
            return;
        }
        // Every saved command targets a NAMED_EXTENDED ACL of the chosen name, replacing any Acl
        // left from a previous click.
        aclModel.setAcl(new Acl(identifier, Acl.Type.NAMED_EXTENDED));

        // Clearing first prevents commands from an earlier failed attempt from being duplicated.
        aclModel.getCommands().clear();
        // For append and prepend the current commands are loaded so the new one lands in the full
        // list. existingAclModel keeps the "before" state that applyChangesToConfigModel compares
        // against. A new name that already exists gets no commands loaded and a null
        // existingAclModel.
        if (!newAclRadio.isSelected()) {
            ConfigModel configModel = editor.getConfigModel();
            if (configModel.hasAcl(identifier)) {
                List<AclCommand> listOfExistingCommands = configModel.getAclCommands(identifier);

                existingAclModel = new AclModel(configModel.getAcl(identifier), listOfExistingCommands);
                aclModel.getCommands().addAll(listOfExistingCommands);
            }
        }

        try {
            if (remarkRadio.isSelected()) {
                // The text is trimmed first and then has newlines and tabs removed, so "  a\tb "
                // becomes "ab".
                String comment = eCommentField.getText().trim();
                comment = comment.replaceAll("\\n", "");
                comment = comment.replaceAll("\\t", "");

                if (comment.isEmpty()) {
                    throw new ValidationException("Please enter a remark");
                }
                // Repeats the limit the comment field enforces, because the field's cap applies
                // only to committed values.
                if (comment.length() > 100) {
                    throw new ValidationException("Max length for remarks is 100 characters");
                }

                AclRemark remark = new AclRemark(comment);

                // Prepend puts the remark before the existing commands; new and append both add it
                // at the end.
                if (prependRuleRadio.isSelected()) {
                    aclModel.prependCommand(remark);
                } else {
                    aclModel.addCommand(remark);
                }
            } else {
                // Field errors are gathered so all of them are reported in one message rather than
                // one per Save click.
                Collection<ValidationException> caughtExceptions = new ArrayList<>();

                //Validate Selection
                boolean permit = permitRadio.isSelected();
                Ipv4WildcardAddress sourceAddress = null;
                Ipv4WildcardAddress destAddress = null;
                IpProtocol protocol = null;
                AclRule.PortSpec sourcePortSpec = null;
                AclRule.PortSpec destPortSpec = null;
                DSCPType ipDscpValue = null;
                IpPrecedence ipPrecedence = null;
                AclRule.LogType logType = null;
                ObjectGroup serviceObjectGroup = null;
                ObjectGroup sourceObjectGroup = null;
                ObjectGroup destObjectGroup = null;

                try {
                    // The source is either an object group or a wildcard address; exactly one of
                    // sourceObjectGroup and sourceAddress ends up set.
                    if (sourceObjectGroupRadio.isSelected()) {
                        sourceObjectGroup = (ObjectGroup) sourceObjectGroupCombo.getSelectedItem();
                        if (sourceObjectGroup == null) {
                            throw new ValidationException("Null source object group");
                        }
                    } else {
                        sourceAddress = parseWildcardAddress("Source", sourceAnyRadio, sourceAddressRadio, sourceAddressText);
                    }
                } catch (ValidationException ve) {
                    caughtExceptions.add(ve);
                }

                if (aclModel.getAcl().getType().isExtended()) {
                    try {
                        if (destObjectGroupRadio.isSelected()) {
                            destObjectGroup = (ObjectGroup) destObjectGroupCombo.getSelectedItem();
                            if (destObjectGroup == null) {
                                throw new ValidationException("Null dest object group");
                            }
                        } else {
                            destAddress = parseWildcardAddress("Destination", destAnyRadio, destAddressRadio, destAddressText);
                        }
                    } catch (ValidationException ve) {
                        caughtExceptions.add(ve);
                    }
                    // A missing service group aborts validation at once rather than being gathered
                    // with the other errors. The service group and an explicit protocol are
                    // alternatives, so ports are not read in that case.
                    if (serviceObjectGroupRadio.isSelected()) {
                        serviceObjectGroup = (ObjectGroup) serviceObjectGroupCombo.getSelectedItem();
                        if (serviceObjectGroup == null) {
                            throw new ValidationException("Null service object group");
                        }
                    } else {
                        protocol = getProtocol();
                        // Ports are read only when the effective protocol is TCP or UDP, including
                        // Other with TCP or UDP picked. A checked port box under any other
                        // protocol is ignored.
                        if (isPortProtocolEnabled()) {
                            if (sPortCheckBox.isSelected()) {
                                try {
                                    sourcePortSpec = getPortSelection("Source", protocol, sPortCombo, sPortText);
                                } catch (ValidationException ve) {
                                    caughtExceptions.add(ve);
                                }
                            }
                            if (dPortCheckBox.isSelected()) {
                                try {
                                    destPortSpec = getPortSelection("Destination", protocol, dPortCombo, dPortText);
                                } catch (ValidationException ve) {
                                    caughtExceptions.add(ve);
                                }
                            }
                        }
                    }

                    // The match value is read only when the checkbox is both enabled and selected.
                    // The type string decides whether the selected item is cast to DSCPType or
                    // IpPrecedence, so at most one of the two is non-null.
                    if (matchCheckBox.isEnabled()) {
                        if (matchCheckBox.isSelected()) {
                            if ("by DSCP".equals(matchTypeCombo.getSelectedItem())) {
                                ipDscpValue = (DSCPType) matchComboList.getSelectedItem();
                            } else if ("by IP Precedence".equals(matchTypeCombo.getSelectedItem())) {
                                ipPrecedence = (IpPrecedence) matchComboList.getSelectedItem();
                            }
                        }
                    }
                    // An unchecked box leaves logType null; LOG and LOG_INPUT are the only values
                    // the combo offers.
                    if (logCheckBox.isSelected()) {
                        logType = (AclRule.LogType) logTypeComboBox.getSelectedItem();
                    }
                }

                // Wraps all gathered errors into one exception so the outer handler can list them
                // line by line.
                if (caughtExceptions.size() > 0) {
                    throw new ValidationException(caughtExceptions);
                }

                AclRule aclRule = new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec, destPortSpec, ipDscpValue, ipPrecedence, logType, null, serviceObjectGroup, sourceObjectGroup, destObjectGroup);
                // Duplicate detection depends on AclRule's equality against the existing commands
                // loaded above. For a new ACL the list is empty, so this check never fires.
                if (aclModel.getCommands().contains(aclRule)) {
                    throw new ValidationException("The ACL already contains this rule");
                }

                if (prependRuleRadio.isSelected()) {
                    aclModel.prependCommand(aclRule);
                } else {
                    aclModel.addCommand(aclRule);
                }
            }

            try {
                // Saving is refused when AclUtility finds remarks sharing a name within the
                // model's groups, and a message explains the router's rule instead.
                if (!AclUtility.hasRemarksWithSameNamesInGrps(aclModel)) {
                    AclUtility.applyChangesToConfigModel(existingAclModel, aclModel, editor);
                    // Writes the edited configuration to the device through the shared services,
                    // using this dialog as the parent for any prompts.
                    AclUtility.saveToRouter(services, AddExtendedRuleNFDialog.this, deviceInfo, editor, LOGGER);
                    SwingUtilities.getRoot(this).setVisible(false);
                } else {
                    JOptionPane.showMessageDialog(AddExtendedRuleNFDialog.this, "Router doesn't allow remarks paired with a rule/orphaned remarks"
                            + " to have same names. Please correct this and try again.", "Save to Device", JOptionPane.ERROR_MESSAGE);
                }
            } catch (ConnectionUnconfiguredException cue) {
                // An unconfigured connection is reported with its own message rather than the
                // detailed error dialog.
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(AddExtendedRuleNFDialog.this), cue.getMessage());
            } catch (Exception ex) {
                LOGGER.error("Error creating an acl", ex);

                // Captures the full stack trace as text so the expandable dialog can show it under
                // its details section.
                StringWriter detailBuffer = new StringWriter();
                PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
                ex.printStackTrace(detailPrintWriter);
                detailPrintWriter.close();
                String detail = detailBuffer.toString();
                Icon icon = Severity.getIcon(Severity.ERROR);

                ExpandableDetailsDialog.showDetailsDlg(AddExtendedRuleNFDialog.this, "Error Creating ACL", "Error Writing to Device", detail, icon);
            }

            // Runs after every save attempt, whether it succeeded, failed or was refused because
            // of remark names, so the dialog is hidden in each case. Only ValidationException
            // skips this line.
            SwingUtilities.getRoot(this).setVisible(false);
        } catch (ValidationException ve) {
            // Gathered errors are listed one per line; a single error shows its own message. The
            // dialog stays open so the user can correct the fields.
            StringBuffer errorMessage = new StringBuffer();
            if (ve.nestedExceptions != null) {
                for (ValidationException ne : ve.nestedExceptions) {
                    errorMessage.append(ne.getMessage()).append('\n');
                }
            } else {
                errorMessage.append(ve.getMessage());
            }

            JOptionPane.showMessageDialog(this, errorMessage, "Error Creating ACL", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void sSelectionButtonActionPerformed(ActionEvent evt) {
        handlePorts("Source");
    }

    /**
     * Checking the box enables the destination port combo and button. Unchecking disables them,
     * which also disables the checkbox itself, so the box is re-enabled when the current protocol
     * carries ports and the user can check it again.
     */
    private void dPortCheckBoxItemStateChanged(ItemEvent evt) {
        if (dPortCheckBox.isSelected()) {
            enablePortPanels(true, AclDirection.DESTINATION);
        } else {
            enablePortPanels(false, AclDirection.DESTINATION);
            if (isPortProtocolEnabled()) {
                dPortCheckBox.setEnabled(true);
            }
        }
    }

    private void sPortCheckBoxItemStateChanged(ItemEvent evt) {
        if (sPortCheckBox.isSelected()) {
            enablePortPanels(true, AclDirection.SOURCE);
        } else {
            enablePortPanels(false, AclDirection.SOURCE);
            if (isPortProtocolEnabled()) {
                sPortCheckBox.setEnabled(true);
            }
        }
    }

    private void dSelectionButtonActionPerformed(ActionEvent evt) {
        handlePorts("Destination");
    }

    /**
     * Clears the destination port text when the new match type cannot reuse the old list.
     * needsNewPortList compares the indices, and the new index becomes the baseline for the next
     * change.
     */
    private void dPortComboItemStateChanged(ItemEvent evt) {
        int newIndex = dPortCombo.getSelectedIndex();
        if (needsNewPortList(this.previousDestinationIndex, newIndex)) {
            dPortText.setText("");
        }
        this.previousDestinationIndex = newIndex;
    }

    /**
     * True only for the exact "permit" or "deny" strings. The empty initial action value is false.
     */
    private boolean isPermitOrDeny(String testString) {
        if (!PERMIT.equals(testString)
                && !DENY.equals(testString)) {
            return false;
        }

        return true;
    }

    private Ipv4WildcardAddress parseWildcardAddress(String direction, JRadioButton anyRadio,
            JRadioButton addressRadio, JTextField addressField) throws ValidationException {
        if (anyRadio.isSelected()) {
            return new Ipv4WildcardAddress();
        } else if (addressRadio.isSelected()) {
            String sourceString = addressField.getText().trim();

            // Match the user input with ipv4 and ipv4WithCIDR patterns
            Ipv4Address sourceAddress;
            try {
                // getValidIpv4Address already strips any prefix length, so this validates only the
                // address part. Its specific message is replaced by one naming the side.
                sourceAddress = getValidIpv4Address(sourceString);
            } catch (ValidationException ve) {
                throw new ValidationException("Please Enter a valid " + direction + " IP address.");
            }
            Matcher networkMatcher = networkPattern.matcher(sourceString);
            Matcher ipMatcher = ipPattern.matcher(sourceString);

            if (networkMatcher.matches()) {
                int mask = Integer.parseInt(networkMatcher.group(5));
                if (mask >= 0
                        && mask <= 32) {
                    try {
                        Ipv4Subnet sourceSubnet = new Ipv4Subnet(sourceAddress, mask);
                        return new Ipv4WildcardAddress(sourceSubnet);
                    } catch (IllegalArgumentException iae) {
                        throw new ValidationException(direction + " Address and Mask should not overlap.");
                    }
                } else {
                    throw new ValidationException("Invalid " + direction + " Address Mask.");
                }
            } else if (ipMatcher.matches()) {
                return new Ipv4WildcardAddress(sourceAddress);
            } else {
                throw new ValidationException("Please Enter a valid " + direction + " IP address.");
            }
        } else {
            // Reached only when none of the radios is selected. The object-group case never gets
            // here, because the caller checks that radio first.
            throw new RuntimeException("No address specified");
        }
    }

    /**
     * Turns the port text into a PortSpec. Tokens are separated by whitespace; numbers are taken
     * as they are and names are resolved through the TCP or UDP port tables of the rule's
     * protocol. For example, "80 443" with an equality match gives [80, 443], and a range needs
     * exactly two tokens, such as "1000 2000".
     */
    private AclRule.PortSpec getPortSelection(String direction, IpProtocol protocol, JComboBox<String> portFilter, JFormattedTextField portText) throws ValidationException {
        String portInfo = portText.getText().trim();
        AclRule.PortSpec.MatchType matchType = (AclRule.PortSpec.MatchType) portFilter.getSelectedItem();

        // Empty text is an error, because the caller asks for ports only when the port checkbox is
        // checked.
        if (portInfo.length() == 0) {
            throw new ValidationException("Please enter a " + direction.toLowerCase() + " Port");
        }

        final StringTokenizer parser = new StringTokenizer(portInfo);

        // make sure there is 2 port numbers for a Range.
        if (matchType == AclRule.PortSpec.MatchType.RANGE) {
            if (parser.countTokens() != 2) {
                throw new ValidationException(direction + " range requires 2 port numbers");
            }
        }

        List<Integer> ports = new ArrayList<Integer>();
        while (parser.hasMoreTokens()) {
            final String token = parser.nextToken().trim();
            try {
                // The protocol is consulted only for tokens that are not numbers, so numeric lists
                // work for both TCP and UDP.
                final Integer portNum = new Integer(token);
                ports.add(portNum);
            } catch (NumberFormatException nfe) {
                // named ports are resolved by protocol
                if (protocol.getValue() == StandardIpProtocol.TCP.getValue()) {
                    try {
                        final int value = ParseAclUtils.getTcpPortNumber(token);
                        ports.add(Integer.valueOf(value));
                    } catch (NoSuchObjectException nsoe) {
                        throw new RuntimeException("cannot get tcp port number for port: " + token);
                    }
                } else if (protocol.getValue() == StandardIpProtocol.UDP.getValue()) {
                    try {
                        final int value = ParseAclUtils.getUdpPortNumber(token);
                        ports.add(Integer.valueOf(value));
                    } catch (NoSuchObjectException nsoe) {
                        throw new RuntimeException("cannot get udp port number for port: " + token);
                    }
                } else {
                    throw new RuntimeException("trying to get port selection for non tcp/udp protocol: " + protocol);
                }
            }
        }
        return new AclRule.PortSpec(matchType, ports);
    }

    /**
     * Copies one side of the rule into its controls. A null address means the rule uses an object
     * group. Otherwise the any, host or subnet form decides which radio is selected and what text
     * is shown; a subnet shows as "base /bits", with the bit count derived by AclUtility from the
     * wildcard mask.
     */
    private void loadExtendedAddressFromAcl(AclRule eAcl, String direction) {
        if ("Source".equals(direction)) {
            // The controls are enabled before selection, and selecting a radio then fires the
            // listener that enables or disables the matching text field and combo.
            sourceAnyRadio.setEnabled(true);
            sourceAddressRadio.setEnabled(true);
            sourceAddressText.setEnabled(true);
            sourceObjectGroupCombo.setEnabled(true);
            sourceExampleAddressLabel.setEnabled(true);
            Ipv4WildcardAddress sourceAddress = eAcl.getSourceAddress();

            if (sourceAddress == null) {
                //if source address is null then source is using an object group
                sourceObjectGroupRadio.setSelected(true);
                sourceObjectGroupCombo.setSelectedItem(eAcl.getSourceGroupObject());
            } else if (sourceAddress.isAnyAddress()) {
                sourceAnyRadio.setSelected(true);
            } else if (sourceAddress.isHostAddress()) {
                sourceAddressRadio.setSelected(true);
                sourceAddressText.setText(sourceAddress.getBaseAddress().format());
            } else {
                sourceAddressRadio.setSelected(true);
                int subnetMaskBitCount = AclUtility.getSubnetMaskFromWildCardMask(sourceAddress.getBaseAddress(), sourceAddress.getWildcardMask());
                String sourceAddressWithMaskText = sourceAddress.getBaseAddress().format() + " /" + subnetMaskBitCount;
                sourceAddressText.setText(sourceAddressWithMaskText);
            }
        } else if ("Destination".equals(direction)) {
            destAnyRadio.setEnabled(true);
            destAddressRadio.setEnabled(true);
            destAddressText.setEnabled(true);
            destObjectGroupCombo.setEnabled(true);
            destExampleAddressLabel.setEnabled(true);
            Ipv4WildcardAddress destAddress = eAcl.getDestAddress();

            if (destAddress == null) {
                //if destination address is null then destination is using an object group
                destObjectGroupRadio.setSelected(true);
                destObjectGroupCombo.setSelectedItem(eAcl.getDestGroupObject());
            } else if (destAddress == null || destAddress.isAnyAddress()) {
                destAnyRadio.setSelected(true);
            } else if (destAddress.isHostAddress()) {
                destAddressRadio.setSelected(true);
                destAddressText.setText(destAddress.getBaseAddress().format());

            } else {
                destAddressRadio.setSelected(true);
                int subnetMaskBitCount = AclUtility.getSubnetMaskFromWildCardMask(destAddress.getBaseAddress(), destAddress.getWildcardMask());
                String destAddressWithMaskText = destAddress.getBaseAddress().format() + " /" + subnetMaskBitCount;
                destAddressText.setText(destAddressWithMaskText);
            }
        }
    }

    /**
     * Loads the template's DSCP or IP precedence match. Having both set is an
     * IllegalStateException, which the constructor's IllegalArgumentException handler does not
     * catch.
     */
    private void loadMatch(AclRule eAcl) {
        DSCPType dscpType = eAcl.getIpDscp();
        IpPrecedence ipType = eAcl.getIpPrecedence();

        if (dscpType != null || ipType != null) {
            if (dscpType != null && ipType != null) {
                throw new IllegalStateException("ipType and dscpType is both non-null for acl with id: " + eAcl);
            }
            // Checking the box fires matchCheckBoxItemStateChanged, which installs the model for
            // the current match type. If the type then changes, its own listener swaps the model
            // before the value is selected below.
            matchCheckBox.setSelected(true);
            setMatchStatus(true);
            if (dscpType != null) {
                matchTypeCombo.setSelectedItem("by DSCP");
                matchComboList.setSelectedItem(dscpType);
            } else if (ipType != null) {
                matchTypeCombo.setSelectedItem("by IP Precedence");
                matchComboList.setSelectedItem(ipType);
            } else {
                throw new UnsupportedOperationException("Unknown Match type for acl with id: " + eAcl);
            }
        } else {
            setMatchStatus(false);
        }
    }

    /**
     * Selects the protocol controls for the template. A null protocol means IP, or a service
     * object group when the rule has one. TCP and UDP use their radios, and any other protocol
     * goes to Other, either by name or by number.
     */
    private void loadProtocolFromAcl(AclRule eAcl) {
        IpProtocol protocol = eAcl.getProtocol();
        if (protocol == null) {
            if (eAcl.getServiceGroupObject() == null) {
                ipRadio.setSelected(true);
            } else {
                serviceObjectGroupRadio.setSelected(true);
                serviceObjectGroupCombo.setSelectedItem(eAcl.getServiceGroupObject());
            }
        } else {
            StandardIpProtocol standardProtocol = protocol.getStandardIpProtocol();
            if (standardProtocol == StandardIpProtocol.TCP) {
                tcpRadio.setSelected(true);
            } else if (standardProtocol == StandardIpProtocol.UDP) {
                udpRadio.setSelected(true);
            } else {
                otherRadio.setSelected(true);
                boolean found = false;
                // A protocol with a standard identity is looked up in the named list; pairs with a
                // null protocol cannot match.
                if (standardProtocol != null) {
                    protocolCombo.setSelectedIndex(0);
                    for (Pair<String, IpProtocol> standard : AclUtility.protocolNames) {
                        if (standard.getSecond() != null) {
                            if (standard.getSecond().getStandardIpProtocol() == standardProtocol) {
                                protocolComboList.setSelectedItem(standard);
                                found = true;
                                break;
                            }
                        }
                    }
                }

                // Falls back to the numbered list, whose entry at index i is protocol i, so
                // protocol 47 selects index 47 and displays "47".
                if (!found) {
                    protocolCombo.setSelectedIndex(1);
                    protocolComboList.setSelectedIndex(protocol.getValue());
                }
            }
        }
        // Records the loaded protocol as the one the loaded ports belong to, so a later protocol
        // change can tell whether it must prompt.
        currentProtocol = protocol;

        // Ports are loaded only for TCP or UDP. Ports stored with any other protocol are not
        // shown.
        if ((protocol != null) && ((protocol.getValue() == StandardIpProtocol.TCP.getValue())
                || (protocol.getValue() == StandardIpProtocol.UDP.getValue()))) {
            if (eAcl.getSourcePortSpec() != null) {
                loadPorts(eAcl, "Source");
            }
            if (eAcl.getDestPortSpec() != null) {
                loadPorts(eAcl, "Destination");
            }
        }
    }

    /**
     * Fills one side's port controls from the rule. Checking the box enables the combo and button
     * through its listener. The match type is set before the text, because a type change may clear
     * the text, and the ports are joined by single spaces, for example [80, 443] becomes "80 443",
     * which is the format getPortSelection splits.
     */
    private void loadPorts(AclRule eAcl, String direction) {
        if ("Source".equals(direction)) {
            sPortCheckBox.setSelected(true);
            sPortCombo.setSelectedItem(eAcl.getSourcePortSpec().getMatchType());
            StringBuffer sourcePorts = new StringBuffer();

            for (Iterator<Integer> iter = eAcl.getSourcePortSpec().getPorts().iterator(); iter.hasNext();) {
                sourcePorts.append(iter.next());
                if (iter.hasNext()) {
                    sourcePorts.append(' ');
                }
            }

            sPortText.setText(sourcePorts.toString());
        } else if ("Destination".equals(direction)) {
            dPortCheckBox.setSelected(true);
            dPortCombo.setSelectedItem(eAcl.getDestPortSpec().getMatchType());
            StringBuffer destPorts = new StringBuffer();

            for (Iterator<Integer> iter = eAcl.getDestPortSpec().getPorts().iterator(); iter.hasNext();) {
                destPorts.append(iter.next());
                if (iter.hasNext()) {
                    destPorts.append(' ');
                }
            }

            dPortText.setText(destPorts.toString());
        }
    }

    /**
     * Enables or disables both sides' address radios, text and hint label plus both port text
     * fields. The object-group radios and combos are not touched.
     */
    private void displayAddress(boolean flag) {
        sourceAnyRadio.setEnabled(flag);
        sourceAddressRadio.setEnabled(flag);
        sourceAddressText.setEnabled(flag);
        sourceExampleAddressLabel.setEnabled(flag);
        sPortText.setEnabled(flag);
        destAnyRadio.setEnabled(flag);
        destAddressRadio.setEnabled(flag);
        destAddressText.setEnabled(flag);
        destExampleAddressLabel.setEnabled(flag);
        dPortText.setEnabled(flag);
    }

    /**
     * Source counterpart of dPortComboItemStateChanged: clears sPortText when the new match type
     * needs a different list, then records the new index.
     */
    private void sPortComboItemStateChanged(ItemEvent evt) {
        int newIndex = sPortCombo.getSelectedIndex();
        if (needsNewPortList(this.previousSourceIndex, newIndex)) {
            sPortText.setText("");
        }
        this.previousSourceIndex = newIndex;
    }

    /**
     * Acts on the newly selected Other entry only. For TCP or UDP it enables the port checkboxes
     * and, if the protocol differs from currentProtocol, keeps the port lists when both are purely
     * numeric, since names resolve per protocol. Otherwise it asks before clearing them. Declining
     * reselects the entry for currentProtocol; that reselection re-enters this handler, finds the
     * same protocol, and stops.
     */
    private void protocolComboListItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            Pair<String, IpProtocol> selectedItem = (Pair<String, IpProtocol>) protocolComboList.getSelectedItem();
            if (isPortProtocolEnabled(selectedItem.getSecond())) {
                IpProtocol selectedProtocol = selectedItem.getSecond();

                sPortCheckBox.setEnabled(true);
                dPortCheckBox.setEnabled(true);

                if (!selectedProtocol.equals(this.currentProtocol)) {
                    boolean isSourceNumbered = AclUtility.hasAllNumberedPorts(sPortText.getText().trim());
                    boolean isDestinationNumbered = AclUtility.hasAllNumberedPorts(dPortText.getText().trim());

                    if (isSourceNumbered && isDestinationNumbered) {
                        this.currentProtocol = selectedProtocol;
                    } else {
                        int change = JOptionPane.showConfirmDialog(this, "Changing Protocols will clear the source and destination port list. Proceed?", "Change Protocol", JOptionPane.OK_CANCEL_OPTION);

                        if (JOptionPane.OK_OPTION == change) {
                            sPortText.setText("");
                            dPortText.setText("");
                            this.currentProtocol = selectedProtocol;
                        } else {
                            for (int i = 0; i < protocolComboList.getItemCount(); i++) {
                                Pair<?, ?> item = protocolComboList.getItemAt(i);
                                if (item.getSecond() != null && item.getSecond().equals(this.currentProtocol)) {
                                    protocolComboList.setSelectedIndex(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // For a protocol without ports, both boxes are unchecked and both port panels
                // disabled, so the ports are not read at Save.
                if (sPortCheckBox.isSelected()) {
                    sPortCheckBox.setSelected(false);
                }
                if (dPortCheckBox.isSelected()) {
                    dPortCheckBox.setSelected(false);
                }
                enablePortPanels(false, AclDirection.SOURCE);
                enablePortPanels(false, AclDirection.DESTINATION);
            }
        }
    }

    /**
     * Enables or disables one side's port checkbox, match combo and Manage button. The port text
     * field is not affected.
     */
    private void enablePortPanels(boolean flag, AclDirection direction) {
        if (direction == AclDirection.SOURCE) {
            sPortCheckBox.setEnabled(flag);
            sPortCombo.setEnabled(flag);
            sSelectionButton.setEnabled(flag);
        } else if (direction == AclDirection.DESTINATION) {
            dPortCheckBox.setEnabled(flag);
            dPortCombo.setEnabled(flag);
            dSelectionButton.setEnabled(flag);
        }
    }

    /**
     * Parses the address part of the text and drops any "/bits" suffix by rebuilding the address
     * from the network pattern's four octet groups. Null or empty input returns null without
     * error, and parse failures become a ValidationException.
     */
    private com.melritix.lanet.common.domain.ip.Ipv4Address getValidIpv4Address(String s) throws ValidationException {
        if (s != null && !"".equals(s)) {
            com.melritix.lanet.common.domain.ip.Ipv4Address address = null;
            java.util.regex.Matcher networkMatcher = networkPattern.matcher(s);

            if (networkMatcher.matches()) {
                s = networkMatcher.group(1) + "." + networkMatcher.group(2) + "." + networkMatcher.group(3) + "." + networkMatcher.group(4);
            }
            try {
                address = com.melritix.lanet.common.domain.ip.Ipv4Address.parse(s);
            } catch (ParseException pe) {
                throw new ValidationException("Invalid IP address");
            }
            return address;
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the Other list for the chosen mode: index 0 installs the named protocol list, and
     * index 1 adds 256 numbered entries whose index equals their protocol number. Afterwards the
     * first entry is selected.
     */
    private void protocolComboItemStateChanged(ItemEvent evt) {
        int index = protocolCombo.getSelectedIndex();

        protocolComboList.removeAllItems();
        if (index == 0) {

            protocolComboList.setModel(new DefaultComboBoxModel<>(AclUtility.protocolNames.toArray(new Pair[0])));
        }

        if (index == 1) {
            for (int i = 0; i < 256; i++) {
                // Each numbered entry pairs its decimal text with an IpProtocol of that value, so
                // the renderer and loadProtocolFromAcl can treat both lists alike.
                protocolComboList.addItem(new ImmutablePair("" + i, new IpProtocol(i)));
            }
        }

        protocolComboList.setSelectedIndex(0);
    }

    /**
     * Enables or disables the match type and value combos together; the match checkbox itself is
     * handled by its callers.
     */
    private void setMatchStatus(boolean status) {
        matchComboList.setEnabled(status);
        matchTypeCombo.setEnabled(status);
    }

    /**
     * Swaps the value model only on the SELECTED half of the change, so the swap happens once per
     * user choice.
     */
    private void matchTypeComboItemStateChanged(ItemEvent evt) {
        int state = evt.getStateChange();

        if (ItemEvent.SELECTED == state) {
            updateMatchStatus();
        }

    }

    private void matchComboListItemStateChanged(ItemEvent evt) {

    }

    /**
     * Checking enables the match combos and installs the model for the current type; unchecking
     * just disables them, leaving the last choice in place.
     */
    private void matchCheckBoxItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            setMatchStatus(true);
            updateMatchStatus();
        } else if (ItemEvent.DESELECTED == change) {
            setMatchStatus(false);
        }
    }

    /**
     * Records remark as the newly selected or deselected action, then lets handleActionRadio
     * decide whether remark mode starts or ends.
     */
    private void remarkRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            selectedAction = REMARK;
        } else if (ItemEvent.DESELECTED == change) {
            deselectedAction = REMARK;
        }

        handleActionRadio();
    }

    /**
     * Records permit as the newly selected or deselected action; the same tracking as the remark
     * radio.
     */
    private void permitRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            selectedAction = PERMIT;
        } else if (ItemEvent.DESELECTED == change) {
            deselectedAction = PERMIT;
        }

        handleActionRadio();

    }

    /**
     * Records deny as the newly selected or deselected action; the same tracking as the remark
     * radio.
     */
    private void denyRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            selectedAction = DENY;
        } else if (ItemEvent.DESELECTED == change) {
            deselectedAction = DENY;
        }

        handleActionRadio();

    }

    /**
     * Enables or disables the Other protocol mode combo and value list together.
     */
    private void enableOtherProtocols(boolean flag) {
        protocolCombo.setEnabled(flag);
        protocolComboList.setEnabled(flag);
    }

    private void udpRadioActionPerformed(ActionEvent evt) {

    }

    private void tcpRadioActionPerformed(ActionEvent evt) {
    }

    private void ipRadioActionPerformed(ActionEvent evt) {

    }

    /**
     * Only the SELECTED half acts. The newly deselected ACL radio needs no handling, because the
     * newly selected one sets all three target controls.
     */
    private void newAclRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            newAclText.setEnabled(true);
            aclCombo.setEnabled(false);
            prependExistingAclCombo.setEnabled(false);
        }
    }

    private void existingAclRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            newAclText.setEnabled(false);
            aclCombo.setEnabled(true);
            prependExistingAclCombo.setEnabled(false);
        }
    }

    /**
     * Re-enables both port checkboxes for TCP, and their combo and button only where the box is
     * already checked. The Other and service-group combos are disabled because they no longer
     * apply.
     */
    private void tcpRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            sPortCheckBox.setEnabled(true);
            if (sPortCheckBox.isSelected()) {
                enablePortPanels(true, AclDirection.SOURCE);
            }
            dPortCheckBox.setEnabled(true);
            if (dPortCheckBox.isSelected()) {
                enablePortPanels(true, AclDirection.DESTINATION);
            }
            protocolCombo.setEnabled(false);
            protocolComboList.setEnabled(false);
            serviceObjectGroupCombo.setEnabled(false);
        }
    }

    /**
     * IP carries no ports, so every port control is disabled. The checkboxes keep their checked
     * state, but Save ignores them because isPortProtocolEnabled is false.
     */
    private void ipRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            sPortCheckBox.setEnabled(false);
            enablePortPanels(false, AclDirection.SOURCE);
            dPortCheckBox.setEnabled(false);
            enablePortPanels(false, AclDirection.DESTINATION);
            protocolCombo.setEnabled(false);
            protocolComboList.setEnabled(false);
            serviceObjectGroupCombo.setEnabled(false);

        }
    }

    /**
     * Same handling as the TCP radio: UDP carries ports, so both checkboxes come back and each
     * panel is enabled only if its box is checked.
     */
    private void udpRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            sPortCheckBox.setEnabled(true);
            if (sPortCheckBox.isSelected()) {
                enablePortPanels(true, AclDirection.SOURCE);
            }
            dPortCheckBox.setEnabled(true);
            if (dPortCheckBox.isSelected()) {
                enablePortPanels(true, AclDirection.DESTINATION);
            }
            protocolCombo.setEnabled(false);
            protocolComboList.setEnabled(false);
            serviceObjectGroupCombo.setEnabled(false);

        }

    }

    /**
     * Selecting Other disables the port controls until an entry is chosen in the Other list.
     * Leaving Other returns that list to its first entry.
     */
    private void otherRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            sPortCheckBox.setEnabled(false);
            enablePortPanels(false, AclDirection.SOURCE);
            dPortCheckBox.setEnabled(false);
            enablePortPanels(false, AclDirection.DESTINATION);
            protocolCombo.setEnabled(true);
            protocolComboList.setEnabled(true);
            serviceObjectGroupCombo.setEnabled(false);

        } else if (ItemEvent.DESELECTED == change) {
            protocolComboList.setSelectedIndex(0);
        }

    }

    /**
     * With a service object group the ports come from the group, so every port control and the
     * Other combos are disabled and only the group combo is enabled.
     */
    private void serviceRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();

        if (ItemEvent.SELECTED == change) {
            sPortCheckBox.setEnabled(false);
            enablePortPanels(false, AclDirection.SOURCE);
            dPortCheckBox.setEnabled(false);
            enablePortPanels(false, AclDirection.DESTINATION);
            protocolCombo.setEnabled(false);
            protocolComboList.setEnabled(false);
            serviceObjectGroupCombo.setEnabled(true);

        }
    }

    /**
     * "any" needs no input, so both the address text and the object-group combo are disabled.
     */
    private void sourceAnyRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            sourceAddressText.setEnabled(false);
            sourceObjectGroupCombo.setEnabled(false);
        }

    }

    /**
     * Switches the source input from address text to the object-group combo.
     */
    private void sourceObjectGroupRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            sourceAddressText.setEnabled(false);
            sourceObjectGroupCombo.setEnabled(true);
        }
    }

    /**
     * Switches the destination input from address text to the object-group combo.
     */
    private void destObjectGroupRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            destAddressText.setEnabled(false);
            destObjectGroupCombo.setEnabled(true);
        }
    }

    /**
     * Switches the source input from the object-group combo to address text.
     */
    private void sourceAddressRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            sourceAddressText.setEnabled(true);
            sourceObjectGroupCombo.setEnabled(false);
        }
    }

    /**
     * "any" needs no input, so both the destination text and the object-group combo are disabled.
     */
    private void destAnyRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            destAddressText.setEnabled(false);
            destObjectGroupCombo.setEnabled(false);

        }
    }

    /**
     * Switches the destination input from the object-group combo to address text.
     */
    private void destAddressRadioItemStateChanged(ItemEvent evt) {
        int change = evt.getStateChange();
        if (ItemEvent.SELECTED == change) {
            destAddressText.setEnabled(true);
            destObjectGroupCombo.setEnabled(false);
        }
    }

    /**
     * Only moves between remark and permit/deny change the form; permit to deny leaves it as it
     * is. Example: with permit selected, clicking remark first fires permit's DESELECTED event,
     * which sets deselectedAction to permit and matches neither branch, then remark's SELECTED
     * event sets selectedAction to remark and enters remark mode.
     */
    private void handleActionRadio() {
        //Handles the item state change for the action radio buttons.
        //Based on this state reinitializes some of the gui state
        if (isPermitOrDeny(deselectedAction)
                && selectedAction.equals(REMARK)) {
            enableRemark(true);
            //disables the rule controls while a remark is edited
            ipRadio.setEnabled(false);
            tcpRadio.setEnabled(false);
            udpRadio.setEnabled(false);
            otherRadio.setEnabled(false);
            protocolCombo.setEnabled(false);
            protocolComboList.setEnabled(false);
            matchCheckBox.setSelected(false);
            matchCheckBox.setEnabled(false);
            setMatchStatus(false);
            logCheckBox.setEnabled(false);

            eCommentField.setOpaque(true);
            sPortCheckBox.setEnabled(false);
            dPortCheckBox.setEnabled(false);

            displayAddress(false);
            // When the current protocol carries ports, the Other list is returned to its first
            // entry as the form enters remark mode.
            if (isPortProtocolEnabled()) {
                protocolComboList.setSelectedIndex(0);
            }

        } else if (deselectedAction.equals(REMARK) && isPermitOrDeny(selectedAction)) {
            enableRemark(false);
            eCommentField.setOpaque(false);
            matchCheckBox.setEnabled(true);
            matchCheckBox.setSelected(false);
            logCheckBox.setEnabled(true);
            setMatchStatus(false);
            reinitializeAddress("Source");
            reinitializeAddress("Destination");
            enableProtocolPanel(true);
        }
    }

    /**
     * Installs the DSCP or precedence model that matches the selected match type. Any other text
     * leaves the current model in place.
     */
    private void updateMatchStatus() {
        if ("by DSCP".equals(matchTypeCombo.getSelectedItem())) {
            matchComboList.setModel(dscpModel);
        } else // by Precedence
        {
            if ("by IP Precedence".equals(matchTypeCombo.getSelectedItem())) {
                matchComboList.setModel(ipPrecedenceModel);
            }
        }
    }

    /**
     * True only for a non-null protocol equal to the standard TCP or UDP protocol, the two
     * protocols whose rules can carry ports.
     */
    private boolean isPortProtocolEnabled(IpProtocol selectedProtocol) {
        //Returns true if this protocol uses a port.
        boolean isProtocolEnabled = false;

        if ((selectedProtocol != null)
                && (selectedProtocol.equals(StandardIpProtocol.TCP.getIpProtocol())
                || selectedProtocol.equals(StandardIpProtocol.UDP.getIpProtocol()))) {
            isProtocolEnabled = true;
        }
        return isProtocolEnabled;
    }

    /**
     * Works out from the radios whether the effective protocol carries ports. Other consults its
     * selected entry, and an entry whose protocol is null counts as false.
     */
    private boolean isPortProtocolEnabled() {
        if (tcpRadio.isSelected() || udpRadio.isSelected()) {
            return true;
        } else {
            if (otherRadio.isSelected()) {
                Pair<String, IpProtocol> selectedItem = (Pair<String, IpProtocol>) protocolComboList.getSelectedItem();

                IpProtocol protocol = selectedItem.getSecond();

                return ((protocol != null) && (protocol.equals(StandardIpProtocol.TCP.getIpProtocol())
                        || protocol.equals(StandardIpProtocol.UDP.getIpProtocol())));
            } else {
                return false;
            }
        }
    }

    /**
     * Entering remark mode disables the protocol radios and enables the comment field. Leaving it
     * disables and empties the field, so a typed remark is discarded, and the radios are
     * re-enabled elsewhere through enableProtocolPanel.
     */
    private void enableRemark(boolean flag) {
        if (flag) {
            ipRadio.setEnabled(false);
            tcpRadio.setEnabled(false);
            udpRadio.setEnabled(false);
            otherRadio.setEnabled(false);
            eCommentField.setEnabled(true);
        } else {
            eCommentField.setEnabled(false);
            eCommentField.setText("");
        }
    }

    /**
     * Maps a port match combo index to the filter passed to PortDialog: 0 equal, 1 not equal, 2
     * greater than, 3 less than, 4 range, and null for any other index.
     */
    private AclPortFilter getPortFilter(int protocolIndex) {
        if (protocolIndex == 0) {
            return AclPortFilter.EQUAL;
        } else if (protocolIndex == 1) {
            return AclPortFilter.NOT_EQUAL;
        } else if (protocolIndex == 2) {
            return AclPortFilter.GREATER_THAN;
        } else if (protocolIndex == 3) {
            return AclPortFilter.LESS_THAN;
        } else if (protocolIndex == 4) {
            return AclPortFilter.RANGE;
        } else {
            return null;
        }
    }

    /**
     * Like getProtocol, but returns null instead of throwing when no protocol radio is selected,
     * including the service object-group case.
     */
    private IpProtocol getProtocolForPorts() {
        if (tcpRadio.isSelected()) {
            return StandardIpProtocol.TCP.getIpProtocol();
        } else if (udpRadio.isSelected()) {
            return StandardIpProtocol.UDP.getIpProtocol();
        } else if (ipRadio.isSelected()) {
            return null;
        } else if (otherRadio.isSelected()) {
            return ((Pair<String, IpProtocol>) protocolComboList.getSelectedItem()).getSecond();
        } else {
            return null;
        }
    }

    /**
     * Opens the TCP or UDP port picker for one side, pre-filled with the current filter and port
     * text. A non-empty result replaces that side's port text, formatted by AclUtility; a null or
     * empty result leaves the text as it was.
     */
    private void handlePorts(String direction) {
        // Once cleared here, isExtendedNamed stays false for every later picker this dialog opens.
        if (!hasMultiplePortSupport) {
            isExtendedNamed = false;
        }

        if ("Source".equals(direction)) {
            IpProtocol proto = getProtocolForPorts();
            int protocolIndex = sPortCombo.getSelectedIndex();
            AclPortFilter portFilter = getPortFilter(protocolIndex);
            String currentList = sPortText.getText().trim();
            java.util.List<String> protocols = null;

            if (proto.equals(StandardIpProtocol.TCP.getIpProtocol())) {
                PortDialog portDlg = new PortDialog(
                        this,
                        AclProtocolType.TCP,
                        portFilter,
                        isExtendedNamed,
                        currentList);
                UiHelper.initModalDialog(portDlg, this);
                // The list is read after UiHelper.initModalDialog returns, when the picker has
                // been closed.
                protocols = portDlg.getPortList();
            } else if (proto.equals(StandardIpProtocol.UDP.getIpProtocol())) {
                PortDialog portDlg = new PortDialog(
                        this,
                        AclProtocolType.UDP,
                        portFilter,
                        isExtendedNamed,
                        currentList);
                UiHelper.initModalDialog(portDlg, this);
                protocols = portDlg.getPortList();
            }

            if (protocols != null) {
                if (!protocols.isEmpty()) {
                    String ports = AclUtility.getPortsAsString(protocols);
                    sPortText.setText(ports);
                }
            }
        } else if ("Destination".equals(direction)) {

            IpProtocol proto = getProtocolForPorts();
            int protocolIndex = dPortCombo.getSelectedIndex();
            AclPortFilter portFilter = getPortFilter(protocolIndex);
            String currentList = dPortText.getText().trim();
            java.util.List<String> protocols = null;

            if (proto.equals(StandardIpProtocol.TCP.getIpProtocol())) {
                PortDialog portDlg = new PortDialog(
                        this,
                        AclProtocolType.TCP,
                        portFilter,
                        isExtendedNamed,
                        currentList);
                UiHelper.initModalDialog(portDlg, this);
                // Destination counterpart of the source branch: same picker, reading dPortCombo
                // and dPortText.
                protocols = portDlg.getPortList();
            } else if (proto.equals(StandardIpProtocol.UDP.getIpProtocol())) {
                PortDialog portDlg = new PortDialog(
                        this,
                        AclProtocolType.UDP,
                        portFilter,
                        isExtendedNamed,
                        currentList);
                UiHelper.initModalDialog(portDlg, this);
                protocols = portDlg.getPortList();
            }

            if (protocols != null) {
                if (!protocols.isEmpty()) {
                    String ports = AclUtility.getPortsAsString(protocols);
                    dPortText.setText(ports);
                }
            }
        }
    }

    /*
       Returns false when switching between compatible filter indexes,
       in which case the current port list is kept.
     */
    private boolean needsNewPortList(int previousPort, int newIndex) {
        // Indices 0 and 1 share a list and so do 2 and 3, so 0 to 1 or 3 to 2 keeps the ports,
        // while 1 to 2, or any change involving index 4, clears them.
        if ((previousPort == 0 && newIndex == 1)
                || (previousPort == 1 && newIndex == 0)
                || (previousPort == 1 && newIndex == 1)
                || (previousPort == 0 && newIndex == 0)) {
            return false;
        }

        if ((previousPort == 2 && newIndex == 3)
                || (previousPort == 3 && newIndex == 2)
                || (previousPort == 2 && newIndex == 2)
                || (previousPort == 3 && newIndex == 3)) {
            return false;
        }

        return true;
    }

    /**
     * Shows or hides the destination panel and its address controls together.
     */
    private void enableDestinationPortPanel(boolean flag) {
        destAnyRadio.setVisible(flag);
        destAddressRadio.setVisible(flag);
        destAddressText.setVisible(flag);
        destExampleAddressLabel.setVisible(flag);
        destinationPanel.setVisible(flag);
    }

    /**
     * Enables or disables the protocol radios and Other combos together. The port checkboxes are
     * enabled only when the flag is on and the effective protocol carries ports.
     */
    private void enableProtocolPanel(boolean flag) {
        ipRadio.setEnabled(flag);
        tcpRadio.setEnabled(flag);
        udpRadio.setEnabled(flag);

        otherRadio.setEnabled(flag);
        protocolCombo.setEnabled(flag);
        protocolComboList.setEnabled(flag);
        sPortCheckBox.setEnabled(flag && isPortProtocolEnabled());
        dPortCheckBox.setEnabled(flag && isPortProtocolEnabled());
    }

    /**
     * Re-enables one side's any and address radios, the address text and the hint label. The
     * object-group radio and combo are left as they are.
     */
    private void reinitializeAddress(String direction) {
        if ("Source".equals(direction)) {
            sourceAnyRadio.setEnabled(true);
            sourceAddressRadio.setEnabled(true);
            sourceAddressText.setEnabled(true);
            sourceExampleAddressLabel.setEnabled(true);
        } else if ("Destination".equals(direction)) {
            destAnyRadio.setEnabled(true);
            destAddressRadio.setEnabled(true);
            destAddressText.setEnabled(true);
            destExampleAddressLabel.setEnabled(true);
        }
    }

    /**
     * Selecting permit or deny fires that radio's listener. Because deselectedAction is still
     * empty at this point, handleActionRadio makes no change.
     */
    private void loadAction(AclRule actionAcl) {
        if (actionAcl.isPermit()) {
            permitRadio.setSelected(true);
        } else {
            denyRadio.setSelected(true);
        }

    }

    /**
     * Copies the template into the form in dependency order: the action first, then both
     * addresses, the protocol together with its ports, the match, and the log setting.
     */
    private void loadExtendedAcl(AclRule aclRule) {
        loadAction(aclRule);

        // load source
        loadExtendedAddressFromAcl(aclRule, "Source");

        // load destination
        loadExtendedAddressFromAcl(aclRule, "Destination");

        // load protocol and ports
        loadProtocolFromAcl(aclRule);

        // load match
        loadMatch(aclRule);

        //Load the log feature used by the extended acl.
        if ((aclRule.getLogType() != null) && (aclRule.getLogType() != AclRule.LogType.NONE)) {
            // A NONE or missing log type leaves the box unchecked. The constructor disables the
            // log combo afterwards in either case.
            logCheckBox.setSelected(true);
            logTypeComboBox.setSelectedItem(aclRule.getLogType());
        } else {
            logTypeComboBox.setEnabled(false);
        }
    }

    /**
     * Carries either a single message or a collection of gathered field errors. The collection
     * form has no message of its own, so the handler in okButtonActionPerformed checks
     * nestedExceptions first.
     */
    private class ValidationException extends Exception {

        private Collection<ValidationException> nestedExceptions;

        public ValidationException(final String message) {
            super(message);
        }

        public ValidationException(final Collection<ValidationException> nestedExceptions) {
            this.nestedExceptions = nestedExceptions;
        }

        public Collection<ValidationException> getNestedExceptions() {
            return nestedExceptions;
        }
    }

    /**
     * Shows each Other list entry by the first element of its pair, the protocol name or its
     * number as text, instead of the pair's toString.
     */
    private class ProtocolComboListRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            label.setText(((ImmutablePair<String, IpProtocol>) value).getFirst());

            return label;

        }
    }
}
