/*
 * Backs a two-column blacklist table in which each row wraps a MappingAddress in an
 * EditableMappingAddress that carries an edited flag. The flag is shown as a checkbox and the
 * formatted address as text. Rows are added, removed or replaced by matching formatted address
 * strings. Each change fires the matching single-row event so a listening JTable updates only that
 * row. setAddressesConfirmed clears every edited flag once the caller has accepted the list.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.melritix.lanet.commons.core.ip.properties.EditableMappingAddress;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class BlacklistTableModel extends AbstractTableModel {

  private static final String[] COLUMN_NAMES = new String[]{" ", "IP Addresses"};

  private static final int EDITED_COLUMN = 0;

  private static final int ADDRESS_COLUMN = 1;

  /**
   * Row storage in display order; row index equals list index.
   */
  private List<EditableMappingAddress> addresses;

  /**
   * Rejects a null list outright; an empty list gives an empty table. Each address is wrapped
   * using the single-argument EditableMappingAddress constructor.
   */
  public BlacklistTableModel(List<MappingAddress> addresses) {
    if (addresses == null) {
      throw new IllegalArgumentException("no blacklist addresses.");
    }

    this.addresses = new ArrayList<>();
    for (MappingAddress address : addresses) {
      EditableMappingAddress editable = new EditableMappingAddress(address);
      this.addresses.add(editable);
    }
  }

  public BlacklistTableModel() {
    addresses = new ArrayList<>();
  }

  /**
   * Row index must be in range, as List.get throws otherwise.
   */
  public EditableMappingAddress getEditableMappingAddressForRow(int rowIndex) {
    return addresses.get(rowIndex);
  }

  @Override
  public String getColumnName(int column) {
    return COLUMN_NAMES[column];
  }

  @Override
  public int getColumnCount() {
    return COLUMN_NAMES.length;
  }

  // from AbstractTableModel
  @Override
  public int getRowCount() {
    return addresses.size();
  }

  /**
   * @param rowIndex row
   * @param columnIndex column
   * @return Boolean for the check box column, the formatted address for the address column.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Column 0 yields the edited flag as a Boolean, matching getColumnClass so the JTable draws a
    // checkbox; column 1 yields the formatted address text.
    EditableMappingAddress address = addresses.get(rowIndex);
    switch (columnIndex) {
      case EDITED_COLUMN:
        return address.isEdited();
      case ADDRESS_COLUMN:
        return address.getFormattedAddress();
      default:
        throw new IllegalArgumentException("cannot retrieve object for unsupported column index");
    }
  }

  @Override
  public Class<?> getColumnClass(int c) {
    switch (c) {
      case EDITED_COLUMN:
        return Boolean.class;
      case ADDRESS_COLUMN:
        return EditableMappingAddress.class;
      default:
        return String.class;
    }
  }

  public void addEditableMapping(MappingAddress address, boolean isEdited) {
    // Captured before the add, so it is the index the new row lands at; with 3 rows the new row is
    // 3.
    int newIndex = addresses.size();
    addresses.add(new EditableMappingAddress(address, isEdited));
    fireTableRowsInserted(newIndex, newIndex);
  }

  public void removeEditableMapping(MappingAddress address) {
    int removeIndex = -1;
    for (int pos = 0; pos < addresses.size(); pos++) {
      // Rows match on formatted text, so with duplicate rows only the first match is removed.
      if (addresses.get(pos).getFormattedAddress().equals(address.format())) {
        addresses.remove(pos);
        // Fired after removal with the removed index, as the JTable expects for a delete event.
        fireTableRowsDeleted(pos, pos);
        return;
      }
    }
    // Reached only when no row matched, so unmatched addresses end in an IllegalArgumentException.
    if (removeIndex == -1) {
      throw new IllegalArgumentException(
          "Can't find address in blacklist " + address.format());
    }
  }

  public void replaceEditableMapping(MappingAddress oldAddress, MappingAddress newAddress) {
    int removeIndex = -1;
    for (int pos = 0; pos < addresses.size(); pos++) {
      if (addresses.get(pos).getFormattedAddress().equals(oldAddress.format())) {
        // The replacement row is always marked edited, whatever the old row's flag was.
        addresses.set(pos, new EditableMappingAddress(newAddress, true));
        fireTableRowsUpdated(pos, pos);
        return;
      }
    }
    if (removeIndex == -1) {
      throw new IllegalArgumentException(
          "Can't find address in blacklist " + oldAddress.format());
    }
  }

  /**
   * Only the flags change; no table event is fired here.
   */
  public void setAddressesConfirmed() {
    for (EditableMappingAddress address : this.addresses) {
      address.setEdited(false);
    }
  }

}
