/*
 * Builds the dashboard's dockable panel: a toolbar, a quick filter field and a tree table of
 * groups, devices and interfaces. The tree model is seeded in the constructor from the group
 * service and the hierarchy monitor model, then kept current by listeners for config, monitor,
 * group and tag changes. Right-clicking a row rebuilds one shared popup menu. Its sections depend
 * on the row type, the licence flags copied in the constructor, the device's settings, and the
 * last selection recorded by selectionChanged. The expand button toggles the dashboard's expanded
 * state, which is mirrored to the docking framework and stored as a preference that the next
 * construction reads back. Two nested classes supply the tree's filter matching and show how group
 * change events map onto tree model updates.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.Row;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.LabeledTextField;
import com.jidesoft.utils.DefaultWildcardSupport;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.view.ui.SpawnAddEditGroupDialogAction;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.actions.ZoomToDeviceAction;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardFrame;
import com.melritix.lanet.client.ui.layer2.reporting.LanReportingUtils;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.menus.CollapseGroupsAction;
import com.melritix.lanet.client.ui.menus.CommonDeviceMenuUtils;
import com.melritix.lanet.client.ui.menus.CommonTopologyMenuUtils;
import com.melritix.lanet.client.ui.menus.ExpandGroupsAction;
import com.melritix.lanet.client.ui.menus.GroupManagementMenuBuilder;
import com.melritix.lanet.client.ui.menus.LanMenuUtils;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.menus.NFMenuUtils;
import com.melritix.lanet.client.ui.menus.OpenEditAllGroupsDialogAction;
import com.melritix.lanet.client.ui.menus.RefreshGroupDevicesAction;
import com.melritix.lanet.client.ui.menus.RoutingMenuUtils;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.action.InterfaceSubnetOverrideCheckBoxMenuItem;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.TechnologySystemTopologyController;
import com.melritix.lanet.client.ui.util.CompositeIcon;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.AddGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.DeleteDeviceGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.RemoveGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.RemoveMemberGroupChangeOp;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.FixedAllDeviceSerialResolver;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the popup, the tree components and the last selection in instance fields. showPopup and
 * the populate methods read the selection fields, so each menu reflects whatever selectionChanged
 * last recorded rather than the row's own state alone.
 */
public class LiveActionDashboardDockableFrame extends DashboardDockableFrame {

    /**
     * Static logger, shared with the nested static classes, which log filter pattern errors and
     * missing group rows through it.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * A fixed set of device serials, filled once in the static block below and wrapped
     * unmodifiable, so the shared static set cannot be changed after class initialisation.
     */
    private static final Set<DeviceSerial> DEVICES_TO_LOG;

    static {
        Set<DeviceSerial> devicesToLog = new HashSet<>();
        devicesToLog.add(new DeviceSerial("9Z8PXN6OP3W"));
        devicesToLog.add(new DeviceSerial("9LRK559WU7V"));
        devicesToLog.add(new DeviceSerial("9X7GURVS2CK"));
        devicesToLog.add(new DeviceSerial("96RXT2TXD67"));
        DEVICES_TO_LOG = Collections.unmodifiableSet(devicesToLog);
    }

    /**
     * Its only consumer in this class is the IP SLA quick-test action built in createIpslaMenu.
     */
    private final BasicSelectionContext<Set> topologySelectionManager;
    private final SelectionManager selectionManager;
    /**
     * The technology it reports as selected chooses which topology controller the zoom and View
     * menu items work against.
     */
    private TechnologyTabSelectionManager technologySelectionManager;
    /**
     * A single popup instance, created lazily on the first right-click and emptied before every
     * rebuild, so every populate method appends to the same menu.
     */
    private JPopupMenu popup;
    private JideButton grpDeviceManagerButton;
    private JideButton groupExpandButton;
    /**
     * Volatile, so getCurrentSelection sees the latest value written by selectionChanged even when
     * read from another thread.
     */
    private volatile SelectionManagerEvent currentSelection;
    /**
     * Starts at HOME, so a popup built before the first selection event treats the view as the
     * home node, which lets topology actions appear.
     */
    private SelectionType currentSelectionType = SelectionType.HOME;
    /**
     * The serial carried by the last selection, or null when that selection is null or has none;
     * the QoS report actions fall back to it when their own serial is null.
     */
    private DeviceSerial deviceSerial;
    private ImageIcon baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/details.png");
    /**
     * Overlay laid on baseIcon while the dashboard is not expanded; toCollapse is the overlay
     * while it is expanded. createGroupToolBar and setExpanded both combine them through
     * CompositeIcon.
     */
    private ImageIcon toExpand = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/collapse.png");
    private ImageIcon toCollapse = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/expand.png");
    /**
     * Replaced in the constructor by the dashboardExpanded preference before the toolbar is built,
     * and written back to that preference by setExpanded.
     */
    private boolean isExpanded = false;
    /**
     * These licence flags start as true, but the constructor replaces each one from
     * LicenseFeatures before any menu can be built. They then gate whole popup sections or enable
     * single items.
     */
    private boolean qosMonitoringEnabled = true;
    private boolean qosConfigurationEnabled = true;
    private boolean historicalFlowEnabled = true;
    private boolean netflowEnabled = true;
    private boolean ipSlaEnabled = true;
    private boolean routingEnabled = true;
    private boolean lanEnabled = true;
    private final ClientPreferences preferences;
    private final ClientServices services;
    private final SdfConfigManager configManager;
    private final ClientActions clientActions;
    private final IpslaClientActions ipslaClientActions;
    private final ObjectWrapper<Controllers> controllers;
    private final ClientGroupService groupService;
    private final LicenseFeatures licenseFeatures;
    private AnimationController animationController;
    private DashboardTreeSelectionListener groupTreeSelectionListener;
    private DashboardTreeWillExpandListener treeWillExpandListener;
    private GroupTreeTableModelImpl groupTreeTableModel;
    private GroupTreeTable groupTreeTable;
    private QuickTableFilterField groupTreeFilterField;
    private LiveActionDockingFrame dockingFramework;
    private final JideButton combinedDashboardButton;


