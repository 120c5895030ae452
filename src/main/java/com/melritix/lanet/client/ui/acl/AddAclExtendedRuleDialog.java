/*
 * Builds a Swing form for adding, editing or copying one ACL rule and writes the result back into
 * an AclModel. The constructor builds the widgets, groups the radio buttons and attaches
 * listeners. For standard ACL types it hides the protocol, port and destination controls. It then
 * either sets defaults for a new rule or loads an existing AclRule through loadExtendedAcl and its
 * helpers. Item listeners keep enabled states consistent as protocol, address mode, port filter
 * and match type change, sharing currentProtocol and the previous port-combo indexes. On OK,
 * okButtonActionPerformed validates every field, builds a new AclRule and adds it to the model or
 * replaces the edited one.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.client.core.acl.model.AclAddressPattern;
import com.melritix.lanet.client.core.acl.model.AclDirection;
import com.melritix.lanet.client.core.acl.model.AclPortFilter;
import com.melritix.lanet.client.core.acl.model.AclProtocolType;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.acl.ParseAclUtils;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This dialog allows the creation and editing of extended acl rule entries.
 */
public class AddAclExtendedRuleDialog extends JDialog {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Rule being edited or copied; null means the dialog creates a fresh rule. Its presence also
	 * selects the "Edit" title and, on OK, the replace path unless isCopy is set.
	 */
	private final AclRule existingRule;
	/**
	 * When true with a non-null existingRule, OK adds a new rule (with the duplicate check)
	 * instead of replacing existingRule in the model.
	 */
	private final boolean isCopy;
	/**
	 * Set only by initType for NAMED_EXTENDED ACLs and handed to each PortDialog; handlePorts
	 * clears it for good when hasMultiplePortSupport is false.
	 */
	private boolean isExtendedNamed = false;
	/**
	 * Becomes true only after an existing rule loads without an IllegalArgumentException; the add
	 * path leaves it false.
	 */
	private boolean ready;
	/**
	 * Last protocol the user committed to under "Other", set when a rule loads or a protocol
	 * change is accepted. protocolComboListItemStateChanged compares new picks against it and
	 * reselects it when the user declines to clear the port lists.
	 */
	private IpProtocol currentProtocol;
	private final AclModel aclModel;
	/**
	 * Last selected indexes of sPortCombo and dPortCombo, which needsNewPortList compares with
	 * each new index to decide whether the typed port list must be cleared.
	 */
	private int previousSourceIndex = 0;
	private int previousDestinationIndex = 0;

	private boolean hasMultiplePortSupport = false;

	/**
	 * Two prebuilt models that updateMatchStatus swaps into matchComboList depending on whether
	 * matching is by DSCP or by IP precedence; the list has no model of its own until then.
	 */
	private DefaultComboBoxModel dscpModel = new DefaultComboBoxModel(DSCPType.values());
	private DefaultComboBoxModel ipPrecedenceModel = new DefaultComboBoxModel(IpPrecedence.values());

	/**
	 * Both patterns come from one AclAddressPattern: networkPattern recognises address-with-mask
	 * text (groups 1 to 4 are the octets, group 5 the mask) and ipPattern a bare address.
	 */
	private AclAddressPattern addressPattern = new AclAddressPattern();
	private Pattern ipPattern = addressPattern.getIpPattern();
	private Pattern networkPattern = addressPattern.getNetworkPattern();

	// radio buttons
	private ButtonGroup actionGroup = new ButtonGroup();
	/**
	 * Each ButtonGroup makes its radios mutually exclusive, so selecting one deselects the others
	 * and fires DESELECTED then SELECTED item events that the handlers below rely on.
	 */
	private ButtonGroup protocolGroup = new ButtonGroup();
	private ButtonGroup sourceAddressGroup = new ButtonGroup();
	private ButtonGroup destAddressGroup = new ButtonGroup();

	// config model used to populate the object group combo model
	private ConfigModel configModel;

	/**
	 * Add-mode constructor: no existing rule and no copy.
	 */
	public AddAclExtendedRuleDialog(JDialog dlg, AclModel aclModel, boolean hasMultiplePortSupport,
      ConfigModel configModel) {
		this(dlg, aclModel, null, false, hasMultiplePortSupport, configModel);
	}

	/**
	 * Edit-mode constructor: the given rule is replaced in place on OK.
	 */
	public AddAclExtendedRuleDialog(JDialog dlg, AclModel aclModel, AclRule existingRule,
      boolean hasMultiplePortSupport, ConfigModel configModel) {
		this(dlg, aclModel, existingRule, false, hasMultiplePortSupport, configModel);
	}

	public AddAclExtendedRuleDialog(JDialog dlg, AclModel aclModel, AclRule existingRule, boolean isCopy,
	                                boolean hasMultiplePortSupport, ConfigModel configModel) {
		// The order below matters: widgets must exist before the radio groups, renderer and type
		// setup touch them, and listeners must be attached before the default radio selections so
		// their item handlers set enabled states.
		super(dlg);
		this.aclModel = aclModel;
		this.existingRule = existingRule;
		this.isCopy = isCopy;
		this.configModel = configModel;
		initComponents();
		initRadioGroups();
		matchComboList.setRenderer(Renderers.getLabeledListCellRenderer());

		StringBuilder titleBuilder = new StringBuilder();
		// Title reads "Add ..." or "Edit ..." followed by the ACL id; a copy also shows "Edit"
		// because only a null existingRule selects "Add".
		titleBuilder.append(existingRule == null ? "Add" : "Edit").append(" Extended Rule Entry for ").append(aclModel.getAcl().getId());
		setTitle(titleBuilder.toString());

		this.hasMultiplePortSupport = hasMultiplePortSupport;
		// For standard ACL types this hides protocol, port and destination controls and packs the
		// dialog.
		initType(aclModel.getAcl().getType());

		// Port controls start disabled on both sides; protocol handlers or a loaded TCP/UDP rule
		// enable them later.
		enablePortPanels(false, AclDirection.SOURCE);
		enablePortPanels(false, AclDirection.DESTINATION);

		initListeners();
		if (existingRule == null) {
			permitRadio.setSelected(true);
			// Selecting ipRadio fires ipRadioItemStateChanged, which disables the port checkboxes
			// and the protocol and service combos.
			ipRadio.setSelected(true);
			this.setMatchStatus(false);
			sourceAnyRadio.setSelected(true);
			destAnyRadio.setSelected(true);
			// Log type is only meaningful once "Log Rule" is ticked, whose action listener
			// re-enables this combo.
			logTypeComboBox.setEnabled(false);
		} else {
			try {
				// Only IllegalArgumentException is turned into an error box; the dialog stays
				// constructed and isReady reports false.
				loadExtendedAcl(existingRule);
				ready = true;
			} catch (IllegalArgumentException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
				ready = false;
			}
		}
	}

	/**
	 * Lets the caller decide whether to show the dialog after construction, based on whether the
	 * existing rule loaded.
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Four independent groups: action, protocol, source address mode and destination address mode.
	 */
	private void initRadioGroups() {
		actionGroup.add(permitRadio);
		actionGroup.add(denyRadio);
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
	}

