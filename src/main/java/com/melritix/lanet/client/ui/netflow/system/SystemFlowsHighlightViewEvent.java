package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Event asking views to highlight a set of flows by UUID.
 */
@Immutable
public class SystemFlowsHighlightViewEvent implements ViewEvent {

    private final Set<UUID> flowIds;
    private final Object source;
    private final boolean selected;
    private final boolean makeVisible;

    public SystemFlowsHighlightViewEvent(Object source, Collection<UUID> flowIds, boolean selected, boolean makeVisible) {
        // The IDs are copied in the caller's order with duplicates dropped. Later changes to the
        // caller's collection do not show here, and a null collection throws NullPointerException.
        this.flowIds = Collections.unmodifiableSet(new LinkedHashSet<>(flowIds));
        this.source = source;
        this.selected = selected;
        this.makeVisible = makeVisible;
    }

    @Override
    public Object getSource() {
        return source;
    }

    public Set<UUID> getFlowIds() {
        return flowIds;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Indicate whether the target view (listener of this {@link ViewEvent}) should make
     * the records for these flows visible (e.g.: scroll to the target row)
     *
     * @return true if the receiving view should make the record visible
     */
    public boolean shouldMakeVisible() {
        return makeVisible;
    }

}
