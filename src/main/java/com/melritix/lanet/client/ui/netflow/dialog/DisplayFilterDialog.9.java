package com.melritix.lanet.client.ui.netflow.dialog;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Flow filter display and creation dialog.
 */
public class DisplayFilterDialog extends JDialog {
    /**
     * The panel used to contain the various widgets associated with the filter
     * selection combo box.
     **/
    private JPanel filterSelectionPanel;

    /** The label for {@link #displayFilterComboBox} providing its context. **/
    private JLabel filterLabel;

    /**
     * The filter combo box used to select the filter to be displayed and
     * edited.
     **/
    private JComboBox displayFilterComboBox;

    /**
     * The panel used to contain the various widgets associated with the filter
     * entries tree.
     **/
    private JPanel filterEntriesPanel;

    /**
     * The panel used to contain the tree header labels, such as the name of the
     * tree ({@link #filterEntriesLabel}).
     **/
    private JPanel filterEntriesTitlePanel;

    /** The name of the filter tree. **/
    private JLabel filterEntriesLabel;

    /**
     * The panel used to contain the various buttons adding new entries,
     * delete entries, and rearrange entries ({@link #addEntryButton}, et al).
     **/
    private JPanel filterEntriesButtonPanel;

    /** The add entry (e.g., "Add Entry") button. **/
    private JButton addEntryButton;

    /** The add other filter (e.g., "Add Other Filter") button. **/
    private JButton addOtherFilterButton;

    /** The delete entry (e.g., "Delete Entry") button. **/
    private JButton deleteEntryButton;

    /**
     * The scroll pane used for the contained filter tree ({@link #filterEntriesTree}).
     **/
    private JScrollPane filterEntryTreeScrollPane;

    /** The filter entries tree. **/
    private JTree filterEntriesTree;

    /**
     * The other filter entries note/warning text area displayed to make it clear
     * that other filters are not editable from this dialog.
     **/
    private JTextArea entriesNoteTextArea;

    /**
     * The filter entry details panel.
     */
    private JPanel filterEntryDetailsPanel;

    /** The panel used to contain the various filter actions. **/
    private JPanel filterEntryActionPanel;

    /**
     * The filter action text area used to identify the set of controls for displaying and editing
     * the filter entry actions.
     **/
     private JTextArea filterEntryActionTextArea;

    /**
     * Shares filterActionButtonGroup with showRadioButton, so selecting one clears the other. Show
     * starts selected.
     */
    private JRadioButton hideRadioButton;
    /**
     * Takes all spare width in the action row, keeping the caption and radio buttons at the left.
     */
    private JPanel filterEntryActionSpacerPanel;

    /** IP Type Panel **/
    private JPanel ipTypePanel;
    /**
     * Read-only text area used as the bold "IP Type:" caption.
     */
    private JTextArea ipTypeActionTextArea;
    /**
     * Starts selected. It shares ipTypeButtonGroup with the IPv6-only and both-types buttons, so
     * only one is on at a time.
     */
    private JRadioButton ipv4OnlyRadioButton;
    private JRadioButton ipv4v6RadioButton;
    /**
     * Absorbs spare width in the IP type row.
     */
    private JPanel ipTypeSpacerPanel;

    /** Color Mapping Panel **/
    private JPanel colorMappingPanel;
    /**
     * Read-only caption for the colour mapping box.
     */
    private JTextArea colorMappingTextArea;
    /**
     * Editable, so its value may be typed text rather than a list entry.
     */
    private JComboBox colorMappingComboBox;
    /**
     * Shares spare width evenly with colorMappingComboBox, since both have weightx 1.
     */
    private JPanel colorMappingSpacerPanel;

    /*
     * Top-Level Match Type scroll pane
     */
    private JScrollPane basicTabScrollPane;

    /*
     * Basic tab
     */
    private JPanel basicFiltersPanel;

    /** "Match IP, Range, Subnet" panel area components. **/
    private JPanel ipOuterPanel;
    /**
     * Starts selected. Its state at build time decides whether the IP controls start enabled.
     */
    private JCheckBox ipCheckBox;
    private JPanel ipPanel;
    /**
     * Four end point choices; the same list and order appear in the ASN, MAC, VLAN and country
     * sections.
     */
    private JComboBox ipEndPointComboBox;
    private JTextArea ipSourceTextArea;
    private JTextField ipSourceTextField;
    private JTextArea ipDestTextArea;
    private JTextField ipDestTextField;
    private JTextArea ipNoteTextArea;
    /**
     * Pinned to column 2 of the destination row, beside ipDestTextField.
     */
    private JButton destDomainLookUpButton;

    /** "Match DSCP" panel area components. **/
    private JPanel dscpOuterPanel;
    private JCheckBox dscpCheckBox;
    private JPanel dscpPanel;
    private JComboBox dscpComboBox;

    /** "Match Device Interface" panel area components. **/
    private JPanel interfaceOuterPanel;
    private JCheckBox interfaceCheckBox;
    private JPanel interfacePanel;
    private JTextArea interfaceNoteTextArea;
    /**
     * Device and interface boxes sit side by side and share spare width evenly.
     */
    private JComboBox interfaceDeviceComboBox;
    private JComboBox interfaceInterfaceComboBox;
    /**
     * Input, Output and Input or Output share interfaceButtonGroup. Input or Output starts
     * selected.
     */
    private JRadioButton interfaceInputRadioButton;
    private JRadioButton interfaceOutputRadioButton;
    private JRadioButton interfaceInOrOutRadioButton;
    private JTextArea interfaceNote2TextArea;

    /*
     * "Advanced" tab
     */
    private JScrollPane advancedTabScrollPane;
    private JPanel advancedFiltersPanel;

    /** "Match Flow Size" panel area components. **/
    private JPanel flowSizeOuterPanel;
    private JCheckBox flowSizeCheckBox;
    private JPanel flowSizePanel;
    /**
     * Picks "Rate" or "Bytes" for the min/max range.
     */
    private JComboBox flowSizeRateByteComboBox;
    /**
     * Row holding the minimum field, a " -" separator and the maximum field. Both fields share
     * spare width evenly.
     */
    private JPanel jPanel11;
    /**
     * Starts at "0".
     */
    private JTextField flowSizeMinTextField;
    private JTextArea dashTextArea;
    private JTextField flowSizeMaxTextField;
    private JButton flowSizeMaxButton;
    /**
     * Single-card panel holding the unit text.
     */
    private JPanel flowSizeUnitPanel;
    private JTextArea flowSizeUnitTextArea;

    /** "Match TCP Flags" panel area components. **/
    private JCheckBox cbTcpFlagCwr;
    private JCheckBox cbTcpFlagEce;
    private JCheckBox cbTcpFlagUrg;
    private JCheckBox cbTcpFlagAck;
    private JCheckBox cbTcpFlagPsh;
    private JCheckBox cbTcpFlagRst;
    private JCheckBox cbTcpFlagSyn;
    private JCheckBox cbTcpFlagFin;

    /** "Match Autonomous System Number" panel area components. **/
    private JPanel asnOuterPanel;
    private JCheckBox asnCheckBox;
    private JPanel asnPanel;
    private JPanel asnTextEntryPanel;
    /**
     * Same four end point choices as the IP section.
     */
    private JComboBox asnMatchTypeComboBox;
    private JTextArea asnSourceTextArea;
    private JTextField asnSourceTextField;
    private JTextArea asnDestTextArea;
    private JTextField asnDestTextField;
    private JTextArea asnNoteTextArea;

    /** "Match IPv6 Flow Label" panel area components. **/
    private JPanel ipv6FlowLabelOuterPanel;
    private JCheckBox ipv6FlowLabelCheckBox;
    private JPanel ipv6FlowLabelPanel;
    private JTextArea ipv6FlowLabelNoteTextArea;

    /** "Match Country" panel area components. **/
    private JPanel countryOuterPanel;
    private JCheckBox countryCheckBox;
    private JPanel countryPanel;
    /**
     * Same four end point choices as the IP section.
     */
    private JComboBox countryEndPointComboBox;
    private JTextArea countrySourceTextArea;
    private JTextField countrySourceTextField;
    /**
     * "..." button beside the source country field.
     */
    private JButton countrySourceLookUpButton;
    private JTextArea countryDestTextArea;
    private JTextField countryDestTextField;
    private JTextArea countryNoteTextArea;
    /**
     * "..." button pinned beside the destination country field. It is added after the note but
     * placed by explicit grid cell.
     */
    private JButton countryDestLookUpButton;

    /*
     * Buttons and bottom panels area
     */

    /** The panel used to display the general action (bottom) buttons. **/
    private JPanel bottomButtonPanel;

    /** The help (e.g., "Help") button. **/
    private JButton helpButton;

    /** The panel used to display the dialog action (bottom) buttons. **/
    private JPanel dialogButtonPanel;

    /** The cancel (e.g., "Cancel") button. **/
    private JButton cancelButton;

    /** The apply (e.g., "Apply") button. **/
    private JButton applyButton;

    /** The create filter (e.g., "Create Filter") button.**/
    private JButton createFilterButton;

    /** The copy filter (e.g., "Copy") button.**/
    private JButton copyFilterButton;

    /** The delete filter (e.g., "Delete") button.**/
    private JButton deleteFilterButton;

    /** Filter action button group **/
    private ButtonGroup filterActionButtonGroup;

    /** Ip Type group **/
    private ButtonGroup ipTypeButtonGroup;

    /**
     * Holds the three interface direction buttons, so exactly one direction is selected once one
     * has been chosen.
     */
    private ButtonGroup interfaceButtonGroup;

