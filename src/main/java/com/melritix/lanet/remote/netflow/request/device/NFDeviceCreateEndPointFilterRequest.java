package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A request to create a source or destination IP or IP list filter for one or
 * multiple IP addresses.
 *
 * @see NFCommands#ADD_FLOW_FILTER
 * @see FilterEntryAction#SHOW
 *
 */
@Immutable
public class NFDeviceCreateEndPointFilterRequest extends NFRequest {

    /**
     * All fields are final and the list is wrapped read-only, which the Immutable annotation
     * depends on. Adding a mutable field or setter would break that.
     */
    private final NFViewId viewId;
    private final FilterEntryAction filterAction;
    private final boolean sourceIp;
    private final List<IpAddressRange> ipRangeList;
    private final boolean showDialog;

    /**
     * Creates a new immutable request.
     *
     * @param source            the source of the request
     * @param type              the {@code NFCommand} intended to take place
     * @param viewId            the {@code NFViewId} for the operation
     * @param filterAction      the filter action for the request
     * @param isSourceIp        whether creating a source IP filter
     * @param ipRangeList       a list of {@code IpAddressRange} objects
     * @param showDialog        whether the filter dialog should be displayed
     *
     * @throws NullPointerException     thrown when either {@code source},
     *                                      {@code type}, {@code viewId},
     *                                      {@code filterAction},
     *                                      or {@code ipRangeList} is null
     * @throws IllegalArgumentException thrown if the command is to create a new
     *                                      filter and the filter action is to
     *                                      show the already applied filter
     *                                      components
     */
    public NFDeviceCreateEndPointFilterRequest(final Object source, final NFCommands type, final NFViewId viewId,
                                               final FilterEntryAction filterAction, final boolean isSourceIp,
                                               final List<IpAddressRange> ipRangeList,
                                               final boolean showDialog) {
        super(source, type);
        // The arguments are checked before any field is set. filterAction passes its check before
        // the SHOW test below dereferences it.
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(filterAction);
        ValidationUtils.checkNull(ipRangeList);
        // SHOW is refused only together with ADD_FLOW_FILTER, and any other command accepts it.
        // type is dereferenced here, so a null type cannot get past this line.
        if (type.equals(NFCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW)) {
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter" +
                                                   " operations");
        }
        this.viewId = viewId;
        this.filterAction = filterAction;
        sourceIp = isSourceIp;
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // this request. An empty list is accepted, and null elements are kept as they are.
        this.ipRangeList = Collections.unmodifiableList(new ArrayList<>(ipRangeList));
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
     * Returns whether the filter dialog should be displayed prior to committing
     * the request.
     *
     * @return true if should display the filter dialog; false otherwise
     */
    public boolean shouldDisplayDialog() {
        return showDialog;
    }

    /**
     * Returns whether the request is for a source IP or IP list.
     *
     * @return true if source IP; false if destination IP
     */
    public boolean isSourceIp() {
        return sourceIp;
    }

    /**
     * Returns an unmodifiable list of the IP address ranges for the filter.
     *
     * @return a list of {@code IpAddressRange} objects
     */
    public List<IpAddressRange> getIpRangeList() {
        // Returns the shared read-only view. Callers that try to modify it get
        // UnsupportedOperationException.
        return ipRangeList;
    }
}
