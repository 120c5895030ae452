/*
 * Checks that the online update call of AnalyticsNodeController rejects a file URL with status
 * 400, using a proxy UriInfo in place of the injected request context.
 */
package com.melritix.lanet.analyticsnode.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.server.rest.JsonRestApiException;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The online update download on the analytics node's web server.
 */
class AnalyticsNodeControllerTest {

    @TempDir
    Path tempDir;

    @Test
    void encDownloadTakesOnlyHttpUrls() throws Exception {
        final AnalyticsNodeController controller = new AnalyticsNodeController();
        controller.uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> UriBuilder.fromUri("https://localhost:8095/"));
        // toUri gives a file: URL for this local file, the case under test.
        final Path update = Files.write(tempDir.resolve("analytics-update-test.enc"), new byte[] {1, 2, 3});

        final JsonRestApiException e = assertThrows(JsonRestApiException.class,
                () -> controller.updateOnline(update.toUri().toString()));

        // A bad request status rather than any other failure.
        assertEquals(400, e.getResponse().getStatus());
    }
}
