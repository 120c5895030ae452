// Stand-in for JIDE Grids' HierarchicalTableComponentFactory (commercial, not served by Maven
// Central): builds (and disposes of) the component a HierarchicalTable shows under an opened row.
package com.jidesoft.grid;

import java.awt.Component;

public interface HierarchicalTableComponentFactory {

    Component createChildComponent(HierarchicalTable table, Object value, int row);

    void destroyChildComponent(HierarchicalTable table, Component component, int row);
}
