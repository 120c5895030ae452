/*
 * Merges a newly built flex filter into an existing target filter, one part at a time: filter
 * entities, expression strings and element chains. For the first two parts, if either side is
 * empty the other side's list is used as is. Otherwise the target's items come first and
 * duplicates are dropped while keeping order. Chains are combined pairwise, each target chain with
 * each new chain, and the new chain's elements override target elements that share an info element
 * id. With n target chains and m new ones, the result therefore holds at most n times m chains.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for {@link FlexFilterEntry} merging operations
 * <p>
 */
public class FlexFilterEntryMergingUtils {

    /**
     * Not instantiable; all operations are static.
     */
    private FlexFilterEntryMergingUtils() {
    }

    /**
     * Merges two FlexFilterEntries into one
     *
     * @param flexFilterEntry       The FlexFilterEntry whose values will be merged into
     * @param targetFlexFilterEntry The target FlexFilterEntry whose values will be merged into
     * @return The merged FlexFilterEntry
     */
    static FlexFilterEntry mergeFlexFilterEntries(FlexFilterEntry flexFilterEntry, FlexFilterEntry targetFlexFilterEntry) {
        // A null target returns the new entry unchanged. When the target is non-null,
        // flexFilterEntry must be non-null too, because its parts are read below.
        if (targetFlexFilterEntry == null) {
            return flexFilterEntry;
        }

        final List<FlexFilterEntity> mergedFlexFilterEntities;
        // When one side is empty, the other side's list is reused directly rather than copied.
        if (targetFlexFilterEntry.getFilterEntities().isEmpty()) {
            mergedFlexFilterEntities = flexFilterEntry.getFilterEntities();
        } else if (flexFilterEntry.getFilterEntities().isEmpty()) {
            mergedFlexFilterEntities = targetFlexFilterEntry.getFilterEntities();
        } else {
            // The LinkedHashSet keeps first-seen order, with target entities first, and drops
            // duplicates according to FlexFilterEntity equality. For example, target [A, B] and
            // new [B, C] give [A, B, C].
            final Set<FlexFilterEntity> uniqueMergedFlexFilterEntities = new LinkedHashSet<>(targetFlexFilterEntry.getFilterEntities().size() + flexFilterEntry.getFilterEntities().size());
            uniqueMergedFlexFilterEntities.addAll(targetFlexFilterEntry.getFilterEntities());
            uniqueMergedFlexFilterEntities.addAll(flexFilterEntry.getFilterEntities());
            mergedFlexFilterEntities = CollectionUtils.toImmutableList(uniqueMergedFlexFilterEntities);
        }

        final List<String> mergedFlexExpressionStrings;
        if (targetFlexFilterEntry.getEntityExpressionStrings().isEmpty()) {
            mergedFlexExpressionStrings = flexFilterEntry.getEntityExpressionStrings();
        } else if (flexFilterEntry.getEntityExpressionStrings().isEmpty()) {
            mergedFlexExpressionStrings = targetFlexFilterEntry.getEntityExpressionStrings();
        } else {
            // The same ordered de-duplication is applied to expression strings. For example,
            // target ["x"] and new ["x", "y"] give ["x", "y"].
            final Set<String> uniqueMergedFlexExpressionStrings = new LinkedHashSet<>();
            uniqueMergedFlexExpressionStrings.addAll(targetFlexFilterEntry.getEntityExpressionStrings());
            uniqueMergedFlexExpressionStrings.addAll(flexFilterEntry.getEntityExpressionStrings());
            mergedFlexExpressionStrings = CollectionUtils.toImmutableList(uniqueMergedFlexExpressionStrings);
        }

        final List<FlexFilterElementChain> targetChains = targetFlexFilterEntry.getFilterElementChains();
        final List<FlexFilterElementChain> newChains = flexFilterEntry.getFilterElementChains();
        final List<FlexFilterElementChain> mergedChains;
        if (targetChains.isEmpty()) {
            mergedChains = newChains;
        } else if (newChains.isEmpty()) {
            mergedChains = targetChains;
        } else {
            final Set<FlexFilterElementChain> uniqueMergedChains = new LinkedHashSet<>();

            // Example: the target chain {src=X, port=80} merged with the new chain {src=Y} gives
            // {src=Y, port=80}. Because LinkedHashMap.putAll keeps an existing key in its original
            // position, src stays first. Two target chains paired with one new chain give two
            // merged chains, and they collapse into one if they turn out equal.
            for (FlexFilterElementChain targetChain : targetChains) {
                for (FlexFilterElementChain newChain : newChains) {
                    // Both maps are rebuilt inside the inner loop, so each pairing starts from a
                    // fresh copy of the target's elements. If the target map were built once per
                    // outer iteration, one new chain's overrides would leak into the next pairing.
                    final Map<InfoElementId, FlexFilterElement<?>> targetInfoIdsToFlexFilterElementsMap = createFlexFilterElementsInfoIdMap(targetChain);
                    final Map<InfoElementId, FlexFilterElement<?>> infoIdsToFlexFilterElementsMap = createFlexFilterElementsInfoIdMap(newChain);
                    /* elements of the new chain replace target elements with the same info element id */
                    targetInfoIdsToFlexFilterElementsMap.putAll(infoIdsToFlexFilterElementsMap);
                    final FlexFilterElementChain mergedChain = new FlexFilterElementChain(targetInfoIdsToFlexFilterElementsMap.values());
                    uniqueMergedChains.add(mergedChain);
                }
            }
            mergedChains = CollectionUtils.toImmutableList(uniqueMergedChains);
        }

        return new FlexFilterEntry(mergedFlexFilterEntities, mergedFlexExpressionStrings, mergedChains);
    }

    /**
     * Keys each element by its info element id, in the chain's iteration order. If two elements in
     * the same chain share an id, the later one replaces the earlier one.
     */
    private static Map<InfoElementId, FlexFilterElement<?>> createFlexFilterElementsInfoIdMap(FlexFilterElementChain flexFilterElementChain) {
        ValidationUtils.checkNull(flexFilterElementChain);

        final Map<InfoElementId, FlexFilterElement<?>> infoIdsToFlexFilterElementsMap = new LinkedHashMap<>();
        final Set<FlexFilterElement<?>> flexFilterElements = flexFilterElementChain.getFlexFilterElements();
        for (FlexFilterElement<?> flexFilterElement : flexFilterElements) {
            final InfoElement<?> infoElement = flexFilterElement.getInfoElement();
            final InfoElementId infoElementId = infoElement.getId();
            infoIdsToFlexFilterElementsMap.put(infoElementId, flexFilterElement);
        }

        return infoIdsToFlexFilterElementsMap;
    }
}
