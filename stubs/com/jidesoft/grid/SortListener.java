// Stand-in for JIDE Grids' SortListener (commercial, not served by Maven Central): hears the sort
// changes of a SortableTableModel.
package com.jidesoft.grid;

import java.util.EventListener;

public interface SortListener extends EventListener {

    void sortChanging(SortEvent event);

    void sortChanged(SortEvent event);
}
