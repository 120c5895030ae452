/*
 * Builds Camel endpoint URI strings for log, JMS queue and topic, direct and seda endpoints, all
 * sharing one name prefix fixed at construction. The prefix is either empty or a class or
 * component name passed through toEndpointNameSegment with a trailing dot. Every non-log URI
 * places the prefix straight before the endpoint name. Endpoint names are sanitized the same way
 * unless a Raw method is used, which inserts them unchanged. Every JMS URI ends in the same fixed
 * option string.
 */
package com.melritix.lanet.commons.core.camel.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.Map;

import org.apache.logging.log4j.Level;

/**
 * Camel endpoint URL factory.
 */
public class EndpointUrlFactory {

    //
    // Log4j to Camel level mapping.
    //

    private static final Map<Level, String> LOG4J_TO_CAMEL_LEVEL_MAP = CollectionUtils.toImmutableMap(
        new ImmutablePair<>(Level.OFF, "OFF"),
        new ImmutablePair<>(Level.FATAL, "FATAL"),
        new ImmutablePair<>(Level.ERROR, "ERROR"),
        new ImmutablePair<>(Level.WARN, "WARN"),
        new ImmutablePair<>(Level.INFO, "INFO"),
        new ImmutablePair<>(Level.DEBUG, "DEBUG"),
        new ImmutablePair<>(Level.TRACE, "TRACE"),
        new ImmutablePair<>(Level.ALL, "TRACE")
    );

    //
    // Default values.
    //

    private static final String CAMEL_JMS_PROTOCOL = "jms";
    private static final boolean LOGGER_SHOW_HEADERS = true;
    /**
     * Begins with '?', so it must follow the endpoint name directly, and any further option has to
     * be joined with '&'.
     */
    private static final String JMS_URL_OPTIONS = "?transferException=true&disableTimeToLive=true";

    //
    // Private members.
    //

    private final String endpointPrefix;

    //
    // Constructor.
    //

    public EndpointUrlFactory() {
        // With an empty prefix, URIs carry the bare endpoint name, so makeDirectUrl("x") gives
        // direct:x.
        this.endpointPrefix = "";
    }

    public EndpointUrlFactory(final Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }

