/*
 * Wizard page that lets the user choose, from the interfaces reported by the single device in the
 * discovery model, up to 1000 interfaces to monitor, and type IP addresses and subnet masks for
 * them. When the page is entered, runSelection fills the nested table model with mutable copies of
 * the device's interfaces and a starting selection. Table edits change the selections, the
 * interface nodes and the shared manualIfNodeMap, then push them back into the device settings
 * model through updateModel. When the page is left, verifyInfoOk checks the manually entered
 * addresses before the wizard may move on. A card layout switches between the table and a message
 * panel.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.wizard.IconMultilinePanel;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Wizard page for selecting the interfaces to monitor on a device.</p>
 */
public class SelectInterfacePage extends AbstractDeviceModelPage {

  private static final Logger LOGGER = LogManager.getLogger();

  public static final String SELECT_INTERFACE_TITLE = "Select Interfaces";

  // Card names
  private static final String ERROR_PANEL = "error";
  private static final String NO_INTERFACES_PANEL = "no interfaces";
  private static final String INTERFACES_PANEL = "interfaces";

  private final ClientServices clientServices;
  private final WizardDialog wizardDialog;

  /**
   * Cap on selected interfaces, read by the table model's selectAll and setValueAt; runSelection
   * applies the same limit of 1000 through its own local copy.
   */
  private final int maxInterfaceSupported;

  /**
   * Created when the field is initialised, so it already exists when createWizardContent builds
   * the table around it and when runSelection fills it.
   */
  private InterfaceTableModel2 interfaceTableModel = new InterfaceTableModel2();
  private JideTable table;

  // Panels
  private JPanel cardPanel;

  private JPopupMenu popup;

  /**
   * License flags read once in the constructor; when both are false, leaving the page renames the
   * Next button to "Enable Polling".
   */
  private final boolean qosLicenseSupported;
  private final boolean netflowLicenseSupported;

  /**
   * Interfaces whose IP address or mask the user typed, keyed by interface name. Table edits add
   * to it, verifyInfoOk prunes it, and updateModel stores it in the device settings model.
   */
  private Map<String, IfNodeForVirtualDeviceDto> manualIfNodeMap = new HashMap<>();

  /**
   * @param model reference to data contained in device
   */
  public SelectInterfacePage(final DiscoveryModel model, final WizardDialog wizardDialog, final ClientServices clientServices) {
    // The description text states the same limit of 1000 that maxInterfaceSupported enforces.
    super(SELECT_INTERFACE_TITLE, "Select the interfaces you want to monitor on this device (maximum 1000 interfaces)." +
      "\n\nNote: IP addresses and subnet masks are editable on the table for devices that do not provide them. " +
      "See the user guide for more details.", model);

    this.wizardDialog = wizardDialog;
    this.clientServices = clientServices;

    // The license features are read only here, so a license change takes effect only when a new
    // page is built.
    final LicenseFeatures licenseProperties = clientServices.getClientLicensePropertiesService().getLicenseFeatures();

    this.maxInterfaceSupported = 1000;

    this.qosLicenseSupported = licenseProperties.isQosMonitoringEnabled();
    this.netflowLicenseSupported = licenseProperties.isNetFlowEnabled();

    // The listener reacts to only two event IDs. Any other event falls through to the default case
    // and is ignored.
    addPageListener(new PageListener() {
      @Override
      public void pageEventFired(final PageEvent pageEvent) {
        // The source's component name tells which wizard button raised the event; a null source
        // leaves sourceName null.
        final Component source = (Component)pageEvent.getSource();
        final String sourceName = source != null ? source.getName() : null;
        switch (pageEvent.getID()) {
          case 3199:
            initialFocus();
            callUpdateForm();
            // If the page is reached through the button named "BACK", the selection starts from
            // the names currently stored in the device settings. Otherwise an edited device starts
            // from its previously selected interfaces; see runSelection.
            if (sourceName != null && sourceName.equals("BACK")) {
              runSelection(false);
            } else {
              runSelection(true);
            }
            // Set focus to "Next" button
            wizardDialog.getButtonPanel().getButtonByName("NEXT").requestFocus();
            break;
          case 3200:
            // Closing is allowed first and revoked only on a validation failure, so a rejected
            // address keeps the user on this page.
            setAllowClosing(true);
            // Don't process invalid cases when user cancels the wizard.  There is nothing
            // transferred to the next screen since user cancelled.
            if (!"CANCEL".equals(sourceName) && !verifyInfoOk()) {
              setAllowClosing(false);
              return;
            }
            // If QoS and NetFlow licenses are not installed, change the button text
            // from "Next" to "Enable Polling".
            if (!qosLicenseSupported && !netflowLicenseSupported) {
              updateNextPageButton("Enable Polling");
            }
            // In add-configure mode, this relabelling comes after the "Enable Polling" one, so
            // "Select VLANs" wins whenever both apply. It applies when the vendor name is not
            // "Cisco" (compared case-insensitively) or when the device is monitor-only.
            if (discoveryModel.isAddConfigureMode()) {
              // If the Single device to be added is not Cisco device, or if it is monitor-only,
              // change the button text from "Next" to "Select VLANs".
              if (!discoveryModel.getSingleDevice().getDeviceInfoModel().getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco") || discoveryModel.getSingleDevice().getDeviceSettingsModel().isMonitorOnly()) {
                updateNextPageButton("Select VLANs");
              }
            }
            break;
          default:
            break;
        }
      }
    });

  }

