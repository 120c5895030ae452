/*
 * Hooks REST request handling into telemetry: the JAX-RS runtime calls filter for each request at
 * authorization priority. The filter passes the user name from the injected security context,
 * together with the request context, to the shared request streamer, which builds and queues the
 * event.
 */
package com.melritix.lanet.server.telemetry;

import com.melritix.lanet.server.rest.controllers.AuthenticatedController;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

/**
 * Streams rest api calls after authentication
 */
@Priority(Priorities.AUTHORIZATION) // Do authentication first
public class TelemetryRequestStreamingFilter implements ContainerRequestFilter {

    private final TelemetryRestApiRequestStreamer streamer;

    /**
     * Injected by the JAX-RS runtime and read in getUsername on each request.
     */
    @Context
    private SecurityContext securityContext;

    public TelemetryRequestStreamingFilter(TelemetryRestApiRequestStreamer streamer) {
        this.streamer = streamer;
    }


    private String getUsername() {
        return AuthenticatedController.getUsernameOrNull(securityContext);
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        streamer.processWebRequest( getUsername(), containerRequestContext );
    }
}
