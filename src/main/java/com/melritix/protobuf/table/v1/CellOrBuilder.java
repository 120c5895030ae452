/*
 * Read access to a cell, shared by the message and its builder, with one getter for each kind of
 * value.
 */
package com.melritix.protobuf.table.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface CellOrBuilder extends MessageOrBuilder {
    int getByte();

    int getShort();

    int getInt();

    long getLong();

    int getChar();

    float getFloat();

    double getDouble();

    boolean getBoolean();

    String getString();

    ByteString getStringBytes();

    /**
     * Tells which kind of value this cell holds.
     */
    Cell.ValueCase getValueCase();
}
