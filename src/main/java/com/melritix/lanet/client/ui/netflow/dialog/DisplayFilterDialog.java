package com.melritix.lanet.client.ui.netflow.dialog;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.DeviceInterfaceResolverCache;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeListener;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.util.List;
import java.util.UUID;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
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


}