  /**
   * @param usePreviousSelectedInterfaces whether to start from the previously selected interfaces when editing
   */
  private void runSelection(final boolean usePreviousSelectedInterfaces) {

    // Any change to configProperties here only builds new values; nothing is written back until
    // setConfigProperties at the end of this method.
    final DeviceModel deviceModel = discoveryModel.getSingleDevice();

    ConfigProperties configProperties = deviceModel.getConfigProperties();

    final Collection<ImmutableInterfaceNode> interfaceNodesFromDevice = deviceModel.getDeviceSettingsModel().getInterfaceNodes();

    // Track the interfaces that were manually entered into the table
    final Map<String, IfNodeForVirtualDeviceDto> manualIfNodeMapTemp = deviceModel.getDeviceSettingsModel().getManualIfNodeDtoMap();
    // The stored manual entries are copied into a fresh map, so table edits do not alter the
    // device settings map until updateModel runs. If the stored map is null, the page keeps the
    // map it already had.
    if (manualIfNodeMapTemp != null) {
      this.manualIfNodeMap = new HashMap<>();
      for (final Map.Entry<String, IfNodeForVirtualDeviceDto> entry : manualIfNodeMapTemp.entrySet()) {
        this.manualIfNodeMap.put(entry.getKey(), entry.getValue());
      }
    }

    // Mutable copies of the interfaces reported by the device
    final List<InterfaceNode> interfaceNodesToSelect = new ArrayList<>();

    // Names of the interfaces with NBAR and NetFlow enabled
    final List<String> nbarNames = new ArrayList<>();
    final List<String> netFlowNames = new ArrayList<>();

    // Each device interface is copied as a mutable node, because the table's IP and mask columns
    // write directly to these nodes.
    for (final ImmutableInterfaceNode interfaceNode : interfaceNodesFromDevice) {
      final String interfaceName = interfaceNode.getName();

      interfaceNodesToSelect.add(interfaceNode.toMutable());
      // On every iteration the NBAR and NetFlow lists are replaced, not appended to, using the
      // lists collected so far. After the last interface they hold exactly the names found across
      // all interfaces, each once. An interface counts for NBAR only if CEF is enabled for it in
      // the QoS properties and the node itself reports NBAR. It counts for NetFlow if either the
      // egress or the ingress direction is enabled.
      if (configProperties != null) {
        final QosProperties qosProp = configProperties.getQosProperties();
        final NetflowProperties netflowProp = configProperties.getNetflowProperties();
        // Figure out which ones have QoS and NetFlow
        if (qosProp.isInterCefEnabled(interfaceNode.getName()) && interfaceNode.isNbarEnabled()) {
          nbarNames.add(interfaceName);
        }
        if (netflowProp.isInterfaceNetFlowEgressEnabled(interfaceName) || netflowProp.isInterfaceNetFlowIngressEnabled(interfaceName)) {
          netFlowNames.add(interfaceName);
        }
        // Reset the QoS list and NetFlow list so we don't have duplicate entries.
        configProperties = configProperties.withQosProperties(configProperties.getQosProperties().withNbarEnabledInterfaces(nbarNames));
        configProperties = configProperties.withQosProperties(configProperties.getQosProperties().withNbarPreviouslyEnabledInterfaces(nbarNames));
        configProperties = configProperties.withNetflowProperties(configProperties.getNetflowProperties().withNetFlowEnabledInterfaces(netFlowNames));
        configProperties = configProperties.withNetflowProperties(configProperties.getNetflowProperties().withPreviouslyNetFlowEnabledInterfaces(netFlowNames));
      }
    }

    // The loading flag stays false while the selection is rebuilt and becomes true just before the
    // properties are stored.
    configProperties = configProperties.withStatusFlag(ConfigProperties.ConfigStatusFlag.FINISHED_LOADING_INTERFACE, false);

    int numSelectedInterfaces = 0;

    if (!interfaceNodesToSelect.isEmpty()) {

      final Set<String> selected = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
      final Set<String> currentSelections = new HashSet<>();
      final Set<String> previousSelected = deviceModel.getPreviouslySelectedInterfaces();
      // Initialize this variable to null. It will be updated in the if else block
      Set<String> listToExamine = null;

      // The previously selected set is used only when the device is being edited and the page was
      // not entered through BACK. Every other case uses the names currently stored in the device
      // settings.
      if (deviceModel.isEditing() && usePreviousSelectedInterfaces) {
        LOGGER.debug("using previous selected interfaces; {}", previousSelected);
        listToExamine = previousSelected;
      } else {
        LOGGER.debug("using selected interfaces from deviceModel; {}", selected);
        listToExamine = selected;
      }

      // Only names that exist among the device's interfaces are kept, and at most 1000 of them.
      // Example: a stored set {Gi1, Gi9} against device interfaces Gi1 and Gi2 yields {Gi1}.
      final int maxInterfaceSupported = 1000;
      for (final String name : listToExamine) {
        if (numSelectedInterfaces >= maxInterfaceSupported) {
          break;
        }
        if (contains(name, interfaceNodesToSelect)) {
          currentSelections.add(name);
          numSelectedInterfaces++;
        }
      }

      // If no stored name matched, every physical interface is preselected instead, again up to
      // 1000. Example: a stored set {Gi9} against Gi1 (physical) and Vlan1 (not physical) yields
      // {Gi1}.
      if (currentSelections.isEmpty()) {

        for (final InterfaceNode interfaceNode : interfaceNodesToSelect) {
          if (numSelectedInterfaces >= maxInterfaceSupported) {
            break;
          }

          if (interfaceNode.isPhysical()) {
            currentSelections.add(interfaceNode.getName());
            numSelectedInterfaces++;
          }

        }
        LOGGER.debug("current selected interfaces were empty setting to, {}", currentSelections);
      }

      LOGGER.debug("currentSelections: {}", currentSelections);

      deviceModel.setDeviceSettingsModel(
        deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(currentSelections));

      // The interface configuration must be set before setInterfaces fires its table event,
      // because the Trunk column reads it for each row.
      interfaceTableModel.setInterfaceConfiguration(deviceModel.getDeviceSettingsModel().getInterfaceConfiguration());

      this.interfaceTableModel.setInterfaces(interfaceNodesToSelect, CollectionUtils.toImmutableList(currentSelections));

      // Column widths are recomputed after the rows change so that the new names and addresses
      // fit.
      TableUtils.autoResizeAllColumns(this.table);
      showCard(INTERFACES_PANEL);

    } else {
      // With no interfaces reported, the selection and the table are left as they were; only the
      // warning card is shown.
      showCard(NO_INTERFACES_PANEL);
    }

    configProperties = configProperties.withStatusFlag(ConfigProperties.ConfigStatusFlag.FINISHED_LOADING_INTERFACE, true);
    deviceModel.setConfigProperties(configProperties);
    updateNextAndFinishButton();
  }

