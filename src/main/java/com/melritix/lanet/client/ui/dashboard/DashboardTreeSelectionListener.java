/*
 * Turns a settled row selection in the dashboard tree table into a SelectionManagerEvent. The
 * selected row's kind (device, interface or VLAN, group, or other) picks the SelectionType, and
 * the row and its ancestors fill a small path of serial, device name, interface name and group
 * name. The event goes first to the dockable frame as its current selection and then to the
 * selection manager. Nothing happens while the selection is still adjusting or when no row is
 * selected.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.grid.TreeTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DashboardTreeSelectionListener implements ListSelectionListener {
  private final DashboardDockableFrame dockableFrame;
  private final TreeTable table;
  private final SelectionManager selectionManager;

  public DashboardTreeSelectionListener(
      DashboardDockableFrame dockableFrame, SelectionManager selectionManager, TreeTable table) {
    ValidationUtils.checkNull(dockableFrame);
    ValidationUtils.checkNull(table);
    this.dockableFrame = dockableFrame;
    this.table = table;
    this.selectionManager = selectionManager;
  }

  @Override
  public void valueChanged(final ListSelectionEvent lse) {

    if (lse.getValueIsAdjusting()) {
      return;
    }

    int index = table.getSelectedRow();
    if (index > -1) {
      DeviceSerial cachedSerial = null;
      // Slots used: 1 is the device serial string, 2 the device name, 3 the interface or VLAN row
      // name, 4 the enclosing group name; slot 0 is never written, and slot 4 is not passed to the
      // event.
      final String[] selectionPath = new String[] {null, null, null, null, null};
      GroupIdentifier groupId = null;
      // HOME is the default, so a row matching none of the specific kinds yields a HOME event with
      // every other field null.
      SelectionType type = SelectionType.HOME;

      // Every row in this table's model is expected to be a BaseExpandableRow; any other type
      // raises ClassCastException here.
      BaseExpandableRow row = (BaseExpandableRow) table.getRowAt(index);

      if (row instanceof DeviceExpandableRow) {
        DeviceExpandableRow deviceRow = (DeviceExpandableRow) row;
        type = SelectionType.DEVICE;
        selectionPath[1] = deviceRow.getSerial().getSerialString();
        selectionPath[2] = deviceRow.getName();
        cachedSerial = deviceRow.getSerial();
        // The group name is recorded only when the device sits directly under a group row; a
        // device at top level leaves slot 4 null.
        if (deviceRow.getParent() instanceof GroupExpandableRow) {
          GroupExpandableRow parent = (GroupExpandableRow) deviceRow.getParent();
          selectionPath[4] = parent.getName();
        }
      } else if (row instanceof InterfaceExpandableRow || row instanceof VlanExpandableRow) {
        BaseExpandableRow interRow = row;
        String parentSerial;
        String parentName;
        if (interRow.getParent() instanceof DeviceExpandableRow) {
          DeviceExpandableRow parent = (DeviceExpandableRow) interRow.getParent();
          parentSerial = parent.getSerial().getSerialString();
          parentName = parent.getName();
          cachedSerial = parent.getSerial();

          // The group is the interface row's grandparent, found through the device row.
          if (parent.getParent() instanceof GroupExpandableRow) {
            GroupExpandableRow grandParent = (GroupExpandableRow) parent.getParent();
            selectionPath[4] = grandParent.getName();
          }
        } else {
          DeviceExpandableRow parent = (DeviceExpandableRow) interRow.getParent();
          parentSerial = parent.getSerial().getSerialString();
          parentName = parent.getName();
          cachedSerial = parent.getSerial();

          if (parent.getParent() instanceof GroupExpandableRow) {
            GroupExpandableRow grandParent = (GroupExpandableRow) parent.getParent();
            selectionPath[4] = grandParent.getName();
          }
        }
        type = SelectionType.INTERFACE;
        selectionPath[1] = parentSerial;
        selectionPath[2] = parentName;
        selectionPath[3] = interRow.getName();
      } else if (row instanceof GroupExpandableRow) {
        type = SelectionType.GROUP;
        selectionPath[4] = row.getName();
        groupId = ((GroupExpandableRow) row).getId();
      } else if (row instanceof BaseExpandableRow) {
        // home
        type = SelectionType.HOME;
      }

      DeviceSerial serial = null;
      // Only DEVICE and INTERFACE selections have slot 1 filled, so only they rebuild a
      // DeviceSerial from its string; HOME and GROUP keep a null serial.
      if (type != SelectionType.HOME && type != SelectionType.GROUP) {
        serial = new DeviceSerial(selectionPath[1]);
      }

      final SelectionManagerEvent sme =
          new SelectionManagerEvent(
              type, serial, selectionPath[2], selectionPath[3], groupId);

      // The frame records the selection before the selection manager hears of it.
      dockableFrame.setCurrentSelection(sme);

      selectionManager.select(sme);
    }
  }
}
