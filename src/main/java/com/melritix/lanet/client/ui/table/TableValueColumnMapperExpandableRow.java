/*
 * Adapts a TableValueColumnMapper into a JIDE expandable tree row. getValueAt and both
 * getColumnValue overloads pass straight through to the wrapped row data. The row also carries a
 * node icon and a mutable duplicate index. Together with the parent, these take part in equals and
 * hashCode, so rows with the same data under the same parent can be kept distinct by giving them
 * different duplicate indices.
 */
package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.DefaultExpandableRow;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.swing.Icon;

public class TableValueColumnMapperExpandableRow<T extends Enum<T> & Labeled> extends DefaultExpandableRow
                                                                              implements TableValueColumnMapper<T> 
{
    private final Icon nodeIcon;
    private final TableValueColumnMapper<T> rowData;
    /**
     * Because this value feeds equals and hashCode, changing it while the row sits in a hash-based
     * collection changes the row's identity there.
     */
    private int duplicateIndex = 0;

    public TableValueColumnMapperExpandableRow(DefinedTableColumnDefinitions tableColumnDefinitions,
                                               Icon nodeIcon, TableValueColumnMapper<T> rowData) {
        ValidationUtils.checkNull(rowData);
        this.nodeIcon = nodeIcon;
        this.rowData  = rowData;
    }

    public Icon getNodeIcon() {
        return nodeIcon;
    }

    @Override
    public Object getValueAt(int columnIndex) {
        // The index from the table goes unchanged to the mapper's int overload.
        return rowData.getColumnValue(columnIndex);
    }

    @Override
    public Object getColumnValue(T column) {
        return rowData.getColumnValue(column);
    }

    @Override
    public Object getColumnValue(int columnModelIndex) {
        return rowData.getColumnValue(columnModelIndex);
    }

    public int getDuplicateIndex() {
        return duplicateIndex;
    }

    public void setDuplicateIndex(int index) {
        this.duplicateIndex = index;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !this.getClass().equals(obj.getClass())) { return false; }
        TableValueColumnMapperExpandableRow other = (TableValueColumnMapperExpandableRow)obj;
        // The icon and parent go through Objects.equals, so two rows without an icon or without a
        // parent can still match. The row data uses its own equals.
        return Objects.equals(nodeIcon, other.getNodeIcon()) &&
               rowData.equals(other.rowData) &&
               this.duplicateIndex == other.getDuplicateIndex() &&
               Objects.equals(this.getParent(), other.getParent());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + (this.nodeIcon != null ? this.nodeIcon.hashCode() : 0);
        hash = 67 * hash + (this.rowData != null ? this.rowData.hashCode() : 0);
        hash = 67 * hash + this.duplicateIndex;
        hash = 67 * hash + (this.getParent() != null ? this.getParent().hashCode() : 0);
        return hash;
    }

}
