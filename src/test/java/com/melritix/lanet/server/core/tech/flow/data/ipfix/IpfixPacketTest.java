/*
 * Interprets one IPFIX packet holding a template set of two templates and checks the collection
 * getFlowTemplateSources returns. The iterator is started before size() is called and finished
 * after it. A collection that computes its size while an iteration is open must neither move that
 * iterator nor count twice.
 */
package com.melritix.lanet.server.core.tech.flow.data.ipfix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import java.util.Collection;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class IpfixPacketTest {

    /**
     * Ignores every error, so only the template ids and the size below detect a bad parse.
     */
    private final PacketErrorHandler errorHandler = (error, exception) -> {
    };

    @Test
    void flowTemplateSourcesCountedDuringALoopAreCountedOnce() throws Exception {
        // header: version 10, length 36, export time, sequence number, observation domain 1;
        // set id 2, length 20: template 256 and template 257, each with 1 field (sourceIPv4Address, 4 bytes)
        byte[] packet = {0, 10, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
                0, 2, 0, 20, 1, 0, 0, 1, 0, 8, 0, 4, 1, 1, 0, 1, 0, 8, 0, 4};
        Collection<TemplateSource> sources = IpfixPacket.interpret(ByteBufferUtils.toImmutableByteBuffer(packet), errorHandler)
                .getFlowTemplateSources(errorHandler);

        Iterator<TemplateSource> loop = sources.iterator();
        assertEquals(256, loop.next().getTemplateId());
        // Called between the two next() calls: 2 here, followed by 257 below, shows that counting
        // neither advanced the open iterator nor added to the total.
        assertEquals(2, sources.size());
        assertEquals(257, loop.next().getTemplateId());
    }
}
