/*
 * Maps each combination of technology tab and view selection to the source whose messages the
 * status bar should show. Each constant names one technology and the selection types it covers.
 * The static block flattens these into a lookup keyed by (technology, selection) pairs, and
 * getSource queries that lookup. An unmapped pair yields null. For example, (NETFLOW, DEVICE)
 * gives NETFLOW_DEVICE_VIEW, while any other technology gives null.
 */
package com.melritix.lanet.client.ui.status;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum StatusMessageSource {

    NETFLOW_SYSTEM_VIEW(TechnologyType.NETFLOW, EnumSet.of(SelectionType.HOME, SelectionType.GROUP)),
    NETFLOW_DEVICE_VIEW(TechnologyType.NETFLOW, EnumSet.of(SelectionType.DEVICE)),
    NETFLOW_INTERFACE_VIEW(TechnologyType.NETFLOW, EnumSet.of(SelectionType.INTERFACE));

    private final TechnologyType technologyType;
    private final Set<SelectionType> supportedSelectionTypes;

    private StatusMessageSource(TechnologyType technologyType, EnumSet<SelectionType> supportedSelectionTypes) {
        this.technologyType = technologyType;
        // EnumSet.copyOf makes a copy of the set, and wrapping it as unmodifiable keeps callers of
        // getSupportedSelectionTypes from altering the mapping.
        this.supportedSelectionTypes = Collections.unmodifiableSet(EnumSet.copyOf(supportedSelectionTypes));
    }

    public TechnologyType getTechnologyType() {
        return technologyType;
    }

    public Set<SelectionType> getSupportedSelectionTypes() {
        return supportedSelectionTypes;
    }

    /**
     * Stores selection pairs as keys and the corresponding status message source. Will be checked
     * using the tab selection and view selection. Each status message source indicates a specific status
     * bar message.
     */
    private static final Map<Pair<TechnologyType, SelectionType>, StatusMessageSource> sourceMap;

    static {
        // Enum static initializers run after every constant is built, so values() is complete
        // here. If two constants claimed the same pair, the later one in declaration order would
        // win.
        Map<Pair<TechnologyType, SelectionType>, StatusMessageSource> sourceMapInit = new HashMap<Pair<TechnologyType, SelectionType>, StatusMessageSource>();
        for (StatusMessageSource statusSource : values()) {
            for (SelectionType selectionType : statusSource.getSupportedSelectionTypes()) {
                Pair<TechnologyType, SelectionType> selectionPair = ImmutablePair.makePair(statusSource.getTechnologyType(), selectionType);
                sourceMapInit.put(selectionPair, statusSource);
            }
        }
        sourceMap = Collections.unmodifiableMap(sourceMapInit);
    }

    public static StatusMessageSource getSource(TechnologyType technologyType, SelectionType selectionType) {
        ValidationUtils.checkNull(technologyType);
        ValidationUtils.checkNull(selectionType);

        Pair<TechnologyType, SelectionType> selectionPair = ImmutablePair.makePair(technologyType, selectionType);
        // Lookup relies on makePair producing keys that compare equal by value to those stored in
        // the static block.
        return sourceMap.get(selectionPair);
    }

}