        // A nested class a.b.Outer$Inner gives the prefix a_b_Outer_Inner., since dots and $ are
        // both replaced.
        this.endpointPrefix = toEndpointNameSegment(clazz.getName()) + '.';
    }

    public EndpointUrlFactory(final String componentName) {
        if (componentName == null) {
            throw new IllegalArgumentException("componentName is null");
        }

        this.endpointPrefix = toEndpointNameSegment(componentName) + '.';
    }

    //
    // Log endpoint service.
    //

    public String makeLogUrl() {
        return makeLogUrl(null, Level.INFO);
    }

    public String makeLogUrl(final Level level) {
        return makeLogUrl(null, level);
    }

    public String makeLogUrl(final String loggerName) {
        return makeLogUrl(loggerName, Level.INFO);
    }

    /**
     * Unlike other endpoint names, the logger name is not sanitized. A null or empty name adds
     * nothing. With prefix my_comp., no logger name and Level.WARN, the result is
     * log:camel.app.my_comp.?level=WARN&showHeaders=true.
     */
    public String makeLogUrl(final String loggerName, final Level level) {
        if (level == null) {
            throw new IllegalArgumentException("level is null");
        }

        String nameSuffix = (loggerName != null && loggerName.length() > 0) ? ('.' + loggerName) : "";
        String levelString = toLogLevelString(level);

        return String.format(
            "log:camel.app.%s%s?level=%s&showHeaders=%s",
            this.endpointPrefix,
            nameSuffix,
            levelString,
            LOGGER_SHOW_HEADERS
        );
    }

    /**
     * A null lookup means the map does not cover the level, and it is reported as an exception
     * rather than given a default.
     */
    private static String toLogLevelString(final Level level) {
        if (level == null) {
            throw new IllegalArgumentException("level is null");
        }

        final String s = LOG4J_TO_CAMEL_LEVEL_MAP.get(level);
        if (s == null) {
            throw new RuntimeException("unhandled level: " + level);
        }

        return s;
    }

    //
    // JMS URL service.
    //

    public String makeJmsQueueUrl(final String queueName) {
        if (queueName == null) {
            throw new IllegalArgumentException("queueName is null");
        }

        return makeJmsQueueUrl(CAMEL_JMS_PROTOCOL, queueName);
    }

    public String makeJmsQueueUrl(final String queueName, final int consumers) {
        if (queueName == null) {
            throw new IllegalArgumentException("queueName is null");
        }
        // Zero or negative counts are rejected here and again in the three-argument overload.
        if (consumers < 1) {
            throw new IllegalArgumentException("consumers must be non-zero positive");
        }

        return makeJmsQueueUrl(CAMEL_JMS_PROTOCOL, queueName, consumers);
    }

    public String makeJmsTopicUrl(final String topicName) {
        if (topicName == null) {
            throw new IllegalArgumentException("topicName is null");
        }

        return makeJmsTopicUrl(CAMEL_JMS_PROTOCOL, topicName);
    }

    public String makeJmsQueueUrl(final String protocol, final String queueName) {
        if (queueName == null) {
            throw new IllegalArgumentException("queueName is null");
        }

        // With prefix my_comp. and queue name orders.in this yields
        // jms:queue:my_comp.orders_in?transferException=true&disableTimeToLive=true.
        return String.format("%s:queue:%s%s%s",
                  protocol,
                  this.endpointPrefix,
                  toEndpointNameSegment(queueName),
                  JMS_URL_OPTIONS
              );
    }
    public String makeRawJmsQueueUrl(final String protocol, final String queueName) {
        if (queueName == null) {
            throw new IllegalArgumentException("queueName is null");
        }

        // The queue name is used as given, so orders.in stays orders.in instead of becoming
        // orders_in.
        return String.format("%s:queue:%s%s%s",
            protocol,
            this.endpointPrefix,
            queueName,
            JMS_URL_OPTIONS
        );
    }

    public String makeJmsQueueUrl(final String protocol, final String queueName, final int consumers) {
        if (queueName == null) {
            throw new IllegalArgumentException("queueName is null");
        }
        if (consumers < 1) {
            throw new IllegalArgumentException("consumers must be non-zero positive");
        }

        // The extra option is joined with '&' because JMS_URL_OPTIONS already opened the query;
        // consumers=4 adds &concurrentConsumers=4.
        return String.format(
            "%s:queue:%s%s%s&concurrentConsumers=%s",
            protocol,
            this.endpointPrefix,
            toEndpointNameSegment(queueName),
            JMS_URL_OPTIONS,
            consumers
        );
    }

    public String makeJmsTopicUrl(final String protocol, final String topicName) {
        if (topicName == null) {
            throw new IllegalArgumentException("topicName is null");
        }

        return String.format("%s:topic:%s%s%s",
                  protocol,
                  this.endpointPrefix,
                  toEndpointNameSegment(topicName),
                  JMS_URL_OPTIONS
              );
    }
    public String makeRawJmsTopicUrl(final String protocol, final String topicName) {
        if (topicName == null) {
            throw new IllegalArgumentException("topicName is null");
        }

        return String.format("%s:topic:%s%s%s",
                protocol,
                this.endpointPrefix,
                topicName,
                JMS_URL_OPTIONS
        );
    }

    //
    // Direct URL service.
    //

    public String makeDirectUrl(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        return String.format("direct:%s%s", this.endpointPrefix, toEndpointNameSegment(name));
    }

    //
    // Seda URL service.
    //

    public String makeSedaUrl(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        // Same shape as the direct URI, so for one factory the direct and seda endpoints of a name
        // differ only in scheme.
        return String.format("seda:%s%s", this.endpointPrefix, toEndpointNameSegment(name));
    }

    //
    // Private methods.
    //

    private static String toEndpointNameSegment(final String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        // Collapses each run of characters outside letters, digits, underscore and hyphen into one
        // underscore, so a..b$c becomes a_b_c; an empty string stays empty.
        return s.replaceAll("[^a-zA-Z0-9_-]+", "_");
    }

}
