/*
 * Applies replicated site state to a local SitesManager and writes it to storage. siteStateChanged
 * and stateFired do the same thing under one eventLock: they replace the manager's sites with the
 * list carried in the state, then save. A save failure is logged and swallowed, so the sites stay
 * updated in memory even if writing fails.
 */
package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.remote.dto.state.SiteStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateSitesManagerListener;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class receives site related changes and loads
 * them into the local sites manager.
 */
public class SitesManagerProcessor implements ReplicateSitesManagerListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private final SitesManager localSitesManager;

    private final Object eventLock = new Object();

    public SitesManagerProcessor(SitesManager localSitesManager) {
        ValidationUtils.checkNull(localSitesManager);
        this.localSitesManager = localSitesManager;
    }

    @GuardedBy("eventLock")
    public void siteStateChanged(SiteStateDto state, ImmutableSet<String> added, ImmutableSet<String> updated, ImmutableSet<String> removed) {
        ValidationUtils.checkNull(state);

        synchronized (eventLock) {
            // setSites and save run under the same lock, so a second event cannot change the sites
            // between this update and its save.
            localSitesManager.setSites(state.getSites());
            try {
                localSitesManager.save();
            } catch (IOException | JAXBException e) {
                // An IOException or JAXBException is logged with an empty message and not thrown
                // again, so the caller does not learn that the save failed.
                LOGGER.error("", e);
            }
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void stateFired(SiteStateDto state) {
        ValidationUtils.checkNull(state);

        synchronized (eventLock) {
            // Same steps as siteStateChanged: the initial snapshot replaces the sites and is saved
            // at once, and every call repeats this, not just the first.
            localSitesManager.setSites(state.getSites());
            try {
                localSitesManager.save();
            } catch (IOException | JAXBException e) {
                LOGGER.error("", e);
            }
        }
    }
}
