// Stand-in for JIDE Grids' ExpandableRow (commercial, not served by Maven Central): a row that is
// also a parent of other rows.
package com.jidesoft.grid;

public interface ExpandableRow extends Row, Expandable {
}
