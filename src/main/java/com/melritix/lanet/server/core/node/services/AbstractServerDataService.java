/*
 * Fans data streams out to many client streams over one node-side forwarder. For each serial and
 * key pair it keeps a recipient list of client stream ids and that list's bean invocation sender.
 * The first request for a pair forwards the stream request to nodeForwarder, and later requests
 * only add a recipient. Events from the forwarder reach the inner listener, pass through the
 * subclass's processEvent, and go to the sender for their query key. When a list becomes empty,
 * through removeDataStream or the recipientRemoved callback, both map entries are dropped and the
 * stream is removed at the forwarder; the listener is detached once no keys remain.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.DatasetDto;
import com.melritix.lanet.commons.remote.dto.QueryKeyDataEvent;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServices;
import com.melritix.lanet.server.core.tech.query.QueryManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractServerDataService<T> implements DataStreamQueryService<T>, RecipientListCallback {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Node-side service that produces the data; this class attaches its one listener there and
     * adds or removes streams per query key.
     */
    protected final DataStreamQueryService<T> nodeForwarder;
    private final ClientStreamSender sender;
    protected final ColorsService colorsService;
    /**
     * Recipient list per query key; an entry is dropped as soon as its list becomes empty, and
     * whether an entry exists decides if the forwarder must be asked for the stream.
     */
    private final Map<QueryKey, ClientStreamSender.RecipientList> recipientMap;
    /**
     * bean invocation senders per query key, used to forward data to the recipients
     */
    private final Map<QueryKey, DataListener<T>> recipientBeanInvocationSendersMap = new HashMap<>();
    /**
     * The same listener instance is used for every add and remove at the forwarder, so
     * removeDataListener detaches exactly what addDataListener attached.
     */
    private final DataListener<T> dataListener;

    AbstractServerDataService(final QosServerDataServices services,
                              final ClientStreamSender sender,
                              final Map<QueryKey, QueryManager<?>> queryManagerMap,
                              final Map<QueryKey, ClientStreamSender.RecipientList> recipientMap,
                              final DataStreamQueryService<T> nodeForwarder) {

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(sender);
        ValidationUtils.checkNull(recipientMap);

        this.colorsService = services.getColorsService();
        this.sender = sender;
        this.recipientMap = recipientMap;

        recipientBeanInvocationSendersMap.clear();
        // this is only safe as long as we keep QueryKey immutable
        for (Map.Entry<QueryKey, ClientStreamSender.RecipientList> e : recipientMap.entrySet()) {
            final QueryKey key = e.getKey();
            final ClientStreamSender.RecipientList recipientList = e.getValue();
            recipientBeanInvocationSendersMap.put(key, recipientList.getBeanInvocationSender(DataListener.class));
        }

        this.nodeForwarder = nodeForwarder;

        // listener registered at the nodeForwarder to receive its data
        dataListener = getDataListenerClass();
    }

    public AbstractServerDataService(
            final QosServerDataServices services,
            final ClientStreamSender sender,
            final DataStreamQueryService<T> nodeForwarder
    ) {
        this(services, sender, new HashMap<QueryKey, QueryManager<?>>(), new HashMap<QueryKey, ClientStreamSender.RecipientList>(), nodeForwarder);
    }

    /**
     * Callback from a recipient list this service registered on. It acts only once the list is
     * empty, for example after its last client stream went away on its own.
     */
    @Override
    public synchronized void recipientRemoved(final RecipientRemovedEvent event) {
        synchronized (this) {
            LOGGER.trace("recipientRemoved ");
            final ClientStreamSender.RecipientList recipientList = event.getRecipientList();
            if (recipientList.size() == 0) {
                // The event carries only the list, so its key is found by inverting recipientMap
                // from list to key. Each key gets its own list instance, so the lookup is unique.
                // The key is null when the list is no longer mapped, for example because
                // removeDataStream already removed it.
                final Map<ClientStreamSender.RecipientList, QueryKey> invertedMap = MapUtils.invertMap(recipientMap);
                final QueryKey queryKey = invertedMap.get(event.getRecipientList());
                recipientMap.remove(queryKey);

                recipientBeanInvocationSendersMap.remove(queryKey);

                if (recipientMap.isEmpty()) {
                    nodeForwarder.removeDataListener(dataListener);
                }

                if (queryKey != null) {
                    // The removal request is rebuilt from the query key's serial and interface
                    // name. An EmptyDataListener fills the listener slot because no caller request
                    // is at hand.
                    DataStreamRequest removeStream = new DataStreamRequest(
                            queryKey.getSerial(),
                            queryKey.getInterfaceName(),
                            new EmptyDataListener()

                    );
                    nodeForwarder.removeDataStream(removeStream);
                }
            }
        }
    }


    // DataStreamQueryService
    @Override
    public void addDataListener(DataListener<T> listener) {
        // Listeners are tracked per client stream through addDataStream, so direct registration is
        // refused with an exception.
        throw new IllegalArgumentException("do not use this method. Use 'addDataStream' instead.");
    }

    @Override
    public void removeDataListener(DataListener<T> listener) {
        throw new IllegalArgumentException("do not use this method. Use 'removeDataStream' instead.");
    }

    @Override
    public void addDataStream(DataStreamRequest request) {
        synchronized (this) {
            ValidationUtils.checkNull(request);
            final DeviceSerial serial = request.getSerial();
            // identify the client stream of the requesting listener
            ClientStreamId streamId = sender.getClientStreamId(request.getListener());
            LOGGER.trace(() -> "addDataStream: " + request + " id: " + streamId.getStreamId());

            final String key = request.getKey();
            // simple deduplication: add recipient, when last same client interface still requested, skip entry
            final QueryKey queryKey = new QueryKey(serial, key);
            // Example: two clients requesting the same serial and key give one recipient list with
            // two ids and a single addDataStream call at the forwarder.
            if (recipientMap.containsKey(queryKey)) {
                recipientMap.get(queryKey).addRecipient(streamId);
            } else {
                // create recipient list
                ClientStreamSender.RecipientList recipientList = sender.createRecipientList();
                recipientList.addRecipient(streamId);
                // Registering this service as callback lets recipientRemoved clean up when the
                // list itself reports a removed recipient.
                recipientList.addRecipientCallback(this);

                recipientMap.put(queryKey, recipientList);
                // save beanOperationSender
                recipientBeanInvocationSendersMap.put(queryKey, recipientList.getBeanInvocationSender(DataListener.class));

                // The shared listener is attached before the stream is requested, so the forwarder
                // has a target for the first events; it is detached again once the last key is
                // removed.
                nodeForwarder.addDataListener(dataListener);
                nodeForwarder.addDataStream(request);
            }
        }
    }

    @Override
    public void removeDataStream(final DataStreamRequest request) {
        synchronized (this) {
            QueryKey queryKey = new QueryKey(request.getSerial(), request.getKey());

            // Only this client's stream id is removed; the forwarder stream stays as long as other
            // recipients remain for the key.
            ClientStreamId streamId = sender.getClientStreamId(request.getListener());
            LOGGER.trace(() -> "removeDataStream: " + request + " id: " + streamId.getStreamId());

            if (recipientMap.containsKey(queryKey)) {
                ClientStreamSender.RecipientList recipientList = recipientMap.get(queryKey);
                recipientList.removeRecipient(streamId);  // remove listener: streamId

                if (recipientList.size() == 0) {
                    // removing corresponding maps
                    recipientMap.remove(queryKey);
                    recipientBeanInvocationSendersMap.remove(queryKey);

                    // The listener is detached only when no key at all is left, since other keys
                    // still need it to receive their events.
                    if (recipientMap.isEmpty()) {
                        nodeForwarder.removeDataListener(dataListener);
                    }

                    // last one: tell the DataStreamQueryService to stop its requests
                    nodeForwarder.removeDataStream(request);

                }
            }

        }


    }

    @Override
    public abstract T getData(DataRequest request);

    /**
     * called by: dataFired
     */
    public abstract void processEvent(T event);

    /**
     * Creates the listener registered at the forwarder; the constructor calls it once, and each
     * call returns a new instance.
     */
    public DataListener<T> getDataListenerClass() {
        return new DataListenerClass();
    }

    private class DataListenerClass implements DataListener<T> {

        @Override
        public void dataFired(T event) {
            // Only events that carry their own query key can be routed, since that key selects the
            // recipient sender; other events are logged and dropped.
            if (event instanceof QueryKeyDataEvent) {
                LOGGER.trace("dataFired: {}, updating listeners", event);

                processEvent(event);

                final QueryKey queryKey = ((QueryKeyDataEvent) event).getQueryKey();
                final ClientStreamSender.RecipientList recipientList;
                DataListener<T> dataListener;
                // The maps are read under the service lock that addDataStream and removeDataStream
                // also hold, but the sender is invoked after the lock is left. If the key was
                // removed meanwhile, the lookup yields null and the event is not sent.
                synchronized (AbstractServerDataService.this) {
                    recipientList = recipientMap.get(queryKey);
                    // forward the event to the recipients via the bean invocation sender
                    dataListener = recipientBeanInvocationSendersMap.get(queryKey);
                }
                if (dataListener != null) {
                    dataListener.dataFired(event);
                }
            } else {
                LOGGER.error("need to implement QueryKeyDataEvent interface, "
                        + event.getClass());
            }
        }

    }

    /**
     * Applies colors from the colors service to the given datasets through ColorUtils.
     */
    public <D extends DatasetDto> void colorDatasets(final Collection<D> datasets) {
        ColorUtils.colorDatasets(colorsService, datasets);
    }

    /**
     * Ignores every event; it only fills the listener slot of the removal request built in
     * recipientRemoved.
     */
    private static class EmptyDataListener<D> implements DataListener<D> {
        @Override
        public void dataFired(D event) {

        }
    }
}
