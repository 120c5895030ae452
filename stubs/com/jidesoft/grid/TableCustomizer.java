// Stand-in for JIDE Grids' TableCustomizer (commercial, not served by Maven Central): sets up each
// table a TableScrollPane creates.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface TableCustomizer {

    void customize(JTable table);
}