  /**
   * Any edit still open in the table is committed first, so that its setValueAt updates the
   * selections and the manual map before they are checked.
   */
  private boolean verifyInfoOk() {
    // stopCellEditing() here to accept the changed  value
    if (this.table.isEditing()) {
      this.table.getCellEditor().stopCellEditing();
    }
    final DeviceModel deviceModel = discoveryModel.getSingleDevice();
    final Set<String> selectedInterfaces = interfaceTableModel.getSelectedInterfaces();

    // Continue if there are no interfaces that were manually edited by the user
    if (manualIfNodeMap.isEmpty()) {
      return true;
    } else {
      // Iterate over our map of manual entered interfaces
      final Iterator<Map.Entry<String, IfNodeForVirtualDeviceDto>> iter = this.manualIfNodeMap.entrySet().iterator();
      final HashSet<String> addressSet = new HashSet<>();
      while (iter.hasNext()) {
        final Map.Entry<String, IfNodeForVirtualDeviceDto> entry = iter.next();
        final String interfaceName = entry.getKey();
        final IfNodeForVirtualDeviceDto ifNode = entry.getValue();
        // Add the name such as "you are missing an IP address on Gi1"
        final String name = ifNode.getName();
        final String ipAddress = ifNode.getIpAddress();
        final String subnetMask = ifNode.getSubnetMask();

        // Only interfaces that are still ticked are validated. Unticked entries are dropped and
        // the shortened map is written to the device settings.
        if (selectedInterfaces.contains(interfaceName)) {
          // Verify that the ip address and subnet mask are formatted correctly
          if (ipAddress.isEmpty() && subnetMask.isEmpty()) {
            iter.remove();
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withManualIfNodeDtoMap(manualIfNodeMap));
            continue;

          } else if (ipAddress.isEmpty() || subnetMask.isEmpty()) {
            JOptionPane.showMessageDialog(this, String.format("Please ensure that a subnet mask is configured with a IP address and vice versa on " + name), "Interface Address Not Configured Correctly", JOptionPane.ERROR_MESSAGE);
            return false;
          } else {
            // Check size and format
            try {
              // The mask must be a valid subnet mask and the IP must pass the format check.
              // Constructing the mask address can throw IllegalArgumentException, which is
              // reported with the same message.
              if (!Ipv4SubnetAddress.isValidSubnetMask(new Ipv4Address(subnetMask)) || !Ipv4Address.checkIsFormatted(ipAddress)) {
                JOptionPane.showMessageDialog(this, String.format("Interface IP Address or subnet mask is not configure correctly on " + name), "Interface Address Not Configured Correctly", JOptionPane.ERROR_MESSAGE);
                return false;
              }
            } catch (IllegalArgumentException ex) {
              JOptionPane.showMessageDialog(this, String.format("Interface IP Address or subnet mask is not configure correctly on " + name), "Interface Address Not Configured Correctly", JOptionPane.ERROR_MESSAGE);
              return false;
            }
            // Verify no repeating IP addresses
            if (addressSet.contains(ipAddress)) {
              JOptionPane.showMessageDialog(this, String.format("The same IP Address is not allowed on multiple interfaces " + ipAddress), "Interface Address Not Configured Correctly", JOptionPane.ERROR_MESSAGE);
              return false;
            } else {
              addressSet.add(ipAddress);
            }
          }
        } else {
          iter.remove();
          // remove this selection from the deviceModel
          deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withManualIfNodeDtoMap(manualIfNodeMap));
        }
      }

    }

    return true;
  }

  /**
   * The card names must match those registered in createWizardContent.
   */
  private void showCard(final String cardName) {
    final CardLayout layout = (CardLayout)cardPanel.getLayout();
    layout.show(cardPanel, cardName);
  }

  @SuppressWarnings("NullableProblems")
  @Override
  public JComponent createWizardContent() {

    // The page holds only the card panel; the table, its count label and the two message panels
    // are its cards.
    final JPanel panel = new JPanel();

    // Initialize table with columns
    this.table = new JideTable(this.interfaceTableModel);
    // Only keyPressed does anything. Space flips every selected row's checkbox, but only when
    // column 0 is the sole selected column. The flip goes through the model's setValueAt, so the
    // 1000 cap and the button updates still apply.
    this.table.addKeyListener(new KeyListener() {

      @Override
      public void keyTyped(final KeyEvent e) {
        // Nothing to do
      }

      @Override
      public void keyPressed(final KeyEvent e) {
        // Space toggles the selection of the selected rows in the "Selected" column
        if (e.getKeyChar() == ' ') {
          final int[] selectedColumns = table.getSelectedColumns();
          if (selectedColumns.length == 1 && selectedColumns[0] == 0) {
            final int[] selectedRows = table.getSelectedRows();
            for (final int selectedRow : selectedRows) {
              final Object selectedValueObject = table.getModel().getValueAt(selectedRow, 0);
              if (selectedValueObject != null && selectedValueObject instanceof Boolean) {
                final boolean selectedValue = (Boolean)selectedValueObject;
                table.getModel().setValueAt(!selectedValue, selectedRow, 0);
              }
            }
          }
        }
      }

      @Override
      public void keyReleased(final KeyEvent e) {
        // Nothing to do
      }
    });

    // Column 0 gets the Boolean renderer and editor explicitly, because getValueAt returns Boolean
    // objects for it while the model does not override getColumnClass.
    TableColumn selectedColumn = this.table.getColumnModel().getColumn(0);
    selectedColumn.setCellRenderer(this.table.getDefaultRenderer(Boolean.class));
    selectedColumn.setCellEditor(this.table.getDefaultEditor(Boolean.class));
    selectedColumn.setMinWidth(60);
    selectedColumn.setMaxWidth(80);

    selectedColumn = this.table.getColumnModel().getColumn(1);
    selectedColumn.setMinWidth(65);

    selectedColumn = this.table.getColumnModel().getColumn(2);
    selectedColumn.setMinWidth(70);

    selectedColumn = this.table.getColumnModel().getColumn(3);
    selectedColumn.setMinWidth(70);

    // Reordering is disabled; the model's column indexes 0 to 5 must stay in their places, because
    // the popup check and the space-key toggle test for column 0.
    this.table.getTableHeader().setReorderingAllowed(false);
    this.table.setShowGrid(false);
    this.table.setRowSelectionAllowed(false);

    this.table.setColumnAutoResizable(true);
    TableUtils.autoResizeAllColumns(this.table);

    // Both pressed and released are handled because, depending on the platform, isPopupTrigger is
    // true on only one of them.
    this.table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(final MouseEvent me) {
        showPopup(me);
      }

      @Override
      public void mouseReleased(final MouseEvent me) {
        showPopup(me);
      }
    });

    // Create a panel to hold the table and count of interfaces
    final JPanel tablePanel = new JPanel(new GridBagLayout());

    final JScrollPane scroll = new JScrollPane(this.table);
    scroll.getViewport().setBackground(this.table.getBackground());

    // The scroll pane takes all extra space in the grid, while the count label below it keeps its
    // natural size and stays at the bottom-left.
    GridBagConstraints tableConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
    tablePanel.add(scroll, tableConstraints);

    final JLabel selectedInterfacesCountLabel = new JLabel();

    GridBagConstraints labelConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0);
    tablePanel.add(selectedInterfacesCountLabel, labelConstraints);

    final InterfaceTableModel2 tableModel = (InterfaceTableModel2)this.table.getModel();
    // The label is recomputed from the selections on every table model event, including the full
    // refresh from setInterfaces, and stays empty until the first event.
    tableModel.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(final TableModelEvent e) {
        final int selectedCount = tableModel.getSelectedCount();
        selectedInterfacesCountLabel.setText("Selected interface(s): " + selectedCount);
      }
    });

    // Each card is registered under the name that showCard later uses. runSelection switches only
    // between the table card and the no-interfaces card.
    this.cardPanel = new JPanel(new CardLayout());
    this.cardPanel.add(new IconMultilinePanel(Severity.getIcon(Severity.ERROR), "An error occurred while reading the interfaces from the device.  No interfaces will be managed."), ERROR_PANEL);
    this.cardPanel.add(new IconMultilinePanel(Severity.getIcon(Severity.WARNING), "No interfaces were found on the device.  No interfaces will be managed."), NO_INTERFACES_PANEL);
    this.cardPanel.add(tablePanel, INTERFACES_PANEL);

    // Add everything to the page
    final GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    layout.setHorizontalGroup(
      layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(this.cardPanel));

    layout.setVerticalGroup(
      layout.createParallelGroup()
        .addComponent(this.cardPanel));

    return panel;
  }

  /**
   * The menu appears only on a popup trigger over column 0. It is built on first use and then
   * reused.
   */
  private void showPopup(final MouseEvent me) {
    if (me.isPopupTrigger() && this.table.columnAtPoint(me.getPoint()) == 0) {
      if (this.popup == null) {
        this.popup = new JPopupMenu();
        this.popup.add(new AbstractAction("Select all") {
          public void actionPerformed(final ActionEvent ae) {
            interfaceTableModel.selectAll();
          }
        });
        this.popup.add(new AbstractAction("Select none") {
          public void actionPerformed(final ActionEvent ae) {
            interfaceTableModel.selectNone();
          }
        });
      }
      this.popup.show(me.getComponent(), me.getX(), me.getY());
    }
  }

  /**
   * Called after each cell edit and bulk selection change, so the device settings always hold the
   * current selection and manual entries.
   */
  @Override
  protected void updateModel() {
    final DeviceModel deviceModel = discoveryModel.getSingleDevice();

    deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(interfaceTableModel.getSelectedInterfaces()));
    deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withManualIfNodeDtoMap(this.manualIfNodeMap));
  }

  @Override
  protected void updateForm() {
    // Nothing to do here
  }

  @Override
  protected boolean validateModelEarly() {
    final DeviceModel deviceModel = discoveryModel.getSingleDevice();
    final Set<String> selectedInterfaces = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
    return !selectedInterfaces.isEmpty();
  }

  /**
   * Opens the help topic registered for this screen.
   */
  public void showHelp() {
    SdfHelpUtil.getInstance().showHelp("Select_Interface_Screen");
  }


  /**
   * This class knows how to report the discovered interfaces for the wizard table.
   */
  protected class InterfaceTableModel2 extends AbstractTableModel {

    /**
     * To fetch a list of trunking interfaces.
     */
    private InterfaceConfiguration interfaceConfiguration;
    // List of interfaces that can be selected (sorted in setInterfaces)
    private final List<InterfaceNode> interfaces = new ArrayList<>();

    // List of Boolean values, one for each interface
    private List<Boolean> selections = new ArrayList<>();

    /**
     * Must be called before rows exist; getValueAt for the Trunk column uses it without a null
     * check.
     */
    public void setInterfaceConfiguration(final InterfaceConfiguration interfaceConfiguration) {
      this.interfaceConfiguration = interfaceConfiguration;
    }

    /**
     * Rows are sorted first, and the selections are then built in the same sorted order. This
     * keeps the invariant that selections.get(i) belongs to interfaces.get(i), which every
     * index-based method here relies on.
     */
    public void setInterfaces(final List<InterfaceNode> available, final List<String> selected) {

      interfaces.clear();
      interfaces.addAll(available);
      Collections.sort(interfaces, new InterfaceNodeComparator());

      // Make the selections parallel the interfaces
      selections = new ArrayList<>(available.size());

      for (final InterfaceNode interfaceNode : interfaces) {
        selections.add(Boolean.valueOf(selected.contains(interfaceNode.getName())));
      }

      fireTableDataChanged();
    }

    /**
     * Ticking starts from the current count and walks the rows in sorted order, so the earliest
     * unticked rows win. Example: 990 ticked and 20 unticked gives the first 10 unticked rows
     * ticked and leaves the rest unchanged.
     */
    public void selectAll() {
      int count = getSelectedCount();

      for (int i = 0; i < selections.size() && count < maxInterfaceSupported; i++) {
        if (!selections.get(i).booleanValue()) {
          selections.set(i, Boolean.TRUE);
          count++;
        }
      }

      updateModel();
      fireTableDataChanged();
      updateNextAndFinishButton();
    }

    /**
     * Clearing needs no cap check; the Next and Finish buttons are refreshed because an empty
     * selection changes whether the page can proceed.
     */
    public void selectNone() {
      Collections.fill(selections, Boolean.FALSE);
      updateModel();
      fireTableDataChanged();
      updateNextAndFinishButton();
    }

    /**
     * Builds a new set from the rows whose parallel selection is TRUE; the returned set is not
     * linked to the model.
     */
    public Set<String> getSelectedInterfaces() {
      final Set<String> selected = new HashSet<>(interfaces.size());
      for (int i = 0; i < interfaces.size(); i++) {
        if (selections.get(i).booleanValue()) {
          selected.add(interfaces.get(i).getName());
        }
      }
      return selected;
    }

    @Override
    public int getRowCount() {
      return this.interfaces.size();
    }

    @Override
    public int getColumnCount() {
      // Must match the cases in getColumnName and getValueAt, and the column indexes configured in
      // createWizardContent.
      return 6;
    }

    @Override
    public String getColumnName(final int col) {
      switch (col) {
        case 0:
          return "Selected";
        case 1:
          return "Interface";
        case 2:
          return "Trunk";
        case 3:
          return "IP Address";
        case 4:
          return "Subnet Mask";
        case 5:
          return "Description";
        default:
          return null;
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object getValueAt(final int row, final int col) {
      switch (col) {
        case 0:
          return this.selections.get(row);
        case 1:
          return this.interfaces.get(row).getName();
        case 2:
          // Check the layer3 and layer2 interfaces
          final int ifIndex = this.interfaces.get(row).getIfIndex();
          final InterfaceInfoV3 interfaceInfoLayer3 = interfaceConfiguration.getLayer3Interface(ifIndex);
          if (interfaceInfoLayer3 != null) {
            if (interfaceConfiguration.isTrunking(interfaceInfoLayer3.getIfIndex())) {
              return "Trunking";
            }
          }
          final InterfaceInfoV3 interfaceInfoLayer2 = interfaceConfiguration.getLayer2Interface(ifIndex);
          if (interfaceInfoLayer2 != null) {
            if (interfaceConfiguration.isTrunking(interfaceInfoLayer2.getIfIndex())) {
              return "Trunking";
            }
          }
          return "";
        case 3:
          return this.interfaces.get(row).getIpAddressString();
        case 4:
          return this.interfaces.get(row).getSubnetMaskString();
        case 5:
          return this.interfaces.get(row).getDescription();
        default:
          return null;
      }
    }

    @Override
    public boolean isCellEditable(final int row, final int col) {
      // Only the checkbox, IP address and subnet mask columns can be edited.
      return col == 0 || col == 3 || col == 4;
    }

    @Override
    public void setValueAt(Object value, final int row, final int col) {
      // Unticking is always accepted. Ticking is refused silently once 1000 rows are ticked,
      // leaving the box unchanged.
      if (col == 0) {
        final Boolean selected = (Boolean)value;
        boolean okToSelect = true;

        // Only select if the maximum number of interfaces is not reached
        if (selected && getSelectedCount() >= maxInterfaceSupported) {
          okToSelect = false;
        }

        if (okToSelect) {
          this.selections.set(row, selected);
          updateModel();
          updateNextAndFinishButton();
          // Only the changed cell is reported, which also triggers the count label's listener.
          final TableModelEvent tableModelEvent = new TableModelEvent(this, row, row, col, TableModelEvent.UPDATE);
          this.fireTableChanged(tableModelEvent);
        }
      } else if (col == 3) {
        // check for the class size and format
        if (Ipv4Address.checkIsFormatted((String)value)) {
          try {
            final Ipv4Address address = new Ipv4Address((String)value);
            // Re-entering the current address returns at once, before updateModel, so an unchanged
            // cell adds no manual entry.
            if (address.equals(this.interfaces.get(row).getIpAddress())) {
              return;
            }
            this.interfaces.get(row).setIpAddress(address);
            // Cache the interface to save for later
            addToManualInterfaceMap(this.interfaces.get(row));
          } catch (final Exception ex) {
            // An invalid address clears the node's IP, and the IP of an existing manual entry is
            // blanked too. verifyInfoOk then either discards the entry (if the mask is blank as
            // well) or reports the mismatch.
            this.interfaces.get(row).setIpAddress(null);
            final String name = this.interfaces.get(row).getName();
            final IfNodeForVirtualDeviceDto ifNode = manualIfNodeMap.get(name);
            // Remove the editable value. User entered invalid address
            if (ifNode != null) {
              manualIfNodeMap.put(name, ifNode.setIpAddress(""));
            }
            value = null;
          }
        } else {
          value = null;
          this.interfaces.get(row).setIpAddress(null);
          final String name = this.interfaces.get(row).getName();
          final IfNodeForVirtualDeviceDto ifNode = manualIfNodeMap.get(name);
          // Remove the editable value. User entered invalid address
          if (ifNode != null) {
            manualIfNodeMap.put(name, ifNode.setIpAddress(""));
          }
        }
        //ToDO: fix updatemodel to only be called when neccessary
        updateModel();
      } else if (col == 4) {
        // check for the class size and format
        if (!Ipv4Address.checkIsFormatted((String)value) || !Ipv4SubnetAddress.isValidSubnetMask(new Ipv4Address((String)value))) {
          // unacceptable value, invalidate it
          this.interfaces.get(row).setSubnetMask(null);
          final String name = this.interfaces.get(row).getName();
          final IfNodeForVirtualDeviceDto ifNode = manualIfNodeMap.get(name);
          // Remove the editable value. User entered invalid address
          if (ifNode != null) {
            manualIfNodeMap.put(name, ifNode.setSubnetMask(""));
          }
          value = null;
        } else {
          try {
            final Ipv4Address mask = new Ipv4Address((String)value);
            // Re-entering the current mask returns early, like the IP case, skipping the manual
            // map and updateModel.
            if (mask.equals(this.interfaces.get(row).getSubnetMask())) {
              return;
            }
            this.interfaces.get(row).setSubnetMask(mask);
            // Cache the interface to save for later
            addToManualInterfaceMap(this.interfaces.get(row));
          } catch (final Exception ex) {
            this.interfaces.get(row).setSubnetMask(null);
            final String name = this.interfaces.get(row).getName();
            final IfNodeForVirtualDeviceDto ifNode = manualIfNodeMap.get(name);
            // Remove the editable value. User entered invalid address
            if (ifNode != null) {
              manualIfNodeMap.put(name, ifNode.setSubnetMask(""));
            }
            value = null;
          }
        }
      }
      // Runs for every edited column; for column 0 it repeats the updateModel call made when the
      // tick was accepted.
      updateModel();
    }

    /**
     * The entry is a snapshot of the node's current IP and mask strings and replaces any earlier
     * entry under the same name. After editing the IP and then the mask, the entry therefore holds
     * both values.
     */
    private void addToManualInterfaceMap(final InterfaceNode node) {
      manualIfNodeMap.put(node.getName(), new IfNodeForVirtualDeviceDto(node.getName(), node.getAbbreviatedName(), node.getIfIndex(), node.getIpAddressString(), node.getSubnetMaskString(), node.getDescription()));
    }

    /**
     * Counts the TRUE entries on each call.
     */
    private int getSelectedCount() {
      int count = 0;

      for (final Boolean bool : selections) {
        if (bool) {
          count++;
        }
      }

      return count;
    }
  }


  /**
   * A linear search by exact name, used to keep stored selections only when the device still
   * reports that interface.
   */
  private boolean contains(final String name, final List<InterfaceNode> interfaceNodes) {
    for (final InterfaceNode interfaceNode : interfaceNodes) {
      if (interfaceNode.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

}
