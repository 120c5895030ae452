/*
 * Checks that the IPFIX basic-list data type reads a field value as only the bytes at a given
 * offset and length within a record. It also checks that the value is written back out at the
 * length the type reports for that value.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;

import org.junit.jupiter.api.Test;

class IpfixDataTypeTest {

    @Test
    void aBasicListIsReadFromItsOwnBytesAndWrittenAtItsOwnLength() throws Exception {
        ImmutableByteBufferBuilder record = new ImmutableByteBufferBuilder();
        record.put(new byte[]{(byte) 0xAA, (byte) 0xBB, 1, 2, 3, (byte) 0xCC});

        // Offset 2 and length 3 select bytes 1, 2 and 3 from the six-byte record, so the
        // surrounding 0xAA, 0xBB and 0xCC must not appear in the list.
        BasicList list = (BasicList) IpfixDataType.BASIC_LIST.readFieldValue(record.freeze(), 2, 3);
        assertArrayEquals(new byte[]{1, 2, 3}, list.getByteBuffer().toByteArray());

        CursorByteBuffer out = new ArrayExpandableByteBuffer();
        // The write length comes from getLength on the list itself, so the output is expected to
        // be exactly its three bytes.
        IpfixDataType.BASIC_LIST.writeFieldValue(out, list, IpfixDataType.BASIC_LIST.getLength(list));
        assertArrayEquals(new byte[]{1, 2, 3}, out.toByteArray());
    }
}
