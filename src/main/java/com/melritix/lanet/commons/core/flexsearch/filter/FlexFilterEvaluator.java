package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.dependentservices.DependentEntityServiceChangeListener;
import com.melritix.lanet.commons.core.flexsearch.filter.dependentservices.DependentEntityServicesListenerManager;
import com.melritix.lanet.commons.core.site.regions.NoopRegionManagerImpl;
import com.melritix.lanet.commons.core.site.regions.RegionManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * FlexFilterEvaluator evaluates a flex search string into a {@link FlexFilterEntry} which is immutable and contains the results of what matches the flex search string that is provided.
 * It is also the main way to add and remove listeners that will be notified when the results of any given flex search string may have potentially changed.
 */
public class FlexFilterEvaluator {
    public static final String NO_DEVICES_INTERFACES_FOUND = "Unable to resolve the filter string to any devices or interfaces for ";
    public static final String NO_DEVICES_INTERFACES_FOUND_MESSAGE = "No valid WAN devices or interfaces were found.";
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * This represents the maximum number of chains that this system will support.
     */
    private static final long MAXIMUM_CHAIN_LENGTH = 1_000_000;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FlexFilterEntityResolverImpl matchingEntityResolver;
    private final DependentEntityServicesListenerManager dependentEntityServicesListeners;

    /**
     * Constructor with no site based filtering.
     * @param configManager a configuration manager that handles the changes to the device data structure
     * @param historicalDeviceInfoService
     * @param entityProperties a map of the user defined properties that can be used to identify an entity
     * @param groupService groupService to retrieve groups related to devices
     */
    public FlexFilterEvaluator(SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties entityProperties, GroupService groupService) {
        // Passes a NoopRegionManagerImpl, so the region null check in the main constructor always
        // passes for this constructor.
        this(configManager, historicalDeviceInfoService, entityProperties, groupService, new NoopRegionManagerImpl());
    }

