/*
 * Serves POST /appleFastlane/suggestion, which asks the injected manager for Apple
 * Fastlane-enabled applications and client addresses for the calling user, optional SSIDs and a
 * start/end time. The manager answers with a nested pair. Its first element is a pair of IPv4
 * address sets, one for Apple clients and one for non-Apple clients, and its second element is a
 * set of application strings. Both address sets are formatted to strings and packed with the
 * application set into the response. Any exception becomes a 400 whose URI is built by the private
 * helper from the base URI plus this resource's path.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.applefastlane.AppleFastlaneManagerImpl;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.AppleFastlaneSugesstionRequest;
import com.melritix.lanet.server.rest.responses.AppleFastlaneSuggestionResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/appleFastlane", description = "The Apple Fastlane controller.")
@Path("/appleFastlane")
public class AppleFastlaneController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private UriInfo uriInfo;
    @Context
    private AppleFastlaneManagerImpl appleFastlaneManager;

    @ApiOperation(value = "Gets a suggestion of Apple Fastlane enabled applications and client ips",
                  notes = "This will try to get a guess of a list of Apple Fastlane enabled applications and client ip addresses",
                  response = AppleFastlaneSuggestionResponse.class)
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("suggestion")
    public AppleFastlaneSuggestionResponse getApplicationsAndClientIps(
        @ApiParam(value = "startTime and endTime are required. ssids is optional.", required = true) AppleFastlaneSugesstionRequest request) {

        try {
            // Shape: first.first holds the Apple client IPs, first.second holds the non-Apple
            // client IPs, and second holds the application names passed through unchanged.
            Pair<Pair<Set<Ipv4Address>, Set<Ipv4Address>>, Set<String>> suggestion =
                appleFastlaneManager.getAppleFastlaneEnabledSuggestion(getUsername(),
                                                                       request.getSsids(),
                                                                       request.getStartTime(),
                                                                       request.getEndTime());

            // HashSets keep only distinct formatted addresses and do not keep the manager's
            // iteration order.
            Set<String> appleClientIps = new HashSet<>();
            Set<String> nonAppleClientIps = new HashSet<>();

            for (Ipv4Address clientIp : suggestion.getFirst().getFirst()) {
                appleClientIps.add(clientIp.format());
            }

            for (Ipv4Address clientIp : suggestion.getFirst().getSecond()) {
                nonAppleClientIps.add(clientIp.format());
            }

            return new AppleFastlaneSuggestionResponse(suggestion.getSecond(), appleClientIps, nonAppleClientIps);
        } catch (Exception e) {
            throw createApiException(Response.Status.BAD_REQUEST, "Error running Apple Fastlane suggestion. " + e.getMessage());
        }
    }

    private JsonRestApiException createApiException(Response.Status status, String message) {
        final URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                                               .path(UriBuilder.fromResource(AppleFastlaneController.class).build().getPath())
                                               .build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
