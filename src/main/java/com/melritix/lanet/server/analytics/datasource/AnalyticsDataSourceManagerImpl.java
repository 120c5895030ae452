/*
 * Keeps the interface entity tags setting in memory, persists it to a property node store and
 * notifies listeners when it changes. The constructor reads the stored value once.
 * setInterfaceEntityTags compares, replaces, dispatches an event and writes back, all under one
 * lock. Every public method brackets its work with the shutdown synchronizer, so after close these
 * calls throw, and close waits for calls in progress before closing the dispatcher.
 */
package com.melritix.lanet.server.analytics.datasource;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsDataSourceManagerImpl implements AnalyticsDataSourceManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Store layout: an analyticsDataSource node holds an interfaceEntityTags child, and each child
     * of that stores one tag's name and type label.
     */
    private static final String ANALYTICS_DATA_SOURCE_NODE = "analyticsDataSource";
    private static final String INTERFACE_ENTITY_TAGS_NODE = "interfaceEntityTags";
    private static final String ENTITY_TAG_NAME_PROPERTY = "name";
    private static final String ENTITY_TAG_TYPE_PROPERTY = "type";

    /**
     * Used only when the store has no analyticsDataSource node at all.
     */
    private final ImmutableList<EntityTag> DEFAULT_INTERFACE_ENTITY_TAGS = CollectionUtils.toImmutableList(EntityTag.getWanInstance());

    private final PropNodeStore propNodeStore;
    private final Object lock = new Object();

    @GuardedBy("lock")
    private ImmutableList<EntityTag> interfaceEntityTags;
    private final EventDispatcher<AnalyticsDataSourceListener> eventDispatcher = new EventDispatcher<>(AnalyticsDataSourceListener.class);
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    public AnalyticsDataSourceManagerImpl(final PropNodeStore propNodeStore) throws PropNodeStoreException {
        ValidationUtils.checkNull(propNodeStore);
        this.propNodeStore = propNodeStore;

        // Read under the lock so the value is published under the same lock its readers use; a
        // store failure propagates out of the constructor.
        synchronized (lock) {
            interfaceEntityTags = readSettings();
        }
    }

    @Override
    public void addAnalyticsDataSourceListener(final AnalyticsDataSourceListener listener) {
        ValidationUtils.checkNull(listener);

        // acquire fails once close has begun; the release in finally lets close's wait finish.
        if (!shutdown.acquire()) throw new IllegalStateException("analytics data source manager is closed");
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void removeAnalyticsDataSourceListener(final AnalyticsDataSourceListener listener) {
        if (!shutdown.acquire()) throw new IllegalStateException("analytics data source manager is closed");
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public ImmutableList<EntityTag> getInterfaceEntityTags() {
        if (!shutdown.acquire()) throw new IllegalStateException("analytics data source manager is closed");
        try {
            synchronized (lock) {
                // Returns the stored immutable list itself, or null.
                return interfaceEntityTags;
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void setInterfaceEntityTags(final List<EntityTag> interfaceEntityTags) {
        if (!shutdown.acquire()) throw new IllegalStateException("analytics data source manager is closed");
        try {
            synchronized (lock) {
                // An equal value causes neither an event nor a write; for example setting null
                // when the value is already null does nothing.
                if (!Objects.equals(this.interfaceEntityTags, interfaceEntityTags)) {
                    this.interfaceEntityTags = interfaceEntityTags == null ? null : CollectionUtils.toImmutableList(interfaceEntityTags);
                    // The event is dispatched before the write, and a write failure is only
                    // logged, so listeners hear of the change even when persisting fails.
                    dispatchEvent(new AnalyticsDataSourceEvent(this.interfaceEntityTags));
                    writeSettings(this.interfaceEntityTags);
                }
            }
        } finally {
            shutdown.release();
        }
    }

    private void dispatchEvent(final AnalyticsDataSourceEvent event) {
        ValidationUtils.checkNull(event);
        eventDispatcher.getDispatchingProxy().analyticsDataSourceEvent(event);
    }

    private ImmutableList<EntityTag> readSettings() throws PropNodeStoreException {
        // Three outcomes: no analyticsDataSource node gives the default tags, the node without an
        // interfaceEntityTags child gives null, and otherwise each child becomes a tag built from
        // its name and its type label.
        return propNodeStore.perform(rootNode -> {
            if (!rootNode.hasChild(ANALYTICS_DATA_SOURCE_NODE)) {
                return DEFAULT_INTERFACE_ENTITY_TAGS;
            }

            final PropNode analyticsDataSourceNode = rootNode.getChild(ANALYTICS_DATA_SOURCE_NODE);

            if (!analyticsDataSourceNode.hasChild(INTERFACE_ENTITY_TAGS_NODE)) {
                return null;
            }

            final PropNode interfaceEntityTagsNode = analyticsDataSourceNode.getChild(INTERFACE_ENTITY_TAGS_NODE);
            final ImmutableListBuilder<EntityTag> interfaceEntityTags = new ImmutableListBuilder<>();

            for (final PropNode entityTagNode : interfaceEntityTagsNode.getChildren()) {
                final String name = entityTagNode.getString(ENTITY_TAG_NAME_PROPERTY);
                final EntityTag.EntityTagType type = EntityTag.EntityTagType.getEnumForLabel(entityTagNode.getString(ENTITY_TAG_TYPE_PROPERTY));

                interfaceEntityTags.add(EntityTag.newInstance(name, type));
            }

            return interfaceEntityTags.freeze();
        });
    }

    private void writeSettings(final List<EntityTag> interfaceEntityTags) {
        try {
            propNodeStore.perform(root -> {
                // Replacing the whole analyticsDataSource node drops any earlier tags; for null
                // tags no interfaceEntityTags child is added.
                final PropNode analyticsDataSourceNode = root.addOrReplaceChild(ANALYTICS_DATA_SOURCE_NODE);

                if (interfaceEntityTags != null) {
                    final PropNode interfaceEntityTagsNode = analyticsDataSourceNode.addOrReplaceChild(INTERFACE_ENTITY_TAGS_NODE);

                    for (final EntityTag entityTag : interfaceEntityTags) {
                        final PropNode entityTagNode = interfaceEntityTagsNode.addChild();
                        entityTagNode.putString(ENTITY_TAG_NAME_PROPERTY, entityTag.getName());
                        entityTagNode.putString(ENTITY_TAG_TYPE_PROPERTY, entityTag.getType().getDisplayName());
                    }
                }

                return null;
            });
        } catch (final Exception e) {
            // Failures are logged and not rethrown, so the in-memory value stays in effect.
            LOGGER.error("failed to write settings to prop node store", e);
        }
    }

    public void close() {
        // Only when shutdown reports success does close wait for methods holding the synchronizer
        // and then close the dispatcher.
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();
            eventDispatcher.close();
        }
    }

}
