/*
 * Keeps a display snapshot of one monitored device for the dashboard tree table and turns that
 * snapshot into cell values and status icons. The snapshot comes from a RouterMonitorModel, first
 * in the constructor and later through updateDevice. Poll settings and the monitor-only default
 * are read from the services' config manager, and the node name from the node manager. getValueAt
 * maps column indices to cell values, and the icon getters choose images from the stored status,
 * health and drop flags. The nested ConfigStatus holds the monitor-only flag apart from the config
 * timestamps, so that a model refresh does not reset the flag.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.CompositeIcon;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceExpandableRow extends BaseExpandableRow {
    private static final Logger LOGGER = LogManager.getLogger();

    // data model attributes
    private String hostName;
    /**
     * Identity of the row: it is set once in the constructor and then used to accept or ignore
     * later updates and to look up settings and the node.
     */
    private DeviceSerial serial;
    private Ipv4Address ipAddress;

    private String description;

    /**
     * Status checked first by every icon getter; it takes precedence over the health and drop
     * flags below.
     */
    private QosNodeStatus trueStatus;

    private boolean isCPUHealthy;
    private boolean isMemHealthy;

    private ConfigStatus configStatus = new ConfigStatus();

    private ClientServices services;

    /**
     * Interface and VLAN drops share one icon column, and class drops have their own.
     */
    private boolean hasIfDrops;
    private boolean hasClassDrops;
    private boolean hasVlanDrops;

    /**
     * Cached after the first successful lookup and not refreshed afterwards.
     */
    private String nodeName;

    /**
     * The serial and the services must be assigned before updateDevice, because updateDevice
     * compares serials and resolves the node name through the services.
     */
    public DeviceExpandableRow(RouterMonitorModel device, ClientServices services) {
        super(device.getSystemName());
        this.serial = device.getSerial();
        this.services = services;
        updateDevice(device);
        // Reads the initial monitor-only flag from the device settings, because the monitor model
        // does not carry it.
        DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(serial);
        if (deviceSettings != null) {
            this.configStatus.updateDeviceMonitorOnly(deviceSettings.isMonitorOnly());
        } else {
            // With no settings the row defaults to monitor-only, so the icon gets the monitor-only
            // overlay until updateDeviceMonitorOnly says otherwise.
            this.configStatus.updateDeviceMonitorOnly(true);
            LOGGER.debug(() -> "DeviceSettings for " + device.getSystemName() + " (" + device.getSerial().getSerialString() + ") is null");
        }
    }

    /**
     * Copies every display field from the model, including the name passed to setName.
     */
    public void updateDevice(RouterMonitorModel device) {
        // A model for another serial is ignored entirely, so a row can never take on a different
        // device's data.
        if (serial.equals(device.getSerial())) {
            setName(device.getSystemName());
            hostName = device.getHostName();
            ipAddress = device.getAddress();
            description = device.getDescription();
            trueStatus = device.getTrueStatus();
            hasIfDrops = device.hasIfDrops();
            hasClassDrops = device.hasClassDrops();
            hasVlanDrops = device.hasVlanDrops();
            isCPUHealthy = device.isCPUHealthy();
            isMemHealthy = device.isMemoryHealthy();
            configStatus.updateDevice(device);
            // The lookup is retried on each update while it still returns null, and it stops once
            // a name is found.
            if (nodeName == null) {
                nodeName = getNodeName(device.getSerial());
            }
        }
    }

    /**
     * Resolves the node in two steps: serial to NodeId through the config manager, then NodeId to
     * NodeInfo through the node manager. It returns null if either step finds nothing, and only a
     * missing NodeInfo is logged.
     */
    private String getNodeName(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        NodeId nodeId = this.services.getSdfConfigManager().getNodeIdForDevice(deviceSerial);
        if(nodeId != null) {
            NodeInfo nodeInfo = this.services.getNodeManager().getNodeInfo(nodeId);
            if (nodeInfo != null) {
                return nodeInfo.getName();
            } else {
                LOGGER.debug(() -> "NodeInfo for " + deviceSerial.getSerialString() + " is null");
            }
        }
        return null;
    }

    public void updateDeviceMonitorOnly(boolean monitorOnly) {
        configStatus.updateDeviceMonitorOnly(monitorOnly);
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Column 0 returns the row itself so the name renderer can read its icon and name. Columns 4
     * to 6 give null, and columns 3, 7 and any unlisted index give an empty string.
     */
    @Override
    public Object getValueAt(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return this;
            case 1:
                Ipv4Address addr = getAddress();
                String ip = addr != null ? addr.format() : null;
                return ip;

            case 2:
                return getNodeName();

            case 4:
            case 5:
            case 6:
                return null;

            case 8:
                // A row with no site shows an empty cell rather than null.
                return getSite() == null ? "" : getSite().getName();

            case 9:
                return getStringRepresentationForIp(getSiteIpRanges());

            case 10:
                return getStringRepresentation(getStringTags());

            case 11:
                return getDescription();

            case 12:
                // Polling state is read live from the settings on each call. For example, if
                // polling is enabled with an interval of 90000 the cell shows "1 minute 30
                // seconds", and if polling is disabled it shows "Stopped".
                return isPollEnabled() ? formatTime(getPollInterval()) : "Stopped";

            case 13:
                return getCPUIcon();

            case 14:
                return getMemoryIcon();

            case 15:
                return getInterDropIcon();

            case 16:
                return getClassDropIcon();

            case 17:
                return getConfigStatus();
        }
        return "";
    }

    /**
     * Splits a millisecond count into days, hours, minutes, seconds and milliseconds, and lists
     * only the non-zero units, each pluralised when above 1. For example, 90061001 gives "1 day 1
     * hour 1 minute 1 second 1 millisecond", and 3600000 gives "1 hour".
     */
    private String formatTime(long time) {
        String s = "";

        // Zero or a negative time yields an empty string.
        if (time > 0) {
            final long millis = time % 1000;
            time /= 1000;

            final long seconds = time % 60;
            time /= 60;

            final long minutes = time % 60;
            time /= 60;

            final long hours = time % 24;
            time /= 24;

            final long days = time;

            StringBuffer buf = new StringBuffer();

            if (days > 0) {
                buf.append(days).append(" day");
                if (days > 1) {
                    buf.append("s");
                }
            }

            if (hours > 0) {
                // A space is added only when an earlier unit was written, so the text never starts
                // with a space.
                if (buf.length() > 0) {
                    buf.append(" ");
                }

                buf.append(hours).append(" hour");
                if (hours > 1) {
                    buf.append("s");
                }
            }

            if (minutes > 0) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }

                buf.append(minutes).append(" minute");
                if (minutes > 1) {
                    buf.append("s");
                }
            }

            if (seconds > 0) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }

                buf.append(seconds).append(" second");
                if (seconds > 1) {
                    buf.append("s");
                }
            }

            if (millis > 0) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }

                buf.append(millis).append(" millisecond");
                if (millis > 1) {
                    buf.append("s");
                }
            }

            s = buf.toString();
        }

        return s;
    }

    @Override
    public Ipv4Address getAddress() {
        return ipAddress;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    private String getNodeName() {
        return nodeName;
    }

    public boolean isMonitorOnly() {
        return configStatus.isMonitorOnly();
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Missing settings count as polling disabled.
     */
    public boolean isPollEnabled() {
        DeviceSettings deviceSettings = this.services.getSdfConfigManager().getDeviceSettings(this.serial);
        if (deviceSettings != null) {
            return deviceSettings.isEnablePoll();
        }
        else {
            return false;
        }
    }

    /**
     * Missing settings give 0. Column 12 only formats the interval when polling is enabled.
     */
    public long getPollInterval() {
        DeviceSettings deviceSettings = this.services.getSdfConfigManager().getDeviceSettings(this.serial);
        if (deviceSettings != null) {
            return deviceSettings.getPollInterval();
        }
        else {
            return 0L;
        }
    }

    public QosNodeStatus getStatus() {
        return trueStatus;
    }

    public long getConfigLastSaved() {
        return configStatus.getLastRunningConfigSaved();
    }

    public long getConfigLastChanged() {
        return configStatus.getRunningConfigChanged();
    }

    public long getConfigStartupChanged() {
        return configStatus.getStartupConfigChanged();
    }

    public ConfigStatus getConfigStatus() {
        return configStatus;
    }

    /**
     * Picks a base image from the status and, for a monitor-only device, draws a small overlay at
     * its lower right.
     */
    @Override
    public Icon getIcon() {

        ImageIcon baseIcon;

        // Switching on an enum throws NullPointerException when the value is null, so this needs a
        // status from an earlier updateDevice.
        switch (trueStatus) {
            case NORMAL:
                baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png");
                break;
            case DOWN:
                baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_down.png");
                break;
            case CONGESTED:
                baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_congested.png");
                break;
            case CRITICAL:
                baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_warning.png");
                break;
            case INACTIVE:
                baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_pollingDisabled.png");
                break;
            case LOADING:
                baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
                break;
            // Statuses not listed above use the normal device image.
            default:
                baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png");
                break;
        }

        if (isMonitorOnly()) {
            Icon overlay = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/monitor_only_sm.png");
            Icon composit = new CompositeIcon(baseIcon, overlay, CompositeIcon.Location.LOWER_RIGHT);
            return composit;
        }
        else {
            return baseIcon;
        }
    }

    /**
     * DOWN gives gray, INACTIVE blue and LOADING an hourglass, checked in that order. Only for
     * other statuses does the CPU health flag choose green or red.
     */
    public Icon getCPUIcon() {
        ImageIcon baseIcon;

        if (QosNodeStatus.DOWN == trueStatus) {
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
        } else if (QosNodeStatus.INACTIVE == trueStatus) {
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
        } else if (QosNodeStatus.LOADING == trueStatus) {
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
        } else {
            baseIcon = isCPUHealthy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
        }

        return baseIcon;
    }

    /**
     * Same precedence as the CPU icon, with the memory health flag deciding between green and red.
     */
    public Icon getMemoryIcon() {
        ImageIcon baseIcon;

        if (QosNodeStatus.DOWN == trueStatus) {
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
        } else if (QosNodeStatus.INACTIVE == trueStatus) {
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
        } else if (QosNodeStatus.LOADING == trueStatus) {
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
        } else {
            baseIcon = isMemHealthy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
        }

        return baseIcon;
    }

    /**
     * After the same gray, blue and hourglass cases, orange means interface or VLAN drops were
     * reported and green means neither was.
     */
    public Icon getInterDropIcon() {
        if (QosNodeStatus.DOWN == trueStatus) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
        } else if (QosNodeStatus.INACTIVE == trueStatus) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
        } else if (QosNodeStatus.LOADING == trueStatus) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
        } else if (hasIfDrops || hasVlanDrops) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
        } else {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
        }
    }

    /**
     * Same precedence as the interface drop icon, but only class drops turn it orange.
     */
    public Icon getClassDropIcon() {
        if (QosNodeStatus.DOWN == trueStatus) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
        } else if (QosNodeStatus.INACTIVE == trueStatus) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
        } else if (QosNodeStatus.LOADING == trueStatus) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
        } else if (hasClassDrops) {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
        } else {
            return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
        }
    }

    /**
     * The node name is not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getSimpleName());
        builder.append("[hostName=");
        builder.append(getHostName());
        builder.append(", serial=");
        builder.append(getSerial());
        builder.append(", ipAddress=");
        builder.append(getAddress());
        builder.append(", description=");
        builder.append(getDescription());
        builder.append(", trueStatus=");
        builder.append(this.trueStatus);
        builder.append(", isCPUHealthy=");
        builder.append(this.isCPUHealthy);
        builder.append(",isMemHealthy=");
        builder.append(this.isMemHealthy);

        builder.append(", configStatus=");
        builder.append(getConfigStatus());

        builder.append(", hasIfDrops=");
        builder.append(this.hasIfDrops);
        builder.append(", hasClassDrops=");
        builder.append(this.hasClassDrops);
        builder.append(", hasVlanDrops=");
        builder.append(this.hasVlanDrops);

        builder.append("]");

        return builder.toString();
    }

    /**
     * The monitor-only flag is changed only through updateDeviceMonitorOnly, and the three
     * timestamps only through updateDevice, so a model refresh leaves the flag unchanged.
     */
    public static class ConfigStatus {
        private boolean isMonitorOnly;
        private long runningConfigSaved;
        private long runningConfigChanged;
        private long startupConfigChanged;

        public boolean isMonitorOnly() {
            return isMonitorOnly;
        }

        public long getLastRunningConfigSaved() {
            return runningConfigSaved;
        }
        public long getRunningConfigChanged() {
            return runningConfigChanged;
        }
        public long getStartupConfigChanged() {
            return startupConfigChanged;
        }

        public void updateDeviceMonitorOnly(boolean monitorOnly) {
            this.isMonitorOnly = monitorOnly;
        }

        /**
         * Copies only the three config timestamps from the model.
         */
        public void updateDevice(RouterMonitorModel device) {
            this.runningConfigSaved = device.getConfigLastSaved();
            this.runningConfigChanged = device.getConfigLastChanged();
            this.startupConfigChanged = device.getConfigStartupChanged();
        }
    }
}
