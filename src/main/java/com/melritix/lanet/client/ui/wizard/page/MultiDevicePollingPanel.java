/*
 * Shows one table row per device, with checkboxes for polling, QoS, flow, IP SLA, routing and LAN
 * polling and a poll interval, and copies the chosen values into each device's settings when
 * processPolling is called. Each row is a PollOption snapshot built from a DeviceModel.
 * PollingOptionsTableModel serves and edits those rows, and column renderers show either a
 * checkbox or "N/A" depending on the license flags and the device. Every edit passes a capability
 * check, updates the row, and records the device serial in paired enable/disable sets or in the
 * interval map. The license flags are read once in the constructor, and until
 * setValidatedDeviceList supplies devices the table has no rows and processPolling changes
 * nothing.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.grid.JideTable;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Edits made in the table change only PollOption rows; no DeviceModel is touched until
 * processPolling runs.
 */
public class MultiDevicePollingPanel extends JPanel {

  private final ClientServices clientServices;
  private final ClientActions clientActions;

  /**
   * Column indexes. They must follow the order of names in PollingOptionsTableModel.columnNames,
   * because widths, getValueAt, isCellEditable and setValueAt work by index while renderers are
   * matched by header name.
   */
  private static final int DEVICE_COLUMN = 0;
  private static final int POLL_COLUMN = 1;
  private static final int QoS_COLUMN = 2;
  private static final int NETFLOW_COLUMN = 3;
  private static final int IPSLA_COLUMN = 4;
  private static final int ADJACENCY_COLUMN = 5;
  private static final int LAN_COLUMN = 6;
  private static final int INTERVAL_COLUMN = 7;

  /**
   * The order of steps matters here. initComponents creates the table and labels that the
   * following lines configure, and the license flags are set before setupDevicePollTable installs
   * the model and renderers that read them. The first table build uses the empty list that
   * validatedDeviceList starts with.
   */
  public MultiDevicePollingPanel(final ClientServices services) {
    clientServices = services;
    clientActions = services.getClientActions();
    initComponents();

    // Replaces the single-line note set in initComponents with a two-line HTML note.
    annotationLabel.setText("<html>* LAN polling occurs every 15 minutes<br>* For SNMP v3, please see the User Guide on configuring LAN polling.<html>");
    // Paints the empty viewport area below the last row in the table's own background colour
    // instead of the scroll pane's.
    optionScrollPane.getViewport().setBackground(optionTable.getBackground());

    LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
    // QoS counts as licensed when either monitoring or configuration is licensed.
    qosLicenseEnabled = licenseFeatures.isQosMonitoringEnabled() || licenseFeatures.isQosConfigurationEnabled();
    netFlowLicenseEnabled = licenseFeatures.isNetFlowEnabled();
    ipslaLicenseEnabled = licenseFeatures.isIpSlaEnabled();
    routingLicenseEnabled = licenseFeatures.isRoutingEnabled();
    lanLicenseEnabled = licenseFeatures.isLanEnabled();

    setupDevicePollTable();
    // Listens to both press and release because Swing reports the popup trigger on press on some
    // platforms and on release on others. showPopup ignores any event that is not the trigger.
    optionTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent me) {
        showPopup(me);
      }