    /** Initializes the dialog components **/
    private void initComponents() {

        // Builds every widget, wires layouts and places the window. Components are created first
        // and configured afterwards. Creation order does not affect layout, because each child's
        // position comes from its GridBagConstraints or layout rules at add time.
        filterActionButtonGroup = new ButtonGroup();
        interfaceButtonGroup = new ButtonGroup();
        ipTypeButtonGroup = new ButtonGroup();
        topPanel = new JPanel();
        leftPanel = new JPanel();
        topButtonToolbarPanel = new JPanel();
        jToolBar1 = new JToolBar();
        createFilterButton = new JButton();
        copyFilterButton = new JButton();
        deleteFilterButton = new JButton();
        renameFilterButton = new JButton();
        filterSelectionPanel = new JPanel();
        filterLabel = new JLabel();
        displayFilterComboBox = new JComboBox();
        filterEntriesPanel = new JPanel();
        filterEntriesTitlePanel = new JPanel();
        filterEntriesLabel = new JLabel();
        filterEntriesButtonPanel = new JPanel();
        jToolBar4 = new JToolBar();
        addEntryButton = new JButton();
        addOtherFilterButton = new JButton();
        deleteEntryButton = new JButton();
        moveEntryUpButton = new JButton();
        moveEntryDownButton = new JButton();
        filterEntryTreeScrollPane = new JScrollPane();
        filterEntriesTree = new JTree();
        entriesNoteTextArea = new JTextArea();
        rightPanel = new JPanel();
        filterEntryDetailsPanel = new JPanel();
        filterEntryActionPanel = new JPanel();
        filterEntryActionTextArea = new JTextArea();
        showRadioButton = new JRadioButton();
        orTextArea = new JTextArea();
        hideRadioButton = new JRadioButton();
        theFollowingTextArea = new JTextArea();
        filterEntryActionSpacerPanel = new JPanel();
        ipTypePanel = new JPanel();
        ipTypeActionTextArea = new JTextArea();
        ipv4OnlyRadioButton = new JRadioButton();
        ipv6OnlyRadioButton = new JRadioButton();
        ipv4v6RadioButton = new JRadioButton();
        ipTypeSpacerPanel = new JPanel();
        colorMappingPanel = new JPanel();
        colorMappingTextArea = new JTextArea();
        colorMappingComboBox = new JComboBox();
        colorMappingSpacerPanel = new JPanel();

        /* Top-Level Match Type tab panel */
        tabbedPane = new JTabbedPane();
        /*
         * Basic tab
         */
        basicTabScrollPane = new JScrollPane();
        basicFiltersPanel = new JPanel();
        protocolPortsOuterPanel = new JPanel();
        protocolPortsCheckBox = new JCheckBox();
        protocolPortsPanel = new JPanel();
        jPanel15 = new JPanel();
        jPanel24 = new JPanel();
        protocolPortsNoteTextArea = new JTextArea();
        jPanel25 = new JPanel();
        protocolAppComboBox = new JComboBox();
        jToolBar3 = new JToolBar();
        protocolAppCreateButton = new JButton();
        protocolAppEditButton = new JButton();
        protocolAppCopyButton = new JButton();
        protocolAppTreePanel = new JPanel();
        protocolAppTreeScrollPane = new JScrollPane();
        protocolAppTree = new JTree();
        ipOuterPanel = new JPanel();
        ipCheckBox = new JCheckBox();
        ipPanel = new JPanel();
        jPanel16 = new JPanel();
        ipEndPointComboBox = new JComboBox();
        ipSourceTextArea = new JTextArea();
        ipSourceTextField = new JTextField();
        sourceDomainLookUpButton = new JButton();
        ipDestTextArea = new JTextArea();
        ipDestTextField = new JTextField();
        ipNoteTextArea = new JTextArea();
        destDomainLookUpButton = new JButton();
        dscpOuterPanel = new JPanel();
        dscpCheckBox = new JCheckBox();
        dscpPanel = new JPanel();
        dscpComboBox = new JComboBox();
        interfaceOuterPanel = new JPanel();
        interfaceCheckBox = new JCheckBox();
        interfacePanel = new JPanel();
        interfaceNoteTextArea = new JTextArea();
        interfaceDeviceComboBox = new JComboBox();
        interfaceInterfaceComboBox = new JComboBox();
        jPanel9 = new JPanel();
        interfaceInputRadioButton = new JRadioButton();
        interfaceOutputRadioButton = new JRadioButton();
        interfaceInOrOutRadioButton = new JRadioButton();
        interfaceNote2TextArea = new JTextArea();
        /*
         * Advanced tab
         */
        advancedTabScrollPane = new JScrollPane();
        advancedFiltersPanel = new JPanel();
        flowSizeOuterPanel = new JPanel();
        flowSizeCheckBox = new JCheckBox();
        flowSizePanel = new JPanel();
        jPanel29 = new JPanel();
        flowSizeRateByteComboBox = new JComboBox();
        jPanel11 = new JPanel();
        flowSizeMinTextField = new JTextField();
        dashTextArea = new JTextArea();
        flowSizeMaxTextField = new JTextField();
        jPanel18 = new JPanel();
        flowSizeMaxButton = new JButton();
        flowSizeUnitPanel = new JPanel();
        flowSizeUnitTextArea = new JTextArea();
        tcpFlagsOuterPanel = new JPanel();
        tcpFlagsCheckBox = new JCheckBox();
        tcpFlagsPanel = new JPanel();
        tcpFlagsCheckBoxesPanel = new JPanel();
        cbTcpFlagCwr = new JCheckBox();
        cbTcpFlagEce = new JCheckBox();
        cbTcpFlagUrg = new JCheckBox();
        cbTcpFlagAck = new JCheckBox();
        cbTcpFlagPsh = new JCheckBox();
        cbTcpFlagRst = new JCheckBox();
        cbTcpFlagSyn = new JCheckBox();
        cbTcpFlagFin = new JCheckBox();
        tcpFlagsMatchComboBox = new JComboBox();
        asnOuterPanel = new JPanel();
        asnCheckBox = new JCheckBox();
        asnPanel = new JPanel();
        asnTextEntryPanel = new JPanel();
        asnMatchTypeComboBox = new JComboBox();
        asnSourceTextArea = new JTextArea();
        asnSourceTextField = new JTextField();
        asnDestTextArea = new JTextArea();
        asnDestTextField = new JTextField();
        asnNoteTextArea = new JTextArea();
        nextHopOuterPanel = new JPanel();
        nextHopCheckBox = new JCheckBox();
        nextHopPanel = new JPanel();
        jPanel19 = new JPanel();
        nextHopTextField = new JTextField();
        nextHopNoteTextArea = new JTextArea();
        ipv6FlowLabelOuterPanel = new JPanel();
        ipv6FlowLabelCheckBox = new JCheckBox();
        ipv6FlowLabelPanel = new JPanel();
        ipv6FlowLabelTextEntryPanel = new JPanel();
        ipv6FlowLabelTextField = new JTextField();
        ipv6FlowLabelNoteTextArea = new JTextArea();
        macAddressOuterPanel = new JPanel();
        macAddressCheckBox = new JCheckBox();
        macAddressPanel = new JPanel();
        macAddressTextEntryPanel = new JPanel();
        macAddressMatchTypeComboBox = new JComboBox();
        macAddressSourceTextArea = new JTextArea();
        macAddressSourceTextField = new JTextField();
        macAddressDestTextArea = new JTextArea();
        macAddressDestTextField = new JTextField();
        macAddressNoteTextArea = new JTextArea();
        vlanOuterPanel = new JPanel();
        vlanCheckBox = new JCheckBox();
        vlanPanel = new JPanel();
        vlanTextEntryPanel = new JPanel();
        vlanMatchTypeComboBox = new JComboBox();
        vlanSourceTextArea = new JTextArea();
        vlanSourceTextField = new JTextField();
        vlanDestTextArea = new JTextArea();
        vlanDestTextField = new JTextField();
        vlanNoteTextArea = new JTextArea();
        countryOuterPanel = new JPanel();
        countryCheckBox = new JCheckBox();
        countryPanel = new JPanel();
        jPanel17 = new JPanel();
        countryEndPointComboBox = new JComboBox();
        countrySourceTextArea = new JTextArea();
        countrySourceTextField = new JTextField();
        countrySourceLookUpButton = new JButton();
        countryDestTextArea = new JTextArea();
        countryDestTextField = new JTextField();
        countryNoteTextArea = new JTextArea();
        countryDestLookUpButton = new JButton();
        /*
         * Medianet tab
         */
        medianetTabScrollPane = new JScrollPane();
        medianetFiltersPanel = new JPanel();
        ssrcOuterPanel = new JPanel();
        ssrcCheckBox = new JCheckBox();
        ssrcPanel = new JPanel();
        ssrcTextEntryPanel = new JPanel();
        ssrcTextField = new JTextField();
        ssrcNoteTextArea = new JTextArea();
        packetLossOuterPanel = new JPanel();
        packetLossCheckBox = new JCheckBox();
        packetLossPanel = new JPanel();
        packetLossTextEntryPanel = new JPanel();
        packetLossLabel = new JLabel();
        packetLossComboBox = new JComboBox();
        packetLossTextField = new JTextField();
        lossEventCountOuterPanel = new JPanel();
        lossEventCountCheckBox = new JCheckBox();
        lossEventCountPanel = new JPanel();
        lossEventCountTextEntryPanel = new JPanel();
        lossEventCountLabel = new JLabel();
        lossEventCountComboBox = new JComboBox();
        lossEventCountTextField = new JTextField();
        jitterMeanOuterPanel = new JPanel();
        jitterMeanCheckBox = new JCheckBox();
        jitterMeanPanel = new JPanel();
        jitterMeanTextEntryPanel = new JPanel();
        jitterMeanLabel = new JLabel();
        jitterMeanComboBox = new JComboBox();
        jitterMeanTextField = new JTextField();
        jitterMeanUnitsLabel = new JLabel();
        jitterMaxOuterPanel = new JPanel();
        jitterMaxCheckBox = new JCheckBox();
        jitterMaxPanel = new JPanel();
        jitterMaxTextEntryPanel = new JPanel();
        jitterMaxLabel = new JLabel();
        jitterMaxComboBox = new JComboBox();
        jitterMaxTextField = new JTextField();
        jitterMaxUnitsLabel = new JLabel();
        jitterMinOuterPanel = new JPanel();
        jitterMinCheckBox = new JCheckBox();
        jitterMinPanel = new JPanel();
        jitterMinTextEntryPanel = new JPanel();
        jitterMinLabel = new JLabel();
        jitterMinComboBox = new JComboBox();
        jitterMinTextField = new JTextField();
        jitterMinUnitsLabel = new JLabel();
        rttOuterPanel = new JPanel();
        rttCheckBox = new JCheckBox();
        rttPanel = new JPanel();
        rttTextEntryPanel = new JPanel();
        rttLabel = new JLabel();
        rttComboBox = new JComboBox();
        rttTextField = new JTextField();
        rttUnitsLabel = new JLabel();
        meanMediaBitRateOuterPanel = new JPanel();
        meanMediaBitRateCheckBox = new JCheckBox();
        meanMediaBitRatePanel = new JPanel();
        meanMediaBitRateTextEntryPanel = new JPanel();
        meanMediaBitRateLabel = new JLabel();
        meanMediaBitRateComboBox = new JComboBox();
        meanMediaBitRateTextField = new JTextField();
        meanMediaBitRateUnitsLabel = new JLabel();

        bottomButtonPanel = new JPanel();
        helpButton = new JButton();
        dialogButtonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        applyButton = new JButton();

        // Closing the dialog releases it rather than hiding it, so a closed instance should not be
        // shown again.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Two rows: the editor area in row 0 and the Help/OK/Cancel/Apply bar in row 1.
        getContentPane().setLayout(new GridBagLayout());

        topPanel.setLayout(new GridBagLayout());

        leftPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 4, 8));
        leftPanel.setLayout(new GridBagLayout());

        topButtonToolbarPanel.setLayout(new GridBagLayout());

        // A non-floatable toolbar cannot be dragged out of the dialog.
        jToolBar1.setFloatable(false);
        // Rollover draws button borders only while the pointer is over them.
        jToolBar1.setRollover(true);

        // Icon paths are absolute classpath paths starting with "/" and are resolved by
        // SDFIconsFactory.
        createFilterButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_add.png")); // NOI18N
        createFilterButton.setText("Create Filter");
        createFilterButton.setToolTipText("Create New Filter");
        // Non-focusable toolbar buttons leave keyboard focus where it was, such as in a text field
        // being edited, when clicked.
        createFilterButton.setFocusable(false);
        createFilterButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(createFilterButton);

        copyFilterButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_copy.png")); // NOI18N
        copyFilterButton.setText("Copy");
        copyFilterButton.setToolTipText("Copy Filter");
        copyFilterButton.setFocusable(false);
        copyFilterButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(copyFilterButton);

        deleteFilterButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_delete.png")); // NOI18N
        deleteFilterButton.setText("Delete");
        deleteFilterButton.setToolTipText("Delete Filter");
        deleteFilterButton.setFocusable(false);
        deleteFilterButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(deleteFilterButton);

        renameFilterButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_rename.png")); // NOI18N
        renameFilterButton.setText("Rename");
        renameFilterButton.setToolTipText("Rename Filter");
        renameFilterButton.setFocusable(false);
        renameFilterButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar1.add(renameFilterButton);

        // With a default GridBagConstraints and no weight, the toolbar keeps its preferred size,
        // centred in its cell.
        topButtonToolbarPanel.add(jToolBar1, new GridBagConstraints());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        // The toolbar row is anchored WEST with weightx 1, so its buttons stay at the left edge as
        // the left panel widens.
        leftPanel.add(topButtonToolbarPanel, gridBagConstraints);

        filterSelectionPanel.setLayout(new GridBagLayout());

        // Style value 1 is Font.BOLD and 11 is the point size. If the Tahoma family is not
        // installed, Java falls back to a default logical font.
        filterLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        filterLabel.setText("Filter:");
        filterLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 4);
        filterSelectionPanel.add(filterLabel, gridBagConstraints);

        // The model holds one fixed entry. Its text matches the root of the sample tree built
        // below.
        displayFilterComboBox.setModel(new DefaultComboBoxModel(new String[] {"Video Conf From Mkt Dept"}));
        // Passing null clears any explicit size, so the UI delegate computes the size from the
        // model's contents.
        displayFilterComboBox.setMinimumSize(null);
        displayFilterComboBox.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        filterSelectionPanel.add(displayFilterComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        // Row 1 of the left panel sits under the toolbar. Fill and weight let the filter combo box
        // stretch to the panel's width.
        leftPanel.add(filterSelectionPanel, gridBagConstraints);

        filterEntriesPanel.setLayout(new GridBagLayout());

        // The empty border adds 4 pixels above and 2 below the title block, with no side padding.
        filterEntriesTitlePanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        filterEntriesTitlePanel.setLayout(new GridBagLayout());

        filterEntriesLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        filterEntriesLabel.setText("Filter Entries");
        filterEntriesLabel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        filterEntriesTitlePanel.add(filterEntriesLabel, gridBagConstraints);

        filterEntriesButtonPanel.setLayout(new GridBagLayout());

        jToolBar4.setFloatable(false);
        jToolBar4.setRollover(true);

        addEntryButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry_add.png")); // NOI18N
        addEntryButton.setText("Add Entry");
        addEntryButton.setToolTipText("Add Filter Entry");
        addEntryButton.setFocusable(false);
        addEntryButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar4.add(addEntryButton);

        addOtherFilterButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry_addfilter.png")); // NOI18N
        addOtherFilterButton.setText("Add Other Filter");
        addOtherFilterButton.setToolTipText("Add Other Filter As Entry");
        addOtherFilterButton.setFocusable(false);
        addOtherFilterButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar4.add(addOtherFilterButton);

        deleteEntryButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_entry_delete.png")); // NOI18N
        deleteEntryButton.setText("Delete Entry");
        deleteEntryButton.setToolTipText("Delete Entry");
        deleteEntryButton.setFocusable(false);
        deleteEntryButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar4.add(deleteEntryButton);

        moveEntryUpButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_moveUp.png")); // NOI18N
        moveEntryUpButton.setToolTipText("Move Entry Up");
        moveEntryUpButton.setFocusable(false);
        moveEntryUpButton.setHorizontalTextPosition(SwingConstants.CENTER);
        moveEntryUpButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jToolBar4.add(moveEntryUpButton);

        moveEntryDownButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_moveDown.png")); // NOI18N
        moveEntryDownButton.setToolTipText("Move Entry Down");
        moveEntryDownButton.setFocusable(false);
        jToolBar4.add(moveEntryDownButton);

        filterEntriesButtonPanel.add(jToolBar4, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The entry toolbar goes in row 1 under the "Filter Entries" label, anchored left.
        filterEntriesTitlePanel.add(filterEntriesButtonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        filterEntriesPanel.add(filterEntriesTitlePanel, gridBagConstraints);

        // The background is copied from the combo box once, here, so the tree matches that colour
        // at build time only.
        filterEntriesTree.setBackground(displayFilterComboBox.getBackground());
        filterEntriesTree.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // A fixed sample tree: one filter root, a Show entry, and a Hide group holding two device
        // groups of interface entries. Each DefaultMutableTreeNode is reused as a cursor and
        // reassigned before each new child.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("Video Conf From Mkt Dept");
        DefaultMutableTreeNode treeNode2 = new DefaultMutableTreeNode("Show (Prot/App=h323) AND (IP Src=10.10.0.5 Dst=192.168.0.0/24)");
        treeNode1.add(treeNode2);
        treeNode2 = new DefaultMutableTreeNode("Hide Remote Router Flows");
        DefaultMutableTreeNode treeNode3 = new DefaultMutableTreeNode("Hide m2c2-871");
        DefaultMutableTreeNode treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=m2c2-871 | FE4)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface FlowsIn and Out=m2c2-871 | Null0)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=m2c2-871 | VL1)");
        treeNode3.add(treeNode4);
        treeNode2.add(treeNode3);
        treeNode3 = new DefaultMutableTreeNode("Hide 1841-11");
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=1841-11 | FE0.200)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=1841-11 | Null0)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=1841-11 | VL100)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=1841-11 | VL300)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=1841-11 | VL301)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=1841-11 | VL302)");
        treeNode3.add(treeNode4);
        treeNode4 = new DefaultMutableTreeNode("Hide (Interface Flows In and Out=1841-11 | VL303)");
        treeNode3.add(treeNode4);
        treeNode2.add(treeNode3);
        treeNode1.add(treeNode2);
        // The root node passed to DefaultTreeModel is the filter's name node, so it is shown as
        // the top row.
        filterEntriesTree.setModel(new DefaultTreeModel(treeNode1));
        // The tree's preferred viewport height is four rows. The scroll pane uses that as its
        // preferred height, and the weighted row may grow it further.
        filterEntriesTree.setVisibleRowCount(4);
        // The tree scrolls inside filterEntryTreeScrollPane. The scroll pane, not the tree, is
        // what gets added to the panel.
        filterEntryTreeScrollPane.setViewportView(filterEntriesTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        filterEntriesPanel.add(filterEntryTreeScrollPane, gridBagConstraints);

        // A read-only, non-focusable JTextArea with the panel's background and font acts as a
        // wrapping label. Line wrap with word wrap breaks the note between words.
        entriesNoteTextArea.setBackground(filterEntriesPanel.getBackground());
        // Twenty columns sets the preferred width. Without it the unwrapped sentence would ask for
        // its full one-line width and widen the left panel.
        entriesNoteTextArea.setColumns(20);
        entriesNoteTextArea.setEditable(false);
        entriesNoteTextArea.setFont(filterEntriesPanel.getFont());
        entriesNoteTextArea.setLineWrap(true);
        entriesNoteTextArea.setRows(1);
        entriesNoteTextArea.setText("Note: Other filters added as entries are not editable here, but can be edited by selecting them in the Filter"
                                                        +" drop-down box.");
        entriesNoteTextArea.setWrapStyleWord(true);
        entriesNoteTextArea.setAlignmentY(0.0F);
        entriesNoteTextArea.setAutoscrolls(false);
        entriesNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        entriesNoteTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // REMAINDER makes the note the last cell in its row. The panel has only one column, so
        // this spans the full width.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        filterEntriesPanel.add(entriesNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        // Row 2 carries the left panel's only vertical weight, so the entries tree area takes all
        // spare height.
        leftPanel.add(filterEntriesPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // Fill BOTH with both weights at 1 lets the left panel take all spare space in the top
        // panel.
        topPanel.add(leftPanel, gridBagConstraints);

        rightPanel.setLayout(new GridBagLayout());

        // This titled border has a real caption, unlike the one-space titles used for the match
        // sections.
        filterEntryDetailsPanel.setBorder(BorderFactory.createTitledBorder(null,
                "Filter Entry Details", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N

        filterEntryDetailsPanel.setLayout(new GridBagLayout());

        filterEntryActionPanel.setLayout(new GridBagLayout());

        // Caption rendered as a read-only text area in the bold label font. Its background matches
        // the details panel so it reads as plain text.
        filterEntryActionTextArea.setBackground(filterEntryDetailsPanel.getBackground());
        filterEntryActionTextArea.setEditable(false);
        filterEntryActionTextArea.setFont(filterLabel.getFont());
        filterEntryActionTextArea.setRows(1);
        filterEntryActionTextArea.setText("Filter Entry Action:");
        filterEntryActionTextArea.setAlignmentY(0.0F);
        filterEntryActionTextArea.setAutoscrolls(false);
        filterEntryActionTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        // Same one-time copy of the details panel's enabled flag as the other controls in this
        // panel. Each control keeps its own flag from this point on.
        filterEntryActionTextArea.setEnabled(filterEntryDetailsPanel.isEnabled());
        filterEntryActionTextArea.setFocusable(false);
        filterEntryActionTextArea.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        // The 24-pixel left inset indents the action row inside the details border. The IP type
        // and colour rows use the same indent.
        gridBagConstraints.insets = new Insets(0, 24, 0, 4);
        filterEntryActionPanel.add(filterEntryActionTextArea, gridBagConstraints);

        filterActionButtonGroup.add(showRadioButton);
        // Show is the initial action. Sharing filterActionButtonGroup with Hide means only one of
        // the two can be selected.
        showRadioButton.setSelected(true);
        showRadioButton.setText("Show");
        showRadioButton.setEnabled(filterEntryDetailsPanel.isEnabled());
        showRadioButton.setVerticalAlignment(SwingConstants.TOP);
        // Default constraints place the button in the next RELATIVE column, column 1.
        filterEntryActionPanel.add(showRadioButton, new GridBagConstraints());

        orTextArea.setBackground(filterEntryDetailsPanel.getBackground());
        orTextArea.setEditable(false);
        orTextArea.setFont(filterEntryDetailsPanel.getFont());
        orTextArea.setRows(1);
        orTextArea.setText("or");
        orTextArea.setAlignmentY(0.0F);
        orTextArea.setAutoscrolls(false);
        orTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        orTextArea.setEnabled(filterEntryDetailsPanel.isEnabled());
        orTextArea.setFocusable(false);
        orTextArea.setMargin(new Insets(0, 0, 0, 0));
        // The "or" text falls into RELATIVE column 2, between Show and Hide.
        filterEntryActionPanel.add(orTextArea, new GridBagConstraints());

        filterActionButtonGroup.add(hideRadioButton);
        hideRadioButton.setText("Hide");
        hideRadioButton.setEnabled(filterEntryDetailsPanel.isEnabled());
        hideRadioButton.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        // Show and "or" use RELATIVE positions and fill columns 1 and 2 after the caption at
        // column 0. Hide is pinned to column 3 and "the following" to column 4. Adding another
        // control before Hide without a grid position would collide with column 3.
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        filterEntryActionPanel.add(hideRadioButton, gridBagConstraints);

        theFollowingTextArea.setBackground(filterEntryDetailsPanel.getBackground());
        theFollowingTextArea.setEditable(false);
        theFollowingTextArea.setFont(filterEntryDetailsPanel.getFont());
        theFollowingTextArea.setRows(1);
        theFollowingTextArea.setText("the following");
        theFollowingTextArea.setAlignmentY(0.0F);
        theFollowingTextArea.setAutoscrolls(false);
        theFollowingTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        theFollowingTextArea.setEnabled(filterEntryDetailsPanel.isEnabled());
        theFollowingTextArea.setFocusable(false);
        theFollowingTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        filterEntryActionPanel.add(theFollowingTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 24);
        // Added with RELATIVE position, so it lands right after "the following", in column 5. With
        // weightx 1 it is the only column that grows, which keeps the action controls packed at
        // the left. The 24-pixel right inset mirrors the 24-pixel left inset on the caption.
        filterEntryActionPanel.add(filterEntryActionSpacerPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        // The action row has horizontal weight only, so it never takes vertical space from the
        // tabbed pane.
        filterEntryDetailsPanel.add(filterEntryActionPanel, gridBagConstraints);

        ipTypePanel.setLayout(new GridBagLayout());

        ipTypeActionTextArea.setBackground(filterEntryDetailsPanel.getBackground());
        ipTypeActionTextArea.setEditable(false);
        ipTypeActionTextArea.setFont(filterLabel.getFont());
        ipTypeActionTextArea.setRows(1);
        ipTypeActionTextArea.setText("IP Type:");
        ipTypeActionTextArea.setAlignmentY(0.0F);
        ipTypeActionTextArea.setAutoscrolls(false);
        ipTypeActionTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        ipTypeActionTextArea.setEnabled(filterEntryDetailsPanel.isEnabled());
        ipTypeActionTextArea.setFocusable(false);
        ipTypeActionTextArea.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 24, 0, 4);
        ipTypePanel.add(ipTypeActionTextArea, gridBagConstraints);

        ipTypeButtonGroup.add(ipv4OnlyRadioButton);
        // IPv4 Only starts selected. The three IP type buttons share ipTypeButtonGroup, so one is
        // on at a time.
        ipv4OnlyRadioButton.setSelected(true);
        ipv4OnlyRadioButton.setText("IPv4 Only");
        ipTypePanel.add(ipv4OnlyRadioButton, new GridBagConstraints());

        ipTypeButtonGroup.add(ipv6OnlyRadioButton);
        ipv6OnlyRadioButton.setText("IPv6 Only");
        ipTypePanel.add(ipv6OnlyRadioButton, new GridBagConstraints());

        ipTypeButtonGroup.add(ipv4v6RadioButton);
        ipv4v6RadioButton.setText("Both IPv4 & IPv6");
        ipTypePanel.add(ipv4v6RadioButton, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 24);
        // Same spacer pattern: column 4 after the caption and three radio buttons, taking all
        // spare width.
        ipTypePanel.add(ipTypeSpacerPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        // Rows 0 to 2 of the details panel hold the action, IP type and colour rows. Row 3 is the
        // tabbed pane.
        filterEntryDetailsPanel.add(ipTypePanel, gridBagConstraints);


        colorMappingPanel.setLayout(new GridBagLayout());

        colorMappingTextArea.setBackground(filterEntryDetailsPanel.getBackground());
        colorMappingTextArea.setEditable(false);
        colorMappingTextArea.setFont(filterLabel.getFont());
        colorMappingTextArea.setRows(1);
        colorMappingTextArea.setText("Color Mapping Label & Color:");
        colorMappingTextArea.setAlignmentY(0.0F);
        colorMappingTextArea.setAutoscrolls(false);
        colorMappingTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        colorMappingTextArea.setEnabled(filterEntryDetailsPanel.isEnabled());
        colorMappingTextArea.setFocusable(false);
        colorMappingTextArea.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 24, 0, 4);
        colorMappingPanel.add(colorMappingTextArea, gridBagConstraints);

        // Editable, so the selected value may be free text typed by the user rather than one of
        // the model's entries.
        colorMappingComboBox.setEditable(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The combo box and the spacer both have weightx 1, so spare width is split evenly. With
        // 200 spare pixels, each gets 100.
        colorMappingPanel.add(colorMappingComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 24);
        colorMappingPanel.add(colorMappingSpacerPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        // A 4-pixel bottom inset separates the colour row from the tabs below.
        filterEntryDetailsPanel.add(colorMappingPanel, gridBagConstraints);


        /*
         * Top-Level Match Type tab panel configuration
         */
        /*
         * Basic tab
         */
        //Outer Wrapper
        basicTabScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The vertical bar is always shown, so the view width does not jump when content starts to
        // need scrolling. Horizontal scrolling is never offered, so the view must fit the pane's
        // width.
        basicTabScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        //Panel Container
        basicFiltersPanel.setLayout(new GridBagLayout());

        // Basic - Protocol/Port panel configurations
        protocolPortsOuterPanel.setLayout(new GridBagLayout());

        // Bold section heading on the check box itself. It doubles as the overlaid title of the
        // bordered panel.
        protocolPortsCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        protocolPortsCheckBox.setSelected(true);
        protocolPortsCheckBox.setText("Match Protocol/Ports");
        // Reads the details panel's enabled flag once, during construction. Swing does not pass
        // setEnabled from a container to its children, so disabling filterEntryDetailsPanel later
        // will not disable this box on its own.
        protocolPortsCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        protocolPortsCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        // Added first with the default RELATIVE grid position, so the check box lands in cell
        // (0,0), the same cell the titled panel below is placed in. The two overlap: the box sits
        // on the panel's top border line and, being added first, is painted above the panel. Every
        // "Match ..." section in all three tabs uses this layout.
        protocolPortsOuterPanel.add(protocolPortsCheckBox, gridBagConstraints);

        // A one-space title is not empty, so the border reserves a title-height strip along its
        // top edge. The overlaid check box sits in that strip instead of covering the panel's
        // contents. Replacing the title with a real caption would draw that text under the check
        // box.
        protocolPortsPanel.setBorder(BorderFactory.createTitledBorder(
                null, " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.TOP, new Font("Tahoma", 1, 11))); // NOI18N
        // Enabled state is copied from the check box once, here. Nothing in this method updates it
        // when the box is toggled later, so any later sync must set this panel and each control
        // inside it.
        protocolPortsPanel.setEnabled(protocolPortsCheckBox.isSelected());
        protocolPortsPanel.setLayout(new GridBagLayout());

        jPanel15.setAlignmentY(0.0F);
        jPanel15.setLayout(new GridBagLayout());

        jPanel24.setAlignmentY(0.0F);
        jPanel24.setLayout(new GridBagLayout());

        protocolPortsNoteTextArea.setBackground(protocolPortsPanel.getBackground());
        protocolPortsNoteTextArea.setColumns(20);
        protocolPortsNoteTextArea.setEditable(false);
        protocolPortsNoteTextArea.setFont(protocolPortsPanel.getFont());
        protocolPortsNoteTextArea.setLineWrap(true);
        protocolPortsNoteTextArea.setRows(1);
        protocolPortsNoteTextArea.setText("Select from a pre-defined list of protocols/applications or create new definitions");
        protocolPortsNoteTextArea.setWrapStyleWord(true);
        protocolPortsNoteTextArea.setAlignmentY(0.0F);
        protocolPortsNoteTextArea.setAutoscrolls(false);
        protocolPortsNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        protocolPortsNoteTextArea.setEnabled(protocolPortsCheckBox.isSelected());
        protocolPortsNoteTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        jPanel24.add(protocolPortsNoteTextArea, gridBagConstraints);

        jPanel25.setLayout(new GridBagLayout());

        // A fixed model of one protocol name plus a one-space entry.
        protocolAppComboBox.setModel(new DefaultComboBoxModel(new String[] { "h323", " " }));
        protocolAppComboBox.setAlignmentY(0.0F);
        protocolAppComboBox.setEnabled(protocolPortsCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 6);
        // The combo box takes all spare width in jPanel25. The toolbar lands in the next RELATIVE
        // column at its preferred width.
        jPanel25.add(protocolAppComboBox, gridBagConstraints);

        jToolBar3.setFloatable(false);
        jToolBar3.setRollover(true);

        protocolAppCreateButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_add.png")); // NOI18N
        protocolAppCreateButton.setText("Create");
        protocolAppCreateButton.setToolTipText("Create New");
        protocolAppCreateButton.setEnabled(protocolPortsCheckBox.isSelected());
        protocolAppCreateButton.setFocusable(false);
        protocolAppCreateButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar3.add(protocolAppCreateButton);

        protocolAppEditButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_edit.png")); // NOI18N
        protocolAppEditButton.setText("Edit");
        protocolAppEditButton.setToolTipText("Edit");
        protocolAppEditButton.setEnabled(protocolPortsCheckBox.isSelected());
        protocolAppEditButton.setFocusable(false);
        protocolAppEditButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar3.add(protocolAppEditButton);

        protocolAppCopyButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_copy.png")); // NOI18N
        protocolAppCopyButton.setText("Copy");
        protocolAppCopyButton.setToolTipText("Copy");
        protocolAppCopyButton.setEnabled(protocolPortsCheckBox.isSelected());
        protocolAppCopyButton.setFocusable(false);
        protocolAppCopyButton.setMargin(new Insets(2, 2, 2, 2));
        jToolBar3.add(protocolAppCopyButton);

        // The Create, Edit and Copy buttons share a non-floatable rollover toolbar to the right of
        // the combo box.
        jPanel25.add(jToolBar3, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        // The selector row sits in row 1 under the note, anchored to the bottom of its cell.
        jPanel24.add(jPanel25, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        jPanel15.add(jPanel24, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 6, 0, 6);
        protocolPortsPanel.add(jPanel15, gridBagConstraints);

        // A 4-pixel top gap separates the tree from the selector row above it.
        protocolAppTreePanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        protocolAppTreePanel.setLayout(new GridBagLayout());

        protocolAppTree.setBackground(protocolPortsPanel.getBackground());
        protocolAppTree.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        treeNode1 = new DefaultMutableTreeNode("h323");
        treeNode2 = new DefaultMutableTreeNode("TCP Src or Dst 1300 1718 1719 1720 11000-11999");
        treeNode1.add(treeNode2);
        treeNode2 = new DefaultMutableTreeNode("UDP Src or Dst 1300 1718 1719 1720 11720");
        treeNode1.add(treeNode2);
        // Sample definition tree: the protocol as root, with one TCP and one UDP port line as
        // children.
        protocolAppTree.setModel(new DefaultTreeModel(treeNode1));
        protocolAppTree.setEnabled(protocolPortsCheckBox.isSelected());
        // Passing null clears any explicit size, so the tree's size follows its rows and the
        // visible row count.
        protocolAppTree.setPreferredSize(null);
        // Six rows set the preferred viewport height of the definition tree.
        protocolAppTree.setVisibleRowCount(6);
        protocolAppTreeScrollPane.setViewportView(protocolAppTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        protocolAppTreePanel.add(protocolAppTreeScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 6, 6);
        // Row 1 with both weights at 1, so the definition tree takes all spare height inside the
        // protocol section.
        protocolPortsPanel.add(protocolAppTreePanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // This is the only weighted row inside protocolPortsOuterPanel, so it takes all of that
        // panel's spare height. The value 5 matters only relative to the sibling rows in
        // basicFiltersPanel.
        gridBagConstraints.weighty = 5.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        protocolPortsOuterPanel.add(protocolPortsPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // This is the only basic-tab row with weighty 5; the IP, DSCP and interface rows have 1
        // each. Spare height is therefore shared 5:1:1:1. With 80 spare pixels, the protocol
        // section gets 50 and each other row gets 10.
        gridBagConstraints.weighty = 5.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        basicFiltersPanel.add(protocolPortsOuterPanel, gridBagConstraints);

        // Basic - IP, Range, Subnet panel configurations
        ipOuterPanel.setLayout(new GridBagLayout());

        // Bold, like the other section check boxes; it serves as the section's overlaid title.
        ipCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        ipCheckBox.setSelected(true);
        ipCheckBox.setText("Match IP, Range, Subnet");
        ipCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        ipCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        // Same overlay as the protocol section: RELATIVE placement puts the check box in cell
        // (0,0) over the bordered panel.
        ipOuterPanel.add(ipCheckBox, gridBagConstraints);

        // The one-space title reserves the strip the check box covers.
        ipPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        ipPanel.setAlignmentY(0.0F);
        ipPanel.setEnabled(ipCheckBox.isSelected());
        ipPanel.setLayout(new GridBagLayout());

        jPanel16.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        jPanel16.setAlignmentY(0.0F);
        jPanel16.setLayout(new GridBagLayout());

        ipEndPointComboBox.setModel(new DefaultComboBoxModel(new String[] { "Source or Destination", "Source Only", "Destination Only", "Source and Destination" }));
        ipEndPointComboBox.setAlignmentY(0.0F);
        ipEndPointComboBox.setEnabled(ipCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The end point box spans three columns: captions, fields and the "..." look-up buttons.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 6, 0);
        jPanel16.add(ipEndPointComboBox, gridBagConstraints);

        ipSourceTextArea.setBackground(ipPanel.getBackground());
        ipSourceTextArea.setEditable(false);
        ipSourceTextArea.setFont(ipPanel.getFont());
        ipSourceTextArea.setRows(1);
        ipSourceTextArea.setText("Source:");
        ipSourceTextArea.setAlignmentY(0.0F);
        ipSourceTextArea.setAutoscrolls(false);
        ipSourceTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        ipSourceTextArea.setEnabled(ipCheckBox.isSelected());
        ipSourceTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // EAST anchoring right-aligns the captions against their fields in column 1.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        jPanel16.add(ipSourceTextArea, gridBagConstraints);

        ipSourceTextField.setColumns(10);
        ipSourceTextField.setText("10.10.0.5");
        ipSourceTextField.setAlignmentY(0.0F);
        ipSourceTextField.setEnabled(ipCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // Only the field column has weight in this grid, so the fields take all spare width.
        // Captions and buttons keep their preferred widths.
        jPanel16.add(ipSourceTextField, gridBagConstraints);

        sourceDomainLookUpButton.setText("...");
        sourceDomainLookUpButton.setToolTipText("Domain Name Look Up Tool");
        sourceDomainLookUpButton.setMargin(new Insets(2, 4, 2, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        // The look-up button is anchored to the top of its cell, level with the field's top edge.
        jPanel16.add(sourceDomainLookUpButton, gridBagConstraints);

        ipDestTextArea.setBackground(ipPanel.getBackground());
        ipDestTextArea.setEditable(false);
        ipDestTextArea.setFont(ipPanel.getFont());
        ipDestTextArea.setRows(1);
        ipDestTextArea.setText("Destination:");
        ipDestTextArea.setAlignmentY(0.0F);
        ipDestTextArea.setAutoscrolls(false);
        ipDestTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        ipDestTextArea.setEnabled(ipCheckBox.isSelected());
        ipDestTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        jPanel16.add(ipDestTextArea, gridBagConstraints);

        ipDestTextField.setColumns(10);
        ipDestTextField.setText("192.168.0.0/24");
        ipDestTextField.setAlignmentY(0.0F);
        ipDestTextField.setEnabled(ipCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        jPanel16.add(ipDestTextField, gridBagConstraints);

        ipNoteTextArea.setBackground(ipPanel.getBackground());
        ipNoteTextArea.setColumns(20);
        ipNoteTextArea.setEditable(false);
        ipNoteTextArea.setFont(ipPanel.getFont());
        ipNoteTextArea.setLineWrap(true);
        ipNoteTextArea.setRows(1);
        // Example text for the accepted formats. Values are separated by spaces; the forms are a
        // single address, a subnet with prefix length, and a dash range.
        ipNoteTextArea.setText(
                "Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
        ipNoteTextArea.setWrapStyleWord(true);
        ipNoteTextArea.setAlignmentY(0.0F);
        ipNoteTextArea.setAutoscrolls(false);
        ipNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        ipNoteTextArea.setEnabled(ipCheckBox.isSelected());
        ipNoteTextArea.setFocusable(false);
        ipNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        // The note spans all three columns under the two entry rows.
        jPanel16.add(ipNoteTextArea, gridBagConstraints);

        destDomainLookUpButton.setText("...");
        destDomainLookUpButton.setToolTipText("Domain Name Look Up Tool");
        destDomainLookUpButton.setMargin(new Insets(2, 4, 2, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(4, 4, 0, 0);
        // Added after the note but pinned to column 2 of row 2, so it sits beside the destination
        // field regardless of add order.
        jPanel16.add(destDomainLookUpButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 4, 6);
        ipPanel.add(jPanel16, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // The bordered panel is in cell (0,0), the same cell as the check box added earlier.
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        ipOuterPanel.add(ipPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Fill is HORIZONTAL with a SOUTH anchor. When the row receives extra height, the section
        // keeps its preferred height and sits at the bottom of its cell, leaving the gap above it.
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        basicFiltersPanel.add(ipOuterPanel, gridBagConstraints);


        // Basic - DSCP panel configurations
        dscpOuterPanel.setLayout(new GridBagLayout());

        dscpCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        dscpCheckBox.setSelected(true);
        dscpCheckBox.setText("Match DSCP");
        dscpCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        dscpCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        dscpOuterPanel.add(dscpCheckBox, gridBagConstraints);

        dscpPanel.setBorder(BorderFactory.createTitledBorder(" "));
        dscpPanel.setAlignmentY(0.0F);
        dscpPanel.setEnabled(dscpCheckBox.isSelected());
        dscpPanel.setLayout(new GridBagLayout());

        // Fixed sample entries for the DSCP choices.
        dscpComboBox.setModel(new DefaultComboBoxModel(new String[] { "0 (BE)", "Item 2", "Item 3", "Item 4" }));
        dscpComboBox.setAlignmentY(0.0F);
        dscpComboBox.setEnabled(dscpCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        dscpPanel.add(dscpComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        dscpOuterPanel.add(dscpPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // Row 2 of basicFiltersPanel, between the IP section in row 1 and the interface section in
        // row 3.
        basicFiltersPanel.add(dscpOuterPanel, gridBagConstraints);

        // Basic - Interface panel configurations
        interfaceOuterPanel.setLayout(new GridBagLayout());

        interfaceCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        interfaceCheckBox.setSelected(true);
        interfaceCheckBox.setText("Match Device Interface");
        interfaceCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        interfaceCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        interfaceOuterPanel.add(interfaceCheckBox, gridBagConstraints);

        interfacePanel.setBorder(BorderFactory.createTitledBorder(" "));
        interfacePanel.setEnabled(interfaceCheckBox.isSelected());
        interfacePanel.setLayout(new GridBagLayout());

        interfaceNoteTextArea.setBackground(interfacePanel.getBackground());
        interfaceNoteTextArea.setColumns(20);
        interfaceNoteTextArea.setEditable(false);
        interfaceNoteTextArea.setFont(interfacePanel.getFont());
        interfaceNoteTextArea.setLineWrap(true);
        interfaceNoteTextArea.setRows(1);
        interfaceNoteTextArea.setText("Match flows traversing through a particular device's interface");
        interfaceNoteTextArea.setWrapStyleWord(true);
        interfaceNoteTextArea.setAlignmentY(0.0F);
        interfaceNoteTextArea.setAutoscrolls(false);
        interfaceNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        interfaceNoteTextArea.setEnabled(interfaceCheckBox.isSelected());
        interfaceNoteTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        interfacePanel.add(interfaceNoteTextArea, gridBagConstraints);

        // Fixed sample device entries.
        interfaceDeviceComboBox.setModel(new DefaultComboBoxModel(new String[] { "Router", "Item 2", "Item 3", "Item 4" }));
        interfaceDeviceComboBox.setEnabled(interfaceCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 4);
        // Device and interface boxes each have weightx 1, so they share spare width evenly. The
        // 4-pixel inner insets meet in a 8-pixel gap.
        interfacePanel.add(interfaceDeviceComboBox, gridBagConstraints);

        interfaceInterfaceComboBox.setModel(new DefaultComboBoxModel(new String[] { "Interface", "Item 2", "Item 3", "Item 4" }));
        interfaceInterfaceComboBox.setEnabled(interfaceCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 4, 6, 6);
        // Column 1 of row 1, right of the device box.
        interfacePanel.add(interfaceInterfaceComboBox, gridBagConstraints);

        jPanel9.setLayout(new GridBagLayout());

        interfaceButtonGroup.add(interfaceInputRadioButton);
        interfaceInputRadioButton.setText("Input");
        interfaceInputRadioButton.setEnabled(interfaceCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        // Column 1 of the direction row. Input or Output takes column 0.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel9.add(interfaceInputRadioButton, gridBagConstraints);

        interfaceButtonGroup.add(interfaceOutputRadioButton);
        interfaceOutputRadioButton.setText("Output");
        interfaceOutputRadioButton.setEnabled(interfaceCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Only Output carries weight in this row, so its column takes all spare width and the
        // three buttons stay together at the left.
        gridBagConstraints.weightx = 1.0;
        jPanel9.add(interfaceOutputRadioButton, gridBagConstraints);

        interfaceButtonGroup.add(interfaceInOrOutRadioButton);
        // This is the initial choice in interfaceButtonGroup. Selecting either other direction
        // clears it.
        interfaceInOrOutRadioButton.setSelected(true);
        interfaceInOrOutRadioButton.setText("Input or Output");
        interfaceInOrOutRadioButton.setEnabled(interfaceCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        // Input or Output is added last but placed in column 0. The visual order is therefore
        // Input or Output, Input, Output, independent of add order.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel9.add(interfaceInOrOutRadioButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 6, 6);
        interfacePanel.add(jPanel9, gridBagConstraints);

        interfaceNote2TextArea.setBackground(interfacePanel.getBackground());
        interfaceNote2TextArea.setColumns(20);
        interfaceNote2TextArea.setEditable(false);
        interfaceNote2TextArea.setFont(interfacePanel.getFont());
        interfaceNote2TextArea.setLineWrap(true);
        interfaceNote2TextArea.setRows(1);
        // The "(*)" marker in the note refers to entries shown in the device and interface boxes.
        interfaceNote2TextArea.setText("Note: Items marked with a (*) are non-historical");
        interfaceNote2TextArea.setWrapStyleWord(true);
        interfaceNote2TextArea.setAlignmentY(0.0F);
        interfaceNote2TextArea.setAutoscrolls(false);
        interfaceNote2TextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        interfaceNote2TextArea.setEnabled(interfaceCheckBox.isSelected());
        interfaceNote2TextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 6, 6);
        interfacePanel.add(interfaceNote2TextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        interfaceOuterPanel.add(interfacePanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        basicFiltersPanel.add(interfaceOuterPanel, gridBagConstraints);

        // The panel is the scroll pane's view. Its preferred size drives the scroll extent.
        basicTabScrollPane.setViewportView(basicFiltersPanel);
        //Leave room for the scrollbar
        Dimension basicPanelSize = basicFiltersPanel.getPreferredSize();
        // Preferred size must be read only after every section has been added to
        // basicFiltersPanel; moved earlier, it would describe a partial panel. Because horizontal
        // scrolling is NEVER and the vertical bar is ALWAYS shown, the bar takes width from the
        // view. The extra 30 pixels on the minimum leave room for it. Example: a 420 x 700
        // preferred size gives a 450 x 700 minimum. The height is kept unchanged.
        basicPanelSize.setSize(basicPanelSize.getWidth()+30, basicPanelSize.getHeight());
        // GridBagLayout falls back to minimum sizes when the dialog is too small for preferred
        // ones. This minimum is the smallest the Basic tab will be laid out.
        basicTabScrollPane.setMinimumSize(basicPanelSize);
        // Each scroll-arrow click, and each mouse-wheel step, moves by a multiple of 15 pixels
        // rather than the default single pixel.
        basicTabScrollPane.getVerticalScrollBar().setUnitIncrement(15);

        // The scroll pane, not the panel, becomes the tab content, so each tab scrolls on its own.
        tabbedPane.addTab("Basic", basicTabScrollPane);

        /*
         * Advanced tab
         */
        //Outer Wrapper
        advancedTabScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Same scroll-bar policy as the Basic tab: vertical always, horizontal never.
        advancedTabScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        //Panel Container
        advancedFiltersPanel.setLayout(new GridBagLayout());

        //Advanced - Match Flow Size
        flowSizeOuterPanel.setLayout(new GridBagLayout());

        flowSizeCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        flowSizeCheckBox.setText("Match Flow Size");
        flowSizeCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        flowSizeCheckBox.setMargin(new Insets(0, 0, 0, 0));

        // Same overlaid check box pattern as the Basic sections.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        flowSizeOuterPanel.add(flowSizeCheckBox, gridBagConstraints);

        flowSizePanel.setBorder(BorderFactory.createTitledBorder(" "));
        flowSizePanel.setAlignmentY(0.0F);
        flowSizePanel.setEnabled(flowSizeCheckBox.isSelected());
        flowSizePanel.setLayout(new GridBagLayout());

        jPanel29.setLayout(new GridBagLayout());

        // Chooses between "Rate" and "Bytes" for the range entered beside it.
        flowSizeRateByteComboBox.setModel(new DefaultComboBoxModel(new String[] { "Rate", "Bytes" }));
        flowSizeRateByteComboBox.setEnabled(flowSizeCheckBox.isSelected());
        // gridy is 0 and gridx is RELATIVE, so the three parts of jPanel29 fill columns 0 and 1 in
        // add order. jPanel18 is pinned to column 2.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        jPanel29.add(flowSizeRateByteComboBox, gridBagConstraints);

        jPanel11.setLayout(new GridBagLayout());

        // Seven columns sets the preferred width of the minimum field. Both range fields have
        // weightx 1, so they share spare width evenly.
        flowSizeMinTextField.setColumns(7);
        flowSizeMinTextField.setText("0");
        flowSizeMinTextField.setEnabled(flowSizeCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jPanel11.add(flowSizeMinTextField, gridBagConstraints);

        dashTextArea.setBackground(flowSizePanel.getBackground());
        dashTextArea.setEditable(false);
        dashTextArea.setFont(flowSizePanel.getFont());
        dashTextArea.setRows(1);
        dashTextArea.setText(" -");
        dashTextArea.setAlignmentY(0.0F);
        dashTextArea.setAutoscrolls(false);
        dashTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        dashTextArea.setEnabled(flowSizeCheckBox.isSelected());
        dashTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        jPanel11.add(dashTextArea, gridBagConstraints);

        flowSizeMaxTextField.setColumns(7);
        flowSizeMaxTextField.setText("2147483");
        flowSizeMaxTextField.setEnabled(flowSizeCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        jPanel11.add(flowSizeMaxTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // This is the only weighted column in jPanel29, so it takes all spare width whatever its
        // value. The 0.5 matters only if another column gets a weight.
        gridBagConstraints.weightx = 0.5D;
        jPanel29.add(jPanel11, gridBagConstraints);

        jPanel18.setLayout(new GridBagLayout());

        flowSizeMaxButton.setText("Max");
        flowSizeMaxButton.setEnabled(flowSizeCheckBox.isSelected());
        flowSizeMaxButton.setMargin(new Insets(1, 5, 1, 5));
        // The Max button is in column 1 of jPanel18, right of the unit text.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        jPanel18.add(flowSizeMaxButton, gridBagConstraints);

        // CardLayout shows the first card added. With a single card named "card2", that card is
        // always the one visible. A second card would need show() with its name to switch.
        flowSizeUnitPanel.setLayout(new CardLayout());

        flowSizeUnitTextArea.setBackground(flowSizePanel.getBackground());
        flowSizeUnitTextArea.setEditable(false);
        flowSizeUnitTextArea.setFont(flowSizePanel.getFont());
        flowSizeUnitTextArea.setRows(1);
        flowSizeUnitTextArea.setText("Kbps1");
        flowSizeUnitTextArea.setAlignmentY(0.0F);
        flowSizeUnitTextArea.setAutoscrolls(false);
        flowSizeUnitTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        flowSizeUnitTextArea.setEnabled(flowSizeCheckBox.isSelected());
        flowSizeUnitTextArea.setMargin(new Insets(0, 0, 0, 0));
        // The single card's name is "card2". A show() call would have to use exactly this name.
        flowSizeUnitPanel.add(flowSizeUnitTextArea, "card2");

        gridBagConstraints = new GridBagConstraints();
        // The unit panel is in column 0 and the Max button in column 1 of jPanel18, so the unit
        // text sits left of the button.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel18.add(flowSizeUnitPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, making this the last cell in the
        // row.
        gridBagConstraints.gridwidth = 0;
        jPanel29.add(jPanel18, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        flowSizePanel.add(jPanel29, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        flowSizeOuterPanel.add(flowSizePanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        advancedFiltersPanel.add(flowSizeOuterPanel, gridBagConstraints);

        //Advanced - Match TCP Flags
        tcpFlagsOuterPanel.setLayout(new GridBagLayout());

        tcpFlagsCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        // This check box is never given an enabled state here, so it is always enabled. Its
        // unselected start leaves the flag row disabled.
        tcpFlagsCheckBox.setText("Match TCP Flags");

        // Same overlaid check box pattern as the other sections.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        tcpFlagsOuterPanel.add(tcpFlagsCheckBox, gridBagConstraints);

        tcpFlagsPanel.setBorder(BorderFactory.createTitledBorder(" "));
        tcpFlagsPanel.setLayout(new GridBagLayout());

        // A GridLayout with a fixed row count of 1 computes its columns from the number of
        // components. The eight flag boxes each get an equal share of the width. Example: 400
        // pixels gives 50 per flag. A ninth box would make nine columns.
        tcpFlagsCheckBoxesPanel.setLayout(new GridLayout(1, 8));

        cbTcpFlagCwr.setText("CWR");
        // tcpFlagsCheckBox is never selected in this method, so all eight flags and the AND/OR box
        // start disabled.
        cbTcpFlagCwr.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagCwr.setHorizontalAlignment(SwingConstants.CENTER);
        // Text is centred under the check mark and the mark is centred in its grid cell, so the
        // flags form an evenly spaced row of labelled boxes.
        cbTcpFlagCwr.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagCwr.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagCwr);

        cbTcpFlagEce.setText("ECE");
        cbTcpFlagEce.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagEce.setHorizontalAlignment(SwingConstants.CENTER);
        cbTcpFlagEce.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagEce.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagEce);

        cbTcpFlagUrg.setText("URG");
        cbTcpFlagUrg.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagUrg.setHorizontalAlignment(SwingConstants.CENTER);
        cbTcpFlagUrg.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagUrg.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagUrg);

        cbTcpFlagAck.setText("ACK");
        cbTcpFlagAck.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagAck.setHorizontalAlignment(SwingConstants.CENTER);
        cbTcpFlagAck.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagAck.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagAck);

        cbTcpFlagPsh.setText("PSH");
        cbTcpFlagPsh.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagPsh.setHorizontalAlignment(SwingConstants.CENTER);
        cbTcpFlagPsh.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagPsh.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagPsh);

        cbTcpFlagRst.setText("RST");
        cbTcpFlagRst.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagRst.setHorizontalAlignment(SwingConstants.CENTER);
        cbTcpFlagRst.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagRst.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagRst);

        cbTcpFlagSyn.setText("SYN");
        cbTcpFlagSyn.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagSyn.setHorizontalAlignment(SwingConstants.CENTER);
        cbTcpFlagSyn.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagSyn.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagSyn);

        cbTcpFlagFin.setText("FIN");
        cbTcpFlagFin.setEnabled(tcpFlagsCheckBox.isSelected());
        cbTcpFlagFin.setHorizontalAlignment(SwingConstants.CENTER);
        cbTcpFlagFin.setHorizontalTextPosition(SwingConstants.CENTER);
        cbTcpFlagFin.setVerticalTextPosition(SwingConstants.BOTTOM);
        tcpFlagsCheckBoxesPanel.add(cbTcpFlagFin);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 0);
        // The flag row takes all spare width. The right inset is 0 because the AND/OR box follows
        // directly.
        tcpFlagsPanel.add(tcpFlagsCheckBoxesPanel, gridBagConstraints);

        // Chooses "AND" or "OR" for combining the selected flags. It sits in the next RELATIVE
        // column, anchored to the top of the flag row.
        tcpFlagsMatchComboBox.setModel(new DefaultComboBoxModel(new String[] { "AND", "OR" }));
        tcpFlagsMatchComboBox.setEnabled(tcpFlagsCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 0, 0, 6);
        // The top inset of 6 matches the flag row's top inset, so the two start at the same
        // height.
        tcpFlagsPanel.add(tcpFlagsMatchComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        tcpFlagsOuterPanel.add(tcpFlagsPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // Row 1 of advancedFiltersPanel. The rows run 0 to 7: flow size, TCP flags, ASN, next hop,
        // IPv6 flow label, MAC, VLAN, country. gridy, not add order, sets the vertical order.
        advancedFiltersPanel.add(tcpFlagsOuterPanel, gridBagConstraints);

        // Advanced - Match Autonomous System Number panel configurations
        asnOuterPanel.setLayout(new GridBagLayout());

        asnCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        asnCheckBox.setText("Match Autonomous System Number");
        asnCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        asnCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        asnOuterPanel.add(asnCheckBox, gridBagConstraints);

        asnPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        asnPanel.setAlignmentY(0.0F);
        asnPanel.setEnabled(asnCheckBox.isSelected());
        asnPanel.setLayout(new GridBagLayout());

        asnTextEntryPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        asnTextEntryPanel.setAlignmentY(0.0F);
        asnTextEntryPanel.setLayout(new GridBagLayout());

        // Same four end point choices, in the same order, as the IP, MAC, VLAN and country boxes.
        asnMatchTypeComboBox.setModel(new DefaultComboBoxModel(new String[] { "Source or Destination", "Source Only", "Destination Only", "Source and Destination" }));
        asnMatchTypeComboBox.setAlignmentY(0.0F);
        asnMatchTypeComboBox.setEnabled(asnCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The ASN grid has two columns and no look-up buttons, so the box spans only two.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 6, 0);
        asnTextEntryPanel.add(asnMatchTypeComboBox, gridBagConstraints);

        asnSourceTextArea.setBackground(asnPanel.getBackground());
        asnSourceTextArea.setEditable(false);
        asnSourceTextArea.setFont(asnPanel.getFont());
        asnSourceTextArea.setRows(1);
        asnSourceTextArea.setText("Source:");
        asnSourceTextArea.setAlignmentY(0.0F);
        asnSourceTextArea.setAutoscrolls(false);
        asnSourceTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        asnSourceTextArea.setEnabled(asnCheckBox.isSelected());
        asnSourceTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // Captions are right-aligned against the fields, as in the IP grid.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        asnTextEntryPanel.add(asnSourceTextArea, gridBagConstraints);

        asnSourceTextField.setColumns(10);
        asnSourceTextField.setText("2194");
        asnSourceTextField.setAlignmentY(0.0F);
        asnSourceTextField.setEnabled(asnCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        asnTextEntryPanel.add(asnSourceTextField, gridBagConstraints);

        asnDestTextArea.setBackground(ipPanel.getBackground());
        asnDestTextArea.setEditable(false);
        asnDestTextArea.setFont(asnPanel.getFont());
        asnDestTextArea.setRows(1);
        asnDestTextArea.setText("Destination:");
        asnDestTextArea.setAlignmentY(0.0F);
        asnDestTextArea.setAutoscrolls(false);
        asnDestTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        asnDestTextArea.setEnabled(asnCheckBox.isSelected());
        asnDestTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        asnTextEntryPanel.add(asnDestTextArea, gridBagConstraints);

        asnDestTextField.setColumns(10);
        asnDestTextField.setText("1024-2048");
        asnDestTextField.setAlignmentY(0.0F);
        asnDestTextField.setEnabled(asnCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        asnTextEntryPanel.add(asnDestTextField, gridBagConstraints);

        asnNoteTextArea.setBackground(ipPanel.getBackground());
        asnNoteTextArea.setColumns(20);
        asnNoteTextArea.setEditable(false);
        asnNoteTextArea.setFont(asnPanel.getFont());
        asnNoteTextArea.setLineWrap(true);
        asnNoteTextArea.setRows(1);
        // Example text for the accepted formats: single numbers and dash ranges, separated by
        // spaces.
        asnNoteTextArea.setText("Enter individual autonomous system numbers or ranges separated by spaces (e.g., 125  256-300  5000)");
        asnNoteTextArea.setWrapStyleWord(true);
        asnNoteTextArea.setAlignmentY(0.0F);
        asnNoteTextArea.setAutoscrolls(false);
        asnNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        asnNoteTextArea.setEnabled(asnCheckBox.isSelected());
        asnNoteTextArea.setFocusable(false);
        asnNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        asnTextEntryPanel.add(asnNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6,6,4,6);
        asnPanel.add(asnTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        asnOuterPanel.add(asnPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // None of the advanced rows has weighty, so spare height is left around the centred block
        // of rows rather than given to any section.
        advancedFiltersPanel.add(asnOuterPanel, gridBagConstraints);

        // Advanced - Match Next Hop IP, Range, Subnet panel configurations
        nextHopOuterPanel.setLayout(new GridBagLayout());

        nextHopCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        nextHopCheckBox.setText("Match Next Hop IP, Range, Subnet");
        nextHopCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        nextHopCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        nextHopOuterPanel.add(nextHopCheckBox, gridBagConstraints);

        nextHopPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        nextHopPanel.setAlignmentY(0.0F);
        nextHopPanel.setEnabled(asnCheckBox.isSelected());
        nextHopPanel.setLayout(new GridBagLayout());

        jPanel19.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        jPanel19.setAlignmentY(0.0F);
        jPanel19.setLayout(new GridBagLayout());

        nextHopTextField.setColumns(10);
        nextHopTextField.setText("10.10.100.1");
        nextHopTextField.setAlignmentY(0.0F);
        nextHopTextField.setEnabled(nextHopCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel19.add(nextHopTextField, gridBagConstraints);

        nextHopNoteTextArea.setBackground(ipPanel.getBackground());
        nextHopNoteTextArea.setColumns(20);
        nextHopNoteTextArea.setEditable(false);
        nextHopNoteTextArea.setFont(asnPanel.getFont());
        nextHopNoteTextArea.setLineWrap(true);
        nextHopNoteTextArea.setRows(1);
        nextHopNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
        nextHopNoteTextArea.setWrapStyleWord(true);
        nextHopNoteTextArea.setAlignmentY(0.0F);
        nextHopNoteTextArea.setAutoscrolls(false);
        nextHopNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        nextHopNoteTextArea.setEnabled(nextHopCheckBox.isSelected());
        nextHopNoteTextArea.setFocusable(false);
        nextHopNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        jPanel19.add(nextHopNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6,6,4,6);
        nextHopPanel.add(jPanel19, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        nextHopOuterPanel.add(nextHopPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        advancedFiltersPanel.add(nextHopOuterPanel, gridBagConstraints);

        // Advanced - Match IPv6 Flow Label panel configurations
        ipv6FlowLabelOuterPanel.setLayout(new GridBagLayout());

        ipv6FlowLabelCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        ipv6FlowLabelCheckBox.setText("Match IPv6 Flow Label");
        ipv6FlowLabelCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        ipv6FlowLabelCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        ipv6FlowLabelOuterPanel.add(ipv6FlowLabelCheckBox, gridBagConstraints);

        ipv6FlowLabelPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        ipv6FlowLabelPanel.setAlignmentY(0.0F);
        ipv6FlowLabelPanel.setEnabled(ipv6FlowLabelCheckBox.isSelected());
        ipv6FlowLabelPanel.setLayout(new GridBagLayout());

        ipv6FlowLabelTextEntryPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        ipv6FlowLabelTextEntryPanel.setAlignmentY(0.0F);
        ipv6FlowLabelTextEntryPanel.setLayout(new GridBagLayout());

        ipv6FlowLabelTextField.setColumns(10);
        ipv6FlowLabelTextField.setText("1245");
        ipv6FlowLabelTextField.setAlignmentY(0.0F);
        ipv6FlowLabelTextField.setEnabled(ipv6FlowLabelCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        ipv6FlowLabelTextEntryPanel.add(ipv6FlowLabelTextField, gridBagConstraints);

        ipv6FlowLabelNoteTextArea.setBackground(ipPanel.getBackground());
        ipv6FlowLabelNoteTextArea.setColumns(20);
        ipv6FlowLabelNoteTextArea.setEditable(false);
        ipv6FlowLabelNoteTextArea.setFont(asnPanel.getFont());
        ipv6FlowLabelNoteTextArea.setLineWrap(true);
        ipv6FlowLabelNoteTextArea.setRows(1);
        ipv6FlowLabelNoteTextArea.setText("Enter IPv6 flow label values or ranges separated by spaces (e.g., 10   20-30)");
        ipv6FlowLabelNoteTextArea.setWrapStyleWord(true);
        ipv6FlowLabelNoteTextArea.setAlignmentY(0.0F);
        ipv6FlowLabelNoteTextArea.setAutoscrolls(false);
        ipv6FlowLabelNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        ipv6FlowLabelNoteTextArea.setEnabled(ipv6FlowLabelCheckBox.isSelected());
        ipv6FlowLabelNoteTextArea.setFocusable(false);
        ipv6FlowLabelNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        ipv6FlowLabelTextEntryPanel.add(ipv6FlowLabelNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6,6,4,6);
        ipv6FlowLabelPanel.add(ipv6FlowLabelTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        ipv6FlowLabelOuterPanel.add(ipv6FlowLabelPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        advancedFiltersPanel.add(ipv6FlowLabelOuterPanel, gridBagConstraints);

        // Advanced - Match MAC Address panel configurations
        macAddressOuterPanel.setLayout(new GridBagLayout());

        macAddressCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        macAddressCheckBox.setText("Match MAC Address");
        macAddressCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        macAddressCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        macAddressOuterPanel.add(macAddressCheckBox, gridBagConstraints);

        macAddressPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        macAddressPanel.setAlignmentY(0.0F);
        macAddressPanel.setEnabled(macAddressCheckBox.isSelected());
        macAddressPanel.setLayout(new GridBagLayout());

        macAddressTextEntryPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        macAddressTextEntryPanel.setAlignmentY(0.0F);
        macAddressTextEntryPanel.setLayout(new GridBagLayout());

        macAddressMatchTypeComboBox.setModel(new DefaultComboBoxModel(new String[] { "Source or Destination", "Source Only", "Destination Only", "Source and Destination" }));
        macAddressMatchTypeComboBox.setAlignmentY(0.0F);
        macAddressMatchTypeComboBox.setEnabled(macAddressCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 6, 0);
        macAddressTextEntryPanel.add(macAddressMatchTypeComboBox, gridBagConstraints);

        macAddressSourceTextArea.setBackground(asnPanel.getBackground());
        macAddressSourceTextArea.setEditable(false);
        macAddressSourceTextArea.setFont(asnPanel.getFont());
        macAddressSourceTextArea.setRows(1);
        macAddressSourceTextArea.setText("Source:");
        macAddressSourceTextArea.setAlignmentY(0.0F);
        macAddressSourceTextArea.setAutoscrolls(false);
        macAddressSourceTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        macAddressSourceTextArea.setEnabled(macAddressCheckBox.isSelected());
        macAddressSourceTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        macAddressTextEntryPanel.add(macAddressSourceTextArea, gridBagConstraints);

        macAddressSourceTextField.setColumns(10);
        macAddressSourceTextField.setText("0120.4567.89ab");
        macAddressSourceTextField.setAlignmentY(0.0F);
        macAddressSourceTextField.setEnabled(macAddressCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        macAddressTextEntryPanel.add(macAddressSourceTextField, gridBagConstraints);

        macAddressDestTextArea.setBackground(ipPanel.getBackground());
        macAddressDestTextArea.setEditable(false);
        macAddressDestTextArea.setFont(asnPanel.getFont());
        macAddressDestTextArea.setRows(1);
        macAddressDestTextArea.setText("Destination:");
        macAddressDestTextArea.setAlignmentY(0.0F);
        macAddressDestTextArea.setAutoscrolls(false);
        macAddressDestTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        macAddressDestTextArea.setEnabled(macAddressCheckBox.isSelected());
        macAddressDestTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        macAddressTextEntryPanel.add(macAddressDestTextArea, gridBagConstraints);

        macAddressDestTextField.setColumns(10);
        macAddressDestTextField.setText("0120.4567.89af");
        macAddressDestTextField.setAlignmentY(0.0F);
        macAddressDestTextField.setEnabled(macAddressCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        macAddressTextEntryPanel.add(macAddressDestTextField, gridBagConstraints);

        macAddressNoteTextArea.setBackground(ipPanel.getBackground());
        macAddressNoteTextArea.setColumns(20);
        macAddressNoteTextArea.setEditable(false);
        macAddressNoteTextArea.setFont(asnPanel.getFont());
        macAddressNoteTextArea.setLineWrap(true);
        macAddressNoteTextArea.setRows(1);
        macAddressNoteTextArea.setText("Enter individual MAC addresses or ranges separated by spaces (e.g., 01-23-45-67-89-ab   a001.2500.0001-a001.2500.ffff)");
        macAddressNoteTextArea.setWrapStyleWord(true);
        macAddressNoteTextArea.setAlignmentY(0.0F);
        macAddressNoteTextArea.setAutoscrolls(false);
        macAddressNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        macAddressNoteTextArea.setEnabled(macAddressCheckBox.isSelected());
        macAddressNoteTextArea.setFocusable(false);
        macAddressNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        macAddressTextEntryPanel.add(macAddressNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6,6,4,6);
        macAddressPanel.add(macAddressTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        macAddressOuterPanel.add(macAddressPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        advancedFiltersPanel.add(macAddressOuterPanel, gridBagConstraints);

        // Advanced - Match VLAN panel configurations
        vlanOuterPanel.setLayout(new GridBagLayout());

        vlanCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        vlanCheckBox.setText("Match VLAN");
        vlanCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        vlanCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        vlanOuterPanel.add(vlanCheckBox, gridBagConstraints);

        vlanPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        vlanPanel.setAlignmentY(0.0F);
        vlanPanel.setEnabled(vlanCheckBox.isSelected());
        vlanPanel.setLayout(new GridBagLayout());

        vlanTextEntryPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        vlanTextEntryPanel.setAlignmentY(0.0F);
        vlanTextEntryPanel.setLayout(new GridBagLayout());

        vlanMatchTypeComboBox.setModel(new DefaultComboBoxModel(new String[] { "Source or Destination", "Source Only", "Destination Only", "Source and Destination" }));
        vlanMatchTypeComboBox.setAlignmentY(0.0F);
        vlanMatchTypeComboBox.setEnabled(vlanCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 6, 0);
        vlanTextEntryPanel.add(vlanMatchTypeComboBox, gridBagConstraints);

        vlanSourceTextArea.setBackground(asnPanel.getBackground());
        vlanSourceTextArea.setEditable(false);
        vlanSourceTextArea.setFont(asnPanel.getFont());
        vlanSourceTextArea.setRows(1);
        vlanSourceTextArea.setText("Source:");
        vlanSourceTextArea.setAlignmentY(0.0F);
        vlanSourceTextArea.setAutoscrolls(false);
        vlanSourceTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        vlanSourceTextArea.setEnabled(vlanCheckBox.isSelected());
        vlanSourceTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        vlanTextEntryPanel.add(vlanSourceTextArea, gridBagConstraints);

        vlanSourceTextField.setColumns(10);
        vlanSourceTextField.setText("150");
        vlanSourceTextField.setAlignmentY(0.0F);
        vlanSourceTextField.setEnabled(vlanCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        vlanTextEntryPanel.add(vlanSourceTextField, gridBagConstraints);

        vlanDestTextArea.setBackground(ipPanel.getBackground());
        vlanDestTextArea.setEditable(false);
        vlanDestTextArea.setFont(asnPanel.getFont());
        vlanDestTextArea.setRows(1);
        vlanDestTextArea.setText("Destination:");
        vlanDestTextArea.setAlignmentY(0.0F);
        vlanDestTextArea.setAutoscrolls(false);
        vlanDestTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        vlanDestTextArea.setEnabled(vlanCheckBox.isSelected());
        vlanDestTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        vlanTextEntryPanel.add(vlanDestTextArea, gridBagConstraints);

        vlanDestTextField.setColumns(10);
        vlanDestTextField.setText("70");
        vlanDestTextField.setAlignmentY(0.0F);
        vlanDestTextField.setEnabled(vlanCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        vlanTextEntryPanel.add(vlanDestTextField, gridBagConstraints);

        vlanNoteTextArea.setBackground(ipPanel.getBackground());
        vlanNoteTextArea.setColumns(20);
        vlanNoteTextArea.setEditable(false);
        vlanNoteTextArea.setFont(asnPanel.getFont());
        vlanNoteTextArea.setLineWrap(true);
        vlanNoteTextArea.setRows(1);
        vlanNoteTextArea.setText("Enter individual VLANs or ranges separated by spaces (e.g., 100   200-300   500)");
        vlanNoteTextArea.setWrapStyleWord(true);
        vlanNoteTextArea.setAlignmentY(0.0F);
        vlanNoteTextArea.setAutoscrolls(false);
        vlanNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        vlanNoteTextArea.setEnabled(vlanCheckBox.isSelected());
        vlanNoteTextArea.setFocusable(false);
        vlanNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        vlanTextEntryPanel.add(vlanNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6,6,4,6);
        vlanPanel.add(vlanTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        vlanOuterPanel.add(vlanPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        advancedFiltersPanel.add(vlanOuterPanel, gridBagConstraints);

        // Advanced - Match Country panel configurations
        countryOuterPanel.setLayout(new GridBagLayout());

        countryCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        countryCheckBox.setSelected(true);
        countryCheckBox.setText("Match Country");
        countryCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        countryCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        countryOuterPanel.add(countryCheckBox, gridBagConstraints);

        countryPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        countryPanel.setAlignmentY(0.0F);
        countryPanel.setEnabled(ipCheckBox.isSelected());
        countryPanel.setLayout(new GridBagLayout());

        jPanel17.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        jPanel17.setAlignmentY(0.0F);
        jPanel17.setLayout(new GridBagLayout());

        countryEndPointComboBox.setModel(new DefaultComboBoxModel(new String[] { "Source or Destination", "Source Only", "Destination Only", "Source and Destination" }));
        countryEndPointComboBox.setAlignmentY(0.0F);
        countryEndPointComboBox.setEnabled(ipCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 6, 0);
        jPanel17.add(countryEndPointComboBox, gridBagConstraints);

        countrySourceTextArea.setBackground(ipPanel.getBackground());
        countrySourceTextArea.setEditable(false);
        countrySourceTextArea.setFont(ipPanel.getFont());
        countrySourceTextArea.setRows(1);
        countrySourceTextArea.setText("Source:");
        countrySourceTextArea.setAlignmentY(0.0F);
        countrySourceTextArea.setAutoscrolls(false);
        countrySourceTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        countrySourceTextArea.setEnabled(ipCheckBox.isSelected());
        countrySourceTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        jPanel17.add(countrySourceTextArea, gridBagConstraints);

        countrySourceTextField.setColumns(10);
        countrySourceTextField.setText("AU");
        countrySourceTextField.setAlignmentY(0.0F);
        countrySourceTextField.setEnabled(ipCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel17.add(countrySourceTextField, gridBagConstraints);

        countrySourceLookUpButton.setText("...");
        countrySourceLookUpButton.setToolTipText("Country Code Look Up Tool");
        countrySourceLookUpButton.setMargin(new Insets(2, 4, 2, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jPanel17.add(countrySourceLookUpButton, gridBagConstraints);

        countryDestTextArea.setBackground(ipPanel.getBackground());
        countryDestTextArea.setEditable(false);
        countryDestTextArea.setFont(ipPanel.getFont());
        countryDestTextArea.setRows(1);
        countryDestTextArea.setText("Destination:");
        countryDestTextArea.setAlignmentY(0.0F);
        countryDestTextArea.setAutoscrolls(false);
        countryDestTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        countryDestTextArea.setEnabled(ipCheckBox.isSelected());
        countryDestTextArea.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        jPanel17.add(countryDestTextArea, gridBagConstraints);

        countryDestTextField.setColumns(10);
        countryDestTextField.setText("US GB");
        countryDestTextField.setAlignmentY(0.0F);
        countryDestTextField.setEnabled(ipCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        jPanel17.add(countryDestTextField, gridBagConstraints);

        countryNoteTextArea.setBackground(ipPanel.getBackground());
        countryNoteTextArea.setColumns(20);
        countryNoteTextArea.setEditable(false);
        countryNoteTextArea.setFont(ipPanel.getFont());
        countryNoteTextArea.setLineWrap(true);
        countryNoteTextArea.setRows(1);
        countryNoteTextArea.setText("Enter country ISO 3166 codes separated by spaces (e.g., AU US GB)");
        countryNoteTextArea.setWrapStyleWord(true);
        countryNoteTextArea.setAlignmentY(0.0F);
        countryNoteTextArea.setAutoscrolls(false);
        countryNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        countryNoteTextArea.setEnabled(ipCheckBox.isSelected());
        countryNoteTextArea.setFocusable(false);
        countryNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        jPanel17.add(countryNoteTextArea, gridBagConstraints);

        countryDestLookUpButton.setText("...");
        countryDestLookUpButton.setToolTipText("Country Code Look Up Tool");
        countryDestLookUpButton.setMargin(new Insets(2, 4, 2, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(4, 4, 0, 0);
        jPanel17.add(countryDestLookUpButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 4, 6);
        countryPanel.add(jPanel17, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 4, 2);
        countryOuterPanel.add(countryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Country is the last advanced row, 7.
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        advancedFiltersPanel.add(countryOuterPanel, gridBagConstraints);

        // The view is set after all eight sections are in place, so the preferred size read next
        // includes all of them.
        advancedTabScrollPane.setViewportView(advancedFiltersPanel);
        //Leave room for the scrollbar
        Dimension advancedPanelSize = advancedFiltersPanel.getPreferredSize();
        // Same sizing as the Basic tab: preferred width plus 30 for the always-visible vertical
        // bar, with the height unchanged. It must stay after the last section is added to
        // advancedFiltersPanel.
        advancedPanelSize.setSize(advancedPanelSize.getWidth()+30, advancedPanelSize.getHeight());
        // This minimum bounds how small the Advanced tab will be laid out, as for the Basic tab.
        advancedTabScrollPane.setMinimumSize(advancedPanelSize);
        // Scroll step of 15 pixels, matching the Basic tab.
        advancedTabScrollPane.getVerticalScrollBar().setUnitIncrement(15);

        // Added second, so Advanced is the middle tab.
        tabbedPane.addTab("Advanced", advancedTabScrollPane);

        // Medianet tab configuration
        medianetTabScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Unlike the Basic and Advanced tabs, this scroll pane keeps the default horizontal policy
        // and gets no minimum size or unit increment in this method.
        medianetFiltersPanel.setLayout(new GridBagLayout());

        // Medianet - Match RTP SSRC panel configurations
        ssrcOuterPanel.setLayout(new GridBagLayout());

        ssrcCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        ssrcCheckBox.setText("Match RTP SSRC");
        ssrcCheckBox.setEnabled(filterEntryDetailsPanel.isEnabled());
        ssrcCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        // Same overlaid check box pattern as the other tabs.
        ssrcOuterPanel.add(ssrcCheckBox, gridBagConstraints);

        ssrcPanel.setBorder(BorderFactory.createTitledBorder(null,
                " ", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 11))); // NOI18N
        ssrcPanel.setAlignmentY(0.0F);
        ssrcPanel.setEnabled(ssrcCheckBox.isSelected());
        ssrcPanel.setLayout(new GridBagLayout());

        ssrcTextEntryPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        ssrcTextEntryPanel.setAlignmentY(0.0F);
        ssrcTextEntryPanel.setLayout(new GridBagLayout());

        ssrcTextField.setColumns(10);
        ssrcTextField.setText("1245");
        ssrcTextField.setAlignmentY(0.0F);
        ssrcTextField.setEnabled(ipv6FlowLabelCheckBox.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        ssrcTextEntryPanel.add(ssrcTextField, gridBagConstraints);

        ssrcNoteTextArea.setBackground(ipPanel.getBackground());
        ssrcNoteTextArea.setColumns(20);
        ssrcNoteTextArea.setEditable(false);
        ssrcNoteTextArea.setFont(asnPanel.getFont());
        ssrcNoteTextArea.setLineWrap(true);
        ssrcNoteTextArea.setRows(1);
        ssrcNoteTextArea.setText("Enter SSRC values separated by spaces (e.g., 10   2000)");
        ssrcNoteTextArea.setWrapStyleWord(true);
        ssrcNoteTextArea.setAlignmentY(0.0F);
        ssrcNoteTextArea.setAutoscrolls(false);
        ssrcNoteTextArea.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
        ssrcNoteTextArea.setEnabled(ipv6FlowLabelCheckBox.isSelected());
        ssrcNoteTextArea.setFocusable(false);
        ssrcNoteTextArea.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        ssrcTextEntryPanel.add(ssrcNoteTextArea, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6,6,4,6);
        ssrcPanel.add(ssrcTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        ssrcOuterPanel.add(ssrcPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        medianetFiltersPanel.add(ssrcOuterPanel, gridBagConstraints);

        // Medianet - Match Packet Loss Count Threshold panel configurations
        packetLossOuterPanel.setAlignmentY(0.0F);
        packetLossOuterPanel.setLayout(new GridBagLayout());

        packetLossCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        packetLossCheckBox.setText("Match Packet Loss Count Threshold");
        packetLossCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        packetLossOuterPanel.add(packetLossCheckBox, gridBagConstraints);

        // These medianet sections give their inner entry panel a 20-pixel top inset and an 8-pixel
        // top inset on the bordered panel. That space keeps the content clear of the check box
        // overlaid in cell (0,0).
        packetLossPanel.setBorder(BorderFactory.createTitledBorder(""));
        packetLossPanel.setAlignmentY(0.0F);
        packetLossPanel.setLayout(new GridBagLayout());

        packetLossTextEntryPanel.setLayout(new GridBagLayout());

        // Right-aligned text lines up with the operator box when the labels share one width.
        packetLossLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        packetLossLabel.setText("Packet loss");
        packetLossLabel.setPreferredSize(meanMediaBitRateLabel.getPreferredSize());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        packetLossTextEntryPanel.add(packetLossLabel, gridBagConstraints);

        // All six medianet threshold boxes use the same five operators in the same order: >, >=,
        // <, <=, =.
        packetLossComboBox.setModel(new DefaultComboBoxModel(new String[] { ">", ">=", "<", "<=", "=" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        // No grid position is given, so the combo box lands in column 1, right after the label.
        // The text field is pinned to column 2.
        packetLossTextEntryPanel.add(packetLossComboBox, gridBagConstraints);

        packetLossTextField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        // The value field is pinned to column 2, after the label and operator.
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        packetLossTextEntryPanel.add(packetLossTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The 20-pixel top inset leaves room for the check box overlaid on this section's border.
        gridBagConstraints.insets = new Insets(20, 6, 4, 6);
        packetLossPanel.add(packetLossTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // An 8-pixel top inset pushes the bordered panel down, so the check box sits across its
        // top edge.
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        packetLossOuterPanel.add(packetLossPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        medianetFiltersPanel.add(packetLossOuterPanel, gridBagConstraints);

        // Medianet - Match Loss Event Count Threshold panel configurations
        lossEventCountOuterPanel.setAlignmentY(0.0F);
        lossEventCountOuterPanel.setLayout(new GridBagLayout());

        lossEventCountCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        lossEventCountCheckBox.setText("Match Loss Event Count Threshold");
        lossEventCountCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        lossEventCountOuterPanel.add(lossEventCountCheckBox, gridBagConstraints);

        lossEventCountPanel.setBorder(BorderFactory.createTitledBorder(""));
        lossEventCountPanel.setAlignmentY(0.0F);
        lossEventCountPanel.setLayout(new GridBagLayout());

        lossEventCountTextEntryPanel.setLayout(new GridBagLayout());

        lossEventCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        lossEventCountLabel.setText("Loss event count");
        lossEventCountLabel.setPreferredSize(meanMediaBitRateLabel.getPreferredSize());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        lossEventCountTextEntryPanel.add(lossEventCountLabel, gridBagConstraints);

        lossEventCountComboBox.setModel(new DefaultComboBoxModel(new String[] { ">", ">=", "<", "<=", "=" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        lossEventCountTextEntryPanel.add(lossEventCountComboBox, gridBagConstraints);

        lossEventCountTextField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        lossEventCountTextEntryPanel.add(lossEventCountTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 6, 4, 6);
        lossEventCountPanel.add(lossEventCountTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        lossEventCountOuterPanel.add(lossEventCountPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // This is the only medianet row with weighty, so all spare height goes to the loss event
        // row. Its section is anchored NORTH with horizontal fill only, so the gap opens below it,
        // before the jitter mean section.
        gridBagConstraints.weighty = 1.0;
        medianetFiltersPanel.add(lossEventCountOuterPanel, gridBagConstraints);

        // Medianet - Match Jitter Mean Threshold panel configurations
        jitterMeanOuterPanel.setAlignmentY(0.0F);
        jitterMeanOuterPanel.setLayout(new GridBagLayout());

        jitterMeanCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jitterMeanCheckBox.setText("Match Jitter Mean Threshold");
        jitterMeanCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        jitterMeanOuterPanel.add(jitterMeanCheckBox, gridBagConstraints);

        jitterMeanPanel.setBorder(BorderFactory.createTitledBorder(""));
        jitterMeanPanel.setAlignmentY(0.0F);
        jitterMeanPanel.setLayout(new GridBagLayout());

        jitterMeanTextEntryPanel.setLayout(new GridBagLayout());

        jitterMeanLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jitterMeanLabel.setText("Jitter mean");
        jitterMeanLabel.setPreferredSize(meanMediaBitRateLabel.getPreferredSize());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jitterMeanTextEntryPanel.add(jitterMeanLabel, gridBagConstraints);

        jitterMeanComboBox.setModel(new DefaultComboBoxModel(new String[] { ">", ">=", "<", "<=", "=" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMeanTextEntryPanel.add(jitterMeanComboBox, gridBagConstraints);

        jitterMeanTextField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMeanTextEntryPanel.add(jitterMeanTextField, gridBagConstraints);

        // Units are shown as text only. The value field holds the number alone.
        jitterMeanUnitsLabel.setText("ms");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        // Added RELATIVE into column 3 with weightx 1. The unit label's column takes all spare
        // width, so the label, operator, value and unit stay packed at the left.
        jitterMeanTextEntryPanel.add(jitterMeanUnitsLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 6, 4, 6);
        jitterMeanPanel.add(jitterMeanTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        jitterMeanOuterPanel.add(jitterMeanPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        medianetFiltersPanel.add(jitterMeanOuterPanel, gridBagConstraints);

        // Medianet - Match Jitter Max Threshold panel configurations
        jitterMaxOuterPanel.setAlignmentY(0.0F);
        jitterMaxOuterPanel.setLayout(new GridBagLayout());

        jitterMaxCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jitterMaxCheckBox.setText("Match Jitter Max Threshold");
        jitterMaxCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        jitterMaxOuterPanel.add(jitterMaxCheckBox, gridBagConstraints);

        jitterMaxPanel.setBorder(BorderFactory.createTitledBorder(""));
        jitterMaxPanel.setAlignmentY(0.0F);
        jitterMaxPanel.setLayout(new GridBagLayout());

        jitterMaxTextEntryPanel.setLayout(new GridBagLayout());

        jitterMaxLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jitterMaxLabel.setText("Jitter max");
        jitterMaxLabel.setPreferredSize(meanMediaBitRateLabel.getPreferredSize());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jitterMaxTextEntryPanel.add(jitterMaxLabel, gridBagConstraints);

        jitterMaxComboBox.setModel(new DefaultComboBoxModel(new String[] { ">", ">=", "<", "<=", "=" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMaxTextEntryPanel.add(jitterMaxComboBox, gridBagConstraints);

        jitterMaxTextField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMaxTextEntryPanel.add(jitterMaxTextField, gridBagConstraints);

        jitterMaxUnitsLabel.setText("ms");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMaxTextEntryPanel.add(jitterMaxUnitsLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 6, 4, 6);
        jitterMaxPanel.add(jitterMaxTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        jitterMaxOuterPanel.add(jitterMaxPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        medianetFiltersPanel.add(jitterMaxOuterPanel, gridBagConstraints);

        // Medianet - Match Jitter Min Threshold panel configurations
        jitterMinOuterPanel.setAlignmentY(0.0F);
        jitterMinOuterPanel.setLayout(new GridBagLayout());

        jitterMinCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jitterMinCheckBox.setText("Match Jitter Min Threshold");
        jitterMinCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        jitterMinOuterPanel.add(jitterMinCheckBox, gridBagConstraints);

        jitterMinPanel.setBorder(BorderFactory.createTitledBorder(""));
        jitterMinPanel.setAlignmentY(0.0F);
        jitterMinPanel.setLayout(new GridBagLayout());

        jitterMinTextEntryPanel.setLayout(new GridBagLayout());

        jitterMinLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jitterMinLabel.setText("Jitter min");
        jitterMinLabel.setPreferredSize(meanMediaBitRateLabel.getPreferredSize());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jitterMinTextEntryPanel.add(jitterMinLabel, gridBagConstraints);

        jitterMinComboBox.setModel(new DefaultComboBoxModel(new String[] { ">", ">=", "<", "<=", "=" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMinTextEntryPanel.add(jitterMinComboBox, gridBagConstraints);

        jitterMinTextField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMinTextEntryPanel.add(jitterMinTextField, gridBagConstraints);

        jitterMinUnitsLabel.setText("ms");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jitterMinTextEntryPanel.add(jitterMinUnitsLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 6, 4, 6);
        jitterMinPanel.add(jitterMinTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        jitterMinOuterPanel.add(jitterMinPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        medianetFiltersPanel.add(jitterMinOuterPanel, gridBagConstraints);

        // Medianet - Match Round Trip Time Threshold panel configurations
        rttOuterPanel.setAlignmentY(0.0F);
        rttOuterPanel.setLayout(new GridBagLayout());

        rttCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        rttCheckBox.setText("Match Round Trip Time Threshold");
        rttCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        rttOuterPanel.add(rttCheckBox, gridBagConstraints);

        rttPanel.setBorder(BorderFactory.createTitledBorder(""));
        rttPanel.setAlignmentY(0.0F);
        rttPanel.setLayout(new GridBagLayout());

        rttTextEntryPanel.setLayout(new GridBagLayout());

        rttLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        rttLabel.setText("Round trip time");
        rttLabel.setPreferredSize(meanMediaBitRateLabel.getPreferredSize());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        rttTextEntryPanel.add(rttLabel, gridBagConstraints);

        rttComboBox.setModel(new DefaultComboBoxModel(new String[] { ">", ">=", "<", "<=", "=" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        rttTextEntryPanel.add(rttComboBox, gridBagConstraints);

        rttTextField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        rttTextEntryPanel.add(rttTextField, gridBagConstraints);

        rttUnitsLabel.setText("ms");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        rttTextEntryPanel.add(rttUnitsLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 6, 4, 6);
        rttPanel.add(rttTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        rttOuterPanel.add(rttPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        medianetFiltersPanel.add(rttOuterPanel, gridBagConstraints);

        // Medianet - Match Mean Media Bit Rate Threshold panel configurations
        meanMediaBitRateOuterPanel.setAlignmentY(0.0F);
        meanMediaBitRateOuterPanel.setLayout(new GridBagLayout());

        meanMediaBitRateCheckBox.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        meanMediaBitRateCheckBox.setText("Match Mean Media Bit Rate Threshold");
        meanMediaBitRateCheckBox.setMargin(new Insets(0, 0, 0, 0));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        meanMediaBitRateOuterPanel.add(meanMediaBitRateCheckBox, gridBagConstraints);

        meanMediaBitRatePanel.setBorder(BorderFactory.createTitledBorder(""));
        meanMediaBitRatePanel.setAlignmentY(0.0F);
        meanMediaBitRatePanel.setLayout(new GridBagLayout());

        meanMediaBitRateTextEntryPanel.setLayout(new GridBagLayout());

        // Right alignment matches the other medianet labels in column 0.
        meanMediaBitRateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        meanMediaBitRateLabel.setText("Mean media bit rate");
        // This label is added with no preferred size of its own. Its text is set here, after the
        // other medianet labels have already asked it for a preferred size.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        meanMediaBitRateTextEntryPanel.add(meanMediaBitRateLabel, gridBagConstraints);

        meanMediaBitRateComboBox.setModel(new DefaultComboBoxModel(new String[] { ">", ">=", "<", "<=", "=" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        meanMediaBitRateTextEntryPanel.add(meanMediaBitRateComboBox, gridBagConstraints);

        meanMediaBitRateTextField.setColumns(16);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        meanMediaBitRateTextEntryPanel.add(meanMediaBitRateTextField, gridBagConstraints);

        meanMediaBitRateUnitsLabel.setText("Kbps");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        meanMediaBitRateTextEntryPanel.add(meanMediaBitRateUnitsLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 6, 4, 6);
        meanMediaBitRatePanel.add(meanMediaBitRateTextEntryPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        meanMediaBitRateOuterPanel.add(meanMediaBitRatePanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        medianetFiltersPanel.add(meanMediaBitRateOuterPanel, gridBagConstraints);

        medianetTabScrollPane.setViewportView(medianetFiltersPanel);
        // The tab order is fixed by the addTab calls: Basic, Advanced, Medianet.
        tabbedPane.addTab("Medianet", medianetTabScrollPane);

        // End Medianet tab configuration


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // Row 3 of the details panel is the only one with weighty, so the tabbed pane takes all
        // spare height. The action, IP type and colour rows keep their preferred heights.
        filterEntryDetailsPanel.add(tabbedPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 6);
        // The details panel has a 10-pixel top inset and a 6-pixel right inset inside the right
        // column.
        rightPanel.add(filterEntryDetailsPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        // The right panel has no horizontal weight and fills only vertically. It keeps its
        // preferred width, and all spare width goes to the left panel at column 0.
        topPanel.add(rightPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // Only the top panel has weighty in the content pane, so the button bar in row 1 keeps its
        // preferred height when the dialog is resized.
        getContentPane().add(topPanel, gridBagConstraints);

        bottomButtonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        bottomButtonPanel.setLayout(new GridBagLayout());

        helpButton.setText("Help");
        helpButton.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        bottomButtonPanel.add(helpButton, gridBagConstraints);

        // rows is 1, so GridLayout ignores the column count of 2 and makes one column per button.
        // OK, Cancel and Apply all get the width of the widest one, with 2-pixel gaps. Example:
        // buttons 70 pixels wide give a 3 x 70 + 2 x 2 = 214-pixel panel.
        dialogButtonPanel.setLayout(new GridLayout(1, 2, 2, 0));

        okButton.setText("OK");
        // Button order left to right is the add order: OK, Cancel, Apply.
        dialogButtonPanel.add(okButton);

        cancelButton.setText("Cancel");
        dialogButtonPanel.add(cancelButton);

        applyButton.setText("Apply");
        dialogButtonPanel.add(applyButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        // This cell takes all spare width, and its EAST anchor pushes the OK, Cancel and Apply
        // group to the right edge. Help stays at the left.
        bottomButtonPanel.add(dialogButtonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 8, 6, 8);
        // The side insets of 8 match the left panel's empty border, so the Help button lines up
        // with the toolbar above.
        getContentPane().add(bottomButtonPanel, gridBagConstraints);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a fixed 800 x 638 window on the default screen size. On a 1920 x 1080 screen the
        // origin is (560, 221). A screen narrower than 800 or shorter than 638 gives a negative
        // origin, so part of the dialog starts off screen. The size is set directly, not from
        // pack(), so it does not follow the content's preferred size.
        setBounds((screenSize.width-800)/2, (screenSize.height-638)/2, 800, 638);
    }

    /**
     * Opens the dialog on its own without a running client, for trying out the layout.
     */
    public static void main(String args[]) {

        // Standalone launch: no ClientServices object is supplied.
        ClientServices clientService = null;

        // Swing components must be created and shown on the event dispatch thread. invokeLater
        // queues this work there, and main returns at once.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Standalone launch: the owner is a new JFrame that is never shown itself. The
                // ClientServices argument is null, as are three others, and the view id is the
                // DEVICE view. Whatever the constructor does with these arguments must tolerate
                // null here.
                DisplayFilterDialog dialog = new DisplayFilterDialog(new JFrame(), true, null, null, NFViewId.getInstance(NFViewId.Type.DEVICE), null, clientService);
                // Closing the dialog ends the program. The owner frame created above is never
                // disposed, so without this the process is not guaranteed to exit.
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // windowClosing runs before the DISPOSE_ON_CLOSE handling completes.
                        // Exiting here ends the JVM, dialog included.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
