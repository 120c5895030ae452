/*
 * Checks that MsiRestService turns an XML document holding an empty flows element in the
 * medianet-flows namespace into a Flows object.
 */
package com.melritix.lanet.server.core.msi.connection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cisco.params.xml.ns.yang.medianet_flows.Flows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsiRestServiceTest {

    @Test
    void aFlowListResponseIsUnmarshalled(@TempDir File dataDir) {
        MsiRestService service = new MsiRestService(dataDir, null);

        // The root element carries the medianet-flows namespace and has no children, so only the
        // type of the result is checked.
        Object flows = service.unmarshalStream(new ByteArrayInputStream(
                "<flows xmlns=\"urn:cisco:params:xml:ns:yang:medianet-flows\"/>".getBytes(StandardCharsets.UTF_8)));

        assertTrue(flows instanceof Flows);
    }
}
