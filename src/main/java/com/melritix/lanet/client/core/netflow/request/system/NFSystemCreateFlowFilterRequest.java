package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * This request is sent to the client when filters are to be created.
 * <p/>
 * The filters are based on the provided flow ID and the filter actions specified for each flow filter option. For instance,
 * if {@code FilterOn.PROTOCOL} is specified in the given filterOnSet and the filter action is {@code FilterEntryAction.ADD},
 * then clients must get the protocol of the given flow and add an entry to the filter list with the configured filter
 * action.
 */
@Immutable
@SuppressWarnings("Duplicates")
public class NFSystemCreateFlowFilterRequest implements NFSystemRequest {
    private final NFSystemRequestImpl request;
    private final FilterEntryAction filterAction;
    private final Set<FilterOn> filterOnSet;
    private final UUID flowId;
    private final boolean strictMatching;
    private final boolean displayDialog;
    private final String filterNamePrefix;


    /**
     * flowId and filterNamePrefix are not checked, so the getters may return null.
     */
    public NFSystemCreateFlowFilterRequest(Object source, NFSystemCommands type, FilterEntryAction filterAction,
                                           Set<FilterOn> filterOnSet, UUID flowId, String filterNamePrefix,
                                           boolean useStrictMatching, boolean displayDialog) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(filterAction);
        ValidationUtils.checkNull(filterOnSet);

        // FLOW_SIZE and INTERFACE are refused in filterOnSet. Any other FilterOn value passes, and
        // an empty set is accepted.
        if (filterOnSet.contains(FilterOn.FLOW_SIZE) || filterOnSet.contains(FilterOn.INTERFACE))
            throw new IllegalArgumentException("filterOnSet does not support the \"" + FilterOn.FLOW_SIZE.toString() + "\" and \"" + FilterOn.INTERFACE.toString() + "\" options");

        // The null checks above must come first, because this test calls equals on type and
        // filterAction.
        if (type.equals(NFSystemCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW))
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter operations");

        this.request = new NFSystemRequestImpl(source, type);
        this.filterAction = filterAction;
        // The set is copied, so later changes to the caller's set do not show here. The HashSet
        // does not keep the caller's order, and the unmodifiable view makes getFilterOnSet
        // read-only.
        this.filterOnSet = Collections.unmodifiableSet(new HashSet<FilterOn>(filterOnSet));
        this.flowId = flowId;
        this.strictMatching = useStrictMatching;
        this.displayDialog = displayDialog;
        this.filterNamePrefix = filterNamePrefix;
    }

    @Override public NFSystemCommands getType() {
        return this.request.getType();
    }

    @Override public Object getSource() {
        return this.request.getSource();
    }

    public FilterEntryAction getFilterAction() {
        return this.filterAction;
    }

    public Set<FilterOn> getFilterOnSet() {
        return this.filterOnSet;
    }

    public UUID getFlowId() {
        return this.flowId;
    }

    public String getFilterNamePrefix() {
        return filterNamePrefix;
    }

    /**
     * Only stores the flag passed as useStrictMatching. This request does no matching itself.
     */
    public boolean useStrictMatching() {
        return this.strictMatching;
    }

    public boolean shouldDisplayDialog() {
        return this.displayDialog;
    }
}
