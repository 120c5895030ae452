/*
 * Routes messages to per-session queues. Callers map session ids to queue names with
 * setSessionQueue and removeSessionQueue. route() reads the session id header, looks up that
 * session's queue name and converts it to a URL with the supplied function. It writes the result
 * into the RecipientList header. An unknown or missing session fails with an exception instead of
 * leaving the header unset.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import com.melritix.lanet.commons.core.session.NoSuchSessionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.camel.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClientStreamRouter {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String CLIENT_STREAM_ID_HEADER = "ClientStreamId";
    public static final String RECIPIENT_LIST_HEADER = "RecipientList";
    public static final String STREAM_ID_HEADER = "StreamId";
    public static final String SESSION_ID_HEADER = "SessionId";
    public static final String INVALID_SESSION_ID_HEADER = "InvalidSessionId";
    private final Map<String, String> sessionQueueNames = new ConcurrentHashMap<>();
    private final Function<String, String> queueNameToUrlTransformer;

    public ClientStreamRouter(Function<String, String> queueNameToUrlTransformer) {
        if (queueNameToUrlTransformer == null) {
            throw new IllegalArgumentException("queueNameToUrlTransformer is null");
        }

        this.queueNameToUrlTransformer = queueNameToUrlTransformer;
    }

    public String setSessionQueue(String sessionId, String queueName) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        } else if (queueName == null) {
            throw new IllegalArgumentException("queueName is null");
        }

        // Replaces any existing mapping and returns the previous queue name, or null if the
        // session had none.
        return sessionQueueNames.put(sessionId, queueName);
    }

    public String removeSessionQueue(String sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        return sessionQueueNames.remove(sessionId);
    }

    /**
     * Drains the map entry by entry through its iterator. Sessions added concurrently during the
     * drain may or may not appear in the result.
     */
    public List<String> removeSessionQueues() {
        List<String> queueNames = new ArrayList<>(sessionQueueNames.size());
        Iterator<Map.Entry<String, String>> iter = sessionQueueNames.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            queueNames.add(entry.getValue());
            iter.remove();
        }

        return queueNames;
    }

    public void route(Message message) {
        // The header is read as an Object, and the lookup uses equals. A non-String id, such as an
        // Integer, therefore finds no entry and ends in NoSuchSessionException.
        Object sessionId = message.getHeader(SESSION_ID_HEADER);
        if (sessionId == null) {
            throw new RuntimeException("missing required session id header");
        }

        String queueName = sessionQueueNames.get(sessionId);
        if (queueName == null) {
            throw new NoSuchSessionException("Session not found: " + sessionId);
        }

        // The transformer is applied on every call, so any change in the URLs it returns takes
        // effect on the next message.
        String url = queueNameToUrlTransformer.apply(queueName);
        message.setHeader(RECIPIENT_LIST_HEADER, url);
    }
}
