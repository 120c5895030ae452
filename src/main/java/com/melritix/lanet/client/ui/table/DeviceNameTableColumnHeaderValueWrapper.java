package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

/**
 * Is a wrapper for a {@link DeviceNameTableCellValue wrapped table cell value}. This wrapper is
 * intended to be used as a {@link TableColumnHeaderValue column header} decorator for a table
 * column whose values are each a {@link DeviceNameTableCellValue}.
 */
public class DeviceNameTableColumnHeaderValueWrapper implements TableColumnHeaderValue {

  private final DeviceNameTableCellValue tableCellValue;
  /**
   * Tells whether the wrapped value is also a cell of the table and so is released through that
   * cell.
   */
  private final boolean wrappedTableCellValueUsedInTableValues;

  /**
   * Makes repeated release() calls no-ops.
   */
  private volatile boolean released = false;

  /**
   * Constructs an instance.
   *
   * @param deviceNameTableCellValue the wrapped {@link DeviceNameTableCellValue} that will provide
   *     the {@link TableColumnHeaderValue#getText() value} for this wrapper. Must be
   *     non-{@code null}.
   * @param isWrappedTableCellValueUsedInTableValues {@code true} if the {@code
   *     deviceNameTableCellValue} is used as one of the table's values, and {@code false} otherwise
   */
  public DeviceNameTableColumnHeaderValueWrapper(
      final DeviceNameTableCellValue deviceNameTableCellValue,
      final boolean isWrappedTableCellValueUsedInTableValues) {
    ValidationUtils.checkNull(deviceNameTableCellValue);
    tableCellValue = deviceNameTableCellValue;
    wrappedTableCellValueUsedInTableValues = isWrappedTableCellValueUsedInTableValues;
  }

  @Override
  public String getText() {
    return tableCellValue.getText();
  }

  @Override
  public void release() {
    if (!released) {
      released = true;
      // If the table also shows the wrapped value, releasing it here would release resolvers that
      // cell still uses.
      if (!wrappedTableCellValueUsedInTableValues) {
        tableCellValue.release();
      }
    }
  }
}
