package com.melritix.lanet.client.ui.netflow.dialog;
import com.maxmind.geoip.Country;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ColorMappingDefinitionComboBox;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ColorMappingDefinitionComboBoxEditor;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DscpFilterUiUtilities;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ProtocolApplicationUiUtilities;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.netflow.country.CountryLookUpAddListener;
import com.melritix.lanet.client.ui.netflow.country.CountryLookUpDialog;
import com.melritix.lanet.client.ui.netflow.dialog.dns.DomainNameLookUpAddListener;
import com.melritix.lanet.client.ui.netflow.dialog.dns.DomainNameLookUpDialog;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.TcpFlags;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.ui.BoundedPlainDocument;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.StandardNetflowFilterNames;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.BooleanMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceEntry;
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
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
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
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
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
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for setting up flow display filters for one view and device. Its constructors are
 * private, so it is opened only through showDialog, which first checks the MANAGE_FLOW_FILTERS
 * capability.
 */
public class DisplayFilterDialog extends JDialog {


    private static final Logger LOGGER = LogManager.getLogger();

    private final NFViewId viewId;

    private final DeviceSerial deviceSerial;
    private final ClientServices services;
    private final ClientPreferences preferences;

    /**
     * volatile makes writes from one thread visible to others without locking. It does not make
     * read-then-write sequences atomic.
     */
    private volatile NFFlowInterface lastFlowInterfaceSetting = null;

    private final NFDisplayFilterClientManager displayFilterManager;


    private static final int MAX_FILTER_ENTRIES = 50;
    private static final int MAX_IP_TEXT_ENTRY_LENGTH = 200;
    private static final FlowSizeFilter.FlowSizeType DEFAULT_FLOW_SIZE_TYPE = FlowSizeFilter.FlowSizeType.RATE;

    private NFDisplayFilterRepositorySet repositorySetCopy;
    private final NFDisplayFilterRepositorySet repositorySet;


    private NFDisplayFilter initialDisplayFilter;

    /**
     * volatile for cross-thread visibility; null means no filter is selected.
     */
    private volatile UUID selectedFilterUuid;

    /**
     * volatile for cross-thread visibility, like selectedFilterUuid.
     */
    private volatile NFDisplayFilterEntry selectedFilterEntry;

    private boolean selectedRemovableReference;
    private TreePath currentTreePath;

    private DeviceInterfaceResolverCache deviceInterfaceCache;
    private ProtocolApplicationChangeListener protocolApplicationChangeListener;

    /**
     * Every validity flag starts true, so an entry field counts as valid until something sets it
     * false.
     */
    private boolean validSrcIpEntryState = true;
    private boolean validDstIpEntryState = true;
    private boolean validMinFlowSizeEntryState = true;
    private boolean validMaxFlowSizeEntryState = true;
    private boolean validSrcAsnEntryState = true;
    private boolean validDstAsnEntryState = true;
    private boolean validNextHopEntryState = true;
    private boolean validIpv6FlowLabelEntryState = true;
    private boolean validSrcMacAddressEntryState = true;
    private boolean validDstMacAddressEntryState = true;
    private boolean validSrcVlanEntryState = true;
    private boolean validDstVlanEntryState = true;
    private boolean validSrcCountryEntryState = true;
    private boolean validDstCountryEntryState = true;


    private boolean validSsrcEntryState = true;
    private boolean validPacketLossCountEntryState = true;
    private boolean validLossEventCountEntryState = true;
    private boolean validJitterMeanEntryState = true;
    private boolean validJitterMaxEntryState = true;
    private boolean validJitterMinEntryState = true;
    private boolean validRoundTripTimeEntryState = true;
    private boolean validMeanMediaBitRateEntryState = true;

    private boolean filterEditableState = true;

    private boolean entryEditableState = true;

    /**
     * Starts false; the dialog opens with nothing changed.
     */
    private boolean changedState = false;

    private boolean userDefinedDisplayFilterState;

    private int initialPanelWidth;
    /**
     * Starts true while the dialog is being constructed.
     */
    private boolean isStillInitializing = true;

    private static final String IPV4_FILTER_NOTE = "Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)";
    private static final String IPV6_FILTER_NOTE = "Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., ::FFFF:172.120.0.1   FF02::/16   AA12::1-AA12::FFFF)";

    private static final String COUNTRY_FILTER_NOTE = "Enter ISO 3166 country codes separated by spaces (e.g., GB AU US)";

    private JButton addEntryButton;
    private JButton addOtherFilterButton;
    private JPanel advancedFiltersPanel;
    private JScrollPane advancedTabScrollPane;
    private JButton applyButton;
    private JCheckBox asnCheckBox;
    private JTextArea asnDestTextArea;
    private JTextField asnDestTextField;
    private JComboBox asnMatchTypeComboBox;
    private JTextArea asnNoteTextArea;
    private JPanel asnOuterPanel;
    private JPanel asnPanel;
    private JTextArea asnSourceTextArea;
    private JTextField asnSourceTextField;
    private JPanel asnTextEntryPanel;
    private JPanel basicFiltersPanel;
    private JScrollPane basicTabScrollPane;
    private JPanel bottomButtonPanel;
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
    private JPanel colorMappingSpacerPanel;
    private JTextArea colorMappingTextArea;
    private JButton copyFilterButton;
    private JCheckBox countryCheckBox;
    private JButton countryDestLookUpButton;
    private JTextArea countryDestTextArea;
    private JTextField countryDestTextField;
    private JComboBox countryEndPointComboBox;
    private JTextArea countryNoteTextArea;
    private JPanel countryOuterPanel;
    private JPanel countryPanel;
    private JButton countrySourceLookUpButton;
    private JTextArea countrySourceTextArea;
    private JTextField countrySourceTextField;
    private JButton createFilterButton;
    private JTextArea dashTextArea;
    private JButton deleteEntryButton;
    private JButton deleteFilterButton;
    private JButton destDomainLookUpButton;
    private JPanel dialogButtonPanel;
    private JComboBox displayFilterComboBox;
    private JCheckBox dscpCheckBox;
    private JComboBox dscpComboBox;
    private JPanel dscpOuterPanel;
    private JPanel dscpPanel;
    private JTextArea entriesNoteTextArea;
    private ButtonGroup filterActionButtonGroup;
    private JPanel filterEntriesButtonPanel;
    private JLabel filterEntriesLabel;
    private JPanel filterEntriesPanel;
    private JPanel filterEntriesTitlePanel;
    private JTree filterEntriesTree;
    private JPanel filterEntryActionPanel;
    private JPanel filterEntryActionSpacerPanel;
    private JTextArea filterEntryActionTextArea;
    private JPanel filterEntryDetailsPanel;
    private JScrollPane filterEntryTreeScrollPane;
    private JLabel filterLabel;
    private JPanel filterSelectionPanel;
    private JCheckBox flowSizeCheckBox;
    private JButton flowSizeMaxButton;
    private JTextField flowSizeMaxTextField;
    private JTextField flowSizeMinTextField;
    private JPanel flowSizeOuterPanel;
    private JPanel flowSizePanel;
    private JComboBox flowSizeRateByteComboBox;
    private JPanel flowSizeUnitPanel;
    private JTextArea flowSizeUnitTextArea;
    private JButton helpButton;
    private JRadioButton hideRadioButton;
    private ButtonGroup interfaceButtonGroup;

    private JCheckBox interfaceCheckBox;
    private JComboBox interfaceDeviceComboBox;
    private JRadioButton interfaceInOrOutRadioButton;
    private JRadioButton interfaceInputRadioButton;
    private JComboBox interfaceInterfaceComboBox;
    private JTextArea interfaceNote2TextArea;
    private JTextArea interfaceNoteTextArea;
    private JPanel interfaceOuterPanel;
    private JRadioButton interfaceOutputRadioButton;

    private JPanel interfacePanel;
    private JCheckBox ipCheckBox;
    private JTextArea ipDestTextArea;
    private JTextField ipDestTextField;
    private JComboBox ipEndPointComboBox;
    private JTextArea ipNoteTextArea;
    private JPanel ipOuterPanel;
    private JPanel ipPanel;
    private JTextArea ipSourceTextArea;
    private JTextField ipSourceTextField;
    private JTextArea ipTypeActionTextArea;
    private ButtonGroup ipTypeButtonGroup;
    private JPanel ipTypePanel;
    private JPanel ipTypeSpacerPanel;
    private JRadioButton ipv4OnlyRadioButton;
    private JRadioButton ipv4v6RadioButton;
    private JCheckBox ipv6FlowLabelCheckBox;
    private JTextArea ipv6FlowLabelNoteTextArea;
    private JPanel ipv6FlowLabelOuterPanel;
    private JPanel ipv6FlowLabelPanel;
    private JPanel ipv6FlowLabelTextEntryPanel;
    private JTextField ipv6FlowLabelTextField;
    private JRadioButton ipv6OnlyRadioButton;

    private JPanel jPanel11;
    private JPanel jPanel15;
    private JPanel jPanel16;
    private JPanel jPanel17;
    private JPanel jPanel18;
    private JPanel jPanel19;
    private JPanel jPanel24;
    private JPanel jPanel25;
    private JPanel jPanel29;
    private JPanel jPanel9;
    private JToolBar jToolBar1;
    private JToolBar jToolBar3;
    private JToolBar jToolBar4;
    private JCheckBox jitterMaxCheckBox;
    private JComboBox jitterMaxComboBox;
    private JLabel jitterMaxLabel;
    private JPanel jitterMaxOuterPanel;
    private JPanel jitterMaxPanel;
    private JPanel jitterMaxTextEntryPanel;
    private JTextField jitterMaxTextField;
    private JLabel jitterMaxUnitsLabel;
    private JCheckBox jitterMeanCheckBox;
    private JComboBox jitterMeanComboBox;
    private JLabel jitterMeanLabel;
    private JPanel jitterMeanOuterPanel;
    private JPanel jitterMeanPanel;
    private JPanel jitterMeanTextEntryPanel;
    private JTextField jitterMeanTextField;
    private JLabel jitterMeanUnitsLabel;
    private JCheckBox jitterMinCheckBox;
    private JComboBox jitterMinComboBox;
    private JLabel jitterMinLabel;
    private JPanel jitterMinOuterPanel;
    private JPanel jitterMinPanel;
    private JPanel jitterMinTextEntryPanel;
    private JTextField jitterMinTextField;
    private JLabel jitterMinUnitsLabel;
    private JPanel leftPanel;
    private JCheckBox lossEventCountCheckBox;
    private JComboBox lossEventCountComboBox;
    private JLabel lossEventCountLabel;
    private JPanel lossEventCountOuterPanel;
    private JPanel lossEventCountPanel;
    private JPanel lossEventCountTextEntryPanel;
    private JTextField lossEventCountTextField;
    private JCheckBox macAddressCheckBox;
    private JTextArea macAddressDestTextArea;
    private JTextField macAddressDestTextField;
    private JComboBox macAddressMatchTypeComboBox;
    private JTextArea macAddressNoteTextArea;
    private JPanel macAddressOuterPanel;
    private JPanel macAddressPanel;
    private JTextArea macAddressSourceTextArea;
    private JTextField macAddressSourceTextField;
    private JPanel macAddressTextEntryPanel;
    private JCheckBox meanMediaBitRateCheckBox;
    private JComboBox meanMediaBitRateComboBox;
    private JLabel meanMediaBitRateLabel;
    private JPanel meanMediaBitRateOuterPanel;
    private JPanel meanMediaBitRatePanel;
    private JPanel meanMediaBitRateTextEntryPanel;
    private JTextField meanMediaBitRateTextField;
    private JLabel meanMediaBitRateUnitsLabel;
    private JPanel medianetFiltersPanel;
    private JScrollPane medianetTabScrollPane;
    private JButton moveEntryDownButton;
    private JButton moveEntryUpButton;
    private JCheckBox nextHopCheckBox;
    private JTextArea nextHopNoteTextArea;
    private JPanel nextHopOuterPanel;
    private JPanel nextHopPanel;
    private JTextField nextHopTextField;
    private JButton okButton;
    private JTextArea orTextArea;
    private JCheckBox packetLossCheckBox;
    private JComboBox packetLossComboBox;
    private JLabel packetLossLabel;
    private JPanel packetLossOuterPanel;
    private JPanel packetLossPanel;
    private JPanel packetLossTextEntryPanel;
    private JTextField packetLossTextField;
    private JComboBox protocolAppComboBox;

    private JButton protocolAppCopyButton;
    private JButton protocolAppCreateButton;
    private JButton protocolAppEditButton;
    private JTree protocolAppTree;
    private JPanel protocolAppTreePanel;
    private JScrollPane protocolAppTreeScrollPane;
    private JCheckBox protocolPortsCheckBox;
    private JTextArea protocolPortsNoteTextArea;
    private JPanel protocolPortsOuterPanel;
    private JPanel protocolPortsPanel;
    private JButton renameFilterButton;
    private JPanel rightPanel;
    private JCheckBox rttCheckBox;
    private JComboBox rttComboBox;
    private JLabel rttLabel;
    private JPanel rttOuterPanel;
    private JPanel rttPanel;
    private JPanel rttTextEntryPanel;
    private JTextField rttTextField;
    private JLabel rttUnitsLabel;
    private JRadioButton showRadioButton;
    private JButton sourceDomainLookUpButton;
    private JCheckBox ssrcCheckBox;
    private JTextArea ssrcNoteTextArea;
    private JPanel ssrcOuterPanel;
    private JPanel ssrcPanel;
    private JPanel ssrcTextEntryPanel;
    private JTextField ssrcTextField;
    private JTabbedPane tabbedPane;
    private JCheckBox tcpFlagsCheckBox;
    private JPanel tcpFlagsCheckBoxesPanel;
    private JComboBox tcpFlagsMatchComboBox;
    private JPanel tcpFlagsOuterPanel;
    private JPanel tcpFlagsPanel;
    private JTextArea theFollowingTextArea;
    private JPanel topButtonToolbarPanel;
    private JPanel topPanel;
    private JCheckBox vlanCheckBox;
    private JTextArea vlanDestTextArea;
    private JTextField vlanDestTextField;
    private JComboBox vlanMatchTypeComboBox;
    private JTextArea vlanNoteTextArea;
    private JPanel vlanOuterPanel;
    private JPanel vlanPanel;
    private JTextArea vlanSourceTextArea;
    private JTextField vlanSourceTextField;
    private JPanel vlanTextEntryPanel;