	private void initListeners() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				cancel();
			}
		});
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		// Every widget is created first so that listeners and layouts built below can refer to any
		// of them.
		matchPanel = new JPanel();
		matchTypeCombo = new JComboBox();
		matchComboList = new JComboBox();
		matchCheckBox = new JCheckBox();
		leftArrowButton = new JButton();
		destinationPanel = new JPanel();
		dPortCheckBox = new JCheckBox();
		// Both port combos list the MatchType values in declaration order; getPortFilter and
		// needsNewPortList interpret these positions by index.
		dPortCombo = new JComboBox(AclRule.PortSpec.MatchType.values());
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
		serviceObjectGroupRadio = new JRadioButton();
		protocolCombo = new JComboBox();
		protocolComboList = new JComboBox();
		jPanel7 = new JPanel();
		permitRadio = new JRadioButton();
		denyRadio = new JRadioButton();
		rightArrowButton = new JButton();
		sourcePanel = new JPanel();
		sPortCheckBox = new JCheckBox();
		sPortCombo = new JComboBox(AclRule.PortSpec.MatchType.values());
		sSelectionButton = new JButton();
		sPortText = new JFormattedTextField();
		sourceAnyRadio = new JRadioButton();
		sourceObjectGroupRadio = new JRadioButton();
		destObjectGroupRadio = new JRadioButton();
		serviceObjectGroupCombo = new JComboBox();
		sourceObjectGroupCombo = new JComboBox();
		destObjectGroupCombo = new JComboBox();
		sourceAddressRadio = new JRadioButton();
		sourceAddressText = new JTextField();
		sourceExampleAddressLabel = new JLabel();
		cancelButton = new JButton();
		okButton = new JButton();
		logCheckBox = new JCheckBox();
		logTypeComboBox = new JComboBox();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		setResizable(false);

		logCheckBox.setText("Log Rule");
		logCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				logTypeComboBox.setEnabled(logCheckBox.isSelected());
			}
		});

		// Only LOG and LOG_INPUT are offered; the checkbox, not a NONE entry, decides whether
		// logging is on.
		logTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new AclRule.LogType[]{AclRule.LogType.LOG, AclRule.LogType.LOG_INPUT}));
		logTypeComboBox.setRenderer(Renderers.getLabeledListCellRenderer());

		// Object groups are read once here, so groups added to the config model later do not
		// appear in this dialog.
		List<ObjectGroup> networkObjectGroups = configModel.getObjectGroups(ObjectGroup.Type.NETWORK);
		List<ObjectGroup> serviceObjectGroups = configModel.getObjectGroups(ObjectGroup.Type.SERVICE);

		// With no network groups there is nothing to choose, so both address "by Object-Group"
		// radios are disabled; the same applies to the service radio when there are no service
		// groups.
		if (networkObjectGroups.isEmpty())
		{
			sourceObjectGroupRadio.setEnabled(false);
			destObjectGroupRadio.setEnabled(false);
		}

		if (serviceObjectGroups.isEmpty())
		{
			serviceObjectGroupRadio.setEnabled(false);
		}

		sourceObjectGroupCombo.setRenderer(new ObjectGroupListCellRenderer());
		// Source and destination combos are filled from the same list, which lets the arrow
		// buttons copy a selection across with setSelectedItem.
		for (ObjectGroup item : networkObjectGroups)
		{
			sourceObjectGroupCombo.addItem(item);
		}

		destObjectGroupCombo.setRenderer(new ObjectGroupListCellRenderer());
		for (ObjectGroup item : networkObjectGroups)
		{
			destObjectGroupCombo.addItem(item);
		}

		serviceObjectGroupCombo.setRenderer(new ObjectGroupListCellRenderer());
		for (ObjectGroup item : serviceObjectGroups)
		{
			serviceObjectGroupCombo.addItem(item);
		}

		// okButtonActionPerformed and updateMatchStatus compare these exact strings, so renaming
		// an entry here must be mirrored there.
		matchTypeCombo.setModel(new DefaultComboBoxModel(new String[]{"by DSCP", "by IP Precedence"}));
		matchTypeCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				matchTypeComboItemStateChanged(evt);
			}
		});
		matchComboList.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				matchComboListItemStateChanged(evt);
			}
		});
		matchCheckBox.setText("Match");
		matchCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				matchCheckBoxItemStateChanged(evt);
			}
		});
		leftArrowButton.setText("<<");
		leftArrowButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				leftArrowButtonActionPerformed(evt);
			}
		});
		destinationPanel.setBorder(BorderFactory.createTitledBorder("Destination"));
		dPortCheckBox.setText("by Port");
		dPortCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		dPortCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		dPortCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				dPortCheckBoxItemStateChanged(evt);
			}
		});
		dPortCombo.setRenderer(Renderers.getLabeledListCellRenderer());
		dPortCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				dPortComboItemStateChanged(evt);
			}
		});
		dSelectionButton.setText("Manage Port(s)");
		dSelectionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dSelectionButtonActionPerformed(evt);
			}
		});
		destExampleAddressLabel.setText("e.g 192.168.1.0/24 or 192.168.1.19");
		destAddressRadio.setText("by Network or IP");
		destAddressRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				destAddressRadioItemStateChanged(evt);
			}
		});
		destAnyRadio.setText("any");
		destAnyRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				destAnyRadioItemStateChanged(evt);
			}
		});
		GroupLayout destinationPanelLayout = new GroupLayout(destinationPanel);
		destinationPanel.setLayout(destinationPanelLayout);
		destinationPanelLayout.setHorizontalGroup(
				destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
						addGroup(destinationPanelLayout.createSequentialGroup().addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(destinationPanelLayout.createSequentialGroup().addComponent(dPortCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(dPortCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(dSelectionButton)).addGroup(destinationPanelLayout.createSequentialGroup().addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addGroup(GroupLayout.Alignment.LEADING, destinationPanelLayout.createSequentialGroup().addGap(63, 63, 63).addComponent(dPortText)).addGroup(GroupLayout.Alignment.LEADING, destinationPanelLayout.createSequentialGroup().addComponent(destAnyRadio).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(destinationPanelLayout.createSequentialGroup().addGap(21, 21, 21).addComponent(destExampleAddressLabel)).addGroup(destinationPanelLayout.createSequentialGroup().addComponent(destAddressRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(destAddressText, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE))))).addGap(2, 2, 2).addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(destinationPanelLayout.createSequentialGroup().addGap(21, 21, 21).addComponent(destObjectGroupCombo, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)).addComponent(destObjectGroupRadio)))).addContainerGap(12, Short.MAX_VALUE))
		);

		destinationPanelLayout.setVerticalGroup(
				destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(destinationPanelLayout.createSequentialGroup().addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(destinationPanelLayout.createSequentialGroup().addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(destAnyRadio).addComponent(destAddressRadio).addComponent(destAddressText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(destExampleAddressLabel)).addGroup(destinationPanelLayout.createSequentialGroup().addComponent(destObjectGroupRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(destObjectGroupCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(dPortCheckBox).addComponent(dPortCombo, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE).addComponent(dSelectionButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(dPortText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		otherRadio.setText("Other");
		otherRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				otherRadioItemStateChanged(evt);
			}
		});
		serviceObjectGroupRadio.setText("Object-Group");
		serviceObjectGroupRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				serviceRadioItemStateChanged(evt);
			}
		});
		ipRadio.setText("IP");
		ipRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				ipRadioItemStateChanged(evt);
			}
		});
		ipRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				ipRadioActionPerformed(evt);
			}
		});
		udpRadio.setText("UDP");
		udpRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				udpRadioItemStateChanged(evt);
			}
		});
		udpRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				udpRadioActionPerformed(evt);
			}
		});
		tcpRadio.setText("TCP");
		tcpRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				tcpRadioItemStateChanged(evt);
			}
		});
		tcpRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				tcpRadioActionPerformed(evt);
			}
		});
		// Index 0 lists protocols by name from AclUtility.protocolNames and index 1 lists numbers
		// 0 to 255; protocolComboItemStateChanged rebuilds protocolComboList by this index.
		protocolCombo.setModel(new DefaultComboBoxModel(new String[]{"by Name", "by an IP protocol number <0-255>"}));
		protocolCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				protocolComboItemStateChanged(evt);
			}
		});
		// Items are Pair<String, IpProtocol>; ProtocolComboListRenderer shows the string half and
		// the handlers read the IpProtocol half.
		protocolComboList.setModel(new DefaultComboBoxModel(AclUtility.protocolNames.toArray()));
		protocolComboList.setRenderer(new ProtocolComboListRenderer());
		protocolComboList.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				protocolComboListItemStateChanged(evt);
			}
		});
		GroupLayout protocolPanelLayout = new GroupLayout(protocolPanel);
		protocolPanel.setLayout(protocolPanelLayout);
		protocolPanelLayout.setHorizontalGroup(
				protocolPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(protocolPanelLayout.createSequentialGroup().addComponent(ipRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(tcpRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(udpRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(serviceObjectGroupRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(serviceObjectGroupCombo, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(otherRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(protocolCombo, GroupLayout.PREFERRED_SIZE, 234, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(protocolComboList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(14, Short.MAX_VALUE))
		);
		protocolPanelLayout.setVerticalGroup(
				protocolPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(protocolPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(ipRadio).addComponent(tcpRadio).addComponent(udpRadio).addComponent(serviceObjectGroupRadio).addComponent(serviceObjectGroupCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(otherRadio).addComponent(protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(protocolComboList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		permitRadio.setText("permit");
		permitRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				permitRadioItemStateChanged(evt);
			}
		});
		denyRadio.setText("deny");
		denyRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				denyRadioItemStateChanged(evt);
			}
		});
		GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
		jPanel7.setLayout(jPanel7Layout);
		jPanel7Layout.setHorizontalGroup(
				jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel7Layout.createSequentialGroup().addComponent(permitRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(denyRadio))
		);
		jPanel7Layout.setVerticalGroup(
				jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(permitRadio).addComponent(denyRadio))
		);

		rightArrowButton.setText(">>");
		rightArrowButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rightArrowButtonActionPerformed(evt);
			}
		});
		sourcePanel.setBorder(BorderFactory.createTitledBorder("Source"));
		sPortCheckBox.setText("by Port");
		sPortCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		sPortCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		sPortCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				sPortCheckBoxItemStateChanged(evt);
			}
		});
		sPortCombo.setRenderer(Renderers.getLabeledListCellRenderer());
		sPortCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				sPortComboItemStateChanged(evt);
			}
		});
		sSelectionButton.setText("Manage Port(s)");
		sSelectionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				sSelectionButtonActionPerformed(evt);
			}
		});
		sourceAnyRadio.setText("any");
		sourceAnyRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				sourceAnyRadioItemStateChanged(evt);
			}
		});
		sourceObjectGroupRadio.setText("by Object-Group");
		sourceObjectGroupRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				sourceObjectGroupRadioItemStateChanged(evt);
			}
		});
		destObjectGroupRadio.setText("by Object-Group");
		destObjectGroupRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				destObjectGroupRadioItemStateChanged(evt);
			}
		});
		sourceAddressRadio.setText("by Network or IP");
		sourceAddressRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				sourceAddressRadioItemStateChanged(evt);
			}
		});
		sourceExampleAddressLabel.setText("e.g 192.168.1.0/24 or 192.168.1.19");
		GroupLayout sourcePanelLayout = new GroupLayout(sourcePanel);
		sourcePanel.setLayout(sourcePanelLayout);
		sourcePanelLayout.setHorizontalGroup(
				sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(sourcePanelLayout.createSequentialGroup().addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(sPortText, GroupLayout.PREFERRED_SIZE, 208, GroupLayout.PREFERRED_SIZE).addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(sourcePanelLayout.createSequentialGroup().addComponent(sourceAnyRadio).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(sourcePanelLayout.createSequentialGroup().addGap(21, 21, 21).addComponent(sourceExampleAddressLabel)).addGroup(sourcePanelLayout.createSequentialGroup().addComponent(sourceAddressRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(sourceAddressText, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)))).addGroup(sourcePanelLayout.createSequentialGroup().addGap(2, 2, 2).addComponent(sPortCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(sPortCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(sSelectionButton)))).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(sourceObjectGroupRadio).addGroup(sourcePanelLayout.createSequentialGroup().addGap(21, 21, 21).addComponent(sourceObjectGroupCombo, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))).addContainerGap(-1, Short.MAX_VALUE))
		);
		sourcePanelLayout.setVerticalGroup(
				sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(sourcePanelLayout.createSequentialGroup().addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(sourceAnyRadio).addComponent(sourceAddressRadio).addComponent(sourceAddressText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(sourceObjectGroupRadio)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(sourceExampleAddressLabel).addComponent(sourceObjectGroupCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(9, 9, 9).addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(sPortCheckBox).addComponent(sPortCombo, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE).addComponent(sSelectionButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(sPortText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		GroupLayout matchPanelLayout = new GroupLayout(matchPanel);
		matchPanel.setLayout(matchPanelLayout);
		matchPanelLayout.setHorizontalGroup(
				matchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(matchPanelLayout.createSequentialGroup().addGroup(matchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(matchPanelLayout.createSequentialGroup().addComponent(matchCheckBox).addGap(26, 26, 26).addComponent(matchTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(matchComboList, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)).addGroup(matchPanelLayout.createSequentialGroup().addComponent(logCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(logTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(protocolPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGroup(matchPanelLayout.createSequentialGroup().addComponent(sourcePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(matchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(rightArrowButton).addComponent(leftArrowButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(destinationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap(-1, Short.MAX_VALUE))
		);
		matchPanelLayout.setVerticalGroup(
				matchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(matchPanelLayout.createSequentialGroup().addContainerGap(-1, Short.MAX_VALUE).addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(protocolPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGroup(matchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(matchPanelLayout.createSequentialGroup().addGap(40, 40, 40).addComponent(rightArrowButton).addGap(28, 28, 28).addComponent(leftArrowButton)).addGroup(matchPanelLayout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(matchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(destinationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(sourcePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(matchPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(matchCheckBox).addComponent(matchTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(matchComboList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(matchPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(logCheckBox).addComponent(logTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(okButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton)).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(matchPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap(-1, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(matchPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(cancelButton).addComponent(okButton)).addContainerGap())
		);
	}

	/**
	 * Mirrors the destination side onto the source side, including address mode, address text,
	 * object group and port settings.
	 */
	private void leftArrowButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		// copy destination address to source
		sourceAnyRadio.setSelected(destAnyRadio.isSelected());
		// Setting radios fires their item handlers, so text and combo enablement follow the copied
		// mode.
		sourceAddressRadio.setSelected(destAddressRadio.isSelected());
		sourceAddressText.setText(destAddressText.getText());

		sourceObjectGroupRadio.setSelected(destObjectGroupRadio.isSelected());
		sourceObjectGroupCombo.setSelectedItem(destObjectGroupCombo.getSelectedItem());

		// copy destination ports to source
		sPortCheckBox.setSelected(dPortCheckBox.isSelected());
		// The port combo index is set before the text because its item handler may clear
		// sPortText; doing it the other way round would wipe the copied ports. Both combos share
		// the same MatchType order, so the index carries over.
		sPortCombo.setSelectedIndex(dPortCombo.getSelectedIndex());
		sPortText.setText(dPortText.getText());
	}

	/**
	 * Mirrors the source side onto the destination side, the reverse of
	 * leftArrowButtonActionPerformed.
	 */
	private void rightArrowButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		// copy source address to destination
		destAnyRadio.setSelected(sourceAnyRadio.isSelected());
		destAddressRadio.setSelected(sourceAddressRadio.isSelected());
		destAddressText.setText(sourceAddressText.getText());

		destObjectGroupRadio.setSelected(sourceObjectGroupRadio.isSelected());
		destObjectGroupCombo.setSelectedItem(sourceObjectGroupCombo.getSelectedItem());

		// copy source ports to destination
		dPortCheckBox.setSelected(sPortCheckBox.isSelected());
		// Same ordering as the left arrow: the index change may clear dPortText, so the text is
		// copied afterwards.
		dPortCombo.setSelectedIndex(sPortCombo.getSelectedIndex());
		dPortText.setText(sPortText.getText());
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		cancel();
		// Hides the top-level root of this dialog rather than disposing it; nothing is written to
		// the model.
		SwingUtilities.getRoot(this).setVisible(false);
	}

	private void cancel() {
	}

	/**
	 * Maps the protocol radios to the IpProtocol stored in the rule: IP gives null, TCP and UDP
	 * their standard protocols, and Other the IpProtocol half of the selected list pair. With no
	 * protocol radio selected it throws RuntimeException.
	 */
	private IpProtocol getProtocol() {
		if (ipRadio.isSelected())
			return null;
		else if (tcpRadio.isSelected())
			return StandardIpProtocol.TCP.getIpProtocol();
		else if (udpRadio.isSelected())
			return StandardIpProtocol.UDP.getIpProtocol();
		else if (otherRadio.isSelected()) {
			Pair<String, IpProtocol> protocol = (Pair<String, IpProtocol>) protocolComboList
					.getSelectedItem();
			return protocol.getSecond();
		} else
			throw new RuntimeException("unexpected protocol.");
	}

	/**
	 * Validates the form, builds an AclRule and writes it into aclModel, or shows every validation
	 * message in one error box. Field errors are collected into caughtExceptions so the user sees
	 * all of them together instead of one at a time.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		String identifier = aclModel.getAcl().getId();
		// Without an ACL id no rule is built and the dialog stays open.
		if (identifier == null) {
			JOptionPane.showMessageDialog(this,
					"Please create a valid ID for this extended acl rule.");
			return;
		}
		try {
			List<ValidationException> caughtExceptions = new ArrayList<ValidationException>();
			boolean permit;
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

			// Deny is the only other choice in actionGroup, so permit false means deny.
			permit = permitRadio.isSelected();

			try {
				// Source is either an object group or a wildcard address; exactly one of
				// sourceObjectGroup and sourceAddress ends up non-null on success.
				if (sourceObjectGroupRadio.isSelected()) {
					sourceObjectGroup = (ObjectGroup) sourceObjectGroupCombo.getSelectedItem();
					if (sourceObjectGroup == null)
						throw new ValidationException("Null source object group");
				} else {
					sourceAddress = parseWildcardAddress("Source", sourceAnyRadio, sourceAddressRadio,
							sourceAddressText);
				}
			} catch (ValidationException ve) {
				caughtExceptions.add(ve);
			}


			// For standard ACL types this whole block is skipped, so destination, protocol, ports,
			// match and log all stay null in the built rule.
			if (aclModel.getAcl().getType().isExtended()) {
				try {
					if (destObjectGroupRadio.isSelected()) {
						destObjectGroup = (ObjectGroup) destObjectGroupCombo.getSelectedItem();
						if (destObjectGroup == null)
							throw new ValidationException("Null destination object group");
					} else {
						destAddress = parseWildcardAddress("Destination", destAnyRadio, destAddressRadio,
								destAddressText);
					}
				} catch (ValidationException ve) {
					caughtExceptions.add(ve);
				}
				// A null service group throws straight to the outer catch, so that message is
				// shown alone and errors already collected are not listed with it.
				if (serviceObjectGroupRadio.isSelected()) {
					serviceObjectGroup = (ObjectGroup) serviceObjectGroupCombo.getSelectedItem();
					if (serviceObjectGroup == null)
						throw new ValidationException("Null service object group");
				} else {
					protocol = getProtocol();

					// Ports are read only when the chosen protocol is TCP or UDP (including via
					// Other) and only for the sides whose "by Port" box is ticked; otherwise the
					// port specs stay null.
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


				// Checking isEnabled as well as isSelected ignores a ticked box on a disabled
				// match row. Only one of ipDscpValue and ipPrecedence is set, chosen by the
				// match-type string.
				if (matchCheckBox.isEnabled() && matchCheckBox.isSelected()) {
					if ("by DSCP".equals(matchTypeCombo.getSelectedItem())) {
						ipDscpValue = (DSCPType) matchComboList.getSelectedItem();
					} else if ("by IP Precedence".equals(matchTypeCombo.getSelectedItem())) {
						ipPrecedence = (IpPrecedence) matchComboList.getSelectedItem();
					}
				}
				if (logCheckBox.isSelected()) {//if logging is enabled
					logType = (AclRule.LogType) logTypeComboBox.getSelectedItem();
				}
			}

			// All collected field errors are wrapped into one aggregate exception that the catch
			// below expands into one line per error.
			if (caughtExceptions.size() > 0) {
				throw new ValidationException(caughtExceptions);
			}

			// The null argument sits in the AclRule constructor slot between log type and the
			// service object group.
			AclRule aclRule = new AclRule(permit, sourceAddress, destAddress, protocol, sourcePortSpec,
					destPortSpec, ipDscpValue, ipPrecedence, logType, null, serviceObjectGroup, sourceObjectGroup, destObjectGroup);
			// Adding and copying both refuse a rule that equals one already in the model's
			// commands; editing skips that check and replaces the entry found by
			// indexOf(existingRule).
			if (existingRule == null || isCopy) {
				if (aclModel.getCommands().contains(aclRule)) {
					throw new ValidationException("This ACL rule definition already exists in the ACL");
				}
				aclModel.addCommand(aclRule);
			} else {
				aclModel.replaceCommand(aclModel.getCommands().indexOf(existingRule), aclRule);
			}
			SwingUtilities.getRoot(this).setVisible(false);
		} catch (ValidationException ve) {
			// An aggregate exception has no message of its own, so its nested messages are joined
			// with newlines; a single exception shows its own message.
			StringBuffer errorMessage = new StringBuffer();
			if (ve.nestedExceptions != null) {
				for (ValidationException ne : ve.nestedExceptions)
					errorMessage.append(ne.getMessage()).append('\n');
			} else {
				errorMessage.append(ve.getMessage());
			}
			JOptionPane.showMessageDialog(this, errorMessage, "Error Creating ACL",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Opens the port picker for the source side.
	 */
	private void sSelectionButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		handlePorts("Source");
	}

	/**
	 * Ticking enables the destination port controls. Unticking disables them, including the
	 * checkbox itself, so the checkbox is re-enabled right away when the protocol allows ports,
	 * letting the user tick it again.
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

	/**
	 * Source counterpart of dPortCheckBoxItemStateChanged with the same disable-then-re-enable
	 * step for the checkbox.
	 */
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

	/**
	 * Opens the port picker for the destination side.
	 */
	private void dSelectionButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		handlePorts("Destination");
	}


	/**
	 * Clears the destination port text when the new match type is not compatible with the old one,
	 * then remembers the new index. For example, moving from index 0 to 2 clears the text, while 0
	 * to 1 keeps it.
	 */
	private void dPortComboItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int newIndex = dPortCombo.getSelectedIndex();
		if (needsNewPortList(previousDestinationIndex, newIndex)) {
			dPortText.setText("");
		}
		previousDestinationIndex = newIndex;
	}

	/**
	 * Fills one address side from a rule: a null address means the rule uses an object group, an
	 * any-address selects "any", a host address shows its bare dotted form, and anything else
	 * shows the base address followed by " /" and the prefix length AclUtility derives from the
	 * wildcard mask.
	 */
	private void loadExtendedAddressFromAcl(AclRule eAcl, String direction) {
		if ("Source".equals(direction)) {
			// The controls are enabled first so the loaded values are editable regardless of the
			// state left by earlier setup.
			sourceAnyRadio.setEnabled(true);
			sourceAddressRadio.setEnabled(true);
			sourceAddressText.setEnabled(true);
			sourceObjectGroupCombo.setEnabled(true);
			sourceExampleAddressLabel.setEnabled(true);

			Ipv4WildcardAddress sourceAddress = eAcl.getSourceAddress();
			if (sourceAddress == null) {
				sourceObjectGroupRadio.setSelected(true);
				sourceObjectGroupCombo.setSelectedItem(eAcl.getSourceGroupObject());
			} else {
				if (sourceAddress.isAnyAddress()) {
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
			}
		} else if ("Destination".equals(direction)) {
			// Same mapping as the source branch, checked in a different order: host and masked
			// addresses first, with any remaining address treated as "any".
			destAnyRadio.setEnabled(true);
			destAddressRadio.setEnabled(true);
			destObjectGroupCombo.setEnabled(true);
			destAddressText.setEnabled(true);
			destExampleAddressLabel.setEnabled(true);

			Ipv4WildcardAddress destAddress = eAcl.getDestAddress();
			if (destAddress == null) {
				destObjectGroupRadio.setSelected(true);
				destObjectGroupCombo.setSelectedItem(eAcl.getDestGroupObject());
			} else if (destAddress != null && !destAddress.isAnyAddress()) {
				if (destAddress.isHostAddress()) {
					destAddressRadio.setSelected(true);
					destAddressText.setText(destAddress.getBaseAddress().format());
				} else {
					destAddressRadio.setSelected(true);
					int subnetMaskBitCount = AclUtility.getSubnetMaskFromWildCardMask(destAddress.getBaseAddress(), destAddress.getWildcardMask());
					String destAddressWithMaskText = destAddress.getBaseAddress().format() + " /" + subnetMaskBitCount;
					destAddressText.setText(destAddressWithMaskText);
				}
			} else {
				destAnyRadio.setSelected(true);
			}
		}
	}

	/**
	 * Restores the DSCP or IP-precedence match. A rule carrying both values is rejected with
	 * IllegalStateException, which the constructor's IllegalArgumentException handler does not
	 * catch.
	 */
	private void loadMatch(AclRule eAcl) {
		DSCPType dscpType = eAcl.getIpDscp();
		IpPrecedence ipType = eAcl.getIpPrecedence();
		if (dscpType == null && ipType == null) {
			setMatchStatus(false);
		} else if (dscpType != null && ipType != null) {
			throw new IllegalStateException("ipType and dscpType is both non-null for acl with id: " + eAcl);
		} else {
			// Ticking the box fires matchCheckBoxItemStateChanged, which installs the model for
			// the current match type; the setSelectedItem on matchTypeCombo then swaps in the
			// right model before the value itself is selected. The value must be selected last,
			// after its model is in place.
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
		}
	}

	/**
	 * Sets the protocol radios and lists from a rule. A null protocol means either plain IP or a
	 * service object group, depending on whether the rule has a service group.
	 */
	private void loadProtocolFromAcl(AclRule eAcl) {
		IpProtocol protocol = eAcl.getProtocol();
		if (protocol == null) {
			if (eAcl.getServiceGroupObject() == null)
				ipRadio.setSelected(true);
			else {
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
				// For other protocols the name list is tried first: if the protocol maps to a
				// standard protocol found in protocolNames, that pair is selected under "by Name".
				// Otherwise the combo switches to numbers, which rebuilds the list with 0 to 255,
				// and the matching number is selected.
				otherRadio.setSelected(true);
				boolean found = false;
				if (standardProtocol != null) {
					// Index 0 is the default, so this normally fires no rebuild and the name list
					// built in initComponents remains.
					protocolCombo.setSelectedIndex(0);
					for (Pair<String, IpProtocol> standard : AclUtility.protocolNames) {
						if (standard.getSecond() != null
								&& standard.getSecond().getStandardIpProtocol() == standardProtocol) {
							protocolComboList.setSelectedItem(standard);
							found = true;
							break;
						}
					}
				}
				if (!found) {
					protocolCombo.setSelectedIndex(1);
					selectProtocolInList(protocol);
				}
			}
		}
		// remember the current protocol for any future protocol changes.
		currentProtocol = protocol;
		// Port specs are only loaded for TCP or UDP by protocol value, which also covers TCP or
		// UDP chosen through Other.
		if (protocol != null && (protocol.getValue() == StandardIpProtocol.TCP.getValue() ||
				protocol.getValue() == StandardIpProtocol.UDP.getValue())) {

			if (eAcl.getSourcePortSpec() != null) {
				loadPorts(eAcl, "Source");
			}
			if (eAcl.getDestPortSpec() != null) {
				loadPorts(eAcl, "Destination");
			}
		}
	}

	/**
	 * Ticks the side's port box, selects its match type and writes its ports joined by single
	 * spaces, e.g. ports 80 and 443 become "80 443". getPortSelection later splits this text on
	 * whitespace.
	 */
	private void loadPorts(AclRule eAcl, String direction) {
		if ("Source".equals(direction)) {
			sPortCheckBox.setSelected(true);
			sPortCombo.setSelectedItem(eAcl.getSourcePortSpec().getMatchType());
			StringBuffer sourcePorts = new StringBuffer();
			for (Iterator<Integer> iter = eAcl.getSourcePortSpec().getPorts().iterator(); iter.hasNext(); ) {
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
			for (Iterator<Integer> iter = eAcl.getDestPortSpec().getPorts().iterator(); iter.hasNext(); ) {
				destPorts.append(iter.next());
				if (iter.hasNext()) {
					destPorts.append(' ');
				}
			}
			dPortText.setText(destPorts.toString());
		}
	}

	/**
	 * Source counterpart of dPortComboItemStateChanged using previousSourceIndex.
	 */
	private void sPortComboItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int newIndex = sPortCombo.getSelectedIndex();
		if (needsNewPortList(previousSourceIndex, newIndex)) {
			sPortText.setText("");
		}
		previousSourceIndex = newIndex;
	}

	/**
	 * Runs only on SELECTED events. For a TCP or UDP pick it enables both port checkboxes; if the
	 * pick differs from currentProtocol and either port text holds a named (non-numeric) port, the
	 * user must confirm clearing both lists. Declining reselects currentProtocol, which fires this
	 * handler again but with an equal protocol, so no second prompt appears.
	 */
	private void protocolComboListItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			Pair<String, IpProtocol> selectedItem = (Pair<String, IpProtocol>) protocolComboList.getSelectedItem();
			if (isPortProtocolEnabled(selectedItem.getSecond())) {
				IpProtocol selectedProtocol = selectedItem.getSecond();

				sPortCheckBox.setEnabled(true);
				dPortCheckBox.setEnabled(true);

				if (!selectedProtocol.equals(currentProtocol)) {

					// Names are protocol-specific (TCP and UDP port names differ) while plain
					// numbers stay valid across protocols, so only all-numeric lists survive a
					// protocol change silently.
					boolean isSourceNumbered = AclUtility.hasAllNumberedPorts(sPortText.getText().trim());
					boolean isDestinationNumbered = AclUtility.hasAllNumberedPorts(dPortText.getText().trim());

					// checks if the current list of ports are all numbered.  if there is
					// any letters (unnumbered port) a popup message is shown to the
					// user warning that the protocol change will clear the port lists.
					if (isSourceNumbered && isDestinationNumbered) {
						currentProtocol = selectedProtocol;
					} else {
						int change = JOptionPane.showConfirmDialog(this, "Changing Protocols will clear the source and destination port list. Proceed?",
								"Change Protocol", JOptionPane.OK_CANCEL_OPTION);
						if (JOptionPane.OK_OPTION == change) {
							sPortText.setText("");
							dPortText.setText("");
							currentProtocol = selectedProtocol;
						} else {
							selectProtocolInList(currentProtocol);
						}
					}
				}
			} else {
				// disable port selection and clear it.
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
	 * Enables or disables one side's port controls; it does not change visibility, unlike the
	 * single-argument overload.
	 */
	private void enablePortPanels(boolean flag, AclDirection direction) {
		if (direction == AclDirection.SOURCE) {
			sPortCheckBox.setEnabled(flag);
			sPortCombo.setEnabled(flag);
			sSelectionButton.setEnabled(flag);
			sPortText.setEnabled(flag);
		} else if (direction == AclDirection.DESTINATION) {
			dPortCheckBox.setEnabled(flag);
			dPortCombo.setEnabled(flag);
			dSelectionButton.setEnabled(flag);
			dPortText.setEnabled(flag);
		}
	}

	/**
	 * Shows or hides the port controls of both sides plus both arrow buttons; used by initType for
	 * standard ACLs.
	 */
	private void enablePortPanels(boolean flag) {
		sPortCheckBox.setVisible(flag);
		sPortCombo.setVisible(flag);
		sSelectionButton.setVisible(flag);
		sPortText.setVisible(flag);
		leftArrowButton.setVisible(flag);
		dPortCheckBox.setVisible(flag);
		dPortCombo.setVisible(flag);
		dSelectionButton.setVisible(flag);
		dPortText.setVisible(flag);
		rightArrowButton.setVisible(flag);
	}

	/**
	 * Returns null for null or empty text. For text matching the network pattern it rebuilds the
	 * address from the four octet groups, dropping the mask that parseWildcardAddress reads from
	 * group 5, and parses that. Parse failures become a generic ValidationException.
	 */
	private Ipv4Address getValidIpv4Address(String s)
			throws ValidationException {
		if (s == null || "".equals(s)) {
			return null;
		}
		Ipv4Address address = null;
		Matcher networkMatcher = this.networkPattern.matcher(s);
		if (networkMatcher.matches())
			s = networkMatcher.group(1) + "." + networkMatcher.group(2) + "." +
					networkMatcher.group(3) + "." + networkMatcher.group(4);

		try {
			address = Ipv4Address.parse(s);
		} catch (ParseException pe) {
			throw new ValidationException("Invalid IP address");
		}
		return address;
	}

	/**
	 * Converts one side's radio and text into a wildcard address: "any" yields a no-argument
	 * Ipv4WildcardAddress, address text yields either a subnet (network pattern) or a single host
	 * (ip pattern). The parse happens first so a malformed address reports the direction-specific
	 * message before the mask is examined.
	 */
	private Ipv4WildcardAddress parseWildcardAddress(String direction, JRadioButton anyRadio,
	                                                 JRadioButton addressRadio, JTextField addressField) throws ValidationException {
		if (anyRadio.isSelected()) {
			// Any address
			return new Ipv4WildcardAddress();
		} else if (addressRadio.isSelected()) {
			// network or single address
			String sourceString = addressField.getText().trim();
			Ipv4Address sourceAddress;
			try {
				sourceAddress = getValidIpv4Address(sourceString);
			} catch (ValidationException ve) {
				throw new ValidationException("Please Enter a valid " + direction + " IP address.");
			}
			Matcher networkMatcher = this.networkPattern.matcher(sourceString);
			Matcher ipMatcher = this.ipPattern.matcher(sourceString);

			if (networkMatcher.matches()) {
				// The mask must lie in 0 to 32 inclusive; e.g. a mask of 33 is rejected as an
				// invalid mask, while 24 builds a /24 subnet.
				int mask = Integer.parseInt(networkMatcher.group(5));
				if (mask >= 0 && mask <= 32) {
					try {
						Ipv4Subnet sourceSubnet = new Ipv4Subnet(sourceAddress, mask);
						return new Ipv4WildcardAddress(sourceSubnet);
					} catch (IllegalArgumentException iae) {
						throw new ValidationException(direction + " Address and Mask should not overlap.");
					}
				} else {
					// invalid mask
					throw new ValidationException("Invalid " + direction + " Address Mask.");
				}
			} else if (ipMatcher.matches()) {
				return new Ipv4WildcardAddress(sourceAddress);
			} else {
				// invalid address
				throw new ValidationException("Please Enter a valid " + direction + " IP address.");
			}
		} else {
			// Reached only when no radio in the address group is selected.
			throw new RuntimeException("No address specified");
		}

	}

	/**
	 * @param direction One of "Source" or "Destination"
	 */
	private AclRule.PortSpec getPortSelection(String direction, IpProtocol protocol, JComboBox portFilter,
	                                          JFormattedTextField portText) throws ValidationException {
		// Builds a PortSpec from the side's match type and whitespace-separated port tokens.
		// Numeric tokens are taken as-is; any other token is looked up as a TCP or UDP port name
		// via ParseAclUtils according to the protocol value.
		String portInfo = portText.getText().trim();

		AclRule.PortSpec.MatchType matchType = (AclRule.PortSpec.MatchType) portFilter.getSelectedItem();

		if (portInfo.length() == 0) {
			throw new ValidationException("Please enter a " + direction.toLowerCase() + " port");
		}

		StringTokenizer parser = new StringTokenizer(portInfo);
		// RANGE needs exactly two tokens, e.g. "1000 2000"; other match types accept any positive
		// count.
		if (matchType == AclRule.PortSpec.MatchType.RANGE) {
			if (parser.countTokens() != 2) {
				throw new ValidationException(direction + " range requires 2 port numbers");
			}
		}

		List<Integer> ports = new ArrayList<Integer>();

		while (parser.hasMoreTokens()) {
			String token = parser.nextToken().trim();
			try {
				Integer portNum = new Integer(token);
				ports.add(portNum);
			} catch (NumberFormatException nfe) {
				// Name lookup is only attempted for TCP or UDP; an unknown name is logged and
				// reported with a hint about space delimiting, and a non-numeric token under any
				// other protocol throws RuntimeException.
				if (protocol.getValue() == StandardIpProtocol.TCP.getValue()) {
					try {
						int value = ParseAclUtils.getTcpPortNumber(token);
						ports.add(value);
						continue;
					} catch (NoSuchObjectException nsoe) {
						LOGGER.warn("Unable to get tcp port number for port:" + token);
						throw new ValidationException("Unable to get tcp port number for port: " + token + "\nPlease make sure ports are delimited by spaces only (e.g. 8080 19)");
					}
				} else if (protocol.getValue() == StandardIpProtocol.UDP.getValue()) {
					try {
						int value = ParseAclUtils.getUdpPortNumber(token);
						ports.add(value);
						continue;
					} catch (NoSuchObjectException nsoe) {
						LOGGER.warn("Unable to get udp port number for port:" + token);
						throw new ValidationException("Unable to get udp port number for port: " + token + "\nPlease make sure ports are delimited by spaces only (e.g. 8080 19)");
					}
				}
				throw new RuntimeException("trying to get port selection for non tcp/udp protocol: " + protocol);
			}
		}

		return new AclRule.PortSpec(matchType, ports);
	}

	/**
	 * Rebuilds protocolComboList for the chosen listing mode: index 0 restores the named protocol
	 * list, index 1 adds one pair per protocol number 0 to 255. Selecting index 0 at the end fires
	 * protocolComboListItemStateChanged, so port enablement follows the first entry.
	 */
	private void protocolComboItemStateChanged(ItemEvent evt) {
		int index = protocolCombo.getSelectedIndex();

		protocolComboList.removeAllItems();

		if (index == 0) {
			protocolComboList.setVisible(true);
			protocolComboList.setEnabled(true);
			protocolComboList.setModel(new DefaultComboBoxModel(AclUtility.protocolNames.toArray()));
		}

		if (index == 1) {
			protocolComboList.setVisible(true);
			protocolComboList.setEnabled(true);

			for (int i = 0; i < 256; i++) {
				// The label is the number as text, e.g. ("6", IpProtocol(6)), which the renderer
				// displays and selectProtocolInList matches by IpProtocol equality.
				protocolComboList.addItem(new ImmutablePair<String, IpProtocol>("" + i, new IpProtocol(i)));
			}
		}

		protocolComboList.setSelectedIndex(0);
	}

	/**
	 * Enables or disables both match combos together; the checkbox itself stays enabled.
	 */
	private void setMatchStatus(boolean status) {
		matchComboList.setEnabled(status);
		matchTypeCombo.setEnabled(status);
	}

	/**
	 * Swaps the value list only on SELECTED, so the DESELECTED event from the previous item does
	 * nothing.
	 */
	private void matchTypeComboItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int state = evt.getStateChange();
		if (ItemEvent.SELECTED == state) {
			updateMatchStatus();
		}
	}

	private void matchComboListItemStateChanged(java.awt.event.ItemEvent evt)
	{
	}

	/**
	 * Ticking enables the match combos and installs the model for the current match type;
	 * unticking only disables them, leaving the last selection in place.
	 */
	private void matchCheckBoxItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		if (ItemEvent.SELECTED == change) {
			setMatchStatus(true);
			updateMatchStatus();
		} else if (ItemEvent.DESELECTED == change) {
			setMatchStatus(false);
		}
	}

	private void permitRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
	}

	private void denyRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
	}

	private void udpRadioActionPerformed(java.awt.event.ActionEvent evt)
	{
	}

	private void tcpRadioActionPerformed(java.awt.event.ActionEvent evt)
	{
	}

	private void ipRadioActionPerformed(java.awt.event.ActionEvent evt)
	{
	}

	/**
	 * TCP re-enables both port checkboxes but re-enables a side's other port controls only if its
	 * box is already ticked. The Other-protocol and service combos are disabled because they do
	 * not apply.
	 */
	private void tcpRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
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
	 * IP carries no ports, so every port control on both sides is disabled along with the protocol
	 * and service combos.
	 */
	private void ipRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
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
	 * Same enablement as tcpRadioItemStateChanged for UDP.
	 */
	private void udpRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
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
	 * Other disables ports until a TCP or UDP protocol is picked from the list, which
	 * protocolComboListItemStateChanged handles. Leaving Other resets the list to its first entry.
	 */
	private void otherRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		// when other radio is selected.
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
	 * A service object group replaces protocol and ports, so all port controls and the protocol
	 * combos are disabled and only the service combo is enabled.
	 */
	private void serviceRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		// when service object group radio is selected.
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
	 * Each address-mode handler enables only the input that matches its radio: the text field for
	 * address, the combo for object group, neither for any.
	 */
	private void sourceAddressRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		if (ItemEvent.SELECTED == change) {
			sourceAddressText.setEnabled(true);
			sourceObjectGroupCombo.setEnabled(false);
		}
	}

	private void sourceAnyRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		if (ItemEvent.SELECTED == change) {
			sourceAddressText.setEnabled(false);
			sourceObjectGroupCombo.setEnabled(false);
		}
	}

	private void sourceObjectGroupRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		if (ItemEvent.SELECTED == change) {
			sourceAddressText.setEnabled(false);
			sourceObjectGroupCombo.setEnabled(true);
		}
	}

	private void destObjectGroupRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		if (ItemEvent.SELECTED == change) {
			destAddressText.setEnabled(false);
			destObjectGroupCombo.setEnabled(true);
		}
	}

	private void destAnyRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		if (ItemEvent.SELECTED == change) {
			destAddressText.setEnabled(false);
			destObjectGroupCombo.setEnabled(false);
		}
	}

	private void destAddressRadioItemStateChanged(java.awt.event.ItemEvent evt)
	{
		int change = evt.getStateChange();
		if (ItemEvent.SELECTED == change) {
			destAddressText.setEnabled(true);
			destObjectGroupCombo.setEnabled(false);
		}
	}

	/**
	 * Installs the DSCP or IP-precedence value model into matchComboList based on the match-type
	 * string.
	 */
	private void updateMatchStatus() {
		if ("by DSCP".equals(matchTypeCombo.getSelectedItem())) {
			matchComboList.setModel(dscpModel);
		} else if ("by IP Precedence".equals(matchTypeCombo.getSelectedItem())) {
			matchComboList.setModel(ipPrecedenceModel);
		}
	}

	/**
	 * True only for a non-null protocol equal to the standard TCP or UDP protocol.
	 */
	private boolean isPortProtocolEnabled(IpProtocol selectedProtocol) {
		boolean isProtocolEnabled = false;
		if (selectedProtocol != null && (selectedProtocol.equals(StandardIpProtocol.TCP.getIpProtocol()) ||
				selectedProtocol.equals(StandardIpProtocol.UDP.getIpProtocol()))) {
			isProtocolEnabled = true;
		}
		return isProtocolEnabled;
	}

	/**
	 * Reads the current radio state: TCP or UDP radios, or Other with a TCP or UDP entry selected
	 * in the list.
	 */
	private boolean isPortProtocolEnabled() {
		if (tcpRadio.isSelected() || udpRadio.isSelected()) {
			return true;
		} else if (otherRadio.isSelected()) {
			Pair<String, IpProtocol> selectedItem = (Pair<String, IpProtocol>) protocolComboList.getSelectedItem();
			IpProtocol protocol = selectedItem.getSecond();
			return protocol != null && (protocol.equals(StandardIpProtocol.TCP.getIpProtocol()) ||
					protocol.equals(StandardIpProtocol.UDP.getIpProtocol()));
		}
		return false;
	}

	/**
	 * Selects the first list entry whose IpProtocol equals the given one, null included; if none
	 * matches the selection is left unchanged.
	 */
	private void selectProtocolInList(IpProtocol protocol) {
		for (int i = 0; i < protocolComboList.getItemCount(); i++) {
			IpProtocol value = ((Pair<String, IpProtocol>) protocolComboList.getItemAt(i)).getSecond();
			if (Objects.equals(value, protocol)) {
				protocolComboList.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Maps a port match-type index to the port filter passed to PortDialog: 0 equal, 1 not equal,
	 * 2 greater than, 3 less than, 4 range, and null for any other index.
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
	 * Standard ACL types (numbered or named) only match on source, so protocol, port and
	 * destination controls are hidden and the dialog is re-packed to the smaller content.
	 */
	private void initType(Acl.Type type) {
		// hides the extended interface.
		if (type.equals(Acl.Type.NUMBERED_STANDARD) ||
				type.equals(Acl.Type.NAMED_STANDARD)) {
			protocolPanel.setVisible(false);
			enablePortPanels(false);
			enableDestinationPortPanel(false);
			this.pack();
		} else if (type.equals(Acl.Type.NAMED_EXTENDED)) {
			isExtendedNamed = true;
		}
	}

	/**
	 * Same mapping as getProtocol except that no selected radio yields null instead of an
	 * exception.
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
	 * Shows the string half of each Pair<String, IpProtocol> entry, e.g. a protocol name or "17".
	 */
	private class ProtocolComboListRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setText(((ImmutablePair<String, IpProtocol>) value).getFirst());
			return label;
		}
	}

	/**
	 * Opens a PortDialog for the given side with the current protocol, port filter and existing
	 * port text, then writes back the returned list. An empty or null list leaves the text
	 * unchanged, so cancelling the picker keeps the previous ports.
	 */
	private void handlePorts(String direction)
	{
		if (!hasMultiplePortSupport) { // if multiple ports are not supported
			isExtendedNamed = false;
		}

		if ("Source".equals(direction))
		{
            IpProtocol proto = getProtocolForPorts();

			int protocolIndex = sPortCombo.getSelectedIndex();
			AclPortFilter portFilter = getPortFilter(protocolIndex);
			String currentList = sPortText.getText().trim();

			List<String> protocols = null;
			// Only TCP or UDP open a picker; for any other protocol nothing is shown and the text
			// is untouched.
			if (proto.equals(StandardIpProtocol.TCP.getIpProtocol())) {
				PortDialog portDlg = new PortDialog(this, AclProtocolType.TCP, portFilter, isExtendedNamed, currentList);
				UiHelper.initModalDialog(portDlg, this);
				protocols = portDlg.getPortList();
			} else if (proto.equals(StandardIpProtocol.UDP.getIpProtocol())) {
				PortDialog portDlg = new PortDialog(this, AclProtocolType.UDP, portFilter, isExtendedNamed, currentList);
				UiHelper.initModalDialog(portDlg, this);
				protocols = portDlg.getPortList();
			}

			// AclUtility formats the picked ports into the text form that getPortSelection later
			// tokenizes.
			if (protocols != null && protocols.isEmpty() == false) {
				String ports = AclUtility.getPortsAsString(protocols);
				sPortText.setText(ports);
			}
		}
		else if ("Destination".equals(direction))
		{
            IpProtocol proto = getProtocolForPorts();

			int protocolIndex = dPortCombo.getSelectedIndex();
			AclPortFilter portFilter = getPortFilter(protocolIndex);
			String currentList = dPortText.getText().trim();

			List<String> protocols = null;
			if (proto.equals(StandardIpProtocol.TCP.getIpProtocol())) {
				PortDialog portDlg = new PortDialog(this, AclProtocolType.TCP, portFilter, isExtendedNamed, currentList);
				UiHelper.initModalDialog(portDlg, this);
				protocols = portDlg.getPortList();
			} else if (proto.equals(StandardIpProtocol.UDP.getIpProtocol())) {
				PortDialog portDlg = new PortDialog(this, AclProtocolType.UDP, portFilter, isExtendedNamed, currentList);
				UiHelper.initModalDialog(portDlg, this);
				protocols = portDlg.getPortList();
			}

			if (protocols != null && protocols.isEmpty() == false) {
				String ports = AclUtility.getPortsAsString(protocols);
				dPortText.setText(ports);
			}
		}
	}

	/**
	 * Checks if the user needs a new port list after changing the filter.
	 */
	private boolean needsNewPortList(int previousPort, int newIndex)
	{
		// check if port list was indeed changed between replacement filters
		if ((previousPort == 0 && newIndex == 1) ||
			(previousPort == 1 && newIndex == 0) ||
			(previousPort == 1 && newIndex == 1) ||
			(previousPort == 0 && newIndex == 0))
		{
			return false;
		}
		if ((previousPort == 2 && newIndex == 3) ||
			(previousPort == 3 && newIndex == 2) ||
			(previousPort == 2 && newIndex == 2) ||
			(previousPort == 3 && newIndex == 3))
		{
			return false;
		}
		return true;
	}

	/**
	 * Hides or shows the destination panel and its address widgets; initType calls it for standard
	 * ACL types.
	 */
	private void enableDestinationPortPanel(boolean flag) {
		destAnyRadio.setVisible(flag);
		destAddressRadio.setVisible(flag);
		destAddressText.setVisible(flag);
		destExampleAddressLabel.setVisible(flag);
		destinationPanel.setVisible(flag);
	}

	private void loadAction(AclRule actionAcl) {
		if (actionAcl.isPermit())
			permitRadio.setSelected(true);
		else
			denyRadio.setSelected(true);
	}

	/**
	 * Loads a rule into the form in a fixed order: action, both addresses, protocol and ports,
	 * match, then logging. Protocol comes before ports because loading it enables the port
	 * controls through the TCP and UDP radio handlers.
	 */
	private void loadExtendedAcl(AclRule rule) {
		loadAction(rule);
		loadExtendedAddressFromAcl(rule, "Source");
		loadExtendedAddressFromAcl(rule, "Destination");
		loadProtocolFromAcl(rule);
		loadMatch(rule);
		// A rule without logging, or with NONE, leaves the box unticked and the type combo
		// disabled.
		if(rule.getLogType() == null || rule.getLogType() == AclRule.LogType.NONE) // if logging not enabled
			logTypeComboBox.setEnabled(false); //disable log type selection
		else
		{
			// Ticking the box programmatically does not fire its action listener, so the combo's
			// enabled state is set by the constructor defaults instead.
			logCheckBox.setSelected(true);
			logTypeComboBox.setSelectedItem(rule.getLogType());
		}
	}

	/**
	 * Carries either a single user-facing message or a collection of nested ValidationExceptions.
	 * An aggregate has a null message, so readers must check nestedExceptions first, as
	 * okButtonActionPerformed does.
	 */
	private class ValidationException extends Exception {
		private Collection<ValidationException> nestedExceptions;

		public ValidationException(String message) {
			super(message);
		}

		public ValidationException(Collection<ValidationException> nestedExceptions) {
			this.nestedExceptions = nestedExceptions;
		}

		public Collection<ValidationException> getNestedExceptions() {
			return this.nestedExceptions;
		}
	}

	/**
	 * Widget fields, all created in initComponents; any code that runs before it would see them as
	 * null.
	 */
	private javax.swing.JButton cancelButton;
	private javax.swing.JCheckBox dPortCheckBox;
	private javax.swing.JComboBox dPortCombo;
	private javax.swing.JFormattedTextField dPortText;
	private javax.swing.JButton dSelectionButton;
	private javax.swing.JRadioButton denyRadio;
	private javax.swing.JRadioButton destAddressRadio;
	private javax.swing.JTextField destAddressText;
	private javax.swing.JRadioButton destAnyRadio;
	private javax.swing.JLabel destExampleAddressLabel;
	private javax.swing.JPanel destinationPanel;
	private javax.swing.JRadioButton ipRadio;
	private javax.swing.JPanel jPanel7;
	private javax.swing.JButton leftArrowButton;
	private javax.swing.JCheckBox matchCheckBox;
	private javax.swing.JComboBox matchComboList;
	private javax.swing.JPanel matchPanel;
	private javax.swing.JComboBox matchTypeCombo;
	private javax.swing.JButton okButton;
	private javax.swing.JRadioButton otherRadio;
	private javax.swing.JRadioButton serviceObjectGroupRadio;
	private javax.swing.JRadioButton permitRadio;
	private javax.swing.JComboBox protocolCombo;
	private javax.swing.JComboBox protocolComboList;
	private javax.swing.JPanel protocolPanel;
	private javax.swing.JButton rightArrowButton;
	private javax.swing.JCheckBox sPortCheckBox;
	private javax.swing.JComboBox sPortCombo;
	private javax.swing.JFormattedTextField sPortText;
	private javax.swing.JButton sSelectionButton;
	private javax.swing.JRadioButton sourceAddressRadio;
	private javax.swing.JComboBox sourceObjectGroupCombo;
	private javax.swing.JComboBox destObjectGroupCombo;
	private javax.swing.JComboBox serviceObjectGroupCombo;
	private javax.swing.JTextField sourceAddressText;
	private javax.swing.JRadioButton sourceAnyRadio;
	private javax.swing.JRadioButton sourceObjectGroupRadio;
	private javax.swing.JRadioButton destObjectGroupRadio;
	private javax.swing.JLabel sourceExampleAddressLabel;
	private javax.swing.JPanel sourcePanel;
	private javax.swing.JRadioButton tcpRadio;
	private javax.swing.JRadioButton udpRadio;
	private javax.swing.JCheckBox logCheckBox;
	private javax.swing.JComboBox logTypeComboBox;

}