    /**
     * Reads every collaborator from the shared services, copies the licence flags and the stored
     * expanded state, then builds the UI and seeds the tree. The order of these steps matters, as
     * noted below.
     */
    public LiveActionDashboardDockableFrame(String key, SelectionManager selectionManager,
                                            BasicSelectionContext<Set> topologySelectionManager, TechnologyTabSelectionManager technologySelectionManager,
                                            final ClientServices services, ObjectWrapper<Controllers> controllers, LiveActionDockingFrame dockingFramework) {
        super(key, SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png")); //$NON-NLS-1$
        ValidationUtils.checkNull(topologySelectionManager);
        ValidationUtils.checkNull(selectionManager);
        ValidationUtils.checkNull(technologySelectionManager);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(controllers);

        // The per-feature flags below are copied once from this object, so popups use these
        // snapshots rather than asking LicenseFeatures again.
        this.licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        this.controllers = controllers;
        this.groupService = services.getGroupService();
        // Fetched once and handed to every ZoomToDeviceAction that createZoomToButtonAction
        // creates.
        this.animationController = (AnimationController) this.controllers.get(Controllers.ANIMATION);

        this.services = services;
        this.configManager = services.getSdfConfigManager();
        this.clientActions = services.getClientActions();
        this.ipslaClientActions = services.getIpslaClientActions();
        this.topologySelectionManager = topologySelectionManager;
        this.selectionManager = selectionManager;
        this.preferences = services.getClientPreferences();
        this.technologySelectionManager = technologySelectionManager;
        this.dockingFramework = dockingFramework;


        this.qosMonitoringEnabled = licenseFeatures.isQosMonitoringEnabled();
        this.qosConfigurationEnabled = licenseFeatures.isQosConfigurationEnabled();
        this.historicalFlowEnabled = licenseFeatures.isHistoricalFlowSupported();
        this.netflowEnabled = licenseFeatures.isNetFlowEnabled();
        this.ipSlaEnabled = licenseFeatures.isIpSlaEnabled();
        this.routingEnabled = licenseFeatures.isRoutingEnabled();
        this.lanEnabled = licenseFeatures.isLanEnabled();
        // Must be read before initComponents, because createGroupToolBar uses isExpanded to choose
        // the expand button's first text, icon, tooltip and selected state.
        this.isExpanded = preferences.getGeneralBooleanPreference("dashboardExpanded");

        // Created before initComponents because createGroupToolBar adds this button to the command
        // bar as its first item.
        this.combinedDashboardButton = createCombinedDashboardButton();

        // initComponents creates groupTreeTableModel, so the seeding loops below can only run
        // after it.
        initComponents();

        HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();

        // Seeds the tree with every known group first, then each router followed by that router's
        // interfaces. Later additions and removals arrive through the listeners registered in
        // createGroupTreePanel.
        for (GroupIdentifier groupId : groupService.getGroupIdList()) {
            groupTreeTableModel.addGroup(groupId);
        }
        for (RouterMonitorModel router : monitorModel.getRouters()) {
            groupTreeTableModel.addDevice(router);
            DeviceSerial serial = router.getSerial();
            // The message is passed as a Supplier, so the concatenation with the router status is
            // evaluated only if the callee calls get.
            logMonitorModelEventMessage(serial, (() -> "Device added to tree with status=" + router.getTrueStatus()));
            for (InterfaceMonitorModel interfce : monitorModel.getInterfacesForRouter(serial)) {
                groupTreeTableModel.addInterface(router.getSerial(), interfce);
            }
        }
    }


    private void logMonitorModelEventMessage(DeviceSerial deviceSerial, Supplier<String> message) {
    }

    /**
     * Builds the button that opens the combined dashboard window. Each click asks
     * DashboardFrame.getInstance for the frame, shows it if hidden, restores it from the iconified
     * state with Frame.NORMAL and raises it with toFront.
     */
    private JideButton createCombinedDashboardButton() {
        JideButton combinedDashboardButton = new JideButton(MenuStrings.DASHBOARD);
        combinedDashboardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                DashboardFrame dashboardFrame = DashboardFrame.getInstance(services);
                if (!dashboardFrame.isVisible()) {
                    dashboardFrame.setVisible(true);
                }
                dashboardFrame.setState(Frame.NORMAL);
                dashboardFrame.toFront();
            }
        });
        // Non-opaque, so the button does not paint its own background over the command bar's
        // painted background.
        combinedDashboardButton.setOpaque(false);

        return combinedDashboardButton;
    }

    public void setCombinedDashboardButtonSelectedState(boolean isSelected) {
    }

    /**
     * Resolves the containing window at call time, so dialogs and actions started from the menus
     * are parented to wherever this dockable frame currently sits.
     */
    private Window getParentWindow() {
        return UiUtils.getParentWindow(this);
    }

    private void initComponents() {
        // Must be created before createGroupTreePanel, which registers this listener on the new
        // table; in the other order a null listener would be registered.
        treeWillExpandListener = new DashboardTreeWillExpandListener();

        // One cell that fills the whole frame, with no insets, holding the panel built below.
        setLayout(new MigLayout("insets 0, fill"));
        add(createGroupTreePanel(), "grow");
    }

    private JPanel createGroupTreePanel() {
        // The group model passes device-level row handling to a DeviceTreeTableModelImpl. This
        // same model instance is shared by the filter field, the table and the change listeners.
        groupTreeTableModel = new GroupTreeTableModelImpl(services, groupService);
        groupTreeTableModel.setModelDelegate(new DeviceTreeTableModelImpl(services));
        // GroupTreeEventListeners supplies one listener per change source. Registering them here
        // keeps the tree in step with config settings, monitor status, group membership and
        // user-defined tags after the constructor's initial seeding.
        GroupTreeEventListeners groupTreeListeners = new GroupTreeEventListeners(groupTreeTableModel);
        configManager.addSdfConfigListener(groupTreeListeners.getConfigManagerListener());
        services.getHierarchyMonitorModel().addMonitorModelListener(groupTreeListeners.getMonitorModelListener());
        groupService.addListener(groupTreeListeners.getGroupChangeListener());
        services.getUserDefinedEntityProperties().addChangeListener(groupTreeListeners.getTagListener());

        // The filter field wraps the tree model, and its display model, the filtered view, is
        // handed back to the tree model through setFilterableTableModel.
        groupTreeFilterField = new CustomQuickTableFilterField(groupTreeTableModel);
        IFilterableTableModel filterableTabelModel = groupTreeFilterField.getDisplayTableModel();
        groupTreeTableModel.setFilterableTableModel(filterableTabelModel);

        groupTreeTable = new GroupTreeTable(groupTreeTableModel, services, this, groupTreeFilterField);
        // The selection listener is attached to the table's list selection model, so it sees every
        // change of the selected row, including those made by selectionChanged and selectHome.
        groupTreeSelectionListener = new DashboardTreeSelectionListener(this, selectionManager, groupTreeTable);
        groupTreeTable.addTreeWillExpandListener(treeWillExpandListener);
        groupTreeTable.getSelectionModel().addListSelectionListener(groupTreeSelectionListener);
        // Columns keep their own widths instead of being squeezed into the viewport, so a wide
        // tree gets a horizontal scroll bar from the enclosing JScrollPane.
        groupTreeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane scroll = new JScrollPane(groupTreeTable);
        // Matches the viewport to the table background, so the empty area below the last row does
        // not show a different colour.
        scroll.getViewport().setBackground(groupTreeTable.getBackground());

        JPanel panel = new JPanel();
        // Stacks the toolbar, the filter field and the scrolled table in one column. Only the
        // scroll pane grows vertically; the other two only stretch across.
        panel.setLayout(new MigLayout("wrap 1, insets 0, fill"));
        panel.add(createGroupToolBar(), "growx");
        panel.add(groupTreeFilterField, "growx");
        panel.add(scroll, "grow");

        return panel;
    }

    private CommandBar createGroupToolBar() {
        // The command bar cannot float, is laid out as a menu bar, paints its background and
        // stretches across the full width. The combined-dashboard button comes first, followed by
        // a separator before the manage and expand buttons.
        CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setMenuBar(true);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(true);
        commandBar.add(combinedDashboardButton);
        commandBar.addSeparator();

        grpDeviceManagerButton = new JideButton();
        grpDeviceManagerButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens device management through the add-device actions, passing the docking
                // framework given to the constructor.
                services.getAddDeviceClientActions()
                        .handleManageDevices(dockingFramework);
            }
        });
        grpDeviceManagerButton.setBorderPainted(true);
        grpDeviceManagerButton.setName("Manage Button"); // NOI18N
        grpDeviceManagerButton.setText(MenuStrings.MANAGE); // NOI18N
        grpDeviceManagerButton.setToolTipText("Manage the devices in the Application");
        grpDeviceManagerButton.setEnabled(true);

        commandBar.add(grpDeviceManagerButton);

        // The initial label comes from isExpanded: COLLAPSE when the dashboard starts expanded,
        // EXPAND otherwise.
        groupExpandButton = new JideButton(MenuStrings.EXPAND);
        groupExpandButton.setSelected(isExpanded);
        groupExpandButton.setName("Expand"); // NOI18N
        groupExpandButton.setText(isExpanded ? MenuStrings.COLLAPSE : MenuStrings.EXPAND);
        // changeExpanded flips the state through setExpanded, which refreshes the selected state,
        // icon and tooltip but not the text. The label is therefore set here after the toggle; for
        // example, collapsed, then a click, makes isExpanded true and the text COLLAPSE.
        groupExpandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeExpanded();
                groupExpandButton.setText(isExpanded ? MenuStrings.COLLAPSE : MenuStrings.EXPAND);
            }
        });
        // The expanded state picks the overlay: toCollapse while expanded, toExpand while
        // collapsed, each drawn to the right of baseIcon.
        ImageIcon overlay = isExpanded ? toCollapse : toExpand;
        groupExpandButton.setIcon(new CompositeIcon(baseIcon, overlay,
                CompositeIcon.Location.RIGHT));
        groupExpandButton.setToolTipText(isExpanded ? "Collapse Details" : "Expand Details");
        commandBar.add(groupExpandButton);

        return commandBar;
    }

    /**
     * Shows the context menu for the row under the mouse.
     */
    @Override
    public void showPopup(MouseEvent me) {

        // One popup is reused: it is created on first use and otherwise cleared, so items from the
        // previous right-click never carry over.
        if (popup == null) {
            popup = new JPopupMenu();
        } else {
            popup.removeAll();
        }

        // The event source is cast to JTable. A click below the last row makes rowAtPoint return
        // -1, and no menu is built.
        JTable table = (JTable) me.getSource();
        int col = table.columnAtPoint(me.getPoint());
        // Converts the view column to the model column, so reordered columns still map to the same
        // data column; this model index is what the device and interface populate methods receive.
        int columnIndex = table.convertColumnIndexToModel(col);
        int rowIndex = table.rowAtPoint(me.getPoint());
        if (rowIndex > -1) {
            Row row = null;
            // Only the group tree table yields a row; any other JTable source leaves row null, and
            // no popup appears.
            if (table instanceof GroupTreeTable) {
                row = groupTreeTable.getRowAt(rowIndex);
                // When the clicked row is not the selected one, its cell is scrolled into view, so
                // the row the menu refers to is visible.
                if (row != null && groupTreeTable.getSelectedRow() != rowIndex) {
                    groupTreeTable.scrollRectToVisible(groupTreeTable.getCellRect(rowIndex, columnIndex, true));
                }
            }
            // Dispatches on the row's class. Any row that is not a device, interface or group row
            // is handled as the home node.
            if (row != null) {
                if (row instanceof DeviceExpandableRow) {
                    populateDevicePopup(columnIndex, row);
                } else if (row instanceof InterfaceExpandableRow) {
                    populateInterfacePopup(columnIndex, row);
                } else if (row instanceof GroupExpandableRow) {
                    populateGroupPopup(row);

                } else { //must be the home node.
                    populateHomePopup();
                }
                // The menu is shown only when some section added items, so an empty popup is never
                // displayed.
                if (popup.getComponentCount() > 0) {
                    popup.show(me.getComponent(), me.getX(), me.getY());
                }
            }
        }
    }

    /**
     * Device rows pass a null interface name, which makes the shared populate method build
     * device-level QoS and routing menus. The header label naming the device is added only when
     * the menu has items.
     */
    private void populateDevicePopup(int columnIndex, Row row) {
        DeviceExpandableRow deviceRow = (DeviceExpandableRow) row;
        DeviceSerial serial = deviceRow.getSerial();
        String name = deviceRow.getName();
        populateDevicePopup(getParentWindow(), serial, name, null, deviceRow.getStatus());
        if (popup.getComponentCount() > 0) {
            MenuUtils.addDevicePopupMenuHeaderLabel(name, popup);
        }

    }

    /**
     * Interface rows take their serial and device name from the parent row, cast to
     * DeviceExpandableRow, so an interface row must sit directly under a device row. The non-null
     * interface name then selects the interface-level QoS and routing menus.
     */
    private void populateInterfacePopup(int columnIndex, Row row) {
        InterfaceExpandableRow interRow = (InterfaceExpandableRow) row;
        DeviceSerial serial = ((DeviceExpandableRow) row.getParent()).getSerial();
        String name = ((DeviceExpandableRow) row.getParent()).getName();
        String interName = interRow.getName();
        populateDevicePopup(getParentWindow(), serial, name, interName, interRow.getStatus());
        if (popup.getComponentCount() > 0) {

            MenuUtils.addInterfacePopupMenuHeaderLabel(name, interName, popup);
        }
    }

    /**
     * True only for the HOME and GROUP selection types. Zoom items, group expand and collapse
     * items and View items use it for their enabled state.
     */
    private boolean isHomeOrGroupSelected() {
        return ((currentSelectionType.equals(SelectionType.HOME)) || (currentSelectionType.equals(SelectionType.GROUP)));
    }

    /**
     * Builds the group menu in a fixed order. First come the optional zoom item and the optional
     * expand and collapse items for this group, temporary then persistent. Then edit, delete and
     * refresh. Then the optional expand and collapse actions over an empty group list, then
     * edit-all, the fixed-size collapsed groups toggle and the header label.
     */
    private void populateGroupPopup(Row row) {

        GroupExpandableRow groupRow = (GroupExpandableRow) row;
        GroupIdentifier groupId = groupRow.getId();
        Group2 group = groupService.getGroup(groupId);
        boolean isGroupCollapseStatePersistent = groupService.isGroupCollapsedStatePersistent(groupId);

        // Edit works on a builder copy of the group, which is handed to the add/edit dialog
        // action.
        Group2.Builder editableGroup = Group2.Builder.toBuilder(group);
        // The group's current collapsed state decides how zoom targets it: a collapsed group is
        // wrapped as a CollapsedTopologyGroup, otherwise as an ExpandedTopologyGroup.
        boolean isCollapsed = groupService.isCollapsed(groupId);
        boolean includeTopologyActions = false;
        // Topology items are added only when the selection is HOME or GROUP and the dashboard is
        // not expanded. Otherwise they are still built and configured, but never attached to the
        // popup.
        if (((currentSelectionType.equals(SelectionType.HOME)) || (currentSelectionType.equals(SelectionType.GROUP)))
                && !isExpanded) {
            includeTopologyActions = true;
        }
        boolean isHomeOrGroupSelected = isHomeOrGroupSelected();
        boolean isGroupCommandRunning = false;
        TopologyGroup topologyGroup;
        if (isCollapsed) {
            topologyGroup = new CollapsedTopologyGroup(groupId);
        } else {
            topologyGroup = new ExpandedTopologyGroup(groupId);
        }

        JMenuItem item = createZoomToButtonAction(topologyGroup);
        // createZoomToButtonAction returns an item with no action when the topology controller
        // lookup fails, so the text is set here to keep the label Zoom either way.
        item.setText("Zoom");
        item.setEnabled(isHomeOrGroupSelected() && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
            popup.addSeparator();
        }

        List<GroupIdentifier> groupAsList = new ArrayList<>();
        groupAsList.add(groupId);
        // The first pair of expand and collapse actions is built with isPersistent false; the next
        // pair repeats them with true.
        boolean isPersistent = false;
        item = (new JMenuItem(new ExpandGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService,
                groupAsList)));
        // The temporary pair follows the group's state: expand is enabled only while the group is
        // collapsed, collapse only while it is expanded.
        item.setEnabled(isHomeOrGroupSelected && isCollapsed && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
        }
        item = (new JMenuItem(new CollapseGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService,
                groupAsList)));
        item.setEnabled(isHomeOrGroupSelected && !isCollapsed && !isGroupCommandRunning);


        if (includeTopologyActions) {
            popup.add(item);
        }

        isPersistent = true;
        item = (new JMenuItem(new ExpandGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService,
                groupAsList)));
        // Persistent expand stays available on an expanded group whose state is not persistent
        // yet, so that state can be pinned. For example, expanded and not persistent gives
        // enabled, expanded and persistent gives disabled, and collapsed gives enabled either way.
        item.setEnabled(
                isHomeOrGroupSelected && (isCollapsed || (!isCollapsed && !isGroupCollapseStatePersistent)) && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
        }
        item = (new JMenuItem(new CollapseGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService,
                groupAsList)));
        // The mirror rule for persistent collapse: an expanded group always enables it, a
        // collapsed group whose state is not persistent enables it, and a collapsed persistent
        // group disables it.
        item.setEnabled(
                isHomeOrGroupSelected && ((!isCollapsed) || ((isCollapsed) && (!isGroupCollapseStatePersistent)))
                        && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
        }
        HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        ClientPreferences clientPreferences = services.getClientPreferences();
        // The add/edit dialog action gets the config manager, the monitor model, the client
        // actions, the preferences, the group service and the current user manager, along with the
        // editable group copy.
        item = new JMenuItem(new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions,
                clientPreferences, groupService, services.getCurrentUserManager(), editableGroup));
        item.setText("Edit");
        item.setEnabled(!isGroupCommandRunning);
        popup.add(item);

        // Delete and refresh are always attached to the popup and act on this group's identifier
        // alone.
        item = (new JMenuItem(new DeleteGroupButtonAction(
                UiUtils.getParentWindow(this), groupService, groupId)));
        item.setText("Delete");
        item.setEnabled(!isGroupCommandRunning);

        popup.add(item);
        item = new JMenuItem(new RefreshGroupDevicesAction(groupId, groupService, clientActions));
        popup.add(item);
        popup.addSeparator();
        isPersistent = false;
        // These four actions receive an empty group list instead of this group. Their enabled
        // state depends on whether the group service reports any collapsed or any expanded group
        // at all, not on this group's state.
        List<GroupIdentifier> emptyGroups = Collections.emptyList();
        item = (new JMenuItem(
                new ExpandGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService, emptyGroups)));
        item.setEnabled(groupService.hasCollapsedGroups() && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
        }

        item = (new JMenuItem(
                new CollapseGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService, emptyGroups)));
        item.setEnabled(groupService.hasExpandedGroups() && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
        }

        isPersistent = true;
        item = (new JMenuItem(
                new ExpandGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService, emptyGroups)));
        item.setEnabled(groupService.hasCollapsedGroups() && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
        }

        item = (new JMenuItem(
                new CollapseGroupsAction(UiUtils.getParentWindow(this), isPersistent, groupService, emptyGroups)));
        item.setEnabled(groupService.hasExpandedGroups() && !isGroupCommandRunning);
        if (includeTopologyActions) {
            popup.add(item);
        }

        item = (new JMenuItem(new OpenEditAllGroupsDialogAction(this, services)));
        item.setEnabled(!isGroupCommandRunning);
        popup.add(item);
        popup.addSeparator();
        // The checkbox starts from the stored useFixedSizeCollapsedGroups preference.
        boolean usedFixedSizeCollapsedGroups = clientPreferences
                .getGeneralBooleanPreference("useFixedSizeCollapsedGroups");
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
        Action menuItemAction = new ActionBean()
                .setName(MenuStrings.Groups.USE_FIXED_SIZE_COLLAPSED_GROUPS)
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // On a click, the stored preference, not the checkbox's own toggled state,
                        // is negated and written back, and the checkbox is then set to match. For
                        // example, stored false writes true and shows the item selected.
                        boolean usedFixedSizeCollapsedGroups = !clientPreferences
                                .getGeneralBooleanPreference("useFixedSizeCollapsedGroups");
                        clientPreferences.putGeneralBooleanPreference("useFixedSizeCollapsedGroups",
                                usedFixedSizeCollapsedGroups);
                        menuItem.setSelected(usedFixedSizeCollapsedGroups);

                    }
                });
        menuItem.setAction(menuItemAction);
        menuItem.setSelected(usedFixedSizeCollapsedGroups);
        popup.add(menuItem);
        // Group menus always get their header label, added after all items, whereas device and
        // interface menus add theirs only when items exist.
        MenuUtils.addGroupPopupMenuHeaderLabel(((GroupExpandableRow) row).getName(), popup);
    }

    private void populateHomePopup() {

        // The home node menu offers adding a device, refreshing all routers, and expanding or
        // collapsing the whole tree.
        popup.add(new AddDeviceButtonAction(this.dockingFramework, services)).setText("Add New Device");
        popup.add(new RefreshAllRoutersButtonAction(clientActions));
        popup.addSeparator();
        popup.add(new ActionBean()
                .setName("Expand All")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        groupTreeTable.expandAll();
                    }
                }));

        popup.add(new ActionBean()
                .setName("Collapse All")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Collapse All folds every row, then expandFirstLevel reopens the first
                        // level, so the tree is not left fully folded.
                        groupTreeTable.collapseAll();
                        groupTreeTable.expandFirstLevel();
                    }
                }));
    }

    /**
     * Builds the device or interface menu; a null interfaceName means a device row. Sections
     * follow in order: QoS, Flow, Routing, IP SLA, LAN, edit-device items, zoom, Device Tools,
     * Statistics, View, group management, then the interface subnet override. Licence flags and
     * the device settings gate several of them.
     */
    private void populateDevicePopup(Window parent, DeviceSerial serial, String routerName, String interfaceName,
                                     QosNodeStatus status) {
        HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        // The router model may be null. Only the subnet override section uses it, and that section
        // passes a null interface configuration in that case.
        RouterMonitorModel model = monitorModel.getRouter(serial);

        DeviceSettings settings = configManager.getDeviceSettings(serial);
        // Missing device settings count as monitor-only, which suppresses the QoS and routing
        // sections. The IP SLA section separately requires settings to be present.
        boolean monitorOnly = settings != null ? settings.isMonitorOnly() : true;

        // Create the QoS menu
        if (!monitorOnly && qosMonitoringEnabled) {
            popup.addSeparator();

            if (interfaceName == null) { // device menu
                JMenu qosMenu = createDeviceQosMenu(parent, settings, serial);
                popup.add(qosMenu);

            } else { // interface menu
                // Either policy may be null; the interface QoS menu uses their presence to enable
                // the adjust and remove items.
                ServicePolicyMonitorModel inPolicy =
                        monitorModel.getServicePolicy(serial, interfaceName, InterfaceDirection.INPUT);
                ServicePolicyMonitorModel outPolicy =
                        monitorModel.getServicePolicy(serial, interfaceName, InterfaceDirection.OUTPUT);

                JMenu qosMenu =
                        createInterfaceQosMenu(parent, settings, serial, interfaceName, inPolicy, outPolicy, status);
                popup.add(qosMenu);
            }
        }

        // The Flow section depends only on the NetFlow licence, not on monitor-only, so it also
        // appears for devices without settings.
        if (netflowEnabled) {
            // Create the Flow menu
            popup.addSeparator();
            JMenu flowMenu = createFlowMenu(serial);
            popup.add(flowMenu);
        }

        if (!monitorOnly && routingEnabled) {
            // Create the routing menu
            popup.addSeparator();
            JMenu routingMenu = new JMenu(MenuStrings.Routing.ROUTING);

            if (interfaceName != null) {
                // Interface menu

                // Normalize the case of the local interface name
                if (interfaceName.equalsIgnoreCase("local")) {
                    interfaceName = "local";
                }

                ConfigModel configModel = services.getConfigModelCache().getCachedValue(serial);
                // A missing cached config model counts as no route map applied.
                boolean isRouteMapApplied = (configModel != null && configModel.hasRouteMapApplied(interfaceName));
                MenuUtils.populateMenu(RoutingMenuUtils.getStandardDeviceInterfaceRoutingMenuItems(services, serial,
                        interfaceName, isRouteMapApplied), routingMenu);
            } else {
                // Device menu
                MenuUtils.populateMenu(RoutingMenuUtils.getStandardDeviceRoutingMenuItems(services,
                        SdfUiUtils.getParentFrame(this), serial), routingMenu);
            }

            popup.add(routingMenu);
        }

        if (ipSlaEnabled) {
            // IP SLA needs the licence, known settings, and a device that is neither a live sensor
            // nor virtual.
            if (settings != null && !settings.isLiveSensor() && !settings.isVirtualDevice()) {
                // Create the IPSLA menu if supported
                popup.addSeparator();
                DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                JMenu ipslaMenu = createIpslaMenu(deviceInfo, settings, serial, routerName);
                if (ipslaMenu.getItemCount() > 0) {
                    popup.add(ipslaMenu);
                }
            }
        }

        if (lanEnabled) {
            // Create the Lan menu
            JMenu lanMenu = new JMenu(MenuStrings.Lan.LAN);
            // The LAN menu holds the LAN polling toggle, IP/MAC lookup, the VLAN association links
            // toggle, and LAN reports bound to this one serial through
            // FixedAllDeviceSerialResolver.
            lanMenu.add(LanMenuUtils.getEnablePollingMenuItem(parent, serial, configManager, clientActions));
            lanMenu.add(LanMenuUtils.getFindIpMacMenuItem(services.getLanClientActions()));

            lanMenu.add(LanMenuUtils.getShowVlanAssociationLinksMenuItem(preferences));
            lanMenu.addSeparator();
            lanMenu.add(LanReportingUtils.createLanReportsMenu(MenuStrings.Reports.REPORTS, services,
                    new FixedAllDeviceSerialResolver(serial)));

            popup.addSeparator();
            popup.add(lanMenu);
        }

        popup.addSeparator();
        // The helper lists use null entries to mark separators. The same null-to-separator loop
        // handles every list in this method and in createFlowMenu and createViewMenu.
        List<JMenuItem> editDeviceMenuItems =
                CommonDeviceMenuUtils.getEditDeviceMenuItems(clientActions.getMainFrame(), serial, configManager,
                        services.getClientActions(), services.getAddDeviceClientActions());
        for (JMenuItem item : editDeviceMenuItems) {
            if (item == null) {
                popup.addSeparator();
            } else {
                popup.add(item);
            }
        }
        JMenuItem zoomTo = createZoomToButtonAction(serial);

        // Zoom to the device is enabled only while the selection is HOME or GROUP.
        zoomTo.setEnabled(isHomeOrGroupSelected());
        popup.add(zoomTo);

        // Device Tools
        popup.addSeparator();
        JMenu deviceToolsMenu = new JMenu("Device Tools");
        List<JMenuItem> deviceToolsMenuItems = CommonDeviceMenuUtils.getDeviceToolsMenuItems(getParentWindow(),
                serial, monitorModel, interfaceName, services, controllers);
        for (JMenuItem item : deviceToolsMenuItems) {
            if (item == null) {
                deviceToolsMenu.addSeparator();
            } else {
                deviceToolsMenu.add(item);
            }
        }
        popup.add(deviceToolsMenu);

        popup.addSeparator();
        JMenu statisticsMenu = new JMenu("Statistics");
        List<JMenuItem> statisticsMenuItems = CommonDeviceMenuUtils.getStatisticsMenuItems(getParentWindow(),
                serial, monitorModel, interfaceName, services, controllers);
        for (JMenuItem item : statisticsMenuItems) {
            if (item == null) {
                statisticsMenu.addSeparator();
            } else {
                statisticsMenu.add(item);
            }
        }
        popup.add(statisticsMenu);

        // TOPOLOGY VIEW

        JMenuItem viewMenuItem = createViewMenu(serial);
        if (viewMenuItem != null) {
            popup.addSeparator();
            popup.add(viewMenuItem);
        }

        // GROUP MANAGEMENT

        popup.addSeparator();

        // The selected vertices always come from the QoS system topology controller, whatever
        // technology tab is active; the cast expects that controller to be a
        // TechnologySystemTopologyController.
        TechnologySystemTopologyController controller =
                (TechnologySystemTopologyController) controllers.get(Controllers.QOS_SYSTEM_TOPOLOGY);
        NetworkTopology topology = controller.getTopology();
        Set<Object> selectedDevices = topology.getSelectedVertices();

        GroupManagementMenuBuilder groupManagementMenu;
        // The builder's flag is true only for a HOME selection while the dashboard is not
        // expanded; every other case passes false.
        if (currentSelectionType == SelectionType.HOME && !isExpanded) {
            groupManagementMenu = new GroupManagementMenuBuilder(this, controllers, selectedDevices, serial,
                    true, services);
        } else {
            groupManagementMenu = new GroupManagementMenuBuilder(this, controllers, selectedDevices, serial,
                    false, services);
        }
        popup.add(groupManagementMenu.createGroupManagementMenu());

        // INTERFACE MENUS
        if (serial != null && interfaceName != null) {
            InterfaceId interfaceId = new InterfaceId(serial, interfaceName);

            InterfaceConfiguration ifConfig = model != null ? model.getInterfaceConfiguration() : null;
            if (TopologyUtils.isSubnetOverrideCandidate(interfaceId, ifConfig)) {
                popup.addSeparator();
                Window parentWindow = SdfUiUtils.getParentFrame(this);
                javax.swing.JCheckBoxMenuItem interfaceMenuItem =
                        new InterfaceSubnetOverrideCheckBoxMenuItem(parentWindow, configManager,
                                services.getThreadManager(), clientActions, interfaceId);

                popup.add(interfaceMenuItem);
            }
        }
    }

    /**
     * Called only when monitorOnly is false, which requires non-null settings, so settings is
     * dereferenced here without a check.
     */
    private JMenu createDeviceQosMenu(Window parent, DeviceSettings settings, DeviceSerial serial) {
        JMenu qosMenu = new JMenu(MenuStrings.Qos.QOS);

        JCheckBoxMenuItem enableQosPolling = new JCheckBoxMenuItem("Enable QoS Polling");
        // Shown checked only when general polling and QoS polling are both on for the device.
        enableQosPolling.setSelected(settings.isEnablePoll() && settings.isEnableQosPoll());

        enableQosPolling.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) ae.getSource();
                ClientActions.SetPollingReturnResults result =
                        clientActions.handleSetPollingStatus(getParentWindow(), serial, TechnologyType.QOS,
                                menuItem.isSelected());

                // Swing has already toggled the checkbox when this runs. On
                // INSUFFICIENT_AUTHORIZATION the toggle is undone; every other result keeps the
                // new state.
                switch (result) {
                    case INSUFFICIENT_AUTHORIZATION:
                        //revert back before showing the error
                        menuItem.setSelected(!menuItem.isSelected());
                        break;
                    default:
                        break;
                }
            }
        });

        qosMenu.add(enableQosPolling);
        qosMenu.add(new ManageQosButtonAction(services, serial));

        RestoreInfo restoreInfo = null;
        // Restore info is looked up only with the QoS configuration licence and the basic
        // remote-configuration capability; otherwise it stays null.
        if (qosConfigurationEnabled && services.getCurrentUserManager()
                .hasCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_BASIC)) {
            restoreInfo = services.getDeviceConfigManager().getRestoreInfo(deviceSerial);
        }

        // Revert stays disabled unless a restore record was found.
        qosMenu.add(new RevertQosConfigButtonAction(parent, services, serial, restoreInfo))
                .setEnabled(restoreInfo != null && qosConfigurationEnabled);

        JMenuItem manageNbar = new JMenuItem(MenuStrings.Qos.MANAGE_APPLICATION_RECOGNITION);
        manageNbar.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clientActions.handleManageApplications(clientActions.getMainFrame(),
                        serial);
            }
        });

        qosMenu.add(manageNbar);
        qosMenu.addSeparator();
        // Applying, removing and copying policies are shown either way but enabled only with the
        // QoS configuration licence.
        qosMenu.add(new ApplyPolicyToInterfacesButtonAction(services, serial)).setEnabled(qosConfigurationEnabled);
        qosMenu.add(new RemovePolicyFromInterfacesButtonAction(services.getClientActions().getMainFrame(),
                services, serial)).setEnabled(qosConfigurationEnabled);
        qosMenu.add(new CopyPolicyToDevicesButtonAction(clientActions, serial)).setEnabled(qosConfigurationEnabled);
        qosMenu.addSeparator();

        JMenuItem reportMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The report covers the 24 hours before the click: 24*60*60*1000 = 86,400,000 ms
                // is subtracted from the current time.
                Date endDate = new Date();
                Date startDate = new Date(endDate.getTime() - (24 * 60 * 60 * 1000L));

                // Uses the menu's serial when given, else the serial from the last selection.
                DeviceSerial selectedDeviceSerial;
                if (serial == null) {
                    selectedDeviceSerial = deviceSerial;
                } else {
                    selectedDeviceSerial = serial;
                }

                // In this case, we came from a group so we cannot rely on selected device serial. Launch the report using
                // any available device serial...
                if (selectedDeviceSerial == null) {
                    // When no serial is known, the historical device whose system name sorts first
                    // is chosen; for example, names beta and alpha pick alpha's serial. Devices
                    // with a null or empty name are skipped, and if several devices share that
                    // first name, the last matching pair wins.
                    Set<DeviceSerial> deviceSerials =
                            services.getHistoricalDeviceInfoService().getAllHistoricalDeviceSerials();
                    TreeSet<String> systemNames = new TreeSet<>();
                    List<Pair<String, DeviceSerial>> pairs = new ArrayList<>();
                    for (DeviceSerial historicalSerial : deviceSerials) {
                        String name = services.getHistoricalDeviceInfoService()
                                .getHistoricalDeviceSystemName(historicalSerial);
                        if (name != null && !name.isEmpty()) {
                            systemNames.add(name);
                            pairs.add(new ImmutablePair<>(name, historicalSerial));
                        }
                    }
                    // first() cannot meet an empty set here: this loop runs only when pairs is
                    // non-empty, and every pair's name was also added to systemNames.
                    for (Pair<String, DeviceSerial> pair : pairs) {
                        if (systemNames.first().equals(pair.getFirst())) {
                            selectedDeviceSerial = pair.getSecond();
                        }
                    }
                    // With no historical device that has a usable name, the serial stays null, and
                    // an information dialog replaces the report.
                    if (selectedDeviceSerial == null) {
                        JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                                "No devices have been added to the application.",
                                "Unable to launch QoS reports", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }

                // Both report parameter sets target the chosen serial, and the QoS report starts
                // on the input direction.
                QosReportParams qosReportParams = new QosReportParams(selectedDeviceSerial);
                ComparisonReportParams comparisonParams = new ComparisonReportParams(selectedDeviceSerial);
                qosReportParams.setDirection(InterfaceDirection.INPUT);
                QosReportUtils.invokeReport(services, selectedDeviceSerial, startDate, endDate, qosReportParams,
                        comparisonParams, null);
            }
        });

        reportMenuItem.setEnabled(true);
        qosMenu.add(reportMenuItem);

        return qosMenu;
    }

    /**
     * Builds the interface QoS menu. Adjusting input or output is enabled only when a policy
     * exists in that direction, so an interface without policies leaves both disabled.
     */
    private JMenu createInterfaceQosMenu(Window parent, DeviceSettings settings, DeviceSerial serial,
                                         String interfaceName, ServicePolicyMonitorModel inPolicy, ServicePolicyMonitorModel outPolicy,
                                         QosNodeStatus status) {
        JMenu qosMenu = new JMenu(MenuStrings.Qos.QOS);
        qosMenu.add(new CreatePolicyFromTemplateButtonAction(services, serial, interfaceName))
                .setEnabled(qosConfigurationEnabled);
        qosMenu.add(new AdjustInputQosButtonAction(services, serial, interfaceName)).setEnabled(inPolicy != null);
        qosMenu.add(new AdjustOutputQosButtonAction(services, serial, interfaceName)).setEnabled(outPolicy != null);
        qosMenu.add(new ManageQosButtonAction(services, serial));

        RestoreInfo restoreInfo = null;
        if (qosConfigurationEnabled && services.getCurrentUserManager()
                .hasCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_BASIC)) {
            restoreInfo = services.getDeviceConfigManager().getRestoreInfo(deviceSerial);
        }

        qosMenu.add(new RevertQosConfigButtonAction(parent, services, serial, restoreInfo))
                .setEnabled(restoreInfo != null && qosConfigurationEnabled);

        JMenuItem manageNbar = new JMenuItem(MenuStrings.Qos.MANAGE_APPLICATION_RECOGNITION);
        manageNbar.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clientActions.handleManageApplications(clientActions.getMainFrame(),
                        serial);
            }
        });

        qosMenu.add(manageNbar);
        qosMenu.addSeparator();
        qosMenu.add(new ApplyPolicyToInterfaceButtonAction(services, serial, interfaceName))
                .setEnabled(qosConfigurationEnabled);
        // Removal is enabled when either direction carries a policy and QoS configuration is
        // licensed.
        boolean shouldEnable = (inPolicy != null || outPolicy != null) && qosConfigurationEnabled;
        qosMenu.add(new RemovePolicyFromInterfaceButtonAction(services.getClientActions().getMainFrame(), services,
                serial, interfaceName)).setEnabled(shouldEnable);
        qosMenu.addSeparator();

        JMenuItem reportMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Date endDate = new Date();
                Date startDate = new Date(endDate.getTime() - (24 * 60 * 60 * 1000L));

                DeviceSerial selectedDeviceSerial;
                if (serial == null) {
                    selectedDeviceSerial = deviceSerial;
                } else {
                    selectedDeviceSerial = serial;
                }

                // In this case, we came from a group so we cannot rely on selected device serial. Launch the report using
                // any available device serial...
                if (selectedDeviceSerial == null) {
                    Set<DeviceSerial> deviceSerials =
                            services.getHistoricalDeviceInfoService().getAllHistoricalDeviceSerials();
                    TreeSet<String> systemNames = new TreeSet<>();
                    List<Pair<String, DeviceSerial>> pairs = new ArrayList<>();
                    for (DeviceSerial historicalSerial : deviceSerials) {
                        String name = services.getHistoricalDeviceInfoService()
                                .getHistoricalDeviceSystemName(historicalSerial);
                        if (name != null && !name.isEmpty()) {
                            systemNames.add(name);
                            pairs.add(new ImmutablePair<>(name, historicalSerial));
                        }
                    }
                    for (Pair<String, DeviceSerial> pair : pairs) {
                        if (systemNames.first().equals(pair.getFirst())) {
                            selectedDeviceSerial = pair.getSecond();
                        }
                    }
                    if (selectedDeviceSerial == null) {
                        JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                                "No devices have been added to the application.",
                                "Unable to launch QoS reports", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }

                QosReportParams qosReportParams = new QosReportParams(selectedDeviceSerial);
                ComparisonReportParams comparisonParams = new ComparisonReportParams(selectedDeviceSerial);
                qosReportParams.setDirection(InterfaceDirection.INPUT);
                // The interface is set on both parameter sets, so the report and its comparison
                // open on this interface rather than the whole device.
                qosReportParams.setDeviceInterface(interfaceName);
                comparisonParams.setDeviceInterface(interfaceName);
                QosReportUtils.invokeReport(services, selectedDeviceSerial, startDate, endDate, qosReportParams,
                        comparisonParams, null);
            }
        });

        reportMenuItem.setEnabled(true);
        qosMenu.add(reportMenuItem);

        return qosMenu;
    }

    private JMenu createFlowMenu(DeviceSerial serial) {
        JMenu netflowMenu = new JMenu(MenuStrings.Flow.FLOW);


        // The controller is null when the mediator has none for this device; the polling item is
        // then built without one.
        NFController controller = services.getNFControllerMediator().hasController(NFControllerType.DEVICE, serial)
                ? services.getNFControllerMediator().getController(NFControllerType.DEVICE, serial) : null;

        JMenuItem enableNetflowPolling =
                NFMenuUtils.getEnablePollingMenuItem(controller, configManager, services.getNFClientActions());
        netflowMenu.add(enableNetflowPolling);
        netflowMenu.add(NFMenuUtils.getFlowConfigMenuItem(serial, services));
        netflowMenu.addSeparator();

        // Populate netflow color mapping menu item
        NFViewId viewId = NFViewId.getInstance(NFViewId.Type.DEVICE);
        // Colour mapping targets the SYSTEM view while the home node is selected, and the DEVICE
        // view otherwise.
        if (currentSelectionType.equals(SelectionType.HOME)) {
            viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);
        }

        netflowMenu.add(NFMenuUtils.getColorMappingMenuItem(SdfUiUtils.getParentFrame(popup), viewId, serial,
                services));

        netflowMenu.addSeparator();
        List<JMenuItem> items = NFMenuUtils.getHistoricalMenuItems(serial, services, controllers);

        // Set whether or not this feature is available based on the license
        for (JMenuItem historicalItem : items) {
            if (historicalItem == null) {
                netflowMenu.addSeparator();
            } else {
                // Historical flow items remain visible without the licence but are disabled.
                historicalItem.setEnabled(historicalFlowEnabled);
                netflowMenu.add(historicalItem);
            }
        }

        netflowMenu.addSeparator();
        netflowMenu.add(NFMenuUtils
                .createFlowReportMenuItem(MenuStrings.Reports.REPORTS, services, serial));

        return netflowMenu;
    }

    /**
     * Builds the IP SLA menu; serial and routerName are checked for null before anything is built.
     */
    private JMenu createIpslaMenu(DeviceInfo deviceInfo, DeviceSettings settings, DeviceSerial serial,
                                  String routerName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(routerName);

        JMenu ipslaMenu = new JMenu(MenuStrings.IpSla.IP_SLA);

        // The configuration items need known device info whose IP SLA type is not UNSUPPORTED.
        boolean enableConfig = deviceInfo != null && deviceInfo.getIpSlaType() != IpSlaCommandType.UNSUPPORTED;

        JCheckBoxMenuItem enableIpSlaPolling = new JCheckBoxMenuItem("Enable IP SLA Polling");
        // Shown checked only when settings exist and both general and IP SLA polling are on.
        enableIpSlaPolling.setSelected(settings != null && settings.isEnablePoll() && settings.isEnableIpslaPoll());
        enableIpSlaPolling.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) ae.getSource();
                ClientActions.SetPollingReturnResults result =
                        clientActions.handleSetPollingStatus(getParentWindow(), serial, TechnologyType.IPSLA,
                                menuItem.isSelected());

                // As in the QoS toggle, Swing has already flipped the checkbox; only
                // INSUFFICIENT_AUTHORIZATION reverts it.
                switch (result) {
                    case INSUFFICIENT_AUTHORIZATION:
                        //revert back before showing the error
                        menuItem.setSelected(!menuItem.isSelected());
                        break;
                    default:
                        break;
                }
            }
        });
        ipslaMenu.add(enableIpSlaPolling);
        ipslaMenu.add(new SetupQuickTestButtonAction(SdfUiUtils.getParentWindow(this), ipslaClientActions,
                topologySelectionManager, serial, null)).setEnabled(enableConfig);
        ipslaMenu.add(new ManageTestsButtonAction(ipslaClientActions, serial)).setEnabled(enableConfig);
        ipslaMenu.add(new SetupResponderButtonAction(ipslaClientActions, serial, routerName)).setEnabled(enableConfig);
        ipslaMenu.addSeparator();

        // Handles Manage System Tests
        ipslaMenu.add(new AbstractAction(MenuStrings.IpSla.MANAGE_SYSTEM_TESTS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ipslaClientActions.showIpSlaSystemTestsDialog(services.getClientActions().getMainFrame());
            }
        }).setEnabled(ipSlaEnabled);


        ipslaMenu.addSeparator();

        JMenuItem reportsMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportsMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // An empty historical device map shows a message instead of opening the IP SLA
                // report frame.
                if (services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                            "No devices have been added to the application.",
                            "Unable to launch IP SLA Reports", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                services.getIpslaClientActions().getIpslaReportFrame().setVisible(true);
            }
        });
        ipslaMenu.add(reportsMenuItem);

        return ipslaMenu;
    }

    /**
     * Returns the View menu, or null when the controller for the active technology is not
     * available; populateDevicePopup then leaves out the View section and its separator.
     */
    private JMenu createViewMenu(DeviceSerial serial) {
        JMenu menu = new JMenu("View");


        TechnologyType technology = technologySelectionManager.getSelectedTechnology();
        Controllers controllerType = CommonTopologyMenuUtils.getActiveTopologyController(technology);
        try {
            // A missing controller of the active technology's type yields null before any menu
            // item is built.
            if (!controllers.has(controllerType)) {
                return null;
            }
            // The resolver looks up the technology and controller again on every call, so the
            // items work on the topology selected when they run, not the one selected when the
            // menu was built.
            CommonTopologyMenuUtils.TopologyResolver topologyResolver = new CommonTopologyMenuUtils.TopologyResolver() {
                @Override
                public boolean isPlaybackTopology() {
                    return false;
                }

                @Override
                public NetworkTopology getTopology() {
                    TechnologyType technology = technologySelectionManager.getSelectedTechnology();
                    Controllers controllerType = CommonTopologyMenuUtils.getActiveTopologyController(technology);
                    TechnologySystemTopologyController controller =
                            (TechnologySystemTopologyController) controllers.get(controllerType);
                    NetworkTopology topology = controller.getTopology();
                    return topology;
                }
            };
            SystemTopologyController systemTopologyController =
                    (SystemTopologyController) controllers.get(Controllers.COMMON_SYSTEM_TOPOLOGY);

            List<JMenuItem> viewItems = CommonTopologyMenuUtils.getViewMenuItems(services,
                    systemTopologyController, topologyResolver, true);
            for (JMenuItem item : viewItems) {
                if (item == null) {
                    menu.addSeparator();
                } else {
                    menu.add(item);
                    // View items are enabled only for HOME or GROUP selections; the preference
                    // items added below are left enabled.
                    item.setEnabled(isHomeOrGroupSelected());
                }
            }

            menu.addSeparator();
            List<JMenuItem> prefItems = CommonTopologyMenuUtils.getPreferenceMenuItems(getParentWindow(),
                    services, topologyResolver, false);
            for (JMenuItem item : prefItems) {
                if (item == null) {
                    menu.addSeparator();
                } else {
                    menu.add(item);
                }
            }

            return menu;
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException during controller lookup is logged at debug level with
            // the controller type, and the View section is left out.
            LOGGER.debug(() -> String.format("Could not find controller: %s", controllerType.toString()),
                    iae);
            return null;
        }
    }

    /**
     * Updates the expand button's selected state, icon and tooltip, tells the docking framework to
     * expand or collapse the dashboard, and stores the state. The constructor reads that stored
     * preference back into isExpanded.
     */
    @Override
    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
        ImageIcon overlay = isExpanded ? toCollapse : toExpand;

        groupExpandButton.setSelected(isExpanded);
        groupExpandButton.setIcon(new CompositeIcon(baseIcon, overlay,
                CompositeIcon.Location.RIGHT));
        groupExpandButton.setToolTipText(isExpanded ? "Collapse Details" : "Expand Details");
        if (isExpanded) {
            dockingFramework.expandDashBoard();
        } else {
            dockingFramework.collapseDashBoard();
        }

        preferences.putGeneralBooleanPreference("dashboardExpanded", isExpanded);
    }

    @Override
    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public void changeExpanded() {
        // Toggles through setExpanded, so the docking framework and the preference are updated as
        // well.
        setExpanded(!isExpanded);
    }

    @Override
    public SelectionManagerEvent getCurrentSelection() {
        // The last selection accepted by selectionChanged, or null before any selection event.
        return currentSelection;
    }

    @Override
    public void setCurrentSelection(SelectionManagerEvent sme) {
    }

    @Override
    public void selectHome() {
        // Row 0 is the home row, the same index getGroupSelectedRow uses for a HOME selection.
        BaseExpandableRow row = (BaseExpandableRow) groupTreeTable.getRowAt(0);
        groupTreeTable.setSelectedRow(row);
    }

    /**
     * Accepts either a device serial or a TopologyGroup as the zoom target. If the controller
     * lookup throws IllegalArgumentException, an item with no action is returned.
     */
    private JMenuItem createZoomToButtonAction(Object serial) {
        TechnologyType technology = technologySelectionManager.getSelectedTechnology();
        Controllers controllerType = CommonTopologyMenuUtils.getActiveTopologyController(technology);
        try {
            TechnologySystemTopologyController controller =
                    (TechnologySystemTopologyController) controllers.get(controllerType);
            NetworkTopology topology = controller.getTopology();
            return new JMenuItem(new ZoomToDeviceAction(serial, topology, groupService, animationController));
        } catch (IllegalArgumentException iae) {
            return new JMenuItem();
        }
    }


    /**
     * Records a new selection and moves the tree selection to match it. An event equal to the
     * current selection is ignored, and a null selection is treated as HOME with no serial.
     */
    public void selectionChanged(SelectionEvent<SelectionManagerEvent> event) {

        if (this.currentSelection != null && this.currentSelection.equals(event.getNewSelection())) {
            return;
        }

        this.currentSelection = event.getNewSelection();
        this.currentSelectionType = currentSelection == null ? SelectionType.HOME : currentSelection.getType();
        this.deviceSerial = currentSelection == null ? null : currentSelection.getDeviceSerial();

        // A null selection, or a type with no matching row, leaves the tree selection unchanged.
        BaseExpandableRow row = currentSelection == null ? null : getGroupSelectedRow(currentSelection);


        if (row != null) {
            // After the tree selection moves, the NetFlow view settings are persisted.
            groupTreeTable.setSelectedRow(row);
            NFViewSettingsManager viewSettingsManager = services.getNFViewSettingsManager();
            viewSettingsManager.persistSettings();
        }
    }

    /**
     * Maps a selection to its tree row: HOME to row 0, DEVICE by serial, INTERFACE by serial and
     * interface name, and GROUP by identifier. Any other type gives null.
     */
    private BaseExpandableRow getGroupSelectedRow(SelectionManagerEvent sme) {
        DeviceSerial serial = sme.getDeviceSerial();
        String interName = sme.getInterfaceName();
        GroupIdentifier groupId = sme.getGroupId();
        if (sme.getType() == SelectionType.HOME) { //system
            return (BaseExpandableRow) groupTreeTableModel.getRowAt(0);
        } else if (sme.getType() == SelectionType.DEVICE) {
            return groupTreeTableModel.getRowBySerial(serial);
        } else if (sme.getType() == SelectionType.INTERFACE) {
            return groupTreeTableModel.getDeviceChildRowBySerialAndName(serial, interName);
        } else if (sme.getType() == SelectionType.GROUP) {
            return groupTreeTableModel.getGroupRow(groupId);
        }
        return null;
    }

    /**
     * Filter field for the group tree that matches on row names and formatted configuration change
     * times instead of raw cell values.
     */
    private static class CustomQuickTableFilterField extends QuickTableFilterField {

        /**
         * Format for a device's last running-config change, as produced by convertElementToString.
         */
        private final String strDateFormat = "MMM dd, yyyy h:mm a";
        private final SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

        public CustomQuickTableFilterField(TableModel tableModel) {
            super(tableModel);
            // Object converters are switched off; cell values are turned into text by
            // convertElementToString below.
            this.setObjectConverterManagerEnabled(false);

            setWildcardSupport(new DefaultWildcardSupport());

            setPopupMenuCustomizer(new LabeledTextField.PopupMenuCustomizer() {
                public void customize(LabeledTextField field, JPopupMenu popupMenu) {
                    // Walks the options popup from the last component down to index 1; index 0 is
                    // never examined. Items named Filter.useWildcards or Filter.useRegex are
                    // removed with the unnamed component that follows them. After a removal, i is
                    // not decremented, so the component that slid into position i is examined
                    // next.
                    int i = popupMenu.getComponentCount() - 1;
                    while (i > 0) {
                        Component component = popupMenu.getComponent(i);
                        if (!"Filter.useWildcards".equalsIgnoreCase(component.getName())
                                && !"Filter.useRegex".equalsIgnoreCase(component.getName())) {
                            i--;
                            continue;
                        }
                        // Remove the item and the unnamed component that follows it
                        popupMenu.remove(i);
                        component = popupMenu.getComponent(i);
                        if (component.getName() == null) {
                            popupMenu.remove(i);
                        }
                    }
                }
            });
        }

        @Override
        protected boolean compare(String elementText, String searchingText) {
            // An empty search matches every row; an empty element text then matches no non-empty
            // search.
            if (searchingText == null || searchingText.isEmpty()) {
                return true;
            } else if (elementText == null || elementText.isEmpty()) {
                return false;
            } else {
                // isFromEnd serves as the exact-match switch: when on, the whole text must equal
                // the search text, ignoring case unless the field is case sensitive.
                boolean useExactMatch = isFromEnd();

                if (useExactMatch) {
                    return isCaseSensitive() ? searchingText.equals(elementText)
                            : searchingText.equalsIgnoreCase(elementText);
                } else {
                    // Without case sensitivity, both texts are lowercased before any wildcard,
                    // regex or plain comparison.
                    if (!isCaseSensitive()) {
                        elementText = elementText.toLowerCase();
                        searchingText = searchingText.toLowerCase();
                    }

                    try {
                        // Wildcards take priority over regex when both are enabled.
                        // Pattern.matches needs the whole text to match: for example, regex r.*1
                        // matches router1 but not router12.
                        if (isWildcardEnabled()) {
                            String patternString = this.getWildcardSupport().convert(searchingText);
                            return Pattern.matches(patternString, elementText);
                        } else if (isRegexEnabled()) {
                            return Pattern.matches(searchingText, elementText);
                        } else {
                            // Plain mode uses a prefix test when from-start is on, else a
                            // substring test; for example, rt matches router-rt1 only in substring
                            // mode.
                            return isFromStart() ? elementText.startsWith(searchingText)
                                    : elementText.contains(searchingText);
                        }
                    } catch (PatternSyntaxException pse) {
                        // An invalid pattern is logged at debug level and the row does not match.
                        LOGGER.debug("", pse);
                        return false;
                    }
                }
            }
        }

        @Override
        protected boolean compare(Object o, String string) {
            // Object cells go through convertElementToString first, then through the same text
            // rules.
            String elementText = convertElementToString(o);
            return compare(elementText, string);
        }

        protected String convertElementToString(Object element) {
            // Tree rows are matched by their display name.
            if (element instanceof BaseExpandableRow) {
                final BaseExpandableRow row = (BaseExpandableRow) element;
                return row.getName();
            } else if (element instanceof DeviceExpandableRow.ConfigStatus) {
                final DeviceExpandableRow.ConfigStatus configStatus = (DeviceExpandableRow.ConfigStatus) element;
                // Monitor-only devices, and times of zero or less, give N/A; any other time is
                // formatted with the pattern above.
                if (!configStatus.isMonitorOnly()) {
                    long configLastChanged = configStatus.getRunningConfigChanged();
                    if (configLastChanged > 0) {
                        Date lastChangedDate = new Date(configLastChanged);
                        return sdf.format(lastChangedDate);
                    }
                }

                return "N/A";
            } else if (element == null) {
                // Null cells become an empty string, which matches only an empty search.
                return "";
            } else {
                return element.toString();
            }
        }
    }

    /**
     * Applies group service change events to the tree model, updating only the affected rows.
     */
    private static class GroupChangesListener implements GroupServiceChangeListener {
        private final GroupTreeTableModelImpl tableModel;

        public GroupChangesListener(GroupTreeTableModelImpl tableModel) {
            ValidationUtils.checkNull(tableModel);
            this.tableModel = tableModel;
        }

        /**
         * First removes every member listed in the removed-members map, then attaches every entry
         * of the added-members map to its group. The remaining work runs only when the event
         * carries change operations.
         */
        @Override
        public void groupSettingsChanged(GroupsChangedEvent event) {
            // Remove old members
            for (ImmutableSet<DeviceSerial> removedMembers : event.getRemovedMembersMap().values()) {
                tableModel.removeGroupMembers(removedMembers);
            }
            // Add new members
            for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : event.getAddedMembersMap()
                    .entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                ImmutableSet<DeviceSerial> addedMembers = entry.getValue();
                tableModel.addGroupMembers(groupId, addedMembers);
            }

            if (!event.getGroupChangeOps().isEmpty()) {
                // Using this flag to disable tree refresh during table model updates.
                tableModel.setIgnoreRefresh(true);

                // The fast paths apply only when the update types are exactly one type:
                // REMOVE_MEMBER alone or DELETE_DEVICE alone. Any mix falls through to the
                // per-operation loop.
                if (event.getUpdateTypes().equals(Collections.singleton(GroupChangeOp.Type.REMOVE_MEMBER))) {
                    // Optimize the member removing case of group operation.
                    Set<DeviceSerial> removedMembers = new LinkedHashSet<>();
                    for (GroupChangeOp groupChangeOp : event.getGroupChangeOps()) {
                        if (groupChangeOp.getType() == GroupChangeOp.Type.REMOVE_MEMBER) {
                            RemoveMemberGroupChangeOp removeMemberGroupChangeOp =
                                    (RemoveMemberGroupChangeOp) groupChangeOp;
                            removedMembers.add(removeMemberGroupChangeOp.getDeviceSerial());
                        }
                    }
                    tableModel.removeGroupMembers(removedMembers);
                } else if (event.getUpdateTypes().equals(Collections.singleton(GroupChangeOp.Type.DELETE_DEVICE))) {
                    // Optimize the device delete case of group operation.
                    Set<DeviceSerial> deletedDevices = new LinkedHashSet<>();
                    for (GroupChangeOp groupChangeOp : event.getGroupChangeOps()) {
                        if (groupChangeOp.getType() == GroupChangeOp.Type.DELETE_DEVICE) {
                            DeleteDeviceGroupChangeOp deleteDeviceGroupChangeOp =
                                    (DeleteDeviceGroupChangeOp) groupChangeOp;
                            deletedDevices.add(deleteDeviceGroupChangeOp.getDeviceSerial());
                        }
                    }
                    tableModel.removeGroupMembers(deletedDevices);
                } else {
                    // While filters are applied, filtering is paused for the loop and resumed
                    // afterwards.
                    boolean isFiltering = tableModel.isFiltersApplied();
                    if (isFiltering) {
                        // Suspend displayed tree refresh during the table model update.
                        tableModel.pauseFiltering(true);
                    }

                    // For each event process table model to update only affected rows
                    for (GroupChangeOp groupChangeOp : event.getGroupChangeOps()) {
                        // Each operation type updates only its own rows; types other than these
                        // three are ignored here.
                        switch (groupChangeOp.getType()) {
                            case ADD_GROUP: {
                                AddGroupChangeOp addGroupChangeOp = (AddGroupChangeOp) groupChangeOp;
                                tableModel.addGroup(addGroupChangeOp.getGroup().getId());

                                Set<DeviceSerial> addedMembers =
                                        event.getAddedMembersMap().get(addGroupChangeOp.getGroup().getId());
                                if (addedMembers != null) {
                                    tableModel.addGroupMembers(addGroupChangeOp.getGroup().getId(), addedMembers);
                                }
                                break;
                            }
                            case REMOVE_GROUP: {
                                RemoveGroupChangeOp removeGroupChangeOp = (RemoveGroupChangeOp) groupChangeOp;

                                // The group's members are removed before the group row itself; a
                                // group with no entry in the removed map skips that step.
                                Set<DeviceSerial> removedMembers =
                                        event.getRemovedMembersMap().get(removeGroupChangeOp.getGroupId());
                                if (removedMembers != null) {
                                    tableModel.removeGroupMembers(removedMembers);
                                }

                                tableModel.removeGroup(removeGroupChangeOp.getGroupId());
                                break;
                            }
                            case DELETE_DEVICE: {
                                DeleteDeviceGroupChangeOp deleteDeviceGroupChangeOp =
                                        (DeleteDeviceGroupChangeOp) groupChangeOp;
                                tableModel.removeGroupMember(deleteDeviceGroupChangeOp.getDeviceSerial());
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    if (isFiltering) {
                        tableModel.pauseFiltering(false);
                    }
                }

                // Refreshes are re-enabled before the single refresh below, so that refresh takes
                // effect.
                tableModel.setIgnoreRefresh(false);

                // Added or updated groups need the tree re-sorted; otherwise a plain refresh is
                // enough.
                if ((event.hasAddedGroups() || event.hasUpdatedGroups())) {
                    tableModel.sortTree();
                } else {
                    tableModel.refresh();
                }
            }
        }

        @Override
        public void groupStatusChanged(GroupStatusChangedEvent event) {
            // Fires a row update for each group whose status changed, so only those rows repaint.
            for (GroupIdentifier groupId : event.getGroupStatusMap().keySet()) {
                GroupExpandableRow groupRow = tableModel.getGroupRow(groupId);
                if (groupRow != null) {
                    int rowIndex = tableModel.getRowIndex(groupRow);
                    // A group row removed from view by the filter has a negative index and is
                    // skipped.
                    if (rowIndex >= 0) { // it can be group row filtered out
                        tableModel.fireTableRowsUpdated(rowIndex, rowIndex);
                    }
                } else {
                    // A new RuntimeException is attached only to record the stack trace of the
                    // lookup that failed to find a row.
                    LOGGER.warn("Unable to get group row for group ID " + groupId, new RuntimeException());
                }
            }
        }
    }
}