    /**
     * Creates the display filter dialog with the view's filter also being the selected one.
     */
    private DisplayFilterDialog(Window parent, boolean modal, UUID viewSelectedDisplayFilterUuid, NFDisplayFilterRepositorySet repositorySet, NFViewId viewId, final DeviceSerial deviceSerial, ClientServices services) {
        // Uses the view's filter UUID both as the selected filter and as the view's filter.
        this(parent, modal, viewSelectedDisplayFilterUuid, viewSelectedDisplayFilterUuid, repositorySet, viewId, deviceSerial, services);
    }

    /**
     * @param selectedDisplayFilterUuid may be null
     * @param viewSelectedDisplayFilterUuid may be null
     */
    private DisplayFilterDialog(Window parent, boolean modal, UUID selectedDisplayFilterUuid, UUID viewSelectedDisplayFilterUuid, NFDisplayFilterRepositorySet repositorySet, NFViewId viewId, final DeviceSerial deviceSerial, ClientServices services) {
        // The modal flag chooses between APPLICATION_MODAL, which blocks every window of the
        // application, and MODELESS.
        super(parent, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);

        //assertions
        ValidationUtils.checkNull(repositorySet);
        // deviceSerial and parent are not checked; a null parent is handled by skipping the icon.
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(services);

        this.viewId = viewId;

        this.deviceSerial = deviceSerial;
        this.services = services;

        this.preferences = services.getClientPreferences();

        this.displayFilterManager = this.services.getNFDisplayFilterManager();
        deviceInterfaceCache = DeviceInterfaceResolverCache.getFullHistoricalDeviceInterfaceResolverCache(this.services);

        // initComponents runs before repositorySet, repositorySetCopy, initialDisplayFilter and
        // selectedFilterUuid are assigned, so those fields are still null while the components are
        // built.
        initComponents();
        setTitle("Flow Display Filters Setup");

        // A Frame parent supplies its single icon image. Any other window supplies the first of
        // its icon list, and an empty list leaves the dialog's own icon unchanged.
        if (parent != null) {
            if (parent instanceof Frame) {
                setIconImage(((Frame) parent).getIconImage());
            } else {
                List<Image> icons = parent.getIconImages();
                if (!icons.isEmpty())
                    setIconImage(icons.get(0));
            }
        }

        this.repositorySet = repositorySet;
        // repositorySetCopy is a second set built from the same definition and filter repositories
        // as repositorySet. repositorySet stays final, while the copy is not final and can be
        // replaced later.
        this.repositorySetCopy = NFDisplayFilterRepositorySet.newInstance(this.repositorySet.getDefinitionRepository(), this.repositorySet.getFilterRepository());

        //the view's filter is copied as the initial state; the selected filter is tracked separately
        if (viewSelectedDisplayFilterUuid != null) {
            NFDisplayFilter displayFilter = null;
            try {
                // If the view's filter UUID is not in the filter repository, the exception is only
                // logged. initialDisplayFilter then stays null, exactly as when no UUID is given,
                // and construction continues.
                displayFilter = this.repositorySet.getFilterRepository().getEntry(viewSelectedDisplayFilterUuid);
                displayFilter = displayFilter.getCopy();
                // initialDisplayFilter holds the result of getCopy, not the repository entry
                // itself.
                this.initialDisplayFilter = displayFilter;
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Display filter " + viewSelectedDisplayFilterUuid + " does not exist.");
            }
        } else {
            this.initialDisplayFilter = null;
        }

        // The selected filter may differ from the view's filter, and either may be null. The
        // one-UUID constructor passes the view's UUID for both.
        this.selectedFilterUuid = selectedDisplayFilterUuid;

        // init runs last, so it sees repositorySet, repositorySetCopy, initialDisplayFilter and
        // selectedFilterUuid already assigned. Called any earlier, it would find them still null.
        init();
    }


    public static void showDialog(Window parent, boolean modal, UUID viewSelectedDisplayFilterUuid, NFDisplayFilterRepositorySet repositorySet, NFViewId viewId, DeviceSerial deviceSerial, ClientServices services) {
        // Same as the full overload, with the view's filter also being the selected one.
        showDialog(parent, modal, viewSelectedDisplayFilterUuid, viewSelectedDisplayFilterUuid, repositorySet, viewId, deviceSerial, services);
    }

