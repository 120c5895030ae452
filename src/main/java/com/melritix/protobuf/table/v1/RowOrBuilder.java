/*
 * Read access to a row's ordered cells, from the message or its builder, as a list, by index or by
 * count.
 */
package com.melritix.protobuf.table.v1;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface RowOrBuilder extends MessageOrBuilder {
    List<Cell> getCellValuesList();

    Cell getCellValues(int i);

    int getCellValuesCount();

    List<? extends CellOrBuilder> getCellValuesOrBuilderList();

    CellOrBuilder getCellValuesOrBuilder(int i);
}
