package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * An instance of this class can be used to resolve field extractors.
 *
 * @see FieldExtractorDefinition#getDependencies(FieldExtractorScope)
 */
@NotThreadSafe
public final class FieldExtractorResolver {

    private static final boolean DEFAULT_CACHE_ALL_REQUESTED_EXTRACTIONS = false;
    private static final boolean DEFAULT_CACHE_MULTIPLY_REQUESTED_OR_DEPENDED_EXTRACTIONS = false;

    /**
     * Counts how often each definition was passed to add; a repeated definition raises its count
     * instead of adding a second entry. resolve reads these counts when deciding what to cache.
     */
    private final Map<FieldExtractorDefinition<?, ?>, Integer> definitionRequestMap = new HashMap<>();

    private boolean cacheAllRequestedExtractions = DEFAULT_CACHE_ALL_REQUESTED_EXTRACTIONS;
    private boolean cacheMultiplyRequestedOrDependedExtractions = DEFAULT_CACHE_MULTIPLY_REQUESTED_OR_DEPENDED_EXTRACTIONS;

    /**
     * Adds the given field extractor definition requests.
     *
     * @return this resolver (for chaining)
     */
    public FieldExtractorResolver add(FieldExtractorDefinition<?, ?>... definitions) {
        add(Arrays.asList(definitions));
        return this;
    }

    /**
     * Adds the given field extractor definition requests.
     *
     * @return this resolver (for chaining)
     */
    public FieldExtractorResolver add(List<FieldExtractorDefinition<?, ?>> definitions) {
        ValidationUtils.checkNull(definitions);
        for (FieldExtractorDefinition<?, ?> definition : definitions) {
            // The first add stores 1 and each repeat adds 1. Adding the same definition twice
            // gives 2, which alone passes the "more than one" caching test.
            definitionRequestMap.merge(definition, 1, Integer::sum);
        }
        return this;
    }

    /**
     * Sets whether to cache the field extractors requested via {@link #add} invocations.
     *
     * @return this resolver (for chaining)
     */
    public FieldExtractorResolver setCacheAllRequestedExtractions(boolean cacheAllRequestedExtractions) {
        this.cacheAllRequestedExtractions = cacheAllRequestedExtractions;
        return this;
    }

    /**
     * Sets whether to cache the field extractors whose number of requests via {@link #add} invocations plus
     * number of depending field extractors is greater than one.
     *
     * @return this resolver (for chaining)
     */
    public FieldExtractorResolver setCacheMultiplyRequestedOrDependedExtractions(boolean cacheMultiplyRequestedOrDependedExtractions) {
        this.cacheMultiplyRequestedOrDependedExtractions = cacheMultiplyRequestedOrDependedExtractions;
        return this;
    }

    /**
     * Performs field extractor resolution based on the previously added field extractor definition requests.
     *
     * @return the resolved field extractors
     * @see #resolveAndBuild
     */
    public ResolvedFieldExtractors resolve() {
        // Topological sort (Kahn): fields are emitted once all of their dependees have been emitted
        Map<FieldDefId<?, ?>, FieldDefInfo> fieldDefInfoMap = createFieldDefInfoMap(definitionRequestMap);
        // Holds the nodes not yet emitted. The loop below ends only when every node has been
        // placed.
        Set<FieldDefId<?, ?>> remainingDefinitions = new HashSet<>(fieldDefInfoMap.keySet());
        int cachedFieldCount = 0;
        List<FieldDefInfo> leaves = new ArrayList<>();

        // The first round holds the nodes with no dependees, since they wait on nothing.
        for ( FieldDefInfo fieldDefInfo : fieldDefInfoMap.values()) {
            if (fieldDefInfo.dependeeMap.isEmpty()) {
                leaves.add(fieldDefInfo);
            }
        }

        ImmutableListBuilder<ResolvedFieldExtractors.ResolvedFieldExtractorInfo> fieldExtractorInfos = new ImmutableListBuilder<>();

        while (!remainingDefinitions.isEmpty()) {
            // If nodes remain but none is free, each remaining node waits on another remaining
            // one. Only a cycle can cause that; a field that depends on itself is already rejected
            // while the graph is built.
            if (leaves.isEmpty()) {
                throw new IllegalStateException("cycles in dependency graph");
            }
            List<FieldDefInfo> newLeaves = new ArrayList<>();

            for (FieldDefInfo leaf : leaves) {
                // Add leaf to the resolved field
                FieldDefId<?, ?> fieldDefId = leaf.fieldDefId;
                FieldExtractorDefinition<?, ?> definition = fieldDefId.getFieldExtractorDefinition();
                boolean cacheable = fieldDefId.isCacheable();
                // Caching needs a cacheable scope plus one of two triggers: the definition was
                // requested directly, or its distinct dependers plus its request count exceed one.
                // For example, one request plus one depender gives 1 + 1 = 2, so it is cached. The
                // count is looked up by definition, so every scope of a requested definition sees
                // those requests.
                boolean shouldCache = cacheable
                    && ((this.cacheAllRequestedExtractions && definitionRequestMap.containsKey(definition))
                    || (this.cacheMultiplyRequestedOrDependedExtractions
                    && (leaf.dependerMap.size() + definitionRequestMap.getOrDefault(definition, 0)) > 1));
                final int i;
                if (shouldCache) {
                    // Cached fields get slots 0, 1, 2 and so on in emission order, and -1 marks an
                    // uncached field. cachedFieldCount ends as the number of slots.
                    i = cachedFieldCount++;
                } else {
                    i = -1;
                }
                int cachingIndex = i;
                // Entries are appended in emission order, so each field follows all of its
                // dependees.
                fieldExtractorInfos.add(new ResolvedFieldExtractors.ResolvedFieldExtractorInfo(fieldDefId, cachingIndex, leaf.hasCachedDependees));

                // For each depender of this leaf
                for (FieldDefInfo depender : leaf.dependerMap.values()) {
                    // remove this leaf
                    depender.dependeeMap.remove(fieldDefId);
                    // The flag spreads transitively. By this point the leaf's own flag is final,
                    // because all of its dependees were handled in earlier rounds.
                    if (leaf.hasCachedDependees || shouldCache) {
                        depender.hasCachedDependees = true;
                    }
                    // Each dependee is removed only once, so a depender enters the next round
                    // exactly once, after its last dependee.
                    if (depender.dependeeMap.isEmpty()) {
                        newLeaves.add(depender);
                    }
                }
                // Remove the leaf from the remaining def map
                remainingDefinitions.remove(fieldDefId);
            }
            leaves = newLeaves;
        }

        // With no requests the loop never runs, and the result is an empty list with zero cache
        // slots.
        return new ResolvedFieldExtractors(
            fieldExtractorInfos.freeze(),
            cachedFieldCount);
    }

