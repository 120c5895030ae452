/*
 * Table model that holds ServerMountInfo entries as four columns: directory, type, status text and
 * mount id. Every access to the backing list is synchronized on the list, so background threads
 * can take copies through getMountInfos or getFiles while the EDT reads rows. setMounts replaces
 * all rows at once, and setValueAt accepts only the status column.
 */
package com.melritix.lanet.server.management.ui.mounts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import net.jcip.annotations.GuardedBy;

public class MountsTableModel extends AbstractTableModel {

  /**
   * Must match the column that getValueAt maps to the status text.
   */
  public static final int STATUS_COLUMN = 2;
  private static final int NUM_COLUMNS = 4;
  public static final String AVAILABLE = "Available";
  public static final String UNAVAILABLE = "Unavailable";
  /**
   * Every read and write of this list synchronizes on the list itself.
   */
  @GuardedBy("self")
  private final List<ServerMountInfo> mounts = new ArrayList<ServerMountInfo>();

  @Override
  public int getColumnCount() {
    return NUM_COLUMNS;
  }

  @Override
  public int getRowCount() {
    synchronized (mounts) {
      return mounts.size();
    }
  }

  /**
   * Copies the given entries into the model's own list under the lock, then fires a full data
   * change after releasing it.
   */
  public void setMounts(List<ServerMountInfo> mounts) {
    synchronized (this.mounts) {
      this.mounts.clear();
      this.mounts.addAll(mounts);
    }
    fireTableDataChanged();
  }

  @Override
  public Object getValueAt(int row, int column) {
    ServerMountInfo mi = null;
    synchronized (mounts) {
      // A row outside the list makes ArrayList.get throw IndexOutOfBoundsException.
      mi = mounts.get(row);
    }
    switch (column) {
      case 0:
        return mi.getMount();
      case 1:
        return mi.getType();
      case 2:
        // The stored validity flag is shown as the Available or Unavailable text.
        return mi.isValidDir() ? AVAILABLE : UNAVAILABLE;
      case 3:
        return mi.getId();
      default:
        throw new IllegalArgumentException("Invalid column index: " + column);
    }
  }

  @Override
  public void setValueAt(Object value, int row, int column) {
    switch (column) {
      case STATUS_COLUMN:
        synchronized (mounts) {
          ServerMountInfo mi = mounts.get(row);
          mounts.set(row, new ServerMountInfo(mi.getMount(), (Boolean) value, mi.getType(), mi.getId(), mi.isValidDir() ? AVAILABLE : UNAVAILABLE));
        }
        fireTableCellUpdated(row, column);
        break;
      default:
        throw new IllegalArgumentException("Unsupported column index: " + column);
    }
  }

  @Override
  public String getColumnName(int column) {
    switch (column) {
      case 0:
        return "Data Directory";
      case 1:
        return "Type";
      case 2:
        return "Status";
      case 3:
        return "MountId";
      default:
        throw new IllegalArgumentException("Invalid column index: " + column);
    }
  }

  /**
   * Returns a snapshot copy, so callers can iterate it without holding the lock.
   */
  public List<ServerMountInfo> getMountInfos() {
    synchronized (mounts) {
      return new ArrayList<ServerMountInfo>(mounts);
    }
  }

  /**
   * Files come back in row order, so an index in this list is also the table row.
   */
  public List<File> getFiles() {
    List<File> files = new ArrayList<File>();
    synchronized (mounts) {
      for (ServerMountInfo info : mounts) {
        files.add(info.getMount());
      }
    }
    return files;
  }
}
