/*
 * Read access to a column's name, data type and nullability, common to the message and its
 * builder.
 */
package com.melritix.protobuf.table.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface ColumnOrBuilder extends MessageOrBuilder {
    String getFieldName();

    ByteString getFieldNameBytes();

    int getFieldTypeValue();

    DataType getFieldType();

    boolean getIsNullable();
}
