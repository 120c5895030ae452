package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import net.jcip.annotations.Immutable;

/**
 * This request is sent to the client when a filter is to be created based on a specific interface.
 * <p/>
 * The filters are based on the specified serial number, interface name, and filter direction.
 * The provided filter direction  specifies whether or not the outgoing and incoming flow attributes should be used to
 * create the filter.
 * <p/>
 * The client should add an entry to the filter list with the configured filter action and direction.
 */
@Immutable
public class NFSystemCreateInterfaceFilterRequest implements NFSystemRequest {
    private final NFSystemRequestImpl request;
    private final FilterEntryAction filterAction;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final NFFlowInterface interfaceFilterDirection;
    private final boolean displayDialog;


    /**
     * All arguments except displayDialog are checked. interfaceName goes through checkEmptyString
     * rather than checkNull.
     */
    public NFSystemCreateInterfaceFilterRequest(Object source, NFSystemCommands type, FilterEntryAction filterAction,
                                                DeviceSerial deviceSerial, String interfaceName, NFFlowInterface interfaceFilterDirection,
                                                boolean displayDialog) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(filterAction);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(interfaceName);
        ValidationUtils.checkNull(interfaceFilterDirection);

        // The SHOW action is refused for ADD_FLOW_FILTER. type and filterAction were checked
        // above, so these equals calls can rely on non-null values.
        if (type.equals(NFSystemCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW))
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter operations");

        this.request = new NFSystemRequestImpl(source, type);
        this.filterAction = filterAction;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        // Holds the direction used to pick the incoming or outgoing flow attributes, as the class
        // comment describes.
        this.interfaceFilterDirection = interfaceFilterDirection;
        this.displayDialog = displayDialog;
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

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Returns the direction given at construction. This request does not check it against the
     * interface.
     */
    public NFFlowInterface getInterfaceFilterDirection() {
        return interfaceFilterDirection;
    }

    public boolean shouldDisplayDialog() {
        return this.displayDialog;
    }
}
