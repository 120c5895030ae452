/*
 * Flow table for reporting that draws Boolean columns with NFCheckboxCellRenderer and starts with
 * no sort order.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.grid.IFilterableTableModel;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;

import java.util.ArrayList;

public class ReportingFlexFlowTable extends FlexFlowTable {

   public ReportingFlexFlowTable(ReportingFlexFlowTableModel tableModel) {
      super(tableModel);
      setDefaultRenderer(Boolean.class, new NFCheckboxCellRenderer());
   }

   public ReportingFlexFlowTable(ReportingFlexFlowTableModel tableModel, IFilterableTableModel filterableTableModel) {
      super(tableModel, filterableTableModel);
      setDefaultRenderer(Boolean.class, new NFCheckboxCellRenderer());
   }

   @Override
   protected void setupTableColumns() {
      super.setupTableColumns();
      // Once the superclass has set up the columns, passing an empty sorting-column list clears
      // any sort it applied; without a sortable model this step is skipped.
      if (getSortableTableModel() != null) {
         getSortableTableModel().setSortingColumns(new ArrayList());
      }
   }
}
