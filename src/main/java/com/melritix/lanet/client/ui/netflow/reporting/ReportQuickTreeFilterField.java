/*
 * Makes the report tree's quick filter match nodes holding a ReportDefinition by their report
 * name, and falls back to the default QuickTreeFilterField text for every other element, including
 * tree nodes with other user objects.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.tree.QuickTreeFilterField;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;

import javax.swing.tree.DefaultMutableTreeNode;

public class ReportQuickTreeFilterField extends QuickTreeFilterField {
   @Override
   protected String convertElementToString(Object element) {
      if (element instanceof DefaultMutableTreeNode) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode) element;
         if (node.getUserObject() instanceof ReportDefinition) {
            return ((ReportDefinition) node.getUserObject()).getReportName();
         }
      }
      return super.convertElementToString(element);
   }
}
