/*
 * Checks that a name an exporter reports for an application id overrides the built-in name when
 * looked up for that exporter.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarQueryTask;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NbarApplicationNameCacheTest {

    @Test
    void nameReportedByTheExporterReplacesTheDefaultName() {
        // Any entry of the built-in map will do; the first one is taken, so the map must not be
        // empty.
        Map.Entry<ByteBuffer, String> known = NFNbarQueryTask.DEFAULT_IDBUFFER_TO_NAME_MAP.entrySet().iterator().next();
        ExporterId exporterId = new ExporterId(new byte[]{127, 0, 0, 1});
        NbarApplicationNameCache cache = new NbarApplicationNameCache();

        // The prefix makes the reported name differ from the built-in one, so the assertion can
        // tell them apart.
        cache.updateApplicationName(exporterId, known.getKey(), "reported-" + known.getValue());

        assertEquals("reported-" + known.getValue(), cache.getApplicationName(exporterId, known.getKey()));
    }
}
