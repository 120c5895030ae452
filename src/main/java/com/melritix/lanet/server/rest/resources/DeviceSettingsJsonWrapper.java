/*
 * Holds a device's polling settings (interval, per-feature poll flags and the virtual-device flag)
 * as a plain getter/setter object. One constructor copies each value from a DeviceSettings; the
 * no-argument constructor together with the setters lets a serializer fill it field by field.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.domain.device.DeviceSettings;

public class DeviceSettingsJsonWrapper {
    private long pollInterval;
    private boolean enablePoll;
    private boolean enableQosPoll;
    private boolean enableNetflowPoll;
    private boolean enableIpslaPoll;
    private boolean enableLanPoll;
    private boolean enableRoutingPoll;

    /**
     * Following the bean convention, the accessors isVirtualDevice and setVirtualDevice expose
     * this field as a property named "virtualDevice".
     */
    private boolean isVirtualDevice;

    /**
     * Leaves the interval at 0 and every flag false until setters are called.
     */
    public DeviceSettingsJsonWrapper() {
    }

    /**
     * Copies the current values once, so later changes to the DeviceSettings are not reflected
     * here. The routing flag comes from isEnabledRoutingPoll.
     */
    public DeviceSettingsJsonWrapper(DeviceSettings settings) {
        this.pollInterval = settings.getPollInterval();
        this.enablePoll = settings.isEnablePoll();
        this.enableQosPoll = settings.isEnableQosPoll();
        this.enableNetflowPoll = settings.isEnableNetflowPoll();
        this.enableIpslaPoll = settings.isEnableIpslaPoll();
        this.enableLanPoll = settings.isEnableLanPoll();
        this.isVirtualDevice = settings.isVirtualDevice();
        this.enableRoutingPoll = settings.isEnabledRoutingPoll();
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    public boolean isEnablePoll() {
        return enablePoll;
    }

    public void setEnablePoll(boolean enablePoll) {
        this.enablePoll = enablePoll;
    }

    public boolean isEnableQosPoll() {
        return enableQosPoll;
    }

    public void setEnableQosPoll(boolean enableQosPoll) {
        this.enableQosPoll = enableQosPoll;
    }

    public boolean isEnableNetflowPoll() {
        return enableNetflowPoll;
    }

    public void setEnableNetflowPoll(boolean enableNetflowPoll) {
        this.enableNetflowPoll = enableNetflowPoll;
    }

    public boolean isEnableIpslaPoll() {
        return enableIpslaPoll;
    }

    public void setEnableIpslaPoll(boolean enableIpslaPoll) {
        this.enableIpslaPoll = enableIpslaPoll;
    }

    public boolean isEnableLanPoll() {
        return enableLanPoll;
    }

    public void setEnableLanPoll(boolean enableLanPoll) {
        this.enableLanPoll = enableLanPoll;
    }

    public boolean isVirtualDevice() {
        return isVirtualDevice;
    }

    public void setVirtualDevice(boolean virtualDevice) {
        isVirtualDevice = virtualDevice;
    }

    public boolean isEnableRoutingPoll() {
        return enableRoutingPoll;
    }

    public void setEnableRoutingPoll(boolean enableRoutingPoll) {
        this.enableRoutingPoll = enableRoutingPoll;
    }
}
