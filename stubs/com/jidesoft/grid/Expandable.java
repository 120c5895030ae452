// Stand-in for JIDE Grids' Expandable (commercial, not served by Maven Central): a node that holds
// child rows and can be expanded or collapsed in a TreeTable.
package com.jidesoft.grid;

import java.util.List;

public interface Expandable extends Node {

    boolean isExpanded();

    void setExpanded(boolean expanded);

    boolean isExpandable();

    boolean hasChildren();

    int getChildrenCount();

    Object getChildAt(int index);

    /** The live child list; the element type is whatever the caller asks for. */
    <T extends ExpandableRow> List<T> getChildren();

    void setChildren(List<?> children);

    Row addChild(Row child);

    Row addChild(int index, Row child);

    void addChildren(int index, List<? extends Row> children);

    boolean removeChild(Row child);
}
