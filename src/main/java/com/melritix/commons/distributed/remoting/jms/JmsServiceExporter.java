/*
 * Exports interface-typed service objects over JMS. After start, a listener on the provider's
 * request queue decodes each ObjectMessage as a Request, finds the service by interface name and
 * the method by its encoded descriptor, and runs the call on a cached thread pool. Each request id
 * is recorded per reply-to destination in a map guarded by this object's monitor. sendResponse
 * removes the id and sends the Response only if it was still pending. A scheduler thread sends
 * Heartbeat messages listing the ids of destinations that have a request older than one second.
 */
package com.melritix.commons.distributed.remoting.jms;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.distributed.remoting.RemoteInvocationException;
import com.melritix.commons.distributed.remoting.RemotingException;
import com.melritix.commons.distributed.remoting.ServiceExporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class JmsServiceExporter implements ServiceExporter {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * This is both the initial delay and the delay between heartbeat runs.
     */
    private static final long HEARTBEAT_SEND_INTERVAL_MILLIS = 1_000;
    /**
     * A destination gets a heartbeat only once one of its ids has gone longer than this since it
     * was registered or last included in a heartbeat.
     */
    private static final long HEARTBEAT_REQUEST_AGE_MILLIS = 1_000;

    private final ConnectionFactory connectionFactory;
    /**
     * Set only by start and cleared by stop, so a non-null connection means the exporter is
     * started; responseSession and responseProducer follow the same lifecycle.
     */
    private Connection connection;
    private Session responseSession;
    private MessageProducer responseProducer;

    private final String serviceProviderName;

    /**
     * Keyed by the interface's binary name and read by the listener without taking the monitor.
     */
    private final ConcurrentMap<String, ExportedService> exportedServices = new ConcurrentHashMap<>();
    /**
     * Service methods run here, so the listener only submits the call and does not wait for it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(
            new SequentialNameThreadFactory("JmsServiceExporter.Invoker"));
    /**
     * The factory is kept so each start can create a new scheduler after stop has shut the
     * previous one down.
     */
    private final ThreadFactory heartbeatThreadFactory = new SequentialNameThreadFactory("JmsServiceExporter.Heartbeat");
    private ScheduledExecutorService heartbeatScheduler;

    /**
     * Each reply destination maps to the ids still awaiting a response; empty entries are removed.
     */
    @GuardedBy("this")
    private final Map<Destination, PendingRequests> pendingRequestsMap = new HashMap<>();

    /**
     * Only stores the arguments; no JMS resources exist until start.
     */
    public JmsServiceExporter(final ConnectionFactory connectionFactory, final String serviceProviderName) {
        if (connectionFactory == null) {
            throw new IllegalArgumentException("connectionFactory is null");
        }
        if (serviceProviderName == null) {
            throw new IllegalArgumentException("serviceProviderName is null");
        }

        this.connectionFactory = connectionFactory;
        this.serviceProviderName = serviceProviderName;
    }

    /**
     * Does nothing if already started. Resources are built into locals and assigned to fields only
     * at the end, so a failure leaves the exporter stopped. On JMSException the partial connection
     * is closed, and any close error is attached as suppressed.
     */
    @Override
    public synchronized void start() throws RemotingException {
        if (connection != null) {
            return;
        }

        Connection connection = null;
        Session responseSession;
        MessageProducer responseProducer;
        try {
            connection = connectionFactory.createConnection();
            // Requests use their own session, separate from the response session, because JMS
            // sessions are meant for one thread at a time. Responses are sent from invoker and
            // heartbeat threads, under the monitor.
            final Session requestSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final String requestQueueName = String.format(JmsRemotingUtils.REQUEST_QUEUE_NAME_PATTERN, serviceProviderName);
            final Queue requestQueue = requestSession.createQueue(requestQueueName);
            final MessageConsumer requestConsumer = requestSession.createConsumer(requestQueue);
            requestConsumer.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(final Message msg) {
                    try {
                        // Responses go to the destination the caller put in the reply-to header.
                        final Destination replyTo = msg.getJMSReplyTo();
                        // A message that is not an ObjectMessage, or whose payload is not a
                        // Request, ends in the ClassCastException branch and is only logged, with
                        // no reply.
                        final Request request = (Request) ((ObjectMessage) msg).getObject();
                        final int requestId = request.getRequestId();

                        // Find requested service
                        final ExportedService exportedService = exportedServices.get(request.getServiceName());
                        if (exportedService == null) {
                            final String errorMessage = "requested service not found: " + request.getServiceName();
                            LOGGER.warn(errorMessage);
                            // The id is registered before the error reply because sendResponse
                            // sends only ids that are still pending; otherwise the reply would be
                            // dropped.
                            addPendingRequest(replyTo, requestId);
                            sendResponse(replyTo, new Response(requestId, null, new RemoteInvocationException(errorMessage)));
                            return;
                        }
                        final Object service = exportedService.getService();

                        // Find requested method
                        final Method method = exportedService.getMethod(request.getMethodDescriptor());
                        if (method == null) {
                            final String errorMessage = "service method not found: " + request.getMethodDescriptor();
                            LOGGER.warn(errorMessage);
                            addPendingRequest(replyTo, requestId);
                            sendResponse(replyTo, new Response(requestId, null, new RemoteInvocationException(errorMessage)));
                            return;
                        }

                        // Add request ID to pending requests list
                        if (!addPendingRequest(replyTo, requestId)) {
                            // Send response with exception to avoid the pending request to live "forever"
                            final String errorMessage = "duplicate request id: " + requestId;
                            LOGGER.warn(errorMessage);
                            sendResponse(replyTo, new Response(requestId, null, new RemoteInvocationException(errorMessage)));
                            return;
                        }

                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                Object result = null;
                                Throwable exception = null;
                                try {
                                    // Suppresses Java access checks so methods of a non-public
                                    // interface can still be invoked; a denial surfaces as
                                    // SecurityException.
                                    method.setAccessible(true);
                                    result = method.invoke(service, request.getParameters());
                                } catch (SecurityException se) {
                                    exception = new RemoteInvocationException("security policy prevented method access", se);
                                } catch (IllegalAccessException iae) {
                                    exception = new RemoteInvocationException("method is inaccessible", iae);
                                } catch (IllegalArgumentException iae) {
                                    exception = new RemoteInvocationException("method invocation failed", iae);
                                } catch (InvocationTargetException ite) {
                                    // The service's own exception is passed back unwrapped, so the
                                    // caller sees its original type.
                                    exception = ite.getTargetException();
                                } catch (Exception e) {
                                    exception = new RemoteInvocationException("unexpected failure", e);
                                }
                                // Exactly one response is attempted per submitted call. When an
                                // exception was caught, result is null.
                                sendResponse(replyTo, new Response(requestId, result, exception));
                            }
                        });
                    } catch (ClassCastException cce) {
                        LOGGER.error("unexpected request message type", cce);
                    } catch (JMSException jmse) {
                        LOGGER.error("error accessing request message", jmse);
                    }
                }
            });

            // A producer with no destination must be given the target on each send, which lets one
            // producer reply to every caller's destination.
            responseSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            responseProducer = responseSession.createProducer((Destination) null);

            // Request delivery to the listener begins only after this call.
            connection.start();

            heartbeatScheduler = Executors.newScheduledThreadPool(1, heartbeatThreadFactory);
            // With a fixed delay, runs never overlap; each starts one interval after the previous
            // one ends.
            heartbeatScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    sendHeartbeat();
                }
            }, HEARTBEAT_SEND_INTERVAL_MILLIS, HEARTBEAT_SEND_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

        } catch (JMSException jmse) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException closeException) {
                    jmse.addSuppressed(closeException);
                }
            }
            throw new RemotingException("failed to start service exporter", jmse);
        }

        this.connection = connection;
        this.responseSession = responseSession;
        this.responseProducer = responseProducer;
    }

    /**
     * Does nothing if already stopped. The fields are cleared in finally, so the exporter counts
     * as stopped even if close fails. Exported services stay registered, and the invoker pool
     * keeps running; results finishing after stop reach sendResponse's not-started branch and are
     * logged, not sent.
     */
    @Override
    public synchronized void stop() throws RemotingException {
        if (connection == null) {
            return;
        }

        try {
            heartbeatScheduler.shutdown();
            connection.close();
        } catch (JMSException jmse) {
            throw new RemotingException("exception while closing jms connection", jmse);
        } finally {
            heartbeatScheduler = null;
            connection = null;
            responseSession = null;
            responseProducer = null;
        }
    }

    /**
     * Services are keyed by interface name, so each interface can be exported only once until it
     * is unexported.
     */
    @Override
    public <T> void exportService(final T service, final Class<? super T> serviceType) throws RemotingException {
        if (service == null) {
            throw new IllegalArgumentException("service is null");
        }
        if (serviceType == null) {
            throw new IllegalArgumentException("serviceType is null");
        }
        // Only interfaces are accepted, because method descriptors are built from serviceType's
        // public methods.
        if (!serviceType.isInterface()) {
            throw new RemotingException("service type is not an interface: " + serviceType.getName());
        }
        // This checks at runtime what generics cannot guarantee after erasure, such as a raw-typed
        // caller.
        if (!serviceType.isAssignableFrom(service.getClass())) {
            throw new RemotingException("service does not implement service type: " + serviceType.getName());
        }

        if (exportedServices.containsKey(serviceType.getName())) {
            throw new RemotingException("a service of the given type is already exported");
        }

        final ExportedService exportedService = new ExportedService(serviceType, service);
        if (exportedServices.putIfAbsent(serviceType.getName(), exportedService) != null) {
            // A race condition occurred with another concurrent call to exportService()
            throw new RemotingException("a service of the given type is already exported");
        }

        LOGGER.info("Exported service: " + serviceType.getName());
    }

    /**
     * Removing a name that is not exported does nothing. Later requests for it get a "requested
     * service not found" reply, while calls already submitted still run.
     */
    @Override
    public void unexportService(final Class<?> serviceType) throws RemotingException {
        if (serviceType == null) {
            throw new IllegalArgumentException("serviceType is null");
        }
        exportedServices.remove(serviceType.getName());
    }

    /**
     * Creates the destination's entry on first use. Returns false when the id is already pending
     * for that destination; the same id under different destinations is tracked independently.
     */
    private synchronized boolean addPendingRequest(final Destination destination, final int requestId) {
        PendingRequests requests = pendingRequestsMap.get(destination);
        if (requests == null) {
            requests = new PendingRequests();
            pendingRequestsMap.put(destination, requests);
        }
        return requests.addRequest(requestId);
    }

    /**
     * Holding the monitor across the send means heartbeats and responses use the response session
     * one at a time. The pending check makes each registered id get at most one reply.
     */
    private void sendResponse(final Destination destination, final Response response) {
        if (destination == null) {
            throw new IllegalArgumentException("destination is null");
        }
        if (response == null) {
            throw new IllegalArgumentException("response is null");
        }

        synchronized (this) {
            // Remove pending request and send the response if the request was still pending
            boolean wasPending = false;
            final PendingRequests requests = pendingRequestsMap.get(destination);
            if (requests != null) {
                wasPending = requests.removeRequest(response.getRequestId());
                // Empty entries are dropped so heartbeat runs visit only destinations that have
                // waiting ids.
                if (requests.isEmpty()) {
                    pendingRequestsMap.remove(destination);
                }
            }

            if (wasPending) {
                if (connection == null) {
                    LOGGER.error("error sending remote invocation result (service exporter is not started)");
                    return;
                }

                try {
                    ObjectMessage msg = responseSession.createObjectMessage();
                    msg.setObject(response);
                    responseProducer.send(destination, msg);
                } catch (Exception e) {
                    LOGGER.error("error sending remote invocation result", e);
                    try {
                        final ObjectMessage errorMsg = responseSession.createObjectMessage();
                        errorMsg.setObject(new Response(response.getRequestId(), null,
                                new RemoteInvocationException("error sending remote invocation result: " + e)));
                        responseProducer.send(destination, errorMsg);
                    } catch (Exception e2) {
                        // Do not attempt to send the heartbeat for the rest of the request in the list
                        pendingRequestsMap.remove(destination);
                    }
                }
            }
        }
    }

    /**
     * Runs on the scheduler thread and holds the monitor so the map cannot change during
     * iteration. Returns quietly once the exporter is stopped.
     */
    private void sendHeartbeat() {
        synchronized (this) {
            if (connection == null) {
                return;
            }

            final Iterator<Map.Entry<Destination, PendingRequests>> iter = pendingRequestsMap.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<Destination, PendingRequests> entry = iter.next();
                final Destination destination = entry.getKey();
                final Heartbeat heartbeat = entry.getValue().generateHeartbeat();
                if (heartbeat != null) {
                    try {
                        final ObjectMessage msg = responseSession.createObjectMessage();
                        msg.setObject(heartbeat);
                        responseProducer.send(destination, msg);
                    } catch (JMSException jmse) {
                        // Do not attempt to send the heartbeat for the rest of the request in the list
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Holds one exported instance and a descriptor-to-Method map built once from its interface.
     */
    private static class ExportedService {

        private final Map<String, Method> methodDescriptorMap;
        private final Object service;

        public ExportedService(final Class<?> serviceType, final Object service) {
            if (serviceType == null) {
                throw new IllegalArgumentException("serviceType is null");
            }
            if (service == null) {
                throw new IllegalArgumentException("service is null");
            }

            this.service = service;
            methodDescriptorMap = makeMethodDescriptorMap(serviceType);
        }

        private static Map<String, Method> makeMethodDescriptorMap(final Class<?> type) {
            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }

            // On an interface, getMethods returns public methods, including inherited interface
            // methods, but not the methods of Object.
            final Method[] methods = type.getMethods();
            final Map<String, Method> map = new HashMap<>(methods.length);
            for (final Method method : methods) {
                // Keys use the same encoding that requests carry in their method descriptor.
                map.put(JmsRemotingUtils.encodeMethodDescriptor(method), method);
            }
            return map;
        }

        public Object getService() {
            return service;
        }

        /**
         * Returns null for an unknown descriptor, which the listener answers with an error reply.
         */
        public Method getMethod(final String methodDescriptor) {
            if (methodDescriptor == null) {
                throw new IllegalArgumentException("methodDescriptor is null");
            }
            return methodDescriptorMap.get(methodDescriptor);
        }

    }

    /**
     * Maps each id to its last time mark, set at registration or at the last heartbeat. It is used
     * only under the exporter's monitor.
     */
    @NotThreadSafe
    private static class PendingRequests {

        private final Map<Integer, Long> requestMap = new HashMap<>();

        /**
         * Add the specified request ID to the map of pending requests. The specified ID is added to the map of requests
         * only if there is no request already pending with the same ID.
         *
         * @param requestId the request ID to add to the map of pending requests
         * @return {@code true} if the request was successfully added to the map of pending requests; or
         * {@code false} if the specified request ID corresponds to an existing pending request
         */
        public boolean addRequest(final int requestId) {
            if (requestMap.containsKey(requestId)) {
                return false;
            }

            // The registration time is where the heartbeat age is measured from.
            requestMap.put(requestId, System.currentTimeMillis());
            return true;
        }

        public boolean removeRequest(final int requestId) {
            return requestMap.remove(requestId) != null;
        }

        public boolean isEmpty() {
            return requestMap.isEmpty();
        }

        /**
         * Example: id 7 registered at 0 and id 8 at 1500; at now 2100 the threshold is 1100. Since
         * 0 < 1100, the heartbeat lists [7, 8] and restamps both to 2100.
         */
        public Heartbeat generateHeartbeat() {
            if (requestMap.isEmpty()) {
                return null;
            }

            long now = System.currentTimeMillis();
            long threshold = now - HEARTBEAT_REQUEST_AGE_MILLIS;

            boolean send = false;
            for (final Long time : requestMap.values()) {
                // The comparison is strict, so a request exactly HEARTBEAT_REQUEST_AGE_MILLIS old
                // does not trigger a heartbeat yet.
                if (time < threshold) {
                    send = true;
                    break;
                }
            }
            if (!send) {
                return null;
            }

            // Every pending id is listed and restamped, not only the old ones, so the whole
            // destination stays quiet for at least another interval.
            final int[] requestIds = new int[requestMap.size()];
            int i = 0;
            for (final Map.Entry<Integer, Long> entry : requestMap.entrySet()) {
                requestIds[i++] = entry.getKey();
                entry.setValue(now);
            }

            return new Heartbeat(requestIds);
        }

    }

}
