/*
 * Builds Camel route definitions whose source is a JMS queue or topic URI. Each URI is produced by
 * the supplied EndpointUrlFactory using this builder's protocol. Each build method calls from()
 * with that URI and attaches the given processors.
 */
package com.melritix.lanet.commons.core.camel.util;

import com.melritix.commons.util.ValidationUtils;

import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.RouteDefinition;

public class RouteDefinitionBuilder extends RouteBuilder {
    private final String protocol;
    private final EndpointUrlFactory urlFactory;
    public RouteDefinitionBuilder(String protocol, EndpointUrlFactory urlFactory) {
        ValidationUtils.checkNull(protocol);
        ValidationUtils.checkNull(urlFactory);
        this.urlFactory = urlFactory;
        this.protocol = protocol;
    }

    public RouteDefinition buildJmsTopicRoute(String fromEndpoint, Processor processor) {
        String topicFromEndpoint = urlFactory.makeJmsTopicUrl(this.protocol, fromEndpoint);
        return from(topicFromEndpoint).process(processor);
    }

    public RouteDefinition buildRawJmsTopicRoute(String fromEndpoint, Processor processor) {
        String topicFromEndpoint = urlFactory.makeRawJmsTopicUrl(this.protocol, fromEndpoint);
        // Uses the raw URI, so fromEndpoint keeps characters that the sanitized variants would
        // replace with underscores.
        return from(topicFromEndpoint).process(processor);
    }

    public RouteDefinition buildJmsTopicRoute(String id, String fromEndpoint, Processor processor) {
        String topicFromEndpoint = urlFactory.makeJmsTopicUrl(this.protocol, fromEndpoint);
        // The id variants also name the route and log each message body at INFO before it reaches
        // the processor.
        return from(topicFromEndpoint).id(id).log(LoggingLevel.INFO, "Receiving service event: ${body}").process(processor);
    }

    public RouteDefinition buildJmsQueueRoute(String fromEndpoint, Processor processor) {
        String queueFromEndpoint = urlFactory.makeJmsQueueUrl(this.protocol, fromEndpoint);
        return from(queueFromEndpoint).process(processor);
    }

    public RouteDefinition buildRawJmsQueueRoute(String fromEndpoint, Processor... processors) {
        String queueFromEndpoint = urlFactory.makeRawJmsQueueUrl(this.protocol, fromEndpoint);
        RouteDefinition routeDefinition = from(queueFromEndpoint);
        // Processors are attached in array order; with none, the definition is only the queue
        // source.
        for (Processor processor : processors) {
            routeDefinition = routeDefinition.process(processor);
        }
        return routeDefinition;
    }

    public RouteDefinition buildJmsQueueRoute(String id, String fromEndpoint, Processor processor) {
        String queueFromEndpoint = urlFactory.makeJmsQueueUrl(this.protocol, fromEndpoint);
        return from(queueFromEndpoint).id(id).log(LoggingLevel.INFO, "Receiving service event: ${body}").process(processor);
    }

    @Override
    public void configure() throws Exception {
        // Always throws, so routes are defined only through the build methods above.
        throw new UnsupportedOperationException();
    }
}
