/*
 * Holds the node's business-hours resources in two maps, one keyed by resource id and one by site
 * name, both guarded by a single lock. Lookups take only the lock. load, save and
 * updateAllResource also acquire the inherited shutdown synchronizer, throwing
 * IllegalStateException when it refuses, and release it in finally. updateAllResource replaces
 * both maps wholesale from the given collection and then persists them through save. Loading,
 * saving and lookups are delegated to inherited internal methods that receive the maps.
 */
package com.melritix.lanet.server.core.businesshours.actor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManagerImpl;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation for {@link NodeBusinessHoursManager}
 */
@ThreadSafe
public class NodeBusinessHoursManagerImpl extends BusinessHoursManagerImpl implements
        NodeBusinessHoursManager {

    /**
     * Includes the resource with id "default", which the site map leaves out.
     */
    @GuardedBy("configLock")
    private final Map<String, BusinessHoursResource> idToResource = new HashMap<>();
    @GuardedBy("configLock")
    private final Map<String, BusinessHoursResource> siteNameToResource = new HashMap<>();

    /**
     * A single monitor for both maps. updateAllResource holds it while calling save, which takes
     * it again, and this works because Java monitors are reentrant.
     */
    private final Object configLock = new Object();

    public NodeBusinessHoursManagerImpl(final FileLocations fileLocations, final SitesManager sitesManager) {
        super(fileLocations, sitesManager);
        // These null checks run only after the superclass constructor has already received the
        // arguments.
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(sitesManager);
    }

    @Override
    public void load() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Node Business Hours Manager is shutdown");
        }
        try {
            synchronized (configLock) {
                loadInternal(idToResource, siteNameToResource);
            }
        } finally {
            // The release always pairs with the successful acquire, even when loadInternal throws.
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void save() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Node Business Hours Manager is shutdown");
        }
        try {
            synchronized (configLock) {
                saveInternal(idToResource);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }


    @Override
    public void close() {
        // Only the call that starts the shutdown waits for it; any later call returns at once.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public BusinessHoursResource getResource(String id) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        // Reads are not gated by the shutdown synchronizer, so they keep working after close.
        synchronized (configLock) {
            return getResourceInternal(id, idToResource);
        }
    }

    @Override
    public BusinessHoursResource getResourceBySiteName(String siteName) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        synchronized (configLock) {
            return getResourceBySiteNameInternal(siteName, siteNameToResource);
        }
    }

    @Override
    public List<BusinessHoursResource> getAllResources() {
        synchronized (configLock) {
            return getAllResourcesInternal(idToResource);
        }
    }

    @Override
    public void updateAllResource(final Collection<BusinessHoursResource> resources) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Node Business Hours Manager is shutdown");
        }
        try {
            synchronized (configLock) {
                // Checked before clearing, so a null collection leaves the current maps intact.
                ValidationUtils.checkNull(resources);
                idToResource.clear();
                siteNameToResource.clear();
                // Collectors.toMap throws IllegalStateException on duplicate keys. For example,
                // two resources with id "a" make it throw after both maps were cleared, leaving
                // them empty with nothing saved.
                idToResource.putAll(resources.stream().collect(Collectors.toMap(BusinessHoursResource::getId, resource -> resource)));
                // The "default" resource is skipped. If two other resources share a site, toMap
                // throws after idToResource is already filled, leaving the site map empty and
                // skipping save.
                siteNameToResource.putAll(resources.stream().filter(resource -> !"default".equals(resource.getId())).collect(Collectors.toMap(BusinessHoursResource::getSite, resource -> resource)));
                save();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }
}