    public static void showDialog(Window parent, boolean modal, UUID selectedDisplayFilterUuid, UUID viewSelectedDisplayFilterUuid, NFDisplayFilterRepositorySet repositorySet, NFViewId viewId, DeviceSerial deviceSerial, ClientServices services) {
        // The dialog opens only when requireCapabilities returns true for MANAGE_FLOW_FILTERS;
        // otherwise nothing is built and the call returns quietly. The new instance is not stored
        // anywhere, so everything the dialog does after construction has to be started from inside
        // its constructor.
        if (services.getClientActions().requireCapabilities(parent, Capability.MANAGE_FLOW_FILTERS))
            //noinspection ResultOfObjectAllocationIgnored
            new DisplayFilterDialog(SdfUiUtils.getParentFrame(parent), modal, selectedDisplayFilterUuid, viewSelectedDisplayFilterUuid, repositorySet, viewId, deviceSerial, services);
    }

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
                (Dscp.values()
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
        this.ipSourceTextField.setDocument(new BoundedPlainDocument(MAX_IP_TEXT_ENTRY_LENGTH));
        this.ipDestTextField.setDocument(new BoundedPlainDocument(MAX_IP_TEXT_ENTRY_LENGTH));
        this.asnSourceTextField.setDocument(new BoundedPlainDocument(200));
        this.asnDestTextField.setDocument(new BoundedPlainDocument(200));

        this.nextHopTextField.setDocument(new BoundedPlainDocument(MAX_IP_TEXT_ENTRY_LENGTH));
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
                                MAX_FILTER_ENTRIES - currentDisplayFilter.getFilterEntries()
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

    private void close() {
        // The tree was registered with the shared tooltip manager; unregistering it, and removing
        // the definition-change listener below before dispose, stops those shared objects from
        // still calling back into this closed dialog.
        ToolTipManager.sharedInstance().unregisterComponent(filterEntriesTree);
        ClientPreferencesUtils.saveWindowPreference(preferences, this);
        repositorySet.getDefinitionChangeManager().removeListener(protocolApplicationChangeListener);
        dispose();
    }

    private void checkMinFlowSizeValidEntry() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;
            // An entry without a flow size filter is checked against the default type, which is
            // RATE.
            FlowSizeFilter.FlowSizeType flowSizeType = DEFAULT_FLOW_SIZE_TYPE;
            if (selectedFilterEntryLocal.getFlowSizeFilter() != null) {
                flowSizeType = selectedFilterEntryLocal.getFlowSizeFilter().getFlowSizeType();
            }
            long min = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMinTextField.getText());
            long max = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMaxTextField.getText());

            // A negative result from validateFlowSizeTextFieldFormat means the text is invalid. A
            // value above the type's maximum, or min greater than max, ends in the last branch, so
            // both fields get marked. For example, min 10 and max 5 marks both invalid.
            if (min > -1 && min <= flowSizeType.getMaximumSize() && max > -1 && max <= flowSizeType.getMaximumSize() && min <= max) {
                //valid min flow size, valid max flow size, min <= max
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(true);
            } else if (min < 0 && max > -1 && max <= flowSizeType.getMaximumSize()) {
                //invalid min flow size, valid max flow size
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(true);
            } else if (min > -1 && min <= flowSizeType.getMaximumSize() && max < 0) {
                //valid min flow size, invalid max flow size
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(false);
            } else {
                //invalid min flow size, invalid max flow size, min > max
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(false);
            }
        }
    }

    /**
     * This applies the same rule as the min check. Because min <= max ties the two fields
     * together, an edit to either one must refresh both markers.
     */
    private void checkMaxFlowSizeValidEntry() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;
            FlowSizeFilter.FlowSizeType flowSizeType = DEFAULT_FLOW_SIZE_TYPE;
            if (selectedFilterEntryLocal.getFlowSizeFilter() != null) {
                flowSizeType = selectedFilterEntryLocal.getFlowSizeFilter().getFlowSizeType();
            }
            long min = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMinTextField.getText());
            long max = FlowSizeFilter.validateFlowSizeTextFieldFormat(flowSizeType, flowSizeMaxTextField.getText());

            if (min > -1 && min <= flowSizeType.getMaximumSize() && max > -1 && max <= flowSizeType.getMaximumSize() && min <= max) {
                //valid min flow size, valid max flow size, min <= max
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(true);
            } else if (min < 0 && max > -1 && max <= flowSizeType.getMaximumSize()) {
                //invalid min flow size, valid max flow size
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(true);
            } else if (min > -1 && min <= flowSizeType.getMaximumSize() && max < 0) {
                //valid min flow size, invalid max flow size
                setValidMinFlowSizeEntryState(true);
                setValidMaxFlowSizeEntryState(false);
            } else {
                //invalid min flow size, invalid max flow size, min > max
                setValidMinFlowSizeEntryState(false);
                setValidMaxFlowSizeEntryState(false);
            }
        }
    }

    private void triggerSelectedNodeUpdate() {
        TreePath treePath = filterEntriesTree.getSelectionPath();
        if (treePath != null) {
            // This cast requires every node in the tree to be a DisplayFilterMutableTreeNode.
            DisplayFilterMutableTreeNode treeNode = (DisplayFilterMutableTreeNode)treePath.getLastPathComponent();
            triggerFilterEntryNodeUpdate(treeNode);
        }
    }

    private void triggerFilterEntryNodeUpdate(TreeNode treeNode) {
        if (treeNode != null) {
            DefaultTreeModel treeModel = (DefaultTreeModel)filterEntriesTree.getModel();
            // nodeChanged makes the tree redraw the node's label after its entry has been edited
            // in place.
            treeModel.nodeChanged(treeNode);
        }
    }

    private void createFilterAction() {
        boolean cancelled = false;
        boolean validNameEntered = false;
        String filterName = "";
        NFDisplayFilter newFilter = null;
        // The prompt repeats until a name is added to the repository or the input dialog is
        // cancelled, which returns null. After a duplicate name, the prompt reopens with the
        // rejected trimmed name filled in.
        do {
            GenericInputDialog dialog = new GenericInputDialog(this, "Create Flow Display Filter", "Type in the name of the new flow display filter:",
                    280, 30, filterName);
            filterName = dialog.getInputText();
            if (filterName != null) {
                filterName = filterName.trim();
                newFilter = NFDisplayFilter.newInstance(filterName);

                try {
                    repositorySet.getFilterRepository().addEntry(newFilter);
                    validNameEntered = true;
                } catch (DuplicateNameException dne) {
                    Window parent = this;
                    // Once this dialog is hidden, the error message is parented on the owner
                    // instead, so it does not hang off an invisible window.
                    if (!isVisible()) {
                        parent = getOwner();
                    }

                    SdfUiUtils.showMessage(parent, "Duplicate Display Filter Name", "The name \"" + dne.getDuplicateName()
                            + "\" is already in use. Please enter a different name.", JOptionPane.ERROR_MESSAGE);
                } catch (DuplicateAlternateIdException daie) {
                    // A duplicate alternate ID leaves validNameEntered false, so the user is
                    // simply asked for a name again.
                    LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId()
                            + ") was encountered while creating the new flow display filter");
                }
            } else {
                cancelled = true;
                validNameEntered = true;
            }
        } while (!validNameEntered);

        if (!cancelled) {
            // The new filter starts with one empty settings entry, so the tree built from it has
            // an entry to select and edit.
            List<NFDisplayFilterEntry> entriesList = new ArrayList<>();
            NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance();
            entriesList.add(entry);
            newFilter.setFilterEntries(entriesList);
            resetDisplayFilterComboBoxAndTree(filterName, newFilter);
            displayFilterComboBoxAction();
        }
        // This runs even on cancel, so the user-defined filter state always reflects the current
        // selection.
        setUserDefinedDisplayFilterState(repositorySet.getFilterRepository().areThereReferenceableDisplayFilters(selectedFilterUuid));
        checkChangedState();
    }

    private void copyFilterAction() {
        boolean cancelled = false;
        boolean validNameEntered = false;
        String filterName = "";
        NFDisplayFilter newFilter = null;
        // Copying needs a selected filter; with none selected, this method does nothing.
        if (selectedFilterUuid != null) {
            NFDisplayFilter originalDisplayFilter = null;
            try {
                originalDisplayFilter = repositorySet.getFilterRepository().getEntry(selectedFilterUuid);
                filterName = repositorySet.getFilterRepository().getEntryName(selectedFilterUuid);
            } catch (EntryDoesNotExistException ednee) {
                // The selected UUID is expected to exist in the repository, so a missing entry is
                // treated as a broken state, not a user error.
                throw new IllegalStateException("Unable to the get name of of the selected filter");
            }

            do {
                // The prompt is prefilled with the original name. Accepting it unchanged gives a
                // duplicate-name error and shows the prompt again.
                GenericInputDialog dialog = new GenericInputDialog(this, "Copy Flow Display Filter", "Type in the name for the copied flow display filter:",
                        280, 30, filterName);
                filterName = dialog.getInputText();
                if (filterName != null) {
                    filterName = filterName.trim();
                    newFilter = originalDisplayFilter.getClone(filterName);

                    try {
                        repositorySet.getFilterRepository().addEntry(newFilter);
                        validNameEntered = true;
                    } catch (DuplicateNameException dne) {
                        Window parent = this;
                        if (!isVisible()) {
                            parent = getOwner();
                        }

                        SdfUiUtils.showMessage(parent, "Duplicate Display Filter Name", "The name \"" + dne.getDuplicateName()
                                + "\" is already in use. Please enter a different name.", JOptionPane.ERROR_MESSAGE);
                    } catch (DuplicateAlternateIdException daie) {
                        LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId()
                                + ") was encountered while copying the flow display filter");
                    }
                } else {
                    cancelled = true;
                    validNameEntered = true;
                }
            } while (!validNameEntered);

            if (!cancelled) {
                resetDisplayFilterComboBoxAndTree(filterName, newFilter);
                displayFilterComboBoxAction();
            }
            setUserDefinedDisplayFilterState(repositorySet.getFilterRepository().areThereReferenceableDisplayFilters(selectedFilterUuid));
            checkChangedState();
        }
    }

    private void displayFilterComboBoxAction() {
        // This is cleared first so the edit handlers, which all check selectedFilterEntry, do not
        // write into the previous filter's entry while the widgets reload.
        selectedFilterEntry = null;
        String selectedFilterName = (String)displayFilterComboBox.getSelectedItem();

        NFDisplayFilter selectedFilter = null;
        // A null selection leaves selectedFilterUuid unchanged; only a named selection updates it
        // or clears it.
        if (selectedFilterName != null) {
            try {
                selectedFilter = repositorySet.getFilterRepository().getEntry(selectedFilterName);
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Display filter " + selectedFilterName + " does not exist.");
            }

            if (selectedFilter != null) {
                selectedFilterUuid = selectedFilter.getAlternateId();
            } else {
                selectedFilterUuid = null;
            }
        }
        resetDisplayFilterComboBoxAndTree(selectedFilterName, selectedFilter);
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)filterEntriesTree.getLastSelectedPathComponent();
        // The cast and the getUserObject call require a node to be selected once the combo box and
        // tree have been reset.
        implementTreeNodeSelection(selectedNode.getUserObject(), selectedNode.isLeaf());
        checkChangedState();
        // Focus is requested after the current event has been handled, so later work in this event
        // does not take focus away again.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                displayFilterComboBox.grabFocus();
            }
        });
    }

    private void flowSizeComboBoxAction() {
        FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.getEnumFromDisplayName((String)flowSizeRateByteComboBox.getSelectedItem());
        if (flowSizeType != null) {

            ((CardLayout)flowSizeUnitPanel.getLayout()).show(flowSizeUnitPanel, flowSizeType.getDisplayName());
            if (isEntryEditableState() && selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;

                // Editing is switched off while the text fields are refilled, so the setText calls
                // are not taken as user edits of the entry.
                setEntryEditableState(false);
                FlowSizeFilter flowSizeFilter = selectedFilterEntryLocal.getFlowSizeFilter();
                if (flowSizeFilter == null) {
                    // A flow size filter is created on first use and stored on the entry.
                    flowSizeFilter = FlowSizeFilter.newInstance();
                    selectedFilterEntryLocal.setFlowSizeFilter(flowSizeFilter);
                }
                flowSizeFilter.setFlowSizeType(flowSizeType);
                // The min and max strings are reloaded after the type change because the text
                // shown depends on the type.
                flowSizeMinTextField.setText(flowSizeFilter.getMinSizeString());
                flowSizeMaxTextField.setText(flowSizeFilter.getMaxSizeString());

                setEntryEditableState(true);
                checkMinFlowSizeValidEntry();
                checkMaxFlowSizeValidEntry();
                triggerSelectedNodeUpdate();
                checkChangedState();
            }
        }
    }

    private void ipMatchingComboBoxAction() {
        if (isEntryEditableState() && selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)selectedFilterEntry;

            String selectedIpMatchingString = (String)ipEndPointComboBox.getSelectedItem();
            if (selectedIpMatchingString != null) {
                // The match type is looked up in the IPv4 filter's table but applied to both the
                // IPv4 and IPv6 filters, so the two always share one match type.
                SourceDestinationMatchType matchType = Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedIpMatchingString);

                if (matchType != null) {
                    SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntryLocal.getIpv4Filter();
                    if (ipFilter == null) {
                        // Missing IP filters are created on demand and attached to the entry
                        // before the match type is set.
                        ipFilter = Ipv4AddressSourceDestinationFilter.newInstance();
                        selectedFilterEntryLocal.setIpv4Filter((Ipv4AddressSourceDestinationFilter)ipFilter);
                    }
                    ipFilter.setMatchType(matchType);

                    ipFilter = selectedFilterEntryLocal.getIpv6Filter();
                    if (ipFilter == null) {
                        ipFilter = Ipv6AddressSourceDestinationFilter.newInstance();
                        selectedFilterEntryLocal.setIpv6Filter((Ipv6AddressSourceDestinationFilter)ipFilter);
                    }
                    ipFilter.setMatchType(matchType);

                    triggerSelectedNodeUpdate();
                }
            }
        }
        // This runs even when nothing was editable or no match type was found.
        checkChangedState();
    }

    private void domainLookUpButtonAction(final JTextField textField) {
        // Lookups are offered only while DNS resolution is enabled; otherwise the user is told
        // which setting to turn on.
        if (services.getDnsSettingsManager().isDnsResolutionEnabled()) {
            DomainNameLookUpAddListener listener = new DomainNameLookUpAddListener() {
                @Override
                public void addIpAddresses(List<IpAddress> ipAddresses) {
                    if (!ipAddresses.isEmpty()) {
                        StringBuilder newText = new StringBuilder();
                        for (IpAddress ipAddress : ipAddresses) {
                            // With the IPv4-only or IPv6-only button selected, only addresses of
                            // that version are appended. Each address is followed by a space.
                            if ((ipv4OnlyRadioButton.isSelected() && ipAddress instanceof Ipv4Address) || (ipv6OnlyRadioButton.isSelected() && ipAddress instanceof Ipv6Address)) {
                                // IPv6 addresses are written with zero compression. The same style
                                // is passed for IPv4 addresses.
                                newText.append(ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
                                newText.append(" ");
                            }
                        }

                        String existingText = textField.getText();
                        if (!"".equals(existingText) && !existingText.endsWith(" ")) {
                            newText.insert(0, " ");
                        }

                        newText.insert(0, existingText);
                        textField.setText(newText.toString());
                    }
                }
            };
            // The lookup dialog is limited to the IP version chosen by the radio buttons; with
            // neither selected, it covers both versions.
            IpVersionMatchType type = IpVersionMatchType.IPv4_AND_IPv6;
            if (ipv4OnlyRadioButton.isSelected()) {
                type = IpVersionMatchType.IPv4;
            } else if (ipv6OnlyRadioButton.isSelected()) {
                type = IpVersionMatchType.IPv6;
            }

            DomainNameLookUpDialog dlg = new DomainNameLookUpDialog(this, type, listener, ModalityType.APPLICATION_MODAL);
            SDFGUIHelper.centerWindowOnParent(dlg);
            // Because the dialog is application modal, setVisible blocks until the user closes it.
            // Only then is it disposed.
            dlg.setVisible(true);
            dlg.dispose();
        } else {
            SdfUiUtils.showMessage(this, "DNS Lookup Disabled",
                    "The \"" + MenuStrings.Tools.ENABLE_DNS_RESOLUTION
                            + "\" setting is currently disabled. Please enable that setting if you would like to perform domain name look ups.",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void countryLookUpButtonAction(final JTextField textField) {
        CountryLookUpAddListener listener = new CountryLookUpAddListener() {
            @Override
            public void addCountry(Country selectedCountry) {
                if (selectedCountry != null) {
                    StringBuilder newText = new StringBuilder();
                    String existingText = textField.getText();
                    // This uses the same separator rule as the DNS lookup, but no space follows
                    // the code. For example, "US" plus CA becomes "US CA".
                    if (!"".equals(existingText) && !existingText.endsWith(" ")) {
                        newText.insert(0, " ");
                    }
                    // The country code is appended, not the country name.
                    newText.append(selectedCountry.getCode());
                    newText.insert(0, existingText);
                    textField.setText(newText.toString());
                }
            }
        };
        CountryLookUpDialog dlg = new CountryLookUpDialog(this, listener, ModalityType.APPLICATION_MODAL);
        SDFGUIHelper.centerWindowOnParent(dlg);
        dlg.setVisible(true);
        dlg.dispose();
    }
    
    /**
     * Looks up the chosen definition by name. When entries are editable, the entry stores its
     * alternate id rather than the name.
     */
    private void protocolApplicationComboBoxAction()
    {
        String selectedDefinitionName;
        selectedDefinitionName = (String) protocolAppComboBox.getSelectedItem();
        
        if (selectedDefinitionName != null)
        {
            ProtocolApplicationDefinition selectedProtocolApplication = null;
            try
            {
                selectedProtocolApplication = repositorySet.getDefinitionRepository().getEntry(selectedDefinitionName);

                if (isEntryEditableState())
                {
	                if (selectedFilterEntry != null &&
	                        selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	                {
	                    NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
	                            (NFDisplayFilterSettingsEntry) selectedFilterEntry;
	    
	                    selectedFilterEntryLocal.setProtocolApplicationFilter(selectedProtocolApplication.getAlternateId());
	                }
                }
                
                // The tree is rebuilt even when the entry is not editable. If the lookup throws,
                // the tree and node are left as they were, but the changed state is still
                // recomputed.
                ProtocolApplicationUiUtilities.initializeEntriesTree(protocolAppTree, selectedProtocolApplication,
                        repositorySet.getDefinitionRepository().getCopy());
                triggerSelectedNodeUpdate();
            }
            catch (EntryDoesNotExistException ednee)
            {
                LOGGER.warn("Protocol application definition for " + selectedDefinitionName +
                        " does not exist.");
            }            
        }
        else
        {
            // No selection rebuilds the tree with no definition.
            ProtocolApplicationUiUtilities.initializeEntriesTree(protocolAppTree, null, 
                    repositorySet.getDefinitionRepository().getCopy());
            triggerSelectedNodeUpdate();
        }
        
        checkChangedState();
    }

    private void interfaceDeviceComboBoxAction()
    {
        String selectedItem = (String) interfaceDeviceComboBox.getSelectedItem();
    
        if (selectedItem != null)
        {
            // Cache lookups below use the item with any prepended asterisk removed.
            selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);
            
            // Holds the current entry's interface name so the same interface can be reselected in
            // the new device's list. It stays null when the entry is not editable or has no
            // interface filter.
            String selectedInterface = null;
            
            if (isEntryEditableState())
            {
	            if (selectedFilterEntry != null &&
	                    selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	            {
	                NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
	                        (NFDisplayFilterSettingsEntry) selectedFilterEntry;
	
	                FlowInterfaceFilter interfaceFilter = selectedFilterEntryLocal.getInterfaceFilter();
	                if (interfaceFilter != null)
	                {
	                    selectedInterface = interfaceFilter.getInterfaceName();
	                    
	                    try
	                    {
	                        // If the device is not cached, the filter keeps its previous device
	                        // serial and the node is not refreshed.
	                        NFFilteringDeviceInfo deviceInfo = deviceInterfaceCache.getEntry(selectedItem);
	    
	                        interfaceFilter.setDeviceSerial(deviceInfo.getAlternateId());
	                        triggerSelectedNodeUpdate();
	                    }
	                    catch (EntryDoesNotExistException ednee)
	                    {
	                        LOGGER.warn("Cannot get device information for " + selectedItem);
	                    }
	                }
	            }
            }
            
            // Runs whether or not the entry is editable, so the interface list always follows the
            // device combo. On a cache miss, the interface combo keeps its old contents.
            try
            {
                NFFilteringDeviceInfo deviceInfo = deviceInterfaceCache.getEntry(selectedItem);
                
                List<String> nameList = deviceInfo.getInterfaces().getSortedInterfaceNameList();
                
                selectedInterface = DisplayFilterUiUtilities.findMatchingAsteriskSelection(nameList,
                        selectedInterface);
                
                DisplayFilterUiUtilities2.initializeComboBox(interfaceInterfaceComboBox,
                        "Select an Interface To Filter On", nameList, selectedInterface);
            }
            catch (EntryDoesNotExistException ednee)
            {
                LOGGER.warn("Cannot get device information for " + selectedItem);
            }
    
            if (!isStillInitializing)
            {
                // Reduce the minimum width of the right side panel based on the excess widths
                // of the device and interface combo boxes.
                int deviceComboDelta = interfaceDeviceComboBox.getSize().width -
                        interfaceDeviceComboBox.getMinimumSize().width;
                int interfaceComboDelta = interfaceInterfaceComboBox.getSize().width -
                        interfaceInterfaceComboBox.getMinimumSize().width;
                // Example: panel 500 wide, device combo 220 against a minimum of 180, interface
                // combo 200 against a minimum of 150, gives 500 - 40 - 50 = 410.
                int newMinimumSize = rightPanel.getSize().width - deviceComboDelta - interfaceComboDelta;
                
                // Never shrink below the width recorded as initialPanelWidth.
                if (newMinimumSize < initialPanelWidth)
                {
                    newMinimumSize = initialPanelWidth;
                }
                
                rightPanel.setMinimumSize(new Dimension(newMinimumSize, rightPanel.getSize().height));
                // The preferred size follows the minimum, so the layout also uses the reduced
                // width.
                rightPanel.setPreferredSize(rightPanel.getMinimumSize());
            }
            
            // Apply the interface selection for the newly selected device.
            interfaceInterfaceComboBoxAction();
        }
    }
    
    
    private void interfaceInterfaceComboBoxAction()
    {
        if (isEntryEditableState())
        {
	        // Without an editable settings entry this returns before touching the radio buttons,
	        // the enabled state or the changed state.
	        if (selectedFilterEntry == null || !(selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))
	        {
	            return;
	        }
	        
	        NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
	                (NFDisplayFilterSettingsEntry) selectedFilterEntry;
	        
	        String selectedItem = (String) interfaceInterfaceComboBox.getSelectedItem();
	        
	        if (selectedItem != null)
	        {
	            // We have some sort of valid selection, so filter on it.
	            selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);
	            
	            FlowInterfaceFilter interfaceFilter = selectedFilterEntryLocal.getInterfaceFilter();
	            if (interfaceFilter != null)
	            {
	            	interfaceFilter.setInterfaceName(selectedItem);
	            }
	            
	            // Exact, case-sensitive match after the asterisk is stripped.
	            if (selectedItem.equals("Null0"))
	            {
	                // Null0 should always be input; remember the previous setting.
	                if (interfaceInputRadioButton.isSelected())
	                {
	                    lastFlowInterfaceSetting = NFFlowInterface.INPUT;
	                }
	                else if (interfaceOutputRadioButton.isSelected())
	                {
	                    lastFlowInterfaceSetting = NFFlowInterface.OUTPUT;
	                }
	                else if (interfaceInOrOutRadioButton.isSelected())
	                {
	                    lastFlowInterfaceSetting = NFFlowInterface.INPUT_OR_OUTPUT;
	                }
	                
	                // If "Null0" is chosen again while Input is already forced, the remembered
	                // value is overwritten with INPUT.
	                interfaceInputRadioButton.setSelected(true);
	            }
	            else if (lastFlowInterfaceSetting != null)
	            {
	                // Restore the NetFlow interface setting remembered before Null0 was selected.
	                switch (lastFlowInterfaceSetting)
	                {
	                case INPUT:
	                    interfaceInputRadioButton.setSelected(true);
	                    break;
	                case OUTPUT:
	                    interfaceOutputRadioButton.setSelected(true);
	                    break;
	                case INPUT_OR_OUTPUT:
	                    interfaceInOrOutRadioButton.setSelected(true);
	                    break;
	                default:
	                    // Do nothing
	                }
	                
	                // Cleared so the remembered direction is restored only once. Later non-"Null0"
	                // selections leave the radio buttons alone.
	                lastFlowInterfaceSetting = null;
	            }
	
	            // Enabled state is updated before the node refresh and the changed-state check,
	            // and only when an interface item is selected.
	            setUiEnabledState();
	            triggerSelectedNodeUpdate();
	            checkChangedState();
	        }
        }
    }
    
    /**
     * Sets the ASN match type from the combo description. The country, MAC address and VLAN
     * handlers follow the same steps.
     */
    private void asnMatchingComboBoxAction()
    {
        if (isEntryEditableState())
        {
	        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	        {
		        NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
		                (NFDisplayFilterSettingsEntry) selectedFilterEntry;
		        
		        String selectedAsnMatchingString = (String) asnMatchTypeComboBox.getSelectedItem();
		        if (selectedAsnMatchingString != null)
		        {
		        	SourceDestinationMatchType matchType = AsnSourceDestinationFilter.MATCH_TYPES
		                    .getTypeFromDescription(selectedAsnMatchingString);
		            
		            // An unrecognised description leaves the entry untouched.
		            if (matchType != null)
		            {
		                AsnSourceDestinationFilter asnSourceDestinationFilter = selectedFilterEntryLocal.getAsnSourceDestinationFilter();
		                if (asnSourceDestinationFilter == null)
		                {
		                	// The sub-filter is created on demand and attached to the entry before
		                	// its match type is set, so the entry holds the instance being edited.
		                	asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance();
		                	selectedFilterEntryLocal.setAsnSourceDestinationFilter(asnSourceDestinationFilter);
		                }
		                
		                asnSourceDestinationFilter.setMatchType(matchType);
		                triggerSelectedNodeUpdate();
		            }
		        }
	        }
        }

        // Recomputed even when nothing was written to the entry.
        checkChangedState();
    }
    
    private void countryMatchingComboBoxAction()
    {
        if (isEntryEditableState())
        {
	        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
	        {
		        NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
		                (NFDisplayFilterSettingsEntry) selectedFilterEntry;
		
		        String selectedCountryMatchingString = (String) countryEndPointComboBox.getSelectedItem();
		        if (selectedCountryMatchingString != null)
		        {
		        	SourceDestinationMatchType matchType = CountrySourceDestinationFilter.MATCH_TYPES
		                    .getTypeFromDescription(selectedCountryMatchingString);
		            
		            if (matchType != null)
		            {
		                SourceDestinationMatchingFilter<String> countryFilter = selectedFilterEntryLocal.getCountryFilter();
		                if (countryFilter == null)
		                {
			                countryFilter = CountrySourceDestinationFilter.newInstance();
			                // The getter's type is the generic matching filter, so the new
			                // instance is passed to the setter as its concrete class.
			                selectedFilterEntryLocal.setCountryFilter((CountrySourceDestinationFilter) countryFilter);
		                }
		                
		                countryFilter.setMatchType(matchType);
		                triggerSelectedNodeUpdate();
		            }
		        }
	        }
        }

        checkChangedState();
    }
    
    private void macAddressMatchingComboBoxAction()
    {
    	if (isEntryEditableState())
    	{
    		if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
    		{
    			NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
    					(NFDisplayFilterSettingsEntry) selectedFilterEntry;
    
    			String selectedMacAddressMatchingString = (String) macAddressMatchTypeComboBox.getSelectedItem();
    			if (selectedMacAddressMatchingString != null)
    			{
    				SourceDestinationMatchType matchType = MacAddressSourceDestinationFilter.MATCH_TYPES
    						.getTypeFromDescription(selectedMacAddressMatchingString);
    
    				if (matchType != null)
    				{
    					MacAddressSourceDestinationFilter macAddressSourceDestinationFilter = selectedFilterEntryLocal.getMacAddressFilter();
    					if (macAddressSourceDestinationFilter == null)
    					{
    						macAddressSourceDestinationFilter = MacAddressSourceDestinationFilter.newInstance();
    						selectedFilterEntryLocal.setMacAddressFilter(macAddressSourceDestinationFilter);
    					}
    
    					macAddressSourceDestinationFilter.setMatchType(matchType);
    					triggerSelectedNodeUpdate();
    				}
    			}
    		}
    	}
    
    	checkChangedState();
    }
    
    private void vlanMatchingComboBoxAction()
    {
    	if (isEntryEditableState())
    	{
    		if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)
    		{
    			NFDisplayFilterSettingsEntry selectedFilterEntryLocal =
    					(NFDisplayFilterSettingsEntry) selectedFilterEntry;
    
    			String selectedVlanMatchingString = (String) vlanMatchTypeComboBox.getSelectedItem();
    			if (selectedVlanMatchingString != null)
    			{
    				SourceDestinationMatchType matchType = VlanSourceDestinationFilter.MATCH_TYPES
    						.getTypeFromDescription(selectedVlanMatchingString);
    
    				if (matchType != null)
    				{
    					VlanSourceDestinationFilter vlanSourceDestinationFilter = selectedFilterEntryLocal.getVlanFilter();
    					if (vlanSourceDestinationFilter == null)
    					{
    						vlanSourceDestinationFilter = VlanSourceDestinationFilter.newInstance();
    						selectedFilterEntryLocal.setVlanFilter(vlanSourceDestinationFilter);
    					}
    
    					vlanSourceDestinationFilter.setMatchType(matchType);
    					triggerSelectedNodeUpdate();
    				}
    			}
    		}
    	}
    
    	checkChangedState();
    }
    
    /**
     * Changed if filters exist but none was selected at open, if a different filter UUID is now
     * selected, or if the same filter differs from its repository version. Otherwise the result is
     * whether repositorySet differs from repositorySetCopy.
     */
    private void checkChangedState()
    {
        NFDisplayFilter displayFilter = null;
        try
        {
            // If the lookup fails, displayFilter stays null. With an unchanged UUID, the equality
            // test then fails, so the dialog reports changed.
            displayFilter = repositorySet.getFilterRepository().getEntry(selectedFilterUuid);
        }
        catch (EntryDoesNotExistException ednee)
        {
            LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
        }
    
        // We have changed if at least one of these conditions is true.
        if ((repositorySet.getFilterRepository().size() > 0 && initialDisplayFilter == null) ||
            (initialDisplayFilter != null && (!initialDisplayFilter.getAlternateId().equals(selectedFilterUuid) ||
            (initialDisplayFilter.getAlternateId().equals(selectedFilterUuid) &&
             !initialDisplayFilter.equals(displayFilter)))))
        {
            setChangedState(true);
        }
        else
        {
            setChangedState(!repositorySetCopy.equals(repositorySet));
        }
    }

    public boolean isValidSrcIpEntryState()
	{
		return validSrcIpEntryState;
	}

	public void setValidSrcIpEntryState(boolean validSrcIpEntryState)
	{
		this.validSrcIpEntryState = validSrcIpEntryState;
	}

	public boolean isValidDstIpEntryState()
	{
		return validDstIpEntryState;
	}

	public void setValidDstIpEntryState(boolean validDstIpEntryState)
	{
		this.validDstIpEntryState = validDstIpEntryState;
	}

	public boolean isValidMinFlowSizeEntryState()
	{
		return validMinFlowSizeEntryState;
	}

	public void setValidMinFlowSizeEntryState(boolean validMinFlowSizeEntryState)
	{
		this.validMinFlowSizeEntryState = validMinFlowSizeEntryState;
	}

	public boolean isValidMaxFlowSizeEntryState()
	{
		return validMaxFlowSizeEntryState;
	}

	public void setValidMaxFlowSizeEntryState(boolean validMaxFlowSizeEntryState)
	{
		this.validMaxFlowSizeEntryState = validMaxFlowSizeEntryState;
	}

	public boolean isValidSrcAsnEntryState()
	{
		return validSrcAsnEntryState;
	}

	public void setValidSrcAsnEntryState(boolean validSrcAsnEntryState)
	{
		this.validSrcAsnEntryState = validSrcAsnEntryState;
	}

	public boolean isValidDstAsnEntryState()
	{
		return validDstAsnEntryState;
	}

	public void setValidDstAsnEntryState(boolean validDstAsnEntryState)
	{
		this.validDstAsnEntryState = validDstAsnEntryState;
	}

	public boolean isValidNextHopEntryState()
	{
		return validNextHopEntryState;
	}

	public void setValidNextHopEntryState(boolean validNextHopEntryState)
	{
		this.validNextHopEntryState = validNextHopEntryState;
	}

	public boolean isValidIpv6FlowLabelEntryState()
	{
		return validIpv6FlowLabelEntryState;
	}

	public void setValidIpv6FlowLabelEntryState(boolean validIpv6FlowLabelEntryState)
	{
		this.validIpv6FlowLabelEntryState = validIpv6FlowLabelEntryState;
	}

	public boolean isValidSrcMacAddressEntryState()
	{
		return validSrcMacAddressEntryState;
	}

	public void setValidSrcMacAddressEntryState(boolean validSrcMacAddressEntryState)
	{
		this.validSrcMacAddressEntryState = validSrcMacAddressEntryState;
	}

	public boolean isValidDstMacAddressEntryState()
	{
		return validDstMacAddressEntryState;
	}

	public void setValidDstMacAddressEntryState(boolean validDstMacAddressEntryState)
	{
		this.validDstMacAddressEntryState = validDstMacAddressEntryState;
	}

	public boolean isValidSrcVlanEntryState()
	{
		return validSrcVlanEntryState;
	}

	public void setValidSrcVlanEntryState(boolean validSrcVlanEntryState)
	{
		this.validSrcVlanEntryState = validSrcVlanEntryState;
	}

	public boolean isValidDstVlanEntryState()
	{
		return validDstVlanEntryState;
	}

	public void setValidDstVlanEntryState(boolean validDstVlanEntryState)
	{
		this.validDstVlanEntryState = validDstVlanEntryState;
	}

	public boolean isValidSrcCountryEntryState()
	{
		return validSrcCountryEntryState;
	}

	public void setValidSrcCountryEntryState(boolean validSrcCountryEntryState)
	{
		this.validSrcCountryEntryState = validSrcCountryEntryState;
	}

	public boolean isValidDstCountryEntryState()
	{
		return validDstCountryEntryState;
	}

	public void setValidDstCountryEntryState(boolean validDstCountryEntryState)
	{
		this.validDstCountryEntryState = validDstCountryEntryState;
	}

	public boolean isFilterEditableState()
	{
		return filterEditableState;
	}

	public void setFilterEditableState(boolean filterEditableState)
	{
		this.filterEditableState = filterEditableState;
		// The enabled state is refreshed immediately, so toggling this takes effect without any
		// other event.
		setUiEnabledState();
	}

	public boolean isEntryEditableState()
	{
		return entryEditableState;
	}

	public void setEntryEditableState(boolean entryEditableState)
	{
		this.entryEditableState = entryEditableState;
		// Entry editability also decides whether the combo handlers write into the selected entry.
		setUiEnabledState();
	}

	public boolean isChangedState()
	{
		return this.changedState;
	}

	/**
	 * Setting the flag re-applies the enabled state of the controls so they match it.
	 */
	public void setChangedState(boolean changedState)
	{
		this.changedState = changedState;
		setUiEnabledState();
	}

	public boolean isUserDefinedDisplayFilterState()
	{
		return this.userDefinedDisplayFilterState;
	}

	public void setUserDefinedDisplayFilterState(boolean userDefinedDisplayFilterState)
	{
		this.userDefinedDisplayFilterState = userDefinedDisplayFilterState;
		setUiEnabledState();
	}

	public boolean isSelectedRemovableReference()
	{
		return this.selectedRemovableReference;
	}

	/**
	 * The delete button's label and tooltip follow this flag, so the same button either removes a
	 * reference or deletes an entry.
	 */
	public void setSelectedRemovableReference(boolean selectedRemovableReference)
	{
		this.selectedRemovableReference = selectedRemovableReference;

		if (selectedRemovableReference) {
			this.deleteEntryButton.setText("Remove Reference");
			this.deleteEntryButton.setToolTipText("Remove Reference");
		} else {
			this.deleteEntryButton.setText("Delete Entry");
			this.deleteEntryButton.setToolTipText("Delete Entry");
		}
	}

	/**
	 * Only a settings entry whose action is HIDE selects Hide. Null entries and references always
	 * show Show.
	 */
	private void setFilterEntryActionSelection()
	{
		if ((this.selectedFilterEntry != null) && (this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) &&
				(((NFDisplayFilterSettingsEntry)this.selectedFilterEntry).getFilterEntryAction() == FilterEntryAction.HIDE)) {
			this.hideRadioButton.setSelected(true);
		} else {
			this.showRadioButton.setSelected(true);
		}
	}

	/**
	 * With no settings entry the default is IPv4 only. A settings entry that is neither IPv4 nor
	 * IPv6 selects the combined IPv4/IPv6 button instead.
	 */
	private void setIpVersionMatchTypeSelection()
	{
		if ((this.selectedFilterEntry != null) && (this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)) {
			NFDisplayFilterSettingsEntry filterSettingsEntry = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;
			switch (filterSettingsEntry.getIpVersionMatchType()) {
				case IPv4:
					this.ipv4OnlyRadioButton.setSelected(true);
					break;
				case IPv6:
					this.ipv6OnlyRadioButton.setSelected(true);
					break;
				default:
					this.ipv4v6RadioButton.setSelected(true);
			}
		} else {
			this.ipv4OnlyRadioButton.setSelected(true);
		}
	}

	/**
	 * Null is rejected. A reference is resolved through the repository by its UUID, and any other
	 * entry type counts as not hiding.
	 */
	private boolean isHideFilterEntry(NFDisplayFilterEntry filterEntry)
	{
		ValidationUtils.checkNull(filterEntry);

		if ((filterEntry instanceof NFDisplayFilterSettingsEntry)) {
			NFDisplayFilterSettingsEntry filterSettingsEntry = (NFDisplayFilterSettingsEntry)filterEntry;
			return filterSettingsEntry.getFilterEntryAction().equals(FilterEntryAction.HIDE);
		}

		if ((filterEntry instanceof NFDisplayFilterReference)) {
			NFDisplayFilterReference filterReferenceEntry = (NFDisplayFilterReference)filterEntry;
			return this.repositorySet.isHideFilter(filterReferenceEntry.getUuid());
		}

		return false;
	}

	/**
	 * A color is shown only when the selected tree path has exactly two elements. Otherwise, or
	 * when the combo is empty, the selection is cleared with index -1.
	 */
	private void setColorMappingSelection()
	{
		TreePath selectedPath = this.filterEntriesTree.getSelectionPath();

		int colorMappingItemCount = this.colorMappingComboBox.getItemCount();

		if ((colorMappingItemCount > 0) && (this.selectedFilterEntry != null) && (selectedPath != null) && (selectedPath.getPathCount() == 2))
		{
			if (isHideFilterEntry(this.selectedFilterEntry)) {
				// Hide entries always take the last combo item, whatever their stored color id.
				this.colorMappingComboBox.setSelectedIndex(colorMappingItemCount - 1);
			} else {
				// The stored color mapping id is used directly as the combo index, so it must lie
				// within 0 to itemCount - 2 to avoid landing on the hide item.
				this.colorMappingComboBox.setSelectedIndex(this.selectedFilterEntry.getColorMappingId());
			}
		} else {
			this.colorMappingComboBox.setSelectedIndex(-1);
		}
	}

	private void setProtocolApplicationSelection()
	{
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.PROTOCOL_APPLICATION)) {
				this.protocolPortsCheckBox.setSelected(true);
			} else {
				this.protocolPortsCheckBox.setSelected(false);
			}

			UUID protocolApplicationUuid = selectedFilterEntryLocal.getProtocolApplicationFilter();
			// The TCP name stays selected only when the UUID is set but its definition no longer
			// exists in the repository.
			String selectedItem = StandardIpProtocol.TCP.getDisplayName();

			if (protocolApplicationUuid != null) {
				try {
					ProtocolApplicationDefinition definition = this.repositorySet.getDefinitionRepository().getEntry(protocolApplicationUuid);
					selectedItem = definition.getName();
				} catch (EntryDoesNotExistException ednee) {
					LOGGER.warn("Protocol application definition " + protocolApplicationUuid + " does not exist.");
				}
				this.protocolAppComboBox.setSelectedItem(selectedItem);
			} else {
				selectedItem = null;
				this.protocolAppComboBox.setSelectedItem(selectedItem);
				// With no protocol/application filter the combo is cleared and its action handler
				// is then run explicitly.
				protocolApplicationComboBoxAction();
			}
		}
		else {
			this.protocolPortsCheckBox.setSelected(false);
			this.protocolAppComboBox.setSelectedItem(null);
			protocolApplicationComboBoxAction();
		}
	}

	private void setIpFilterSelection()
	{
		// IP fields are filled only for IPv4-only or IPv6-only entries. The combined match type
		// falls through to the cleared branch, like a missing entry.
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry)) && (!((NFDisplayFilterSettingsEntry)this.selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4_AND_IPv6)))
		{
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;
			if (selectedFilterEntryLocal.getIpVersionMatchType().equals(IpVersionMatchType.IPv6)) {
				// The hint text must match the entry's IP version. IPv6 gets IPv6 examples, and
				// every other case gets the IPv4 hint.
				this.ipNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., ::FFFF:172.120.0.1   FF02::/16   AA12::1-AA12::FFFF)");
			} else {
				this.ipNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
			}
			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.IP)) {
				this.ipCheckBox.setSelected(true);
			} else {
				this.ipCheckBox.setSelected(false);
			}
			// Defaults when there is no IP filter or no match type: source-or-destination with
			// empty address texts.
			String selectedIpMatching = Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
			String sourceIpText = "";
			String destIpText = "";

			SourceDestinationMatchingFilter<IpAddressRange> ipFilter = selectedFilterEntryLocal.getIpFilter();
			if (ipFilter != null) {
				SourceDestinationMatchType matchType = ipFilter.getMatchType();
				// Source and destination texts are read only when a match type is set. Otherwise
				// the defaults above remain.
				if (matchType != null) {
					selectedIpMatching = ipFilter.getMatchTypes().getDescription(matchType);
					sourceIpText = ipFilter.getSourceValuesString();
					destIpText = ipFilter.getDestinationValuesString();
				}
			}

			this.ipEndPointComboBox.setSelectedItem(selectedIpMatching);
			this.ipSourceTextField.setText(sourceIpText);
			this.ipDestTextField.setText(destIpText);
		} else {
			this.ipNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
			this.ipCheckBox.setSelected(false);
			this.ipEndPointComboBox.setSelectedItem(null);
			this.ipSourceTextField.setText("");
			this.ipDestTextField.setText("");
		}
	}

	private void setDscpFilterSelection()
	{
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.DSCP)) {
				this.dscpCheckBox.setSelected(true);
			} else {
				this.dscpCheckBox.setSelected(false);
			}

			// A negative DSCP value means none and clears the combo. A value of zero or more is
			// used as a position in Dscp.values().
			Dscp dscp = selectedFilterEntryLocal.getDscpValue() >= 0 ? Dscp.values().get(selectedFilterEntryLocal.getDscpValue()) : null;
			String dscpName = null;

			if (dscp != null) {
				dscpName = dscp.getDisplayName();
			}

			this.dscpComboBox.setSelectedItem(dscpName);
		} else {
			this.dscpCheckBox.setSelected(false);
			this.dscpComboBox.setSelectedItem(null);
		}
	}

	/**
	 * Text fields that were enabled are disabled while their text is replaced and re-enabled at
	 * the end, so each field's enabled state is the same after the call as before.
	 */
	private void setFlowSizeFilterSelection()
	{
		boolean minTextFieldEnabled = this.flowSizeMinTextField.isEnabled();
		if (minTextFieldEnabled) {
			this.flowSizeMinTextField.setEnabled(false);
		}

		boolean maxTextFieldEnabled = this.flowSizeMaxTextField.isEnabled();
		if (maxTextFieldEnabled) {
			this.flowSizeMaxTextField.setEnabled(false);
		}

		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.FLOW_SIZE))
				this.flowSizeCheckBox.setSelected(true);
			else {
				this.flowSizeCheckBox.setSelected(false);
			}
			FlowSizeFilter flowSizeFilter = selectedFilterEntryLocal.getFlowSizeFilter();

			if (flowSizeFilter != null) {
				this.flowSizeRateByteComboBox.setSelectedItem(flowSizeFilter.getFlowSizeType().getDisplayName());

				this.flowSizeMinTextField.setText(flowSizeFilter.getMinSizeString());
				this.flowSizeMaxTextField.setText(flowSizeFilter.getMaxSizeString());
			} else {
				this.flowSizeRateByteComboBox.setSelectedItem(DEFAULT_FLOW_SIZE_TYPE.getDisplayName());

				this.flowSizeMinTextField.setText("0");
				this.flowSizeMaxTextField.setText(Long.toString(DEFAULT_FLOW_SIZE_TYPE.getMaximumSize()));
			}
		} else {
			this.flowSizeCheckBox.setSelected(false);
			this.flowSizeRateByteComboBox.setSelectedItem(null);

			this.flowSizeMinTextField.setText("");
			this.flowSizeMaxTextField.setText("");
		}

		if (minTextFieldEnabled) {
			this.flowSizeMinTextField.setEnabled(true);
		}

		if (maxTextFieldEnabled)
			this.flowSizeMaxTextField.setEnabled(true);
	}

	private void setInterfaceFilterSelection()
	{
		if ((this.selectedFilterEntry != null) && ((this.selectedFilterEntry instanceof NFDisplayFilterSettingsEntry))) {
			NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry)this.selectedFilterEntry;

			if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.INTERFACE))
				this.interfaceCheckBox.setSelected(true);
			else {
				this.interfaceCheckBox.setSelected(false);
			}
			FlowInterfaceFilter interfaceFilter = selectedFilterEntryLocal.getInterfaceFilter();

			if (interfaceFilter != null) {
				NFFilteringDeviceInfo deviceInfo = null;
				try {
					deviceInfo = this.deviceInterfaceCache.getEntry(interfaceFilter.getDeviceSerial());
				} catch (EntryDoesNotExistException ednee) {
					LOGGER.warn("Could not get information for device " + interfaceFilter.getDeviceSerial());
				}

				if (deviceInfo != null) {
					String selectedDevice = deviceInfo.getName();
					if (deviceInfo.isCurrent()) {
						// Current devices and interfaces appear in the combos with a leading "*",
						// so the name must carry the same prefix to match an item.
						selectedDevice = "*" + selectedDevice;
					}

					this.interfaceDeviceComboBox.setSelectedItem(selectedDevice);

					DeviceInterfaceEntry interfaceInfo = null;
					try {
						interfaceInfo = deviceInfo.getInterfaces().getEntry(interfaceFilter.getInterfaceName());
					} catch (EntryDoesNotExistException ednee) {
						LOGGER.warn("Could not get information for interface " + interfaceFilter.getInterfaceName());
					}

					if (interfaceInfo != null) {
						String selectedInterface = interfaceInfo.getName();
						// A Null0 interface forces the direction to INPUT on the entry's own
						// filter object. The switch below then selects the Input button.
						if (selectedInterface.equals("Null0")) {
							interfaceFilter.setInterfaceFilterDirection(NFFlowInterface.INPUT);
						}

						if (interfaceInfo.isCurrent()) {
							selectedInterface = "*" + selectedInterface;
						}

						this.interfaceInterfaceComboBox.setSelectedItem(selectedInterface);
					}
				}
				else {
					// If the stored device is unknown, the first device in the combo is taken. The
					// filter is rewritten to that device and to the interface currently selected,
					// and the tree node is updated.
					if (this.interfaceDeviceComboBox.getItemCount() > 0) {
						this.interfaceDeviceComboBox.setSelectedIndex(0);
					}
					String selectedItem = (String)this.interfaceDeviceComboBox.getSelectedItem();
					if (selectedItem != null) {
						selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);

						try {
							// This lookup uses the display name without its "*", not the serial
							// used above.
							deviceInfo = this.deviceInterfaceCache.getEntry(selectedItem);
							interfaceFilter.setDeviceSerial(deviceInfo.getAlternateId());

							selectedItem = (String)this.interfaceInterfaceComboBox.getSelectedItem();
							if (selectedItem != null) {
								selectedItem = DisplayFilterUiUtilities.stripPrependAsterisk(selectedItem);
								interfaceFilter.setInterfaceName(selectedItem);
							}

							// Reached only when the lookup of the replacement device succeeds.
							triggerSelectedNodeUpdate();
						} catch (EntryDoesNotExistException ednee) {
							LOGGER.warn("Could not get the device information for " + selectedItem);
						}

					}

					// The warning is shown whenever the stored device is unknown, including when
					// the combo is empty and nothing was reset.
					SdfUiUtils.showMessage(this, "Device Does Not Exist", "The device specified for interface filtering was not found. The settings for the interface filter will be reset to the first items in the drop-down lists.", 2);
				}

				// A direction outside the three known values raises IllegalStateException. A null
				// direction fails in the switch itself.
				switch (interfaceFilter.getInterfaceFilterDirection()) {
					case INPUT:
						this.interfaceInputRadioButton.setSelected(true);
						break;
					case OUTPUT:
						this.interfaceOutputRadioButton.setSelected(true);
						break;
					case INPUT_OR_OUTPUT:
						this.interfaceInOrOutRadioButton.setSelected(true);
						break;
					default:
						throw new IllegalStateException("The interface filtering direction setting is invalid");
				}
			}
			else {
				// With no interface filter, the dialog's own device is preselected when it is
				// known to the cache. Without a device serial the first combo item is used, and
				// the direction defaults to input or output.
				String selectedDeviceName = null;

				if (this.deviceSerial != null) {
					try {
						NFFilteringDeviceInfo deviceInfo = this.deviceInterfaceCache.getEntry(this.deviceSerial);

						if (deviceInfo != null) {
							if (deviceInfo.isCurrent()) {
								selectedDeviceName = "*" + deviceInfo.getName();
							} else {
								selectedDeviceName = deviceInfo.getName();
							}
						}
						this.interfaceDeviceComboBox.setSelectedItem(selectedDeviceName);
					}
					catch (EntryDoesNotExistException e)
					{
						// unknown device: leave the device selection as it is
					}

					if (this.interfaceDeviceComboBox.getSelectedIndex() < 0)
						this.interfaceDeviceComboBox.setSelectedIndex(-1);
				}
				else if (this.interfaceDeviceComboBox.getItemCount() > 0) {
					this.interfaceDeviceComboBox.setSelectedIndex(0);
				}

				this.interfaceInOrOutRadioButton.setSelected(true);
			}
			// Runs in both branches so the interface controls follow the device just selected.
			interfaceInterfaceComboBoxAction();
		} else {
			this.interfaceCheckBox.setSelected(false);
			this.interfaceDeviceComboBox.setSelectedItem(null);
			this.interfaceInterfaceComboBox.setSelectedItem(null);
			this.interfaceInOrOutRadioButton.setSelected(true);
			interfaceInterfaceComboBoxAction();
		}
	}

    /**
     * The enable box follows FilterOn.TCP_FLAGS in the FilterOn set, whether or not a
     * TcpFlagsFilter object exists.
     */
    private void setTcpFlagsFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            tcpFlagsCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.TCP_FLAGS));

            TcpFlagsFilter tcpFlagsFilter = selectedFilterEntryLocal.getTcpFlagsFilter();
            if (tcpFlagsFilter != null) {
                // The combo item is chosen by the enum constant's name(), not by a description as
                // in the other sections.
                tcpFlagsMatchComboBox.setSelectedItem(tcpFlagsFilter.getMatchType().name());

                cbTcpFlagCwr.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.CWR));
                cbTcpFlagEce.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.ECE));
                cbTcpFlagUrg.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.URG));
                cbTcpFlagAck.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.ACK));
                cbTcpFlagPsh.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.PSH));
                cbTcpFlagRst.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.RST));
                cbTcpFlagSyn.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.SYN));
                cbTcpFlagFin.setSelected(tcpFlagsFilter.isFlagSet(TcpFlags.FIN));
            } else {
                cbTcpFlagCwr.setSelected(false);
                cbTcpFlagEce.setSelected(false);
                cbTcpFlagUrg.setSelected(false);
                cbTcpFlagAck.setSelected(false);
                cbTcpFlagPsh.setSelected(false);
                cbTcpFlagRst.setSelected(false);
                cbTcpFlagSyn.setSelected(false);
                cbTcpFlagFin.setSelected(false);
            }
        } else {
            // The reset path also leaves tcpFlagsMatchComboBox untouched.
            tcpFlagsCheckBox.setSelected(false);
            cbTcpFlagCwr.setSelected(false);
            cbTcpFlagEce.setSelected(false);
            cbTcpFlagUrg.setSelected(false);
            cbTcpFlagAck.setSelected(false);
            cbTcpFlagPsh.setSelected(false);
            cbTcpFlagRst.setSelected(false);
            cbTcpFlagSyn.setSelected(false);
            cbTcpFlagFin.setSelected(false);
        }
    }

    private void setAsnFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.ASN)) {
                asnCheckBox.setSelected(true);
            } else {
                asnCheckBox.setSelected(false);
            }

            // Defaults shown when there is no ASN filter: the SOURCE_OR_DESTINATION description
            // and empty source and destination text.
            String selectedMatchTypeString = AsnSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceAsnText = "";
            String destAsnText = "";
            AsnSourceDestinationFilter asnSourceDestinationFilter = selectedFilterEntryLocal.getAsnSourceDestinationFilter();
            if (asnSourceDestinationFilter != null) {
                SourceDestinationMatchType matchType = asnSourceDestinationFilter.getMatchType();
                // Source and destination values are copied only when a match type is set. A filter
                // with a null match type shows the defaults, even if it holds values.
                if (matchType != null) {
                    selectedMatchTypeString = AsnSourceDestinationFilter.MATCH_TYPES.getDescription(matchType);
                    sourceAsnText = asnSourceDestinationFilter.getSourceValuesString();
                    destAsnText = asnSourceDestinationFilter.getDestinationValuesString();
                }
            }

            asnMatchTypeComboBox.setSelectedItem(selectedMatchTypeString);
            asnSourceTextField.setText(sourceAsnText);
            asnDestTextField.setText(destAsnText);
        } else {
            asnCheckBox.setSelected(false);
            // The reset branches select null, which leaves the combo with no item, rather than the
            // SOURCE_OR_DESTINATION default used for a settings entry.
            asnMatchTypeComboBox.setSelectedItem(null);
            asnSourceTextField.setText("");
            asnDestTextField.setText("");
        }
    }

    private void setNextHopFilterSelection() {
        // Next hop is filled only when the entry targets exactly one IP version. IPv4_AND_IPv6
        // falls through to the reset branch. getIpVersionMatchType() must not be null here,
        // because equals is called on it.
        if (selectedFilterEntry != null
                && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry
                && !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4_AND_IPv6)) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            // The hint matches the address family: IPv6 gets IPv6 examples, and any other single
            // version gets IPv4 examples.
            if (selectedFilterEntryLocal.getIpVersionMatchType().equals(IpVersionMatchType.IPv6)) {
                nextHopNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., ::FFFF:172.120.0.1   FF02::/16   AA12::1-AA12::FFFF)");
            } else {
                nextHopNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
            }

            if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.NEXT_HOP_IP)) {
                nextHopCheckBox.setSelected(true);
            } else {
                nextHopCheckBox.setSelected(false);
            }

            String nextHopText = "";
            ValuesFilter<IpAddressRange> nextHopIpFilter = selectedFilterEntryLocal.getNextHopIpFilter();
            if (nextHopIpFilter != null) {
                nextHopText = nextHopIpFilter.getValuesString();
            }
            nextHopTextField.setText(nextHopText);
        } else {
            // With no settings entry, or with both IP versions, the IPv4 hint is shown and the
            // next-hop controls are cleared.
            nextHopNoteTextArea.setText("Enter IP addresses, ranges, and/or subnets separated by spaces (e.g., 172.120.0.1   192.168.0.0/24   10.0.0.1-10.100.0.1)");
            nextHopCheckBox.setSelected(false);
            nextHopTextField.setText("");
        }
    }

    private void setIpv6FlowLabelFilterSelection() {
        // The flow label applies to IPv6 and to IPv4_AND_IPv6. Only a pure IPv4 entry, or no
        // settings entry, resets it. As with next hop, getIpVersionMatchType() must be non-null.
        if (selectedFilterEntry != null
                && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry
                && !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4)) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            ipv6FlowLabelCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.IPV6_FLOW_LABEL));
            Ipv6FlowLabelFilter ipv6FlowLabelFilter = selectedFilterEntryLocal.getIpv6FlowLabelFilter();

            if (ipv6FlowLabelFilter != null) {
                ipv6FlowLabelTextField.setText(ipv6FlowLabelFilter.getValuesString());
            } else {
                ipv6FlowLabelTextField.setText("");
            }
        } else {
            ipv6FlowLabelCheckBox.setSelected(false);
            ipv6FlowLabelTextField.setText("");
        }
    }

    private void setMacAddressFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            macAddressCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.MAC_ADDRESS));

            // Same defaults-then-override pattern as the ASN section. A null filter or a null
            // match type gives SOURCE_OR_DESTINATION and empty fields.
            String selectedMatchTypeString = MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceMacAddressText = "";
            String destMacAddressText = "";
            MacAddressSourceDestinationFilter macAddressSourceDestinationFilter = selectedFilterEntryLocal.getMacAddressFilter();
            if (macAddressSourceDestinationFilter != null) {
                SourceDestinationMatchType matchType = macAddressSourceDestinationFilter.getMatchType();
                if (matchType != null) {
                    selectedMatchTypeString = MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(matchType);
                    sourceMacAddressText = macAddressSourceDestinationFilter.getSourceValuesString();
                    destMacAddressText = macAddressSourceDestinationFilter.getDestinationValuesString();
                }
            }

            macAddressMatchTypeComboBox.setSelectedItem(selectedMatchTypeString);
            macAddressSourceTextField.setText(sourceMacAddressText);
            macAddressDestTextField.setText(destMacAddressText);
        } else {
            macAddressCheckBox.setSelected(false);
            macAddressMatchTypeComboBox.setSelectedItem(null);
            macAddressSourceTextField.setText("");
            macAddressDestTextField.setText("");
        }
    }

    private void setVlanIdFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            vlanCheckBox.setSelected(selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.VLAN_ID));

            // Same default handling as the ASN and MAC sections.
            String selectedMatchTypeString = VlanSourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceVlanIdText = "";
            String destVlanIdText = "";
            VlanSourceDestinationFilter vlanSourceDestinationFilter = selectedFilterEntryLocal.getVlanFilter();
            if (vlanSourceDestinationFilter != null) {
                SourceDestinationMatchType matchType = vlanSourceDestinationFilter.getMatchType();
                if (matchType != null) {
                    selectedMatchTypeString = MacAddressSourceDestinationFilter.MATCH_TYPES.getDescription(matchType);
                    sourceVlanIdText = vlanSourceDestinationFilter.getSourceValuesString();
                    destVlanIdText = vlanSourceDestinationFilter.getDestinationValuesString();
                }
            }

            vlanMatchTypeComboBox.setSelectedItem(selectedMatchTypeString);
            vlanSourceTextField.setText(sourceVlanIdText);
            vlanDestTextField.setText(destVlanIdText);
        } else {
            vlanCheckBox.setSelected(false);
            vlanMatchTypeComboBox.setSelectedItem(null);
            vlanSourceTextField.setText("");
            vlanDestTextField.setText("");
        }
    }

    private void setCountryFilterSelection() {
        if (selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
            NFDisplayFilterSettingsEntry selectedFilterEntryLocal = (NFDisplayFilterSettingsEntry) selectedFilterEntry;
            // The country hint is fixed text and is written in both branches, so it is set however
            // the entry looks.
            countryNoteTextArea.setText("Enter ISO 3166 country codes separated by spaces (e.g., GB AU US)");

            if (selectedFilterEntryLocal.getFilterOnSet().contains(FilterOn.COUNTRY)) {
                countryCheckBox.setSelected(true);
            } else {
                countryCheckBox.setSelected(false);
            }

            // The default applies when there is no country filter or its match type is null. In
            // that case both code fields stay empty.
            String selectedCountryMatching = CountrySourceDestinationFilter.MATCH_TYPES.getDescription(SourceDestinationMatchType.SOURCE_OR_DESTINATION);
            String sourceCountryText = "";
            String destCountryText = "";
            SourceDestinationMatchingFilter<String> countryFilter = selectedFilterEntryLocal.getCountryFilter();
            if (countryFilter != null) {
                SourceDestinationMatchType matchType = countryFilter.getMatchType();
                if (matchType != null) {
                    // The filter is typed as a generic SourceDestinationMatchingFilter, so the
                    // description comes from the instance's own getMatchTypes() rather than a
                    // static table.
                    selectedCountryMatching = countryFilter.getMatchTypes().getDescription(matchType);
                    sourceCountryText = countryFilter.getSourceValuesString();
                    destCountryText = countryFilter.getDestinationValuesString();
                }
            }

            // This selects by description string, so the combo's items must hold those same
            // strings for a match.
            countryEndPointComboBox.setSelectedItem(selectedCountryMatching);
            countrySourceTextField.setText(sourceCountryText);
            countryDestTextField.setText(destCountryText);
        } else {
            countryNoteTextArea.setText("Enter ISO 3166 country codes separated by spaces (e.g., GB AU US)");
            countryCheckBox.setSelected(false);
            countryEndPointComboBox.setSelectedItem(null);
            countrySourceTextField.setText("");
            countryDestTextField.setText("");
        }
    }


    /**
     * Recomputes the enabled state and foreground color of every control from the selected filter,
     * the selected entry and the validity of the entry fields. Every control is set on each call,
     * so it can be called again after any change.
     */
    private void setUiEnabledState() {

        // The entry is valid when every field of the entry editor holds a valid value
        boolean validEntryState = isValidSrcIpEntryState() && isValidDstIpEntryState() && isValidMinFlowSizeEntryState() && isValidMaxFlowSizeEntryState() &&
                isValidSrcAsnEntryState() && isValidDstAsnEntryState() && isValidNextHopEntryState() && isValidIpv6FlowLabelEntryState() &&
                isValidSrcMacAddressEntryState() && isValidDstMacAddressEntryState() && isValidSrcVlanEntryState() && isValidDstVlanEntryState() &&
                isValidSrcCountryEntryState() && isValidDstCountryEntryState();

        // Is a filter currently selected in the drop-down?
        boolean isEntrySelected = selectedFilterUuid != null;

        // Create button -> Enabled if the entry is valid
        createFilterButton.setEnabled(validEntryState);

        // Copy button -> Enabled if the entry is valid AND if the filter combo box is set to something other than 'No Filtering'
        copyFilterButton.setEnabled(validEntryState && isEntrySelected);

        // Delete/rename buttons -> Enabled if a filter is selected, it is editable, and it is neither the ad hoc filter
        // nor used for advanced alerts
        String selectedFilterName = "No Display Filtering";
        // If the lookup throws, the error is logged and the placeholder name is kept. Deletability
        // then rests on the remaining checks.
        try {
            selectedFilterName = repositorySet.getFilterRepository().getEntryName(selectedFilterUuid);
        }
        catch (EntryDoesNotExistException ednee) {
            LOGGER.error("Unable to get selected filter name");
        }
        // The ad hoc filter is recognised only by the exact, case-sensitive name "[ad hoc
        // filter]". Filters used for advanced alerts are also kept from deletion and renaming.
        boolean isDeletable = isEntrySelected && isFilterEditableState() && !selectedFilterName.equals("[ad hoc filter]") &&
                !StandardNetflowFilterNames.isUsedForAdvancedAlerts(selectedFilterName);
        deleteFilterButton.setEnabled(isDeletable);
        renameFilterButton.setEnabled(isDeletable);

        // Filter combo box -> Enabled if the entry is valid and there are filters to choose from
        displayFilterComboBox.setEnabled(validEntryState && repositorySet.getFilterRepository().size() > 0);

        // Filter entry buttons -> Enabled if the entry is valid, a filter is selected and editable, and it has room for more entries

        NFDisplayFilter displayFilter = null;
        try {
            displayFilter = repositorySet.getFilterRepository().getEntry(selectedFilterUuid);
        }
        catch (EntryDoesNotExistException ednee) {
            LOGGER.warn("Display filter " + selectedFilterUuid + " does not exist.");
        }

        // When no filter object is available, whether from no selection or a failed lookup, the
        // filter counts as full, so both add buttons stay off. The cap is 50 entries: with 49 one
        // more can be added, and with 50 neither add button is enabled.
        boolean doesFilterHaveMaxEntries = displayFilter != null ?
                displayFilter.getFilterEntries().size() >= MAX_FILTER_ENTRIES : true;

        addEntryButton.setEnabled(validEntryState && isEntrySelected && isFilterEditableState() && !doesFilterHaveMaxEntries);

        // Referencing another filter also requires the repository to report referenceable display
        // filters for the selected one. It is subject to the same 50-entry cap.
        addOtherFilterButton.setEnabled(
                validEntryState && isEntrySelected && isFilterEditableState() &&
                        repositorySet.getFilterRepository().areThereReferenceableDisplayFilters(selectedFilterUuid) &&
                        !doesFilterHaveMaxEntries
        );

        // An entry that is not editable can still be removed when the selection is a removable
        // reference.
        boolean deletableEntry = isEntryEditableState() || isSelectedRemovableReference();
        deleteEntryButton.setEnabled(isEntrySelected && isFilterEditableState() && deletableEntry);

        // Enable the up and down arrow buttons if...
        // The tree has an item at level 1 selected (i.e. not the root)
        // isFilterEditableState() == true
        boolean canMoveEntryUp = false, canMoveEntryDown = false;
        // This returns null when nothing is selected. The cast assumes every tree node is a
        // DefaultMutableTreeNode. Only level-1 nodes, the filter's own entries directly under the
        // root, can move; embedded entries deeper down cannot.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) filterEntriesTree.getLastSelectedPathComponent();
        if (selectedNode != null && selectedNode.getLevel() == 1 && isFilterEditableState()) {
            // The node's index under the root is compared with the filter's entry list, so the
            // tree children must match getFilterEntries() in order and count. With 3 entries,
            // index 0 can only move down, index 2 only up, and index 1 both ways.
            int entryIndex = selectedNode.getParent().getIndex(selectedNode);

            if (displayFilter != null) {
                canMoveEntryUp = entryIndex > 0 && displayFilter.getFilterEntries().size() > 0;
                canMoveEntryDown = entryIndex < displayFilter.getFilterEntries().size() - 1;
            }
        }

        moveEntryUpButton.setEnabled(canMoveEntryUp);
        moveEntryDownButton.setEnabled(canMoveEntryDown);

        // Filter entry edit components -> Enabled if a filter is selected
        filterEntriesTree.setEnabled(isEntrySelected);

        // Actions -> If a filter is selected and the entry is editable, enable all
        filterEntryActionTextArea.setEnabled(isEntrySelected && isEntryEditableState());
        // These four read filterEntryActionTextArea.isEnabled(), so they must run after the line
        // above sets it. Moved earlier, they would pick up the state left by the previous refresh.
        showRadioButton.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());
        orTextArea.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());
        hideRadioButton.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());
        theFollowingTextArea.setEnabled(filterEntryActionTextArea.isEnabled() && isEntryEditableState());

        // IP section
        ipTypeActionTextArea.setEnabled(isEntrySelected && isEntryEditableState());
        ipv4OnlyRadioButton.setEnabled(isEntrySelected && isEntryEditableState());
        ipv6OnlyRadioButton.setEnabled(isEntrySelected && isEntryEditableState());
        ipv4v6RadioButton.setEnabled(isEntrySelected && isEntryEditableState());

        // IP address and next hop controls need a settings entry restricted to one IP version.
        // They stay off for IPv4_AND_IPv6 and for any entry that is not an
        // NFDisplayFilterSettingsEntry. A null match type on a settings entry would throw
        // NullPointerException here.
        boolean ipFiltersEnabled = selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry &&
                !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4_AND_IPv6);

        // IPv6-specific controls are allowed for every match type except IPv4.
        boolean ipv6Enabled = selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry &&
                !((NFDisplayFilterSettingsEntry) selectedFilterEntry).getIpVersionMatchType().equals(IpVersionMatchType.IPv4);

        // Color Mapping
        boolean colorMappingEntry = false;
        TreePath selectedPath = filterEntriesTree.getSelectionPath();
        if (selectedPath != null && selectedPath.getPathCount() == 2) {
            // Depth of 2 is a filter entry; Depth of 3 is an embedded filter entry, which should
            // be ignored for coloring purposes.
            colorMappingEntry = true;
        }
        colorMappingComboBox.setEnabled(isEntrySelected && colorMappingEntry && isFilterEditableState());

        // We have to disable the color combo box and enable the button for hide entries to make it consistent with
        // the behavior of the color combo box editor
        if (selectedFilterEntry != null && colorMappingComboBox.isEnabled() && isHideFilterEntry(selectedFilterEntry)) {
            colorMappingComboBox.setEnabled(false);
            ((ColorMappingDefinitionComboBoxEditor) colorMappingComboBox.getEditor()).setButtonEnabled(true);
        }

        // Protocol ports section
        boolean protocolPortsSectionEnabled = protocolPortsCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        // A section checkbox is enabled without regard to its own selection, so it can be ticked.
        // The section's other controls additionally require it to be ticked. Every section below
        // repeats this pattern.
        protocolPortsCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        protocolPortsNoteTextArea.setEnabled(protocolPortsSectionEnabled);
        // An empty definition list keeps the drop-down off even while the section is on.
        protocolAppComboBox.setEnabled(protocolPortsSectionEnabled && protocolAppComboBox.getModel().getSize() > 0);
        protocolAppCreateButton.setEnabled(protocolPortsSectionEnabled);

        // The combo box holds definition names as strings. A failed lookup leaves Edit disabled,
        // but Copy depends only on a name being selected, so a non-editable definition can still
        // be copied.
        String selectedDefinitionName = (String) protocolAppComboBox.getSelectedItem();
        boolean enableEdit = false;
        if (selectedDefinitionName != null) {
            try {
                ProtocolApplicationDefinition selectedDefinition =
                        repositorySet.getDefinitionRepository().getEntry(selectedDefinitionName);
                enableEdit = selectedDefinition.isEditable();
            }
            catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Protocol application definition " + selectedDefinitionName + " does not exist.");
            }
        }
        protocolAppEditButton.setEnabled(protocolPortsSectionEnabled && enableEdit);
        protocolAppCopyButton.setEnabled(protocolPortsSectionEnabled && selectedDefinitionName != null);

        protocolAppTree.setEnabled(protocolPortsSectionEnabled);

        // Source/dest IP section
        boolean ipSectionEnabled = ipCheckBox.isSelected() && isEntrySelected && isEntryEditableState() && ipFiltersEnabled;

        boolean sourceIpTextEnabled = true;
        boolean destIpTextEnabled = true;

        // Check what is selected for the syntax of IP used. If it's source only then disable destination IP.
        // If it's destination only then disable source IP. If it's source and destination, enable everything.
        String selectedIpMatchingName = (String) ipEndPointComboBox.getSelectedItem();
        // In the IP section a null selection disables both address fields. A description that maps
        // to no match type keeps the initial true values, so both fields stay enabled.
        if (selectedIpMatchingName != null) {

            SourceDestinationMatchType ipMatchType =
                    Ipv4AddressSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedIpMatchingName);

            if (ipMatchType != null) {
                switch (ipMatchType) {
                    case SOURCE:
                        sourceIpTextEnabled = true;
                        destIpTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceIpTextEnabled = false;
                        destIpTextEnabled = true;
                        break;
                    // Any other match type enables both fields.
                    default:
                        sourceIpTextEnabled = true;
                        destIpTextEnabled = true;
                        break;
                }
            }
        }
        else {
            sourceIpTextEnabled = false;
            destIpTextEnabled = false;
        }

        ipCheckBox.setEnabled(isEntrySelected && isEntryEditableState() && ipFiltersEnabled);
        ipEndPointComboBox.setEnabled(ipSectionEnabled);

        ipSourceTextArea.setEnabled(ipSectionEnabled && sourceIpTextEnabled);
        ipSourceTextField.setEnabled(ipSectionEnabled && sourceIpTextEnabled);
        // The lookup button copies the text field's enabled state, so it must be set after the
        // field.
        sourceDomainLookUpButton.setEnabled(ipSourceTextField.isEnabled());
        // Red marks an invalid value only while the field is active. A disabled field is always
        // drawn black.
        if (ipSectionEnabled && sourceIpTextEnabled && !isValidSrcIpEntryState()) {
            ipSourceTextField.setForeground(Color.RED);
        }
        else {
            ipSourceTextField.setForeground(Color.BLACK);
        }

        ipDestTextArea.setEnabled(ipSectionEnabled && destIpTextEnabled);
        ipDestTextField.setEnabled(ipSectionEnabled && destIpTextEnabled);
        destDomainLookUpButton.setEnabled(ipDestTextField.isEnabled());
        if (ipSectionEnabled && destIpTextEnabled && !isValidDstIpEntryState()) {
            ipDestTextField.setForeground(Color.RED);
        }
        else {
            ipDestTextField.setForeground(Color.BLACK);
        }

        // The note is active while at least one of the two address fields is.
        ipNoteTextArea.setEnabled(ipSectionEnabled && (sourceIpTextEnabled || destIpTextEnabled));

        // DSCP
        dscpCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        // The DSCP list is usable only while its checkbox is ticked.
        dscpComboBox.setEnabled(dscpCheckBox.isSelected() && isEntrySelected && isEntryEditableState());

        // Flow size section
        boolean flowSizeSectionEnabled = flowSizeCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        flowSizeCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        flowSizeRateByteComboBox.setEnabled(flowSizeSectionEnabled);
        flowSizeMinTextField.setEnabled(flowSizeSectionEnabled);
        if (flowSizeSectionEnabled && !isValidMinFlowSizeEntryState()) {
            flowSizeMinTextField.setForeground(Color.RED);
        }
        else {
            flowSizeMinTextField.setForeground(Color.BLACK);
        }

        flowSizeMaxTextField.setEnabled(flowSizeSectionEnabled);
        if (flowSizeSectionEnabled && !isValidMaxFlowSizeEntryState()) {
            flowSizeMaxTextField.setForeground(Color.RED);
        }
        else {
            flowSizeMaxTextField.setForeground(Color.BLACK);
        }

        flowSizeUnitPanel.setEnabled(flowSizeSectionEnabled);
        // In Swing, JPanel.setEnabled does not reach child components, so each child of the unit
        // panel is set here. Without this loop the unit controls would stay clickable while the
        // section is off.
        for (Component comp : flowSizeUnitPanel.getComponents()) {
            comp.setEnabled(flowSizeSectionEnabled);
        }
        flowSizeMaxButton.setEnabled(flowSizeSectionEnabled);

        // Interface section
        boolean interfaceSectionEnabled = interfaceCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        // isNullSelected -> Value selected is "Null0" or "*Null0"
        String selectedInterface = (String) interfaceInterfaceComboBox.getSelectedItem();
        // The comparison is exact and case-sensitive, so only these two spellings count as the
        // null interface.
        boolean isNullSelected = selectedInterface != null && (selectedInterface.equals("Null0") || selectedInterface.equals("*Null0"));

        interfaceCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        interfaceNoteTextArea.setEnabled(interfaceSectionEnabled);
        interfaceDeviceComboBox.setEnabled(interfaceSectionEnabled);
        interfaceInterfaceComboBox.setEnabled(interfaceSectionEnabled);
        interfaceInputRadioButton.setEnabled(interfaceSectionEnabled);
        // With Null0 selected, only the input direction stays selectable.
        interfaceOutputRadioButton.setEnabled(interfaceSectionEnabled && !isNullSelected);
        interfaceInOrOutRadioButton.setEnabled(interfaceSectionEnabled && !isNullSelected);
        interfaceNote2TextArea.setEnabled(interfaceSectionEnabled);

        // TCP flags section
        boolean tcpFlagsSectionEnabled = tcpFlagsCheckBox.isSelected() && isEntrySelected && isEntryEditableState();
        tcpFlagsCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        cbTcpFlagCwr.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagEce.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagUrg.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagAck.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagPsh.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagRst.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagSyn.setEnabled(tcpFlagsSectionEnabled);
        cbTcpFlagFin.setEnabled(tcpFlagsSectionEnabled);
        tcpFlagsMatchComboBox.setEnabled(tcpFlagsSectionEnabled);

        // ASN section
        boolean asnSectionEnabled = asnCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceAsnTextEnabled = true;
        boolean destAsnTextEnabled = true;

        // Check what is selected for the ASN match type. If it's source only then disable destination ASN.
        // If it's destination only then disable source ASN. If it's source and destination, enable everything.
        String selectedAsnMatchingName = (String) asnMatchTypeComboBox.getSelectedItem();
        // The ASN section uses the opposite rule to the IP section. A description with no matching
        // type disables both fields, while a null selection keeps both enabled.
        if (selectedAsnMatchingName != null) {

            SourceDestinationMatchType matchType =
                    AsnSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedAsnMatchingName);

            if (matchType != null) {
                switch (matchType) {
                    case SOURCE:
                        sourceAsnTextEnabled = true;
                        destAsnTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceAsnTextEnabled = false;
                        destAsnTextEnabled = true;
                        break;
                    default:
                        sourceAsnTextEnabled = true;
                        destAsnTextEnabled = true;
                        break;
                }
            }
            else {
                sourceAsnTextEnabled = false;
                destAsnTextEnabled = false;
            }
        }

        asnCheckBox.setEnabled(isEntrySelected && isEntryEditableState());

        asnMatchTypeComboBox.setEnabled(asnSectionEnabled);

        asnSourceTextArea.setEnabled(asnSectionEnabled && sourceAsnTextEnabled);
        asnSourceTextField.setEnabled(asnSectionEnabled && sourceAsnTextEnabled);
        if (asnSectionEnabled && sourceAsnTextEnabled && !isValidSrcAsnEntryState()) {
            asnSourceTextField.setForeground(Color.RED);
        }
        else {
            asnSourceTextField.setForeground(Color.BLACK);
        }

        asnDestTextArea.setEnabled(asnSectionEnabled && destAsnTextEnabled);
        asnDestTextField.setEnabled(asnSectionEnabled && destAsnTextEnabled);
        if (asnSectionEnabled && destAsnTextEnabled && !isValidDstAsnEntryState()) {
            asnDestTextField.setForeground(Color.RED);
        }
        else {
            asnDestTextField.setForeground(Color.BLACK);
        }

        asnNoteTextArea.setEnabled(asnSectionEnabled && (sourceAsnTextEnabled || destAsnTextEnabled));

        // Next hop section
        boolean nextHopSectionEnabled = nextHopCheckBox.isSelected() && isEntrySelected && isEntryEditableState() && ipFiltersEnabled;
        // Like the IP section, next hop is off unless the entry is restricted to a single IP
        // version.
        nextHopCheckBox.setEnabled(isEntrySelected && isEntryEditableState() && ipFiltersEnabled);
        nextHopTextField.setEnabled(nextHopSectionEnabled);
        if (nextHopSectionEnabled && !isValidNextHopEntryState()) {
            nextHopTextField.setForeground(Color.RED);
        }
        else {
            nextHopTextField.setForeground(Color.BLACK);
        }

        nextHopNoteTextArea.setEnabled(nextHopSectionEnabled);

        // IPv6 FlowLabel section
        boolean ipv6FlowLabelSectionEnabled =
                ipv6FlowLabelCheckBox.isSelected() && isEntrySelected && isEntryEditableState() && ipv6Enabled;
        // The flow label section depends on ipv6Enabled, so it is off for IPv4-only entries.
        ipv6FlowLabelCheckBox.setEnabled(isEntrySelected && isEntryEditableState() && ipv6Enabled);
        ipv6FlowLabelTextField.setEnabled(ipv6FlowLabelSectionEnabled);
        if (ipv6FlowLabelSectionEnabled && !isValidIpv6FlowLabelEntryState()) {
            ipv6FlowLabelTextField.setForeground(Color.RED);
        }
        else {
            ipv6FlowLabelTextField.setForeground(Color.BLACK);
        }
        ipv6FlowLabelNoteTextArea.setEnabled(ipv6FlowLabelSectionEnabled);

        // MAC address section
        boolean macAddressSectionEnabled = macAddressCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceMacAddressTextEnabled = true;
        boolean destMacAddressTextEnabled = true;

        // Check what is selected for the MAC address match type. If it's source only then disable destination MAC address.
        // If it's destination only then disable source MAC address. If it's source and destination, enable everything.
        String selectedMacAddressMatchTypeName = (String) macAddressMatchTypeComboBox.getSelectedItem();
        // The MAC address section follows the ASN rule. An unmatched description disables both
        // fields, and a null selection leaves both enabled.
        if (selectedMacAddressMatchTypeName != null) {

            SourceDestinationMatchType matchType =
                    MacAddressSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedMacAddressMatchTypeName);

            if (matchType != null) {
                switch (matchType) {
                    case SOURCE:
                        sourceMacAddressTextEnabled = true;
                        destMacAddressTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceMacAddressTextEnabled = false;
                        destMacAddressTextEnabled = true;
                        break;
                    default:
                        sourceMacAddressTextEnabled = true;
                        destMacAddressTextEnabled = true;
                        break;
                }
            }
            else {
                sourceMacAddressTextEnabled = false;
                destMacAddressTextEnabled = false;
            }
        }

        macAddressCheckBox.setEnabled(isEntrySelected && isEntryEditableState());

        macAddressMatchTypeComboBox.setEnabled(macAddressSectionEnabled);

        macAddressSourceTextArea.setEnabled(macAddressSectionEnabled && sourceMacAddressTextEnabled);
        macAddressSourceTextField.setEnabled(macAddressSectionEnabled && sourceMacAddressTextEnabled);
        if (macAddressSectionEnabled && sourceMacAddressTextEnabled && !isValidSrcMacAddressEntryState()) {
            macAddressSourceTextField.setForeground(Color.RED);
        }
        else {
            macAddressSourceTextField.setForeground(Color.BLACK);
        }

        macAddressDestTextArea.setEnabled(macAddressSectionEnabled && destMacAddressTextEnabled);
        macAddressDestTextField.setEnabled(macAddressSectionEnabled && destMacAddressTextEnabled);
        if (macAddressSectionEnabled && destMacAddressTextEnabled && !isValidDstMacAddressEntryState()) {
            macAddressDestTextField.setForeground(Color.RED);
        }
        else {
            macAddressDestTextField.setForeground(Color.BLACK);
        }

        macAddressNoteTextArea.setEnabled(macAddressSectionEnabled && (sourceMacAddressTextEnabled || destMacAddressTextEnabled));

        // VLAN section
        boolean vlanSectionEnabled = vlanCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceVlanTextEnabled = true;
        boolean destVlanTextEnabled = true;

        // Check what is selected for the VLAN match type. If it's source only then disable destination VLAN.
        // If it's destination only then disable source VLAN. If it's source and destination, enable everything.
        String selectedVlanMatchTypeName = (String) vlanMatchTypeComboBox.getSelectedItem();
        // The VLAN section follows the ASN rule. An unmatched description disables both fields,
        // and a null selection leaves both enabled.
        if (selectedVlanMatchTypeName != null) {

            SourceDestinationMatchType matchType =
                    VlanSourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedVlanMatchTypeName);

            if (matchType != null) {
                switch (matchType) {
                    case SOURCE:
                        sourceVlanTextEnabled = true;
                        destVlanTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceVlanTextEnabled = false;
                        destVlanTextEnabled = true;
                        break;
                    default:
                        sourceVlanTextEnabled = true;
                        destVlanTextEnabled = true;
                        break;
                }
            }
            else {
                sourceVlanTextEnabled = false;
                destVlanTextEnabled = false;
            }
        }

        vlanCheckBox.setEnabled(isEntrySelected && isEntryEditableState());

        vlanMatchTypeComboBox.setEnabled(vlanSectionEnabled);

        vlanSourceTextArea.setEnabled(vlanSectionEnabled && sourceVlanTextEnabled);
        vlanSourceTextField.setEnabled(vlanSectionEnabled && sourceVlanTextEnabled);
        if (vlanSectionEnabled && sourceVlanTextEnabled && !isValidSrcVlanEntryState()) {
            vlanSourceTextField.setForeground(Color.RED);
        }
        else {
            vlanSourceTextField.setForeground(Color.BLACK);
        }

        vlanDestTextArea.setEnabled(vlanSectionEnabled && destVlanTextEnabled);
        vlanDestTextField.setEnabled(vlanSectionEnabled && destVlanTextEnabled);
        if (vlanSectionEnabled && destVlanTextEnabled && !isValidDstVlanEntryState()) {
            vlanDestTextField.setForeground(Color.RED);
        }
        else {
            vlanDestTextField.setForeground(Color.BLACK);
        }

        vlanNoteTextArea.setEnabled(vlanSectionEnabled && (sourceVlanTextEnabled || destVlanTextEnabled));

        // Source/dest Country section
        boolean countrySectionEnabled = countryCheckBox.isSelected() && isEntrySelected && isEntryEditableState();

        boolean sourceCountryTextEnabled = true;
        boolean destCountryTextEnabled = true;

        // Check what is selected for the syntax of Country used. If it's source only then disable destination Country.
        // If it's destination only then disable source Country. If it's source and destination, enable everything.
        String selectedCountryMatchingName = (String) countryEndPointComboBox.getSelectedItem();
        // The country section follows the IP rule. A null selection disables both fields, and an
        // unmatched description leaves both enabled.
        if (selectedCountryMatchingName != null) {
            SourceDestinationMatchType countryMatchType =
                    CountrySourceDestinationFilter.MATCH_TYPES.getTypeFromDescription(selectedCountryMatchingName);

            if (countryMatchType != null) {
                switch (countryMatchType) {
                    case SOURCE:
                        sourceCountryTextEnabled = true;
                        destCountryTextEnabled = false;
                        break;
                    case DESTINATION:
                        sourceCountryTextEnabled = false;
                        destCountryTextEnabled = true;
                        break;
                    default:
                        sourceCountryTextEnabled = true;
                        destCountryTextEnabled = true;
                        break;
                }
            }
        }
        else {
            sourceCountryTextEnabled = false;
            destCountryTextEnabled = false;
        }

        countryCheckBox.setEnabled(isEntrySelected && isEntryEditableState());
        countryEndPointComboBox.setEnabled(countrySectionEnabled);

        countrySourceTextArea.setEnabled(countrySectionEnabled && sourceCountryTextEnabled);
        countrySourceTextField.setEnabled(countrySectionEnabled && sourceCountryTextEnabled);
        countrySourceLookUpButton.setEnabled(countrySourceTextField.isEnabled());
        if (countrySectionEnabled && sourceCountryTextEnabled && !isValidSrcCountryEntryState()) {
            countrySourceTextField.setForeground(Color.RED);
        }
        else {
            countrySourceTextField.setForeground(Color.BLACK);
        }

        countryDestTextArea.setEnabled(countrySectionEnabled && destCountryTextEnabled);
        countryDestTextField.setEnabled(countrySectionEnabled && destCountryTextEnabled);
        countryDestLookUpButton.setEnabled(countryDestTextField.isEnabled());
        if (countrySectionEnabled && destCountryTextEnabled && !isValidDstCountryEntryState()) {
            countryDestTextField.setForeground(Color.RED);
        }
        else {
            countryDestTextField.setForeground(Color.BLACK);
        }

        countryNoteTextArea.setEnabled(countrySectionEnabled && (sourceCountryTextEnabled || destCountryTextEnabled));

        // Ok button -> Enabled if the entry is valid
        okButton.setEnabled(validEntryState);

        // Apply button -> Enabled if the entry is valid and isChangedState()
        applyButton.setEnabled(validEntryState && isChangedState());
    }

    /**
     * Updates the detail controls for a newly selected tree node. The selected entry is stored
     * before the selection setters run, and the editable or enabled state is applied only after
     * all of them.
     */
    private void implementTreeNodeSelection(final Object treeNodeObject, final boolean isLeaf) {
        // Only a leaf settings entry is treated as an editable entry. A settings entry that is not
        // a leaf falls through to the last branch and clears the selection.
        if (treeNodeObject instanceof NFDisplayFilterSettingsEntry && isLeaf) {
            selectedFilterEntry = (NFDisplayFilterSettingsEntry) treeNodeObject;
            setSelectedRemovableReference(false);
        } else if (treeNodeObject instanceof NFDisplayFilterReference) {
            setEntryEditableState(false);
            selectedFilterEntry = (NFDisplayFilterReference) treeNodeObject;
            // A path count of 2 means the node is a direct child of the root. Only those nodes are
            // marked as removable references.
            if (currentTreePath != null && currentTreePath.getPathCount() == 2) {
                setSelectedRemovableReference(true);
            } else {
                setSelectedRemovableReference(false);
            }
        } else {
            setEntryEditableState(false);
            selectedFilterEntry = null;
            if (currentTreePath != null && currentTreePath.getPathCount() == 2) {
                setSelectedRemovableReference(true);
            } else {
                setSelectedRemovableReference(false);
            }
        }

        setFilterEntryActionSelection();
        setIpVersionMatchTypeSelection();
        setColorMappingSelection();
        setProtocolApplicationSelection();
        setIpFilterSelection();
        setDscpFilterSelection();
        setFlowSizeFilterSelection();
        setInterfaceFilterSelection();
        setTcpFlagsFilterSelection();
        setAsnFilterSelection();
        setNextHopFilterSelection();
        setIpv6FlowLabelFilterSelection();
        setMacAddressFilterSelection();
        setVlanIdFilterSelection();
        setCountryFilterSelection();
        // A leaf settings entry takes its own editable flag. Every other node gets the general
        // enabled state instead.
        if (treeNodeObject instanceof NFDisplayFilterSettingsEntry && isLeaf) {
            setEntryEditableState(selectedFilterEntry.isEditable());
        } else {
            setUiEnabledState();
        }
    }

    /**
     * A null filter clears the stored filter id and skips row selection. The color mapping combo
     * box is still rebuilt either way.
     */
    private void resetDisplayFilterComboBoxAndTree(final String selectedFilterName, final NFDisplayFilter selectedFilter) {
        if (selectedFilter != null) {
            selectedFilterUuid = selectedFilter.getAlternateId();
        } else {
            selectedFilterUuid = null;
        }

        DisplayFilterUiUtilities2.initializeComboBox(displayFilterComboBox, "Select a Display Filter", repositorySet.getFilterRepository().getSortedEntriesNameList(),
                selectedFilterName);
        DisplayFilterUiUtilities2.initializeEntriesTree(filterEntriesTree, selectedFilter, repositorySet, deviceInterfaceCache);

        if (selectedFilter != null) {
            final DisplayFilterMutableTreeNode rootNode = (DisplayFilterMutableTreeNode) filterEntriesTree.getModel().getRoot();
            int selectRowIndex = 0;

            // The row index stays 0 unless the root's first child resolves to a row.
            try {
                DisplayFilterMutableTreeNode childNode = (DisplayFilterMutableTreeNode) rootNode.getFirstChild();
                if (childNode != null) {
                    selectRowIndex = filterEntriesTree.getRowForPath(new TreePath(childNode.getPath()));
                    childNode = null;
                }

                while (childNode != null) {
                    childNode = (DisplayFilterMutableTreeNode) childNode.getNextSibling();
                    if (childNode != null) {
                        final Object nodeUserObject = childNode.getUserObject();
                        if (nodeUserObject != null && nodeUserObject instanceof NFDisplayFilterEntry && ((NFDisplayFilterEntry) nodeUserObject).isEditable()) {
                            selectRowIndex = filterEntriesTree.getRowForPath(new TreePath(childNode.getPath()));
                            childNode = null;
                        }
                    }
                }
            } catch (final NoSuchElementException nsee) {
                // the root node has no children
            }

            // The filter's editable state is set before the row selection, so any handling of that
            // selection sees the new state.
            setFilterEditableState(selectedFilter.isEditable());

            filterEntriesTree.setSelectionRow(selectRowIndex);
        }

        initializeColorMappingComboBox();
    }

    /**
     * Reads selectedFilterEntry, so it must run after the tree selection has been updated.
     */
    private void initializeColorMappingComboBox() {
        final DefaultComboBoxModel colorMappingComboBoxModel = new DefaultComboBoxModel();
        // With no selected entry, index 0 selects the first definition.
        byte selectedColorMappingId = 0;
        List<ColorMappingDefinition> definitions = null;

        if (selectedFilterEntry != null) {
            selectedColorMappingId = selectedFilterEntry.getColorMappingId();
            try {
                definitions = repositorySet.getFilterRepository().getEntry(selectedFilterUuid).getColorMappingDefinitions();
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.error("Display filter " + selectedFilterUuid + " does not exist.");
            }

        }

        // This also covers a failed filter lookup, which only logs the error, so the box always
        // gets the default definitions in that case.
        if (definitions == null) {
            definitions = ColorMappingDefinitionUtils.getDefaultSettings();
        }

        for (final ColorMappingDefinition definition : definitions) {
            colorMappingComboBoxModel.addElement(definition);
        }

        // The color mapping id is used directly as a position in the list. An id past the end
        // gives a null element, which leaves nothing selected.
        colorMappingComboBoxModel.setSelectedItem(colorMappingComboBoxModel.getElementAt(selectedColorMappingId));

        colorMappingComboBox.setModel(colorMappingComboBoxModel);
    }

    private abstract class EnableFilterCheckBoxActionListener implements ActionListener {

        private final FilterOn filterOn;

        private final JCheckBox checkBox;

        /**
         * Both arguments are checked for null here so that actionPerformed can use them without
         * checks.
         */
        public EnableFilterCheckBoxActionListener(final FilterOn filterOn, final JCheckBox checkBox) {
            ValidationUtils.checkNull(filterOn);
            ValidationUtils.checkNull(checkBox);

            this.filterOn = filterOn;
            this.checkBox = checkBox;
        }

        public abstract void enableAction();

        public abstract void disableAction();

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The filter-on set is changed only for an editable settings entry. For any other
            // selection the click changes nothing, but the changed-state check below still runs.
            if (isEntryEditableState() && selectedFilterEntry != null && selectedFilterEntry instanceof NFDisplayFilterSettingsEntry) {
                final NFDisplayFilterSettingsEntry selectedFilterEntry = (NFDisplayFilterSettingsEntry) DisplayFilterDialog.this.selectedFilterEntry;

                if (checkBox.isSelected()) {
                    selectedFilterEntry.getFilterOnSet().add(filterOn);
                    enableAction();
                } else {
                    selectedFilterEntry.getFilterOnSet().remove(filterOn);
                    disableAction();
                }

                triggerSelectedNodeUpdate();
            }

            checkChangedState();
        }
    }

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
