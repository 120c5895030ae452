package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import net.jcip.annotations.Immutable;

/**
 * A request to create a filter for a specific interface on the device.
 *
 * @see NFCommands#ADD_FLOW_FILTER
 * @see FilterEntryAction#SHOW
 *
 */
@Immutable
public class NFDeviceCreateInterfaceFilterRequest extends NFRequest {

    private final NFViewId viewId;
    private final FilterEntryAction filterAction;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final NFFlowInterface interfaceFilterDirection;
    private final boolean showDialog;

    /**
     * Creates a new immutable request.
     *
     * @param source the source of the request
     * @param type the {@code NFCommand} intended to take place
     * @param viewId the {@code NFViewId} for the operation
     * @param filterAction the filter action for the request
     * @param deviceSerial the flow source identity serial
     * @param interfaceName the interface name
     * @param interfaceFilterDirection the interface filter direction
     * @param showDialog whether the filter dialog should be displayed
     *
     * @throws NullPointerException thrown when either {@code source},
     * {@code type}, {@code viewId}, {@code filterAction}, {@code deviceSerial},
     * {@code interfaceName}, or {@code interfaceFilterDirection} is null
     * @throws IllegalArgumentException thrown if the command is to create a new
     * filter and the filter action is to show the already applied filter
     * components
     */
    public NFDeviceCreateInterfaceFilterRequest(final Object source, final NFCommands type, final NFViewId viewId,
                                                final FilterEntryAction filterAction,
                                                final DeviceSerial deviceSerial, final String interfaceName,
                                                final NFFlowInterface interfaceFilterDirection, final boolean showDialog) {
        super(source, type);
        // The arguments are checked in declaration order, so when several are bad, the first
        // failing check decides the exception.
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(filterAction);
        ValidationUtils.checkNull(deviceSerial);
        // interfaceName goes through the empty-string check instead of the plain null check used
        // for the other references.
        ValidationUtils.checkEmptyString(interfaceName);
        ValidationUtils.checkNull(interfaceFilterDirection);
        // This is the same rule as in the other create requests: SHOW is refused only with
        // ADD_FLOW_FILTER. filterAction has already been checked above, so the equals call here
        // does not reach a null reference.
        if (type.equals(NFCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW)) {
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter" +
                                                   " operations");
        }
        this.viewId = viewId;
        this.filterAction = filterAction;
        // The fields are stored as given, without copying. The request stays unchanged only as
        // long as the objects it references do.
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.interfaceFilterDirection = interfaceFilterDirection;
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
     * Returns the flow source identity serial attached to the interface.
     *
     * @return a device serial
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Returns the interface name.
     *
     * @return an interface name
     */
    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Returns the interface direction (source or destination) for the interface
     * component of the filter.
     *
     * @return the interface direction
     */
    public NFFlowInterface getInterfaceFilterDirection() {
        return interfaceFilterDirection;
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
