/*
 * Lets a client subscribe or unsubscribe a webhook callback for a list of named topics. Both
 * endpoints first parse every topic name, so one unknown name rejects the whole request with 400
 * before any subscription changes. The subscriber is keyed by the client's remote address, so
 * unsubscribing only reaches entries made from the same address. Subscribing also records a
 * callback URL and an authorization header. When ALERTING is among the topics, a global webhook
 * alert courier is first registered with the alerting manager, under one ID shared for the life of
 * the loaded class.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.AddSubscriberRequest;
import com.melritix.lanet.server.rest.requests.RemoveSubscriberRequest;
import com.melritix.lanet.server.rest.requests.reporting.CallbackRequest;
import com.melritix.lanet.server.rest.webhooks.SubscriberId;
import com.melritix.lanet.server.rest.webhooks.SubscriberInfo;
import com.melritix.lanet.server.rest.webhooks.WebhookSubscriptionManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/webhooks")
@Api(value = "Webhooks", description = "Allows a user to subscribe to notifications through webhooks")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WebhookNotificationsController extends AuthenticatedController {

    /**
     * Generated once when the class loads, so within one server run every ALERTING subscription
     * checks and registers the same courier ID; a restart yields a new ID.
     */
    private static final UUID ALERTING_WEBHOOK_COURIER_ID = UUID.randomUUID();

    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private UriInfo uriInfo;

    @Context
    private WebhookSubscriptionManager webhookSubscriptionManager;

    @Context
    private ServerAlertingRegistrationManager serverAlertingRegistrationManager;

    @POST
    @Path("/subscribe")
    @ApiOperation("Subscribe to a webhook address to a particular set of topics")
    public Response addSubscriber(AddSubscriberRequest addSubscriberRequest,
                                  @Context HttpServletRequest requestInfo) {
        // Parsed before anything else, so an invalid topic fails before the courier or any
        // subscription is created.
        List<WebhookSubscriptionManager.Topic> topics = parseTopics(addSubscriberRequest.getTopicList());
        SubscriberId subscriberId = createSubscriberId(requestInfo);
        SubscriberInfo subscriberInfo = createSubscriberInfo(addSubscriberRequest.getCallbackLocation(), requestInfo);

        // The courier is set up before any topic is subscribed, and only when the request includes
        // ALERTING.
        if (topics.contains(WebhookSubscriptionManager.Topic.ALERTING)) {
            createWebhookCourierIfAbsent();
        }

        // Topics are subscribed one at a time, so a name repeated in the request leads to repeated
        // subscribe calls for that topic.
        for (WebhookSubscriptionManager.Topic topic : topics) {
            webhookSubscriptionManager.subscribe(topic, subscriberId, subscriberInfo);
        }
        return Response.ok().build();
    }

    @POST
    @Path("/unsubscribe")
    @ApiOperation("Unsubscribe from a particular set of topics")
    public Response removeSubscriber(RemoveSubscriberRequest removeSubscriberRequest,
                                     @Context HttpServletRequest requestInfo) {
        List<WebhookSubscriptionManager.Topic> topics = parseTopics(removeSubscriberRequest.getTopicList());
        // Identity comes from the caller's remote address, not from the request body, so the
        // address must match the one used when subscribing.
        SubscriberId subscriberId = createSubscriberId(requestInfo);

        for (WebhookSubscriptionManager.Topic topic : topics) {
            webhookSubscriptionManager.unsubscribe(topic, subscriberId);
        }

        return Response.ok().build();
    }

    private void createWebhookCourierIfAbsent() {
        // Check-then-add: the courier is registered only when the lookup finds none under the
        // shared ID. Later ALERTING subscriptions therefore skip registration once the lookup
        // finds it.
        AlertCourierConfig webhookAlertCourierConfig =
                serverAlertingRegistrationManager.getAlertCourier(ALERTING_WEBHOOK_COURIER_ID);

        if (webhookAlertCourierConfig == null) {
            AlertCourierConfig webhookCourierConfig = new AlertCourierConfig(ALERTING_WEBHOOK_COURIER_ID,
                                                                             AlertCourierType.WEBHOOK,
                                                                             null,
                                                                             true);

            serverAlertingRegistrationManager.addAsGlobalAlertCourier(webhookCourierConfig);
        }
    }

    /**
     * Subscribers are identified only by the client IP address that the servlet container reports
     * for the request.
     */
    private static SubscriberId createSubscriberId(HttpServletRequest requestInfo) {
        ValidationUtils.checkNull(requestInfo);
        return new SubscriberId(requestInfo.getRemoteAddr());
    }

    private SubscriberInfo createSubscriberInfo(CallbackRequest callbackRequest, HttpServletRequest requestInfo) throws JsonRestApiException {
        ValidationUtils.checkNull(callbackRequest);
        ValidationUtils.checkNull(requestInfo);
        String callbackUrl;
        try {
            // The URL is built from the callback request and the caller's remote address. A
            // malformed result is logged and returned to the client as 400.
            callbackUrl = CallbackRequest.createCallbackUrl(callbackRequest, requestInfo.getRemoteAddr());
        } catch (MalformedURLException e) {
            String message = "Failed to build valid callback url from request";
            LOGGER.warn(message, e);
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, message, uriInfo);
        }
        return new SubscriberInfo(callbackUrl, callbackRequest.getAuthorizationHeader());
    }

    private List<WebhookSubscriptionManager.Topic> parseTopics(List<String> topicStrings) throws JsonRestApiException {
        ValidationUtils.checkNull(topicStrings);
        List<WebhookSubscriptionManager.Topic> parsedTopics = new ArrayList<>();
        for (String topicString : topicStrings) {
            try {
                // Matching ignores case because the name is upper-cased before valueOf, so
                // "alerting" maps to ALERTING, and any unknown name gives a 400. An empty list
                // yields no topics, so the request succeeds without changing anything.
                WebhookSubscriptionManager.Topic topic = WebhookSubscriptionManager.Topic.valueOf(topicString.toUpperCase());
                parsedTopics.add(topic);
            } catch (IllegalArgumentException e) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, String.format("%s is not a valid topic", topicString), uriInfo);
            }
        }
        return parsedTopics;
    }

}
