/*
 * JTable that allows one selected row at a time and gives every rendered cell a tooltip built from
 * that cell's value.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosNbarData;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;

public class QosTable extends JTable {

    private final NumberDisplayFormatter formatter = new NumberDisplayFormatter();

    public QosTable() {
        super();
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * After the default preparation, numbers get a locale-formatted string, QoS interface and NBAR
     * data show their interface name, and other values use toString. A null value clears the
     * tooltip, because Swing reuses the renderer component across cells and it would otherwise
     * keep the previous cell's text.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            Object obj = getValueAt(rowIndex, vColIndex);
            if (obj != null) {
                if (obj instanceof Number) {
                    jc.setToolTipText(formatter.getDisplayString(obj, Locale.getDefault()));
                } else if (obj instanceof QosInterfaceData) {
                    jc.setToolTipText(((QosInterfaceData) obj).getInterfaceName());
                } else if (obj instanceof QosNbarData) {
                    jc.setToolTipText(((QosNbarData) obj).getInterfaceName());
                } else {
                    jc.setToolTipText(obj.toString());
                }
            } else {
                jc.setToolTipText(null);
            }
        }
        return c;
    }
}
