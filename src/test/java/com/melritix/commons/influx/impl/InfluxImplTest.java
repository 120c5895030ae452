/*
 * Tests InfluxImpl's streaming queries against a JDK HttpServer on a free loopback port that
 * returns one fixed JSON body to every request. Each test calls serve first. tearDown closes the
 * client before stopping the server, and skips whichever of the two was never created.
 */
package com.melritix.commons.influx.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Streaming (chunked) queries against a local HTTP server that answers every query with one body.
 */
class InfluxImplTest {

    private HttpServer server;
    private InfluxImpl influx;

    private void serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A positive length fixes Content-Length to the body size instead of using chunked
            // transfer encoding.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        influx = new InfluxImpl("http://127.0.0.1:" + server.getAddress().getPort(), "u", "p", 5, 5, 5);
    }

    @AfterEach
    void tearDown() throws Exception {
        if (influx != null) {
            influx.close();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void streamingQueryReadsAllRecords() throws Exception {
        // One series with two value rows, [1] and [2], gives two records.
        serve("{\"results\":[{\"statement_id\":0,\"series\":[{\"name\":\"shards\",\"columns\":[\"id\"],\"values\":[[1],[2]]}]}]}");

        assertEquals(2, influx.queryToList(new InfluxQuery("show shards")).size());
    }

    @Test
    void streamingQueryChunkErrorIsThrown() throws Exception {
        // A body that holds only an error object must surface as InfluxException rather than as an
        // empty list.
        serve("{\"error\":\"database not found: x\"}");

        assertThrows(InfluxException.class, () -> influx.queryToList(new InfluxQuery("show shards")));
    }
}
