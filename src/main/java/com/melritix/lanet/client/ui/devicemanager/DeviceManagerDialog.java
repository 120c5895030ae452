/*
 * Shows a modal device-management dialog with a sortable, filterable table of the devices the
 * config manager knows about. The table has editable per-device polling flags and interval, and a
 * checkbox column whose checked rows drive the bulk actions: remove, configure, add to group and
 * remove from group. It also has a panel for the global default SNMP and CLI connection settings.
 * Each row is a DeviceEntry that keeps the stored DeviceSettings next to editable copies of its
 * fields. Edits change only the entries until Apply sends the changed ones in one bulk call.
 * Listeners on the config manager, monitor model and group service keep the rows current, and
 * showDialog is the entry point that registers the group listener and releases capability access
 * when the blocking dialog returns.
 */
package com.melritix.lanet.client.ui.devicemanager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.model.event.EditGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.view.ui.SpawnAddEditGroupDialogAction;
import com.melritix.lanet.client.ui.actions.AddDeviceClientActions;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menus.OpenEditAllGroupsDialogAction;
import com.melritix.lanet.client.ui.wizard.dialog.DefaultCliSettingsDialog;
import com.melritix.lanet.client.ui.wizard.dialog.DefaultSnmpInfoDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as a ModelSubscriber, whose update reacts only to EditGroupsEvent, and as a
 * GroupServiceChangeListener, which showDialog registers with the group service for as long as the
 * dialog is open; both callbacks rebuild the group combo and the table.
 */
public class DeviceManagerDialog extends StandardDialog implements ModelSubscriber, GroupServiceChangeListener {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Shared by sortDeviceList, so both the first load and every reload put rows in model order by
   * system name under this collator.
   */
  private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

  /**
   * These three prefixes are the label texts when a default exists; updateDefaultSettings appends
   * " - Not Set" when the matching manager reports no default.
   */
  private static final String DEFAULT_SNMP_LABEL = "Default SNMP Settings";
  private static final String DEFAULT_CLI_MON_LABEL = "Default CLI Monitoring Settings";
  private static final String DEFAULT_CLI_CONF_LABEL = "Default CLI Configuration Settings";

  /**
   * groupSettingsChanged rebuilds the combo and the table only if an event carries at least one of
   * these operation types; events with other types are ignored.
   */
  private static final Set<GroupChangeOp.Type> GROUP_CHANGE_UPDATE_TYPES
      = EnumSet.of(GroupChangeOp.Type.ADD_GROUP, GroupChangeOp.Type.REMOVE_GROUP, GroupChangeOp.Type.RENAME,
          GroupChangeOp.Type.ADD_MEMBER, GroupChangeOp.Type.REMOVE_MEMBER, GroupChangeOp.Type.REASSIGN_MEMBER,
          GroupChangeOp.Type.DELETE_DEVICE);

  private final ClientServices clientServices;
  private final ClientActions clientActions;
  private final ConnectionSettingsManager connectionSettingsManager;
  private final CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager;

  private final SdfConfigManager configManager;
  /**
   * Kept in a field so windowClosed removes the same wrapped instance that was added; removing a
   * fresh wrapper would not match the registered listener.
   */
  private final SdfConfigListener configManagerListener;
  private final HierarchyMonitorModel monitorModel;
  /**
   * Null when the services have no hierarchy monitor model; windowClosed and the delete wait loop
   * both test monitorModel before relying on this listener.
   */
  private final MonitorModelListener monitorModelListener;
  private final ClientGroupService groupService;
  private final CurrentUserManager currentUserManager;
  private final Window parent;
  /**
   * The license flags are read once in the constructor and decide which feature columns show N/A,
   * which cells are editable and which columns offer Select all or none in the popup.
   */
  private final boolean isDevEnabled;
  private final boolean qosLicenseEnabled;
  private final boolean netFlowLicenseEnabled;
  private final boolean ipslaLicenseEnabled;
  private final boolean routingLicenseEnabled;
  private final boolean lanLicenseEnabled;
  private final boolean haveCapabilityAccess;
  /**
   * One renderer instance is shared by the interval column's editor combo and by every
   * ComboBoxRenderer, so all interval lists format their Long values the same way.
   */
  private final ListCellRenderer timeRenderer = new TimeRenderer();

  private final AddDeviceClientActions addDeviceClientActions;

  private int numberOfDevices;
  private JLabel numberOfDevicesLabel;
  private JPanel deviceConfigPanel;
  private JButton configureSelectedDevicesButton;
  private JLabel configureSelectedDevicesLabel;
  private JButton removeSelectedDevicesButton;
  private JLabel removeSelectedDevicesLabel;
  private JButton addToGroupButton;
  private JComboBox addToGroupCombo;
  private JButton removeFromGroupButton;
  private JLabel removeFromGroupLabel;
  private JButton editGroupsButton;
  private JLabel editGroupsLabel;
  private JPanel defaultConnectionSettingsPanel;
  private JLabel defaultCliConfigConnectionLabel;
  private JLabel defaultCliMonitorConnectionLabel;
  private JLabel defaultSnmpConnectionLabel;
  private JButton editDefaultCliConfigureButton;
  private JButton editDefaultCliMonitorButton;
  private JButton editDefaultSnmpButton;
  private JButton clearDefaultMonitorCliButton;
  private JButton clearDefaultConfigCliButton;
  private JButton filterButton;
  private JButton clearFilterButton;
  private JLabel filterLabel;
  private JTextField filterTextbox;
  private JScrollPane deviceTableScroll;
  private JTable deviceTable;
  /**
   * Built by loadDeviceTable; reloadDeviceTable keeps this same instance and swaps the contents of
   * its devices list instead of building a new model.
   */
  private DeviceTableModel deviceTableModel;
  /**
   * Maps view rows to model rows everywhere the code reads checked rows, so filtered-out rows
   * never count as selected.
   */
  private TableRowSorter<DeviceTableModel> rowSorter;
  /**
   * Assigned inside createButtonPanel; enableApplyButton and the Apply listener both dereference
   * it, so it must exist before any cell edit.
   */
  private Action applyAction;

  /**
   * Written on the delete worker thread, filled on the event thread, and drained by routerRemoved.
   * The delete worker waits, for at most a minute, until this set is empty.
   */
  private volatile Set<DeviceSerial> removedDevices = Collections.emptySet();

