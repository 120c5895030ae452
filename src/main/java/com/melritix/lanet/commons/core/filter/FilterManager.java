/*
 * Holds a fixed catalog of basic filters and the users' saved filters, and loads the saved filters
 * from filters.xml in the app data directory once, at construction. Reads use a volatile immutable
 * map directly. Add, update and remove are synchronized: they check name uniqueness and creator
 * ownership, swap in a new map, and queue the whole snapshot for writing through FilterPersistence
 * and FilterXmlHelper. Every instance method that touches saved filters first acquires the
 * shutdown synchronizer, and a failed acquire is reported as a closed manager. If the file exists
 * but can be neither read nor moved aside, disk writes are switched off for the life of the
 * instance.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

public class FilterManager {

    /**
     * Key under which the single CUSTOM basic filter is registered; isSavedFilter compares against
     * exactly this string.
     */
    public static final String CUSTOM_FILTER_IDENTIFIER = "custom";

    public static final String FILTERS_XML_FILE = "filters.xml";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Built once when the class loads. Twenty-four filters are put into it, each supporting only
     * EQUALS and keyed by whatever its getKey returns.
     */
    private static final ImmutableMap<String, BasicFilter> BASIC_FILTER_MAP = initBasicFilters();

    private static final String ERROR_FILTER_MANAGER_CLOSED = "Filter Manager is closed";

    // Our SavedFilterMap is kept concurrent by the following:
    // (1) ImmutableMaps are immutable
    // (2) savedFilterMap field is volatile
    // (3) Write methods are synchronized and only change savedFilterMap with
    // 	   new immutable maps, thus single writers
    // Therefore getSavedFilter() and getAllSavedFilters() can be done without locking
    private volatile ImmutableMap<String, SavedFilter> savedFilterMap;

    private final FileLocations fileLocations;

    // Set when the unreadable filters file could not be moved aside, so it is not overwritten
    private volatile boolean savedFiltersUnreadable;

    private final FilterPersistence filterPersistence;

    /**
     * Gates every saved-filter access; acquire returning false is treated as the manager being
     * closed.
     */
    private final ShutdownSynchronizer shutdownSynchronizer;

    // Runs disk writes one after another
    private final SerializingExecutor serializingExecutor;

    /**
     * The order matters: fileLocations and filterPersistence must be assigned before
     * loadSavedFiltersFromDisk runs, because that method reads both fields.
     */
    public FilterManager(FileLocations fileLocations) {
        this.shutdownSynchronizer = new ShutdownSynchronizer();
        this.serializingExecutor = new SerializingExecutor("Filter Manager Serial Executor");

        ValidationUtils.checkNull(fileLocations);
        this.fileLocations = fileLocations;
        this.filterPersistence = new FilterPersistence();
        this.savedFilterMap = loadSavedFiltersFromDisk();
    }

    /**
     * Returns the frozen map of saved filters keyed by getKey, or an empty map when the file is
     * missing or could not be read.
     */
    private ImmutableMap<String, SavedFilter> loadSavedFiltersFromDisk() {
        try {
            ImmutableMapBuilder<String, SavedFilter> savedFilterMapBuilder =
                    new ImmutableMapBuilder<>();
            FilterXmlContainer container =
                    filterPersistence.readFile(fileLocations.getAppDataDir(), FILTERS_XML_FILE);
            // If any element fails to convert, for example because of an unknown operator string,
            // the exception leaves this loop and lands in the generic catch below. One bad entry
            // therefore drops the whole file's contents from memory.
            container
                    .getSiteXmlElementsList()
                    .forEach(
                            filterXmlElement -> {
                                SavedFilter savedFilter = FilterXmlHelper.convert(filterXmlElement);
                                // Uses the same getKey value that the writers later use with
                                // immutablePut and immutableRemove.
                                savedFilterMapBuilder.put(savedFilter.getKey(), savedFilter);
                            });
            return savedFilterMapBuilder.freeze();

        } catch (FileNotFoundException fnfe) {
            // A missing file is the normal first-run case. FilterPersistence has already logged it
            // and rethrown it, and this method falls through to the empty map.
            LOGGER.info(fnfe.getMessage() + ". No saved filters found. ");
        } catch (Exception e) {
            LOGGER.error("Error reading saved filters from disk.", e);
            // The unreadable file is moved aside, e.g. to filters.xml.1700000000000.bak, so the
            // next write does not overwrite the saved filters.
            File filtersFile = new File(fileLocations.getAppDataDir(), FILTERS_XML_FILE);
            try {
                Files.move(filtersFile.toPath(),
                        new File(filtersFile.getParentFile(), FILTERS_XML_FILE + "." + System.currentTimeMillis() + ".bak").toPath());
            } catch (IOException ioe) {
                LOGGER.error("Failed to move aside " + filtersFile, ioe);
                // With this flag set, writeChangeToDisk skips every later write, so edits made
                // from now on exist only in memory.
                savedFiltersUnreadable = true;
            }
        }

        // Reached after either catch; the successful path returns earlier.
        return CollectionUtils.emptyImmutableMap();
    }

    /**
     * Nine entity filters are keyed by their property type's syntax, and fourteen flow filters by
     * the FLOW naming-tree path of an info element. One custom filter is keyed by
     * CUSTOM_FILTER_IDENTIFIER.
     */
    private static ImmutableMap<String, BasicFilter> initBasicFilters() {
        ImmutableMapBuilder<String, BasicFilter> basicFilterBuilders = new ImmutableMapBuilder<>();

        BasicFilter basicFilter;
        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.SITE, "SITE", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.REGION_ID, "REGION_ID", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.GROUP, "GROUP", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.WAN, "WAN", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.XCON, "XCON", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.SERVICE_PROVIDER, "SP", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.TAG, "TAG", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.DEVICE, "DEVICE", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createEntityBaseFilter(
                        FlexProperties.FlexPropertyType.DEVICE_INTERFACE, "INTERFACE", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.VIPTELA_VPN_ID, "VPN", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.LIVEACTION_VXX_ID, "VRF", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS,
                        "DSCP",
                        FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.APPLICATION_NAME, "APP", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED,
                        "IP",
                        FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.IPV4_SRC_ADDR, "IP SRC", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.IPV4_DST_ADDR, "IP DST", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE,
                        "SITE SRC",
                        FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE,
                        "SITE DST",
                        FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.PROTOCOL, "PROTOCOL", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED,
                        "PORT",
                        FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.L4_SRC_PORT, "PORT SRC", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.L4_DST_PORT, "PORT DST", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        basicFilter =
                createFlowBaseFilter(
                        SnmpInfoElements.DIRECTION, "DIRECTION", FilterOperator.EQUALS);
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);

        // The custom entry needs no naming lookup: its key is the literal "custom", which is also
        // the value isSavedFilter tests for.
        basicFilter =
                BasicFilter.getBuilder(FilterType.CUSTOM, CUSTOM_FILTER_IDENTIFIER)
                        .alias("CUSTOM")
                        .supportsOperators(FilterOperator.EQUALS)
                        .build();
        basicFilterBuilders.put(basicFilter.getKey(), basicFilter);


        return basicFilterBuilders.freeze();
    }

    /**
     * The key comes from the FLOW naming tree's preferred path for the info element; the alias and
     * operators are passed to the builder unchanged.
     */
    private static BasicFilter createFlowBaseFilter(
            InfoElement<?> infoElement, String alias, FilterOperator... operators) {
        String key = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(infoElement);
        return BasicFilter.getBuilder(FilterType.FLOW, key)
                .alias(alias)
                .supportsOperators(operators)
                .build();
    }

    /**
     * The key is the entity property type's syntax string rather than the alias.
     */
    private static BasicFilter createEntityBaseFilter(
            FlexProperties.FlexPropertyType entityType, String alias, FilterOperator... operators) {
        String key = entityType.getSyntax();
        return BasicFilter.getBuilder(FilterType.ENTITY, key)
                .alias(alias)
                .supportsOperators(operators)
                .build();
    }

    /**
     * Returns the values of the static map, shared by every instance and not gated by the shutdown
     * synchronizer.
     */
    public ImmutableCollection<BasicFilter> getAllBasicFilters() {
        return BASIC_FILTER_MAP.values();
    }

    public SavedFilter getSavedFilter(String filterKey) {
        ValidationUtils.checkNull(filterKey);
        // Acquire must succeed before the map is read, and each successful acquire is paired with
        // the release in the finally block.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_FILTER_MANAGER_CLOSED);
        }
        try {
            // Reads the volatile field once, so the lookup sees one whole snapshot even while a
            // writer swaps the map.
            return savedFilterMap.get(filterKey);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Keeps public filters plus the requester's own private ones. For example, with A (public, by
     * alice) and B (private, by bob), a request from alice returns only A, while one from bob
     * returns both.
     */
    public ImmutableCollection<SavedFilter> getAllSavedFilters(String requestingUser) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_FILTER_MANAGER_CLOSED);
        }
        try {
            return savedFilterMap
                    .values()
                    .stream()
                    .filter(
                            filter ->
                                    filter.isPublic()
                                            || filter.getCreatedByUser().equals(requestingUser))
                    .collect(ImmutableCollectors.toImmutableList());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Static and unguarded; it returns true only for the exact key "custom" and does not consult
     * the saved map.
     */
    public static boolean isSavedFilter(String filterKey) {
        ValidationUtils.checkNull(filterKey);
        return filterKey.equals(CUSTOM_FILTER_IDENTIFIER);
    }

    /**
     * Synchronized so the name check and the map swap happen as one step with respect to other
     * writers; uniqueness is enforced on the name.
     */
    public synchronized SavedFilter addNewSavedFilter(SavedFilter savedFilter)
            throws ObjectExistsException {
        ValidationUtils.checkNull(savedFilter);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_FILTER_MANAGER_CLOSED);
        }
        try {
            // Names are compared with exact, case-sensitive equals across every saved filter,
            // public or private, so "WAN" and "wan" can coexist.
            if (!isNewNameValid(savedFilter.getName())) {
                throw new ObjectExistsException(
                        "Cannot save the filter due to name is already used by another filter.");
            }
            ImmutableMap<String, SavedFilter> newSavedFilter =
                    CollectionUtils.immutablePut(savedFilterMap, savedFilter.getKey(), savedFilter);
            // The field is assigned before the disk write is queued, so readers see the new filter
            // even if that write later fails.
            savedFilterMap = newSavedFilter;

            // Passes this snapshot rather than re-reading the field, so the queued task writes
            // exactly this state.
            writeChangeToDisk(newSavedFilter);
            return savedFilter;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The key selects the filter to replace. The creator carried by filterToUpdate must match the
     * stored creator, and a renamed filter must not take another filter's name.
     */
    public synchronized SavedFilter updateExistingSavedFilter(SavedFilter filterToUpdate)
            throws ObjectExistsException, NoSuchElementException, UnauthorizedException {

        ValidationUtils.checkNull(filterToUpdate);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_FILTER_MANAGER_CLOSED);
        }
        try {
            SavedFilter existingFilter = savedFilterMap.get(filterToUpdate.getKey());

            if (existingFilter == null) {
                throw new NoSuchElementException(
                        "Cannot find the saved filter with key: " + filterToUpdate.getKey());
            }

            // Ownership is judged from the incoming object's creator field, compared with exact
            // equals against the stored filter's creator.
            if (!existingFilter.getCreatedByUser().equals(filterToUpdate.getCreatedByUser())) {
                throw new UnauthorizedException(
                        "Only creator of the filter is allowed to modify the saved filter.");
            }

            // The check is skipped when the name is unchanged, because the filter being edited
            // already holds that name. Renaming "A" to "B" fails if another filter is named "B",
            // while saving "A" as "A" passes.
            if (!filterToUpdate.getName().equals(existingFilter.getName())) {
                // If the new name is changed, check if it is unique
                if (!isNewNameValid(filterToUpdate.getName())) {
                    throw new ObjectExistsException(
                            "Cannot save the filter due to name is already used by another filter.");
                }
            }

            ImmutableMap<String, SavedFilter> newSavedFilter =
                    CollectionUtils.immutablePut(
                            savedFilterMap, filterToUpdate.getKey(), filterToUpdate);
            savedFilterMap = newSavedFilter;

            writeChangeToDisk(newSavedFilter);
            return filterToUpdate;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Both arguments must be non-empty strings; only the filter's creator may remove it, and the
     * removed filter is returned.
     */
    public synchronized SavedFilter removeSavedFilter(
            String filterKeyToRemove, String requestingUser)
            throws NoSuchElementException, UnauthorizedException {

        ValidationUtils.checkEmptyString(filterKeyToRemove);
        ValidationUtils.checkEmptyString(requestingUser);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_FILTER_MANAGER_CLOSED);
        }
        try {
            SavedFilter existingFilter = savedFilterMap.get(filterKeyToRemove);
            if (existingFilter == null) {
                throw new NoSuchElementException(
                        "Cannot find the saved filter with key: " + filterKeyToRemove);
            }
            if (!existingFilter.getCreatedByUser().equals(requestingUser)) {
                throw new UnauthorizedException(
                        "Only creator of this saved filter is allowed to remove the filter.");
            }

            ImmutableMap<String, SavedFilter> newSavedFilters =
                    CollectionUtils.immutableRemove(savedFilterMap, filterKeyToRemove);
            savedFilterMap = newSavedFilters;
            writeChangeToDisk(newSavedFilters);
            return existingFilter;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Linear scan over all saved filters; returns true when no filter currently uses the name.
     */
    private boolean isNewNameValid(String newName) {
        return savedFilterMap.values().stream().noneMatch(sf -> sf.getName().equals(newName));
    }

    /**
     * Called only from the synchronized writers, so tasks enter the executor in the same order as
     * the map swaps. The last task to run therefore writes the latest map.
     */
    private void writeChangeToDisk(ImmutableMap<String, SavedFilter> newSavedFilters) {
        if (savedFiltersUnreadable) {
            LOGGER.error("Saved filters file could not be read at startup; it is left unchanged.");
            return;
        }
        // Writes are handed to the serializing executor so they reach the disk in order
        serializingExecutor.execute(
                () -> {
                    // Failures are logged and swallowed inside the task; by then the caller has
                    // returned and the in-memory map keeps the change.
                    try {
                        ImmutableCollection<SavedFilter> savedFilters = newSavedFilters.values();
                        List<FilterXmlElement> filterXmlElementList =
                                savedFilters
                                        .stream()
                                        .map(FilterXmlHelper::convert)
                                        .collect(Collectors.toList());

                        // The whole map is rewritten each time, not just the changed filter.
                        FilterXmlContainer container = new FilterXmlContainer(filterXmlElementList);
                        filterPersistence.writeFile(
                                fileLocations.getAppDataDir(), FILTERS_XML_FILE, container);
                    } catch (Exception e) {
                        LOGGER.error("Failed to write saved filters to disk", e);
                    }
                });
    }
}
