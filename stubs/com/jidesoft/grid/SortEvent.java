// Stand-in for JIDE Grids' SortEvent (commercial, not served by Maven Central): tells SortListeners
// that the sorting of a SortableTableModel is about to change or has changed.
package com.jidesoft.grid;

import java.util.EventObject;

public class SortEvent extends EventObject {

    public SortEvent(Object source) {
        super(source);
    }
}