      @Override
      public void mouseReleased(MouseEvent me) {
        showPopup(me);
      }
    });
  }

  /**
   * Rebuilds the rows as one fresh PollOption per given device, which drops any edits still held
   * in the previous rows. The enable/disable sets and the interval map are left as they are.
   */
  void setValidatedDeviceList(List<DeviceModel> validatedDeviceList) {
    this.validatedDeviceList = validatedDeviceList;
    setupDevicePollTable();
    // Signals that all rows changed, so the table repaints from the new model.
    optionTable.tableChanged(new TableModelEvent(pollingOptionsModel));
    // Marks that the first device list has been supplied; later calls leave it false.
    initialLoad = false;
  }

  /**
   * For each row, the device's DeviceSettingsModel is rebuilt through chained with... calls, each
   * result being reassigned, and the final object is set back on the DeviceModel. The flags come
   * from the row's stored fields, not from the masked values that getValueAt shows.
   */
  public void processPolling() {
    for (PollOption option : pollingOptionsModel.pollOptions) {
      DeviceModel deviceModel = option.getDeviceModel();
      DeviceSettingsModel settings = deviceModel.getDeviceSettingsModel();
      settings = settings.withPollInterval(option.getPollInterval());
      settings = settings.withEnablePoll(option.pollEnabled);
      settings = settings.withEnableQosPoll(option.pollQoS);
      settings = settings.withEnableIpslaPoll(option.pollIpSla);
      settings = settings.withEnableRoutingPoll(option.pollAdjacency);
      // A device whose NetFlow polling type is NONE always gets flow polling switched off here,
      // whatever the row holds.
      if (option.netFlowEnabled) {
        settings = settings.withEnableNetflowPoll(option.pollNetFlow);
      } else {
        settings = settings.withEnableNetflowPoll(false);
      }
      settings = settings.withEnableLanPoll(option.pollLan);
      deviceModel.setDeviceSettingsModel(settings);
    }
  }

  /**
   * On an empty list a notice label is shown and the table gets a model with no rows.
   */
  private void setupDevicePollTable() {
    // The notice is visible exactly when no devices are listed.
    noDevicesLabel.setVisible(validatedDeviceList == null || validatedDeviceList.size() == 0);

    List<PollOption> pollOptions = new ArrayList<PollOption>();

    // Each device gets a new PollOption, so every row's flags start from that device's current
    // settings.
    for (DeviceModel device : validatedDeviceList) {
      PollOption pollOption = new PollOption(device);
      pollOptions.add(pollOption);
    }

    pollingOptionsModel = new PollingOptionsTableModel(pollOptions);

    // Setting a new model makes JTable recreate its columns from the model, which drops earlier
    // widths, renderers and editors. That is why everything below is applied again on each
    // rebuild.
    optionTable.setModel(pollingOptionsModel);
    optionTable.setShowVerticalLines(false);
    optionTable.getTableHeader().setReorderingAllowed(false);

    // Widths are applied by index constant, so they assume the model's column order.
    optionTable.getColumnModel().getColumn(DEVICE_COLUMN).setPreferredWidth(160);
    optionTable.getColumnModel().getColumn(DEVICE_COLUMN).setMinWidth(50);
    optionTable.getColumnModel().getColumn(POLL_COLUMN).setPreferredWidth(40);
    optionTable.getColumnModel().getColumn(POLL_COLUMN).setMinWidth(35);
    optionTable.getColumnModel().getColumn(QoS_COLUMN).setPreferredWidth(40);
    optionTable.getColumnModel().getColumn(QoS_COLUMN).setMinWidth(35);
    optionTable.getColumnModel().getColumn(NETFLOW_COLUMN).setPreferredWidth(40);
    optionTable.getColumnModel().getColumn(NETFLOW_COLUMN).setMinWidth(40);
    optionTable.getColumnModel().getColumn(IPSLA_COLUMN).setPreferredWidth(50);
    optionTable.getColumnModel().getColumn(IPSLA_COLUMN).setMinWidth(50);
    optionTable.getColumnModel().getColumn(ADJACENCY_COLUMN).setPreferredWidth(50);
    optionTable.getColumnModel().getColumn(ADJACENCY_COLUMN).setMinWidth(50);
    optionTable.getColumnModel().getColumn(LAN_COLUMN).setPreferredWidth(40);
    optionTable.getColumnModel().getColumn(LAN_COLUMN).setMinWidth(40);
    optionTable.getColumnModel().getColumn(INTERVAL_COLUMN).setPreferredWidth(80);
    optionTable.getColumnModel().getColumn(INTERVAL_COLUMN).setMinWidth(60);
    // Renderers and editors are attached by matching each column's header name, not by its index.
    for (int i = 0; i < optionTable.getColumnCount(); i++) {
      if (COLUMN_NAME_POLL_INTERVAL.equals(optionTable.getColumnName(i))) {
        // The interval choices are PollingInterval's millisecond values. One vector backs the
        // display combo and another combo built from it serves as the editor. timeRenderer shows
        // the values as formatted durations in both.
        Vector<Long> intervals = new Vector<Long>(PollingInterval.getMillisList());
        optionTable.getColumnModel().getColumn(i).setCellRenderer(new ComboBoxRenderer(intervals));
        JComboBox combo = new JComboBox(intervals.toArray());
        combo.setRenderer(timeRenderer);
        optionTable.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(combo));
      }
      if (COLUMN_NAME_POLL_QOS.equals(optionTable.getColumnName(i))) {
        // Shows a checkbox only when QoS is licensed and the device is either not monitor-only or
        // is currently configuring; otherwise the cell reads N/A. For example, a monitor-only
        // device that is not configuring shows N/A even when QoS is licensed.
        optionTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                         boolean hasFocus, int row, int column) {

            PollOption option = pollingOptionsModel.getRow(row);
            boolean converting = option.getDeviceModel().isConfiguring();
            // The monitor-only flag comes from the settings captured when the row was built, while
            // the configuring flag is read from the live DeviceModel at paint time.
            boolean monitorOnly = option.deviceSettingsModel.isMonitorOnly();

            boolean showCheckBox = false;
            if (qosLicenseEnabled) {
              if (!monitorOnly) {
                showCheckBox = true;
              } else if (monitorOnly && converting) {
                showCheckBox = true;
              }
            }

            if (showCheckBox) {
              // The table's default Boolean renderer draws the cell as a checkbox.
              return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value,
                  isSelected, hasFocus, row, column);
            }

            // DefaultTableCellRenderer returns itself, a JLabel, which is reused here to show
            // centred N/A text.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setText("N/A");
            label.setHorizontalAlignment(SwingConstants.CENTER);
            return label;
          }
        });
      }
      if (COLUMN_NAME_POLL_NETFLOW.equals(optionTable.getColumnName(i))) {
        // A checkbox needs both the flow license and a device whose NetFlow polling type is not
        // NONE.
        optionTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                         boolean hasFocus, int row, int column) {
            PollOption option = pollingOptionsModel.getRow(row);

            if (netFlowLicenseEnabled && option.isNetFlowEnabled()) {
              return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value,
                  isSelected, hasFocus, row, column);
            }

            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setText("N/A");
            label.setHorizontalAlignment(SwingConstants.CENTER);
            return label;
          }
        });
      }
      if (COLUMN_NAME_POLL_IP_SLA.equals(optionTable.getColumnName(i))) {
        // IP SLA cells show a checkbox whenever IP SLA is licensed and N/A otherwise.
        optionTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                         boolean hasFocus, int row, int column) {
            PollOption option = pollingOptionsModel.getRow(row);
            IpSlaCommandType ipSlaCommandType = option.getIpSlaCommandType();

            if (!ipslaLicenseEnabled) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
              label.setText("N/A");
              label.setHorizontalAlignment(SwingConstants.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);
          }
        });
      }
      if (COLUMN_NAME_POLL_ROUTING.equals(optionTable.getColumnName(i))) {
        // Routing cells depend only on the routing license.
        optionTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                         boolean hasFocus, int row, int column) {
            PollOption option = pollingOptionsModel.getRow(row);

            if (!routingLicenseEnabled) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
              label.setText("N/A");
              label.setHorizontalAlignment(SwingConstants.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);
          }
        });
      }
      if (COLUMN_NAME_POLL_LAN.equals(optionTable.getColumnName(i))) {
        // LAN cells depend only on the LAN license.
        optionTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                         boolean hasFocus, int row, int column) {
            PollOption option = pollingOptionsModel.getRow(row);

            if (!lanLicenseEnabled) {
              JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
              label.setText("N/A");
              label.setHorizontalAlignment(SwingConstants.CENTER);
              return label;
            }

            return table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);
          }
        });
      }
    }
  }

  /**
   * Draws interval cells as a combo box that shows the row's value. It keeps its own sorted copy
   * of the choices so that a value outside the standard list can still be added and shown. One
   * instance paints every row, so it is reconfigured and returned on each call.
   */
  private class ComboBoxRenderer extends JComboBox implements TableCellRenderer {
    private Vector<Long> intervals = new Vector<Long>();

    public ComboBoxRenderer(Vector<Long> intervals) {
      super(intervals);
      this.intervals.addAll(intervals);
      setRenderer(timeRenderer);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Example: if the list holds 60000 and 300000 and a row's interval is 120000, the value
      // 120000 is added, sorting gives 60000, 120000, 300000, and the combo gets a new model over
      // that list.
      if (!intervals.contains((Long) value) && value instanceof Long) {
        intervals.add((Long) value);
        Collections.sort(intervals);
        removeAllItems();
        setModel(new DefaultComboBoxModel<Long>(intervals));
      }

      // Selecting the value makes the closed combo display this row's interval.
      setSelectedItem(value);
      return this;
    }
  }

  /**
   * Serves PollOption rows to the table. Column order follows columnNames, which must line up with
   * the index constants.
   */
  private class PollingOptionsTableModel extends AbstractTableModel {

    private String[] columnNames = {COLUMN_NAME_DEVICE_NAME,
        COLUMN_NAME_ENABLE_POLLING,
        COLUMN_NAME_POLL_QOS,
        COLUMN_NAME_POLL_NETFLOW,
        COLUMN_NAME_POLL_IP_SLA,
        COLUMN_NAME_POLL_ROUTING,
        COLUMN_NAME_POLL_LAN,
        COLUMN_NAME_POLL_INTERVAL};
    private List<PollOption> pollOptions;

    public PollingOptionsTableModel(List<PollOption> pollOptions) {
      this.pollOptions = pollOptions;
    }

    @Override
    public int getColumnCount() {
      return columnNames.length;
    }

    @Override
    public int getRowCount() {
      return pollOptions.size();
    }

    @Override
    public String getColumnName(int col) {
      return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
      PollOption pollOption = pollOptions.get(row);
      // For checkbox columns, a cell that is not editable always reads false, so a feature ruled
      // out by the license or the device shows unchecked whatever the row stores. The result is a
      // Boolean in either case.
      switch (col) {
        case QoS_COLUMN:
        case NETFLOW_COLUMN:
        case IPSLA_COLUMN:
        case ADJACENCY_COLUMN:
        case LAN_COLUMN:
          if (!isCellEditable(row, col)) {
            return Boolean.FALSE;
          }
      }
      switch (col) {
        case DEVICE_COLUMN:
          return pollOption.getSystemName();
        case POLL_COLUMN:
          return pollOption.isPollEnabled();
        case QoS_COLUMN:
          return pollOption.isPollQoS();
        case NETFLOW_COLUMN:
          return pollOption.isPollNetFlow();
        case IPSLA_COLUMN:
          return pollOption.isPollIpSla();
        case ADJACENCY_COLUMN:
          return pollOption.isPollAdjacency();
        case LAN_COLUMN:
          return pollOption.isPollLan();
        case INTERVAL_COLUMN:
          return pollOption.getPollInterval();
      }
      // Any column index outside the eight defined ones returns an empty string.
      return "";
    }

    public PollOption getRow(int row) {
      return pollOptions.get(row);
    }

    /**
     * The column class is taken from row 0's value: String for the device name, Boolean for the
     * checkbox columns, which makes the table use its checkbox renderer and editor for them, and
     * Long for the interval, since the primitive long is boxed.
     */
    @Override
    public Class getColumnClass(int c) {
      return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {

      switch (col) {
        case DEVICE_COLUMN:
                //Device column is not editable, ever
          return false;

        case POLL_COLUMN:
          return true;
        case QoS_COLUMN:
          return getRow(row).isPollQoSEnabled() && qosLicenseEnabled;
        case NETFLOW_COLUMN:
          return getRow(row).isNetFlowEnabled() && netFlowLicenseEnabled;
        case IPSLA_COLUMN:
          return getRow(row).isIpSlaEnabled() && ipslaLicenseEnabled;
        case ADJACENCY_COLUMN:
          return getRow(row).isAdjacencyEnabled() && routingLicenseEnabled;
        case LAN_COLUMN:
          return getRow(row).isLanEnabled() && lanLicenseEnabled;
        case INTERVAL_COLUMN:
          return true;
        default:
          return false;
      }

    }

    @Override
    public void setValueAt(Object value, int row, int col) {
      PollOption pollOption = pollOptions.get(row);
      // The serial is the key for every enable/disable set and for the interval map.
      DeviceSerial serial = pollOption.getSerial();

      switch (col) {
        case POLL_COLUMN:
          if (value instanceof Boolean) {
            if (!clientActions.requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
              return;
            }

            pollOption.setPollEnabled(((Boolean) value).booleanValue());
            // Turning polling off passes the same false value to the flow, IP SLA and routing
            // columns, each going through the full path including the capability check; QoS and
            // LAN keep their values. Example: unchecking Poll on a row with flow on runs
            // setValueAt(false, row, NETFLOW_COLUMN), which moves the serial to the flow disable
            // set. Because that value is false, the call does not turn Poll back on, so the
            // recursion ends.
            if (!pollOption.isPollEnabled()) {
              toEnableSet.remove(serial);
              toDisableSet.add(serial);
              setValueAt(value, row, NETFLOW_COLUMN);
              setValueAt(value, row, IPSLA_COLUMN);
              setValueAt(value, row, ADJACENCY_COLUMN);
            } else {
              toEnableSet.add(serial);
              toDisableSet.remove(serial);
            }
            // Fires only for the Poll cell; the cascaded calls fire updates for their own cells.
            fireTableCellUpdated(row, col);
          }
          break;

        case QoS_COLUMN:
          if (value instanceof Boolean) {
            if (!clientActions.requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
              return;
            }

            pollOption.setPollQoS(((Boolean) value).booleanValue());
            // Adding the serial to one set of the pair and removing it from the other keeps it in
            // at most one of them, so the last change wins.
            if (!pollOption.isPollQoS()) {
              toEnableQoSSet.remove(serial);
              toDisableQoSSet.add(serial);
            } else {
              toEnableQoSSet.add(serial);
              toDisableQoSSet.remove(serial);
            }

            // Checking a feature on a row whose polling is off also turns polling on, through the
            // POLL_COLUMN branch. Unchecking a feature never changes polling.
            if ((Boolean) value == true && !pollOption.isPollEnabled()) {
              setValueAt(true, row, POLL_COLUMN);
            }

            fireTableCellUpdated(row, col);
          }
          break;

        case NETFLOW_COLUMN:
          if (value instanceof Boolean) {
            if (!clientActions.requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
              return;
            }

            pollOption.setPollNetFlow(((Boolean) value).booleanValue());
            if (!pollOption.isPollNetFlow()) {
              toEnableNetFlowSet.remove(serial);
              toDisableNetFlowSet.add(serial);
            } else {
              toEnableNetFlowSet.add(serial);
              toDisableNetFlowSet.remove(serial);
            }

            // Same rule as for QoS: enabling flow forces polling on.
            if ((Boolean) value == true && !pollOption.isPollEnabled()) {
              setValueAt(true, row, POLL_COLUMN);
            }

            fireTableCellUpdated(row, col);
          }
          break;

        case IPSLA_COLUMN:
          if (value instanceof Boolean) {
            if (!clientActions.requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
              return;
            }

            pollOption.setPollIpSla(((Boolean) value).booleanValue());
            if (!pollOption.isPollIpSla()) {
              toEnableIpSlaSet.remove(serial);
              toDisableIpSlaSet.add(serial);
            } else {
              toEnableIpSlaSet.add(serial);
              toDisableIpSlaSet.remove(serial);
            }
            // Enabling IP SLA forces polling on as well.
            if ((Boolean) value == true && !pollOption.isPollEnabled()) {
              setValueAt(true, row, POLL_COLUMN);
            }
            fireTableCellUpdated(row, col);
          }
          break;

        case ADJACENCY_COLUMN:
          if (value instanceof Boolean) {
            if (!clientActions.requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
              return;
            }

            pollOption.setPollAdjacency(((Boolean) value).booleanValue());
            if (!pollOption.isPollAdjacency()) {
              toEnableRoutingSet.remove(serial);
              toDisableRoutingSet.add(serial);
            } else {
              toEnableRoutingSet.add(serial);
              toDisableRoutingSet.remove(serial);
            }
            // Enabling routing forces polling on as well.
            if ((Boolean) value == true && !pollOption.isPollEnabled()) {
              setValueAt(true, row, POLL_COLUMN);
            }
            fireTableCellUpdated(row, col);
          }
          break;

        case LAN_COLUMN:
          if (value instanceof Boolean) {
            if (!clientActions.requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
              return;
            }

            pollOption.setPollLan(((Boolean) value).booleanValue());
            if (!pollOption.isPollLan()) {
              toEnableLanSet.remove(serial);
              toDisableLanSet.add(serial);
            } else {
              toEnableLanSet.add(serial);
              toDisableLanSet.remove(serial);
            }
            // Enabling LAN forces polling on, but turning polling off does not clear LAN.
            if ((Boolean) value == true && !pollOption.isPollEnabled()) {
              setValueAt(true, row, POLL_COLUMN);
            }
            fireTableCellUpdated(row, col);
          }
          break;

        case INTERVAL_COLUMN:
          // Only Long values are accepted, which matches the items of the interval combo editor.
          // The map keeps the latest interval per serial, overwriting earlier entries.
          if (value instanceof Long) {
            if (!clientActions.requireCapabilities(null, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
              return;
            }

            pollOption.setPollInterval(((Long) value).longValue());
            intervalChangeMap.put(serial, (Long) value);
            fireTableCellUpdated(row, col);
          }
          break;
        default:
          break;

      }
    }

  }


  /**
   * Builds a context menu for the clicked column. The device column gets no menu. The interval
   * column gets one item per PollingInterval. A checkbox column gets Select all and Select none
   * when its clicked cell is editable.
   */
  private void showPopup(MouseEvent me) {
    if (me.isPopupTrigger()) {
      final int colAtPoint = optionTable.columnAtPoint(me.getPoint());
      final int rowAtPoint = optionTable.rowAtPoint(me.getPoint());
      if (COLUMN_NAME_DEVICE_NAME.equals(optionTable.getColumnName(colAtPoint))) {
        return;
      }

      // Generate a popup menu
      JPopupMenu popup = new JPopupMenu();
      if (COLUMN_NAME_POLL_INTERVAL.equals(optionTable.getColumnName(colAtPoint))) {
        // User has right clicked the Interval column
        for (final PollingInterval interval : PollingInterval.values()) {
          // Add an item for every interval
          popup.add(new AbstractAction(interval.getDisplayName()) {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Set all rows to the selected interval
              for (int row = 0; row < optionTable.getRowCount(); row++) {
                // optionTable.setValueAt converts the view index to the model index and calls the
                // model's setValueAt. Each row therefore goes through the capability check and
                // bookkeeping, and a denied check skips only that row.
                optionTable.setValueAt(interval.getMillis(), row, colAtPoint);
              }
            }
          });
        }
      } else {
        // User has right clicked a checkbox column
        if (pollingOptionsModel.isCellEditable(rowAtPoint, colAtPoint)) {
          // Editability is judged only for the clicked row. JTable.setValueAt does not consult
          // isCellEditable, so every row's flag is set, although rows whose cell is not editable
          // still read false through getValueAt.
          popup.add(new AbstractAction("Select all") {
            @Override
            public void actionPerformed(ActionEvent ae) {
              for (int row = 0; row < optionTable.getRowCount(); row++) {
                optionTable.setValueAt(true, row, colAtPoint);
              }
            }
          });
          // On the Poll column, Select none also clears flow, IP SLA and routing for each row,
          // through the cascade in setValueAt.
          popup.add(new AbstractAction("Select none") {
            @Override
            public void actionPerformed(ActionEvent ae) {
              for (int row = 0; row < optionTable.getRowCount(); row++) {
                optionTable.setValueAt(false, row, colAtPoint);
              }
            }
          });
        }
      }

      // Display popup menu
      popup.show(me.getComponent(), me.getX(), me.getY());
    }
  }

  /**
   * Shows millisecond Long values as formatted durations in combo lists; any other value keeps the
   * default text.
   */
  private static final class TimeRenderer extends DefaultListCellRenderer {

    private TimeIntervalFormat timeFormat = new TimeIntervalFormat();

    @Override
    public Component getListCellRendererComponent(final JList list,
                                                  final Object value,
                                                  final int index,
                                                  final boolean selected,
                                                  final boolean cellHasFocus) {

      Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);

      if (c instanceof JLabel && value instanceof Long) {

        JLabel label = (JLabel) c;

        label.setText(timeFormat.format(value));

        // Colours are set again after the text changes so that items follow the list's selection
        // and normal colours. DefaultListCellRenderer returns itself, so c is this renderer and
        // setForeground applies to the returned label.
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
   * Snapshot of one device's polling settings, taken when the row is built. The setters change
   * only this snapshot until processPolling copies it back to the device.
   */
  private class PollOption {
    private final DeviceModel deviceModel;
    private final DeviceInfoModel deviceInfoModel;
    private final DeviceSettingsModel deviceSettingsModel;

    private boolean pollEnabled;
    private long interval;
    private boolean pollQoS;
    private boolean pollNetFlow;
    private boolean pollIpSla;
    private boolean pollAdjacency;
    private boolean pollLan;
    private boolean netFlowEnabled;
    private boolean ipSlaEnabled;
    private boolean qosEnabled;
    private boolean adjacencyEnabled;
    private boolean lanEnabled;

    public PollOption(DeviceModel deviceModel) {
      // A null device is rejected at once, so every row holds a device, info model and settings
      // model.
      if (deviceModel == null) {
        throw new IllegalArgumentException("deviceModel is null");
      }
      this.deviceModel = deviceModel;
      deviceInfoModel = deviceModel.getDeviceInfoModel();
      deviceSettingsModel = deviceModel.getDeviceSettingsModel();

      pollEnabled = deviceSettingsModel.isEnablePoll();
      interval = deviceSettingsModel.getPollInterval();
      pollQoS = deviceSettingsModel.isEnableQosPoll();
      pollNetFlow = deviceSettingsModel.isEnableNetflowPoll();
      pollIpSla = deviceSettingsModel.isEnableIpslaPoll();
      pollAdjacency = deviceSettingsModel.isEnableRoutingPoll();
      pollLan = deviceSettingsModel.isEnableLanPoll();

      // Flow can only be offered when the device has a NetFlow polling type other than NONE.
      netFlowEnabled = deviceSettingsModel.getNetflowPollingType() != NetflowPollingType.NONE;

      // These options are always offered; editability is then decided by the license
      qosEnabled = true;
      adjacencyEnabled = true;
      ipSlaEnabled = true;
      lanEnabled = true;
    }

    public DeviceModel getDeviceModel() {
      return deviceModel;
    }

    /**
     * The serial keys the enable/disable sets and the interval map.
     */
    public DeviceSerial getSerial() {
      return deviceInfoModel.getSerial();
    }
    public String getSystemName() {
      return deviceInfoModel.getSystemName();
    }

    public boolean isPollEnabled() {
      return pollEnabled;
    }

    public void setPollEnabled(boolean pollEnabled) {
      this.pollEnabled = pollEnabled;
    }

    public long getPollInterval() {
      return interval;
    }

    public void setPollInterval(long interval) {
      this.interval = interval;
    }

    /**
     * Returns a boxed Boolean, which isCellEditable unboxes when it combines the value with the
     * license flag.
     */
    public Boolean isNetFlowEnabled() {
      return netFlowEnabled;
    }

    public Boolean isIpSlaEnabled() {
      return ipSlaEnabled;
    }

    public Boolean isAdjacencyEnabled() {
      return adjacencyEnabled;
    }

    public Boolean isLanEnabled() {
      return lanEnabled;
    }

    public boolean isPollQoS() {
      return pollQoS;
    }

    public boolean isPollQoSEnabled() {
      return qosEnabled;
    }

    public void setPollQoS(boolean pollQoS) {
      this.pollQoS = pollQoS;
    }

    public Boolean isPollNetFlow() {
      return pollNetFlow;
    }

    public void setPollNetFlow(boolean pollNetFlow) {
      this.pollNetFlow = pollNetFlow;
    }

    public Boolean isPollIpSla() {
      return pollIpSla;
    }

    public void setPollIpSla(boolean pollIpSla) {
      this.pollIpSla = pollIpSla;
    }

    public Boolean isPollAdjacency() {
      return pollAdjacency;
    }

    public void setPollAdjacency(boolean pollAdjacency) {
      this.pollAdjacency = pollAdjacency;
    }

    public boolean isPollLan() {
      return pollLan;
    }

    public void setPollLan(boolean pollLan) {
      this.pollLan = pollLan;
    }

    public IpSlaCommandType getIpSlaCommandType() {
      return deviceInfoModel.getIpSlaType();
    }
  }

  /**
   * Shared by the interval editor combo and every ComboBoxRenderer. As an instance field it is set
   * before the constructor body runs, so setupDevicePollTable can use it during the first build.
   */
  private final ListCellRenderer timeRenderer = new TimeRenderer();

  private static final String COLUMN_NAME_ENABLE_POLLING = "Poll";
  private static final String COLUMN_NAME_DEVICE_NAME = "Device";
  private static final String COLUMN_NAME_POLL_INTERVAL = "Interval";
  private static final String COLUMN_NAME_POLL_QOS = "QoS";
  private static final String COLUMN_NAME_POLL_NETFLOW = "Flow";
  private static final String COLUMN_NAME_POLL_IP_SLA = "IP SLA";
  private static final String COLUMN_NAME_POLL_ROUTING = "Routing";
  private static final String COLUMN_NAME_POLL_LAN = "LAN*";
  /**
   * Starts empty, so the constructor's first table build has no rows.
   */
  private List<DeviceModel> validatedDeviceList = new ArrayList<DeviceModel>();
  /**
   * Holds the latest interval chosen for each device serial.
   */
  private Map<DeviceSerial, Long> intervalChangeMap = new HashMap<DeviceSerial, Long>();
  /**
   * Each feature has a pair of sets: an edit adds the serial to one set of the pair and removes it
   * from the other.
   */
  private Set<DeviceSerial> toEnableSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toDisableSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toEnableQoSSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toDisableQoSSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toEnableNetFlowSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toDisableNetFlowSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toEnableIpSlaSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toDisableIpSlaSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toEnableRoutingSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toDisableRoutingSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toEnableLanSet = new HashSet<DeviceSerial>();
  private Set<DeviceSerial> toDisableLanSet = new HashSet<DeviceSerial>();
  /**
   * Start as true but are overwritten from the license features in the constructor before the
   * table is built.
   */
  private boolean qosLicenseEnabled = true;
  private boolean netFlowLicenseEnabled = true;
  private boolean ipslaLicenseEnabled = true;
  private boolean routingLicenseEnabled = true;
  private boolean lanLicenseEnabled = true;
  /**
   * Replaced on every rebuild. Renderers look rows up in the current instance when they paint.
   */
  PollingOptionsTableModel pollingOptionsModel;
  /**
   * Becomes false once setValidatedDeviceList has run.
   */
  private boolean initialLoad = true;


    private JLabel annotationLabel;
    /**
     * Final and created together with the panel, unlike the other components, which initComponents
     * creates.
     */
    private final JLabel noDevicesLabel = new JLabel("  There are no devices added to the application.");
    private JScrollPane optionScrollPane;
    private JTable optionTable;
    /**
     * The placeholder model and note text set here are replaced later by setupDevicePollTable and
     * the constructor.
     */
    private void initComponents() {
        optionScrollPane = new JScrollPane();
        optionTable = new JTable();
        // Replaces the plain JTable just created, so only the JideTable is shown and used.
        optionTable = new JideTable();
        annotationLabel = new JLabel();
        optionTable.setModel(new DefaultTableModel(new Object[][] {
                { null, null, null, null },
                { null, null, null, null },
                { null, null, null, null },
                { null, null, null, null }
            }, new String[] { "Device", "CEF",
                "NBAR", "NetFlow Type"
        }));
        optionTable.setShowHorizontalLines(false);
        optionTable.setShowVerticalLines(false);
        optionScrollPane.setViewportView(optionTable);

        annotationLabel.setText("* LAN polling occurs every 15 minutes");


        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // All three components share one column between container gaps; the scroll pane prefers a
        // width of 400 pixels and can grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(noDevicesLabel)
                    .addComponent(optionScrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .addComponent(annotationLabel))
                .addContainerGap())
        );
        // Vertically the notice sits above a scroll pane with its height fixed at 275 pixels, and
        // a stretching gap pushes the note to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(noDevicesLabel)
                .addComponent(optionScrollPane, GroupLayout.PREFERRED_SIZE, 275, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(annotationLabel))
        );
    }

}
