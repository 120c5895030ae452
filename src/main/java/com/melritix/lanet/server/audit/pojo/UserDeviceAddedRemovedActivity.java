/*
 * Records a device added or removed event: where it came from, which kind it was, the device's
 * serial, name, address and node, and a description. The BSON POJO codec builds it through the
 * annotated constructor. The discriminator lets it be stored inside UserActivity's generic
 * activity field and restored as this class. Serializable satisfies UserActivity's bound on its
 * type parameter.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.Objects;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * The discriminator is needed because UserActivity writes its activity field with the concrete
 * class name, and decoding relies on that name to pick this class.
 */
@BsonDiscriminator
public class UserDeviceAddedRemovedActivity implements Serializable {
    /**
     * The fields are not final, but only the constructor assigns them and no setters exist, so an
     * instance keeps its values once built.
     */
    private DeviceActivitySource deviceActivitySource;
    private DeviceActivityType deviceActivityType;
    private String deviceSerial;
    private String deviceName;
    private String deviceAddress;
    /**
     * NodeIdCodec stores the node as UUID text.
     */
    private NodeId nodeId;
    private String activityDescription;

    @BsonCreator
    public UserDeviceAddedRemovedActivity(@BsonProperty("deviceActivitySource") DeviceActivitySource deviceActivitySource,
                                          @BsonProperty("deviceActivityType") DeviceActivityType deviceActivityType,
                                          @BsonProperty("deviceSerial") String deviceSerial,
                                          @BsonProperty("deviceName") String deviceName,
                                          @BsonProperty("deviceAddress") String deviceAddress,
                                          @BsonProperty("nodeId") NodeId nodeId,
                                          @BsonProperty("activityDescription") String activityDescription) {
        // Values are stored exactly as passed, with no checks or conversion.
        this.deviceActivitySource = deviceActivitySource;
        this.deviceActivityType = deviceActivityType;
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.nodeId = nodeId;
        this.activityDescription = activityDescription;
    }

    public DeviceActivityType getDeviceActivityType() {
        return deviceActivityType;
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
        // This uses instanceof rather than a class match, and the class is not final. A subclass
        // instance with equal fields therefore counts as equal to an instance of this class.
        if (!(o instanceof UserDeviceAddedRemovedActivity)) return false;
        UserDeviceAddedRemovedActivity otherEntry = (UserDeviceAddedRemovedActivity) o;
        // The other side is read through its getters, which return the fields directly. All seven
        // fields take part, the same set that hashCode uses, and Objects.equals matches two nulls
        // as equal.
        return Objects.equals(deviceActivitySource, otherEntry.getDeviceActivitySource()) &&
                Objects.equals(deviceActivityType, otherEntry.getDeviceActivityType()) &&
                Objects.equals(deviceSerial, otherEntry.getDeviceSerial()) &&
                Objects.equals(deviceName, otherEntry.getDeviceName()) &&
                Objects.equals(deviceAddress, otherEntry.getDeviceAddress()) &&
                Objects.equals(nodeId, otherEntry.getNodeId()) &&
                Objects.equals(activityDescription, otherEntry.getActivityDescription());
    }

    @Override
    public int hashCode() {
        // The fields go in the same order as in equals. With all seven fields null, each step adds
        // 0, so the result is 31^7 kept in int range by overflow.
        return Objects.hash(deviceActivitySource, deviceActivityType, deviceSerial, deviceName, deviceAddress, nodeId, activityDescription);
    }

    @Override
    public String toString() {
        // String fields appear in single quotes and enum and NodeId values bare, so a missing
        // serial prints as deviceSerial='null'.
        return "UserDeviceAddedRemovedActivity{" +
                "deviceActivitySource=" + deviceActivitySource +
                ", deviceActivityType=" + deviceActivityType +
                ", deviceSerial='" + deviceSerial + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceAddress='" + deviceAddress + '\'' +
                ", nodeId=" + nodeId +
                ", activityDescription='" + activityDescription + '\'' +
                '}';
    }
}
