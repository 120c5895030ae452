/*
 * Holds the shared logic for business hours resources. The protected ...Internal methods take the
 * id-to-resource and site-name-to-resource maps as arguments, so the maps themselves live outside
 * this class. Loading reads the stored XML through BusinessHoursPersistence, converts it with
 * BusinessHoursStorageConverter, drops invalid entries and fills both maps. A missing or
 * unreadable file, or a file without a usable default entry, leads to a fresh default resource and
 * a save. Loading and every lookup take a ShutdownSynchronizer permit and then configLock, so they
 * fail with IllegalStateException after shutdown and are otherwise serialised with each other.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BusinessHoursManagerImpl implements BusinessHoursManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Id of the fallback resource. It has no site and is kept out of the site-name map.
     */
    public static final String DEFAULT_RESOURCE_ID = "default";
    protected static final String ERROR_BUSINESS_HOURS_MANAGER_CLOSED = "Node Business Hours Manager is shutdown";

    private final BusinessHoursPersistence persistenceManager;

    private final FileLocations fileLocations;
    private final SitesManager sitesManager;
    private final BusinessHoursStorageConverter converter;

    /**
     * Guards against use after shutdown. Each load and lookup calls acquire first, throws
     * IllegalStateException when acquire returns false, and releases in a finally block.
     */
    protected final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Held during loading and lookups, so a lookup never runs while loadInternal is filling the
     * maps.
     */
    private final Object configLock = new Object();

    protected BusinessHoursManagerImpl(FileLocations fileLocations, SitesManager sitesManager) {
        ValidationUtils.checkAllNull(new Object[] { fileLocations, sitesManager });
        this.fileLocations = fileLocations;
        this.sitesManager = sitesManager;
        persistenceManager = new BusinessHoursPersistence();
        converter = new BusinessHoursStorageConverter();
    }

    @Override
    public abstract void load();

    protected void loadInternal(Map<String, BusinessHoursResource> idToResource, Map<String, BusinessHoursResource> siteNameToResource) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_BUSINESS_HOURS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                File storedFolder = fileLocations.getAppDataDir();
                BusinessHoursStorageConfiguration readConfig = null;
                try {
                    // readFile throws only for a missing file. A parse or I/O error comes back as
                    // null, so both cases reach the default branch below.
                    readConfig = persistenceManager.readFile(storedFolder, BusinessHoursPersistence.BUSINESS_HOURS_STORED_FILE);
                } catch (FileNotFoundException e) {
                    LOGGER.info("Could not find the business hours stored file");
                }
                // With nothing stored, only the default resource is created and the site-name map
                // is left untouched. save() then writes it, so the next start finds a file.
                if (readConfig == null) {

                    BusinessHoursResource defaultResource = createDefaultResource();
                    idToResource.put(defaultResource.getId(), defaultResource);

                    LOGGER.info("No business hours found, defaults created");
                    save();
                } else {
                    List<BusinessHoursResource> resources = converter.convertStorageToResources(readConfig);
                    // Validation leaves ids and site names unique, so the two toMap collectors
                    // below cannot hit a duplicate key.
                    List<BusinessHoursResource> validatedResources = createValidatedResourcesList(resources);
                    idToResource.putAll(validatedResources.stream().collect(Collectors.toMap(resource -> resource.getId(), resource -> resource)));
                    // The default resource has no site, so it is reachable only by id.
                    siteNameToResource
                            .putAll(
                                    validatedResources.stream()
                                            .filter(resource -> !DEFAULT_RESOURCE_ID.equals(resource.getId()))
                                            .collect(Collectors.toMap(resource -> resource.getSite(), resource -> resource)));

                    // The stored file may lack a default entry, or its default entry may have been
                    // dropped for invalid time settings. In both cases a fresh default is added
                    // and the file is rewritten.
                    if (!idToResource.containsKey(BusinessHoursManagerImpl.DEFAULT_RESOURCE_ID)) {
                        BusinessHoursResource defaultResource = createDefaultResource();
                        idToResource.put(defaultResource.getId(), defaultResource);
                        save();
                    }
                    LOGGER.info("Finished reading in business hours");
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Keeps resources in input order and logs and drops any with a null id, an id already seen,
     * invalid time settings, or (except for the default) a missing, unknown or already used site.
     * Ids and sites are recorded before the later checks, so a rejected entry still blocks later
     * ones. For example, with two entries for site A where the first has a 17:00 start and a 08:00
     * end, both are dropped.
     */
    protected List<BusinessHoursResource> createValidatedResourcesList(List<BusinessHoursResource> resources) {
        List<BusinessHoursResource> validResources = new ArrayList<>();
        Set<String> validIds = new HashSet<>();

        Set<String> foundSites = new HashSet<>();

        for (BusinessHoursResource businessHoursResource : resources) {
            String id = businessHoursResource.getId();
            if (id == null) {
                LOGGER.warn("No id was found for a resource. Ignoring the resource");
                continue;
            }
            // The first occurrence of an id wins; later duplicates are skipped.
            if (validIds.contains(id)) {
                LOGGER.warn("A duplicate resource with id " + id + " was found. Using the first found resource instead.");
                continue;
            }
            validIds.add(id);

            // Only the default resource may lack a site. Its site checks are skipped, but its time
            // settings are still checked.
            if (!DEFAULT_RESOURCE_ID.equals(id)) {
                String site = businessHoursResource.getSite();
                if (site == null) {
                    LOGGER.warn("No site was found for " + id + ". Ignoring the resource.");
                    continue;
                }
                if (!isSiteDefined(site)) {
                    LOGGER.warn("The provided site '" + site + "' was not found in the system. Ignoring resource for id " + id + ".");
                    continue;
                }
                if (foundSites.contains(site)) {
                    LOGGER.warn("Another resource is defined for site '" + site + "'. Ignoring resource for id " + id + ".");
                    continue;
                }

                foundSites.add(site);
            }

            ImmutablePair<Boolean, String> validTimeSettings = isValidTimeSettings(businessHoursResource.getTimeSettings());
            if (!validTimeSettings.getFirst()) {
                LOGGER.warn("The time settings were found to be invalid due to {}. Ignoring resource for id {}.", validTimeSettings.getSecond(), id);
                continue;
            }
            validResources.add(businessHoursResource);
        }

        // This compares the lists for equality, so the message appears only when nothing was
        // dropped.
        if (resources.equals(validResources)) {
            LOGGER.info("All resources were found to be valid");
        }

        return validResources;
    }

    @Override
    public abstract void save();

    /**
     * Writes every value in the map, the default included, and replaces the stored file. Unlike
     * the lookups, it takes neither the permit nor configLock, and write errors are only logged by
     * the persistence layer.
     */
    protected void saveInternal(Map<String, BusinessHoursResource> idToResource) {
        ValidationUtils.checkNull(idToResource);
        File folder = fileLocations.getAppDataDir();
        BusinessHoursStorageConfiguration writeConfig = converter.convertResourcesToStorage(idToResource.values());
        persistenceManager.writeFile(folder, BusinessHoursPersistence.BUSINESS_HOURS_STORED_FILE, writeConfig);
    }

    @Override
    public abstract void close();

    @Override
    public abstract List<BusinessHoursResource> getAllResources();

    protected List<BusinessHoursResource> getAllResourcesInternal(Map<String, BusinessHoursResource> idToResource) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_BUSINESS_HOURS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Returns a copy, so callers can change the list without touching the map.
                return new ArrayList<>(idToResource.values());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public abstract BusinessHoursResource getResource(String id) throws BusinessHoursInvalidOperationException;

    protected BusinessHoursResource getResourceInternal(String id, Map<String, BusinessHoursResource> idToResource) throws BusinessHoursInvalidOperationException {
        ValidationUtils.checkNull(idToResource);
        // A null id is reported as not found, not as an argument error.
        if (id == null) {
            throw new BusinessHoursInvalidOperationException(ErrorType.RESOURCE_NOT_FOUND);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_BUSINESS_HOURS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                BusinessHoursResource businessHoursResource = idToResource.get(id);
                if (businessHoursResource == null) {
                    throw new BusinessHoursInvalidOperationException(ErrorType.RESOURCE_NOT_FOUND);
                }
                return businessHoursResource;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public BusinessHoursResource getResourceBySiteId(String siteId) throws BusinessHoursInvalidOperationException {
        // Resolves the site id to a site name through SitesManager, then defers to
        // getResourceBySiteName. An unknown site id gives SITE_NOT_DEFINED; otherwise the result
        // or error comes from that method.
        if (siteId == null) {
            throw new BusinessHoursInvalidOperationException(ErrorType.RESOURCE_NOT_FOUND);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_BUSINESS_HOURS_MANAGER_CLOSED);
        }
        try {
            // synchronized blocks are reentrant, so taking configLock again on the same thread
            // inside the name lookup does not block.
            synchronized (configLock) {
                Site site = sitesManager.getSiteById(siteId);
                if (site == null) {
                    throw new BusinessHoursInvalidOperationException(ErrorType.SITE_NOT_DEFINED);
                }
                return getResourceBySiteName(site.getSiteName());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public abstract BusinessHoursResource getResourceBySiteName(String siteName) throws BusinessHoursInvalidOperationException;

    protected BusinessHoursResource getResourceBySiteNameInternal(String siteName, Map<String, BusinessHoursResource> siteNameToResource) throws BusinessHoursInvalidOperationException {
        // This check runs before the permit is taken. A null name, or one SitesManager does not
        // know, gives SITE_NOT_DEFINED. A known site with no stored resource gives
        // RESOURCE_NOT_FOUND instead of falling back to the default.
        if (!isSiteDefined(siteName)) {
            throw new BusinessHoursInvalidOperationException(ErrorType.SITE_NOT_DEFINED);
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_BUSINESS_HOURS_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                BusinessHoursResource businessHoursResource = siteNameToResource.get(siteName);
                if (businessHoursResource == null) {
                    throw new BusinessHoursInvalidOperationException(ErrorType.RESOURCE_NOT_FOUND);
                }
                return businessHoursResource;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Monday to Friday, 08:00 to 17:00, in the server's zone. enableDst records whether that zone
     * observes daylight time, so the same server gives the same value in summer and in winter.
     */
    protected static BusinessHoursResource createDefaultResource() {
        Set<SerializableDayOfWeek> days = new HashSet<>(Arrays.asList(SerializableDayOfWeek.MONDAY, SerializableDayOfWeek.TUESDAY, SerializableDayOfWeek.WEDNESDAY, SerializableDayOfWeek.THURSDAY, SerializableDayOfWeek.FRIDAY));
        LocalTime startTime = LocalTime.of(8, 0);
        LocalTime endTime = LocalTime.of(17, 0);
        ZoneId timeZone = ZoneId.systemDefault();
        boolean enableDst = TimeZone.getDefault().useDaylightTime();

        BusinessHoursResource.TimeSettings timeSettings = new BusinessHoursResource.TimeSettings(days, startTime, endTime, timeZone, enableDst);

        return new BusinessHoursResource(DEFAULT_RESOURCE_ID, null, timeSettings);
    }

    /**
     * Null is treated as not defined instead of being passed to SitesManager.
     */
    protected boolean isSiteDefined(String siteName) {
        if (siteName == null) {
            return false;
        }
        return sitesManager.hasSiteByName(siteName);
    }

    /**
     * Site names are collected into a set, so repeated names collapse into one.
     */
    protected Set<String> getDefinedSites() {
        List<Site> sites = sitesManager.getSites();
        return sites.stream().map(Site::getSiteName).collect(Collectors.toSet());
    }

    /**
     * The end must be strictly later than the start on the same day. So 08:00 to 17:00 passes,
     * while 17:00 to 08:00 and 09:00 to 09:00 fail, and a range past midnight cannot be expressed.
     */
    protected boolean isValidTimeRange(LocalTime startTime, LocalTime endTime) {
        if (startTime == null || endTime == null) {
            return false;
        }
        return endTime.isAfter(startTime);
    }

    /**
     * Returns (true, "") or (false, reason) for the first failed check, in this order: days, time
     * range, zone, daylight time. The reason goes into the warning that
     * createValidatedResourcesList logs.
     */
    protected ImmutablePair<Boolean, String> isValidTimeSettings(BusinessHoursResource.TimeSettings timeSettings) {
        ValidationUtils.checkNull(timeSettings);

        Set<SerializableDayOfWeek> days = timeSettings.getDays();

        if (days == null || days.isEmpty()) {
            return new ImmutablePair<>(false, "no days in time setting");
        }
        if (!isValidTimeRange(timeSettings.getStartTime(), timeSettings.getEndTime())) {
            return new ImmutablePair<>(false, "time range is invalid");
        }
        if (timeSettings.getTimeZone() == null) {
            return new ImmutablePair<>(false, "no valid time zone");
        }
        // Only a request to enable daylight time is checked against the zone; enableDst false is
        // accepted for any zone.
        if (timeSettings.isEnableDst() && !TimeZoneUtils.isEnablingDstPossible(timeSettings.getTimeZone())) {
            return new ImmutablePair<>(false, "cannot enable Daylight Savings Time");
        }
        return new ImmutablePair<>(true, "");
    }
}
