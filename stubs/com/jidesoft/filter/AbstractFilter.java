// Stand-in for JIDE's com.jidesoft.filter.AbstractFilter (commercial JIDE Grids, not served by Maven Central):
// the base class that filters added to FilterableListModel / FilterableTableModel extend.
package com.jidesoft.filter;

public abstract class AbstractFilter<T> implements Filter<T> {
}
