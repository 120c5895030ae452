/*
 * Immutable record of one table column's position, enum key, width and sort state. The short
 * constructor marks the column as unsorted with NOT_SET and rank -1. The full constructor
 * collapses any negative rank to that same -1. equals compares all five fields and requires the
 * exact same runtime class, and hashCode folds the same fields so equal settings hash alike.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Sortable table column settings for a single column of a table
 */
@Immutable
public class SortableTableColumnSettings<T extends Enum<T> & Labeled> {

    public static enum SortMode { NOT_SET, ASCENDING, DESCENDING };

    private final int columnIndex;
    private final T columnEnum;
    private final int columnWidth;
    private final SortMode sortMode;
    private final int sortRank;

    public SortableTableColumnSettings(int columnIndex, T columnEnum, int columnWidth) {
        ValidationUtils.checkNull(columnEnum);
        this.columnIndex = columnIndex;
        this.columnEnum = columnEnum;
        this.columnWidth = columnWidth;
        // Rank -1 together with NOT_SET is the unsorted state, the same rank the full constructor
        // stores for any negative input.
        this.sortRank = -1;
        this.sortMode = SortMode.NOT_SET;
    }

    public SortableTableColumnSettings(int columnIndex, T columnEnum, int columnWidth, SortMode sortMode, int sortRank) {
        ValidationUtils.checkNull(columnEnum);
        ValidationUtils.checkNull(sortMode);
        this.columnIndex = columnIndex;
        this.columnEnum = columnEnum;
        this.columnWidth = columnWidth;
        this.sortMode = sortMode;
        // Every negative rank becomes -1, so settings built with ranks -2 and -7 but otherwise
        // equal end up equal and share a hash code.
        this.sortRank = (sortRank < 0 ? -1 : sortRank);
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public T getColumnEnum() {
        return columnEnum;
    }

    public String getColumnName() {
        // The name is not stored; it is read from the enum's display name on each call.
        return columnEnum.getDisplayName();
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public SortMode getSortMode() {
        return sortMode;
    }

    public int getSortRank() {
        return sortRank;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // base-class instance, which keeps equals symmetric.
        if(obj == null || obj.getClass() != this.getClass()) { return false; }

        SortableTableColumnSettings other = (SortableTableColumnSettings)obj;
        return columnIndex == other.getColumnIndex() &&
               columnEnum.equals(other.getColumnEnum()) &&
               columnWidth == other.getColumnWidth() &&
               sortMode.equals(other.getSortMode()) &&
               sortRank == other.getSortRank();
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Each field is folded in with multiplier 71. For example, starting from 5 with
        // columnIndex 2 gives 71*5+2 = 357 before the enum's hash is added.
        hash = 71 * hash + this.columnIndex;
        hash = 71 * hash + (this.columnEnum != null ? this.columnEnum.hashCode() : 0);
        hash = 71 * hash + this.columnWidth;
        hash = 71 * hash + (this.sortMode != null ? this.sortMode.hashCode() : 0);
        hash = 71 * hash + this.sortRank;
        return hash;
    }
}
