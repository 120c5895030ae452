package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.SelectedInterfaceSetter;
import com.melritix.lanet.remote.netflow.request.SelectedInterfaceSetterImpl;

import java.util.EnumSet;

/**
 * An object that describes a refresh view request.
 *
 * @see        NFRequest
 *
 */
public class NFDeviceViewRefreshRequest extends NFRequest implements SelectedInterfaceSetter {

    private final DeviceInfoRequestParameters deviceInfoRequestParameters;
    private final NFViewSettings nfViewSettings;
    /**
     * This is the one non-final field apart from the interface setter state, since setQueryTime
     * can replace it after the request is built.
     */
    private long queryTime;
    private final long completionTime;
    private final String completionErrorMessage;
    private final boolean isCurrentTimeRequest;
    private final SelectedInterfaceSetter interfaceSetter = new SelectedInterfaceSetterImpl();
    /**
     * These are the only four commands the constructor accepts. Every other NFCommands value is
     * refused with IllegalArgumentException.
     */
    private static EnumSet<NFCommands> supportedCommands = EnumSet.of(NFCommands.DEVICE_VIEW_INITIAL_REFRESH,
                                                                      NFCommands.DEVICE_VIEW_REFRESH,
                                                                      NFCommands.DEVICE_VIEW_INITIAL_CACHED_REFRESH,
                                                                      NFCommands.DEVICE_VIEW_CACHED_REFRESH);

    /**
     * Creates a refresh view request object based on the provided parameters.
     *
     * @param source                      the object source
     * @param type                        the NFCommands type for the request
     * @param deviceInfoRequestParameters the {@code DeviceInfoRequestParameters}
     *                                        for the primary device
     * @param nfViewSettings              the {@code NFViewSettings}
     * @param queryTime                   the starting query time
     * @param completionTime              the completion time
     * @param completionErrorMessage      a possible error message
     * @throws IllegalArgumentException if the {@code type} does not equal
     *                                  {@code NFCommands#DEVICE_VIEW_REFRESH}
     *                                  {@code NFCommands#DEVICE_VIEW_CACHED_REFRESH}
     *                                  {@code NFCommands#DEVICE_VIEW_INITIAL_REFRESH}
     *                                  or
     *                                  {@code NFCommands#DEVICE_VIEW_INITIAL_CACHED_REFRESH}
     * @throws IllegalArgumentException if the {@link com.melritix.lanet.commons.core.netflow.command.NFCommands#INITIAL_GRAB_DATA} command type is used
     * @throws NullPointerException     if {@code source},
     *                                  {@code deviceInfoRequestParameters},
     *                                  or {@code nfViewSettings} are null
     * @see NFCommands#DEVICE_VIEW_REFRESH
     * @see NFCommands#DEVICE_VIEW_CACHED_REFRESH
     * @see NFCommands#DEVICE_VIEW_INITIAL_REFRESH
     * @see NFCommands#DEVICE_VIEW_INITIAL_CACHED_REFRESH
     */
    public NFDeviceViewRefreshRequest(final Object source, final NFCommands type,
                                      final DeviceInfoRequestParameters deviceInfoRequestParameters, final NFViewSettings nfViewSettings,
                                      final long queryTime, final long completionTime, final String completionErrorMessage) {
        super(source, type);
        // This runs before the null checks, so an unsupported command is reported even when other
        // arguments are also null. type.name() throws NullPointerException for a null type.
        if (!supportedCommands.contains(type)) {
            throw new IllegalArgumentException(type.name() + " is not a supported command");
        }
        if (type.equals(NFCommands.INITIAL_GRAB_DATA)) {
            throw new IllegalArgumentException("This constructor does not support the initial grab command");
        }
        // Both are checked before assignment, so getSerial and getViewSettings never see a null
        // here.
        ValidationUtils.checkNull(deviceInfoRequestParameters);
        ValidationUtils.checkNull(nfViewSettings);
        this.deviceInfoRequestParameters = deviceInfoRequestParameters;
        this.nfViewSettings = nfViewSettings;
        // queryTime and completionTime are neither compared nor range checked, so any long value
        // is accepted for either.
        this.queryTime = queryTime;
        isCurrentTimeRequest = false;
        this.completionTime = completionTime;
        // A null message becomes an empty string, so getCompletionErrorMessage never returns null.
        // An empty string means no error was given.
        if (completionErrorMessage == null) {
            this.completionErrorMessage = "";
        } else {
            this.completionErrorMessage = completionErrorMessage;
        }
    }

    /**
     * Returns the {@code DeviceInfoRequestParameters} object to use when
     * requesting data.
     *
     * @return the {@code DeviceInfoRequestParameters} object to use when requesting
     * data
     */
    public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
        return deviceInfoRequestParameters;
    }

    /**
     * Returns the current {@code NFViewSettings} used to display the current
     * physical device.
     *
     * @return the current {@code NFViewSettings} used to display the current
     * physical device.
     */
    public NFViewSettings getViewSettings() {
        return nfViewSettings;
    }

    /**
     * Sets the time period that this update will be displaying
     *
     * @param time the query time
     */
    public void setQueryTime(final long time) {
        // Replaces the query time passed to the constructor, while completionTime keeps its
        // original value.
        queryTime = time;
    }

    /**
     * Gets the time period that this update is displaying
     *
     * @return the time period that this update is displaying
     */
    public long getQueryTime() {
        return queryTime;
    }

    /**
     * Gets a completion time corresponding to the last update in the requested window
     *
     * @return a completion time corresponding to the last update in the requested window
     */
    public long getCompletionTime() {
        return completionTime;
    }

    /**
     * Gets a completion message corresponding to the error encountered during the request
     *
     * @return a completion message corresponding to the error encountered during the request,
     * or an empty string if none
     */
    public String getCompletionErrorMessage() {
        return completionErrorMessage;
    }

    /**
     * Returns true if the requested time window ends at current time. Otherwise false.
     *
     * @return true if the requested time window ends at current time. Otherwise false.
     */
    public boolean isCurrentTimeRequest() {
        return isCurrentTimeRequest;
    }

    /**
     * Returns the serial of the device that this request was made against.
     *
     * @return the serial of the device that this request was made against.
     */
    public DeviceSerial getSerial() {
        // The serial comes from the parameters checked non-null in the constructor, and no serial
        // is stored separately.
        return deviceInfoRequestParameters.getDeviceSerial();
    }


    @Override
    public boolean hasSelectedInterfaceMap() {
        // Delegates to this request's own setter, so a map set on another request is never
        // reported here.
        return interfaceSetter.hasSelectedInterfaceMap();
    }


    @Override
    public void setSelectedInterfaceMap(InterfaceInfoMap selectedInterfaceMap) {
        interfaceSetter.setSelectedInterfaceMap(selectedInterfaceMap);
    }


    @Override
    public InterfaceInfoMap getSelectedInterfaceMap() {
        return interfaceSetter.getSelectedInterfaceMap();
    }

}
