/*
 * Shows a one-item "Change Color" popup when the user right-clicks the protocol cell of a table's
 * selected row. Before showing it, the adapter hands that cell's text to the shared
 * ColorActionListener, so the menu action knows which protocol it applies to.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableItemMouseAdapter extends MouseAdapter {
    /**
     * One popup and one listener serve every table this adapter is attached to; the listener's
     * protocol name is overwritten each time the popup is shown.
     */
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem menuItem = new JMenuItem("Change Color");
    ColorActionListener colorActionListener;

    public TableItemMouseAdapter(ClientServices services) {
        ValidationUtils.checkNull(services);
        colorActionListener = new ColorActionListener(services.getCSPColorsService());
        popupMenu.add(menuItem);
        menuItem.addActionListener(colorActionListener);
    }

    /**
     * The click must land inside the protocol cell of the currently selected row. This handler
     * never changes the selection, so a right-click on any other row shows nothing.
     */
    public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            if (e.getSource() instanceof JTable) {
                final JTable sourceTable = (JTable) e.getSource();
                int row = sourceTable.getSelectedRow();

                if (row >= 0) {
                    int protocolColumn = getProtocolColumn(sourceTable);
                    if (protocolColumn >= 0) {
                        Rectangle rect = sourceTable.getCellRect(row, protocolColumn, true);
                        if (rect.contains(e.getX(), e.getY())) {
                            final String protocolString = (String) sourceTable.getValueAt(row, protocolColumn);
                            colorActionListener.setProtocolName(protocolString);
                            popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first column, in column-model order, whose header text equals "protocol"
     * ignoring case, or -1 when no header matches.
     */
    private int getProtocolColumn(JTable table) {
        int index = -1;
        TableColumnModel tcm = table.getTableHeader().getColumnModel();

        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);

            if (tc.getHeaderValue().toString().equalsIgnoreCase("protocol")) {
                index = i;
                break;
            }
        }

        return index;
    }

}
