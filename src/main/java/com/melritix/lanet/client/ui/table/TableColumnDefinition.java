/*
 * Immutable definition of a table column: its enum key, alignment, cell renderer, and whether the
 * first sort goes descending. When no renderer is given, the constructor builds one that renders
 * any Object through a DefaultToStringParser, and nullValueString is used only for that fallback.
 * equals compares the enum and alignment by identity and the renderer with Objects.equals.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.DefaultToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class TableColumnDefinition<T extends Enum<T> & Labeled> {

    public static enum Alignment {LEFT, CENTER, RIGHT};

    private final T columnEnum;
    private final Alignment alignment;
    private final ToStringParserTableCellRenderer cellRenderer;
    private final boolean sortDescendingFirst;

    public TableColumnDefinition(T columnEnum, Alignment alignment,
                                 ToStringParserTableCellRenderer cellRenderer,
                                 String nullValueString, boolean sortDescendingFirst) {
        ValidationUtils.checkNull(columnEnum);
        ValidationUtils.checkNull(alignment);
        ValidationUtils.checkNull(nullValueString);
        this.columnEnum = columnEnum;
        this.alignment = alignment;
        // The raw cast lets a parser of unspecified type pair with Object.class, so the fallback
        // renderer accepts values of any class.
        this.cellRenderer = (cellRenderer != null ? cellRenderer :
                             new ToStringParserTableCellRendererImpl(Object.class,
                                                                     (ToStringParser) new DefaultToStringParser(nullValueString)));
        this.sortDescendingFirst = sortDescendingFirst;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public ToStringParserTableCellRenderer getCellRenderer() {
        return cellRenderer;
    }

    public T getColumnEnum() {
        return columnEnum;
    }

    public boolean isSortDescendingFirst() {
        return sortDescendingFirst;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !this.getClass().equals(obj.getClass())) { return false; }

        TableColumnDefinition other = (TableColumnDefinition)obj;
        // Identity comparison is enough for the enum fields because each enum constant is a single
        // instance.
        return columnEnum == other.getColumnEnum() &&
               alignment == other.getAlignment() &&
               Objects.equals(cellRenderer, other.getCellRenderer()) &&
               sortDescendingFirst == other.isSortDescendingFirst();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.columnEnum != null ? this.columnEnum.hashCode() : 0);
        hash = 97 * hash + (this.alignment != null ? this.alignment.hashCode() : 0);
        hash = 97 * hash + (this.cellRenderer != null ? this.cellRenderer.hashCode() : 0);
        // The boolean adds 1 when descending-first and 0 otherwise.
        hash = 97 * hash + (this.sortDescendingFirst ? 1 : 0);
        return hash;
    }

}
