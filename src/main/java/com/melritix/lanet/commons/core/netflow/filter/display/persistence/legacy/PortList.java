/*
 * Integer port list that prints as space-separated numbers. It orders element by element, and when
 * one list is a prefix of the other, the shorter list ranks first.
 */
package com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy;

import java.util.ArrayList;

/**
 * A legacy port list.
 */
public class PortList extends ArrayList<Integer> implements Comparable<PortList> {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    StringBuilder string = new StringBuilder();
    for (Integer port : this) {
      if (string.length() > 0) {
        string.append(' ');
      }

      string.append(port.toString());
    }

    return string.toString();
  }

  /**
   * Returns the first port only, or the empty string for an empty list.
   */
  public String getShortString() {
    if (size() > 0) {
      return Integer.toString(get(0));
    }

    return "";
  }

  @Override
  public int compareTo(PortList list) {
    return compareTo(list, 0);
  }

  /**
   * Recurses one index at a time. For [80,443] against [80,22], index 0 ties and index 1 gives
   * 421, so this list is greater; [80] against [80,22] gives -1.
   */
  private int compareTo(PortList list, int index) {
    int result = 0;

    if (size() > index) {
      result = 1;

      int v1 = get(index);
      if (list.size() > index) {
        int v2 = list.get(index);

        result = v1 - v2;
        if (result == 0) {
          result = compareTo(list, index + 1);
        }
      }
    } else if (list.size() > index) {
      result = -1;
    }

    return result;
  }
}
