package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * Contains the fields and common methods that are used by Netflow playback actions
 */
public class NFPlaybackBaseAction<E> {

    /**
     * The UI component that this action handles
     */
    private E component;

    /**
     * The serial of the device that is being handled by the action
     */
    private final DeviceSerial deviceSerial;

    /**
     * The system name of the device that is being handled by the action
     */
    private final String deviceName;

    /**
     * Playback controls act on the data by calling this player.
     */
    private final NFPlayer player;

    public NFPlaybackBaseAction(E component, NFPlayer player, DeviceSerial deviceSerial) {
        // A device name is not required here; an empty string is stored instead.
        this(component, player, deviceSerial, "");
    }

    public NFPlaybackBaseAction(E component, NFPlayer player, DeviceSerial deviceSerial, String deviceName) {
        // No argument is checked, so null values are stored as given.
        this.component = component;
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.player = player;
    }

    public E getComponent() {
        return component;
    }

    public NFPlayer getPlayer() {
        return player;
    }

    /**
     * Gets the system name of the device against which the player is playing back netflow data.
     *
     * @return the device system name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets the serial of the device against which the player is playing back netflow data.
     *
     * @return the device serial
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }
}
