// Stand-in for JIDE's com.jidesoft.list.DefaultDualListModel (commercial JIDE Grids, not served by
// Maven Central): the dual list model the project's models extend; they supply getSize/getElementAt.
package com.jidesoft.list;

public abstract class DefaultDualListModel extends AbstractDualListModel {
}
