/*
 * Builds and serves a JIDE tree-table model of flow-export devices. A static factory filters the
 * requested serials down to authorized, configurable, non-monitor-only devices, wraps each one in
 * a FlowDeviceRow holding its cached config model and its node's export port, and sorts the rows.
 * The model then answers per-cell class, editor-context and style queries. Those answers must
 * agree with the renderer and editor registrations made in the constructor, so that JIDE picks the
 * right component for each cell. The bulk operations on selection, pending changes, commit, revert
 * and removal walk getRows() and act only on FlowDeviceRow instances; the configure-mode flag is
 * held here and pushed down to the rows when it changes.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.IconCellRenderer;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowDeviceTreeTableModel extends TreeTableModel<DefaultExpandableRow> implements StyleModel {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Used instead of null for cells where no information applies.
   */
  private static final String NODATA_PLACEHOLDER = "-";

  /**
   * These context keys link getEditorContextAt to the registrations in registerEditors: a cell's
   * class plus its context selects the renderer, so a key returned for a column needs a matching
   * registration.
   */
  private static EditorContext DEVICEINTERFACE_CONTEXT = new EditorContext("DEVICEINTERFACE_CONTEXT");
  private static EditorContext DEVICETYPE_CONTEXT = new EditorContext("DEVICETYPE_CONTEXT");
  /**
   * This is JIDE's own checkbox context, so the Boolean renderer registered under it also serves
   * device-row SELECTED_COLUMN cells, which return the same context from getEditorContextAt.
   */
  private static EditorContext FLOWFEATUREINTERFACE_CONTEXT = BooleanCheckBoxCellEditor.CONTEXT;
  private static EditorContext FLOWCONFIGSTATUS_CONTEXT = new EditorContext("FLOWCONFIGSTATUS_CONTEXT");

  private final ClientServices services;

  /**
   * When false, interface-row IP cells are always typed as String in getCellClassAt, so the
   * Ipv4Address renderer is not used for them.
   */
  private final boolean showInterfaceIpAddress = FlowConfigConstants.SHOW_INTERFACE_IP_ADDR;
  private final boolean useBoldForDevices = false;

  /**
   * Holds the list produced by sanitizeSerials when built through the factory; the constructor
   * stores whatever collection it receives as is.
   */
  private final Collection<DeviceSerial> sanitizedDevicesToDisplay;

  /**
   * A flag to display additional buttons, checkboxes in the UI
   */
  private boolean isConfigureMode = false;

  /**
   * Registering renderers here means each new model re-registers them in JIDE's static managers,
   * replacing earlier registrations for the same class and context.
   */
  public FlowDeviceTreeTableModel(List<DefaultExpandableRow> rows, final ClientServices services, final Collection<DeviceSerial> devicesToDisplay) {
    super(rows);
    this.services = services;
    this.sanitizedDevicesToDisplay = devicesToDisplay;
    registerEditors();
  }

  public Collection<DeviceSerial> getSanitizedDevicesToDisplay() {
    return sanitizedDevicesToDisplay;
  }

  /**
   * sanitizeSerials runs here and again inside buildDeviceInterfaceRows, so the stored serial list
   * and the rows come from the same filter. The main frame is passed as the parent window for any
   * authorization prompts.
   */
  public static FlowDeviceTreeTableModel makeFlowDeviceTreeTableModel(ClientServices services, Map<NodeId, Integer> netflowExportPorts, final Collection<DeviceSerial> devicesToDisplay) {
    final List<DeviceSerial> sanitizedSerials = sanitizeSerials(devicesToDisplay, services, services.getClientActions().getMainFrame());
    final List<DefaultExpandableRow> rows = buildDeviceInterfaceRows(sanitizedSerials, netflowExportPorts, services);
    final FlowDeviceTreeTableModel treeTableModel = new FlowDeviceTreeTableModel(rows, services, sanitizedSerials);
    return treeTableModel;
  }

  /**
   * Returns sorted top-level device rows only; children are left to FlowDeviceRow. Because the
   * input is filtered again here, callers may pass unfiltered serials directly.
   */
  public static List<DefaultExpandableRow> buildDeviceInterfaceRows(final Collection<DeviceSerial> devicesToDisplay, final Map<NodeId, Integer> netflowExportPorts, final ClientServices services) {
    final List<FlowDeviceRow> rows = new ArrayList<>();

    final Window parent = services.getClientActions().getMainFrame();

    //remove authorization and monitor-only devices
    List<DeviceSerial> sanitized = sanitizeSerials(devicesToDisplay, services, parent);

    //build a set of nodes that are down
    Set<NodeId> downNodes = new HashSet<>();
    // A node counts as down in any state other than STARTED, so nodes that are still starting or
    // stopping are treated as down too.
    for (NodeInfo nodeInfo : services.getNodeManager().getNodeInfos()) {
      if (!nodeInfo.getState().equals(NodeState.STARTED)) {
        downNodes.add(nodeInfo.getNodeId());
      }
    }

    // Filtered devices are still checked again below, because okToShowDevice also asks for
    // device-config capability, which sanitizeSerials does not.
    for (DeviceSerial serial : sanitized) {
      DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(serial);
      DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(serial);
      NodeId nodeId = services.getSdfConfigManager().getNodeIdForDevice(serial);

      //skip monitor-only devices and devices without config capability
      if (!okToShowDevice(serial, services.getSdfConfigManager(), services.getClientActions(), parent)) {
        continue;
      }

      // A null model from the cache, or one cleared because the node is down, is passed on to the
      // DTO as null rather than causing the device to be skipped.
      ConfigModel modelCache = services.getConfigModelCache().getCachedValue(serial);

      //treat the model as missing if the device's node is down
      if (downNodes.contains(nodeId)) {
        modelCache = null;
      }

      // Ports are keyed by node, so every device on the same node shares one export port; for
      // example, a node missing from the map gives its devices 2055.
      Integer netflowExportPort = netflowExportPorts.get(nodeId);
      if (netflowExportPort == null) {
        //no specific port for the node, use the default export port
        netflowExportPort = new Integer(2055);
      }

      final FlowDeviceDto deviceDto = new FlowDeviceDto(modelCache, deviceInfo, deviceSettings, netflowExportPort, services.getUserDefinedEntityProperties());
      final FlowDeviceRow deviceRow = new FlowDeviceRow(deviceDto, services.getSdfConfigManager(), services.getClientPreferences());
      rows.add(deviceRow);
    }

    // Rows follow FlowDeviceRow's own natural ordering, not the order of the input serials.
    Collections.sort(rows);

    // Copies into a list of the JIDE base type, which the TreeTableModel constructor expects.
    List<com.jidesoft.grid.DefaultExpandableRow> derows = new ArrayList<>(rows);

    return derows;
  }

  /**
   * First asks the NetFlow client actions for the authorized subset, then drops the serials the
   * config manager marks as monitor-only. The returned list is mutated with removeAll, so it must
   * be modifiable.
   */
  public static List<DeviceSerial> sanitizeSerials(final Collection<DeviceSerial> serials, ClientServices services, final Window parent) {
    List<DeviceSerial> sanitized = services.getNFClientActions().getAuthorizedDeviceList(serials, parent);
    SdfConfigManager mgr = services.getSdfConfigManager();
    List<DeviceSerial> serialsToRemove = new ArrayList<>();

    // Collected first and removed afterwards, so the list is not changed while it is being
    // iterated.
    for (DeviceSerial serial : sanitized) {
      if (mgr.isMonitorOnlyDevice(serial)) {
        serialsToRemove.add(serial);
      }
    }

    sanitized.removeAll(serialsToRemove);
    return sanitized;
  }


  /**
   * Returns true only when the device settings are not monitor-only and the capability check
   * passes; the capability call runs before the monitor-only test and whatever that test's result
   * is.
   */
  private static boolean okToShowDevice(final DeviceSerial serial, final SdfConfigManager sdfConfigManager, final ClientActions clientActions, final Window parent) {
    final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);

    final boolean hasDeviceConfigCapability = clientActions.requireDeviceConfigCapability(parent, serial, false);

    return !deviceSettings.isMonitorOnly() && hasDeviceConfigCapability;
  }

  public void setIsConfigureMode(boolean isConfigureMode) {
    // Rows are told only when the value actually changes, so repeated calls with the same value do
    // no work.
    if (this.isConfigureMode != isConfigureMode) {

      this.isConfigureMode = isConfigureMode;

      // need to alert all the rows that their mode has changed
      for (final DefaultExpandableRow aRow : getRows()) {
        if (aRow instanceof FlowDeviceRow) {
          final FlowDeviceRow drow = (FlowDeviceRow) aRow;
          drow.setIsConfigureMode(this.isConfigureMode);
        }
      }
    }
  }

  /**
   * The default converters, renderers and editors are initialised first so the custom
   * registrations that follow are added on top of JIDE's defaults. Only FnfConfigType cells get a
   * custom editor; other cells use JIDE's default editors for their class and context.
   */
  private void registerEditors() {
    // register a default converters and cell editors
    ObjectConverterManager.initDefaultConverter();
    CellRendererManager.initDefaultRenderer();
    CellEditorManager.initDefaultEditor();

    // register some custom renderers
    CellRendererManager.registerRenderer(FnfConfigType.class, new FlowDeviceTreeTableModel.ComboBoxRenderer(FnfConfigType.names()), DEVICETYPE_CONTEXT);
    CellRendererManager.registerRenderer(Boolean.class, new BooleanDeviceInterfaceRowRenderer(), FLOWFEATUREINTERFACE_CONTEXT);
    CellRendererManager.registerRenderer(Ipv4Address.class, new Ipv4AddressCellRenderer());
    CellRendererManager.registerRenderer(String.class, new DeviceInterfaceExpandableRowRenderer(), DEVICEINTERFACE_CONTEXT);
    CellRendererManager.registerRenderer(Icon.class, new FlowConfigStatusRowRenderer(), FLOWCONFIGSTATUS_CONTEXT);

    // Register the cell editors
    CellEditorManager.registerEditor(FnfConfigType.class, new CellEditorFactory() {
      @Override
      public CellEditor create() {
        // Each call to create() builds a fresh combo box from the FnfConfigType names, so editors
        // share no state.
        JComboBox<String> combo = new javax.swing.JComboBox<>(FnfConfigType.names());
        return new DefaultCellEditor(combo);
      }
    }, DEVICETYPE_CONTEXT);

  }

  /**
   * Does nothing in configure mode. Otherwise it keeps only the selected device rows; callers must
   * handle the exception raised when nothing would remain.
   */
  public void removeUnselectedRows() throws UnsupportedOperationException {
    if (!isConfigureMode) { // don't remove rows in configure mode
      final List<DefaultExpandableRow> rowsToRemove = new ArrayList<>();

      for (final DefaultExpandableRow aRow : getRows()) {
        //remove rows where the user did not use the checkbox to select the row
        if (aRow instanceof FlowDeviceRow) {
          if (!((FlowDeviceRow) aRow).isSelected()) {
            rowsToRemove.add(aRow);
          }
        }
      }

      // Throws when every row would be removed, including when the model is empty (0 == 0). If
      // getRows() holds rows that are not FlowDeviceRow, the counts never match and no exception
      // is raised.
      if (rowsToRemove.size() == this.getRows().size()) {
        throw new UnsupportedOperationException("User didn't select any rows...");
      }

      // Removal happens after the scan, so getRows() is not modified while it is being iterated.
      for (final DefaultExpandableRow aRow : rowsToRemove) {
        removeRow(aRow);
      }
    }
  }

  @Override
  public int getColumnCount() {
    // The column count comes from the enum, so adding a FlowTreeColumn value adds a column, and
    // the switch statements below must then handle it.
    return FlowTreeColumn.values().length;
  }

  /**
   * Stops at the first FlowDeviceRow that reports changes.
   */
  public boolean hasChanges() {
    final List<DefaultExpandableRow> allRows = getRows();

    for (final DefaultExpandableRow aRow : allRows) {
      if (aRow instanceof FlowDeviceRow) {
        if (((FlowDeviceRow) aRow).hasChanges()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Each row restores its own original state; the refresh makes the table show the restored
   * values.
   */
  public void revertChanges() {
    final List<DefaultExpandableRow> allRows = getRows();

    for (final DefaultExpandableRow aRow : allRows) {
      if (aRow instanceof FlowDeviceRow) {
        ((FlowDeviceRow) aRow).revertChanges();
      }
    }

    refreshTable();
  }

  /**
   * Keyed by serial in a HashMap, so iteration order is not defined, and if two rows share a
   * serial the later row replaces the earlier one.
   */
  public Map<DeviceSerial, FlowDeviceRow> getDeviceSerialToRowsMap() {
    Map<DeviceSerial, FlowDeviceRow> serialToRowMap = new HashMap<>();
    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        serialToRowMap.put(((FlowDeviceRow) aRow).getSerial(), (FlowDeviceRow) aRow);
      }
    }

    return serialToRowMap;
  }

  /**
   * Same as getDeviceSerialToRowsMap, but only for rows whose checkbox is ticked.
   */
  public Map<DeviceSerial, FlowDeviceRow> getSelectedDeviceSerialsToRowsMap() {
    Map<DeviceSerial, FlowDeviceRow> serialToRowMap = new HashMap<>();
    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        if (((FlowDeviceRow) aRow).isSelected()) {
          serialToRowMap.put(((FlowDeviceRow) aRow).getSerial(), (FlowDeviceRow) aRow);
        }
      }
    }

    return serialToRowMap;
  }

  /**
   * Returns false for an empty model or when no FlowDeviceRow is selected.
   */
  public boolean anyRowsSelectedForConfiguration() {
    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        if (((FlowDeviceRow) aRow).isSelected()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Includes only rows whose current state differs from their original state, as reported by
   * FlowDeviceRow.hasChanges().
   */
  public Map<DeviceSerial, FlowDeviceRow> getDeviceSerialToRowsMapThatHaveChanges() {
    Map<DeviceSerial, FlowDeviceRow> serialToRowMap = new HashMap<>();
    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        if (((FlowDeviceRow) aRow).hasChanges()) {
          serialToRowMap.put(((FlowDeviceRow) aRow).getSerial(), (FlowDeviceRow) aRow);
        }
      }
    }

    return serialToRowMap;
  }

  /**
   * Keeps the order of getRows(), unlike the map-returning methods.
   */
  public List<FlowDeviceDto> getDeviceDtosWithChanges() {
    List<FlowDeviceDto> result = new ArrayList<>();
    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        if (((FlowDeviceRow) aRow).hasChanges()) {
          result.add(((FlowDeviceRow) aRow).getDto());
        }
      }
    }

    return result;
  }

  public List<FlowDeviceDto> getAllDeviceDtos() {
    List<FlowDeviceDto> result = new ArrayList<>();
    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        result.add(((FlowDeviceRow) aRow).getDto());
      }
    }
    return result;
  }


  /**
   * Matching uses the collection's contains, so the cost of this scan depends on the type of
   * collection passed in, for example a Set versus a List.
   */
  public void removeRowsWithDeviceSerials(final Collection<DeviceSerial> serials) {
    final List<DefaultExpandableRow> rowsToRemove = new ArrayList<>();

    for (final DefaultExpandableRow aRow : getRows()) {
      //remove rows whose device serial is in the given collection
      if (aRow instanceof FlowDeviceRow) {
        if (serials.contains(((FlowDeviceRow) aRow).getSerial())) {
          rowsToRemove.add(aRow);
        }
      }
    }

    for (final DefaultExpandableRow row : rowsToRemove) {
      removeRow(row);
    }

    refreshTable();
  }

  /**
   * Only FlowDeviceRow instances are removed; any other top-level rows stay.
   */
  public void removeAllRows() {
    final List<DefaultExpandableRow> rowsToRemove = new ArrayList<>();

    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        rowsToRemove.add(aRow);
      }
    }

    for (final DefaultExpandableRow row : rowsToRemove) {
      removeRow(row);
    }

    refreshTable();
  }

  /**
   * The same state is applied to every matching row; a serial with no row is ignored.
   */
  public void selectDevices(boolean selectedState, final Collection<DeviceSerial> serialsToSelect) {
    for (final DefaultExpandableRow aRow : getRows()) {
      //set the selection state of rows that match
      if (aRow instanceof FlowDeviceRow) {
        if (serialsToSelect.contains(((FlowDeviceRow) aRow).getSerial())) {
          ((FlowDeviceRow) aRow).setSelected(selectedState);
        }
      }
    }

    refreshTable();

  }

  /**
   * Once committed, hasChanges() is false for these rows, so a later revertChanges returns them to
   * this new baseline rather than to the earlier state.
   */
  public void makeCurrentToOriginalStateForRowsWithDeviceSerials(final Collection<DeviceSerial> serials) {
    for (final DefaultExpandableRow aRow : getRows()) {
      if (aRow instanceof FlowDeviceRow) {
        if (serials.contains(((FlowDeviceRow) aRow).getSerial())) {
          // make the original state match the current state
          final FlowDeviceRow drow = (FlowDeviceRow) aRow;
          drow.commitChanges();
        }
      }
    }

    refreshTable();

  }


  public void refreshTable() {
    this.refresh();
  }


  /**
   * The switch statements here must match getCellClassAt: JIDE picks the renderer by the cell
   * class and the context together. For example, a device row's FNF cell is Icon plus
   * FLOWCONFIGSTATUS_CONTEXT, which selects FlowConfigStatusRowRenderer.
   */
  @Override
  public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
    final Row row = getRowAt(rowIndex);

    if (row instanceof FlowDeviceRow) {
      final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);

      switch (aColumn) {
        case SELECTED_COLUMN:
          return BooleanCheckBoxCellEditor.CONTEXT;
        case DEVICEINTERFACE_COLUMN:
        case DESCRIPTION_COLUMN:
        case TAGS_COLUMN:
          return DEVICEINTERFACE_CONTEXT;
        case FNF_COLUMN:
        case TNF_COLUMN:
        case AVC_COLUMN:
        case MEDIANET_COLUMN:
        case CUSTOMFNF_COLUMN:
          return FLOWCONFIGSTATUS_CONTEXT;
        case DEVICETYPE_COLUMN:
          return DEVICETYPE_CONTEXT;
        default:
          break;
      }
    } else if (row instanceof FlowInterfaceRow) {
      final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);

      switch (aColumn) {
        case DEVICEINTERFACE_COLUMN:
        case DESCRIPTION_COLUMN:
        case TAGS_COLUMN:
          return DEVICEINTERFACE_CONTEXT;
        case FNF_COLUMN:
        case TNF_COLUMN:
        case AVC_COLUMN:
        case MEDIANET_COLUMN:
        case CUSTOMFNF_COLUMN:
          return FLOWFEATUREINTERFACE_CONTEXT;
        default:
          break;
      }
    }
    return super.getEditorContextAt(rowIndex, columnIndex);
  }

  /**
   * Columns with no case here, including IPADDRESS_COLUMN on device rows when the column list
   * grows, are typed as String by the fallback at the end.
   */
  @Override
  public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
    DefaultExpandableRow row = getRowAt(rowIndex);

    if (row instanceof FlowDeviceRow) {
      final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);

      switch (aColumn) {
        case SELECTED_COLUMN:
          return Boolean.class;
        case DEVICEINTERFACE_COLUMN:
        case DESCRIPTION_COLUMN:
        case TAGS_COLUMN:
          return String.class;
        case FNF_COLUMN:
        case TNF_COLUMN:
        case AVC_COLUMN:
        case MEDIANET_COLUMN:
        case CUSTOMFNF_COLUMN:
          return Icon.class;
        case DEVICETYPE_COLUMN:
          return FnfConfigType.class;
        // No context is returned for this column in getEditorContextAt, so the default context
        // applies, which matches the context-free Ipv4Address renderer registration.
        case IPADDRESS_COLUMN:
          return Ipv4Address.class;
        default:
          break;
      }
    } else if (row instanceof FlowInterfaceRow) {
      final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);

      switch (aColumn) {
        case SELECTED_COLUMN:
        case DESCRIPTION_COLUMN:
        case TAGS_COLUMN:
        case DEVICETYPE_COLUMN:
          return String.class;
        case DEVICEINTERFACE_COLUMN:
          return String.class;
        case FNF_COLUMN:
        case TNF_COLUMN:
        case AVC_COLUMN:
        case MEDIANET_COLUMN:
        case CUSTOMFNF_COLUMN:

          // Cells of an interface row whose feature is unavailable become String cells, so they
          // get a text renderer rather than a checkbox.
          if (((FlowInterfaceRow) row).isColumnFeatureAvailable(aColumn)) {
            return Boolean.class;
          } else {
            return String.class;
          }
        case IPADDRESS_COLUMN:
          // Needs both the flag and a non-null address; otherwise the cell is rendered as text.
          if (showInterfaceIpAddress && ((FlowInterfaceRow) row).getIpAddress() != null) {
            return Ipv4Address.class;
          } else {
            return String.class;
          }
        default:
          break;
      }
    }

    return String.class;
  }

  @Override
  public String getColumnName(int column) {
    // The renderers map the header text back to a column through FlowTreeColumn.getColumn(String),
    // so each title must identify a single column.
    final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(column);
    return aColumn.getTitle();
  }


  // Background1 for even rows
  protected final Color BACKGROUND1 = new Color(253, 253, 242);
  // Background2 for odd rows
  protected final Color BACKGROUND2 = new Color(255, 255, 255);

  /**
   * One CellStyle instance is reused and changed on every call, so a caller must use the returned
   * style before asking for another cell.
   */
  private CellStyle cellStyle = new CellStyle();

  public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {

    //where apt, make text bold

    Row row = getRowAt(rowIndex);

    int fontStyle;
    // Bold applies in configure mode to top-level rows and to device rows with children.
    if (isConfigureMode
      && (  row.getParent() == this.getRoot() ||
      (   row instanceof FlowDeviceRow
        && ( ((FlowDeviceRow)row).hasChildren() )
      )
    )
      ) {
      fontStyle = Font.BOLD;
    } else {
      fontStyle = Font.PLAIN;
    }

    // bold styling is disabled, always use plain text
    fontStyle = Font.PLAIN;
    cellStyle.setFontStyle(fontStyle);


    // apply font alignment
    int horizontalAlignment;

    final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);
    // Checkbox, status-icon and device-type columns are centred; all others default to left.
    switch (aColumn) {
      case SELECTED_COLUMN:
      case FNF_COLUMN:
      case TNF_COLUMN:
      case AVC_COLUMN:
      case MEDIANET_COLUMN:
      case CUSTOMFNF_COLUMN:
      case DEVICETYPE_COLUMN:
        horizontalAlignment = SwingConstants.CENTER;
        break;
      default:
        horizontalAlignment = SwingConstants.LEFT;
        break;
    }
    // A cell showing only the placeholder is centred in any column; for example, "-" in
    // DESCRIPTION_COLUMN is centred instead of left-aligned.
    if (row.getValueAt(columnIndex) instanceof String) {
      horizontalAlignment = ((String) row.getValueAt(columnIndex)).equals(NODATA_PLACEHOLDER) ? SwingConstants.CENTER : horizontalAlignment;
    }
    cellStyle.setHorizontalAlignment(horizontalAlignment);

    // apply font color
    cellStyle.setForeground(Color.BLACK);

    // apply background color - zebra
    cellStyle.setBackground((rowIndex % 2) == 0 ? BACKGROUND1 : BACKGROUND2);

    return cellStyle;
  }

  @Override
  public boolean isCellStyleOn() {
    return true;
  }

  /**
   * Renders device-type cells as a combo box that shows the current value; the cell editor for the
   * same column is registered separately.
   */
  private class ComboBoxRenderer extends javax.swing.JComboBox<String> implements javax.swing.table.TableCellRenderer {

    private final String[] deviceTypes;

    public ComboBoxRenderer(String[] deviceTypes) {
      super(deviceTypes);
      this.deviceTypes = deviceTypes;
    }

    @Override
    public java.awt.Component getTableCellRendererComponent(
      javax.swing.JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
      if (value instanceof FnfConfigType) {
        // The value is only applied when the column header matches the device-type title;
        // otherwise the combo box is returned showing whatever it showed last.
        if (FlowTreeColumn.DEVICETYPE_COLUMN.getTitle().equals(table.getColumnName(column))) {
          removeAllItems();
          // The model is rebuilt on every paint, so the list always holds the full set of names,
          // whatever was selected before.
          setModel(new javax.swing.DefaultComboBoxModel<>(deviceTypes));
          // Selection works by display name, so getDisplayName() must return one of the strings in
          // deviceTypes for the item to be shown.
          String anItem = ((FnfConfigType) value).getDisplayName();
          setSelectedItem(anItem);
        }
      }
      if (value instanceof String) {
        if (FlowTreeColumn.DEVICETYPE_COLUMN.getTitle().equals(table.getColumnName(column))) {
          removeAllItems();
          setModel(new javax.swing.DefaultComboBoxModel<>(deviceTypes));
          setSelectedItem((String) value);
        }
      }

      return this;
    }
  }


  /**
   * Adds per-cell tooltips from the row to the icon renderer for the flow-status columns.
   */
  private class FlowConfigStatusRowRenderer extends IconCellRenderer implements TableCellRenderer {

    public FlowConfigStatusRowRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
      final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

      try {
        // The table is cast to FlowDeviceTreeTable without a check; a different table type raises
        // an exception that is logged, and the cell is then drawn without a new tooltip.
        final Row aRow = ((FlowDeviceTreeTable) table).getRowAt(rowIndex);
        final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(table.getColumnName(columnIndex));
        String tooltip = "";

        if (aRow instanceof FlowInterfaceRow) {
          // Interface and device rows each supply their own tooltip for the column; any other row
          // type gets an empty tooltip.
          tooltip = ((FlowInterfaceRow) aRow).getTooltip(aColumn);
        } else if (aRow instanceof FlowDeviceRow) {
          tooltip = ((FlowDeviceRow) aRow).getTooltip(aColumn);
        }

        ((FlowConfigStatusRowRenderer) c).setToolTipText(tooltip);

        return c;
      } catch (Exception e) {
        LOGGER.error("", e);
      }

      return c;
    }
  }

  /**
   * Shows an address by its display name, shows other values through toString(), and shows null as
   * an empty cell.
   */
  public class Ipv4AddressCellRenderer extends DefaultTableCellRenderer {
    @Override
    protected void setValue(final Object value) {
      if (value instanceof Ipv4Address) {
        final Ipv4Address address = (Ipv4Address) value;
        setText(address.getDisplayName());
      } else {
        setText(value == null ? "" : value.toString());
      }
    }
  }

  /**
   * Checkbox renderer for selection and per-interface feature cells that also sets a tooltip from
   * the row.
   */
  private class BooleanDeviceInterfaceRowRenderer extends BooleanCheckBoxCellRenderer implements TableCellRenderer {

    public BooleanDeviceInterfaceRowRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
      final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

      try {
        // Unlike the status renderer, this one checks the table type, so in other tables it
        // returns the plain checkbox without a tooltip.
        if (table instanceof FlowDeviceTreeTable) {
          final Row aRow = ((FlowDeviceTreeTable) table).getRowAt(rowIndex);
          final FlowTreeColumn aColumn = FlowTreeColumn.getColumn(table.getColumnName(columnIndex));
          // Assumes the superclass returns a JCheckBox; if it does not, the cast fails, and the
          // exception is logged and the unchanged component returned.
          final JCheckBox comp = (JCheckBox) c;
          String tooltip = "";

          if (aRow instanceof FlowInterfaceRow) {
            tooltip = ((FlowInterfaceRow) aRow).getTooltip(aColumn);
          } else if (aRow instanceof FlowDeviceRow) {
            tooltip = ((FlowDeviceRow) aRow).getTooltip(aColumn);
          }

          comp.setToolTipText(tooltip);

          return comp;
        }
      } catch (Exception e) {
        LOGGER.error(e);
      }
      return c;
    }
  }
}
