/*
 * Keeps business-hours resources in memory, indexed both by id and by site name, and changes them
 * only after checking that sites are defined, not duplicated and have valid time settings. Every
 * public mutating call ends in save(), which persists the id map through the base class and then
 * passes the resulting resource list to registered configuration listeners. Both maps are guarded
 * by configLock, and each operation also holds the shutdown synchronizer, so calls made after
 * close() throw IllegalStateException. A listener on user-defined entity properties prunes
 * resources whose site is no longer defined.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.SiteStateChangeOp;
import com.melritix.lanet.commons.core.tagging.TagPropertyChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The resource whose id is "default" has a null site and is the fallback time setting; the update,
 * delete and bulk methods below treat it specially.
 */
public class ServerBusinessHoursManagerImpl extends BusinessHoursManagerImpl implements ServerBusinessHoursManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_BUSINESS_HOURS_MANAGER_CLOSED = "Business hours manager is closed";
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SitesRemovedListener sitesRemovedListener;
    /**
     * Primary store keyed by resource id, including the "default" entry; save() persists this map.
     */
    @GuardedBy("configLock")
    private final Map<String, BusinessHoursResource> idToResource;
    /**
     * Index from site name to resource, kept in step with idToResource on each create, update and
     * delete; the null-site default resource is not entered here by the methods below.
     */
    @GuardedBy("configLock")
    private final Map<String, BusinessHoursResource> siteNameToResource;
    private final Object configLock;
    /**
     * Fans configuration updates out to listeners through a proxy; it is closed in close().
     */
    private EventDispatcher<ServerBusinessHoursManager.BusinessHoursConfigurationListener> eventDispatcher;

    /**
     * The site-change listener is registered here, at the end of construction, so site removals
     * can prune resources from the start.
     */
    public ServerBusinessHoursManagerImpl(FileLocations fileLocations, SitesManager sitesManager, UserDefinedEntityProperties userDefinedEntityProperties) {
        super(fileLocations, sitesManager);
        this.idToResource = new HashMap<>();
        this.siteNameToResource = new HashMap<>();
        this.configLock = new Object();
        this.eventDispatcher = EventDispatcher.makeDispatcher(ServerBusinessHoursManager.BusinessHoursConfigurationListener.class);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sitesRemovedListener = new SitesRemovedListener();
        this.userDefinedEntityProperties.addChangeListener(this.sitesRemovedListener);
    }

    /**
     * Work happens only when shutdown() returns true. The property listener is detached before the
     * dispatcher closes, so late site-change events no longer start a removeUndefinedSites run,
     * which would throw once the manager is closed.
     */
    @Override
    public void close() {
        if (this.shutdownSynchronizer.shutdown()) {
            this.userDefinedEntityProperties.removeChangeListener(this.sitesRemovedListener);
            this.eventDispatcher.close();
            this.shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Listeners receive the collection through the dispatcher's proxy; callers pass an immutable
     * list so listeners cannot alter it.
     */
    private void dispatchBusinessHoursResource(Collection<BusinessHoursResource> resources) {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            this.eventDispatcher.getDispatchingProxy().updateConfiguration(resources);
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Fills both maps from the base class's loader under configLock. It does not notify listeners;
     * only save() does.
     */
    @Override
    public void load() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                this.loadInternal(this.idToResource, this.siteNameToResource);
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Persists first and then dispatches the values, all within configLock, so the list listeners
     * see matches what was just written. Every mutating method below calls this once it has
     * finished changing the maps.
     */
    @Override
    public void save() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                this.saveInternal(this.idToResource);
                this.dispatchBusinessHoursResource(CollectionUtils.toImmutableList(this.idToResource.values()));
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * The insert and the save run under one configLock hold, so no other thread can change the
     * maps between them. Nested synchronized blocks on the same lock do not block, because Java
     * monitors are reentrant.
     */
    @Override
    public BusinessHoursResource createResource(BusinessHoursResource resource) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                final BusinessHoursResource newResource = this.createResourceInternal(resource);
                this.save();
                return newResource;
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Shared by createResource, bulkCreateOrUpdate and fillMissingSitesWithDefault. It adds the
     * resource to both maps but does not save, so each caller decides when to persist. Any id the
     * input carries is ignored and replaced with a fresh UUID.
     */
    private BusinessHoursResource createResourceInternal(final BusinessHoursResource resource) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        if (resource == null) {
            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                final String site = resource.getSite();
                // The checks run in a fixed order: site defined, site not already used, time
                // settings present, time settings valid. The first one that fails decides the
                // error type.
                if (!this.isSiteDefined(site)) {
                    throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.SITE_NOT_DEFINED);
                }
                if (this.isSiteDuplicate(site)) {
                    throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.DUPLICATE_SITE_FOUND);
                }
                final BusinessHoursResource.TimeSettings timeSettings = resource.getTimeSettings();
                if (timeSettings == null) {
                    throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.INVALID_TIME_SETTINGS, "time setting is null");
                }
                // isValidTimeSettings returns a pair: the first element says whether the settings
                // pass, and the second holds the message used for the exception.
                final ImmutablePair<Boolean, String> validTimeSettings = isValidTimeSettings(timeSettings);
                if (!validTimeSettings.getFirst()) {
                    throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.INVALID_TIME_SETTINGS, validTimeSettings.getSecond());
                }
                // The returned resource is a new object built from the caller's site and time
                // settings, not the instance passed in.
                final String newId = this.generateNewId();
                final BusinessHoursResource newResource = new BusinessHoursResource(newId, site, timeSettings);
                this.idToResource.put(newResource.getId(), newResource);
                this.siteNameToResource.put(newResource.getSite(), newResource);
                return newResource;
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Calls the two-argument form with ignoreErrors false, so the first failure rolls back the
     * whole batch and is thrown to the caller.
     */
    @Override
    public List<BusinessHoursResource> bulkCreateOrUpdate(Collection<BusinessHoursResource> resources) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        return this.bulkCreateOrUpdate(resources, false).getSuccessfulBusinessHourResources();
    }

    /**
     * The per-resource route is chosen like this. A known id updates that resource. An unknown id
     * fails. No id and no site updates "default". No id with a site updates that site's resource
     * if it has one, and otherwise creates one. Example: [{id a1, site S1}, {no id, no site}, {no
     * id, site S2 without a resource}] gives three resources in the result, with S1 in the updated
     * set and S2 in the new set. The default update is not added to either site set.
     */
    @Override
    public BulkCreateOrUpdateResult bulkCreateOrUpdate(Collection<BusinessHoursResource> resources, boolean ignoreErrors) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        if (resources == null) {
            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                final Set<String> sitesWithNewBusinessHour = new HashSet<>();
                final Set<String> sitesWithUpdatedBusinessHour = new HashSet<>();
                final Set<BusinessHourOperationError> sitesFailedForBusinessHour = new HashSet<>();
                final List<BusinessHoursResource> newResources = new ArrayList<>();
                // Snapshots of both maps taken before any change. They are used only to restore
                // state when a failure is not ignored.
                final Map<String, BusinessHoursResource> backup = new HashMap<>(this.idToResource);
                // This local copy hides the field of the same name. Site lookups further down read
                // this snapshot, while updates and creates write to the field.
                final Map<String, BusinessHoursResource> siteNameToResource = new HashMap<>(this.siteNameToResource);
                for (final BusinessHoursResource resource : resources) {
                    try {
                        final String id = resource.getId();
                        if (id != null) {
                            if (!this.idToResource.containsKey(id)) {
                                // Built here rather than thrown from a helper. When errors are not
                                // ignored, the throw below lands in the catch block, which
                                // restores the maps before rethrowing.
                                final BusinessHoursManager.BusinessHoursInvalidOperationException exception = new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                                if (ignoreErrors) {
                                    sitesFailedForBusinessHour.add(new BusinessHourOperationError(resource.getSite(), exception, exception.getMessage()));
                                    continue;
                                }
                                throw exception;
                            }
                            else {
                                final BusinessHoursResource updatedResource = this.updateResourceInternal(id, resource);
                                newResources.add(updatedResource);
                                sitesWithUpdatedBusinessHour.add(updatedResource.getSite());
                            }
                        }
                        else {
                            final String site = resource.getSite();
                            if (site == null) {
                                // A resource without id and site updates the default resource
                                final BusinessHoursResource updatedResource = this.updateResourceInternal("default", resource);
                                newResources.add(updatedResource);

                            } else {
                                final BusinessHoursResource existingResource = siteNameToResource.get(site);
                                if (existingResource != null) {
                                    final BusinessHoursResource updatedResource = this.updateResourceInternal(existingResource.getId(), resource);
                                    newResources.add(updatedResource);
                                    sitesWithUpdatedBusinessHour.add(updatedResource.getSite());
                                } else {
                                    final BusinessHoursResource createdResource = this.createResourceInternal(resource);
                                    newResources.add(createdResource);
                                    sitesWithNewBusinessHour.add(createdResource.getSite());
                                }
                            }
                        }
                    }
                    catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
                        if (ignoreErrors) {
                            sitesFailedForBusinessHour.add(new BusinessHourOperationError(resource.getSite(), e, e.getMessage()));
                        } else {
                            // Restore the state from before the bulk operation
                            this.idToResource.clear();
                            this.idToResource.putAll(backup);
                            this.siteNameToResource.clear();
                            this.siteNameToResource.putAll(siteNameToResource);
                            throw e;
                        }
                    }
                }
                // The batch is saved and dispatched once, after the loop. A batch that rolls back
                // throws before reaching this line, so nothing is persisted for it.
                this.save();
                return new BulkCreateOrUpdateResult(newResources, sitesWithNewBusinessHour, sitesWithUpdatedBusinessHour, sitesFailedForBusinessHour);
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * The update and the save happen under one configLock hold, so the stored and the persisted
     * state cannot drift apart in between.
     */
    @Override
    public BusinessHoursResource updateResource(String id, BusinessHoursResource resource) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                final BusinessHoursResource updatedResource = this.updateResourceInternal(id, resource);
                this.save();
                return updatedResource;
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Example: defined sites {S1, S2, S3} and stored sites {S1}. S2 and S3 each get a new resource
     * carrying the default time settings, under fresh ids. The method saves once and returns every
     * resource, the default included.
     */
    @Override
    public List<BusinessHoursResource> fillMissingSitesWithDefault() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                BusinessHoursResource defaultResource;
                try {
                    defaultResource = this.getDefaultResource();
                }
                catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
                    LOGGER.warn("Problem getting the default resource, creating a new one.", e);
                    defaultResource = this.createDefaultResource();
                    this.idToResource.put(defaultResource.getId(), defaultResource);
                }
                final BusinessHoursResource.TimeSettings defaultTimeSettings = defaultResource.getTimeSettings();
                // Resources with a null site, such as the default, are filtered out before their
                // sites are collected.
                final Set<String> foundSites = this.idToResource.values().stream().filter(storedResource -> null != storedResource.getSite()).map(storedResource -> storedResource.getSite()).collect(Collectors.toSet());
                final Set<String> definedSites = new HashSet<>(this.getDefinedSites());
                definedSites.removeAll(foundSites);
                for (final String missingSite : definedSites) {
                    final BusinessHoursResource resourceForSite = new BusinessHoursResource(null, missingSite, defaultTimeSettings);
                    try {
                        this.createResourceInternal(resourceForSite);
                    }
                    catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
                        LOGGER.warn(String.format("Problem creating resource for site %s with default time settings", missingSite), e);
                    }
                }
                this.save();
                return this.getAllResources();
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Validates and applies an update without saving. The caller must call save(). The site checks
     * are skipped when the site stays the same, because otherwise the resource would collide with
     * its own entry in the duplicate scan.
     */
    private BusinessHoursResource updateResourceInternal(final String id, final BusinessHoursResource resource) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        if (id == null) {
            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                if (!this.idToResource.containsKey(id)) {
                    throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }
                else {
                    final String site = resource.getSite();
                    // The default resource may only change its time settings. Any non-null site is
                    // rejected for it.
                    if ("default".equals(id)) {
                        if (site != null) {
                            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.NOT_SUPPORTED_ON_DEFAULT);
                        }
                    }
                    else {
                        final BusinessHoursResource existingResource = this.idToResource.get(id);
                        if (!existingResource.getSite().equals(site)) {
                            if (!this.isSiteDefined(site)) {
                                throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.SITE_NOT_DEFINED);
                            }
                            if (this.isSiteDuplicate(site)) {
                                throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.DUPLICATE_SITE_FOUND);
                            }
                        }
                    }
                    final BusinessHoursResource.TimeSettings timeSettings = resource.getTimeSettings();
                    if (timeSettings == null) {
                        throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.INVALID_TIME_SETTINGS, "time setting is null");
                    }
                    final ImmutablePair<Boolean, String> validTimeSettings = isValidTimeSettings(timeSettings);
                    if (!validTimeSettings.getFirst()) {
                        throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.INVALID_TIME_SETTINGS, validTimeSettings.getSecond());
                    }
                    // The stored resource is replaced by a new object. The site index then drops
                    // the previous site and adds the new one if it is non-null. Example: r1 moving
                    // from site S1 to S2 leaves idToResource mapping r1 to the S2 resource, and
                    // siteNameToResource holding S2 but no longer S1.
                    final BusinessHoursResource updatedResource = new BusinessHoursResource(id, site, resource.getTimeSettings());
                    final BusinessHoursResource previousResource = this.idToResource.put(updatedResource.getId(), updatedResource);
                    this.siteNameToResource.remove(previousResource.getSite());
                    if (updatedResource.getSite() != null) {
                        this.siteNameToResource.put(updatedResource.getSite(), updatedResource);
                    }
                    return updatedResource;
                }
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * "default" is refused with a case-insensitive match before any lock is taken. A successful
     * delete removes the entry from both maps and saves.
     */
    @Override
    public BusinessHoursResource deleteResource(String id) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        if (id == null) {
            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }
        if ("default".equalsIgnoreCase(id)) {
            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.NOT_SUPPORTED_ON_DEFAULT);
        }
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                final BusinessHoursResource removedResource = this.idToResource.remove(id);
                if (removedResource == null) {
                    throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }
                this.siteNameToResource.remove(removedResource.getSite());
                this.save();
                return removedResource;
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * All ids are checked before anything is removed. If any id is unknown the method throws and
     * the maps stay unchanged. The "default" guard here matches the exact string only.
     */
    @Override
    public List<BusinessHoursResource> bulkDelete(Collection<String> ids) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        if (ids == null) {
            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
        }
        if (ids.contains("default")) {
            throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.NOT_SUPPORTED_ON_DEFAULT);
        }
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                final Optional<String> anIdNotFound = ids.stream().filter(id -> !this.idToResource.containsKey(id)).findAny();
                if (anIdNotFound.isPresent()) {
                    throw new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_NOT_FOUND);
                }
                final List<BusinessHoursResource> deletedResources = new ArrayList<>();
                for (final String id : ids) {
                    final BusinessHoursResource removedResource = this.idToResource.remove(id);
                    // A duplicate id in the input finds nothing the second time and is skipped.
                    // For example, ["x", "x"] deletes x once and returns a single resource.
                    if (removedResource == null) {
                        continue;
                    }
                    this.siteNameToResource.remove(removedResource.getSite());
                    deletedResources.add(removedResource);
                }
                this.save();
                return deletedResources;
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * The read accessors take only configLock and not the shutdown synchronizer, so they still
     * answer after close().
     */
    @Override
    public BusinessHoursResource getResource(String id) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        synchronized (this.configLock) {
            return this.getResourceInternal(id, this.idToResource);
        }
    }

    @Override
    public BusinessHoursResource getResourceBySiteName(String siteName) throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        synchronized (this.configLock) {
            return this.getResourceBySiteNameInternal(siteName, this.siteNameToResource);
        }
    }

    /**
     * Throws the same exception as getResource when no "default" entry exists.
     * fillMissingSitesWithDefault relies on that to rebuild the default.
     */
    @Override
    public BusinessHoursResource getDefaultResource() throws BusinessHoursManager.BusinessHoursInvalidOperationException {
        return this.getResource("default");
    }

    @Override
    public List<BusinessHoursResource> getAllResources() {
        synchronized (this.configLock) {
            return this.getAllResourcesInternal(this.idToResource);
        }
    }

    @Override
    public void addListener(ServerBusinessHoursManager.BusinessHoursConfigurationListener listener) {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            this.eventDispatcher.addListener(listener);
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeListener(ServerBusinessHoursManager.BusinessHoursConfigurationListener listener) {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            this.eventDispatcher.removeListener(listener);
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Resource ids are collected first and deleted afterwards, so the map is not changed while the
     * stream walks over it. Each deleteResource call saves and dispatches on its own, so N stale
     * sites produce N saves. The default resource is never selected.
     */
    private void removeUndefinedSites() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Business hours manager is closed");
        }
        try {
            synchronized (this.configLock) {
                final Set<String> definedSites = this.getDefinedSites();
                final Set<String> resourceIdsToRemove = this.idToResource.values().stream().filter(storedResource -> !"default".equals(storedResource.getId()) && !definedSites.contains(storedResource.getSite())).map(storedResource -> storedResource.getId()).collect(Collectors.toSet());
                for (final String id : resourceIdsToRemove) {
                    try {
                        this.deleteResource(id);
                    }
                    catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
                        // A failed delete is logged and the loop carries on with the remaining
                        // ids.
                        ServerBusinessHoursManagerImpl.LOGGER.error("Unable to clean up resource that no longer has a valid site", e);
                    }
                }
            }
        }
        finally {
            this.shutdownSynchronizer.release();
        }
    }

    // Draws random UUIDs until one is not already in use
    private String generateNewId() {
        // Keeps drawing until it finds an id that is not a key in idToResource. Callers in the
        // code shown invoke it while holding configLock, so the check and the later insert cannot
        // race.
        UUID randomUUID;
        for (randomUUID = UUID.randomUUID(); this.idToResource.containsKey(randomUUID.toString()); randomUUID = UUID.randomUUID()) {}
        return randomUUID.toString();
    }

    /**
     * Scans every stored resource rather than the site index. It reports true when any resource,
     * including the one being updated, already has this site.
     */
    private boolean isSiteDuplicate(final String site) {
        synchronized (this.configLock) {
            return this.idToResource.values().stream().anyMatch(storedResource -> site.equals(storedResource.getSite()));
        }
    }

    /**
     * Pruning is triggered by either a site-state change that reports removed sites, or a tag
     * property change on site tags. The scan stops at the first matching operation, so the prune
     * runs at most once per event.
     */
    private class SitesRemovedListener implements UserDefinedEntityPropertiesChangeListener {
        public void userDefinedEntityPropertiesChanged(final UserDefinedEntityPropertiesChangeEvent event) {
            final List<UserDefinedEntityPropertyChangeOp> changeOps = event.getChangeOps();
            boolean update = false;
            for (final UserDefinedEntityPropertyChangeOp changeOp : changeOps) {
                if (changeOp instanceof SiteStateChangeOp && !((SiteStateChangeOp) changeOp).getRemovedSites().isEmpty()) {
                    update = true;
                    break;
                }
                if (changeOp instanceof TagPropertyChangeOp && EntityTag.EntityTagType.SITE.equals(((TagPropertyChangeOp) changeOp).getTagType())) {
                    update = true;
                    break;
                }
            }
            if (update) {
                ServerBusinessHoursManagerImpl.this.removeUndefinedSites();
            }
        }
    }

    /**
     * Result of the two-argument bulkCreateOrUpdate: the resources that were created or updated,
     * the sites that got new or updated hours, and the per-site failures collected when errors are
     * ignored.
     */
    public static final class BulkCreateOrUpdateResult
    {
        private final ImmutableList<BusinessHoursResource> successfulBusinessHourResources;
        private final ImmutableSet<String> sitesWithNewBusinessHour;
        private final ImmutableSet<String> sitesWithUpdatedBusinessHour;
        private final ImmutableSet<BusinessHourOperationError> sitesFailedForBusinessHour;

        /**
         * Each argument goes through checkNull before being converted to the library's immutable
         * list and set types.
         */
        public BulkCreateOrUpdateResult(List<BusinessHoursResource> successfulBusinessHourResources, Set<String> sitesWithNewBusinessHour, Set<String> sitesWithUpdatedBusinessHour, Set<BusinessHourOperationError> sitesFailedForBusinessHour) {
            ValidationUtils.checkNull(successfulBusinessHourResources);
            ValidationUtils.checkNull(sitesWithNewBusinessHour);
            ValidationUtils.checkNull(sitesWithUpdatedBusinessHour);
            ValidationUtils.checkNull(sitesFailedForBusinessHour);

            this.successfulBusinessHourResources = CollectionUtils.toImmutableList(successfulBusinessHourResources);
            this.sitesWithNewBusinessHour = CollectionUtils.toImmutableSet(sitesWithNewBusinessHour);
            this.sitesWithUpdatedBusinessHour = CollectionUtils.toImmutableSet(sitesWithUpdatedBusinessHour);
            this.sitesFailedForBusinessHour = CollectionUtils.toImmutableSet(sitesFailedForBusinessHour);
        }

        public List<BusinessHoursResource> getSuccessfulBusinessHourResources() {
            return successfulBusinessHourResources;
        }

        public Set<String> getSitesWithNewBusinessHour() {
            return sitesWithNewBusinessHour;
        }

        public Set<String> getSitesWithUpdatedBusinessHour() {
            return sitesWithUpdatedBusinessHour;
        }

        public Set<BusinessHourOperationError> getSitesFailedForBusinessHour() {
            return sitesFailedForBusinessHour;
        }
    }

    /**
     * Records one skipped entry of an ignoring bulk call: the input's site name, the exception
     * raised, and that exception's message.
     */
    public static class BusinessHourOperationError
    {
        private final String siteName;
        private final BusinessHoursManager.BusinessHoursInvalidOperationException error;

        private final String detailMessage;

        public BusinessHourOperationError(String siteName, BusinessHoursManager.BusinessHoursInvalidOperationException error, String detailMessage)
        {
            // All three values, the site name included, are passed to checkAllNull together as one
            // array.
            ValidationUtils.checkAllNull(new Object[]{siteName, error, detailMessage});
            this.siteName = siteName;
            this.error = error;
            this.detailMessage = detailMessage;
        }

        public String getSiteName()
        {
            return siteName;
        }

        public BusinessHoursManager.BusinessHoursInvalidOperationException getError()
        {
            return error;
        }

        public String getDetailMessage()
        {
            return detailMessage;
        }
    }
}
