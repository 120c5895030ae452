/*
 * Vetoes both expanding and collapsing of any tree node whose BaseExpandableRow reports no
 * children, so toggling a leaf row has no effect; rows with children pass through unchanged.
 */
package com.melritix.lanet.client.ui.dashboard;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

public class DashboardTreeWillExpandListener implements TreeWillExpandListener {

  @Override
  public void treeWillCollapse(final TreeExpansionEvent event)
      throws ExpandVetoException {
    // Every path component is expected to be a BaseExpandableRow; any other type raises
    // ClassCastException.
    final BaseExpandableRow row =
        (BaseExpandableRow) event.getPath().getLastPathComponent();
    if (!row.hasChildren()) {
      throw new ExpandVetoException(event);
    }
  }

  @Override
  public void treeWillExpand(final TreeExpansionEvent event)
      throws ExpandVetoException {
    final BaseExpandableRow row =
        (BaseExpandableRow) event.getPath().getLastPathComponent();
    if (!row.hasChildren()) {
      throw new ExpandVetoException(event);
    }
  }
}
