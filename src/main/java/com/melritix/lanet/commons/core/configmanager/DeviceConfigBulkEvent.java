package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * The same change made to several devices at once, e.g. devices added or removed together. It
 * holds one {@link DeviceConfigEvent} per device, in the order the devices were added to the
 * builder; a device added twice keeps only its later entry. The per-device accessors return null
 * for a device the event does not hold.
 */
@Immutable
public class DeviceConfigBulkEvent extends EventObject {

    /**
     * Same kinds as {@link DeviceConfigEvent.Type}.
     */
    public enum Type {
        DEVICE_ADDED,
        DEVICE_REMOVED,
        DEVICE_INFO_CHANGED,
        DEVICE_SETTINGS_CHANGED,
        EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED,
        EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED
    }

    private final Type type;
    private final SessionInfo sessionInfo;
    private final String activityDescription;
    private final Map<DeviceSerial, DeviceConfigEvent> events;

    private DeviceConfigBulkEvent(Builder builder) {
        super(builder.source);
        this.type = builder.type;
        this.sessionInfo = builder.sessionInfo;
        this.activityDescription = builder.activityDescription;
        this.events = Collections.unmodifiableMap(new LinkedHashMap<>(builder.events));
    }

    public Type getType() {
        return type;
    }

    /**
     * Null for changes the system made on its own.
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * A description of the user activity that made the change, or null.
     */
    public String getActivityDescription() {
        return activityDescription;
    }

    public Set<DeviceSerial> getSerials() {
        return events.keySet();
    }

    /**
     * The change as one single-device event per device, each with this event's source, type and
     * session info.
     */
    public ImmutableList<DeviceConfigEvent> getSingleDeviceConfigEvents() {
        return CollectionUtils.toImmutableList(events.values());
    }

    public DeviceInfo getDeviceInfo(DeviceSerial serial) {
        final DeviceConfigEvent event = events.get(serial);
        return (event != null) ? event.getDeviceInfo() : null;
    }

    public DeviceSettings getDeviceSettings(DeviceSerial serial) {
        final DeviceConfigEvent event = events.get(serial);
        return (event != null) ? event.getDeviceSettings() : null;
    }

    public DeviceSettings getOldDeviceSettings(DeviceSerial serial) {
        final DeviceConfigEvent event = events.get(serial);
        return (event != null) ? event.getOldDeviceSettings() : null;
    }

    public NodeId getNodeId(DeviceSerial serial) {
        final DeviceConfigEvent event = events.get(serial);
        return (event != null) ? event.getNodeId() : null;
    }

    public Map<DeviceSerial, DeviceInfo> getDeviceInfoMap() {
        return toMap(DeviceConfigEvent::getDeviceInfo);
    }

    public Map<DeviceSerial, DeviceSettings> getDeviceSettingsMap() {
        return toMap(DeviceConfigEvent::getDeviceSettings);
    }

    /**
     * For each device, its settings before (first) and after (second) the change.
     */
    public Map<DeviceSerial, Pair<DeviceSettings, DeviceSettings>> getDeviceSettingsComparisonMap() {
        return toMap(event -> new ImmutablePair<>(event.getOldDeviceSettings(), event.getDeviceSettings()));
    }

    public Map<DeviceSerial, CliConnectionInfo> getCliConnectionInfoMap() {
        return toMap(DeviceConfigEvent::getCliConnectionInfo);
    }

    public Map<DeviceSerial, SnmpConnectionSettingsSpec> getSnmpConnectionSettingsSpecMap() {
        return toMap(DeviceConfigEvent::getSnmpConnectionSettingsSpec);
    }

    /**
     * Values may be null (e.g. no CLI settings for a removed device), so the map is a plain
     * unmodifiable map.
     */
    private <T> Map<DeviceSerial, T> toMap(Function<DeviceConfigEvent, T> valueExtractor) {
        final Map<DeviceSerial, T> map = new LinkedHashMap<>();
        for (Map.Entry<DeviceSerial, DeviceConfigEvent> entry : events.entrySet()) {
            map.put(entry.getKey(), valueExtractor.apply(entry.getValue()));
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", serials=" + new ArrayList<>(events.keySet()) + "]";
    }

    /**
     * Collects the devices of one bulk event.
     */
    public static class Builder {
        private final Object source;
        private final Type type;
        private final SessionInfo sessionInfo;
        private final String activityDescription;
        private final Map<DeviceSerial, DeviceConfigEvent> events = new LinkedHashMap<>();

        /**
         * The session info and the activity description may be null.
         */
        public Builder(Object source, Type type, SessionInfo sessionInfo, String activityDescription) {
            ValidationUtils.checkNull(source);
            ValidationUtils.checkNull(type);
            this.source = source;
            this.type = type;
            this.sessionInfo = sessionInfo;
            this.activityDescription = activityDescription;
        }

        public Builder addEntry(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings oldDeviceSettings, DeviceSettings deviceSettings,
                                CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
            final DeviceConfigEvent event = new DeviceConfigEvent(source, DeviceConfigEvent.Type.valueOf(type.name()), nodeId, deviceInfo,
                    oldDeviceSettings, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec, sessionInfo);
            events.remove(event.getSerial());
            events.put(event.getSerial(), event);
            return this;
        }

        public boolean hasEvents() {
            return !events.isEmpty();
        }

        public DeviceConfigBulkEvent build() {
            return new DeviceConfigBulkEvent(this);
        }
    }
}
