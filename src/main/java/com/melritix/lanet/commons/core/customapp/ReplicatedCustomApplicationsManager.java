/*
 * Keeps a local copy of the custom application list, seeded from a state snapshot and then
 * advanced by batches of change events, and answers all reads from that copy while passing every
 * write to the wrapped manager. The base class hands the snapshot to processState and later
 * batches to processUpdate, and the constructor calls startAndWait before returning. Reads, the
 * listener-plus-snapshot call and every replacement of the model share stateLock, and listeners
 * are notified through a dispatcher built with the EDT executor. Because the model changes only in
 * processState and processUpdate, a write becomes visible to reads here only once its changes come
 * back through replication.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;

import java.util.List;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicatedCustomApplicationsManager
        extends AbstractOobReplicate<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>>
        implements CustomApplicationsManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Target of every mutating call; the local model is never edited directly by the write
     * methods.
     */
    private final CustomApplicationsManager customApplicationsManager;

    private final Object stateLock = new Object();
    /**
     * Each change assigns a new model, the one returned by addCustomApplications or
     * performChanges, rather than editing it in place. Readers holding stateLock therefore always
     * see one whole model.
     */
    @GuardedBy("stateLock") private CustomApplicationsModel model = CustomApplicationsModel.empty();

    /**
     * The dispatcher is built with EDT_EXECUTOR as the executor for listener calls, so callbacks
     * are handed to that executor rather than run directly by the thread that delivers updates.
     */
    private final EventDispatcher<CustomApplicationChangeListener> eventDispatcher =
            EventDispatcher.makeDispatcher(CustomApplicationChangeListener.class, SerialExecutors.EDT_EXECUTOR);


    /**
     * The replicable manager serves both as the replication source for the base class and as the
     * write target kept in the field.
     */
    public ReplicatedCustomApplicationsManager(OobReplicableCustomApplicationsManager customApplicationsManager) {
        super(customApplicationsManager);
        this.customApplicationsManager = customApplicationsManager;
        startAndWait();
    }


    @Override
    protected void processState(CustomApplicationsManagerStateDto state) {
        // The snapshot's applications are added to the current model rather than replacing it. The
        // model is assigned only if the add succeeds, so on failure the error is logged and the
        // previous model stays in place.
        synchronized (stateLock) {
            try {
                model = model.addCustomApplications(state.getCustomApplications());
            } catch (final Exception e) {
                LOGGER.error("failed to process initial state!", e);
            }
        }
    }

    @Override
    protected void processUpdate(List<CustomApplicationChangeEvent> events) {
        // A null batch fails validation. An empty batch is skipped, so no model change and no
        // listener notification happen for it.
        ValidationUtils.checkNull(events);
        if (!events.isEmpty()) {
            synchronized (stateLock) {
                try {
                    // performChanges yields both the new model and the event list to publish.
                    // Listeners receive that returned list, not the batch that arrived.
                    final ImmutablePair<CustomApplicationsModel, List<CustomApplicationChangeEvent>> modelAndEvents = model.performChanges(events);
                    this.model = modelAndEvents.getFirst();
                    events = modelAndEvents.getSecond();
                    // The dispatch call is made while stateLock is still held. This orders it
                    // against the register-and-read step in
                    // getCustomApplicationsAndAddCustomApplicationChangeListener, which takes the
                    // same lock.
                    eventDispatcher.getDispatchingProxy().customApplicationsChanged(events);
                } catch (final Exception e) {
                    LOGGER.error("failed to process update!", e);
                }
            }
        }
    }


    @Override
    public void addCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.removeListener(listener);
    }

    @Override
    public List<CustomApplication> getCustomApplicationsAndAddCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
        ValidationUtils.checkNull(listener);
        // Registering and reading under one lock means no update can fall between the snapshot
        // returned to the caller and the start of its notifications.
        synchronized (stateLock) {
            eventDispatcher.addListener(listener);
            return model.getCustomApplications();
        }
    }


    @Override
    public List<CustomApplication> getCustomApplications() {
        synchronized (stateLock) {
            return model.getCustomApplications();
        }
    }

    @Override
    public CustomApplication getCustomApplication(int index) throws IndexOutOfBoundsException {
        synchronized (stateLock) {
            return model.getCustomApplication(index);
        }
    }


    @Override
    public void setCustomApplications(List<CustomApplication> customApplications) throws DuplicateObjectException {
        // Forwarded only: local reads and listeners reflect this change once the resulting events
        // are replicated back into processUpdate.
        customApplicationsManager.setCustomApplications(customApplications);
    }

    @Override
    public void addCustomApplication(CustomApplication customApplication) throws ObjectExistsException {
        customApplicationsManager.addCustomApplication(customApplication);
    }

    @Override
    public void addCustomApplication(CustomApplication customApplication, int index) throws ObjectExistsException, IndexOutOfBoundsException {
        customApplicationsManager.addCustomApplication(customApplication, index);
    }

    @Override
    public void removeCustomApplication(int index) throws IndexOutOfBoundsException {
        customApplicationsManager.removeCustomApplication(index);
    }


    @Override
    public CustomApplication getCustomApplication(UUID id) throws NoSuchObjectException {
        synchronized (stateLock) {
            // Looking up the index and reading the entry in one locked block guarantees both use
            // the same model. An unknown id ends in the NoSuchObjectException declared by
            // getCustomApplicationIndex.
            return model.getCustomApplication(model.getCustomApplicationIndex(id));
        }
    }

    @Override
    public int getCustomApplicationIndex(UUID id) throws NoSuchObjectException {
        synchronized (stateLock) {
            return model.getCustomApplicationIndex(id);
        }
    }

    @Override
    public ImmutablePair<CustomApplication, Integer> getCustomApplicationAndIndex(UUID id) throws NoSuchObjectException {
        synchronized (stateLock) {
            final int index = model.getCustomApplicationIndex(id);
            final CustomApplication customApplication = model.getCustomApplication(index);
            return new ImmutablePair<>(customApplication, index);
        }
    }

    @Override
    public void removeCustomApplication(UUID id) throws NoSuchObjectException {
        customApplicationsManager.removeCustomApplication(id);
    }

    @Override
    public void updateCustomApplication(CustomApplication customApplication) throws NoSuchObjectException {
        customApplicationsManager.updateCustomApplication(customApplication);
    }

    @Override
    public void updateCustomApplication(CustomApplication customApplication, int index) throws NoSuchObjectException, IndexOutOfBoundsException {
        customApplicationsManager.updateCustomApplication(customApplication, index);
    }

    @Override
    public void updateCustomApplication(UUID id, int index) throws NoSuchObjectException, IndexOutOfBoundsException {
        customApplicationsManager.updateCustomApplication(id, index);
    }


    @Override
    public void performChanges(List<CustomApplicationChangeEvent> events) throws IllegalArgumentException {
        customApplicationsManager.performChanges(events);
    }
}
