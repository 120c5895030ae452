/*
 * Groups the boolean flags of a discovery run in one serializable object. DiscoveryModel owns one
 * instance, writes false to every flag at construction and sets the seeded flag in
 * setSeededDiscovery. Callers read and change the rest through its plain getters and setters.
 */
package com.melritix.lanet.commons.core.discovery.model;

import java.io.Serializable;

public class DiscoveryModelState implements Serializable {

    /**
     * Every flag defaults to false until a setter runs.
     */
    private boolean isCancelled;
    private boolean isFinished;
    private boolean isDeviceManagerOpen;
    /**
     * Set to true by DiscoveryModel.setSeededDiscovery and cleared only through setSeededSerach
     * here.
     */
    private boolean isSeededSerach;
    private boolean useDefaultCliConfigSettings;
    private boolean useDefaultCliMonitorSettings;
    private boolean useDefaultSnmpSettings;

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public boolean isDeviceManagerOpen() {
        return isDeviceManagerOpen;
    }

    public void setDeviceManagerOpen(boolean isDeviceManagerOpen) {
        this.isDeviceManagerOpen = isDeviceManagerOpen;
    }

    public boolean isSeededSerach() {
        return isSeededSerach;
    }

    public void setSeededSerach(boolean isSeededSerach) {
        this.isSeededSerach = isSeededSerach;
    }

    public boolean isUseDefaultCliConfigSettings() {
        return useDefaultCliConfigSettings;
    }

    public void setUseDefaultCliConfigSettings(boolean useDefaultCliConfigSettings) {
        this.useDefaultCliConfigSettings = useDefaultCliConfigSettings;
    }

    public boolean isUseDefaultCliMonitorSettings() {
        return useDefaultCliMonitorSettings;
    }

    public void setUseDefaultCliMonitorSettings(boolean useDefaultCliMonitorSettings) {
        this.useDefaultCliMonitorSettings = useDefaultCliMonitorSettings;
    }

    public boolean isUseDefaultSnmpSettings() {
        return useDefaultSnmpSettings;
    }

    public void setUseDefaultSnmpSettings(boolean useDefaultSnmpSettings) {
        this.useDefaultSnmpSettings = useDefaultSnmpSettings;
    }
}
