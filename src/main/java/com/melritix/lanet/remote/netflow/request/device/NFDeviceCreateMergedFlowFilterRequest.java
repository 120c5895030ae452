package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * A request to create flow filters for a set of flows.
 *
 * @see NFCommands#ADD_FLOW_FILTER
 * @see FilterEntryAction#SHOW
 *
 */
@Immutable
public class NFDeviceCreateMergedFlowFilterRequest extends NFRequest {

    private final NFViewId viewId;
    private final FilterEntryAction filterAction;
    /**
     * Held as a read-only LinkedHashSet copy, so getFlowIds iterates in the order the caller's set
     * produced.
     */
    private final Set<UUID> flowIds;
    private final boolean showDialog;

    /**
     * Creates a new immutable request.
     *
     * @param source the source of the request
     * @param type the {@code NFCommand} intended to take place
     * @param viewId the {@code NFViewId} for the operation
     * @param filterAction the filter action for the request
     * @param flowIds a set of flow ids
     * @param showDialog whether the filter dialog should be displayed
     *
     * @throws NullPointerException thrown when either {@code source},
     * {@code type}, {@code viewId}, {@code filterAction}, or {@code flowIds} is
     * null
     * @throws IllegalArgumentException thrown if the command is to create a new
     * filter and the filter action is to show the already applied filter
     * components
     */
    public NFDeviceCreateMergedFlowFilterRequest(final Object source, final NFCommands type, final NFViewId viewId,
                                                 final FilterEntryAction filterAction, final Set<UUID> flowIds,
                                                 final boolean showDialog) {
        super(source, type);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(filterAction);
        ValidationUtils.checkNull(flowIds);
        // SHOW is refused only with ADD_FLOW_FILTER, and every other command and action pair is
        // accepted.
        if (type.equals(NFCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW)) {
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter" +
                                                   " operations");
        }
        this.viewId = viewId;
        this.filterAction = filterAction;
        // The set is copied before wrapping, so later edits to the caller's set are not seen. An
        // empty set is accepted here, unlike the EnumSet copy used by the flow filter request.
        this.flowIds = Collections.unmodifiableSet(new LinkedHashSet<>(flowIds));
        this.showDialog = showDialog;
    }

    /**
     * Returns the {@code NFViewId} associated with the request.
     *
     * @return an {@code NFViewId} object
     */
    public NFViewId getViewId() {
        return viewId;
    }

    /**
     * Returns the {@code FilterEntryAction} associated with the request.
     *
     * @return the filter action
     */
    public FilterEntryAction getFilterAction() {
        return filterAction;
    }

    /**
     * Returns the flow ids associated with the filter changes.
     *
     * @return an immutable set of flow ids
     */
    public Set<UUID> getFlowIds() {
        // Returns the shared read-only view, and modifying it throws
        // UnsupportedOperationException.
        return flowIds;
    }

    /**
     * Returns whether the filter dialog should be displayed prior to committing
     * the request.
     *
     * @return true if should display the filter dialog; false otherwise
     */
    public boolean shouldDisplayDialog() {
        return showDialog;
    }
}
