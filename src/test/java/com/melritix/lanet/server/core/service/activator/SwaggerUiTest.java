/*
 * Rebuilds the static handler for /v1/docs in an embedded Jetty server on a loopback port the OS
 * chooses. It then fetches the page, the initializer script and the bundle script. It checks that
 * the page references both scripts and that the initializer loads swagger.json, and stops the
 * server in finally.
 */
package com.melritix.lanet.server.core.service.activator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.jupiter.api.Test;

/**
 * /v1/docs as HttpRestApiBundleActivator serves it: the static files of the shipped SwaggerUi
 * folder, whose page loads the server's swagger.json.
 */
class SwaggerUiTest {

    @Test
    void theDocsPageIsTheSwaggerUiOfTheServersApi() throws Exception {
        // Two levels up from index.html is the classpath folder that contains SwaggerUi; it is
        // joined back to SwaggerUi below as the resource base.
        File resources = new File(SwaggerUiTest.class.getResource("/SwaggerUi/index.html").toURI()).getParentFile().getParentFile();
        ResourceHandler swaggerHandler = new ResourceHandler();
        // With listing off, the /v1/docs/ request gets its body from the folder's index.html
        // rather than from a directory listing.
        swaggerHandler.setDirectoriesListed(false);
        swaggerHandler.setResourceBase(FilenameUtils.concat(resources.getAbsolutePath(), "SwaggerUi"));
        ContextHandler staticFileHandler = new ContextHandler("/v1/docs");
        staticFileHandler.setHandler(swaggerHandler);
        // Port 0 lets the OS pick a free port, which is read back from the first connector once
        // the server has started.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(staticFileHandler);
        server.start();
        try {
            // The trailing slash makes the relative script names resolve under /v1/docs/.
            String docs = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/v1/docs/";
            HttpClient client = HttpClient.newHttpClient();

            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(docs)).build(), HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> initializer = client.send(HttpRequest.newBuilder(URI.create(docs + "swagger-initializer.js")).build(), HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> bundle = client.send(HttpRequest.newBuilder(URI.create(docs + "swagger-ui-bundle.js")).build(), HttpResponse.BodyHandlers.ofString());

            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("swagger-ui-bundle.js") && page.body().contains("swagger-initializer.js"), page.body());
            // Only the exact text url: "swagger.json" passes, so the initializer must load the
            // spec by that relative name from the docs path.
            assertTrue(initializer.body().contains("url: \"swagger.json\""), initializer.body());
            assertEquals(200, bundle.statusCode());
        } finally {
            server.stop();
        }
    }
}
