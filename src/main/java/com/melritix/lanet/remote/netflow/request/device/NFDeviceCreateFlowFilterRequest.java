package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * A request to create a flow filter for NetFlow devices.
 *
 * @see NFCommands#ADD_FLOW_FILTER
 * @see FilterEntryAction#SHOW
 *
 */
@Immutable
public class NFDeviceCreateFlowFilterRequest extends NFRequest {

    private final NFViewId viewId;
    private final FilterEntryAction filterAction;
    /**
     * Held as a read-only EnumSet copy, so iteration follows the enum declaration order, not the
     * order of the caller's set.
     */
    private final Set<FilterOn> filterOnSet;
    /**
     * The flow id is stored as given, without a null check.
     */
    private final UUID flowId;
    private final boolean strictMatching;
    private final boolean showDialog;


	/**
	 * Creates a request to create a flow filter based on the provided parameters.
	 * @param source - the source of the request
	 * @param type - the command type
     * @param viewId - the view id
     * @param filterAction - the type of filter to create
     * @param filterOnSet - the settings to use with the flow filter
     * @param flowId - the target flow id
     * @param useStrictMatching - whether to use strict matching
     * @param showDialog - whether to show the filter dialog
	 */
    public NFDeviceCreateFlowFilterRequest(final Object source, final NFCommands type, final NFViewId viewId,
                                           final FilterEntryAction filterAction, final Set<FilterOn> filterOnSet,
                                           final UUID flowId, final boolean useStrictMatching, final boolean showDialog) {
        super(source, type);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(filterAction);
        // filterOnSet is checked before the contains calls below dereference it.
        ValidationUtils.checkNull(filterOnSet);
        // FLOW_SIZE and INTERFACE are refused for every command and action. This runs before the
        // SHOW test, so a request that breaks both rules reports this one.
        if (filterOnSet.contains(FilterOn.FLOW_SIZE) || filterOnSet.contains(FilterOn.INTERFACE)) {
            throw new IllegalArgumentException("filterOnSet does not support the \"" + FilterOn.FLOW_SIZE.toString() +
                                                   "\" and \"" + FilterOn.INTERFACE.toString() + "\" options");
        }
        if (type.equals(NFCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW)) {
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter" +
                                                   " operations");
        }
        this.viewId = viewId;
        this.filterAction = filterAction;
        // EnumSet.copyOf throws IllegalArgumentException for an empty set that is not itself an
        // EnumSet. It throws NullPointerException for a null element. So an empty HashSet is
        // rejected here even though it passed the checks above.
        this.filterOnSet = Collections.unmodifiableSet(EnumSet.copyOf(filterOnSet));
        this.flowId = flowId;
        strictMatching = useStrictMatching;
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
     * Returns the {@code FilterOn} associated with the request.
     *
     * @return an immutable set of {@code FilterOn} objects
     */
    public Set<FilterOn> getFilterOnSet() {
        // Returns the shared read-only view, and modifying it throws
        // UnsupportedOperationException.
        return filterOnSet;
    }

    /**
     * Returns the flow id associated with the filter.
     *
     * @return a flow id
     */
    public UUID getFlowId() {
        return flowId;
    }

    /**
     * Returns whether strict matching should be used when matching filter
     * attributes to a flow.
     *
     * @return true when strict matching should be used; false otherwise
     */
    public boolean useStrictMatching() {
        return strictMatching;
    }

    /**
     * Returns true when the filter dialog should be displayed prior to creating
     * a filter.
     *
     * @return true when the filter dialog should be displayed; false otherwise
     */
    public boolean shouldDisplayDialog() {
        return showDialog;
    }
}
