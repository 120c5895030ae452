// Stand-in for JIDE Grids' Node (commercial, not served by Maven Central): a node of the row tree
// behind a TreeTableModel, knowing its parent and its siblings.
package com.jidesoft.grid;

public interface Node {

    Expandable getParent();

    void setParent(Expandable parent);

    Node getNextSibling();

    Node getPreviousSibling();
}
