/*
 * Exposes an authenticated GET endpoint that asks a remote insights service for a token and relays
 * its reply to the caller. getToken builds a JSON body from the cloud license key, the secret and
 * the server's license number. It posts that body through an HTTP client configured from the
 * current internet proxy settings and returns the remote body unchanged with status 200. A daemon
 * timer aborts the post if it runs too long, and any IOException, including one caused by that
 * abort, becomes a 500 carrying a JSON error message.
 */
package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.melritix.lanet.server.core.http.HttpClient2;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.rest.AuthenticationRequired;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This controller supports retrieval of a token needed to query the insights
 * server. The request is sent by the server through the configured internet
 * proxy.
 */
@Path("/insights")
@Api(value = "/insights", description = "Used for authentication to the insights server")
public class InsightsController {
    private final static String INSIGHTS_URL = "https://insights.example/api/v1/token/";

    @Context
    private CloudLicenseFramework cloudLicenseFramework;
    @Context
    private InternetProxyManager proxyConfigManger;
    @Context
    private ServerLicensePropertiesService serverLicensePropertiesService;

    /**
     * Gets the insights token by delegating to the cloud
     *
     * @return The response from the insights server or a JSON object describing
     * an error with code 500
     */
    @GET
    @AuthenticationRequired
    @Path("token")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get a token from the insights server", notes = "Sends a request to the insights server to obtain a token", response = Response.class)
    public Response getToken(
    ) {
        HttpContext context = new BasicHttpContext();
        // Daemon timer, so a pending abort task cannot keep the JVM alive; it is cancelled in the
        // finally block whether the call succeeds or fails.
        Timer timer = new Timer(true);
        try (HttpClient2 httpClient = new HttpClient2(proxyConfigManger.getConfiguration())) {
            HttpPost postRequest = new HttpPost(INSIGHTS_URL);
            // Seconds; scheduled as 7 * 1000 = 7000 ms, after which abort() makes execute fail
            // with an IOException that the catch block handles.
            final int hardTimeout = 7;
            // Abort the request if it has not completed after the hard timeout
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    postRequest.abort();
                }
            }, hardTimeout * 1000);

            String licenseNumber = serverLicensePropertiesService.getMiscProperties().getLicenseNumber();
            StringEntity requestEntity = new StringEntity("{\"key\": \"" + cloudLicenseFramework.getKey() + "\", "
                + "\"secret\": \"" + cloudLicenseFramework.getSecret() + "\", "
                + "\"id\": \"" + licenseNumber + "\"}");
            requestEntity.setContentType("application/json");
            postRequest.setEntity(requestEntity);

            HttpResponse response = httpClient.execute(postRequest, context);
            // The remote status code is not inspected, so whatever body the service returns is
            // passed through as a 200.
            return Response.ok().entity(EntityUtils.toString(response.getEntity())).build();

        } catch (IOException e) {
            // String.valueOf turns a null message into the text null, and quoteAsString escapes
            // quotes and backslashes so the error stays valid JSON; for example a"b becomes a\"b.
            return Response.serverError().entity("{\"error\": \"Unable to obtain insights token. " + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(e.getMessage()))) + "\"}")
                .build();
        } finally {
            // Stops the abort task so it cannot fire against a request that has already finished.
            timer.cancel();
        }
    }
}
