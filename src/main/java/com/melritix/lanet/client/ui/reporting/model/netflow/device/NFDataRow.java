/*
 * Wraps the cells of one table row. A null list is rejected, and the caller's list is kept and
 * returned as is.
 */
package com.melritix.lanet.client.ui.reporting.model.netflow.device;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class NFDataRow {
  private final List<NFDataCell> cells;

  public NFDataRow(List<NFDataCell> cells) {
    ValidationUtils.checkNull(cells);
    this.cells = cells;
  }

  public List<NFDataCell> getCells() {
    return cells;
  }
}
