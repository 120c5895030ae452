/*
 * Read access to a table's repeated columns and rows, from the message or its builder, each
 * offered as a list, by index, by count or as or-builder views.
 */
package com.melritix.protobuf.table.v1;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface TableOrBuilder extends MessageOrBuilder {
    List<Column> getColumnsList();

    Column getColumns(int i);

    int getColumnsCount();

    List<? extends ColumnOrBuilder> getColumnsOrBuilderList();

    ColumnOrBuilder getColumnsOrBuilder(int i);

    List<Row> getRowsList();

    Row getRows(int i);

    int getRowsCount();

    List<? extends RowOrBuilder> getRowsOrBuilderList();

    RowOrBuilder getRowsOrBuilder(int i);
}
