/*
 * Listens for table model changes but ignores every event it receives.
 */
package com.melritix.lanet.client.ui.netflow.system;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class NFSystemTableModelListener implements TableModelListener {

    @Override
    public void tableChanged(TableModelEvent e) {
    }
}