  /**
   * Creates new DeviceManagerDialog
   */
  private DeviceManagerDialog(Frame parent, boolean modal, ClientServices clientServices, boolean haveCapabilityAccess) {

    // The Frame and Dialog constructors are identical apart from the parent type given to super,
    // so a change to one must be made to the other.
    super(parent, "Device Management", modal);
    ValidationUtils.checkNull(clientServices);
    this.parent = parent;
    this.clientServices = clientServices;
    this.clientActions = clientServices.getClientActions();
    this.addDeviceClientActions = clientServices.getAddDeviceClientActions();
    this.connectionSettingsManager = clientServices.getConnectionSettingsManager();
    this.currentUserConnectionSettingsManager = clientServices.getCurrentUserConnectionSettingsManager();

    // QoS counts as licensed if either the QoS monitoring or the QoS configuration feature is on.
    LicenseFeatures licenseFeatures = clientServices.getClientLicensePropertiesService().getLicenseFeatures();
    this.qosLicenseEnabled = licenseFeatures.isQosMonitoringEnabled() || licenseFeatures.isQosConfigurationEnabled();
    this.netFlowLicenseEnabled = licenseFeatures.isNetFlowEnabled();
    this.ipslaLicenseEnabled = licenseFeatures.isIpSlaEnabled();
    this.routingLicenseEnabled = licenseFeatures.isRoutingEnabled();
    this.lanLicenseEnabled = licenseFeatures.isLanEnabled();
    this.isDevEnabled = licenseFeatures.isDeveloperEdition();
    this.haveCapabilityAccess = haveCapabilityAccess;

    // The config listener is registered through an ExecutorProxy wrapper built with onEdt(), while
    // the monitor model listener below is registered directly.
    this.configManagerListener = (SdfConfigListener) ExecutorProxy.wrap(new ConfigManagerListener()).onEdt();
    this.configManager = clientServices.getSdfConfigManager();
    this.configManager.addSdfConfigListener(configManagerListener);

    // Without a monitor model no routerRemoved calls arrive, so deleted devices are never dropped
    // from the table by this dialog and the delete wait loop skips waiting.
    this.monitorModel = clientServices.getHierarchyMonitorModel();
    if (monitorModel != null) {
      this.monitorModelListener = new MonitorModelListener();
      monitorModel.addMonitorModelListener(monitorModelListener);
    } else {
      this.monitorModelListener = null;
    }

    this.groupService = clientServices.getGroupService();
    this.currentUserManager = clientServices.getCurrentUserManager();

    // windowClosed fires after dispose, which happens both through DISPOSE_ON_CLOSE and through
    // showDialog's finally block, so the listeners are detached however the dialog closes.
    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosed(WindowEvent e) {

        configManager.removeSdfConfigListener(configManagerListener);
        if (monitorModel != null) {
          monitorModel.removeMonitorModelListener(monitorModelListener);
        }
      }
    });

    // init runs last because it reads the managers, the license flags and haveCapabilityAccess
    // assigned above.
    init();
  }

  /**
   * Creates new DeviceManagerDialog
   */
  private DeviceManagerDialog(Dialog parent, boolean modal, ClientServices clientServices, boolean haveCapabilityAccess) {

    // Same steps as the Frame constructor; only the super call and the stored parent type differ.
    super(parent, "Device Management", modal);
    ValidationUtils.checkNull(clientServices);
    this.parent = parent;
    this.clientServices = clientServices;
    this.clientActions = clientServices.getClientActions();
    this.addDeviceClientActions = clientServices.getAddDeviceClientActions();
    this.connectionSettingsManager = clientServices.getConnectionSettingsManager();
    this.currentUserConnectionSettingsManager = clientServices.getCurrentUserConnectionSettingsManager();
    LicenseFeatures licenseFeatures = clientServices.getClientLicensePropertiesService().getLicenseFeatures();
    this.qosLicenseEnabled = licenseFeatures.isQosMonitoringEnabled() || licenseFeatures.isQosConfigurationEnabled();
    this.netFlowLicenseEnabled = licenseFeatures.isNetFlowEnabled();
    this.ipslaLicenseEnabled = licenseFeatures.isIpSlaEnabled();
    this.routingLicenseEnabled = licenseFeatures.isRoutingEnabled();
    this.lanLicenseEnabled = licenseFeatures.isLanEnabled();
    this.isDevEnabled = licenseFeatures.isDeveloperEdition();
    this.haveCapabilityAccess = haveCapabilityAccess;

    this.configManagerListener = (SdfConfigListener) ExecutorProxy.wrap(new ConfigManagerListener()).onEdt();
    this.configManager = clientServices.getSdfConfigManager();
    this.configManager.addSdfConfigListener(configManagerListener);

    this.monitorModel = clientServices.getHierarchyMonitorModel();
    if (monitorModel != null) {
      this.monitorModelListener = new MonitorModelListener();
      monitorModel.addMonitorModelListener(monitorModelListener);
    } else {
      this.monitorModelListener = null;
    }

    this.groupService = clientServices.getGroupService();
    this.currentUserManager = clientServices.getCurrentUserManager();

    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosed(WindowEvent e) {

        configManager.removeSdfConfigListener(configManagerListener);
        if (monitorModel != null) {
          monitorModel.removeMonitorModelListener(monitorModelListener);
        }
      }
    });

    init();
  }

  /**
   * The single way to open the dialog: it asks for ADD_EDIT_REMOVE_DEVICE access with a
   * continuation prompt, builds a modal dialog, blocks while it is shown, then detaches it,
   * disposes it and releases whatever access was granted.
   */
  public static void showDialog(Window parent, String title, ClientServices services) {

    // The pair's first value says whether to continue at all; the second holds the capabilities
    // actually granted, which may lack the one requested if the user chose to continue without it.
    ImmutablePair<Boolean, Set<Capability>> pair =
        services.getClientActions().requireCapabilityAccessWithContinuationPrompt(
            parent, Capability.ADD_EDIT_REMOVE_DEVICE);
    // Returning here happens before the try, so the finally block with its listener removal and
    // access release is not reached.
    if (!pair.getFirst()) {
      return;
    }

    final Set<Capability> access = pair.getSecond();
    // Without this capability the dialog opens in a read-only mode: edit, remove, configure, group
    // and clear controls stay disabled through haveCapabilityAccess.
    final boolean haveCapabilityAccess = access.contains(Capability.ADD_EDIT_REMOVE_DEVICE);

    final ClientGroupService groupService = services.getGroupService();
    DeviceManagerDialog deviceManagerDialog = null;
    try {
      // create the dialog and center it
      if (parent instanceof Dialog) {
        deviceManagerDialog = new DeviceManagerDialog((Dialog) parent, true, services, haveCapabilityAccess);
      } else {
        deviceManagerDialog = new DeviceManagerDialog((Frame) parent, true, services, haveCapabilityAccess);
      }

      // The listener is added only after construction succeeds and is removed in finally, so the
      // group service never keeps a reference to a closed dialog.
      groupService.addListener(deviceManagerDialog);
      // pack first, then fix the minimum size to the packed size, so the user can enlarge the
      // window but not shrink it below its laid-out size.
      deviceManagerDialog.pack();
      deviceManagerDialog.setMinimumSize(new Dimension(deviceManagerDialog.getWidth(),
          deviceManagerDialog.getHeight()));
      UiUtils.centerWindow(deviceManagerDialog);
      deviceManagerDialog.setVisible(true);
      // blocks until dialog is closed
    } finally {
      // A constructor exception leaves the variable null, so there is nothing to detach or dispose
      // in that case.
      if (deviceManagerDialog != null) {
        groupService.removeListener(deviceManagerDialog);
        deviceManagerDialog.dispose();
      }

      // Release the capability access in a background thread
      if (access.size() > 0) {
        ThreadManagement.performInThread(new Runnable() {

          @Override
          public void run() {

            services.getCapabilityAccessService().releaseAccess(access);
          }
        }, "Releasing capability access...");
      }
    }
  }

  /**
   * Order matters: the widgets must exist before loadDeviceTable and buildDeviceTable, and
   * buildDeviceTable configures the columns of the model that loadDeviceTable has just set on the
   * table.
   */
  private void init() {

    this.deviceTableScroll = new JScrollPane();
    this.deviceTable = new JTable();
    this.defaultConnectionSettingsPanel = new JPanel();
    this.defaultSnmpConnectionLabel = new JLabel();
    this.defaultCliMonitorConnectionLabel = new JLabel();
    this.editDefaultSnmpButton = new JButton();
    this.editDefaultCliMonitorButton = new JButton();

    this.removeSelectedDevicesButton = new JButton();
    this.removeSelectedDevicesLabel = new JLabel();

    this.numberOfDevicesLabel = new JLabel();

    this.deviceConfigPanel = new JPanel();
    this.configureSelectedDevicesButton = new JButton();
    this.configureSelectedDevicesLabel = new JLabel();

    this.editDefaultCliConfigureButton = new JButton();
    this.defaultCliConfigConnectionLabel = new JLabel();

    this.addToGroupButton = new JButton();
    this.removeFromGroupButton = new JButton();
    this.removeFromGroupLabel = new JLabel();
    this.editGroupsButton = new JButton();
    this.editGroupsLabel = new JLabel();
    this.filterLabel = new JLabel();
    this.filterButton = new JButton();
    this.filterButton.setPreferredSize(new Dimension(80, this.filterButton.getHeight()));
    this.clearFilterButton = new JButton();
    this.clearFilterButton.setPreferredSize(new Dimension(80, this.clearFilterButton.getHeight()));

    // The three Edit buttons for the global defaults are usable only with ADD_EDIT_REMOVE_DEVICE
    // access; the filter controls are not gated.
    editDefaultSnmpButton.setEnabled(haveCapabilityAccess);
    editDefaultCliMonitorButton.setEnabled(haveCapabilityAccess);
    editDefaultCliConfigureButton.setEnabled(haveCapabilityAccess);

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    loadDeviceTable();
    buildDeviceTable();
    filterTextbox = new JTextField();
    // Only Enter triggers filtering; typing alone changes nothing until Enter or the Filter button
    // is used.
    filterTextbox.addKeyListener(new KeyListener() {

      @Override
      public void keyTyped(KeyEvent e) {
      }

      @Override
      public void keyPressed(KeyEvent e) {

        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          filterDeviceTable();
        }
      }

      @Override
      public void keyReleased(KeyEvent e) {
      }
    });

    deviceTableScroll.setViewportView(deviceTable);
    deviceTableScroll.getViewport().setBackground(Color.WHITE);

    defaultConnectionSettingsPanel.setBorder(BorderFactory.createTitledBorder("Global Device Settings"));

    // Every label starts as Not Set and gets its real text only when updateDefaultSettings posts
    // its update.
    defaultSnmpConnectionLabel.setText(DEFAULT_SNMP_LABEL + " - Not Set");
    defaultSnmpConnectionLabel.setPreferredSize(new Dimension(300, defaultSnmpConnectionLabel.getHeight()));
    defaultCliMonitorConnectionLabel.setText(DEFAULT_CLI_MON_LABEL + " - Not Set");
    defaultCliMonitorConnectionLabel.setPreferredSize(new Dimension(300, defaultCliMonitorConnectionLabel.getHeight()));
    defaultCliConfigConnectionLabel.setText(DEFAULT_CLI_CONF_LABEL + " - Not Set");
    defaultCliConfigConnectionLabel.setPreferredSize(new Dimension(300, defaultCliConfigConnectionLabel.getHeight()));

    removeSelectedDevicesLabel.setText("Remove selected device(s).");
    removeSelectedDevicesLabel.setPreferredSize(new Dimension(300, removeSelectedDevicesLabel.getHeight()));

    // The initial count uses the plain total; updateNumberOfDevicesLabel later switches to the
    // filtered format when a filter hides rows.
    numberOfDevicesLabel.setText("Number of Devices: " + this.deviceTableModel.getRowCount());

    deviceConfigPanel.setBorder(BorderFactory.createTitledBorder("Device Configurations"));
    StringBuilder labelText = new StringBuilder();
    labelText.append("<html>");
    labelText.append("<font size=3><b>Configure QoS, Flow, and IP SLA</b></font><br>");
    labelText.append("Select devices in the table and click the configure button. <br>");
    labelText.append("</html>");
    configureSelectedDevicesLabel.setText(labelText.toString());

    filterLabel.setText("Filter by:");

    editDefaultSnmpButton.setText("Edit");
    editDefaultSnmpButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        // After the settings dialog call returns, updateDefaultSettings re-reads the three
        // defaults so the label text and Clear buttons match the new state.
        DefaultSnmpInfoDialog.showDialog(clientServices, parent);
        updateDefaultSettings();
      }
    });

    editDefaultCliMonitorButton.setText("Edit");
    editDefaultCliMonitorButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        DefaultCliSettingsDialog.showDialog(parent, DefaultCliSettingsDialog.DefaultCliSettingsType.MONITOR, clientServices);
        updateDefaultSettings();
      }
    });

    editDefaultCliConfigureButton.setText("Edit");
    editDefaultCliConfigureButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        DefaultCliSettingsDialog.showDialog(parent, DefaultCliSettingsDialog.DefaultCliSettingsType.CONFIG, clientServices);
        updateDefaultSettings();
      }
    });

    removeSelectedDevicesButton.setText("Remove");
    removeSelectedDevicesButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        // Only an explicit YES starts the removal; NO or closing the prompt leaves the devices
        // alone.
        int optionSelected = JOptionPane.showConfirmDialog(parent, "Are you sure you want to remove these devices? ",
            "Remove Devices", JOptionPane.YES_NO_OPTION);

        if (optionSelected == JOptionPane.YES_OPTION) {
          doDeleteDevices();
        }
      }
    });
    // Starts disabled; setDeviceSelectionEnabledStates enables it once a visible row is checked
    // and the user has capability access.
    removeSelectedDevicesButton.setEnabled(false);

    configureSelectedDevicesButton.setText("Configure");
    configureSelectedDevicesButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        doAdvanceCiscoConfiguration();
      }
    });
    configureSelectedDevicesButton.setEnabled(false);

    addToGroupButton.setText("Add To Group");
    addToGroupButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        // Serials come from visible checked rows only, in current view order.
        List<DeviceSerial> selectedDevices = getSelectedDevices();

        // get the selected group id (null for new group)
        GroupIdentifier groupId = getSelectedGroupIdentifier();
        // A null identifier means the combo's "<New Group>" entry, which opens the add-group
        // dialog seeded with the devices instead of building member change ops.
        if (groupId != null) {
          List<GroupChangeOp> groupMemberChangeOps =
              GroupChangeOpFactory.createAddMembersToGroupChangeOps(groupService, groupId, selectedDevices);
          groupService.handleUiGroupChangeRequest(parent, "Adding the selected device(s) to the group...",
              groupMemberChangeOps);
        } else {
          // The checked serials are passed as a HashSet, so their view order is not kept in the
          // new-group dialog.
          HierarchyMonitorModel monitorModel = clientServices.getHierarchyMonitorModel();
          ClientPreferences clientPreferences = clientServices.getClientPreferences();
          Action action = new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions,
              clientPreferences, clientServices.getGroupService(), clientServices.getCurrentUserManager(),
              new HashSet<Object>(selectedDevices));
          action.actionPerformed(e);
        }
      }
    });
    addToGroupButton.setEnabled(false);

    // The combo is filled at once and left disabled until updateAddToGroupControls sees a checked
    // visible row.
    addToGroupCombo = createGroupCombo();
    refreshGroupCombo();
    addToGroupCombo.setEnabled(false);

    removeFromGroupButton.setText("Remove From Group");
    removeFromGroupButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        // The factory builds the removal ops from the serials alone; each device is taken out of
        // whatever group holds it, so no group choice is needed.
        List<DeviceSerial> selectedDevices = getSelectedDevices();
        List<GroupChangeOp> groupMemberChangeOps =
            GroupChangeOpFactory.createRemoveMembersFromGroupChangeOps(groupService, selectedDevices);
        groupService.handleUiGroupChangeRequest(parent, "Removing the selected device(s) from the groups...",
            groupMemberChangeOps);
      }
    });
    removeFromGroupButton.setEnabled(false);

    removeFromGroupLabel.setText("Removes selected devices from their groups");

    // setAction takes its enabled state from the action, so setEnabled must come after it for the
    // capability check to stick.
    editGroupsButton.setAction(new OpenEditAllGroupsDialogAction(this, clientServices));
    editGroupsButton.setEnabled(haveCapabilityAccess);
    editGroupsLabel.setText("Edit the groups");

    filterButton.setText("Filter");
    filterButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        filterDeviceTable();
      }
    });

    clearFilterButton.setText("Clear");
    clearFilterButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {

        // Emptying the text before filtering makes filterDeviceTable drop the row filter entirely.
        filterTextbox.setText("");
        filterDeviceTable();
      }
    });

    // Right-click on the table shows a popup menu that allows column-wise selection
    deviceTable.addMouseListener(new MouseAdapter() {

      // Both press and release call showPopup because Swing's isPopupTrigger is true on press on
      // some platforms and on release on others; each click also recomputes the
      // selection-dependent buttons.
      @Override
      public void mousePressed(MouseEvent me) {

        showPopup(me);
        setDeviceSelectionEnabledStates();
      }

      @Override
      public void mouseReleased(MouseEvent me) {

        showPopup(me);
        setDeviceSelectionEnabledStates();
      }
    });

    updateDefaultSettings();
  }

  /**
   * Only rows visible through the current filter are read, so a checked row hidden by the filter
   * is left out of every bulk action.
   */
  private List<DeviceSerial> getSelectedDevices() {

    List<DeviceSerial> selectedDevices = new ArrayList<DeviceSerial>();
    // Each view index goes through convertRowIndexToModel because the sorter may reorder and hide
    // rows; reading the model by view index would pick the wrong devices.
    for (int index = 0; index < rowSorter.getViewRowCount(); index++) {
      int modelIndex = rowSorter.convertRowIndexToModel(index);
      DeviceEntry entry = deviceTableModel.getRow(modelIndex);
      if (entry != null && entry.selected) {
        DeviceSerial deviceSerial = entry.getSerial();
        selectedDevices.add(deviceSerial);
      }
    }

    return selectedDevices;
  }

  /**
   * The combo holds Group2 items plus a null first item; the renderer shows null as "<New Group>"
   * and each group by its name.
   */
  private JComboBox createGroupCombo() {
    JComboBox<Group2> groupCombo = new JComboBox<>();
    groupCombo.setRenderer(new DefaultListCellRenderer() {

      @Override
      public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {

        JLabel renderer = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == null) {
          renderer.setText("<New Group>");
        } else if (value instanceof Group2) {
          Group2 group = (Group2) value;
          renderer.setText(group.getName());
        }

        return renderer;
      }
    });

    return groupCombo;
  }

  /**
   * Rebuilds the combo from the group service while keeping the current choice when it still
   * exists. Example: with groups B and A and A chosen, the model becomes [null, A, B] in Group2
   * order and A stays chosen; if A was deleted, getIndexOf finds nothing and the choice falls back
   * to null, shown as "<New Group>".
   */
  private void refreshGroupCombo() {

    Object selectedItem = addToGroupCombo.getSelectedItem();
    // Copied into a new list so sorting and inserting the null entry never touch the service's own
    // list.
    List<Group2> groupList = new ArrayList<Group2>(groupService.getGroupList());
    Collections.sort(groupList);
    groupList.add(0, null);
    DefaultComboBoxModel model = new DefaultComboBoxModel(groupList.toArray());
    if (model.getIndexOf(selectedItem) >= 0) {
      model.setSelectedItem(selectedItem);
    } else {
      model.setSelectedItem(null);
    }
    addToGroupCombo.setModel(model);
  }

  /**
   * Returns the id of the chosen group, or null for the "<New Group>" entry.
   */
  private GroupIdentifier getSelectedGroupIdentifier() {

    Object selectedItem = addToGroupCombo.getSelectedItem();
    if (selectedItem != null) {
      Group2 group = (Group2) selectedItem;
      return group.getId();
    }

    return null;
  }

  /**
   * Example: 40 rows with a filter showing 12 gives "Filtered Devices: 12 (40 total)"; a filter
   * that matches all 40 rows gives the plain "Number of Devices: 40".
   */
  public void updateNumberOfDevicesLabel() {

    int totalNumberOfDevices = this.deviceTableModel.getRowCount();
    int filteredDevices = rowSorter.getViewRowCount();
    String msg = filteredDevices == totalNumberOfDevices
        ? String.format("Number of Devices: %d", totalNumberOfDevices)
        : String.format("Filtered Devices: %d (%d total)", filteredDevices, totalNumberOfDevices);
    this.numberOfDevicesLabel.setText(msg);
  }

  private boolean isAnyDeviceSelected() {

    if (rowSorter.getViewRowCount() > 0) {
      for (int index = 0; index < rowSorter.getViewRowCount(); index++) {
        int modelIndex = rowSorter.convertRowIndexToModel(index);
        DeviceEntry entry = deviceTableModel.getRow(modelIndex);
        if (entry != null && entry.selected) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Only a checked visible row whose entry holds a group counts; the group was looked up when the
   * entry was built, so it changes only when the table is rebuilt.
   */
  private boolean isAnyGroupDeviceSelected() {

    if (rowSorter.getViewRowCount() > 0) {
      for (int index = 0; index < rowSorter.getViewRowCount(); index++) {
        int modelIndex = rowSorter.convertRowIndexToModel(index);
        DeviceEntry entry = deviceTableModel.getRow(modelIndex);
        if (entry != null && entry.selected && entry.group != null) {
          return true;
        }
      }
    }

    return false;
  }

  private void updateDeleteButton() {

    // Each of these update methods combines a selection test with haveCapabilityAccess, so in
    // read-only mode they stay disabled whatever is checked.
    this.removeSelectedDevicesButton.setEnabled(isAnyDeviceSelected() && haveCapabilityAccess);
  }

  /**
   * The button is enabled if at least one checked visible row passes isAdvanceConfigurable;
   * doAdvanceCiscoConfiguration later warns about and skips the ones that do not.
   */
  private void updateAdvanceConfigButton() {

    boolean activate = false;
    if (rowSorter.getViewRowCount() > 0) {
      for (int index = 0; index < rowSorter.getViewRowCount(); index++) {
        int modelIndex = rowSorter.convertRowIndexToModel(index);
        DeviceEntry entry = deviceTableModel.getRow(modelIndex);
        if (entry != null && entry.selected && isAdvanceConfigurable(entry)) {
          activate = true;
          break;
        }
      }
    }

    this.configureSelectedDevicesButton.setEnabled(activate && haveCapabilityAccess);
  }

  /**
   * Button and combo always share one enabled state.
   */
  private void updateAddToGroupControls() {

    boolean isAnyDeviceSelected = isAnyDeviceSelected();
    this.addToGroupButton.setEnabled(isAnyDeviceSelected && haveCapabilityAccess);
    this.addToGroupCombo.setEnabled(isAnyDeviceSelected && haveCapabilityAccess);
  }

  private void updateRemoveFromGroupButton() {

    this.removeFromGroupButton.setEnabled(isAnyGroupDeviceSelected() && haveCapabilityAccess);
  }

  /**
   * Runs under a progress window. The worker thread collects the checked serials on the event
   * thread, removes their group memberships, asks the config manager for a bulk removal, then
   * waits until routerRemoved has reported every serial or a minute has passed.
   */
  private void doDeleteDevices() {

    Runnable runnable = new Runnable() {

      @Override
      public void run() {

        // A new set per run, assigned before the event-thread step, so routerRemoved drains only
        // this run's serials; the LinkedHashSet keeps them in view order.
        removedDevices = new LinkedHashSet<>();

        // gather on EDT
        Runnable edtRunnable = new Runnable() {

          @Override
          public void run() {

            // Gathering runs on the event thread because it reads the sorter and the model, which
            // Swing code updates there.
            for (int index = 0; index < rowSorter.getViewRowCount(); index++) {
              int modelIndex = rowSorter.convertRowIndexToModel(index);
              DeviceEntry entry = deviceTableModel.getRow(modelIndex);
              if (entry != null && entry.selected) {
                removedDevices.add(entry.getSerial());
              }
            }

            // For each serial that belongs to a group, one remove-member op is built, and all of
            // them are sent in one request before the bulk device removal.
            List<GroupChangeOp> groupMemberChangeOps = new ArrayList<GroupChangeOp>();
            for (DeviceSerial removedGroupMember : removedDevices) {
              if (groupService.hasGroupWithMember(removedGroupMember)) {
                GroupIdentifier groupId = groupService.getGroupIdWithMember(removedGroupMember);
                groupMemberChangeOps.add(GroupChangeOpFactory.createRemoveGroupMemberChangeOp(groupId,
                        removedGroupMember));
              }
            }

            groupService.handleUiGroupChangeRequest(parent, "Removing device(s) from the group(s)...",
                groupMemberChangeOps);
            // Rows are not removed from the model here; they disappear when routerRemoved reports
            // each serial, so the repaint below only refreshes the current rows.
            configManager.removeDeviceBulk(removedDevices, null);
            deviceTableModel.fireTableDataChanged();

            // With nothing checked the set stays empty, the warning is shown, and the wait loop
            // below ends at its first check.
            if (removedDevices.isEmpty()) {
              JOptionPane.showMessageDialog(parent, "Select a device.", "No Device Selected", JOptionPane.WARNING_MESSAGE);
            }
          }
        };

        try {
          // invokeAndWait makes the worker wait until the serials are gathered; a failure there is
          // only logged at debug level and the wait loop still runs.
          SwingUtilities.invokeAndWait(edtRunnable);
        } catch (InterruptedException | InvocationTargetException ex) {
          LOGGER.debug("", ex);
        }

        // wait until the monitor model reports every device as removed, for at most a minute since a
        // removal may never be reported; without a monitor model no reports arrive at all
        for (int second = 0; second < 60 && monitorModel != null && !removedDevices.isEmpty(); second++) {
          // Each pass sleeps one second. Example: if all serials are reported about 2.5 seconds
          // in, the loop ends on its fourth check; if some are never reported, it ends after 60
          // passes.
          ThreadUtils.sleepUninterruptibly(1000);
        }
      }
    };

    // The whole worker, including the wait for removals, runs under a progress window owned by
    // this dialog.
    UiUtils.runWithProgressWindow(runnable, this, "Removing devices...");
  }

  /**
   * Splits the checked visible rows into configurable ones and others. Example: three rows
   * checked, one of them a virtual device, gives a warning about the skipped row and then the
   * multi-device settings call with two serials; one configurable serial opens the single-device
   * call instead.
   */
  private void doAdvanceCiscoConfiguration() {

    int deviceCount = 0;
    List<DeviceSerial> serialList = new ArrayList<>();
    boolean nonConfigurableSelected = false;

    // deviceCount counts every checked visible row, so "Select a device." appears only when
    // nothing visible is checked at all.
    for (int index = 0; index < rowSorter.getViewRowCount(); index++) {
      int modelIndex = rowSorter.convertRowIndexToModel(index);
      DeviceEntry deviceEntry = deviceTableModel.getRow(modelIndex);
      if (deviceEntry != null && deviceEntry.selected) {
        deviceCount++;
        if (isAdvanceConfigurable(deviceEntry)) {
          serialList.add(deviceEntry.getSerial());
        } else {
          nonConfigurableSelected = true;
        }
      }
    }

    // check for selections
    if (deviceCount <= 0) {
      JOptionPane.showMessageDialog(parent, "Select a device.", "No Device Selected", JOptionPane.WARNING_MESSAGE);
      return;
    }

    // This warning is shown before the empty check, so a selection holding only non-configurable
    // rows shows two warnings in a row.
    if (nonConfigurableSelected) {
      JOptionPane.showMessageDialog(parent,
          "Selection contains device(s) that are not configurable. These will be ignored.",
          "Invalid Selections", JOptionPane.WARNING_MESSAGE);
    }

    if (serialList.isEmpty()) {
      JOptionPane.showMessageDialog(parent, "No configurable devices to process.", "Invalid Selections",
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    // open correct dialog
    if (serialList.size() == 1) {
      // The single-device path needs a display name; "Unknown" is used when the config manager has
      // no DeviceInfo for the serial.
      DeviceSerial deviceSerial = serialList.get(0);
      DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
      String systemName = deviceInfo != null ? deviceInfo.getSystemNameAndAddress() : "Unknown";
      addDeviceClientActions.handleAdvanceDeviceSettings(parent, deviceSerial, systemName);
      reloadDeviceTable();
    } else {
      addDeviceClientActions.handleMultiDeviceAdvanceDeviceSettings(parent, serialList);
      reloadDeviceTable();
    }

    // Both branches reload the table first, keeping checked rows while picking up any settings the
    // configuration call changed.
    updateDefaultSettings();
  }

  /**
   * A device has to be a Cisco device that is not virtual to be configurable
   *
   * @param deviceEntry
   * @return boolean
   */
  private boolean isAdvanceConfigurable(DeviceEntry deviceEntry) {

    // Settings with pending table edits applied are used, so the virtual flag reflects the entry's
    // current isVtap value.
    VendorProduct product = deviceEntry.deviceInfo.getVendorProduct();
    boolean isVirtualDevice = false;
    if (deviceEntry.getUpdatedSettings() != null) {
      isVirtualDevice = deviceEntry.getUpdatedSettings().isVirtualDevice();
    }

    // The vendor name must equal the literal here, ignoring case, and the device must not be
    // virtual.
    return product.getVendor().getVendorName().equalsIgnoreCase("Cisco") && !isVirtualDevice;
  }

  /**
   * Single place that recomputes every selection-dependent control plus the count label; callers
   * use it after clicks, filtering, popup actions and reloads.
   */
  private void setDeviceSelectionEnabledStates() {

    updateAdvanceConfigButton();
    updateDeleteButton();
    updateAddToGroupControls();
    updateRemoveFromGroupButton();
    updateNumberOfDevicesLabel();
  }

  /**
   * Applies a case-insensitive "contains" regex over every column. Example: "core && 10.1" becomes
   * two filters, "(?i).*core.*" and "(?i).*10.1.*", joined with andFilter, so a row must match
   * each part in some column, not necessarily the same one.
   */
  private void filterDeviceTable() {

    // Don't filter when 0-row
    if (rowSorter.getModelRowCount() > 0) {
      String text = filterTextbox.getText();
      // Empty text removes the filter; the count label then returns to its plain form through
      // setDeviceSelectionEnabledStates.
      if (text.length() == 0) {
        rowSorter.setRowFilter(null);
      } else {
        try {
          // Each part is trimmed, but text without "&&" is used untrimmed, so trailing spaces must
          // match in that case.
          if (text.contains("&&")) {
            String[] searchParts = text.split("&&");
            List<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object, Object>>(searchParts.length);
            for (String searchPart : searchParts) {
              filters.add(RowFilter.regexFilter("(?i)" + ".*" + searchPart.trim() + ".*"));
            }
            rowSorter.setRowFilter(RowFilter.andFilter(filters));
          } else {
            // The text is a regex, so "." matches any character; "10.1" also matches "1021".
            rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + ".*" + text + ".*"));
          }
        } catch (PatternSyntaxException pse) {
          // On a bad pattern the previous row filter stays in place; the error goes only to the
          // log.
          LOGGER.error("Bad regex pattern", pse);
        }
      }
      // The selection-based buttons and the count are refreshed after every filter change because
      // hidden rows stop counting as selected.
      setDeviceSelectionEnabledStates();
    }
  }

  /**
   * Builds a fresh model and sorter from the config manager's devices; DeviceEntry throws
   * IllegalArgumentException if either the info or the settings for a serial is null.
   */
  private void loadDeviceTable() {

    List<DeviceEntry> deviceList = new ArrayList<DeviceEntry>();
    for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
      DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
      DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
      // Every serial gets a row, including ones whose DeviceInfo or DeviceSettings is null, which
      // the DeviceEntry constructor rejects.
      deviceList.add(new DeviceEntry(deviceInfo, deviceSettings));
    }
    sortDeviceList(deviceList);

    deviceTableModel = new DeviceTableModel(deviceList);
    deviceTable.setModel(deviceTableModel);

    // A new sorter starts with no sort keys, so the first view order is the model order from
    // sortDeviceList.
    rowSorter = new TableRowSorter<DeviceTableModel>(deviceTableModel);
    deviceTable.setRowSorter(rowSorter);

    // IP address column
    rowSorter.setComparator(ColumnTitle.DEVICE_IP.getIndex(), IpAddressWrapper.IpAddressComparator);

    // Node names are compared as plain strings, so uppercase letters sort before lowercase ones.
    rowSorter.setComparator(ColumnTitle.NODE.getIndex(), new Comparator() {

      @Override
      public int compare(Object o1, Object o2) {

        return o1.toString().compareTo(o2.toString());
      }
    });

    // A full table-changed event is sent only when rows exist.
    if (deviceTableModel.getRowCount() > 0) {
      deviceTable.tableChanged(new TableModelEvent(deviceTableModel));
    }
  }

  /**
   * Rebuilds every entry from stored settings while keeping each device's checked state by serial;
   * unapplied cell edits are not copied, so they are lost on reload.
   */
  private void reloadDeviceTable() {

    // save sort position
    List<? extends RowSorter.SortKey> sortKeys = rowSorter.getSortKeys();
    Comparator<?> nodeComparator = rowSorter.getComparator(ColumnTitle.NODE.getIndex());
    // reload the device status
    List<DeviceEntry> deviceList = new ArrayList<DeviceEntry>();
    for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
      DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
      DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
      DeviceEntry deviceEntry = new DeviceEntry(deviceInfo, deviceSettings);
      // Looked up by serial in the old list, which is scanned linearly for each device.
      DeviceEntry oldDeviceEntry = deviceTableModel.getDeviceEntry(deviceSerial);
      if (oldDeviceEntry != null) {
        deviceEntry.setSelected(oldDeviceEntry.selected);
      }
      deviceList.add(deviceEntry);
    }
    sortDeviceList(deviceList);

    // reload the device table
    deviceTableModel.devices.clear();
    deviceTableModel.devices.addAll(deviceList);
    // The sort keys were captured before this reset and are reapplied after it.
    rowSorter.setModel(deviceTableModel);

    // The comparators are set again after the reset, before the sort keys are restored, so that the
    // IP column keeps sorting by address and the Node column keeps its comparator.
    rowSorter.setComparator(ColumnTitle.DEVICE_IP.getIndex(), IpAddressWrapper.IpAddressComparator);
    rowSorter.setComparator(ColumnTitle.NODE.getIndex(), nodeComparator);

    // restore sort position
    rowSorter.setSortKeys(sortKeys);

    deviceTable.setRowSorter(rowSorter);

    setDeviceSelectionEnabledStates();
    deviceTable.tableChanged(new TableModelEvent(deviceTableModel));
  }

  /**
   * Orders the model list by system name with the shared collator; the visible order still depends
   * on any sort keys set on the sorter.
   */
  private void sortDeviceList(List<DeviceEntry> deviceList) {

    Collections.sort(deviceList, new Comparator<DeviceEntry>() {

      @Override
      public int compare(DeviceEntry o1, DeviceEntry o2) {

        return PRIMARY_COLLATOR.compare(o1.deviceInfo.getSystemName(), o2.deviceInfo.getSystemName());
      }
    });
  }

  /**
   * Clicking the clear button will remove the default CLI monitoring settings, but requires the user to first set any
   * devices to specifically set their CLI monitoring settings if they were using the default.
   */
  public void clearDefaultCliMonitorSettings() {

    // Filled inside the progress-window runnable and read right after that call, when the message
    // is built.
    final List<DeviceEntry> defaultCliDevices = new ArrayList<DeviceEntry>();

    UiUtils.runWithProgressWindow(new Runnable() {

      @Override
      public void run() {

        // Walks the model list, so rows hidden by the filter are included, and monitor-only
        // devices are left out.
        for (DeviceEntry entry : deviceTableModel.devices) {
          DeviceSerial serial = entry.getSerial();
          if (connectionSettingsManager.isUsingDefaultCliConnectionSettings(serial)
              && !entry.getUpdatedSettings().isMonitorOnly()) {
            defaultCliDevices.add(entry);
          }
        }
      }
    }, parent, "Populating Device List...");

    String message = "The following devices are currently configured to use the default CLI connection settings. ";
    message = message
        + "Would you like to switch the default settings on these devices to be explicitly set, ";
    message = message
        + "and then clear the default CLI settings?\n";

    JTextArea messageTextArea = new JTextArea(message);
    // When no device uses the defaults, the prompt says so, and answering YES still clears the
    // default settings.
    if (defaultCliDevices.size() > 0) {
      for (DeviceEntry entry : defaultCliDevices) {
        messageTextArea.append("\n - " + entry.getSystemName() + " (" + entry.getIpAddress().format() + ")");
      }
    } else {
      messageTextArea
          .append("\nNo devices are currently set to use the default CLI (monitoring) connection settings.");
    }

    messageTextArea.setColumns(65);
    messageTextArea.setRows(20);
    messageTextArea.setEditable(false);
    messageTextArea.setOpaque(false);
    messageTextArea.setWrapStyleWord(true);
    messageTextArea.setLineWrap(true);

    int response = JOptionPane.showConfirmDialog(parent, new JScrollPane(messageTextArea), "Switch CLI Settings",
        JOptionPane.YES_NO_OPTION);
    // The default is read and copied onto the listed devices in one bulk call before it is
    // cleared, so those devices end up with the same settings they were using.
    if (response == JOptionPane.YES_OPTION) {
      UiUtils.runWithProgressWindow(new Runnable() {

        @Override
        public void run() {

          CliConnectionSettings settings = connectionSettingsManager.getDefaultCliConnectionSettings();
          Map<DeviceSerial, CliConnectionSettings> settingsMap = new HashMap<DeviceSerial, CliConnectionSettings>();
          for (DeviceEntry entry : defaultCliDevices) {
            if (!entry.getUpdatedSettings().isMonitorOnly()) {
              settingsMap.put(entry.getSerial(), settings);
            }
          }

          // One bulk call covers all listed devices; an empty map still leads straight to clearing
          // the default.
          connectionSettingsManager.setExplicitCliConnectionSettingsBulk(settingsMap);
          connectionSettingsManager.setDefaultCliConnectionSettings(null);
        }
      }, parent, "Clearing Default CLI Settings...");

      updateDefaultSettings();
    }
  }

  /**
   * Clicking the clear button will remove the default CLI configuring settings, but requires the user to first set any
   * devices to specifically set their CLI configuring settings if they were using the default. This works much the same
   * as {@link #clearDefaultCliMonitorSettings()}, but uses the {@link CurrentUserConnectionSettingsManager}.
   */
  public void clearDefaultCliConfigureSettings() {

    // Unlike the monitoring variant, devices are not filtered by monitor-only here.
    final List<DeviceEntry> defaultCliDevices = new ArrayList<DeviceEntry>();

    UiUtils.runWithProgressWindow(new Runnable() {

      @Override
      public void run() {

        for (DeviceEntry entry : deviceTableModel.devices) {
          DeviceSerial serial = entry.getSerial();
          if (currentUserConnectionSettingsManager.isUseDefaultCliConnectionSettings(serial)) {
            defaultCliDevices.add(entry);
          }
        }
      }
    }, parent, "Populating Device List...");

    String message = "The following devices are currently configured to use the default CLI (configuring) connection settings. ";
    message = message
        + "Would you like to switch the default settings on these devices to be explicitly set, ";
    message = message
        + "and then clear the default CLI (configuring) settings?\n";

    JTextArea messageTextArea = new JTextArea(message);
    if (defaultCliDevices.size() > 0) {
      for (DeviceEntry entry : defaultCliDevices) {
        messageTextArea.append("\n - " + entry.getSystemName() + " (" + entry.getIpAddress().format() + ")");
      }
    } else {
      messageTextArea
          .append("\nNo devices are currently set to use the default CLI (configuring) connection settings.");
    }

    messageTextArea.setColumns(65);
    messageTextArea.setRows(20);
    messageTextArea.setEditable(false);
    messageTextArea.setOpaque(false);
    messageTextArea.setWrapStyleWord(true);
    messageTextArea.setLineWrap(true);

    int response = JOptionPane.showConfirmDialog(parent, new JScrollPane(messageTextArea),
        "Switch CLI Configure Settings", JOptionPane.YES_NO_OPTION);
    if (response == JOptionPane.YES_OPTION) {
      UiUtils.runWithProgressWindow(new Runnable() {

        @Override
        public void run() {

          CliConnectionSettings settings = currentUserConnectionSettingsManager
              .getDefaultCliConnectionSettings();
          // Explicit settings are written one device at a time through the per-user manager rather
          // than in a bulk call.
          for (DeviceEntry entry : defaultCliDevices) {
            currentUserConnectionSettingsManager.setExplicitCliConnectionSettings(entry.getSerial(), settings);
          }

          // The default is cleared only after every listed device has its explicit copy.
          currentUserConnectionSettingsManager.setDefaultCliConnectionSettings(null);
        }
      }, parent, "Clear Default CLI Configure Settings...");
      updateDefaultSettings();
    }
  }

  /**
   * Reads whether each of the three defaults exists under a progress window, then posts the label
   * and Clear-button updates to the event thread.
   */
  private void updateDefaultSettings() {

    // Mutable holders let the anonymous Runnables pass results out through final references.
    final MutableBoolean hasDefaultSnmpSettings = new MutableBoolean();
    final MutableBoolean hasDefaultMonitorCliSettings = new MutableBoolean();
    final MutableBoolean hasDefaultConfigCliSettings = new MutableBoolean();

    UiUtils.runWithProgressWindow(new Runnable() {

      @Override
      public void run() {

        hasDefaultSnmpSettings.set(connectionSettingsManager.hasDefaultSnmpConnectionSettings());
        hasDefaultMonitorCliSettings.set(connectionSettingsManager.hasDefaultCliConnectionSettings());
        hasDefaultConfigCliSettings.set(currentUserConnectionSettingsManager.hasDefaultCliConnectionSettings());
      }
    }, parent, "Loading connection settings");

    // The Clear buttons are created in createContentPanel, so this posted update writes to them
    // after the call that scheduled it.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {

        String label = hasDefaultSnmpSettings.get() ? DEFAULT_SNMP_LABEL : DEFAULT_SNMP_LABEL + " - Not Set";
        defaultSnmpConnectionLabel.setText(label);

        label = hasDefaultConfigCliSettings.get() ? DEFAULT_CLI_CONF_LABEL : DEFAULT_CLI_CONF_LABEL + " - Not Set";
        defaultCliConfigConnectionLabel.setText(label);
        // A Clear button is enabled only when its default exists and the user has capability
        // access; the SNMP row has no Clear button.
        clearDefaultConfigCliButton
            .setEnabled(hasDefaultConfigCliSettings.get() && haveCapabilityAccess);

        label = hasDefaultMonitorCliSettings.get() ? DEFAULT_CLI_MON_LABEL : DEFAULT_CLI_MON_LABEL + " - Not Set";
        defaultCliMonitorConnectionLabel.setText(label);
        clearDefaultMonitorCliButton
            .setEnabled(hasDefaultMonitorCliSettings.get() && haveCapabilityAccess);
      }
    });
  }

  /**
   * Returning null gives StandardDialog no banner area.
   */
  @Override
  public JComponent createBannerPanel() {
    // no banner
    return null;
  }

  /**
   * Lays out the filter row, the table, the footer and the two lower panels; the Clear buttons are
   * created here, not in init.
   */
  @Override
  public JComponent createContentPanel() {

    JPanel contentPanel = new JPanel();

    clearDefaultMonitorCliButton = new JButton();
    clearDefaultMonitorCliButton.setAction(new ResetCliMonitorConnectionInfoButtonAction(this));
    // setText comes after setAction because setAction replaces the button text with the action's
    // name.
    clearDefaultMonitorCliButton.setText("Clear");

    clearDefaultConfigCliButton = new JButton();
    clearDefaultConfigCliButton.setAction(new ResetCliConfigureConnectionInfoButtonAction(this));
    clearDefaultConfigCliButton.setText("Clear");

    // "push" rows above and below center the three settings rows vertically, with 16-pixel gaps
    // between them.
    MigLayout layout = new MigLayout();
    layout.setRowConstraints("push[]16[]16[]push[align top]");
    defaultConnectionSettingsPanel.setLayout(layout);
    defaultConnectionSettingsPanel.add(editDefaultSnmpButton, "gapbefore 10, sizegroup button");
    defaultConnectionSettingsPanel.add(defaultSnmpConnectionLabel, "gapbefore 15, gapafter 10, sizegroup label, wrap");
    defaultConnectionSettingsPanel.add(editDefaultCliMonitorButton, "gapbefore 10, sizegroup button");
    defaultConnectionSettingsPanel.add(defaultCliMonitorConnectionLabel, "gapbefore 15, sizegroup label");
    defaultConnectionSettingsPanel.add(clearDefaultMonitorCliButton, "gapbefore 10, gapafter 10, sizegroup button, wrap");
    defaultConnectionSettingsPanel.add(editDefaultCliConfigureButton, "gapbefore 10, sizegroup button");
    defaultConnectionSettingsPanel.add(defaultCliConfigConnectionLabel, "gapbefore 15, sizegroup label");
    defaultConnectionSettingsPanel.add(clearDefaultConfigCliButton, "gapbefore 10, gapafter 10, sizegroup button");

    // "wrap 2" pairs each button with its label or combo on one line of a two-column grid.
    layout = new MigLayout("wrap 2");
    deviceConfigPanel.setLayout(layout);
    deviceConfigPanel.add(configureSelectedDevicesButton, "gapbefore 10, sizegroup button");
    deviceConfigPanel.add(configureSelectedDevicesLabel, "gapbefore 15, sizegroup label, grow");
    deviceConfigPanel.add(removeSelectedDevicesButton, "gapbefore 10, sizegroup button");
    deviceConfigPanel.add(removeSelectedDevicesLabel, "gapbefore 15, sizegroup label, grow");
    deviceConfigPanel.add(addToGroupButton, "gapbefore 10, sizegroup button");
    deviceConfigPanel.add(addToGroupCombo, "gapbefore 10, sizegroup label, grow");
    deviceConfigPanel.add(removeFromGroupButton, "gapbefore 10, sizegroup button");
    deviceConfigPanel.add(removeFromGroupLabel, "gapbefore 15, sizegroup label, grow");
    deviceConfigPanel.add(editGroupsButton, "gapbefore 10, sizegroup button");
    deviceConfigPanel.add(editGroupsLabel, "gapbefore 15, sizegroup label, grow");

    // The table scroll pane spans all columns and takes the spare space, while both lower panels
    // share the "panel" size group so they get equal sizes.
    contentPanel.setLayout(new MigLayout(""));
    contentPanel.add(filterLabel, "split 2, gapafter 10, gapbefore 20, gaptop 10");
    contentPanel.add(filterTextbox, "width 300, span 2, grow, gaptop 10");
    contentPanel.add(filterButton, "split 2, gapbefore 10, gapafter 5, gaptop 10");
    contentPanel.add(clearFilterButton, "gaptop 10, wrap");

    contentPanel.add(deviceTableScroll, "gaptop 10, grow, push, span, wrap");

    JPanel textPanel = new JPanel(new BorderLayout());
    textPanel.add(new JLabel("* LAN polling occurs every 15 minutes"), BorderLayout.WEST);
    textPanel.add(numberOfDevicesLabel, BorderLayout.EAST);
    contentPanel.add(textPanel, "gaptop 4, gapbottom 10, growx, span");
    contentPanel.add(deviceConfigPanel, "growx, pushx, sizegroup panel, height pref");
    contentPanel.add(defaultConnectionSettingsPanel, "growx, pushx, span, sizegroup panel");
    updateDefaultSettings();

    return contentPanel;
  }

  /**
   * Sets column widths and the special renderers and editors for the interval and feature columns.
   */
  private void buildDeviceTable() {

    // Column reordering is disabled, which keeps view column indexes equal to model indexes;
    // showPopup passes a view column straight to ColumnTitle.getEnum and setValueAt.
    deviceTable.getTableHeader().setReorderingAllowed(false);
    deviceTable.setShowGrid(false);

    if (deviceTable.getRowHeight() > 0) {
      // Grows the row height by a quarter with integer division: 16 becomes 20, 18 becomes 22.
      int newRowHeight = deviceTable.getRowHeight() + deviceTable.getRowHeight() / 4;
      deviceTable.setRowHeight(newRowHeight);
    }

    TableColumnModel columnModel = deviceTable.getColumnModel();
    columnModel.setColumnMargin(4);

    columnModel.getColumn(ColumnTitle.SELECT.getIndex()).setPreferredWidth(50);
    columnModel.getColumn(ColumnTitle.SELECT.getIndex()).setMinWidth(45);

    columnModel.getColumn(ColumnTitle.DEVICE_NAME.getIndex()).setPreferredWidth(200);
    columnModel.getColumn(ColumnTitle.DEVICE_NAME.getIndex()).setMinWidth(100);

    columnModel.getColumn(ColumnTitle.DEVICE_IP.getIndex()).setPreferredWidth(100);
    columnModel.getColumn(ColumnTitle.DEVICE_IP.getIndex()).setMinWidth(70);

    columnModel.getColumn(ColumnTitle.VENDOR.getIndex()).setPreferredWidth(80);
    columnModel.getColumn(ColumnTitle.VENDOR.getIndex()).setMinWidth(50);

    columnModel.getColumn(ColumnTitle.MODEL.getIndex()).setPreferredWidth(150);
    columnModel.getColumn(ColumnTitle.MODEL.getIndex()).setMinWidth(50);

    columnModel.getColumn(ColumnTitle.GROUP.getIndex()).setPreferredWidth(100);
    columnModel.getColumn(ColumnTitle.GROUP.getIndex()).setMinWidth(50);

    columnModel.getColumn(ColumnTitle.POLLING.getIndex()).setPreferredWidth(50);
    columnModel.getColumn(ColumnTitle.POLLING.getIndex()).setMinWidth(35);

    columnModel.getColumn(ColumnTitle.QOS.getIndex()).setPreferredWidth(50);
    columnModel.getColumn(ColumnTitle.QOS.getIndex()).setMinWidth(40);

    columnModel.getColumn(ColumnTitle.FLOW.getIndex()).setPreferredWidth(50);
    columnModel.getColumn(ColumnTitle.FLOW.getIndex()).setMinWidth(40);

    columnModel.getColumn(ColumnTitle.IPSLA.getIndex()).setPreferredWidth(55);
    columnModel.getColumn(ColumnTitle.IPSLA.getIndex()).setMinWidth(45);

    columnModel.getColumn(ColumnTitle.ROUTING.getIndex()).setPreferredWidth(55);
    columnModel.getColumn(ColumnTitle.ROUTING.getIndex()).setMinWidth(45);

    columnModel.getColumn(ColumnTitle.LAN.getIndex()).setPreferredWidth(50);
    columnModel.getColumn(ColumnTitle.LAN.getIndex()).setMinWidth(40);

    columnModel.getColumn(ColumnTitle.INTERVAL.getIndex()).setPreferredWidth(90);
    columnModel.getColumn(ColumnTitle.INTERVAL.getIndex()).setMinWidth(70);

    columnModel.getColumn(ColumnTitle.STATUS.getIndex()).setPreferredWidth(100);
    columnModel.getColumn(ColumnTitle.STATUS.getIndex()).setMinWidth(50);

    // for the combo boxes
    for (int i = 0; i < deviceTable.getColumnCount(); i++) {
      // Columns are matched by title here, so a renamed ColumnTitle still gets its renderer as
      // long as model and enum agree.
      if (ColumnTitle.INTERVAL.getName().equals(deviceTable.getColumnName(i))) {
        List<Long> intervals = new ArrayList<Long>(PollingInterval.getMillisList());
        // The renderer and the editor combo each start from their own copy of the polling
        // intervals.
        deviceTable.getColumnModel().getColumn(i).setCellRenderer(new ComboBoxRenderer(intervals));
        JComboBox combo = new JComboBox(intervals.toArray());
        combo.setRenderer(timeRenderer);
        deviceTable.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(combo));
      }

      if (ColumnTitle.QOS.getName().equals(deviceTable.getColumnName(i))) {
        // Each feature column renderer shows a disabled, centered "N/A" when the feature is
        // unlicensed or unsupported for the row, and otherwise delegates to the table's Boolean
        // renderer.
        deviceTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
              boolean hasFocus, int row, int column) {

            // The renderer gets a view row, so it is converted before looking up the entry;
            // without this a sorted or filtered table would show N/A on the wrong rows.
            int modelIndex = rowSorter.convertRowIndexToModel(row);
            DeviceEntry device = deviceTableModel.getRow(modelIndex);

            // Example: QoS licensed, but the row is a live sensor, so supportsQoS is false and the
            // cell shows N/A even though the model still returns a Boolean.
            if (!qosLicenseEnabled || device == null || !device.supportsQoS()) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                  row, column);
              label.setText("N/A");
              label.setEnabled(false);
              label.setHorizontalAlignment(JLabel.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
          }
        });
      }

      if (ColumnTitle.FLOW.getName().equals(deviceTable.getColumnName(i))) {
        deviceTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
              boolean hasFocus, int row, int column) {

            int modelIndex = rowSorter.convertRowIndexToModel(row);
            DeviceEntry device = deviceTableModel.getRow(modelIndex);

            // The flow column checks isNetFlowEnabled, which returns whether a NetFlow polling
            // type is set, not the polling flag.
            if (!netFlowLicenseEnabled || device == null || !device.isNetFlowEnabled()) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                  row, column);
              label.setText("N/A");
              label.setEnabled(false);
              label.setHorizontalAlignment(JLabel.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
          }
        });
      }

      if (ColumnTitle.IPSLA.getName().equals(deviceTable.getColumnName(i))) {
        deviceTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
              boolean hasFocus, int row, int column) {

            int modelIndex = rowSorter.convertRowIndexToModel(row);
            DeviceEntry device = deviceTableModel.getRow(modelIndex);

            // Same rule for IP SLA: N/A when unlicensed, when the row is null or when the device
            // is a live sensor or virtual.
            if (!ipslaLicenseEnabled || device == null || !device.supportsIpSla()) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                  row, column);
              label.setText("N/A");
              label.setEnabled(false);
              label.setHorizontalAlignment(JLabel.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
          }
        });
      }

      if (ColumnTitle.ROUTING.getName().equals(deviceTable.getColumnName(i))) {
        deviceTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
              boolean hasFocus, int row, int column) {

            int modelIndex = rowSorter.convertRowIndexToModel(row);
            DeviceEntry device = deviceTableModel.getRow(modelIndex);

            // Routing follows the same rule and edits the adjacency polling flag through the
            // model.
            if (!routingLicenseEnabled || device == null || !device.supportsRouting()) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                  row, column);
              label.setText("N/A");
              label.setEnabled(false);
              label.setHorizontalAlignment(JLabel.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
          }
        });
      }

      if (ColumnTitle.LAN.getName().equals(deviceTable.getColumnName(i))) {
        deviceTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
              boolean hasFocus, int row, int column) {

            int modelIndex = rowSorter.convertRowIndexToModel(row);
            DeviceEntry device = deviceTableModel.getRow(modelIndex);

            // LAN follows the same rule; its title carries the asterisk explained by the footer
            // note.
            if (!lanLicenseEnabled || device == null || !device.supportsLAN()) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                  row, column);
              label.setText("N/A");
              label.setEnabled(false);
              label.setHorizontalAlignment(JLabel.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
          }
        });
      }
    }
  }

  /**
   * True as soon as any entry differs from its stored settings; all rows count, including ones
   * hidden by the filter.
   */
  private boolean deviceTableUpdated() {

    boolean hasChanged = false;
    for (DeviceEntry entry : this.deviceTableModel.devices) {
      if (entry.deviceUpdated()) {
        hasChanged = true;
        break;
      }
    }

    return hasChanged;
  }

  /**
   * Sends the pending edits of all changed entries in one bulk call; the rows keep showing the
   * edited values as pending until the entries get new stored settings from a
   * DEVICE_SETTINGS_CHANGED event.
   */
  private void updateDevices() {

    LOGGER.debug("========================================");
    LOGGER.debug("setting device settings");
    // Only entries whose deviceUpdated is true go into the map, keyed by serial, with the stored
    // settings plus the changes applied.
    Map<DeviceSerial, DeviceSettings> settingsMap = new HashMap<DeviceSerial, DeviceSettings>();
    for (DeviceEntry entry : this.deviceTableModel.devices) {
      if (entry.deviceUpdated()) {
        settingsMap.put(entry.getSerial(), entry.getUpdatedSettings());
      }
    }
    // An immutable copy is handed to the progress-window runnable, so later changes to the local
    // map cannot reach the bulk call.
    final ImmutableMap<DeviceSerial, DeviceSettings> immutableSettingsMap = CollectionUtils
        .toImmutableMap(settingsMap);

    UiUtils.runWithProgressWindow(new Runnable() {

      @Override
      public void run() {

        // Reaches the config manager through clientServices rather than the configManager field.
        clientServices.getSdfConfigManager().setDeviceSettingsBulk(immutableSettingsMap);
      }
    }, parent, "Saving device settings");

    LOGGER.debug("================================================================================");
  }

  @Override
  public ButtonPanel createButtonPanel() {

    ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    // Apply writes only when something changed and then disables itself; the next cell edit
    // enables it again through enableApplyButton.
    panel.add(new JButton(this.applyAction = new ActionBean()
        .setName("Apply")
        .setActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent event) {

            if (deviceTableUpdated()) {
              updateDevices();
            }

            applyAction.setEnabled(false);
          }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);
    // Apply starts disabled, since no edits exist yet.
    this.applyAction.setEnabled(false);

    Action cancelAction;
    panel.add(new JButton(cancelAction = new ActionBean()
        .setName("Close")
        .setActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {

            // The discard prompt appears only when edits are pending and the user has capability
            // access; otherwise the dialog closes straight away.
            if (deviceTableUpdated() && haveCapabilityAccess) {
              if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(parent,
                  "Updated device settings will be lost. "
                      + "\nAre you sure you want to close the dialog?",
                  "Close Device Manager Dialog?", JOptionPane.YES_NO_OPTION)) {
                setVisible(false);
                dispose();
              }
            } else {
              setVisible(false);
              dispose();
            }
          }
        })), ButtonPanel.CANCEL_BUTTON);

    // The close logic is also registered as StandardDialog's default cancel action.
    setDefaultCancelAction(cancelAction);

    return panel;
  }

  /**
   * Apply is enabled only when asked to and the user has capability access.
   */
  private void enableApplyButton(boolean enable) {

    this.applyAction.setEnabled(enable && haveCapabilityAccess);
  }

  /**
   * Group edits trigger both a combo refresh and a full table reload so the Group column and the
   * add/remove-group buttons catch up.
   */
  @Override
  public void update(ModelEvent event) {

    if (event instanceof EditGroupsEvent) {
      refreshGroupCombo();
      reloadDeviceTable();
    }
  }

  /**
   * Rebuilds the combo and table when the event carries any of GROUP_CHANGE_UPDATE_TYPES.
   */
  @Override
  public void groupSettingsChanged(GroupsChangedEvent event) {

    if (event.containsUpdateTypes(GROUP_CHANGE_UPDATE_TYPES)) {
      refreshGroupCombo();
      reloadDeviceTable();
    }
  }

  /**
   * Group status changes do not affect any column, so nothing is done.
   */
  @Override
  public void groupStatusChanged(GroupStatusChangedEvent event) {
  }

  /**
   * One row of the table: the stored DeviceSettings plus editable copies of the polling fields.
   * Support flags come from the settings, and group and selected state are kept only here.
   * deviceUpdated compares the copies to the stored settings, and getUpdatedSettings applies them.
   */
  private class DeviceEntry {

    private final DeviceInfo deviceInfo;
    private final IpAddressWrapper ipAddress;
    private DeviceSettings deviceSettings;
    private boolean pollEnabled;
    private long interval;
    private boolean pollQoS;
    private boolean pollNetFlow;
    private boolean pollIpSla;
    private boolean pollAdjacency;
    private boolean pollLan;
    /**
     * Every feature starts supported; the constructor turns off QoS, IP SLA, routing and LAN for
     * live sensors and virtual devices, and sets NetFlow support from the polling type.
     */
    private boolean supportsQoS = true;
    private boolean supportsNetFlow = true;
    private boolean supportsIpSla = true;
    private boolean supportsRouting = true;
    private boolean supportsLan = true;
    private boolean isVtap;
    private Ipv4Address probeAddress;
    private Group2 group;
    /**
     * Checkbox state for the Select column only; it is not part of deviceUpdated and is never sent
     * anywhere.
     */
    private boolean selected;

    /**
     * Both arguments must be non-null; otherwise an IllegalArgumentException is thrown before any
     * field is read.
     */
    public DeviceEntry(DeviceInfo deviceInfo, DeviceSettings settings) {

      if (deviceInfo == null) {
        throw new IllegalArgumentException("deviceInfo is null");
      }

      if (settings == null) {
        throw new IllegalArgumentException("settings is null");
      }

      this.deviceInfo = deviceInfo;
      this.deviceSettings = settings;

      this.pollEnabled = settings.isEnablePoll();
      this.interval = settings.getPollInterval();
      this.pollQoS = settings.isEnableQosPoll();
      this.pollNetFlow = settings.isEnableNetflowPoll();
      this.pollIpSla = settings.isEnableIpslaPoll();
      this.pollAdjacency = settings.isEnableAdjacencyPoll();
      this.pollLan = settings.isEnableLanPoll();
      this.probeAddress = settings.getProbeAddress();
      this.isVtap = settings.isVirtualDevice();
      // NetFlow support depends only on whether a polling type is set, so a live sensor can still
      // offer flow polling.
      this.supportsNetFlow = settings.isNetflowPollingTypeSet();
      this.ipAddress = new IpAddressWrapper(deviceInfo.getAddress());
      this.selected = false;

      // These four support flags are set only here; setDeviceSettings does not recompute them,
      // while it does recompute supportsNetFlow.
      if (settings.isLiveSensor() || isVtap) {
        supportsQoS = false;
        supportsIpSla = false;
        supportsRouting = false;
        supportsLan = false;
      }

      // The group is fixed at construction; later membership changes show only after entries are
      // rebuilt by reloadDeviceTable.
      this.group = getDeviceGroup(deviceInfo.getSerial());
    }

    private Group2 getDeviceGroup(DeviceSerial serial) {

      return groupService.getGroupWithMember(serial);
    }

    public DeviceSerial getSerial() {

      return this.deviceInfo.getSerial();
    }

    public String getSystemName() {

      return this.deviceInfo.getSystemName();
    }

    public String getHostName() {

      return this.deviceInfo.getHostName();
    }

    public boolean isPollEnabled() {

      return this.pollEnabled;
    }

    public void setPollEnabled(boolean pollEnabled) {

      this.pollEnabled = pollEnabled;
    }

    public long getPollInterval() {

      return this.interval;
    }

    public void setPollInterval(long interval) {

      this.interval = interval;
    }

    public Ipv4Address getProbeAddress() {

      return this.probeAddress;
    }

    /**
     * Despite the name this returns the NetFlow support flag; the polling flag itself is returned
     * by isPollNetFlow.
     */
    public Boolean isNetFlowEnabled() {

      return this.supportsNetFlow;
    }

    /**
     * True only when the flow flag was edited, the stored polling type is COLLECTOR and the device
     * is not monitor-only.
     */
    public boolean hasFlowSettingsChanged() {

      return this.pollNetFlow != this.deviceSettings.isEnableNetflowPoll()
          && this.deviceSettings.getNetflowPollingType() == NetflowPollingType.COLLECTOR
          && !this.deviceSettings.isMonitorOnly();
    }

    public Boolean supportsQoS() {

      return this.supportsQoS;
    }

    public Boolean supportsIpSla() {

      return this.supportsIpSla;
    }

    public Boolean supportsRouting() {

      return supportsRouting;
    }

    public Boolean supportsLAN() {

      return supportsLan;
    }

    public boolean isPollQoS() {

      return this.pollQoS;
    }

    public void setPollQoS(boolean pollQoS) {

      this.pollQoS = pollQoS;
    }

    public Boolean isPollNetFlow() {

      return this.pollNetFlow;
    }

    public void setPollNetFlow(boolean pollNetFlow) {

      this.pollNetFlow = pollNetFlow;
    }

    public Boolean isPollIpSla() {

      return this.pollIpSla;
    }

    public void setPollIpSla(boolean pollIpSla) {

      this.pollIpSla = pollIpSla;
    }

    public Boolean isPollAdjacency() {

      return this.pollAdjacency;
    }

    public void setPollAdjacency(boolean pollAdjacency) {

      this.pollAdjacency = pollAdjacency;
    }

    public Boolean isPollLan() {

      return this.pollLan;
    }

    public void setPollLan(boolean pollLan) {

      this.pollLan = pollLan;
    }

    public IpAddress getIpAddress() {

      return this.deviceInfo.getAddress();
    }

    public String getVendor() {

      return this.deviceInfo.getVendorProduct().getVendor().getVendorName();
    }

    public String getModel() {

      return this.deviceInfo.getVendorProduct().getModel();
    }

    /**
     * Resolves the node name on each call by scanning all node infos; getValueAt calls this for
     * every Node cell it reads, and the result is "" when no node matches.
     */
    public String getNode() {

      NodeId nodeId = configManager.getNodeIdForDevice(deviceInfo.getSerial());
      for (NodeInfo nodeInfo : clientServices.getNodeManager().getNodeInfos()) {
        if (nodeInfo.getNodeId().equals(nodeId)) {
          return nodeInfo.getName();
        }
      }

      return "";
    }

    public String getDeviceType() {

      return this.deviceInfo.getVendorProduct().getDeviceType().getDisplayName();
    }

    /**
     * An empty string for devices outside any group, which is what the Group column and filter
     * see.
     */
    public String getDeviceGroup() {

      return group != null ? group.getName() : "";
    }

    /**
     * Monitor-only devices show as "Not Configured", all others as "Configured".
     */
    public String getState() {

      return deviceSettings.isMonitorOnly() ? "Not Configured" : "Configured";
    }

    public void setSelected(boolean selected) {

      this.selected = selected;
    }

    /**
     * Nine fields are compared against the stored settings; the support flags and selected are not
     * part of the check.
     */
    public boolean deviceUpdated() {

      return interval != deviceSettings.getPollInterval()
          || pollEnabled != deviceSettings.isEnablePoll()
          || pollQoS != deviceSettings.isEnableQosPoll()
          || pollNetFlow != deviceSettings.isEnableNetflowPoll()
          || pollIpSla != deviceSettings.isEnableIpslaPoll()
          || pollAdjacency != deviceSettings.isEnableAdjacencyPoll()
          || isVtap != deviceSettings.isVirtualDevice()
          || !Objects.equals(probeAddress, deviceSettings.getProbeAddress())
          || pollLan != deviceSettings.isEnableLanPoll();
    }

    /**
     * Replaces the stored settings and resets every editable field from them, so any unapplied
     * edits on this row are discarded.
     */
    public void setDeviceSettings(DeviceSettings deviceSettings) {

      if (deviceSettings == null) {
        throw new IllegalArgumentException("deviceSettings is null");
      }

      this.deviceSettings = deviceSettings;

      this.interval = deviceSettings.getPollInterval();
      this.pollEnabled = deviceSettings.isEnablePoll();
      this.pollQoS = deviceSettings.isEnableQosPoll();
      this.pollNetFlow = deviceSettings.isEnableNetflowPoll();
      this.pollIpSla = deviceSettings.isEnableIpslaPoll();
      this.pollAdjacency = deviceSettings.isEnableAdjacencyPoll();
      this.supportsNetFlow = deviceSettings.isNetflowPollingTypeSet();
      this.pollLan = deviceSettings.isEnableLanPoll();
      this.isVtap = deviceSettings.isVirtualDevice();
      this.probeAddress = deviceSettings.getProbeAddress();
    }

    /**
     * Starts from the stored settings and calls a setter only for each field that differs, always
     * using the returned value. Example: with only the interval changed, the result comes from one
     * setPollInterval call and the other fields are as stored.
     */
    public DeviceSettings getUpdatedSettings() {

      DeviceSettings newSettings = this.deviceSettings;
      if (interval != deviceSettings.getPollInterval()) {
        newSettings = newSettings.setPollInterval(interval);
      }
      if (pollEnabled != deviceSettings.isEnablePoll()) {
        newSettings = newSettings.setEnablePoll(pollEnabled);
      }
      if (pollQoS != deviceSettings.isEnableQosPoll()) {
        newSettings = newSettings.setEnableQosPoll(pollQoS);
      }
      if (pollNetFlow != deviceSettings.isEnableNetflowPoll()) {
        newSettings = newSettings.setEnableNetflowPoll(pollNetFlow);
      }
      if (pollIpSla != deviceSettings.isEnableIpslaPoll()) {
        newSettings = newSettings.setEnableIpslaPoll(pollIpSla);
      }
      if (pollAdjacency != deviceSettings.isEnableAdjacencyPoll()) {
        // The routing column edits pollAdjacency, which is written with setEnableRoutePolling.
        newSettings = newSettings.setEnableRoutePolling(pollAdjacency);
      }
      if (pollLan != deviceSettings.isEnableLanPoll()) {
        newSettings = newSettings.setEnableLanPoll(pollLan);
      }
      if (isVtap != deviceSettings.isVirtualDevice()) {
        newSettings = newSettings.setIsVirtualDevice(isVtap);
      }
      if (!Objects.equals(probeAddress, deviceSettings.getProbeAddress())) {
        newSettings = newSettings.setProbeAddress(probeAddress);
      }

      return newSettings;
    }
  }

  /**
   * Feature columns offer Select all or none only when their license is on; any other column
   * reaching this test gets the entries.
   */
  private boolean shouldEnableSelectAllNonePopup(ColumnTitle columnTitle) {

    switch (columnTitle) {
      case QOS:
        return qosLicenseEnabled;
      case FLOW:
        return netFlowLicenseEnabled;
      case ROUTING:
        return routingLicenseEnabled;
      case IPSLA:
        return ipslaLicenseEnabled;
      case LAN:
        return lanLicenseEnabled;
      default:
        return true;
    }
  }

  /**
   * Builds a per-column popup on the platform popup trigger: interval presets for the Interval
   * column, Select all or none for checkbox-like columns, with extra highlighted-row entries in
   * the developer edition.
   */
  private void showPopup(MouseEvent me) {

    if (me.isPopupTrigger()) {

      // A view index, used unchanged as a model index because column reordering is disabled in
      // buildDeviceTable.
      int col = deviceTable.columnAtPoint(me.getPoint());
      deviceTable.rowAtPoint(me.getPoint());
      String columnName = deviceTable.getColumnName(col);
      final ColumnTitle column = ColumnTitle.getEnum(col);

      JPopupMenu popup = new JPopupMenu();

      // The text columns get no popup at all.
      if (column.equals(ColumnTitle.MODEL) || column.equals(ColumnTitle.STATUS)
          || column.equals(ColumnTitle.GROUP) || column.equals(ColumnTitle.VENDOR)
          || column.equals(ColumnTitle.NODE)) {
        // no popup for these columns
        return;
      }

      // One "Set all to" entry per value in PollingInterval.getMillisList, labelled with the
      // formatted interval.
      if (columnName.equals(ColumnTitle.INTERVAL.getName())) {

        TimeIntervalFormat timeFormat = new TimeIntervalFormat();

        for (Long intervalMillis : (List<Long>) (List) PollingInterval.getMillisList()) {
          final long interval = intervalMillis;
          // The captured interval is final per entry, so each menu item keeps its own value.
          popup.add(new AbstractAction("Set all to " + timeFormat.format(Long.valueOf(interval))) {

            @Override
            public void actionPerformed(ActionEvent e) {

              // getRowCount here is the table's view row count, so only visible rows change; each
              // write goes through the model's setValueAt, which checks capability per row.
              for (int i = 0; i < deviceTable.getRowCount(); i++) {
                deviceTable.setValueAt(interval, i, col);
              }
            }
          });
        }
        // The developer edition adds entries that apply an interval only to the rows highlighted
        // in the table.
        if (isDevEnabled) {
          popup.addSeparator();
          for (Long intervalMillis : (List<Long>) (List) PollingInterval.getMillisList()) {
            final long interval = intervalMillis;
            popup.add(new AbstractAction("Set highlighted to " + timeFormat.format(Long.valueOf(interval))) {

              @Override
              public void actionPerformed(ActionEvent e) {

                int[] highlightedRows = deviceTable.getSelectedRows();
                for (int highlightedRow : highlightedRows) {
                  deviceTable.setValueAt(interval, highlightedRow, col);
                }
              }
            });
          }
        }

      } else if (shouldEnableSelectAllNonePopup(column)) {
        // Select all or none writes the same Boolean to every visible row of the clicked column,
        // which for feature columns also goes through the model's cascade to the Poll column.
        popup.add(new AbstractAction("Select all") {

          @Override
          public void actionPerformed(ActionEvent ae) {

            int columnToSelect = col;
            // Device Name and IP Address are not Boolean columns, so clicking them redirects the
            // action to the Select column.
            if (ColumnTitle.DEVICE_NAME.equals(column) || ColumnTitle.DEVICE_IP.equals(column)) {
              columnToSelect = ColumnTitle.SELECT.getIndex();
            }

            // Writes go through the table, so view rows are converted and rows hidden by the
            // filter keep their values.
            for (int i = 0; i < deviceTable.getRowCount(); i++) {
              deviceTable.setValueAt((Boolean) true, i, columnToSelect);
            }

            setDeviceSelectionEnabledStates();
          }
        });

        popup.add(new AbstractAction("Select none") {

          @Override
          public void actionPerformed(ActionEvent ae) {

            int columnToSelect = col;
            if (ColumnTitle.DEVICE_NAME.equals(column) || ColumnTitle.DEVICE_IP.equals(column)) {
              columnToSelect = ColumnTitle.SELECT.getIndex();
            }

            for (int i = 0; i < deviceTable.getRowCount(); i++) {
              deviceTable.setValueAt((Boolean) false, i, columnToSelect);
            }

            setDeviceSelectionEnabledStates();
          }
        });

        // The highlighted-row variants act on the table's own row highlighting, not on the Select
        // checkboxes.
        if (isDevEnabled) {
          popup.addSeparator();
          popup.add(new AbstractAction("Select highlighted") {

            @Override
            public void actionPerformed(ActionEvent ae) {

              int columnToSelect = col;
              if (ColumnTitle.DEVICE_NAME.equals(column) || ColumnTitle.DEVICE_IP.equals(column)) {
                columnToSelect = ColumnTitle.SELECT.getIndex();
              }

              int[] highlightedRows = deviceTable.getSelectedRows();
              for (int highlightedRow : highlightedRows) {
                deviceTable.setValueAt((Boolean) true, highlightedRow, columnToSelect);
              }
              setDeviceSelectionEnabledStates();
            }
          });

          popup.add(new AbstractAction("Deselect highlighted") {

            @Override
            public void actionPerformed(ActionEvent ae) {

              int columnToSelect = col;
              if (ColumnTitle.DEVICE_NAME.equals(column) || ColumnTitle.DEVICE_IP.equals(column)) {
                columnToSelect = ColumnTitle.SELECT.getIndex();
              }

              int[] highlightedRows = deviceTable.getSelectedRows();
              for (int highlightedRow : highlightedRows) {
                deviceTable.setValueAt((Boolean) false, highlightedRow, columnToSelect);
              }
              setDeviceSelectionEnabledStates();
            }
          });
        }
      }
      popup.show(me.getComponent(), me.getX(), me.getY());
    }
  }

  /**
   * One shared combo paints every interval cell; it grows its item list with any Long value it has
   * not seen, so an interval outside the presets still shows as the selected item.
   */
  private class ComboBoxRenderer extends JComboBox implements TableCellRenderer {

    private List<Long> intervals = new ArrayList<Long>();

    public ComboBoxRenderer(List<Long> intervals) {

      super(intervals.toArray());
      this.intervals.addAll(intervals);
      setRenderer(timeRenderer);
    }

    /**
     * Example: items [60000, 300000] and a cell value of 120000; the value is appended and sorted
     * to [60000, 120000, 300000], and the model is rebuilt before selection.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {

      // add the current value
      if (!this.intervals.contains(value) && value instanceof Long) {
        this.intervals.add((Long) value);
        Collections.sort(intervals);
        removeAllItems();
        setModel(new DefaultComboBoxModel(intervals.toArray()));
      }

      // Selects the cell's value and returns this same combo for every cell; non-Long values are
      // selected without being added.
      setSelectedItem(value);
      return this;
    }
  }

  /**
   * Formats Long values with TimeIntervalFormat and leaves other values with the default text.
   */
  private final static class TimeRenderer extends DefaultListCellRenderer {

    private TimeIntervalFormat timeFormat = new TimeIntervalFormat();

    @SuppressWarnings("rawtypes")
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
        boolean cellHasFocus) {

      // let super class do most of the work
      Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);

      // show the interval value as formatted time
      if (c instanceof JLabel && value instanceof Long) {
        JLabel label = (JLabel) c;
        // c is this renderer, so setting this renderer's colors below also colors the returned
        // label.
        label.setText(timeFormat.format(value));

        if (selected) {
          setForeground(list.getSelectionForeground());
          setBackground(list.getSelectionBackground());
        } else {
          setForeground(list.getForeground());
          setBackground(list.getBackground());
        }
      }
      return c;
    }
  }

  /**
   * Handles device additions and settings changes; other event types fall through the switch and
   * do nothing, and removals are handled by MonitorModelListener.
   */
  private class ConfigManagerListener extends SdfConfigAdapter {

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {

      // The serial is read for every event type, before the switch.
      DeviceSerial serial = event.getDeviceInfo().getSerial();
      switch (event.getType()) {
        // New devices are appended at the end of the model instead of being placed in name order;
        // they move only if the user sorts or the table is reloaded.
        case DEVICE_ADDED:
          deviceTableModel.addDevice(new DeviceEntry(event.getDeviceInfo(), event.getDeviceSettings()));
          updateNumberOfDevicesLabel();
          break;
        // Replaces the row's stored settings, which also discards any unapplied edits on that row.
        case DEVICE_SETTINGS_CHANGED:
          deviceTableModel.setDeviceSettings(serial, event.getDeviceSettings());
          break;
      }
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {

      // The bulk variant handles the same two types through the model's bulk methods.
      switch (event.getType()) {
        case DEVICE_SETTINGS_CHANGED:
          deviceTableModel.setDeviceSettingsBulk(event.getDeviceSettingsMap());
          break;
        case DEVICE_ADDED:
          // Each single event inside the bulk event becomes one new entry.
          List<DeviceEntry> devices = event.getSingleDeviceConfigEvents().stream().map(deviceConfigEvent -> new DeviceEntry(deviceConfigEvent.getDeviceInfo(), deviceConfigEvent.getDeviceSettings())).collect(Collectors.toList());

          deviceTableModel.addDevices(devices);
          updateNumberOfDevicesLabel();
          break;
      }
    }
  }

  /**
   * Removes the reported device's row and drains it from removedDevices, which is what ends the
   * delete worker's wait.
   */
  private class MonitorModelListener extends MonitorModelAdapter {

    @Override
    public void routerRemoved(DeviceSerial serial) {

      deviceTableModel.removeDevice(serial);
      // Removing a serial that was not part of a delete run has no effect on the set.
      removedDevices.remove(serial);
      updateNumberOfDevicesLabel();
    }
  }

  /**
   * Table model over DeviceEntry rows with fifteen columns; reads map to entry getters, and writes
   * go through capability checks and the Poll cascade.
   */
  private class DeviceTableModel extends AbstractTableModel {

    /**
     * The order here must match the ColumnTitle indexes, because getColumnName uses this array
     * while getValueAt and isCellEditable use ColumnTitle.getEnum.
     */
    private ColumnTitle[] columnNames = {ColumnTitle.SELECT, ColumnTitle.DEVICE_NAME, ColumnTitle.DEVICE_IP,
      ColumnTitle.VENDOR, ColumnTitle.MODEL, ColumnTitle.NODE, ColumnTitle.GROUP, ColumnTitle.POLLING, ColumnTitle.QOS,
      ColumnTitle.FLOW, ColumnTitle.IPSLA, ColumnTitle.ROUTING, ColumnTitle.LAN, ColumnTitle.INTERVAL, ColumnTitle.STATUS
    };

    /**
     * The list passed in is kept by reference; reloadDeviceTable clears and refills it in place.
     */
    private List<DeviceEntry> devices;

    public DeviceTableModel(List<DeviceEntry> devices) {

      this.devices = devices;
    }

    /**
     * Example: with 5 rows the entry goes to index 5 and one insert event for 5..5 is fired.
     */
    public void addDevice(DeviceEntry device) {

      ValidationUtils.checkNull(device);

      int index = devices.size();
      devices.add(device);
      fireTableRowsInserted(index, index);
    }

    /**
     * The parameter shadows the field, so this.devices is the model's list. Example: 5 rows plus 3
     * new entries fire one insert event for 5..7; an empty collection fires nothing.
     */
    public void addDevices(Collection<DeviceEntry> devices) {

      ValidationUtils.checkNull(devices);

      int startIndex = this.devices.size();
      for (DeviceEntry device : devices) {
        this.devices.add(device);
      }

      if (!devices.isEmpty()) {
        fireTableRowsInserted(startIndex, this.devices.size() - 1);
      }
    }

    public void removeDevice(DeviceSerial serial) {

      ValidationUtils.checkNull(serial);

      removeDevices(Arrays.asList(serial));
    }

    /**
     * Serials absent from the table are ignored; an empty collection returns at once.
     */
    public void removeDevices(Collection<DeviceSerial> serials) {

      ValidationUtils.checkNull(serials);

      if (serials.isEmpty()) {
        return;
      }

      int i = 0;
      List<Integer> indexesToUpdate = new ArrayList<Integer>();
      // Indexes are collected in ascending order during a single pass.
      for (int index = 0; index < devices.size(); index++) {
        if (serials.contains(devices.get(index).getSerial())) {
          indexesToUpdate.add(index);

          if (i == serials.size()) {
            break;
          }
        }
      }

      // Reverse the indexes so they get removed from the table in the correct order
      Collections.reverse(indexesToUpdate);
      // Removing from the highest index down keeps the lower indexes valid. Example: matches at 1
      // and 4 remove row 4, then row 1; removing row 1 first would shift the second match to index
      // 3.
      for (Integer index : indexesToUpdate) {
        this.devices.remove(index.intValue());
        fireTableRowsDeleted(index, index);
      }
    }

    public void setDeviceSettings(DeviceSerial serial, DeviceSettings settings) {

      ValidationUtils.checkNull(serial);
      ValidationUtils.checkNull(settings);

      Map<DeviceSerial, DeviceSettings> settingsMap = new HashMap<DeviceSerial, DeviceSettings>();
      settingsMap.put(serial, settings);

      setDeviceSettingsBulk(settingsMap);
    }

    /**
     * One pass updates every row whose serial is in the map and stops early once all keys are
     * matched; keys with no row are ignored.
     */
    public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> settingsMap) {

      ValidationUtils.checkNull(settingsMap);

      if (settingsMap.isEmpty()) {
        return;
      }

      // The array is sized to the number of keys, which bounds how many rows can match before the
      // early stop.
      int[] indexesToUpdate = new int[settingsMap.size()];
      int i = 0;
      for (int index = 0; index < devices.size(); index++) {
        DeviceEntry device = devices.get(index);
        DeviceSerial serial = device.getSerial();
        if (settingsMap.containsKey(serial)) {
          device.setDeviceSettings(settingsMap.get(serial));
          indexesToUpdate[i++] = index;

          // Example: a map of two serials found at rows 3 and 7 stops the scan at row 7 and then
          // fires updates for 3 and 7.
          if (i == settingsMap.size()) {
            // All updated
            break;
          }
        }
      }

      // Refresh the rows whose settings were updated
      for (int index = 0; index < i; index++) {
        // One update event per matched row, in ascending row order.
        fireTableRowsUpdated(indexesToUpdate[index], indexesToUpdate[index]);
      }
    }

    @Override
    public int getColumnCount() {

      return columnNames.length;
    }

    @Override
    public int getRowCount() {

      return devices.size();
    }

    @Override
    public String getColumnName(int col) {

      return columnNames[col].getName();
    }

    /**
     * Rows out of range return null, so renderers may see null values during model changes.
     */
    @Override
    public Object getValueAt(int row, int col) {

      if (row > -1 && row < devices.size()) {
        DeviceEntry device = devices.get(row);
        ColumnTitle column = ColumnTitle.getEnum(col);

        switch (column) {
          case QOS:
            return device.isPollQoS();
          case FLOW:
            return device.isPollNetFlow();
          case ROUTING:
            return device.isPollAdjacency();
          case IPSLA:
            return device.isPollIpSla();
          case LAN:
            return device.isPollLan();
          case SELECT:
            return device.selected;
          case DEVICE_NAME:
            // return system name or host name, depending on the preference
            ClientPreferences preferences = clientServices.getClientPreferences();
            // The name column follows the client's name preference on every read, so changing it
            // takes effect at the next repaint.
            boolean useSystemName = preferences.getUseDeviceNamePreference();
            return useSystemName ? device.getSystemName() : device.getHostName();
          case DEVICE_IP:
            // The wrapper is returned rather than the raw address so that the IpAddressComparator
            // set on the sorter sorts by address.
            return device.ipAddress;
          case VENDOR:
            return device.getVendor();
          case MODEL:
            return device.getModel();
          case NODE:
            return device.getNode();
          case GROUP:
            return device.getDeviceGroup();
          case POLLING:
            return device.isPollEnabled();
          case INTERVAL:
            return device.getPollInterval();
          case STATUS:
            return device.getState();
        }
      } else {
        return null;
      }

      return "";
    }

    /**
     * Out-of-range rows return null; callers test for null before use.
     */
    public DeviceEntry getRow(int row) {

      if (row > -1 && row < devices.size()) {
        return devices.get(row);
      } else {
        return null;
      }
    }

    /**
     * The Boolean columns get Swing's default checkbox renderer and editor, and the INTERVAL
     * column is typed Long so edits arrive as Long.
     */
    @Override
    public Class<?> getColumnClass(int col) {

      ColumnTitle column = ColumnTitle.getEnum(col);
      return column.getColumnClass();
    }

    /**
     * A linear scan by serial; returns null when no row holds the serial.
     */
    public DeviceEntry getDeviceEntry(DeviceSerial serial) {

      for (DeviceEntry entry : devices) {
        if (entry.deviceInfo.getSerial().equals(serial)) {
          return entry;
        }
      }

      return null;
    }

    /**
     * Feature cells need both device support and a license; Select, Poll and Interval are always
     * editable here, with capability checked later in setValueAt.
     */
    @Override
    public boolean isCellEditable(int row, int col) {

      if (row > -1 && row < devices.size()) {
        DeviceEntry device = devices.get(row);

        ColumnTitle column = ColumnTitle.getEnum(col);

        switch (column) {
          case QOS:
            return device.supportsQoS() && qosLicenseEnabled;
          case FLOW:
            return device.isNetFlowEnabled() && netFlowLicenseEnabled;
          case ROUTING:
            return device.supportsRouting() && routingLicenseEnabled;
          case IPSLA:
            return device.supportsIpSla() && ipslaLicenseEnabled;
          case LAN:
            return device.supportsLAN() && lanLicenseEnabled;
          case SELECT:
            return true;
          case POLLING:
            return true;
          case INTERVAL:
            return true;
          case DEVICE_NAME:
          case DEVICE_IP:
          case VENDOR:
          case MODEL:
          case NODE:
          case GROUP:
          case STATUS:
            return false;
        }
      } else {
        return false;
      }
      return false;
    }

    /**
     * Each write other than Select asks for CONFIGURE_REMOTE_DEVICE_ADVANCED and does nothing if
     * it is refused. Turning a feature on also turns Poll on, and turning Poll off writes false to
     * all five feature columns through recursive calls.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {

      if (row > -1 && row < devices.size()) {
        DeviceEntry device = devices.get(row);
        ColumnTitle column = ColumnTitle.getEnum(col);

        switch (column) {
          case QOS:
            if (value instanceof Boolean) {
              // Returning here leaves the entry unchanged; since the same check runs on every
              // call, popup actions over many rows check once per row.
              if (!clientActions.requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                return;
              }

              device.setPollQoS(((Boolean) value).booleanValue());
              // Example: checking QoS on a row with polling off sets pollQoS, then calls
              // setValueAt(true) on Poll, which turns polling on without cascading back.
              if (((Boolean) value).booleanValue() && !device.isPollEnabled()) {
                setValueAt(true, row, ColumnTitle.POLLING.getIndex());
              }
              // Apply is recomputed over all rows, so undoing the last pending edit disables it
              // again.
              enableApplyButton(deviceTableUpdated());
              fireTableCellUpdated(row, col);
            }
            break;
          case FLOW:
            if (value instanceof Boolean) {
              if (!clientActions.requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                return;
              }

              Boolean pollFlag = ((Boolean) value).booleanValue();
              device.setPollNetFlow(pollFlag);
              if (pollFlag && !device.isPollEnabled()) {
                setValueAt(true, row, ColumnTitle.POLLING.getIndex());
              }
              enableApplyButton(deviceTableUpdated());
              fireTableCellUpdated(row, col);
            }
            break;
          case ROUTING:
            if (value instanceof Boolean) {
              if (!clientActions.requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                return;
              }

              device.setPollAdjacency(((Boolean) value).booleanValue());
              if (((Boolean) value) && !device.isPollEnabled()) {
                setValueAt(true, row, ColumnTitle.POLLING.getIndex());
              }
              enableApplyButton(deviceTableUpdated());
              fireTableCellUpdated(row, col);
            }
            break;
          case IPSLA:
            if (value instanceof Boolean) {
              if (!clientActions.requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                return;
              }

              device.setPollIpSla(((Boolean) value).booleanValue());
              if (((Boolean) value).booleanValue() && !device.isPollEnabled()) {
                setValueAt(true, row, ColumnTitle.POLLING.getIndex());
              }
              enableApplyButton(deviceTableUpdated());
              fireTableCellUpdated(row, col);
            }
            break;
          case LAN:
            if (value instanceof Boolean) {
              if (!clientActions.requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                return;
              }

              device.setPollLan(((Boolean) value).booleanValue());
              if (((Boolean) value).booleanValue() && !device.isPollEnabled()) {
                setValueAt(true, row, ColumnTitle.POLLING.getIndex());
              }
              enableApplyButton(deviceTableUpdated());
              fireTableCellUpdated(row, col);
            }
            break;
          // Selection needs no capability and does not touch Apply; callers refresh the dependent
          // buttons with setDeviceSelectionEnabledStates.
          case SELECT:
            if (value instanceof Boolean) {
              device.setSelected(((Boolean) value).booleanValue());
              fireTableCellUpdated(row, col);
            }
            break;
          case POLLING:
            // Non-Boolean values are ignored without a prompt.
            if (value instanceof Boolean) {
              if (!clientActions.requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                return;
              }

              device.setPollEnabled(((Boolean) value).booleanValue());
              // The cascade runs only when Poll becomes false, and it writes false even to columns
              // the row does not support, since it goes through setValueAt directly rather than
              // isCellEditable.
              if (!device.isPollEnabled()) {
                setValueAt(value, row, ColumnTitle.QOS.getIndex());
                setValueAt(value, row, ColumnTitle.FLOW.getIndex());
                setValueAt(value, row, ColumnTitle.IPSLA.getIndex());
                setValueAt(value, row, ColumnTitle.ROUTING.getIndex());
                setValueAt(value, row, ColumnTitle.LAN.getIndex());
              }
              enableApplyButton(deviceTableUpdated());
              fireTableCellUpdated(row, col);
            }
            break;
          case INTERVAL:
            // Only Long values are accepted, which is what the interval combo and the popup
            // presets provide.
            if (value instanceof Long) {
              if (!clientActions.requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                return;
              }

              device.setPollInterval(((Long) value).longValue());
              enableApplyButton(deviceTableUpdated());
              fireTableCellUpdated(row, col);
            }
            break;
        }
      }
    }
  }

  /**
   * Fixed column definitions: index, title and cell class; the model's columnNames array and
   * getEnum's switch must stay in the same order as these indexes.
   */
  private enum ColumnTitle {

    SELECT(0, "Select", Boolean.class),
    DEVICE_NAME(1, "Device Name", String.class),
    DEVICE_IP(2, "IP Address", IpAddressWrapper.class),
    VENDOR(3, "Vendor", String.class),
    MODEL(4, "Model", String.class),
    NODE(5, "Node", String.class),
    GROUP(6, "Group", String.class),
    POLLING(7, "Poll", Boolean.class),
    QOS(8, "QoS", Boolean.class),
    FLOW(9, "Flow", Boolean.class),
    IPSLA(10, "IP SLA", Boolean.class),
    ROUTING(11, "Routing", Boolean.class),
    LAN(12, "LAN*", Boolean.class),
    INTERVAL(13, "Interval", Long.class),
    STATUS(14, "Status", String.class);

    private String columnTitle;
    private int columnIndex;
    private Class<?> columnClass;

    private ColumnTitle(int index, String name, Class<?> columnClass) {

      this.columnIndex = index;
      this.columnTitle = name;
      this.columnClass = columnClass;
    }

    public Class<?> getColumnClass() {

      return columnClass;
    }

    @Override
    public String toString() {

      return columnTitle;
    }

    public int getIndex() {

      return columnIndex;
    }

    public String getName() {

      return this.columnTitle;
    }

    /**
     * Maps a column index to its constant with an explicit switch; any index outside 0 to 14 falls
     * through to SELECT.
     */
    public static ColumnTitle getEnum(int column) {

      switch (column) {
        case 0:
          return SELECT;
        case 1:
          return DEVICE_NAME;
        case 2:
          return DEVICE_IP;
        case 3:
          return VENDOR;
        case 4:
          return MODEL;
        case 5:
          return NODE;
        case 6:
          return GROUP;
        case 7:
          return POLLING;
        case 8:
          return QOS;
        case 9:
          return FLOW;
        case 10:
          return IPSLA;
        case 11:
          return ROUTING;
        case 12:
          return LAN;
        case 13:
          return INTERVAL;
        case 14:
          return STATUS;
      }
      // Example: getEnum(-1) or getEnum(15) returns SELECT, so callers get the Select column
      // rather than an exception.
      return SELECT;
    }

  }

}
