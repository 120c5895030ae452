/*
 * Checks that the node controller answers HTTP 400 through JsonRestApiException in three cases:
 * exporting a heap dump name with no file behind it, deleting such a name, and downloading an
 * update from a file URL. Each test builds the controller directly and sets its uriInfo field to a
 * proxy. The heap dump tests first initialise file management inside the temporary directory, so
 * the lookup of "none.hprof" runs against directories that hold no heap dump.
 */
package com.melritix.lanet.node.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.io.FileManagementUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GET and DELETE /heapDumps/results/{filename} and the online update download on the node's web server.
 */
class NodesWebControllerTest {

    @TempDir
    Path tempDir;

    @Test
    void unknownHeapDumpIsABadRequest() throws Exception {
        // Points the four file management locations into the temporary tree before the controller
        // exists. The lookup then sees only that tree.
        FileManagementUtils.initFileManagement(tempDir.resolve("data").toFile(), tempDir.resolve("shared").toFile(),
                tempDir.toFile(), tempDir.resolve("config").toFile());
        final NodesWebController controller = new NodesWebController();
        // Whatever UriInfo method the controller calls, the handler ignores it and its arguments
        // and returns a UriBuilder for the same fixed base URI.
        controller.uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> UriBuilder.fromUri("https://127.0.0.1:9443/"));

        final JsonRestApiException e = assertThrows(JsonRestApiException.class,
                () -> controller.exportHeapDumpFile("none.hprof"));

        // The expected status is 400, a bad request, not 404.
        assertEquals(400, e.getResponse().getStatus());
    }

    @Test
    void deletingAnUnknownHeapDumpIsABadRequest() throws Exception {
        FileManagementUtils.initFileManagement(tempDir.resolve("data").toFile(), tempDir.resolve("shared").toFile(),
                tempDir.toFile(), tempDir.resolve("config").toFile());
        final NodesWebController controller = new NodesWebController();
        controller.uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> UriBuilder.fromUri("https://127.0.0.1:9443/"));

        final JsonRestApiException e = assertThrows(JsonRestApiException.class,
                () -> controller.deleteHeapDump("none.hprof"));

        assertEquals(400, e.getResponse().getStatus());
    }

    @Test
    void updateDownloadTakesOnlyHttpUrls() throws Exception {
        final NodesWebController controller = new NodesWebController();
        controller.uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> UriBuilder.fromUri("https://localhost:9443/"));
        // Writes a real three-byte file so the URL points at something that exists. The refusal
        // must then come from the URL scheme, not from a missing target.
        final Path update = Files.write(tempDir.resolve("node-update-test.zip"), new byte[] {1, 2, 3});

        final JsonRestApiException e = assertThrows(JsonRestApiException.class,
                () -> controller.updateOnline1(update.toUri().toString()));

        assertEquals(400, e.getResponse().getStatus());
    }
}