    /**
     * Performs field extractor resolution based on the previously added field extractor definition requests and
     * build the field extractors.
     *
     * @param fieldExtractorContext the field extractor context
     * @param serviceMap the service map
     * @return the built field extractors
     * @see #resolve
     */
    public BuiltFieldExtractors resolveAndBuild(FieldExtractorContext fieldExtractorContext, ServiceMap serviceMap) throws NoSuchObjectException {
        ValidationUtils.checkNull(fieldExtractorContext);
        ValidationUtils.checkNull(serviceMap);
        return resolve().build(fieldExtractorContext, serviceMap);
    }

    private static Map<FieldDefId<?, ?>, FieldDefInfo> createFieldDefInfoMap(Map<FieldExtractorDefinition<?, ?>, Integer> definitionRequestMap) {
        ValidationUtils.checkNull(definitionRequestMap);

        Map<FieldDefId<?, ?>, FieldDefInfo> fieldDefInfoMap = new HashMap<>();

        // Add each given field extractor definitions and all its dependencies as nodes to the FieldDefInfo map and create edges
        for (FieldExtractorDefinition<?, ?> definition : definitionRequestMap.keySet()) {
            // Every request enters at the root scope. Repeated requests share one node because the
            // map's key set has no duplicates.
            addDependencies(fieldDefInfoMap, new FieldDefId<>(definition, FieldExtractorScope.root()));
        }

        return fieldDefInfoMap;
    }

    /**
     * Reaching a node again reuses its FieldDefInfo through computeIfAbsent, and only a dependee
     * seen for the first time is walked. The maps keyed by id keep repeat visits from adding
     * duplicate edges.
     */
    private static void addDependencies(Map<FieldDefId<?, ?>, FieldDefInfo> fieldDefInfoMap, FieldDefId<?, ?> dependerId) {
        ValidationUtils.checkNull(fieldDefInfoMap);
        ValidationUtils.checkNull(dependerId);

        FieldDefInfo dependerInfo = fieldDefInfoMap.computeIfAbsent(dependerId, FieldDefInfo::new);

        for (FieldDefId<?, ?> dependeeId : dependerId.getDependencies()) {
            // Only a field that depends on itself directly is rejected here.
            if (dependerId.equals(dependeeId)) {
                throw new IllegalArgumentException("direct cyclic reference: " + dependerId);
            }

            boolean newDependee = !fieldDefInfoMap.containsKey(dependeeId);
            FieldDefInfo dependeeInfo = fieldDefInfoMap.computeIfAbsent(dependeeId, FieldDefInfo::new);

            // Links are kept in both directions. dependeeMap is emptied during resolve, while
            // dependerMap.size() counts distinct dependers for the caching test.
            dependerInfo.dependeeMap.put(dependeeId, dependeeInfo);    // record forward link
            dependeeInfo.dependerMap.put(dependerId, dependerInfo);    // record backward link

            // Recursively
            if (newDependee) {
                addDependencies(fieldDefInfoMap, dependeeId);
            }
        }
    }

    // Wrapper around a FieldDefId
    // Used during dependency resolution
    private static class FieldDefInfo {

        /**
         * This map is rebuilt by every resolve call because resolve empties dependeeMap, so
         * resolve can be called again after more add calls.
         */
        private final FieldDefId<?, ?> fieldDefId;
        private final Map<FieldDefId<?, ?>, FieldDefInfo> dependerMap = new HashMap<>();
        private final Map<FieldDefId<?, ?>, FieldDefInfo> dependeeMap = new HashMap<>();
        private boolean hasCachedDependees;

        public FieldDefInfo(FieldDefId<?, ?> fieldDefId) {
            ValidationUtils.checkNull(fieldDefId);
            this.fieldDefId = fieldDefId;
        }
    }
}
