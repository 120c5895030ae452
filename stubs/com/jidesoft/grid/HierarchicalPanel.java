// Stand-in for JIDE Grids' HierarchicalPanel (commercial, not served by Maven Central): the bordered
// container of a HierarchicalTable child component; it shows what is added to it, filling its area.
package com.jidesoft.grid;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class HierarchicalPanel extends JPanel {

    public HierarchicalPanel() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 16, 2, 2));
    }
}
