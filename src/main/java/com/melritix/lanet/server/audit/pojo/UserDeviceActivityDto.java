/*
 * Flat, read-only view of one device activity. It joins session and user context (session id, user
 * name, connection id, session type, role) with device details (source, serial, name, address,
 * node) and a description, keyed by a uuid string. Nothing is validated, so any of the thirteen
 * values may be null. equals, hashCode and toString each cover all thirteen fields, so a new field
 * must be added to all three and to the constructor.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.node.NodeId;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class UserDeviceActivityDto {

    /**
     * Unlike the uuid in SystemConfigurationActivityDto, this one is not checked for null.
     */
    private final String uuid;
    /**
     * This is the moment of the activity as supplied by the caller; the class does not set or
     * adjust it.
     */
    private final Instant activityTime;
    private final SessionId sessionId;
    private final String userName;
    private final String connectionId;
    /**
     * Uses the session type nested in SessionInfo, so this view depends on that class.
     */
    private final SessionInfo.SessionType sessionType;
    private final Role role;
    /**
     * Stored as the enum constant. The label form is only used where
     * DeviceActivitySource.getEnumFromString converts text back.
     */
    private final DeviceActivitySource deviceActivitySource;
    private final String deviceSerial;
    private final String deviceName;
    private final String deviceAddress;
    /**
     * The node is held as a NodeId object; its text form comes from NodeIdCodec only when the
     * value is written to BSON.
     */
    private final NodeId nodeId;
    private final String activityDescription;

    /**
     * Arguments are positional, and several neighbours are Strings (userName and connectionId;
     * deviceSerial, deviceName, deviceAddress and activityDescription). Callers must keep this
     * exact order, because the compiler cannot detect two Strings passed in swapped places.
     */
    public UserDeviceActivityDto(String uuid,
                                 Instant activityTime,
                                 SessionId sessionId,
                                 String userName,
                                 String connectionId,
                                 SessionInfo.SessionType sessionType,
                                 Role role,
                                 DeviceActivitySource deviceActivitySource,
                                 String deviceSerial,
                                 String deviceName,
                                 String deviceAddress,
                                 NodeId nodeId,
                                 String activityDescription) {
        // Every value is copied into its field as given, with no check or conversion.
        this.uuid = uuid;
        this.activityTime = activityTime;
        this.sessionId = sessionId;
        this.userName = userName;
        this.connectionId = connectionId;
        this.sessionType = sessionType;
        this.role = role;
        this.deviceActivitySource = deviceActivitySource;
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.nodeId = nodeId;
        this.activityDescription = activityDescription;
    }

    public String getUuid() {
        return uuid;
    }

    public Instant getActivityTime() {
        return activityTime;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public SessionInfo.SessionType getSessionType() {
        return sessionType;
    }

    public Role getRole() {
        return role;
    }

    public DeviceActivitySource getDeviceActivitySource() {
        return deviceActivitySource;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass equality behaves the same as instanceof here because the class is final and has
        // no subclasses.
        if (o == null || getClass() != o.getClass()) return false;
        UserDeviceActivityDto that = (UserDeviceActivityDto) o;
        // Objects.equals treats two nulls as equal, so two instances with the same missing fields
        // compare equal. The same thirteen fields feed hashCode, keeping the equals and hashCode
        // contract.
        return Objects.equals(uuid, that.uuid) &&
                Objects.equals(activityTime, that.activityTime) &&
                Objects.equals(sessionId, that.sessionId) &&
                Objects.equals(userName, that.userName) &&
                Objects.equals(connectionId, that.connectionId) &&
                Objects.equals(sessionType, that.sessionType) &&
                Objects.equals(role, that.role) &&
                Objects.equals(deviceActivitySource, that.deviceActivitySource) &&
                Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(deviceName, that.deviceName) &&
                Objects.equals(deviceAddress, that.deviceAddress) &&
                Objects.equals(nodeId, that.nodeId) &&
                Objects.equals(activityDescription, that.activityDescription);
    }

    @Override
    public int hashCode() {
        // Objects.hash starts at 1 and computes 31 * h + fieldHash for each field in this order,
        // with null contributing 0. Reordering the fields therefore changes the hash values but
        // not equality.
        return Objects.hash(uuid, activityTime, sessionId, userName, connectionId, sessionType, role, deviceActivitySource, deviceSerial, deviceName, deviceAddress, nodeId, activityDescription);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the others are printed bare. A null
        // string field therefore shows as 'null' in quotes, while a null object field shows as
        // null.
        return "UserDeviceActivityDto{" +
                "uuid='" + uuid + '\'' +
                ", activityTime=" + activityTime +
                ", sessionId=" + sessionId +
                ", userName='" + userName + '\'' +
                ", connectionId='" + connectionId + '\'' +
                ", sessionType=" + sessionType +
                ", role=" + role +
                ", deviceActivitySource=" + deviceActivitySource +
                ", deviceSerial='" + deviceSerial + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceAddress='" + deviceAddress + '\'' +
                ", nodeId=" + nodeId +
                ", activityDescription='" + activityDescription + '\'' +
                '}';
    }
}