    /**
     * Constructor with site based filtering (if desired).
     * @param configManager a configuration manager that handles the changes to the device data structure
     * @param entityProperties a map of the user defined properties that can be used to identify an entity
     * @param groupService groupService to retrieve groups related to devices
     * @param regionManager optional manager that will return {@link Region}s that can be used to filter entities
     */
    public FlexFilterEvaluator(SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties entityProperties, GroupService groupService, RegionManager regionManager) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(entityProperties);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(regionManager);
        // Stored as given and passed to FlexFilterEntityEvaluator for every chain that is
        // resolved.
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        // This resolver is not used for matching directly; each evaluation asks it for a new
        // instance configured with that evaluation's SP expansion flag.
        this.matchingEntityResolver = new FlexFilterEntityResolverImpl(configManager, historicalDeviceInfoService, entityProperties, groupService, regionManager, false);
        this.dependentEntityServicesListeners = new DependentEntityServicesListenerManager(configManager, entityProperties);
    }

    /**
     * Adds listener to all entity services in order to know when any changes occur that may alter the results of a previously evaluated flex filter.
     * @param dependentEntityServiceChangeListener listener to add
     */
    public void addDependentEntityServiceChangeListener(DependentEntityServiceChangeListener dependentEntityServiceChangeListener) {
        ValidationUtils.checkNull(dependentEntityServiceChangeListener);
        dependentEntityServicesListeners.addDependentServiceChangeListener(dependentEntityServiceChangeListener);
    }

    /**
     * Removes listener from all entity services in order to know when any changes occur that may alter the results of a previously evaluated flex filter.
     * @param dependentEntityServiceChangeListener listener to remove
     */
    public void removeDependentEntityServiceChangeListener(DependentEntityServiceChangeListener dependentEntityServiceChangeListener) {
        ValidationUtils.checkNull(dependentEntityServiceChangeListener);
        dependentEntityServicesListeners.removeDependentServiceChangeListener(dependentEntityServiceChangeListener);
    }

    /**
     * @see #evaluateFlexSearchString(String, Set, boolean)
     */
    public FlexFilterEntry evaluateFlexSearchString(String flexSearch, Set<DeviceSerial> viewableDeviceSerials)
            throws InvalidFlexExpressionException, ConversionException {
        ValidationUtils.checkNull(flexSearch);
        return evaluateFlexSearchString(flexSearch, viewableDeviceSerials, false);
    }

    /**
     * @see #evaluateFlexSearchString(String, Set, boolean)
     */
    public FlexFilterEntry evaluateFlexSearchString(String flexSearch, Set<DeviceSerial> viewableDeviceSerials,
                                                    boolean expandToIncludeAllDevicesInSiteForSP)
            throws InvalidFlexExpressionException, ConversionException {
        ValidationUtils.checkNull(flexSearch);
        FlexFilterEntry originalFlexFilterEntry = evaluateFlexSearchModel(
                new FlexSearchModel(flexSearch, expandToIncludeAllDevicesInSiteForSP));

        // A null set means no visibility restriction. An empty set drops every entity and marks
        // the entry as reduced.
        if (viewableDeviceSerials == null) {
            // If viewableDeviceSerials is null then no need to do anything
            return originalFlexFilterEntry;
        }
        // An entity is kept only when its device serial is viewable. Expression strings and
        // element chains are copied over unchanged, so only the entity list shrinks.
        List<FlexFilterEntity> limitedFlexFilterEntityList = new ArrayList<>();
        for (FlexFilterEntity flexFilterEntity : originalFlexFilterEntry.getFilterEntities()) {
            if (viewableDeviceSerials.contains(flexFilterEntity.getDeviceSerial())) {
                limitedFlexFilterEntityList.add(flexFilterEntity);
            }
        }
        // True as soon as any entity was dropped. For example, 5 resolved entities with 3 viewable
        // gives true.
        boolean isReducedVisibility = limitedFlexFilterEntityList.size() != originalFlexFilterEntry.getFilterEntities().size();
        return new FlexFilterEntry(limitedFlexFilterEntityList, isReducedVisibility,
                originalFlexFilterEntry.getEntityExpressionStrings(),
                originalFlexFilterEntry.getFilterElementChains());
    }

    /**
     * Given a flexSearch string, this will resolve which entities are mentioned in the string and create a {@link FlexFilterEntry} which lists what matched.
     * @param flexSearch string that contains the flex search string that is being evaluated
     * @return the resolved flex expressions for the flex search string
     * @throws InvalidFlexExpressionException if it encounters an illegal flex search string
     * @throws ConversionException if there is an encoding issue with the flex search string
     */
    public FlexFilterEntry evaluateFlexSearchString(String flexSearch)
            throws InvalidFlexExpressionException, ConversionException {
        ValidationUtils.checkNull(flexSearch);
        return evaluateFlexSearchModel(new FlexSearchModel(flexSearch));
    }

    /**
     * Given a flexSearchModel, this will resolve which entities are mentioned in the string and create a {@link FlexFilterEntry} which lists what matched.
     * @param flexSearchModel that describes the flexSearch string and other properties that change the results of what it matches.
     * @return the resolved flex expressions for the flex search string
     * @throws InvalidFlexExpressionException if it encounters an illegal flex search string
     * @throws ConversionException if there is an encoding issue with the flex search string
     */
    public FlexFilterEntry evaluateFlexSearchModel(FlexSearchModel flexSearchModel) throws InvalidFlexExpressionException, ConversionException {
        long debugStartNanos = System.nanoTime();
        LOGGER.debug("Started resolving flex search {}", flexSearchModel.getFlexSearchString());
        try {
            return evaluateFlexSearchModelInternal(flexSearchModel);
        } finally {
            // The suppliers delay building the elapsed time and the string until debug logging is
            // enabled. Because this runs in finally, the time is logged even when evaluation
            // throws.
            LOGGER.debug("Took {} ms to resolve flex search {}", () -> Duration.ofNanos(System.nanoTime() - debugStartNanos).toMillis(), () -> flexSearchModel.getFlexSearchString());
        }
    }

    private FlexFilterEntry evaluateFlexSearchModelInternal(FlexSearchModel flexSearchModel) throws InvalidFlexExpressionException, ConversionException {
        ValidationUtils.checkNull(flexSearchModel);
        String flexSearchString = flexSearchModel.getFlexSearchString();
        Set<String> acceptedFlexKeys = flexSearchModel.getAcceptedFlexIdentifiers();
        boolean expandToIncludeAllDevicesInSiteForSP = flexSearchModel.isExpandToIncludeAllDevicesInSiteForSP();
        // A new caching wrapper is built on every call, so nothing it holds is shared between
        // evaluations or between different SP expansion settings.
        FlexFilterEntityResolver matchingEntityResolver = new CachingEntityResolverImpl(
                this.matchingEntityResolver.newInstance(expandToIncludeAllDevicesInSiteForSP));

        //Generate the set of entity elements identified by each flatten flex expression chain.
        List<FlexExpressionChain> flexExpressionChains = FlexSearchStringUtils.flattenFlexSearchString(flexSearchString);

        // The limit counts flattened chains, one per OR-free combination, not characters. Anything
        // above 1,000,000 rejects the whole search before any chain is resolved.
        if (flexExpressionChains.size() > MAXIMUM_CHAIN_LENGTH) {
            LOGGER.warn("Unable to create filter entry due to maximum length limitation. {} chains for {}", flexExpressionChains.size(), flexSearchString);
            throw new InvalidFlexExpressionException("Too many unique combinations provided for search filter. " +
                    "Please reduce the number of applied filters and try again.", flexSearchString);
        }

        // resolveExpressionChain adds one entry for each chain that contained entity expressions.
        // The list feeds both the result and the error messages.
        List<String> flexEntityExpressions = new ArrayList<>();
        //First lets see that every chain resolves to an entity which one we will find one of these sets of entities in order to call it valid
        List<Set<FlexFilterEntity>> ffEntitySetList = new ArrayList<>();
        // Chains without elements add nothing here, so this list can be shorter than the chain
        // list.
        List<Set<FlexFilterElement<?>>> ffElementSetList = new ArrayList<>();
        //Map of each set of entities and it's matching element set.  This is used to determine validity of the full flex search string.
        Map<Set<FlexFilterEntity>, Set<Set<FlexFilterElement<?>>>> map = new HashMap<>();

        for (FlexExpressionChain chain : flexExpressionChains) {
            Pair<Set<FlexFilterEntity>, Set<FlexFilterElement<?>>> pair = resolveExpressionChain(matchingEntityResolver, flexSearchString, chain, acceptedFlexKeys, flexEntityExpressions);
            Set<FlexFilterEntity> ffEntities = pair.getFirst();
            // Only non-empty entity sets are recorded, so chains that matched nothing take no part
            // in the equality checks below.
            if (ffEntities != null && !ffEntities.isEmpty()) {
                // add flex filter entity to list
                ffEntitySetList.add(ffEntities);
            }

            Set<FlexFilterElement<?>> ffElements = pair.getSecond();

            if (ffElements != null && !ffElements.isEmpty()) {
                // add flex filter element to list
                ffElementSetList.add(ffElements);
            }

            // A null result becomes an empty set, so all chains that resolved nothing share one
            // map key.
            if (ffEntities == null) {
                ffEntities = new HashSet<>();
            }

            // Every chain adds its element set to the entry for its distinct entity set.
            Set<Set<FlexFilterElement<?>>> ffElementsSet = map.computeIfAbsent(ffEntities, key -> new HashSet<>());
            if (ffElements != null && !ffElements.isEmpty()) {
                // add flex filter element to set
                ffElementsSet.add(ffElements);
            }
        }

        boolean commonFilterEntities = true;

        // Rejects the search when entity expressions were written but no chain matched any entity.
        // A search with only element expressions skips this check and can yield an entry with no
        // entities.
        if (!flexEntityExpressions.isEmpty() && ffEntitySetList.isEmpty()) {
            //if we got to this point we are submitting either a filter that has no entities, or a filter that has no elements.
            throw new InvalidFlexExpressionException(NO_DEVICES_INTERFACES_FOUND + flexSearchString, formatExpressionList(flexEntityExpressions), true);
        }

        //lets check that all of the entity sets are the same
        Set<FlexFilterEntity> prevEntities = null;
        // Each set is compared to the first one. The flag stays true when there are zero or one
        // non-empty entity sets.
        for (Set<FlexFilterEntity> set : ffEntitySetList) {
            if (prevEntities == null) {
                prevEntities = set;
                continue;
            }

            if (!CollectionUtils.setEquals(prevEntities, set)) {
                commonFilterEntities = false;
                break;
            }
        }

        // For example, two chains that both resolve to device A but carry different flow elements
        // give A once, with two element chains. Element chains are not de-duplicated on this path.
        if (commonFilterEntities) {
            //build the filter entry in case we find out we aren't going to use elements.
            List<FlexFilterEntity> list = new ArrayList<>();
            // This guard handles a search that resolved no entities, which yields an empty entity
            // list.
            if (ffEntitySetList.size() > 0 && ffEntitySetList.get(0) != null) {
                list.addAll(ffEntitySetList.get(0));
            }
            List<FlexFilterElementChain> chains = new ArrayList<>();
            for (Set<FlexFilterElement<?>> set : ffElementSetList) {
                FlexFilterElementChain chain = new FlexFilterElementChain(set);
                chains.add(chain);
            }
            return new FlexFilterEntry(list, flexEntityExpressions, chains);
        }

        //Entities don't match so check that the elements match
        boolean commonFilterElements = true;
        Set<FlexFilterElement<?>> prevElement = null;
        // The entity sets differ, so the search is accepted here only if every chain carries the
        // same element set. Zero or one element set counts as common.
        for (Set<FlexFilterElement<?>> set : ffElementSetList) {
            if (prevElement == null) {
                prevElement = set;
                continue;
            }
            if (!CollectionUtils.setEquals(prevElement, set)) {
                commonFilterElements = false;
                break;
            }
        }

        // Last check: chains are grouped by entity set, and every group must have recorded the
        // same set of element sets.
        if (!commonFilterElements) {
            //Elements don't match either but lets check that for each set of entities, the element set is the same
            commonFilterElements = true;
            Set<Set<FlexFilterElement<?>>> firstSet = null;
            for (Set<Set<FlexFilterElement<?>>> ffElements : map.values()) {
                if (firstSet == null) {
                    firstSet = ffElements;
                    continue;
                }
                if (!CollectionUtils.setEquals(firstSet, ffElements)) {
                    commonFilterElements = false;
                    break;
                }
            }
        }
        if (commonFilterElements) {
            // Takes the union of all chains' entities, then drops interfaces whose device is also
            // in the union.
            Set<FlexFilterEntity> entitySet = ffEntitySetList.stream().flatMap(Collection::stream).collect(Collectors.toSet());
            entitySet = removeChildEntities(entitySet);
            List<FlexFilterEntity> list = new ArrayList<>(entitySet);
            List<FlexFilterElementChain> chains = new ArrayList<>();
            for (Set<FlexFilterElement<?>> elementSet : ffElementSetList) {
                FlexFilterElementChain chain = new FlexFilterElementChain(elementSet);
                // Chains already in the list by equals are skipped, unlike on the common-entities
                // path.
                if (!chains.contains(chain)) {
                    chains.add(chain);
                }
            }
            return new FlexFilterEntry(list, flexEntityExpressions, chains);
        }

        //clear the expressions as the flex search is considered invalid since neither the entities nor the elements are common.
        flexEntityExpressions.clear();
        throw new InvalidFlexExpressionException("Flex search must have either a common set of devices/interfaces" +
                "or a common set of filters.", flexSearchString);
    }

    /**
     * This method will resolve a particular chain into the entities and elements that are identified by the chain.
     * flexEntityExpressions is still filled up by individual expression even when no entities are identified.
     * @param flexSearch The whole flex search string
     * @param chain a specific chain that needs to be resolved.  It cannot have any OR elements.  Use {@link FlexSearchStringUtils#flattenFlexSearchString(String)} before trying to resolve
     * @param acceptedFlexKeys the keys that this expression is allowed to identify
     * @param flexEntityExpressions used to track individual expressions that cause a chain to filter out more entities.  Remains populated even when an invalid
     *                         chain is being called to provide more insight into what elements in the chain are invalid.
     * @return the entities and elements that are resolved by this chain.
     * @throws InvalidFlexExpressionException if it encounters an illegal flex search string
     * @throws ConversionException if there is an encoding issue with the flex search string
     */
    private Pair<Set<FlexFilterEntity>, Set<FlexFilterElement<?>>> resolveExpressionChain(FlexFilterEntityResolver matchingEntityResolver,
            String flexSearch, FlexExpressionChain chain, Set<String> acceptedFlexKeys, List<String> flexEntityExpressions)
            throws InvalidFlexExpressionException, ConversionException {
        ValidationUtils.checkAllNull(flexSearch, chain, flexEntityExpressions);
        // Both maps are keyed by the key as written, then by operator. Entity keys go to the
        // entity resolver; keys with a flow., snmp. or alert. prefix go to the element resolver.
        Map<String, Map<FlexFilterOperator, Set<String>>> flexFilterEntityExpressions = new HashMap<>();
        Map<String, Map<FlexFilterOperator, Set<String>>> flexFilterElementExpressions = new HashMap<>();
        //This expression is as descriptive as the flex expression as possible since it may be directly logged.
        String flexEntityExpression = "";

        for (String e : chain.getExpressions()) {
            //Step 1.  Create the entity and element maps
            FlexFilterOperator flexFilterOperator = FlexFilterOperator.determineOperator(e);
            // An expression without any operator yields null. In that case assume EQUALS.
            if (flexFilterOperator == null) {
                flexFilterOperator = FlexFilterOperator.EQUALS;
            }
            String[] segments = FlexSearchStringUtils.getExpressionSegments(e, flexFilterOperator);

            switch (segments.length) {
                case 0:
                    //Ignore empty segments
                    break;
                case 1: {
                    String left = segments[0];
                    // The accepted-key check runs on the lower-cased segment before any leading
                    // "!" is removed.
                    if (acceptedFlexKeys != null && !acceptedFlexKeys.contains(left.toLowerCase())) {
                        throw generateExceptionForInvalidKey(left, acceptedFlexKeys, e);
                    }

                    String bool = "true";
                    // A bare key is a boolean test: "wan" means wan=true and "!wan" means
                    // wan=false.
                    if (left.startsWith("!")) {
                        bool = "false";
                        left = left.substring(1);
                    }

                    // This comparison is case-sensitive and runs after the "!" is stripped, so
                    // only lower-case wan and xcon pass.
                    if (!left.equals("wan") && !left.equals("xcon")) {
                        throw new InvalidFlexExpressionException("Only boolean type attribute is supported for flex expression without \"=\" operator.", e);
                    }
                    Map<FlexFilterOperator, Set<String>> operatorAndValues = flexFilterEntityExpressions.computeIfAbsent(left, key -> new HashMap<>());
                    Set<String> values = operatorAndValues.computeIfAbsent(FlexFilterOperator.EQUALS, key -> new HashSet<>());
                    values.add(bool);
                    if (flexEntityExpression.isEmpty()) {
                        // just have one expression currently
                        flexEntityExpression = e;
                    } else {
                        // Add another expression to currently expressions
                        flexEntityExpression += " & " + e;
                    }
                    break;
                }
                case 2: {
                    String left = segments[0];
                    String leftLowerCase = left.toLowerCase();
                    // Keys are compared lower-cased here, while the maps below keep each key in
                    // its original case.
                    if (acceptedFlexKeys != null && !acceptedFlexKeys.contains(leftLowerCase)) {
                        throw generateExceptionForInvalidKey(left, acceptedFlexKeys, e);
                    }

                    String right = segments[1];

                    // Check if the segments represent an element
                    if (leftLowerCase.startsWith("flow.") || leftLowerCase.startsWith("snmp.") || leftLowerCase.startsWith("alert.")) {
                        //We know we have a valid operator already specified
                        Map<FlexFilterOperator, Set<String>> operatorAndValues = flexFilterElementExpressions.get(left);
                        // For EQUALS, a second, different value for the same element key is
                        // rejected. Repeating the same value, or using any other operator, adds to
                        // the value set in insertion order.
                        Set<String> valuesForOperator = null;
                        if (operatorAndValues != null) {
                            valuesForOperator = operatorAndValues.get(flexFilterOperator);
                            if (valuesForOperator == null) {
                                valuesForOperator = new LinkedHashSet<>();
                                operatorAndValues.put(flexFilterOperator, valuesForOperator);

                            } else {
                                //we already have a constraint for this entity so
                                if (FlexFilterOperator.EQUALS.equals(flexFilterOperator) && !valuesForOperator.contains(right)) {
                                    //if they aren't the same type of constraint and the constraint isn't the same then the expression is invalid
                                    throw new InvalidFlexExpressionException("Cannot specify different values for the same search element and operator", e);
                                }
                            }
                        } else {
                            operatorAndValues = new LinkedHashMap<>();
                            valuesForOperator = new LinkedHashSet<>();
                            operatorAndValues.put(flexFilterOperator, valuesForOperator);
                            flexFilterElementExpressions.put(left, operatorAndValues);

                        }
                        valuesForOperator.add(right);
                    } else if ((left.equalsIgnoreCase("wan") || left.equalsIgnoreCase("xcon")) && FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
                        // wan and xcon only take = or the bare form. "!=" is rejected here, while
                        // > and < fall through to the key list below, which lacks them, and fail
                        // there.
                        throw new ConversionException("\"" + left + "\" does not support !=. Please use "
                                + left + "=false or !" + left + " instead.");
                    } else {
                        // Get similar entities
                        if (!left.equalsIgnoreCase("group")
                                && !left.equalsIgnoreCase("site")
                                && !left.equalsIgnoreCase("tag")
                                && !left.equalsIgnoreCase("device")
                                && !left.equalsIgnoreCase("interface")
                                && !left.equalsIgnoreCase("sp")
                                && !left.equalsIgnoreCase("regionid")) {
                            // Only these entity keys are accepted, compared ignoring case. Any
                            // other key without an element prefix is rejected.
                            throw new InvalidFlexExpressionException("Incorrectly formatted flex expression.", e);
                        }

                        Map<FlexFilterOperator, Set<String>> operatorAndValues = flexFilterEntityExpressions.computeIfAbsent(left, key -> new HashMap<>());
                        Set<String> values = operatorAndValues.computeIfAbsent(flexFilterOperator, key -> new HashSet<>());
                        values.add(right);
                        // The display form quotes the value, so site=HQ becomes site="HQ".
                        StringBuilder expressionStringBuilder = new StringBuilder();
                        // the value follows the key, so search from the end to avoid matching inside the key
                        int indexOf = e.lastIndexOf(right);
                        expressionStringBuilder.append(e.substring(0, indexOf));
                        expressionStringBuilder.append("\"").append(right).append("\"");
                        e = expressionStringBuilder.toString();

                        if (flexEntityExpression.isEmpty()) {
                            // just have one expression currently
                            flexEntityExpression = e;
                        } else {
                            // Add another expression to currently expressions
                            flexEntityExpression += " & " + e;
                        }
                    }
                    break;
                }
                default:
                    throw new InvalidFlexExpressionException("Malformatted flex expression.", e);
            }
        }

        // A chain with only element expressions adds no entry, so this list can have fewer entries
        // than there are chains.
        if (!flexEntityExpression.isEmpty()) {
            //Add the expression that was resolved to entities so we know what identified all these entities.
            flexEntityExpressions.add(flexEntityExpression);
        }

        Set<FlexFilterEntity> ffEntities = FlexFilterEntityEvaluator.resolveFlexFilterEntities(historicalDeviceInfoService, matchingEntityResolver, flexFilterEntityExpressions, flexSearch);
        Set<FlexFilterElement<?>> ffElements = FlexFilterElementResolverUtils.resolveFlexFilterElements(flexFilterElementExpressions);

        return new ImmutablePair<>(ffEntities, ffElements);
    }

    /**
     * Valid keys are listed comma-separated, in the set's iteration order.
     */
    private static InvalidFlexExpressionException generateExceptionForInvalidKey(String key,
            Set<String> acceptedFlexKeys, String expression) {
        return new InvalidFlexExpressionException(
                String.format("%s is not a valid flex search key. Valid keys include: %s",
                        key, StringUtils.join(acceptedFlexKeys, ",")), expression);
    }

    /**
     * Per-chain entity expressions are joined as alternatives. For example, site="A" and site="B"
     * give site="A" | site="B".
     */
    private String formatExpressionList(List<String> expressionList) {
        ValidationUtils.checkNull(expressionList);
        return String.join(" | ", expressionList);
    }

    /**
     * This method will remove any potential duplicate entities that are already handled by another more global filtered entities.
     * For devices, if an interface has its device specified then the interface must be removed.
     * @param entitySet The set of entities that is already resolved from the matched expressions
     * @return A potentially smaller subset of the entities that have had child entities optimally removed where possible
     */
    private Set<FlexFilterEntity> removeChildEntities(Set<FlexFilterEntity> entitySet) {
        ValidationUtils.checkNull(entitySet);
        List<DeviceSerial> devices = new ArrayList<>();
        List<FlexFilterEntity> interfaceEntities = new ArrayList<>();
        //grab devices and interface entities so we can compare the interface entities to the device entities
        for (FlexFilterEntity entity : entitySet) {
            if (entity.getDeviceSerial() != null && entity.getInterfaceName() != null) {
                //interface
                interfaceEntities.add(entity);
            } else {
                if (entity.getDeviceSerial() != null) {
                    // device
                    devices.add(entity.getDeviceSerial());
                }
            }
        }

        //copy the original entity set
        Set<FlexFilterEntity> reduced = new HashSet<>(entitySet);
        // For example, {device D, D/eth0, E/eth1} reduces to {device D, E/eth1}.
        for (FlexFilterEntity entity : interfaceEntities) {
            if (devices.contains(entity.getDeviceSerial())) {
                //if a device also exists remove the interface from being identified.
                reduced.remove(entity);
            }
        }
        // Returns a new set and leaves the input untouched.
        return reduced;
    }
}
