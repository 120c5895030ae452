/*
 * List model that holds strings in ascending compareTo order.
 */
package com.melritix.lanet.client.ui.acl.panels;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class NameSortedListModel extends AbstractListModel {

  private List<String> sorted = new ArrayList<String>();

  /**
   * A linear scan moves past all elements not greater than item, so duplicates follow existing
   * equal strings; adding b to [a, c] inserts at 1.
   */
  public void addItem(String item) {
    int i = 0;
    while ((i < sorted.size()) &&
        (item.compareTo(sorted.get(i)) >= 0)) {
      i++;
    }
    sorted.add(i, item);
    fireIntervalAdded(this, i, i);
  }

  @Override
  public Object getElementAt(int index) {
    return sorted.get(index);
  }

  @Override
  public int getSize() {
    return sorted.size();
  }
}
