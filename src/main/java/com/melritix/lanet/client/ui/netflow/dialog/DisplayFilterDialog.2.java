package com.melritix.lanet.client.ui.netflow.dialog;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ColorMappingDefinitionComboBox;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DscpFilterUiUtilities;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.TcpFlags;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.ui.BoundedPlainDocument;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.BooleanMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceResolverCache;
import com.melritix.lanet.netflow.filters.display.components.model.DisplayFilterMutableTreeNode;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6FlowLabelFilter;
import com.melritix.lanet.netflow.filters.display.components.model.MacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFFilteringDeviceInfo;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeListener;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchingFilter;
import com.melritix.lanet.netflow.filters.display.components.model.TcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ValuesFilter;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog that edits the display filters of one view. Filters live in repositorySet and are pushed
 * to the display filter manager only by OK and Apply. Each filter is a list of entries shown as a
 * tree: settings entries edited through the tabs, and references to other filters.
 */
public class DisplayFilterDialog
        extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private final NFViewId viewId;
    private final DeviceSerial deviceSerial;
    private final ClientServices services;
    private final ClientPreferences preferences;
    private final NFDisplayFilterClientManager displayFilterManager;

    /**
     * Flow size type used for the initial unit card, the combo default, and character checks
     * before an entry has a flow size filter.
     */
    private static final FlowSizeFilter.FlowSizeType DEFAULT_FLOW_SIZE_TYPE = FlowSizeFilter.FlowSizeType.RATE;

    /**
     * Refreshed from the manager after each Apply.
     */
    private NFDisplayFilterRepositorySet repositorySetCopy;
    private final NFDisplayFilterRepositorySet repositorySet;
    /**
     * Filter in effect when the dialog opened or was last applied. Its UUID is reported to the
     * manager as the previous filter.
     */
    private NFDisplayFilter initialDisplayFilter;
    private volatile UUID selectedFilterUuid;
    private volatile NFDisplayFilterEntry selectedFilterEntry;
    /**
     * Last accepted selection in the entries tree, restored when a new selection is rejected.
     */
    private TreePath currentTreePath;
    private DeviceInterfaceResolverCache deviceInterfaceCache;
    private ProtocolApplicationChangeListener protocolApplicationChangeListener;

    private int initialPanelWidth;
    private boolean isStillInitializing = true;

    private JButton addEntryButton;
    private JButton addOtherFilterButton;
    private JPanel advancedFiltersPanel;
    private JScrollPane advancedTabScrollPane;
    private JButton applyButton;
    private JCheckBox asnCheckBox;
    private JTextField asnDestTextField;
    private JComboBox asnMatchTypeComboBox;
    private JTextField asnSourceTextField;
    private JPanel basicFiltersPanel;
    private JScrollPane basicTabScrollPane;
    private JButton cancelButton;
    private JCheckBox cbTcpFlagAck;
    private JCheckBox cbTcpFlagCwr;
    private JCheckBox cbTcpFlagEce;
    private JCheckBox cbTcpFlagFin;
    private JCheckBox cbTcpFlagPsh;
    private JCheckBox cbTcpFlagRst;
    private JCheckBox cbTcpFlagSyn;
    private JCheckBox cbTcpFlagUrg;
    private JComboBox colorMappingComboBox;
    private JPanel colorMappingPanel;
    private JButton copyFilterButton;
    private JCheckBox countryCheckBox;
    private JButton countryDestLookUpButton;
    private JTextField countryDestTextField;
    private JComboBox countryEndPointComboBox;
    private JButton countrySourceLookUpButton;
    private JTextField countrySourceTextField;
    private JButton createFilterButton;
    private JButton deleteEntryButton;
    private JButton deleteFilterButton;
    private JButton destDomainLookUpButton;
    private JComboBox displayFilterComboBox;
    private JCheckBox dscpCheckBox;
    private JComboBox dscpComboBox;
    private JPanel filterEntriesTitlePanel;
    private JTree filterEntriesTree;
    private JCheckBox flowSizeCheckBox;
    private JButton flowSizeMaxButton;
    private JTextField flowSizeMaxTextField;
    private JTextField flowSizeMinTextField;
    private JPanel flowSizePanel;
    private JComboBox flowSizeRateByteComboBox;
    private JPanel flowSizeUnitPanel;
    private JTextArea flowSizeUnitTextArea;
    private JButton helpButton;
    private JRadioButton hideRadioButton;
    private JCheckBox interfaceCheckBox;
    private JComboBox interfaceDeviceComboBox;
    private JRadioButton interfaceInOrOutRadioButton;
    private JRadioButton interfaceInputRadioButton;
    private JComboBox interfaceInterfaceComboBox;
    private JRadioButton interfaceOutputRadioButton;
    private JCheckBox ipCheckBox;
    private JTextField ipDestTextField;
    private JComboBox ipEndPointComboBox;
    private JTextField ipSourceTextField;
    private JRadioButton ipv4OnlyRadioButton;
    private JRadioButton ipv4v6RadioButton;
    private JCheckBox ipv6FlowLabelCheckBox;
    private JTextField ipv6FlowLabelTextField;
    private JRadioButton ipv6OnlyRadioButton;
    private JCheckBox jitterMaxCheckBox;
    private JCheckBox jitterMeanCheckBox;
    private JCheckBox jitterMinCheckBox;
    private JCheckBox lossEventCountCheckBox;
    private JCheckBox macAddressCheckBox;
    private JTextField macAddressDestTextField;
    private JComboBox macAddressMatchTypeComboBox;
    private JTextField macAddressSourceTextField;
    private JCheckBox meanMediaBitRateCheckBox;
    private JScrollPane medianetTabScrollPane;
    private JButton moveEntryDownButton;
    private JButton moveEntryUpButton;
    private JCheckBox nextHopCheckBox;
    private JTextField nextHopTextField;
    private JButton okButton;
    private JCheckBox packetLossCheckBox;
    private JComboBox protocolAppComboBox;
    private JButton protocolAppCopyButton;
    private JButton protocolAppCreateButton;
    private JButton protocolAppEditButton;
    private JTree protocolAppTree;
    private JScrollPane protocolAppTreeScrollPane;
    private JCheckBox protocolPortsCheckBox;
    private JButton renameFilterButton;

    /**
     * Builds the custom components, wires every listener, sizes and places the dialog, and shows
     * it. Listeners added here call back into the dialog's state, so the initial actions near the
     * end run only after all of them are wired.
     */
    private void init() {
        // Hide the Medianet tab
        this.tabbedPane.remove(medianetTabScrollPane);

        this.getRootPane()
                .setDefaultButton(this.okButton);

        // Falls back to the ad hoc label when nothing is selected, the selected filter is missing,
        // or it is not editable.
        String selectedName = "[ad hoc filter]";
        if (this.selectedFilterUuid != null) {
            try {
                NFDisplayFilter displayFilter = this.repositorySet.getFilterRepository()
                        .getEntry(this.selectedFilterUuid);
                if (displayFilter != null && displayFilter.isEditable()) {
                    selectedName = this.repositorySet.getFilterRepository()
                            .getEntryName(this.selectedFilterUuid);
                }
            }
            catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Selected display filter does not exist. Using default.");
            }
        }

        DisplayFilterUiUtilities2.initializeComboBox(this.displayFilterComboBox,
                "Select a Display Filter",
                this.repositorySet.getFilterRepository()
                        .getSortedEntriesNameList(),
                selectedName);

        // The colour-mapping combo is replaced with a ColorMappingDefinitionComboBox and put back
        // in the same grid cell below.
        this.colorMappingPanel.remove(this.colorMappingComboBox);
        this.colorMappingComboBox = new ColorMappingDefinitionComboBox();
        this.colorMappingComboBox.setToolTipText(DisplayFilterUiUtilities.DISPLAY_FILTER_COLOR_MAPPING_COMBO_TOOLTIP);
        this.colorMappingComboBox.setMaximumRowCount(20);
        this.colorMappingComboBox.setFocusable(true);
        // Editable so mapping definitions can be changed through the combo. Its list-data events
        // drive the entry refresh below.
        this.colorMappingComboBox.setEditable(true);
        ((ColorMappingDefinitionComboBox) this.colorMappingComboBox).addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                // Nothing happens before the entries tree has a root.
                DisplayFilterMutableTreeNode rootNode = (DisplayFilterMutableTreeNode) filterEntriesTree.getModel()
                        .getRoot();

                if (rootNode != null) {
                    int i, childIndex, colorMappingIndex = e.getIndex0();
                    boolean isRemainingIndex;
                    NFDisplayFilterEntry filterEntry;
                    DisplayFilterMutableTreeNode childNode;
                    NFDisplayFilter displayFilter;

                    try {
                        displayFilter = repositorySet.getFilterRepository()
                                .getEntry(selectedFilterUuid);

                        // Index0 of the event is read as the colour-mapping index that changed. It
                        // counts as the remaining index only when it is the last position in the
                        // filter's definition list.
                        isRemainingIndex = colorMappingIndex == displayFilter.getColorMappingDefinitions()
                                .size() - 1;
                        for (childIndex = 0; childIndex < rootNode.getChildCount(); childIndex++) {
                            childNode = (DisplayFilterMutableTreeNode) rootNode.getChildAt(childIndex);
                            if (childNode != null && childNode.getUserObject() instanceof NFDisplayFilterEntry) {
                                filterEntry = (NFDisplayFilterEntry) childNode.getUserObject();

                                // An entry is redrawn when its own colour-mapping id equals the
                                // changed index. Hide entries are also redrawn when the changed
                                // index is the last definition, the one they use. For example,
                                // with 5 definitions a change at index 4 redraws every hide entry
                                // plus every entry whose id is 4, while a change at index 1
                                // redraws only entries with id 1.
                                if ((isRemainingIndex && isHideFilterEntry(filterEntry)) || (filterEntry.getColorMappingId() == colorMappingIndex)) {
                                    triggerFilterEntryNodeUpdate(childNode);
                                }
                            }
                        }

                        // Runs only when the selected filter was found.
                        checkChangedState();
                    }
                    catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                    }
                }
            }
        });
        this.colorMappingComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Hide entries never take a mapping from this combo, but their node is still
                // refreshed so the tree shows the current combo state.
                if (selectedFilterEntry != null && !isHideFilterEntry(selectedFilterEntry)) {
                    // The combo index is narrowed to a byte for setColorMappingId. A missing
                    // selection stays -1 and is skipped below. An index above 127 would wrap to a
                    // negative value and would also be skipped.
                    byte selectedIndex = (byte) colorMappingComboBox.getSelectedIndex();

                    if (selectedIndex > -1) {
                        selectedFilterEntry.setColorMappingId(selectedIndex);
                    }
                }

                // Runs even when no entry is selected or the selection is a hide entry.
                triggerSelectedNodeUpdate();
            }
        });

        // Column 1, row 0, filled horizontally: the cell the replaced combo was removed from.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        this.colorMappingPanel.add(this.colorMappingComboBox, gridBagConstraints);

        DisplayFilterUiUtilities2.initializeComboBox(this.protocolAppComboBox,
                "Select a Defined Protocol/Application",
                this.repositorySet.getDefinitionRepository()
                        .getSortedEntriesNameList(),
                null);

        List<String> ipEndPointItems = new ArrayList<String>();
        for (SourceDestinationMatchType matchType : Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getSupportedTypes()) {
            ipEndPointItems.add(Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getDescription(matchType));
        }
        DisplayFilterUiUtilities2.initializeComboBox(this.ipEndPointComboBox,
                "Select the Type Of Matching To Perform",
                ipEndPointItems,
                Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION));

        DisplayFilterUiUtilities2.initializeComboBox(this.dscpComboBox,
                "Select a DSCP value",
                DscpFilterUiUtilities.getSortedDscpList(),
                ((Dscp) Dscp.values()
                        .get(0))
                        .getDisplayName());

        // One unit card per flow size type, keyed by display name. The combo items use the same
        // display names, so a combo item can name its card directly.
        List<String> flowSizeTypeNames = new ArrayList<String>();
        for (FlowSizeFilter.FlowSizeType flowSizeType : FlowSizeFilter.FlowSizeType.values()) {
            flowSizeTypeNames.add(flowSizeType.getDisplayName());

            JTextArea unitTextArea = new JTextArea();
            unitTextArea.setBackground(this.flowSizePanel.getBackground());
            unitTextArea.setEditable(false);
            unitTextArea.setFont(this.flowSizePanel.getFont());
            unitTextArea.setRows(1);
            unitTextArea.setText(flowSizeType.getMeasurementLabel());
            unitTextArea.setAlignmentY(0.0F);
            unitTextArea.setAutoscrolls(false);
            unitTextArea.setBorder(BorderFactory.createEmptyBorder(0,
                    2,
                    0,
                    4));
            // Each unit label starts enabled or disabled to match the flow size checkbox.
            unitTextArea.setEnabled(this.flowSizeCheckBox.isSelected());
            unitTextArea.setMargin(new Insets(0,
                    0,
                    0,
                    0));
            this.flowSizeUnitPanel.add(flowSizeType.getDisplayName(),
                    unitTextArea);
        }
        ((CardLayout) this.flowSizeUnitPanel.getLayout()).removeLayoutComponent(this.flowSizeUnitTextArea);
        // The placeholder text area is taken out of both the layout and the panel, leaving only
        // the per-type cards.
        this.flowSizeUnitPanel.remove(this.flowSizeUnitTextArea);
        ((CardLayout) this.flowSizeUnitPanel.getLayout()).show(this.flowSizeUnitPanel,
                DEFAULT_FLOW_SIZE_TYPE.getDisplayName());

        DisplayFilterUiUtilities2.initializeComboBox(this.flowSizeRateByteComboBox,
                null,
                flowSizeTypeNames,
                DEFAULT_FLOW_SIZE_TYPE.getDisplayName());

        List<String> tcpFlagsMatchTypes = new ArrayList<String>();
        for (BooleanMatchType matchType : BooleanMatchType.values()) {
            tcpFlagsMatchTypes.add(matchType.name());
        }
        DisplayFilterUiUtilities2.initializeComboBox(this.tcpFlagsMatchComboBox,
                "Select the Type of Flag Matching To Perform",
                tcpFlagsMatchTypes,
                BooleanMatchType.AND.name());

        List<String> asnEndPointItems = new ArrayList<String>();
        for (SourceDestinationMatchType matchType : AsnSourceDestinationFilter.MATCH_TYPES.getSupportedTypes()) {
            asnEndPointItems.add(AsnSourceDestinationFilter.MATCH_TYPES.getDescription(matchType));
        }
        DisplayFilterUiUtilities2.initializeComboBox(this.asnMatchTypeComboBox,
                "Select the Type Of Matching To Perform",
                asnEndPointItems,
                AsnSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION));

        List<String> macAddressMatchTypeItems = new ArrayList<String>();
        for (SourceDestinationMatchType matchType : MacAddressSourceDestinationFilter.MATCH_TYPES.getSupportedTypes()) {
            macAddressMatchTypeItems.add(MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(matchType));
        }
        DisplayFilterUiUtilities2.initializeComboBox(this.macAddressMatchTypeComboBox,
                "Select the Type Of Matching To Perform",
                macAddressMatchTypeItems,
                MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION));

        List<String> vlanMatchTypeItems = new ArrayList<String>();
        for (SourceDestinationMatchType matchType : VlanSourceDestinationFilter.MATCH_TYPES.getSupportedTypes()) {
            vlanMatchTypeItems.add(VlanSourceDestinationFilter.MATCH_TYPES.getDescription(matchType));
        }
        DisplayFilterUiUtilities2.initializeComboBox(this.vlanMatchTypeComboBox,
                "Select the Type Of Matching To Perform",
                vlanMatchTypeItems,
                VlanSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION));

        List<String> countryMatchTypeItems = new ArrayList<String>();
        for (SourceDestinationMatchType matchType : CountrySourceDestinationFilter.MATCH_TYPES.getSupportedTypes()) {
            countryMatchTypeItems.add(CountrySourceDestinationFilter.MATCH_TYPES.getDescription(matchType));
        }
        DisplayFilterUiUtilities2.initializeComboBox(this.countryEndPointComboBox,
                "Select the Type Of Matching To Perform",
                countryMatchTypeItems,
                CountrySourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION));

        // Range text fields are limited to 200 characters.
        this.ipSourceTextField.setDocument(new BoundedPlainDocument(200));
        this.ipDestTextField.setDocument(new BoundedPlainDocument(200));
        this.asnSourceTextField.setDocument(new BoundedPlainDocument(200));
        this.asnDestTextField.setDocument(new BoundedPlainDocument(200));

        this.nextHopTextField.setDocument(new BoundedPlainDocument(200));
        this.ipv6FlowLabelTextField.setDocument(new BoundedPlainDocument(200));
        this.macAddressSourceTextField.setDocument(new BoundedPlainDocument(200));
        this.macAddressDestTextField.setDocument(new BoundedPlainDocument(200));
        this.vlanSourceTextField.setDocument(new BoundedPlainDocument(200));
        this.vlanDestTextField.setDocument(new BoundedPlainDocument(200));
        this.countrySourceTextField.setDocument(new BoundedPlainDocument(200));
        this.countryDestTextField.setDocument(new BoundedPlainDocument(200));

        SdfUiUtils.setupAutoTextSelection(this.ipSourceTextField);
        SdfUiUtils.setupAutoTextSelection(this.ipDestTextField);
        SdfUiUtils.setupAutoTextSelection(this.flowSizeMinTextField);
        SdfUiUtils.setupAutoTextSelection(this.flowSizeMaxTextField);
        SdfUiUtils.setupAutoTextSelection(this.asnSourceTextField);
        SdfUiUtils.setupAutoTextSelection(this.asnDestTextField);
        SdfUiUtils.setupAutoTextSelection(this.nextHopTextField);
        SdfUiUtils.setupAutoTextSelection(this.ipv6FlowLabelTextField);
        SdfUiUtils.setupAutoTextSelection(this.macAddressSourceTextField);
        SdfUiUtils.setupAutoTextSelection(this.macAddressDestTextField);
        SdfUiUtils.setupAutoTextSelection(this.vlanSourceTextField);
        SdfUiUtils.setupAutoTextSelection(this.vlanDestTextField);
        SdfUiUtils.setupAutoTextSelection(this.countrySourceTextField);
        SdfUiUtils.setupAutoTextSelection(this.countryDestTextField);

        // Brings the protocol controls in line with the initial combo state before any listener
        // fires.
        this.protocolApplicationComboBoxAction();

        this.protocolApplicationChangeListener = new ProtocolApplicationChangeListener() {
            @Override
            public void selectedSettingsChanged(String selectedProtocolApplication,
                                                List<String> sortedProtocolApplicationNameList) {
                try {
                    // The entries tree is rebuilt because entries may show definition details that
                    // just changed.
                    DisplayFilterUiUtilities2.regenerateTree(filterEntriesTree,
                            repositorySet.getFilterRepository()
                                    .getEntry(selectedFilterUuid),
                            repositorySet,
                            deviceInterfaceCache);
                }
                catch (EntryDoesNotExistException ednee) {
                    LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                }

                // A null list means only the selection changed, so the items are kept and only the
                // selection is moved.
                if (sortedProtocolApplicationNameList != null) {
                    DisplayFilterUiUtilities2.initializeComboBox(protocolAppComboBox,
                            "Select a Defined Protocol/Application",
                            sortedProtocolApplicationNameList,
                            selectedProtocolApplication);
                    protocolApplicationComboBoxAction();
                }
                else {
                    protocolAppComboBox.setSelectedItem(selectedProtocolApplication);
                    protocolApplicationComboBoxAction();
                }
            }

            @Override
            public void nameListChanged(String selectedProtocolApplication,
                                        List<String> sortedProtocolApplicationNameList) {
                DisplayFilterUiUtilities2.initializeComboBox(protocolAppComboBox,
                        "Select a Defined Protocol/Application",
                        sortedProtocolApplicationNameList,
                        selectedProtocolApplication);
                protocolApplicationComboBoxAction();
            }

            @Override
            public void nameListChanged(List<String> sortedProtocolApplicationNameList) {
                String selectedProtocolApplication = (String) protocolAppComboBox.getSelectedItem();
                if (selectedProtocolApplication != null) {
                    boolean nameFound = false;
                    for (String name : sortedProtocolApplicationNameList) {
                        // The previous selection is kept only if the new list still holds the
                        // name, compared ignoring case. Otherwise the combo is left without a
                        // selection.
                        if (name.equalsIgnoreCase(selectedProtocolApplication)) {
                            nameFound = true;
                            break;
                        }
                    }
                    if (!nameFound) {
                        selectedProtocolApplication = null;
                    }
                }
                DisplayFilterUiUtilities2.initializeComboBox(protocolAppComboBox,
                        "Select a Defined Protocol/Application",
                        sortedProtocolApplicationNameList,
                        selectedProtocolApplication);
                protocolApplicationComboBoxAction();
            }
        };
        // The listener is registered on the definition change manager of this repository set.
        this.repositorySet.getDefinitionChangeManager()
                .addListener(this.protocolApplicationChangeListener);

        // Closing the window takes the same path as Cancel.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        this.createFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createFilterAction();
            }
        });

        this.copyFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyFilterAction();
            }
        });

        this.deleteFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // References are collected first so the user can be warned, and so they can be
                // removed before the filter itself is deleted.
                Set<UUID> containedInUuidSet = repositorySet.getFilterRepository()
                        .findFilterUuidReferences(selectedFilterUuid);

                List<String> affectedFilterNames = new ArrayList<String>();
                for (UUID filterUuid : containedInUuidSet) {
                    try {
                        String filterName = repositorySet.getFilterRepository()
                                .getEntryName(filterUuid);
                        if (filterName != null && !"".equals(filterName)) {
                            affectedFilterNames.add(filterName);
                        }
                        else {
                            LOGGER.warn("Could not get name for filter " + filterUuid.toString() + ".");
                        }
                    }
                    catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Could not find filter " + filterUuid.toString() + " in filter repository.");
                    }
                }

                int dialogResult = JOptionPane.OK_OPTION;
                // Confirmation is asked only when other filters reference this one. Otherwise
                // deletion goes ahead.
                if (affectedFilterNames.size() > 0) {
                    dialogResult = DisplayFilterUiUtilities2.showConfirmationListDialog(DisplayFilterDialog.this,
                            "Confirm Filter Deletion",
                            "Do you want to continue? The following filters reference the filter about to be deleted:",
                            affectedFilterNames);
                }

                if (dialogResult == JOptionPane.OK_OPTION) {
                    // References are stripped before the delete so no remaining filter points at
                    // the removed UUID.
                    repositorySet.getFilterRepository()
                            .removeFilterUuidReferences(selectedFilterUuid,
                                    containedInUuidSet);

                    try {
                        repositorySet.getFilterRepository()
                                .deleteEntry(selectedFilterUuid);
                    }
                    catch (EntryDoesNotExistException ednee) {
                        LOGGER.debug("Could not find {} when attempting to delete the entry",
                                selectedFilterUuid);
                    }

                    // The next filter is the one after the deleted item, or the one before when it
                    // was last. For example, with 5 items, deleting index 1 selects index 2 and
                    // deleting index 4 selects index 3.
                    int selectedIndex = displayFilterComboBox.getSelectedIndex();
                    String nextSelectedDefinitionName = (String) displayFilterComboBox.getItemAt(0);
                    if (selectedIndex + 1 < displayFilterComboBox.getItemCount()) {
                        nextSelectedDefinitionName = (String) displayFilterComboBox.getItemAt(selectedIndex + 1);
                    }
                    else if (selectedIndex - 1 >= 0) {
                        nextSelectedDefinitionName = (String) displayFilterComboBox.getItemAt(selectedIndex - 1);
                    }

                    try {
                        resetDisplayFilterComboBoxAndTree(nextSelectedDefinitionName,
                                repositorySet.getFilterRepository()
                                        .getEntry(nextSelectedDefinitionName));
                    }
                    catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Display filter " + nextSelectedDefinitionName + " does not exist.");
                    }

                    displayFilterComboBoxAction();

                    // Reference availability is recomputed because the deleted filter may have
                    // been the only referenceable one.
                    setUserDefinedDisplayFilterState(repositorySet.getFilterRepository()
                            .areThereReferenceableDisplayFilters(selectedFilterUuid));

                    checkChangedState();
                }
            }
        });

        this.renameFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (selectedFilterUuid != null &&
                            repositorySet.getFilterRepository()
                                    .getEntry(selectedFilterUuid) instanceof NFDisplayFilter) {
                        NFDisplayFilter displayFilter = repositorySet.getFilterRepository()
                                .getEntry(selectedFilterUuid);

                        boolean cancelled = false;
                        boolean validNameEntered = false;
                        String newName = displayFilter.getName();
                        // Prompts until a unique name is accepted or the input dialog returns
                        // null. After a duplicate, the rejected name is shown again as the
                        // starting text.
                        do {
                            GenericInputDialog dialog = new GenericInputDialog(DisplayFilterDialog.this,
                                    "Rename Flow Display Filter",
                                    "Enter the new name for the display filter:",
                                    280,
                                    30,
                                    newName);
                            newName = dialog.getInputText();

                            if (newName != null) {
                                try {
                                    repositorySet.getFilterRepository()
                                            .renameEntry(selectedFilterUuid,
                                                    newName);
                                    validNameEntered = true;
                                }
                                catch (DuplicateNameException dne) {
                                    SdfUiUtils.showMessage(DisplayFilterDialog.this,
                                            "Duplicate Definition Name",
                                            "The name \"" + dne.getDuplicateName() + "\" is already in use. Please enter a different name.",
                                            JOptionPane.ERROR_MESSAGE);
                                }
                                catch (EntryDoesNotExistException ednee) {
                                    LOGGER.error("The specified display filter " + selectedFilterUuid
                                            + " does not exist.");
                                }
                            }
                            else {
                                // A null input is treated as cancel: the loop ends and no reset is
                                // done.
                                validNameEntered = true;
                                cancelled = true;
                            }
                        }
                        while (!validNameEntered);

                        if (!cancelled) {
                            resetDisplayFilterComboBoxAndTree(newName,
                                    displayFilter);
                        }

                        // Runs whether the rename was accepted or cancelled.
                        checkChangedState();
                    }
                    else {
                        throw new IllegalStateException("The currently selected protocol/application cannot be renamed.");
                    }
                }
                catch (EntryDoesNotExistException ednee) {
                    LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                }
            }
        });

        // Only SELECTED events are handled; the DESELECTED event of the previous item is ignored.
        this.displayFilterComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    displayFilterComboBoxAction();
                }
            }
        });

        this.addEntryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (selectedFilterUuid != null && repositorySet.getFilterRepository()
                            .getEntry(selectedFilterUuid) instanceof NFDisplayFilter) {
                        NFDisplayFilter displayFilter = repositorySet.getFilterRepository()
                                .getEntry(selectedFilterUuid);

                        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance();
                        // A new entry takes the next free colour-mapping index for this filter's
                        // definitions and entries.
                        entry.setColorMappingId(ColorMappingDefinitionUtils.getNextAvailableColorMappingIndex(displayFilter.getColorMappingDefinitions(),
                                displayFilter.getFilterEntries()));

                        // The index returned by addFilterEntry locates the new node among the
                        // root's children.
                        int selectNodeIndex = displayFilter.addFilterEntry(entry);
                        DisplayFilterUiUtilities2.regenerateTreeAddEntry(filterEntriesTree,
                                selectNodeIndex,
                                displayFilter,
                                repositorySet,
                                deviceInterfaceCache);
                        // The mapping combo is rebuilt after the tree because the entry count has
                        // changed.
                        initializeColorMappingComboBox();

                        // Display filter entries tree path selections are tricky - start backwards to select
                        JTree entriesTree = filterEntriesTree;
                        DisplayFilterMutableTreeNode rootNode = (DisplayFilterMutableTreeNode) entriesTree.getModel()
                                .getRoot();
                        DisplayFilterMutableTreeNode childNode = (DisplayFilterMutableTreeNode) rootNode.getChildAt(selectNodeIndex);
                        // The child index is not the row index, because expanded entries above add
                        // rows. The node's path is therefore converted to a row.
                        int selectRowIndex = entriesTree.getRowForPath(new TreePath(childNode.getPath()));

                        // Set before the row is selected, so the state is already in place when
                        // the selection listener runs.
                        setEntryEditableState(true);

                        entriesTree.setSelectionRow(selectRowIndex);
                        entriesTree.scrollRowToVisible(selectRowIndex);

                        // Refreshes the interface controls once the new entry is selected.
                        setInterfaceFilterSelection();

                        checkChangedState();
                    }
                    else {
                        throw new IllegalStateException("This button should not be active");
                    }
                }
                catch (EntryDoesNotExistException ednee) {
                    LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                }
            }
        });

        this.addOtherFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (selectedFilterUuid != null &&
                            repositorySet.getFilterRepository()
                                    .getEntry(selectedFilterUuid) instanceof NFDisplayFilter) {
                        NFDisplayFilter currentDisplayFilter = repositorySet.getFilterRepository()
                                .getEntry(selectedFilterUuid);

                        // Filters the current filter already references, keyed by name with the
                        // UUID as value. The insertion order keeps them in entry order for the
                        // left list.
                        Map<String, Object> leftMap = new LinkedHashMap<String, Object>();
                        NFDisplayFilterReference displayFilterReference;
                        NFDisplayFilter referencedDisplayFilter;

                        for (NFDisplayFilterEntry entry : currentDisplayFilter.getFilterEntries()) {
                            if (entry instanceof NFDisplayFilterReference) {
                                displayFilterReference = (NFDisplayFilterReference) entry;
                                try {
                                    referencedDisplayFilter = repositorySet.getFilterRepository()
                                            .getEntry(displayFilterReference.getUuid());

                                    leftMap.put(referencedDisplayFilter.getName(),
                                            referencedDisplayFilter.getAlternateId());
                                }
                                catch (EntryDoesNotExistException ednee) {
                                    LOGGER.warn("Could not get display filter " + displayFilterReference.getUuid());
                                }
                            }
                        }

                        Map<String, Object> rightMap = new LinkedHashMap<String, Object>();
                        Set<UUID> usedUuidSet;

                        for (NFDisplayFilter displayFilter : repositorySet.getFilterRepository()
                                .getEntryListCopy()) {
                            // The used-UUID set of the candidate is merged with the set of the
                            // current filter, so one membership test covers both directions.
                            usedUuidSet = repositorySet.getFilterRepository()
                                    .getUsedFilterUuidSet(displayFilter.getAlternateId());
                            usedUuidSet.addAll(repositorySet.getFilterRepository()
                                    .getUsedFilterUuidSet(currentDisplayFilter.getAlternateId()));

                            // A filter is offered only if it is not the no-filtering entry, does
                            // not already use the current filter, and is not already used by
                            // either side. This keeps a reference from creating a loop. For
                            // example, if A uses B, then A is not offered while B is being edited.
                            if (!displayFilter.getAlternateId()
                                    .equals(NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID) && !usedUuidSet.contains(
                                    currentDisplayFilter.getAlternateId()) && !usedUuidSet.contains(displayFilter.getAlternateId())) {
                                // The current filter is never offered as a reference to itself.
                                if (!currentDisplayFilter.getAlternateId()
                                        .equals(displayFilter.getAlternateId())) {
                                    rightMap.put(displayFilter.getName(),
                                            displayFilter.getAlternateId());
                                }
                            }
                        }

                        // The right-hand limit is the remaining room under the 50-entry cap, plus
                        // the references already present, since those are shown on the left and
                        // count again there. For example, a filter with 30 entries of which 4 are
                        // references allows 50 - 30 + 4 = 24 filters on the left.
                        GenericSideBySideListSelectionDialog dialog = new GenericSideBySideListSelectionDialog(DisplayFilterDialog.this,
                                "Add/Remove Other Display Filters",
                                500,
                                "Other display filters can be added to the current filter as entries. Select the filters to be added in the right hand list and click on the \"Add Filters\" button.\n\nMultiple filters can be selected by pressing the CTRL key while selecting items in the list. The maximum number that can be selected will be limited such that adding the selections will not exceed the maximum filter entry limit of 50 entries.",
                                "Display Filters Added",
                                leftMap,
                                false,
                                50 - currentDisplayFilter.getFilterEntries()
                                        .size() + leftMap.size(),
                                SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_left.png"),
                                "Add Filters",
                                "Display Filters Available",
                                rightMap,
                                false,
                                0,
                                SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/arrow_right.png"),
                                "Remove Filters");
                        try {
                            // Nothing is changed when the left map is null. The dialog is still
                            // disposed by the finally block.
                            if (dialog.getLeftListMap() != null) {
                                // Every filter still in the right list has its reference removed,
                                // which also covers filters the user moved back from the left.
                                for (Object uuid : dialog.getRightListMap()
                                        .values()) {
                                    currentDisplayFilter.removeFilterEntryFilterReference((UUID) uuid);
                                }

                                // Ends up as the index of the last reference added, or 0 when
                                // nothing new was added, and that row is selected afterwards.
                                int selectedEntryIndex = 0;

                                NFDisplayFilterReference addedReference;
                                for (Object uuid : dialog.getLeftListMap()
                                        .values()) {
                                    // Filters that are already referenced are skipped so no
                                    // duplicate reference is added. Each new reference gets the
                                    // next free colour-mapping index at the moment it is added.
                                    if (!currentDisplayFilter.containsFilterEntryFilterReference((UUID) uuid)) {
                                        addedReference = NFDisplayFilterReference.newInstance((UUID) uuid,
                                                ColorMappingDefinitionUtils.getNextAvailableColorMappingIndex(
                                                        currentDisplayFilter.getColorMappingDefinitions(),
                                                        currentDisplayFilter.getFilterEntries()));

                                        selectedEntryIndex = currentDisplayFilter.addFilterEntry(addedReference);
                                    }
                                }

                                resetDisplayFilterComboBoxAndTree(currentDisplayFilter.getName(),
                                        currentDisplayFilter);

                                // Display filter entries tree path selections are tricky - start backwards to select
                                JTree entriesTree = filterEntriesTree;
                                DisplayFilterMutableTreeNode rootNode = (DisplayFilterMutableTreeNode) entriesTree.getModel()
                                        .getRoot();
                                DisplayFilterMutableTreeNode childNode = (DisplayFilterMutableTreeNode) rootNode.getChildAt(
                                        selectedEntryIndex);
                                int selectRowIndex = entriesTree.getRowForPath(new TreePath(childNode.getPath()));

                                entriesTree.setSelectionRow(selectRowIndex);
                                entriesTree.scrollRowToVisible(selectRowIndex);
                            }
                        }
                        finally {
                            // The selection dialog is disposed whichever path is taken, including
                            // when an exception is thrown.
                            dialog.dispose();
                        }

                        checkChangedState();
                    }
                }
                catch (EntryDoesNotExistException ednee) {
                    LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                }
            }
        });

        this.deleteEntryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath selectedPath = filterEntriesTree.getSelectionPath();

                // Find the position of the entry to be deleted
                JTree entriesTree = filterEntriesTree;
                DisplayFilterMutableTreeNode rootNode = (DisplayFilterMutableTreeNode) entriesTree.getModel()
                        .getRoot();
                DisplayFilterMutableTreeNode childNode = (DisplayFilterMutableTreeNode) rootNode.getFirstChild();
                int childCount = 0;
                // Walks the root's children in order and counts up to and including the selected
                // one, so childCount is a 1-based position. For example, selecting the third entry
                // leaves childCount at 3, and index 2 is removed.
                while (childNode != null) {
                    childCount++;
                    TreePath childPath = new TreePath(childNode.getPath());
                    if (childPath.equals(selectedPath)) {
                        childNode = null;
                    }
                    else {
                        childNode = (DisplayFilterMutableTreeNode) childNode.getNextSibling();
                    }
                }

                try {
                    if (childCount > 0 && selectedFilterUuid != null && repositorySet.getFilterRepository()
                            .getEntry(selectedFilterUuid) instanceof NFDisplayFilter) {
                        NFDisplayFilter displayFilter = repositorySet.getFilterRepository()
                                .getEntry(selectedFilterUuid);
                        // Only removes when the counted position exists in the filter's entry
                        // list.
                        if (childCount <= displayFilter.getFilterEntries()
                                .size()) {
                            // The list index is one less than the counted position.
                            displayFilter.removeFilterEntry(childCount - 1);

                            // If any of the four validity flags is false, the IP fields are
                            // cleared and all four flags are reset. The tree selection listener
                            // refuses to move away while any of them is false, so a stale invalid
                            // flag would otherwise lock the selection.
                            if (!isValidSrcIpEntryState() || !isValidDstIpEntryState() || !isValidMinFlowSizeEntryState() ||
                                    !isValidMaxFlowSizeEntryState()) {
                                ipSourceTextField.setText("");
                                ipDestTextField.setText("");

                                setValidSrcIpEntryState(true);
                                setValidDstIpEntryState(true);
                                setValidMinFlowSizeEntryState(true);
                                setValidMaxFlowSizeEntryState(true);
                            }

                            // The tree helper is given the same 1-based position that was counted
                            // above.
                            DisplayFilterUiUtilities2.regenerateTreeRemoveEntry(entriesTree,
                                    childCount,
                                    displayFilter,
                                    repositorySet,
                                    deviceInterfaceCache);
                            initializeColorMappingComboBox();
                        }
                    }
                }
                catch (EntryDoesNotExistException ednee) {
                    LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                }

                checkChangedState();
            }
        });

        this.moveEntryUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) filterEntriesTree.getLastSelectedPathComponent();

                // Only level-1 nodes, the entries directly under the root, can be moved. The
                // detail rows beneath an entry are ignored.
                if (selectedNode != null && selectedNode.getLevel() == 1) {
                    int entryIndex = selectedNode.getParent()
                            .getIndex(selectedNode);
                    try {
                        NFDisplayFilter displayFilter = repositorySet.getFilterRepository()
                                .getEntry(selectedFilterUuid);
                        // The first entry cannot move up.
                        if (entryIndex > 0 && displayFilter.getFilterEntries()
                                .size() > 0) {
                            displayFilter.moveFilterEntryUp(entryIndex);

                            // Regenerate the entire tree (re-paint)
                            DisplayFilterUiUtilities2.regenerateTree(filterEntriesTree,
                                    displayFilter,
                                    repositorySet,
                                    deviceInterfaceCache);

                            // After the tree is regenerated, the selection is moved one row up to
                            // follow the entry. If no selection survives the regeneration, row 0
                            // is selected.
                            int selectedRow = 0;
                            // Display filter entries tree path selections are tricky
                            TreePath selectedPath = filterEntriesTree.getSelectionPath();
                            if (selectedPath != null) {
                                selectedRow = filterEntriesTree.getRowForPath(selectedPath);
                                selectedRow--;
                            }
                            filterEntriesTree.setSelectionRow(selectedRow);
                        }
                    }
                    catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                    }
                }
            }
        });

        this.moveEntryDownButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) filterEntriesTree.getLastSelectedPathComponent();

                if (selectedNode != null && selectedNode.getLevel() == 1) {
                    int entryIndex = selectedNode.getParent()
                            .getIndex(selectedNode);
                    try {
                        NFDisplayFilter displayFilter = repositorySet.getFilterRepository()
                                .getEntry(selectedFilterUuid);
                        // The last entry cannot move down.
                        if (entryIndex < displayFilter.getFilterEntries()
                                .size() - 1) {
                            displayFilter.moveFilterEntryDown(entryIndex);

                            // Regenerate the entire tree (re-paint)
                            DisplayFilterUiUtilities2.regenerateTree(filterEntriesTree,
                                    displayFilter,
                                    repositorySet,
                                    deviceInterfaceCache);

                            // Same as for moving up, but one row down.
                            int selectedRow = 0;
                            // Display filter entries tree path selections are tricky
                            TreePath selectedPath = filterEntriesTree.getSelectionPath();
                            if (selectedPath != null) {
                                selectedRow = filterEntriesTree.getRowForPath(selectedPath);
                                selectedRow++;
                            }
                            filterEntriesTree.setSelectionRow(selectedRow);
                        }
                    }
                    catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                    }
                }
            }
        });

        this.filterEntriesTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Only allow a new selection while the current entry is valid
                if (isValidSrcIpEntryState() && isValidDstIpEntryState() && isValidMinFlowSizeEntryState() &&
                        isValidMaxFlowSizeEntryState()) {
                    // Kept so a rejected selection can be rolled back to it.
                    currentTreePath = filterEntriesTree.getSelectionPath();

                    DisplayFilterMutableTreeNode node = (DisplayFilterMutableTreeNode) filterEntriesTree.getLastSelectedPathComponent();

                    if (node != null) {
                        DisplayFilterDialog.this.implementTreeNodeSelection(node.getUserObject(), node.isLeaf());
                    }
                    else {
                        selectedFilterEntry = null;
                        setUiEnabledState();
                    }
                }
                else {
                    // A change is rejected while the current entry has an invalid IP or flow-size
                    // field, and the previous path is put back.
                    filterEntriesTree.setSelectionPath(currentTreePath);
                }
            }
        });

        this.filterEntriesTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                TreePath expandedPath = event.getPath();
                DisplayFilterMutableTreeNode expandedNode = (DisplayFilterMutableTreeNode) expandedPath.getLastPathComponent();
                // All children of the expanded node are reported as changed so the tree re-renders
                // their rows from the current entry data.
                int[] childNodes = new int[expandedNode.getChildCount()];
                for (int childIndex = 0; childIndex < expandedNode.getChildCount(); childIndex++) {
                    childNodes[childIndex] = childIndex;
                }
                if (childNodes != null && childNodes.length > 0) {
                    ((DefaultTreeModel) filterEntriesTree.getModel()).nodesChanged(expandedNode,
                            childNodes);
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                // Not used
            }
        });

        // A JTree shows renderer tooltips only once it is registered with the ToolTipManager.
        ToolTipManager.sharedInstance()
                .registerComponent(this.filterEntriesTree);

        this.showRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only editable settings entries are changed; reference entries ignore these radio
                // buttons.
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    selectedFilterEntry.setFilterEntryAction(FilterEntryAction.SHOW);
                    // Switching between show and hide changes which colour mapping applies, so the
                    // combo selection is refreshed.
                    setColorMappingSelection();

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.hideRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    selectedFilterEntry.setFilterEntryAction(FilterEntryAction.HIDE);
                    setColorMappingSelection();

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.ipv4OnlyRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    selectedFilterEntry.setIpVersionMatchType(IpVersionMatchType.IPv4);

                    // A version change reruns the IP, next-hop and flow-label updates because
                    // their parsing depends on the match type.
                    setUiEnabledState();
                    setIpFilterSelection();
                    setNextHopFilterSelection();
                    setIpv6FlowLabelFilterSelection();

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.ipv6OnlyRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    selectedFilterEntry.setIpVersionMatchType(IpVersionMatchType.IPv6);

                    setUiEnabledState();
                    setIpFilterSelection();
                    setNextHopFilterSelection();
                    setIpv6FlowLabelFilterSelection();

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.ipv4v6RadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    selectedFilterEntry.setIpVersionMatchType(IpVersionMatchType.IPv4_AND_IPv6);
                    setIpFilterSelection();

                    setUiEnabledState();
                    setNextHopFilterSelection();
                    setIpv6FlowLabelFilterSelection();

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.protocolPortsCheckBox.addActionListener(new EnableFilterCheckBoxActionListener(FilterOn.PROTOCOL_APPLICATION,
                this.protocolPortsCheckBox) {
            @Override
            public void enableAction() {
                protocolApplicationComboBoxAction();
            }

            @Override
            public void disableAction() {
                protocolApplicationComboBoxAction();
            }
        });

        this.protocolAppComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    protocolApplicationComboBoxAction();
                }
            }
        });

        this.protocolAppCreateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedProtocolApplicationName = (String) protocolAppComboBox.getSelectedItem();

                // Stays null when no definition is selected or the selected name is not found.
                UUID selectedDefinitionUuid = null;

                if (selectedProtocolApplicationName != null) {
                    ProtocolApplicationDefinition selectedProtocolApplication = null;
                    try {
                        selectedProtocolApplication = repositorySet.getDefinitionRepository()
                                .getEntry(selectedProtocolApplicationName);
                    }
                    catch (EntryDoesNotExistException ednee) {
                        LOGGER.warn("Protocol application definition " + selectedProtocolApplicationName + " does not exist.");
                    }

                    if (selectedProtocolApplication != null) {
                        selectedDefinitionUuid = selectedProtocolApplication.getAlternateId();
                    }
                }

                new ProtocolApplicationDialog(DisplayFilterDialog.this,
                        true,
                        selectedDefinitionUuid,
                        ProtocolApplicationDialog.InitialAction.CREATE_DEFINITION,
                        repositorySet,
                        services);
            }
        });

        this.protocolAppEditButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedProtocolApplicationName = (String) protocolAppComboBox.getSelectedItem();

                ProtocolApplicationDefinition selectedProtocolApplication = null;
                try {
                    selectedProtocolApplication = repositorySet.getDefinitionRepository()
                            .getEntry(selectedProtocolApplicationName);
                }
                catch (EntryDoesNotExistException ednee) {
                    LOGGER.warn("Protocol application definition " + selectedProtocolApplicationName + " does not exist.");
                }

                new ProtocolApplicationDialog(DisplayFilterDialog.this,
                        true,
                        selectedProtocolApplication.getAlternateId(),
                        null,
                        repositorySet,
                        services);
            }
        });

        this.protocolAppCopyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedProtocolApplicationName = (String) protocolAppComboBox.getSelectedItem();

                ProtocolApplicationDefinition selectedProtocolApplication = null;
                try {
                    selectedProtocolApplication = repositorySet.getDefinitionRepository()
                            .getEntry(selectedProtocolApplicationName);
                }
                catch (EntryDoesNotExistException ednee) {
                    LOGGER.warn("Protocol application definition " + selectedProtocolApplicationName + " does not exist.");
                }

                new ProtocolApplicationDialog(DisplayFilterDialog.this,
                        true,
                        selectedProtocolApplication.getAlternateId(),
                        ProtocolApplicationDialog.InitialAction.COPY_DEFINITION,
                        repositorySet,
                        services);
            }
        });

        this.protocolAppTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Do nothing
            }
        });

        this.ipCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (ipCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.IP);

                        if (selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv4)) {
                            // An empty field counts as valid. IPv4 parsing applies only to the
                            // IPv4 match type; IPv6 and IPv4_AND_IPv6 both use the IPv6 check.
                            setValidSrcIpEntryState("".equals(ipSourceTextField.getText()
                                    .trim()) || NFDisplayFilterParsers.validateIpv4AddressRangeString(ipSourceTextField.getText()));
                            setValidDstIpEntryState("".equals(ipDestTextField.getText()
                                    .trim()) || NFDisplayFilterParsers.validateIpv4AddressRangeString(ipDestTextField.getText()));
                        }
                        else {
                            setValidSrcIpEntryState("".equals(ipSourceTextField.getText()
                                    .trim()) || NFDisplayFilterParsers.validateIpv6AddressRangeString(ipSourceTextField.getText()));
                            setValidDstIpEntryState("".equals(ipDestTextField.getText()
                                    .trim()) || NFDisplayFilterParsers.validateIpv6AddressRangeString(ipDestTextField.getText()));
                        }
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.IP);

                        setValidSrcIpEntryState(true);
                        setValidDstIpEntryState(true);
                    }

                    ipMatchingComboBoxAction();

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.ipEndPointComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    ipMatchingComboBoxAction();
                }
            }
        });

        this.ipSourceTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        // Only IPv4 and IPv6 match types are handled here. With IPv4_AND_IPv6
                        // selected, the text is neither checked nor stored, and only the node
                        // refresh and change check run.
                        if (selectedFilterEntry != null && selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv4)) {
                            // Undoing the edit that just happened reverts the field to its
                            // previous text, so the checks below see the text without the rejected
                            // characters.
                            if (!NFDisplayFilterParsers.validateIpv4TextFieldCharacters(ipSourceTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && selectedFilterEntry != null) {
                                SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntry.getIpFilter();
                                // An IP filter of the matching version is created the first time
                                // the field is edited for an entry that has none.
                                if (ipFilter == null) {
                                    ipFilter = Ipv4AddressSourceDestinationFilter.newInstance();
                                    selectedFilterEntry.setIpv4Filter((Ipv4AddressSourceDestinationFilter) ipFilter);
                                }

                                validated = NFDisplayFilterParsers.validateIpv4AddressRangeString(ipSourceTextField.getText());
                                // The text is stored even when it does not parse, together with
                                // the result of the check, so the entry keeps what the user typed.
                                ipFilter.setSourceValuesString(ipSourceTextField.getText(),
                                        validated);

                                // The validity flag that gates tree selection is updated only
                                // while the IP checkbox is on. An empty field counts as valid.
                                if (ipCheckBox.isSelected()) {
                                    setValidSrcIpEntryState("".equals(ipSourceTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }
                        else if (selectedFilterEntry != null && selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv6)) {
                            if (!NFDisplayFilterParsers.validateIpv6TextFieldCharacters(ipSourceTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && DisplayFilterDialog.this.selectedFilterEntry != null) {
                                SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntry.getIpFilter();
                                if (ipFilter == null) {
                                    ipFilter = Ipv6AddressSourceDestinationFilter.newInstance();
                                    selectedFilterEntry.setIpv6Filter((Ipv6AddressSourceDestinationFilter) ipFilter);
                                }

                                validated = NFDisplayFilterParsers.validateIpv6AddressRangeString(ipSourceTextField.getText());
                                ipFilter.setSourceValuesString(ipSourceTextField.getText(),
                                        validated);

                                if (ipCheckBox.isSelected()) {
                                    setValidSrcIpEntryState("".equals(ipSourceTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.sourceDomainLookUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                domainLookUpButtonAction(DisplayFilterDialog.this.ipSourceTextField);
            }
        });

        this.ipDestTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        if (selectedFilterEntry != null && selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv4)) {
                            if (!NFDisplayFilterParsers.validateIpv4TextFieldCharacters(ipDestTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && selectedFilterEntry != null) {
                                SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntry.getIpFilter();
                                if (ipFilter == null) {
                                    ipFilter = Ipv4AddressSourceDestinationFilter.newInstance();
                                    selectedFilterEntry.setIpv4Filter((Ipv4AddressSourceDestinationFilter) ipFilter);
                                }

                                validated = NFDisplayFilterParsers.validateIpv4AddressRangeString(ipDestTextField.getText());
                                ipFilter.setDestinationValuesString(ipDestTextField.getText(),
                                        validated);

                                if (ipCheckBox.isSelected()) {
                                    setValidDstIpEntryState("".equals(ipDestTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }
                        else if (selectedFilterEntry != null && selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv6)) {
                            if (!NFDisplayFilterParsers.validateIpv6TextFieldCharacters(ipDestTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && DisplayFilterDialog.this.selectedFilterEntry != null) {
                                SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntry.getIpFilter();
                                if (ipFilter == null) {
                                    ipFilter = Ipv6AddressSourceDestinationFilter.newInstance();
                                    selectedFilterEntry.setIpv6Filter((Ipv6AddressSourceDestinationFilter) ipFilter);
                                }

                                validated = NFDisplayFilterParsers.validateIpv6AddressRangeString(ipDestTextField.getText());
                                ipFilter.setDestinationValuesString(ipDestTextField.getText(),
                                        validated);

                                if (ipCheckBox.isSelected()) {
                                    setValidDstIpEntryState("".equals(ipDestTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.destDomainLookUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                domainLookUpButtonAction(DisplayFilterDialog.this.ipDestTextField);
            }
        });

        this.dscpCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (dscpCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.DSCP);
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.DSCP);
                    }

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.dscpComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (dscpComboBox.getSelectedIndex() > -1) {
                        // The combo index itself is stored, so the order returned by
                        // getSortedDscpList decides the stored value.
                        selectedFilterEntry.setDscpValue(dscpComboBox.getSelectedIndex());

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                }
            }
        });

        this.flowSizeCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (flowSizeCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.FLOW_SIZE);

                        checkMinFlowSizeValidEntry();
                        checkMaxFlowSizeValidEntry();
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.FLOW_SIZE);

                        setValidMinFlowSizeEntryState(true);
                        setValidMaxFlowSizeEntryState(true);
                    }

                    flowSizeComboBoxAction();

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.flowSizeRateByteComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    flowSizeComboBoxAction();
                }
            }
        });

        this.flowSizeMinTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        if (isEntryEditableState() && selectedFilterEntry != null &&
                                selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                            // Before an entry has a flow size filter, characters are checked
                            // against the default RATE type.
                            FlowSizeFilter.FlowSizeType flowSizeType = DEFAULT_FLOW_SIZE_TYPE;
                            if (selectedFilterEntry.getFlowSizeFilter() != null) {
                                flowSizeType = selectedFilterEntry.getFlowSizeFilter()
                                        .getFlowSizeType();
                            }

                            if (!FlowSizeFilter.validateFlowSizeTextFieldCharacters(flowSizeType,
                                    flowSizeMinTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            FlowSizeFilter flowSizeFilter = selectedFilterEntry.getFlowSizeFilter();
                            if (flowSizeFilter == null) {
                                flowSizeFilter = FlowSizeFilter.newInstance();
                                flowSizeFilter.setMaxSizeString(flowSizeMaxTextField.getText());
                            }
                            flowSizeFilter.setMinSizeString(flowSizeMinTextField.getText());

                            if (flowSizeCheckBox.isSelected()) {
                                checkMinFlowSizeValidEntry();
                            }

                            triggerSelectedNodeUpdate();
                            setUiEnabledState();
                        }
                        else {
                            setValidMinFlowSizeEntryState(true);
                            setValidMaxFlowSizeEntryState(true);
                        }

                        checkChangedState();
                    }
                });

        this.flowSizeMaxTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        if (isEntryEditableState() && selectedFilterEntry != null &&
                                selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                            FlowSizeFilter.FlowSizeType flowSizeType = DEFAULT_FLOW_SIZE_TYPE;
                            if (selectedFilterEntry.getFlowSizeFilter() != null) {
                                flowSizeType = selectedFilterEntry.getFlowSizeFilter()
                                        .getFlowSizeType();
                            }

                            if (!FlowSizeFilter.validateFlowSizeTextFieldCharacters(flowSizeType,
                                    flowSizeMaxTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            FlowSizeFilter flowSizeFilter = selectedFilterEntry.getFlowSizeFilter();
                            if (flowSizeFilter == null) {
                                flowSizeFilter = FlowSizeFilter.newInstance();
                                flowSizeFilter.setMinSizeString(flowSizeMinTextField.getText());
                            }
                            flowSizeFilter.setMaxSizeString(flowSizeMaxTextField.getText());

                            if (flowSizeCheckBox.isSelected()) {
                                checkMaxFlowSizeValidEntry();
                            }

                            triggerSelectedNodeUpdate();
                            setUiEnabledState();
                        }
                        else {
                            setValidMinFlowSizeEntryState(true);
                            setValidMaxFlowSizeEntryState(true);
                        }

                        checkChangedState();
                    }
                });

        this.flowSizeMaxButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                    FlowSizeFilter.FlowSizeType flowSizeType = selectedFilterEntry.getFlowSizeFilter()
                            .getFlowSizeType();
                    // Setting the text replaces the document contents, which fires the
                    // undoable-edit listener of the max field. The new maximum is therefore
                    // character-checked, stored and validated there, just like typed input.
                    flowSizeMaxTextField.setText(Long.toString(flowSizeType.getMaximumSize()));
                }
            }
        });

        this.interfaceCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (interfaceCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.INTERFACE);

                        FlowInterfaceFilter interfaceFilter = selectedFilterEntry.getInterfaceFilter();

                        String selectedDeviceName = (String) interfaceDeviceComboBox.getSelectedItem();
                        if (selectedDeviceName != null) {
                            // A leading asterisk marks a current device in the combo, as built
                            // further down, and is stripped before the cache lookup.
                            selectedDeviceName = DisplayFilterUiUtilities.stripPrependAsterisk(selectedDeviceName);

                            NFFilteringDeviceInfo deviceInfo;
                            try {
                                deviceInfo = deviceInterfaceCache.getEntry(selectedDeviceName);
                                String selectedInterfaceName = (String) interfaceInterfaceComboBox.getSelectedItem();
                                if (selectedInterfaceName != null) {
                                    selectedInterfaceName = DisplayFilterUiUtilities.stripPrependAsterisk(selectedInterfaceName);

                                    // A filter is created only when the entry has none yet. An
                                    // existing interface filter keeps its device and interface,
                                    // and the checkbox only toggles FILTER_ON.
                                    if (interfaceFilter == null) {
                                        NFFlowInterface interfaceFilterDirection;
                                        if (interfaceInputRadioButton.isSelected()) {
                                            interfaceFilterDirection = NFFlowInterface.INPUT;
                                        }
                                        else if (interfaceOutputRadioButton.isSelected()) {
                                            interfaceFilterDirection = NFFlowInterface.OUTPUT;
                                        }
                                        else {
                                            // With neither Inbound nor Outbound selected, the
                                            // direction falls back to combined.
                                            interfaceFilterDirection = NFFlowInterface.INPUT_OR_OUTPUT;
                                        }
                                        interfaceFilter = FlowInterfaceFilter.newInstance(deviceInfo.getAlternateId(),
                                                selectedInterfaceName,
                                                interfaceFilterDirection);
                                        selectedFilterEntry.setInterfaceFilter(interfaceFilter);
                                    }
                                }
                            }
                            catch (EntryDoesNotExistException ednee) {
                                LOGGER.warn("Unable to get device information for " + selectedDeviceName);
                            }
                        }
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.INTERFACE);
                    }

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.interfaceInputRadioButton.setText("Inbound");
        this.interfaceInputRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    FlowInterfaceFilter interfaceFilter = selectedFilterEntry.getInterfaceFilter();

                    if (interfaceFilter != null) {
                        interfaceFilter.setInterfaceFilterDirection(NFFlowInterface.INPUT);
                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                }
            }
        });

        this.interfaceOutputRadioButton.setText("Outbound");
        this.interfaceOutputRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    FlowInterfaceFilter interfaceFilter = selectedFilterEntry.getInterfaceFilter();

                    if (interfaceFilter != null) {
                        interfaceFilter.setInterfaceFilterDirection(NFFlowInterface.OUTPUT);
                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                }
            }
        });

        this.interfaceInOrOutRadioButton.setText("Inbound and Outbound Combined");
        this.interfaceInOrOutRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    FlowInterfaceFilter interfaceFilter = selectedFilterEntry.getInterfaceFilter();

                    if (interfaceFilter != null) {
                        interfaceFilter.setInterfaceFilterDirection(NFFlowInterface.INPUT_OR_OUTPUT);
                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                }
            }
        });

        this.tcpFlagsCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (tcpFlagsCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.TCP_FLAGS);
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.TCP_FLAGS);
                    }

                    // A TCP flags filter is created on both check and uncheck, so the flag
                    // checkboxes and the match combo always find one on this entry.
                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.cbTcpFlagCwr.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.CWR,
                            cbTcpFlagCwr.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.cbTcpFlagEce.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.ECE,
                            cbTcpFlagEce.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.cbTcpFlagUrg.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.URG,
                            cbTcpFlagUrg.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.cbTcpFlagAck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.ACK,
                            cbTcpFlagAck.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.cbTcpFlagPsh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.PSH,
                            cbTcpFlagPsh.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.cbTcpFlagRst.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.RST,
                            cbTcpFlagRst.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.cbTcpFlagSyn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.SYN,
                            cbTcpFlagSyn.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.cbTcpFlagFin.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                    if (tcpFlagsFilter == null) {
                        tcpFlagsFilter = TcpFlagsFilter.newInstance();
                        selectedFilterEntry.setTcpFlagsFilter(tcpFlagsFilter);
                    }

                    tcpFlagsFilter.setFlag(TcpFlags.FIN,
                            cbTcpFlagFin.isSelected());

                    triggerSelectedNodeUpdate();

                    checkChangedState();
                }
            }
        });

        this.tcpFlagsMatchComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (tcpFlagsMatchComboBox.getSelectedIndex() > -1) {
                        TcpFlagsFilter tcpFlagsFilter = selectedFilterEntry.getTcpFlagsFilter();
                        // The combo items were built from BooleanMatchType.name(), so valueOf
                        // turns the selected text back into the constant.
                        tcpFlagsFilter.setMatchType(BooleanMatchType.valueOf((String) tcpFlagsMatchComboBox.getSelectedItem()));

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                }
            }
        });

        this.asnCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (asnCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.ASN);

                        // ASN values are checked as unsigned short ranges. An empty field counts
                        // as valid.
                        setValidSrcAsnEntryState("".equals(asnSourceTextField.getText()
                                .trim()) || NFDisplayFilterParsers.validateUnsignedShortRangeString(asnSourceTextField.getText()));
                        setValidDstAsnEntryState("".equals(asnDestTextField.getText()
                                .trim()) || NFDisplayFilterParsers.validateUnsignedShortRangeString(asnDestTextField.getText()));
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.ASN);

                        setValidSrcAsnEntryState(true);
                        setValidDstAsnEntryState(true);
                    }

                    asnMatchingComboBoxAction();

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.asnMatchTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    asnMatchingComboBoxAction();
                }
            }
        });

        this.asnSourceTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        // The character check and undo happen before the entry is checked, so they
                        // apply even when no settings entry is selected.
                        if (!NFDisplayFilterParsers.validateNumberRangeStringCharacters(asnSourceTextField.getText())) {
                            e.getEdit()
                                    .undo();
                        }

                        if (isEntryEditableState() && selectedFilterEntry != null &&
                                selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                            AsnSourceDestinationFilter asnSourceDestinationFilter = selectedFilterEntry.getAsnSourceDestinationFilter();
                            if (asnSourceDestinationFilter == null) {
                                asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance();
                                selectedFilterEntry.setAsnSourceDestinationFilter(asnSourceDestinationFilter);
                            }

                            validated = NFDisplayFilterParsers.validateUnsignedShortRangeString(asnSourceTextField.getText());
                            asnSourceDestinationFilter.setSourceValuesString(asnSourceTextField.getText(),
                                    validated);

                            if (asnCheckBox.isSelected()) {
                                setValidSrcAsnEntryState("".equals(asnSourceTextField.getText()
                                        .trim()) || validated);
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.asnDestTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        if (!NFDisplayFilterParsers.validateNumberRangeStringCharacters(asnDestTextField.getText())) {
                            e.getEdit()
                                    .undo();
                        }

                        if (isEntryEditableState() && selectedFilterEntry != null &&
                                selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                            AsnSourceDestinationFilter asnSourceDestinationFilter = selectedFilterEntry.getAsnSourceDestinationFilter();
                            if (asnSourceDestinationFilter == null) {
                                asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance();
                                selectedFilterEntry.setAsnSourceDestinationFilter(asnSourceDestinationFilter);
                            }

                            validated = NFDisplayFilterParsers.validateUnsignedShortRangeString(asnDestTextField.getText());
                            asnSourceDestinationFilter.setDestinationValuesString(asnDestTextField.getText(),
                                    validated);

                            if (asnCheckBox.isSelected()) {
                                setValidDstAsnEntryState("".equals(asnDestTextField.getText()
                                        .trim()) || validated);
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.nextHopCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (nextHopCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.NEXT_HOP_IP);

                        if (selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv4)) {
                            setValidNextHopEntryState("".equals(nextHopTextField.getText()
                                    .trim()) || NFDisplayFilterParsers.validateIpv4AddressRangeString(nextHopTextField.getText()));
                        }
                        else {
                            setValidNextHopEntryState("".equals(nextHopTextField.getText()
                                    .trim()) || NFDisplayFilterParsers.validateIpv6AddressRangeString(nextHopTextField.getText()));
                        }
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.NEXT_HOP_IP);

                        setValidNextHopEntryState(true);
                    }

                    // Both next-hop filters are created whether the box is checked or not, so an
                    // entry has a filter for either IP version when the version radio buttons
                    // change later.
                    ValuesFilter<IpAddressRange> nextHopFilter = selectedFilterEntry.getNextHopIpv4Filter();
                    if (nextHopFilter == null) {
                        nextHopFilter = Ipv4AddressFilter.newInstance();
                        selectedFilterEntry.setNextHopIpv4Filter((Ipv4AddressFilter) nextHopFilter);
                    }

                    nextHopFilter = selectedFilterEntry.getNextHopIpv6Filter();
                    if (nextHopFilter == null) {
                        nextHopFilter = Ipv6AddressFilter.newInstance();
                        selectedFilterEntry.setNextHopIpv6Filter((Ipv6AddressFilter) nextHopFilter);
                    }

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.nextHopTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        if (selectedFilterEntry != null && selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv4)) {
                            if (!NFDisplayFilterParsers.validateIpv4TextFieldCharacters(nextHopTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && DisplayFilterDialog.this.selectedFilterEntry != null) {
                                ValuesFilter<IpAddressRange> nextHopIpFilter = selectedFilterEntry.getNextHopIpFilter();
                                if (nextHopIpFilter == null) {
                                    nextHopIpFilter = Ipv4AddressFilter.newInstance();
                                    selectedFilterEntry.setNextHopIpv4Filter((Ipv4AddressFilter) nextHopIpFilter);
                                }

                                validated = NFDisplayFilterParsers.validateIpv4AddressRangeString(nextHopTextField.getText());
                                nextHopIpFilter.setValuesString(nextHopTextField.getText(),
                                        validated);

                                if (nextHopCheckBox.isSelected()) {
                                    setValidNextHopEntryState("".equals(nextHopTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }
                        else if (selectedFilterEntry != null && selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv6)) {
                            if (!NFDisplayFilterParsers.validateIpv6TextFieldCharacters(nextHopTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && DisplayFilterDialog.this.selectedFilterEntry != null) {
                                ValuesFilter<IpAddressRange> nextHopIpFilter = selectedFilterEntry.getNextHopIpFilter();
                                if (nextHopIpFilter == null) {
                                    nextHopIpFilter = Ipv6AddressFilter.newInstance();
                                    selectedFilterEntry.setNextHopIpv6Filter((Ipv6AddressFilter) nextHopIpFilter);
                                }

                                validated = NFDisplayFilterParsers.validateIpv6AddressRangeString(nextHopTextField.getText());
                                nextHopIpFilter.setValuesString(nextHopTextField.getText(),
                                        validated);

                                if (nextHopCheckBox.isSelected()) {
                                    setValidNextHopEntryState("".equals(nextHopTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.ipv6FlowLabelCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (ipv6FlowLabelCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.IPV6_FLOW_LABEL);

                        setValidIpv6FlowLabelEntryState("".equals(ipv6FlowLabelTextField.getText()
                                .trim()) || NFDisplayFilterParsers.validateIpv6FlowLabelRangeString(ipv6FlowLabelTextField.getText()));
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.IPV6_FLOW_LABEL);

                        setValidIpv6FlowLabelEntryState(true);
                    }

                    Ipv6FlowLabelFilter ipv6FlowLabelFilter = selectedFilterEntry.getIpv6FlowLabelFilter();
                    if (ipv6FlowLabelFilter == null) {
                        ipv6FlowLabelFilter = Ipv6FlowLabelFilter.newInstance();
                        selectedFilterEntry.setIpv6FlowLabelFilter(ipv6FlowLabelFilter);
                    }

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.ipv6FlowLabelTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        // The flow label field is processed for every match type except IPv4,
                        // which includes IPv4_AND_IPv6.
                        if (selectedFilterEntry != null && !selectedFilterEntry.getIpVersionMatchType()
                                .equals(IpVersionMatchType.IPv4)) {
                            if (!NFDisplayFilterParsers.validateNumberRangeStringCharacters(ipv6FlowLabelTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && selectedFilterEntry != null) {
                                Ipv6FlowLabelFilter ipv6FlowLabelFilter = selectedFilterEntry.getIpv6FlowLabelFilter();
                                if (ipv6FlowLabelFilter == null) {
                                    ipv6FlowLabelFilter = Ipv6FlowLabelFilter.newInstance();
                                    selectedFilterEntry.setIpv6FlowLabelFilter(ipv6FlowLabelFilter);
                                }

                                validated = NFDisplayFilterParsers.validateIpv6FlowLabelRangeString(ipv6FlowLabelTextField.getText());
                                ipv6FlowLabelFilter.setValuesString(ipv6FlowLabelTextField.getText(),
                                        validated);

                                if (ipv6FlowLabelCheckBox.isSelected()) {
                                    setValidIpv6FlowLabelEntryState("".equals(ipv6FlowLabelTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.macAddressCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (macAddressCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.MAC_ADDRESS);

                        setValidSrcMacAddressEntryState("".equals(macAddressSourceTextField.getText()
                                .trim()) || NFDisplayFilterParsers.validateMacAddressRangeString(macAddressSourceTextField.getText()));
                        setValidDstMacAddressEntryState("".equals(macAddressDestTextField.getText()
                                .trim()) || NFDisplayFilterParsers.validateMacAddressRangeString(macAddressDestTextField.getText()));
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.MAC_ADDRESS);

                        setValidSrcMacAddressEntryState(true);
                        setValidDstMacAddressEntryState(true);
                    }

                    macAddressMatchingComboBoxAction();

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.macAddressMatchTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    macAddressMatchingComboBoxAction();
                }
            }
        });

        this.macAddressSourceTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        if (selectedFilterEntry != null) {
                            if (!NFDisplayFilterParsers.validateMacAddressTextFieldCharacters(macAddressSourceTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && DisplayFilterDialog.this.selectedFilterEntry != null) {
                                MacAddressSourceDestinationFilter macAddressFilter = selectedFilterEntry.getMacAddressFilter();
                                if (macAddressFilter == null) {
                                    macAddressFilter = MacAddressSourceDestinationFilter.newInstance();
                                    selectedFilterEntry.setMacAddressFilter(macAddressFilter);
                                }

                                validated = NFDisplayFilterParsers.validateMacAddressRangeString(macAddressSourceTextField.getText());
                                macAddressFilter.setSourceValuesString(macAddressSourceTextField.getText(),
                                        validated);

                                if (macAddressCheckBox.isSelected()) {
                                    setValidSrcMacAddressEntryState("".equals(macAddressSourceTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.macAddressDestTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                            if (!NFDisplayFilterParsers.validateMacAddressTextFieldCharacters(macAddressDestTextField.getText())) {
                                e.getEdit()
                                        .undo();
                            }

                            if (isEntryEditableState() && DisplayFilterDialog.this.selectedFilterEntry != null) {
                                MacAddressSourceDestinationFilter macAddressFilter = selectedFilterEntry.getMacAddressFilter();
                                if (macAddressFilter == null) {
                                    macAddressFilter = MacAddressSourceDestinationFilter.newInstance();
                                    selectedFilterEntry.setMacAddressFilter(macAddressFilter);
                                }

                                validated = NFDisplayFilterParsers.validateMacAddressRangeString(macAddressDestTextField.getText());
                                macAddressFilter.setDestinationValuesString(macAddressDestTextField.getText(),
                                        validated);

                                if (macAddressCheckBox.isSelected()) {
                                    setValidDstMacAddressEntryState("".equals(macAddressDestTextField.getText()
                                            .trim()) || validated);
                                }
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.vlanCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (vlanCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.VLAN_ID);

                        setValidSrcVlanEntryState("".equals(vlanSourceTextField.getText()
                                .trim()) || NFDisplayFilterParsers.validateVlanIdRangeString(vlanSourceTextField.getText()));
                        setValidDstVlanEntryState("".equals(vlanDestTextField.getText()
                                .trim()) || NFDisplayFilterParsers.validateVlanIdRangeString(vlanDestTextField.getText()));
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.VLAN_ID);

                        setValidSrcVlanEntryState(true);
                        setValidDstVlanEntryState(true);
                    }

                    vlanMatchingComboBoxAction();

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.vlanMatchTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    vlanMatchingComboBoxAction();
                }
            }
        });

        this.vlanSourceTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        if (!NFDisplayFilterParsers.validateNumberRangeStringCharacters(vlanSourceTextField.getText())) {
                            e.getEdit()
                                    .undo();
                        }

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        if (isEntryEditableState() && selectedFilterEntry != null) {
                            VlanSourceDestinationFilter vlanSourceDestinationFilter = selectedFilterEntry.getVlanFilter();
                            if (vlanSourceDestinationFilter == null) {
                                vlanSourceDestinationFilter = VlanSourceDestinationFilter.newInstance();
                                selectedFilterEntry.setVlanFilter(vlanSourceDestinationFilter);
                            }

                            validated = NFDisplayFilterParsers.validateVlanIdRangeString(vlanSourceTextField.getText());
                            vlanSourceDestinationFilter.setSourceValuesString(vlanSourceTextField.getText(),
                                    validated);

                            if (vlanCheckBox.isSelected()) {
                                setValidSrcVlanEntryState("".equals(vlanSourceTextField.getText()
                                        .trim()) || validated);
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.vlanDestTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        if (!NFDisplayFilterParsers.validateNumberRangeStringCharacters(vlanDestTextField.getText())) {
                            e.getEdit()
                                    .undo();
                        }

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        if (isEntryEditableState() && selectedFilterEntry != null) {
                            VlanSourceDestinationFilter vlanSourceDestinationFilter = selectedFilterEntry.getVlanFilter();
                            if (vlanSourceDestinationFilter == null) {
                                vlanSourceDestinationFilter = VlanSourceDestinationFilter.newInstance();
                                selectedFilterEntry.setVlanFilter(vlanSourceDestinationFilter);
                            }

                            validated = NFDisplayFilterParsers.validateVlanIdRangeString(vlanDestTextField.getText());
                            vlanSourceDestinationFilter.setDestinationValuesString(vlanDestTextField.getText(),
                                    validated);

                            if (vlanCheckBox.isSelected()) {
                                setValidDstVlanEntryState("".equals(vlanDestTextField.getText()
                                        .trim()) || validated);
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.countryCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEntryEditableState() && selectedFilterEntry != null &&
                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                    NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                    if (countryCheckBox.isSelected()) {
                        selectedFilterEntry.getFilterOnSet()
                                .add(FilterOn.COUNTRY);

                        // Country text is checked with a null second argument, both here and in
                        // the field listeners.
                        setValidSrcCountryEntryState(
                                "".equals(countrySourceTextField.getText().trim()) || NFDisplayFilterParsers.validateCountryString(
                                        countrySourceTextField.getText(),
                                        null));
                        setValidDstCountryEntryState(
                                "".equals(countryDestTextField.getText().trim()) || NFDisplayFilterParsers.validateCountryString(
                                        countryDestTextField.getText(),
                                        null));
                    }
                    else {
                        selectedFilterEntry.getFilterOnSet()
                                .remove(FilterOn.COUNTRY);

                        setValidSrcCountryEntryState(true);
                        setValidDstCountryEntryState(true);
                    }

                    countryMatchingComboBoxAction();

                    triggerSelectedNodeUpdate();
                }

                checkChangedState();
            }
        });

        this.countryEndPointComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    countryMatchingComboBoxAction();
                }
            }
        });

        this.countrySourceTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        if (!NFDisplayFilterParsers.validateAlphaRangeStringCharacters(countrySourceTextField.getText())) {
                            e.getEdit()
                                    .undo();
                        }

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        if (isEntryEditableState() && selectedFilterEntry != null) {
                            CountrySourceDestinationFilter countrySourceDestinationFilter = selectedFilterEntry.getCountryFilter();
                            if (countrySourceDestinationFilter == null) {
                                countrySourceDestinationFilter = CountrySourceDestinationFilter.newInstance();
                                selectedFilterEntry.setCountryFilter(countrySourceDestinationFilter);
                            }

                            validated = NFDisplayFilterParsers.validateCountryString(countrySourceTextField.getText(),
                                    null);
                            countrySourceDestinationFilter.setSourceValuesString(countrySourceTextField.getText(),
                                    validated);

                            if (countryCheckBox.isSelected()) {
                                setValidSrcCountryEntryState(
                                        "".equals(countrySourceTextField.getText().trim()) || validated);
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.countryDestTextField.getDocument()
                .addUndoableEditListener(new UndoableEditListener() {
                    @Override
                    public void undoableEditHappened(UndoableEditEvent e) {
                        boolean validated;

                        if (!NFDisplayFilterParsers.validateAlphaRangeStringCharacters(countryDestTextField.getText())) {
                            e.getEdit()
                                    .undo();
                        }

                        NFDisplayFilterSettingsEntry selectedFilterEntry = null;
                        if (DisplayFilterDialog.this.selectedFilterEntry != null && DisplayFilterDialog.this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                            selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;
                        }

                        if (isEntryEditableState() && selectedFilterEntry != null) {
                            CountrySourceDestinationFilter countrySourceDestinationFilter = selectedFilterEntry.getCountryFilter();
                            if (countrySourceDestinationFilter == null) {
                                countrySourceDestinationFilter = CountrySourceDestinationFilter.newInstance();
                                selectedFilterEntry.setCountryFilter(countrySourceDestinationFilter);
                            }

                            validated = NFDisplayFilterParsers.validateCountryString(countryDestTextField.getText(),
                                    null);
                            countrySourceDestinationFilter.setDestinationValuesString(countryDestTextField.getText(),
                                    validated);

                            if (countryCheckBox.isSelected()) {
                                setValidDstCountryEntryState(
                                        "".equals(countryDestTextField.getText().trim()) || validated);
                            }
                        }

                        triggerSelectedNodeUpdate();

                        checkChangedState();
                    }
                });

        this.countrySourceLookUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                countryLookUpButtonAction(DisplayFilterDialog.this.countrySourceTextField);
            }
        });

        this.countryDestLookUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                countryLookUpButtonAction(DisplayFilterDialog.this.countryDestTextField);
            }
        });

        this.ssrcCheckBox.addActionListener(new EnableFilterCheckBoxActionListener(FilterOn.SSRC, this.ssrcCheckBox) {
            @Override
            public void enableAction() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void disableAction() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        //
        // The Medianet filtering section
        //
        this.packetLossCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ToDo: add code to enable display filter for packet loss
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        this.lossEventCountCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ToDo: add code to enable display filter for loss event count
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        this.jitterMeanCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ToDo: add code to enable display filter for jitter mean
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        this.jitterMaxCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ToDo: add code to enable display filter for jitter max
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        this.jitterMinCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ToDo: add code to enable display filter for jitter min
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        this.rttCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ToDo: add code to enable display filter for RTT
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        this.meanMediaBitRateCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ToDo: add code to enable display filter for mean media bit rate
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Null when there was no initial filter.
                UUID initialDisplayFilterUuid = null;
                if (initialDisplayFilter != null) {
                    initialDisplayFilterUuid = initialDisplayFilter.getAlternateId();
                }

                // Passes the filter in effect when the dialog opened or was last applied, the
                // selected filter, and lists taken from both repositories, then closes.
                displayFilterManager.updateFilterRepository(viewId,
                        initialDisplayFilterUuid,
                        selectedFilterUuid,
                        repositorySet.getDefinitionRepository()
                                .getEntryListCopy(),
                        repositorySet.getFilterRepository()
                                .getEntryListCopy());
                close();
            }
        });

        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        this.applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This UUID is captured before the snapshot is replaced, so the manager is told
                // which filter was in effect before this Apply.
                UUID initialDisplayFilterUuid = null;
                if (initialDisplayFilter != null) {
                    initialDisplayFilterUuid = initialDisplayFilter.getAlternateId();
                }

                try {
                    NFDisplayFilter newInitialDisplayFilter = repositorySet.getFilterRepository()
                            .getEntry(selectedFilterUuid);
                    // The newly selected filter becomes the snapshot that the next Apply or OK
                    // reports as the previous filter. If it cannot be found, the snapshot is
                    // cleared.
                    initialDisplayFilter = newInitialDisplayFilter.getCopy();
                }
                catch (EntryDoesNotExistException ednee) {
                    initialDisplayFilter = null;
                    LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
                }

                displayFilterManager.updateFilterRepository(viewId,
                        initialDisplayFilterUuid,
                        selectedFilterUuid,
                        repositorySet.getDefinitionRepository()
                                .getEntryListCopy(),
                        repositorySet.getFilterRepository()
                                .getEntryListCopy());
                // The comparison copy is refreshed from the manager after the update, so
                // checkChangedState measures changes from this Apply onwards.
                repositorySetCopy = displayFilterManager.getRepositorySetCopy();
                checkChangedState();
            }
        });

        this.helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance()
                        .showHelp("");
            }
        });

        // Compute the basic dialog size constraints
        String originalButtonText = this.deleteEntryButton.getText();
        // The delete button briefly shows the longer "Remove Reference" label so the minimum width
        // computed below leaves room for it. The original text is restored after the minimum size
        // is set.
        this.deleteEntryButton.setText("Remove Reference");
        // Width is the combo plus the three buttons beside it. Height is the visible rows plus the
        // horizontal scroll bar. For example, a row height of 16, 20 visible rows and a 15-pixel
        // scroll bar give 335.
        this.protocolAppTreeScrollPane.setPreferredSize(
                new Dimension((int) (protocolAppComboBox.getPreferredSize()
                        .getWidth() + protocolAppCreateButton.getPreferredSize()
                        .getWidth() + protocolAppEditButton.getPreferredSize()
                        .getWidth() + protocolAppCopyButton.getPreferredSize()
                        .getWidth()),
                        this.protocolAppTree.getRowHeight() * this.protocolAppTree.getVisibleRowCount() +
                        this.protocolAppTreeScrollPane.getHorizontalScrollBar()
                                .getHeight()));
        this.protocolAppTreeScrollPane.setMinimumSize(this.protocolAppTreeScrollPane.getPreferredSize());
        this.pack();

        // After the pack(), we'll need to adjust the button sizes
        this.helpButton.setPreferredSize(this.cancelButton.getSize());
        // Sizes are only known after pack(), so the help button copies the cancel button's size
        // here.
        this.helpButton.setSize(this.helpButton.getPreferredSize());

        // Compute and set some tab panel size constraints
        Dimension tabPanelSize = this.basicFiltersPanel.getMinimumSize();
        // Read before the panels are resized and added to the scroll pane width below, so contents
        // are not covered by the vertical bar.
        int scrollBarWidth = this.basicTabScrollPane.getVerticalScrollBar()
                .getSize().width;
        // Both tabs take the wider of the two panel minimum widths. For example, minimums of 400
        // and 450 make both 450.
        if (tabPanelSize.width < this.advancedFiltersPanel.getMinimumSize()
                .width) {
            tabPanelSize.width = this.advancedFiltersPanel.getMinimumSize()
                    .width;
        }
        // The basic panel keeps its preferred height; only its width is widened.
        tabPanelSize.height = this.basicFiltersPanel.getPreferredSize().height;

        this.basicFiltersPanel.setMinimumSize(tabPanelSize);
        this.basicFiltersPanel.setPreferredSize(tabPanelSize);

        tabPanelSize = this.advancedFiltersPanel.getPreferredSize();
        tabPanelSize.width = this.basicFiltersPanel.getMinimumSize().width;
        this.advancedFiltersPanel.setMinimumSize(tabPanelSize);
        this.advancedFiltersPanel.setPreferredSize(tabPanelSize);

        tabPanelSize = this.basicTabScrollPane.getPreferredSize();
        tabPanelSize.width += scrollBarWidth;
        // A fixed 100-pixel height lets the tab scroll panes shrink and scroll instead of forcing
        // the dialog height.
        tabPanelSize.height = 100;

        this.basicTabScrollPane.setMinimumSize(tabPanelSize);
        this.basicTabScrollPane.setPreferredSize(tabPanelSize);

        tabPanelSize = this.advancedFiltersPanel.getPreferredSize();
        // The advanced scroll pane takes the basic scroll pane's width, which already includes the
        // scroll bar.
        tabPanelSize.width = this.basicTabScrollPane.getPreferredSize().width;
        tabPanelSize.height = 100;

        this.advancedTabScrollPane.setMinimumSize(tabPanelSize);
        this.advancedTabScrollPane.setPreferredSize(tabPanelSize);

        // Compute Minimum Dialog Size
        this.pack();
        this.setSize(this.getWidth(),
                this.getHeight());

        // Layout must be valid so the component positions read below are current.
        this.validate();
        // The minimum width is the dialog width, minus the right edge of the entries title panel,
        // plus the right edge of the delete button, plus 8 pixels. For example, width 900, title
        // panel right edge 310 and button right edge 320 give 900 - 310 + 320 + 8 = 918.
        int minWidth = this.getWidth() - (this.filterEntriesTitlePanel.getX() + this.filterEntriesTitlePanel.getWidth()) + (this.deleteEntryButton.getX() + this.deleteEntryButton.getWidth()) + 4 + 4;
        // The minimum height is the packed height with the protocol tree shrunk to three rows plus
        // 6 pixels. For example, height 700, row height 16 and a 340-pixel pane give 700 + 48 + 6
        // - 340 = 414.
        int minHeight = this.getHeight() + this.protocolAppTree.getRowHeight() * 3 + 6 - this.protocolAppTreeScrollPane.getHeight();
        this.setMinimumSize(new Dimension(minWidth,
                minHeight));
        this.deleteEntryButton.setText(originalButtonText);

        // Set the Dialog Size
        int defaultWidth = minWidth + protocolAppComboBox.getWidth();
        // The default width is the minimum plus the combo width, clamped to the usable screen
        // width.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds()
                .getWidth() < defaultWidth) {
            defaultWidth = (int) GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getMaximumWindowBounds()
                    .getWidth();
        }
        // The default height is 768, clamped to the usable screen height.
        int defaultHeight = 768;
        if (GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds()
                .getHeight() < defaultHeight) {
            defaultHeight = (int) GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getMaximumWindowBounds()
                    .getHeight();
        }
        // Saved sizes from the preferences win over the computed defaults.
        int w = preferences.getWindowPreference(this.getClass()
                .getName(),
                "windowWidth",
                defaultWidth);
        int h = preferences.getWindowPreference(this.getClass()
                .getName(),
                "windowHeight",
                defaultHeight);
        this.setSize(w,
                h);

        // Read only after the final size is set.
        this.initialPanelWidth = this.rightPanel.getSize().width;

        String selectedDeviceName = null;
        if (deviceSerial != null) {
            NFFilteringDeviceInfo deviceInfo;
            try {
                deviceInfo = deviceInterfaceCache.getEntry(deviceSerial);
                if (deviceInfo != null) {
                    if (deviceInfo.isCurrent()) {
                        // Current devices are shown with a leading asterisk, which the interface
                        // checkbox handler strips again. A device that is not in the cache leaves
                        // the combo without a preselection.
                        selectedDeviceName = "*" + deviceInfo.getName();
                    }
                    else {
                        selectedDeviceName = deviceInfo.getName();
                    }
                }
            }
            catch (EntryDoesNotExistException edne) {
            }
        }
        DisplayFilterUiUtilities2.initializeComboBox(this.interfaceDeviceComboBox,
                "Select a Device To Filter On",
                deviceInterfaceCache.getSortedDeviceNameList(),
                selectedDeviceName);
        // Left empty here; it is filled by interfaceDeviceComboBoxAction below.
        this.interfaceInterfaceComboBox.removeAllItems();

        // This listener is attached only after the combo is filled, so the fill fires no action.
        // The action is then run once explicitly below.
        this.interfaceDeviceComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    interfaceDeviceComboBoxAction();
                }
            }
        });

        this.interfaceInterfaceComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    interfaceInterfaceComboBoxAction();
                }
            }
        });

        // Scroll both filter tabs back to the top once the dialog is laid out
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                basicTabScrollPane.getVerticalScrollBar()
                        .getModel()
                        .setValue(0);
                advancedTabScrollPane.getVerticalScrollBar()
                        .getModel()
                        .setValue(0);
            }
        });

        // The device action runs before the display filter action.
        this.interfaceDeviceComboBoxAction();
        this.displayFilterComboBoxAction();

        this.setUserDefinedDisplayFilterState(this.repositorySet.getFilterRepository()
                .areThereReferenceableDisplayFilters(this.selectedFilterUuid));

        // Cleared only after the initial device and filter actions and the state update above have
        // run.
        this.isStillInitializing = false;

        int x = preferences.getWindowPreference(this.getClass()
                .getName(),
                "windowX");
        int y = preferences.getWindowPreference(this.getClass()
                .getName(),
                "windowY");

        // -1 in either coordinate means no saved position, and the window is centred instead.
        if (x != -1 && y != -1) {
            this.setLocation(x,
                    y);
        }
        else {
            UiUtils.centerWindow(this);
        }

        // Escape closes the dialog.
        SdfUiUtils.setEscAsCloseAction(this);

        this.setVisible(true);
    }

}
