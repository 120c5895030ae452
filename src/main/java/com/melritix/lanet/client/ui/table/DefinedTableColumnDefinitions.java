package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.table.LabeledTableColumnEnumMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Describes the columns of a table.
 *
 * @param <T> The enumeration used to describe the table's columns.
 */
@Immutable
public class DefinedTableColumnDefinitions<T extends Enum<T> & Labeled> {

    private final boolean autoSizeColumnsOnModelUpdate;
    private final List<TableColumnDefinition<T>> tableColumnDefinitions;
    private final LabeledTableColumnEnumMapper<T> labeledTableColumnEnumMapper;

    public DefinedTableColumnDefinitions(boolean autoSizeColumnsOnModelUpdate, List<TableColumnDefinition<T>> tableColumnDefinitions) {
        ValidationUtils.checkNull(tableColumnDefinitions);

        this.autoSizeColumnsOnModelUpdate = autoSizeColumnsOnModelUpdate;
        // Defensive copy wrapped read-only, so later changes to the caller's list cannot add, drop
        // or reorder columns; list position is the model column index.
        this.tableColumnDefinitions = Collections.unmodifiableList(new ArrayList<>(tableColumnDefinitions));

        // generate a list of columns, used by the labeled table column enum mapper
        List<T> tableColumnEnums = new ArrayList<>();
        // Enums are collected in definition order, so the mapper's index for an enum equals its
        // position in tableColumnDefinitions; getTableColumnDefinition(T) depends on that match.
        for (TableColumnDefinition<T> columnDef : this.tableColumnDefinitions) {
            tableColumnEnums.add(columnDef.getColumnEnum());
        }
        labeledTableColumnEnumMapper = new LabeledTableColumnEnumMapper(tableColumnEnums);
    }

    public boolean doAutoSizeColumnsOnModelUpdate() {
        return autoSizeColumnsOnModelUpdate;
    }

    public List<TableColumnDefinition<T>> getTableColumnDefinitionsList() {
        return tableColumnDefinitions;
    }

    /**
     * Returns the column index representing the specified enumeration.
     *
     * @param columnEnum The column enumeration.
     * @return Returns the column index.
     */
    public int getColumnModelIndex(T columnEnum) {
        ValidationUtils.checkNull(columnEnum);
        return labeledTableColumnEnumMapper.getColumnIndex(columnEnum);
    }

    /**
     * Returns the enumeration that defines this table model column.
     *
     * @return Returns null if the column definition at the index is null.
     */
    public T getColumnEnum(int columnModelIndex) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException; null comes back only when a
        // null definition was stored at that index.
        TableColumnDefinition<T> tableColumnDefinition = tableColumnDefinitions.get(columnModelIndex);
        if (tableColumnDefinition != null) {
            return tableColumnDefinition.getColumnEnum();
        } else {
            return null;
        }
    }

    /**
     * Returns the table column definition for the specified column.
     */
    public TableColumnDefinition<T> getTableColumnDefinition(int columnModelIndex) {
        return tableColumnDefinitions.get(columnModelIndex);
    }

    public TableColumnDefinition<T> getTableColumnDefinition(T columnEnum) {
        int columnModelIndex = getColumnModelIndex(columnEnum);
        return tableColumnDefinitions.get(columnModelIndex);
    }

    public LabeledTableColumnEnumMapper<T> getLabeledTableColumnEnumMapper() {
        return labeledTableColumnEnumMapper;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing exact classes means a subclass instance is never equal. Equality uses only the
        // definitions list; the auto-size flag is ignored.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        DefinedTableColumnDefinitions other = (DefinedTableColumnDefinitions)obj;
        return tableColumnDefinitions.equals(other.getTableColumnDefinitionsList());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses only the list, matching equals; e.g. 13 * 7 + listHash = 91 + listHash.
        hash = 13 * hash + (tableColumnDefinitions != null ? tableColumnDefinitions.hashCode() : 0);
        return hash;
    }

}
