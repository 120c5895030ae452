package com.melritix.lanet.server.core.tech.flow.data.ipfix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * RFC 7011 section 3.3.1: a set may end with padding shorter than any record, and the collector
 * must accept it.
 */
class IpfixTemplateSetPaddingTest {

    private final List<String> errors = new ArrayList<>();
    private final PacketErrorHandler errorHandler = (error, exception) -> errors.add(error);

    @Test
    void templateSetWithTrailingPaddingHasOneRecordAndNoError() throws Exception {
        // set id 2, length 14; template 256 with 1 field (sourceIPv4Address, 4 bytes); 2 padding bytes
        byte[] set = {0, 2, 0, 14, 1, 0, 0, 1, 0, 8, 0, 4, 0, 0};
        IpfixFlowTemplateSet templateSet = IpfixFlowTemplateSet.interpret(ByteBufferUtils.toImmutableByteBuffer(set));

        assertEquals(1, templateSet.getTemplateRecords(errorHandler).size());
        assertEquals(List.of(), errors);
    }

    @Test
    void optionsTemplateSetWithTrailingPaddingHasOneRecordAndNoError() throws Exception {
        // set id 3, length 20; template 257 with 2 fields, 1 scope field (observationDomainId, then
        // exportedMessageTotalCount, 4 bytes each); 2 padding bytes
        byte[] set = {0, 3, 0, 20, 1, 1, 0, 2, 0, 1, 0, (byte) 149, 0, 4, 0, 41, 0, 4, 0, 0};
        IpfixOptionsTemplateSet templateSet = IpfixOptionsTemplateSet.interpret(ByteBufferUtils.toImmutableByteBuffer(set));

        assertEquals(1, templateSet.getTemplateRecords(errorHandler).size());
        assertEquals(List.of(), errors);
    }
}
