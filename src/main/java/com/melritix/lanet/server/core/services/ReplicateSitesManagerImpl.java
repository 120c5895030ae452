/*
 * Adds replication listeners and full-state snapshots to the base site manager. A replication
 * listener is registered with the base class and also with a private dispatcher, and eventLock
 * keeps those two registrations atomic. fireState reads the current sites and passes them to the
 * dispatcher's listeners as one SiteStateDto.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.site.SitesManagerListener;
import com.melritix.lanet.commons.remote.dto.state.SiteStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateSitesManagerListener;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class ReplicateSitesManagerImpl extends SitesManagerImpl implements ReplicateSitesManager {

    private final Object eventLock = new Object();

    private final EventDispatcher<ReplicateSitesManagerListener> eventDispatcher =
            new EventDispatcher<>(ReplicateSitesManagerListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    public ReplicateSitesManagerImpl(FileLocations fileLocations) throws JAXBException, SAXException {
        super(fileLocations);
    }

    /**
     * Unlike the configuration manager, this registers a replication listener in both places. It
     * can then get whatever the base class fires, and also stateFired snapshots. Removal undoes
     * both registrations under the same lock.
     */
    @Override
    public void addSiteManagerListener(SitesManagerListener listener) {
        synchronized (eventLock) {
            super.addSiteManagerListener(listener);
            if (listener instanceof ReplicateSitesManagerListener) {
                eventDispatcher.addListener((ReplicateSitesManagerListener)listener);
            }
        }
    }

    @Override
    public void removeSiteManagerListener(SitesManagerListener listener) {
        synchronized (eventLock) {
            super.removeSiteManagerListener(listener);
            if (listener instanceof ReplicateSitesManagerListener) {
                eventDispatcher.removeListener((ReplicateSitesManagerListener)listener);
            }
        }
    }

    /**
     * No site mutations are overridden here, so the lock only keeps the snapshot apart from
     * listener registration changes. It does not hold back concurrent site edits.
     */
    @Override
    public void fireState() {
        synchronized (eventLock) {
            SiteStateDto state = new SiteStateDto(getSites());
            eventDispatcher.getDispatchingProxy().stateFired(state);
        }
    }
}
