/*
 * Keeps the client's display filter repositories in memory and forwards changes to a remote filter
 * service. initRepository stores a new repository set and then calls init(). load() only hands
 * back that stored set, so anything that calls it before initRepository gets an exception. persist
 * sends the definition and filter entry lists to the remote service on one background thread and
 * logs any failure instead of throwing it. The change-stream methods register a wrapped listener
 * in the shared client stream list and tell the remote service that stream's token, or remove that
 * stream again.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.AbstractNFDisplayFilterManager;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFReplicateDisplayFilterChangeListener;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;
import com.melritix.lanet.remote.service.NFDisplayFilterService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class NFDisplayFilterClientManagerImpl extends AbstractNFDisplayFilterManager implements NFDisplayFilterClientManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NFDisplayFilterService filterService;

    private final ClientStreamListenerList<NFReplicateDisplayFilterChangeListener> filterStreamList;
    /**
     * A single-thread executor runs persist submissions one at a time in the order they were
     * submitted, so an earlier repository push cannot overtake a later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new SequentialNameThreadFactory(
            "Persist Display Filters"));

    public NFDisplayFilterClientManagerImpl(NFDisplayFilterService filterService,
            ClientStreamListenerList<NFReplicateDisplayFilterChangeListener> filterStreamList) {
        ValidationUtils.checkNull(filterService);
        ValidationUtils.checkNull(filterStreamList);

        this.filterService = filterService;
        this.filterStreamList = filterStreamList;
    }

    @Override
    protected NFDisplayFilterRepositorySet load() {
        // Never fetches from the service: the only source is the set that initRepository stored.
        if (getRepositorySet() != null) {
            return getRepositorySet();
        }

        // Reached whenever initRepository has not yet stored a set, so the caller gets an
        // unchecked exception rather than an empty repository.
        throw new IllegalArgumentException(
                "Repository not replicated from server.  Make sure initRepository() has been called.");
    }

    @Override
    protected void persist(final NFDisplayFilterRepositorySet repositorySet) {
        // persist returns at once. The entry lists are read inside run, on the executor thread, so
        // they reflect the repository as it is when the task runs, not when persist was called.
        executor.submit(new Runnable() {
            public void run() {
                // Send the new repository across to the remote service asynchronously.
                try {
                    filterService.updateRepository(repositorySet.getDefinitionRepository().getEntryList(),
                            repositorySet.getFilterRepository().getEntryList());
                } catch (Exception e) {
                    // The failure is only logged, so the caller of persist never learns that the
                    // remote update failed.
                    LOGGER.error(DebugUtils.getStackTraceString(e));
                }
            }
        });
    }

    public void addFilterChangeStream(NFReplicateDisplayFilterChangeListener listener) {
        ValidationUtils.checkNull(listener);

        // The list holds this proxy rather than the listener itself.
        NFReplicateDisplayFilterChangeListener listenerProxy = ExecutorProxy
                .wrap(listener).async().onEdt();

        ClientStreamListenerList.ListenerStream<NFReplicateDisplayFilterChangeListener> stream = filterStreamList
                .createListenerStream(listenerProxy);
        // When createListenerStream returns null, nothing is sent to the remote service.
        if (stream != null) {
            try {
                filterService
                        .addFilterChangeStream(stream.getStreamToken());
            } catch (Exception e) {
                // Removing the local stream when registration fails keeps the list from holding a
                // stream that the service never received.
                stream.remove();
                LOGGER.fatal(DebugUtils.getStackTraceString(e));
            }
        }
    }

    public void removeFilterChangeStream(NFReplicateDisplayFilterChangeListener listener) {
        ValidationUtils.checkNull(listener);

        // A fresh proxy is built for the lookup. This relies on getListenerStream matching it to
        // the proxy registered in addFilterChangeStream.
        NFReplicateDisplayFilterChangeListener listenerProxy = ExecutorProxy
                .wrap(listener).async().onEdt();

        ClientStreamListenerList.ListenerStream<NFReplicateDisplayFilterChangeListener> stream = filterStreamList
                .getListenerStream(listenerProxy);
        if (stream != null) {
            try {
                filterService
                        .removeFilterChangeStream(stream.getStreamToken());
                // The local stream is removed on both paths, so it goes even when the remote
                // removal fails.
                stream.remove();
            } catch (Exception e) {
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    /**
     * synchronized so that concurrent calls cannot interleave storing one set with running init
     * for another.
     */
    @Override
    public synchronized void initRepository(ProtocolApplicationRepository definitionRepository,
            NFDisplayFilterRepository filterRepository) {
        ValidationUtils.checkNull(definitionRepository);
        ValidationUtils.checkNull(filterRepository);

        final NFDisplayFilterRepositorySet newRepositorySet = NFDisplayFilterRepositorySet.newInstance(
                definitionRepository, filterRepository);

        setRepositorySet(newRepositorySet);
        // init() runs only after setRepositorySet, so anything it reads through getRepositorySet
        // or load already sees the new set.
        init();
    }
}
