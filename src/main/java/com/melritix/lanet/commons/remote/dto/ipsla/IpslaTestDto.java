/*
 * Abstract, serializable base for IP SLA test results. A test is identified by device serial, id
 * and type, and also carries descriptive text, status flags, an error code and outcome counters.
 * Two derived values are built lazily and kept in transient fields: an IpslaTestId made from
 * serial, id and type, and a parsed IPv4 form of destinationOrUrl. Neither is serialized, copied,
 * compared or hashed; both are rebuilt on first access after deserialization or copying. getColor
 * maps the error code to a color, and subclasses refine it.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * Subclasses pass a fixed test type to the three-argument constructor and extend equals, hashCode,
 * toString and getColor by calling the base versions.
 */
public abstract class IpslaTestDto implements Serializable {

    private DeviceSerial deviceSerial;
    private String id;
    /**
     * groupId defaults through this initializer, while the other text fields get their "" defaults
     * in the constructor.
     */
    private String groupId = "";
    private IpSla.Type testType;
    private String tag;
    /**
     * This field is boxed, but the shown code only assigns it from boolean values. It is therefore
     * never null, and the unboxing in isScheduled() cannot fail.
     */
    private Boolean isScheduled = false;
    private String deviceName;
    private String destinationOrUrl;
    /**
     * Null means the destination has not been parsed yet. Wrapping the parse result lets the
     * holder, not the parsed value, mark that parsing has already run.
     */
    private transient ImmutableSingleton<Ipv4Address> destinationOrUrlAsIpv4Address;
    private String sourceOrUrl;
    private IpslaErrorCode error;
    private Boolean opertationalStatus;
    private Float attempts;
    private boolean isActive = false;
    /**
     * This caches getIpslaTestId(). It is transient, so it comes back null after deserialization
     * and is rebuilt on demand.
     */
    private transient IpslaTestId ipslaTestId;

    /**
     * These outcome counters are nullable and feed only toString, equals and hashCode.
     */
    private Float busies;
    private Float drops;
    private Float noConnections;
    private Float disconnects;
    private Float sequenceErrors;
    private Float timeOuts;
    private Float verifyErrors;
    private Float successes;

    /**
     * The text fields start as "" so a fresh object prints and compares with empty strings instead
     * of null. error stays null, so getColor reports RED until an error code is set.
     */
    public IpslaTestDto(DeviceSerial deviceSerial, String ipslaId, IpSla.Type ipslaType) {
        this.id = ipslaId;
        this.testType = ipslaType;
        this.deviceSerial = deviceSerial;

        // Default values
        this.tag = "";
        this.deviceName = "";
        this.destinationOrUrl = "";
        this.sourceOrUrl = "";
    }

    /**
     * This first calls the primary constructor for identity and defaults, then overwrites every
     * persisted field. The transient caches are left null, so the copy parses and builds them
     * again on first use.
     */
    public IpslaTestDto(IpslaTestDto testDto) {
        this(testDto.getDeviceSerial(), testDto.getId(), testDto.getTestType());

        this.groupId = testDto.getGroupId();
        this.tag = testDto.getTag();
        this.isScheduled = testDto.isScheduled();
        this.deviceName = testDto.getDeviceName();
        this.destinationOrUrl = testDto.getDestinationOrUrl();
        this.sourceOrUrl = testDto.getSourceOrUrl();
        this.error = testDto.getError();
        this.opertationalStatus = testDto.getOpertationalStatus();
        this.attempts = testDto.getAttempts();
        this.isActive = testDto.isActive();

        this.busies = testDto.getBusies();
        this.drops = testDto.getDrops();
        this.noConnections = testDto.getNoConnections();
        this.disconnects = testDto.getDisconnects();
        this.sequenceErrors = testDto.getSequenceErrors();
        this.timeOuts = testDto.getTimeOuts();
        this.verifyErrors = testDto.getVerifyErrors();
        this.successes = testDto.getSuccesses();
    }

    /**
     * The id is built from serial, id and type as they are at the first call, and the same
     * instance is returned afterwards.
     */
    public IpslaTestId getIpslaTestId() {
        if (this.ipslaTestId == null) {
            this.ipslaTestId = new IpslaTestId(this.deviceSerial, this.id, this.testType);
        }
        return this.ipslaTestId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public IpSla.Type getTestType() {
        return testType;
    }

    public void setTestType(IpSla.Type testType) {
        this.testType = testType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public void setIsScheduled(boolean isScheduled) {
        this.isScheduled = isScheduled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDestinationOrUrl() {
        return destinationOrUrl;
    }

    /**
     * Parsing happens at most once per destination value. setDestinationOrUrl clears the holder,
     * which forces a fresh parse on the next call.
     */
    public Ipv4Address getDestinationOrUrlAsIpv4Address() {
        if (destinationOrUrlAsIpv4Address == null) {
            destinationOrUrlAsIpv4Address = new ImmutableSingleton<>(Ipv4Address.tryParse(destinationOrUrl));
        }
        return destinationOrUrlAsIpv4Address.get();
    }

    public void setDestinationOrUrl(String destinationOrUrl) {
        this.destinationOrUrl = destinationOrUrl;
        // Without this reset, the getter would keep returning the address parsed from the previous
        // destination.
        destinationOrUrlAsIpv4Address = null;
    }

    public IpslaErrorCode getError() {
        return error;
    }

    public void setError(IpslaErrorCode error) {
        this.error = error;
    }

    public Float getBusies() {
        return busies;
    }

    public void setBusies(Float busies) {
        this.busies = busies;
    }

    public Float getDrops() {
        return drops;
    }

    public void setDrops(Float drops) {
        this.drops = drops;
    }

    public Float getNoConnections() {
        return noConnections;
    }

    public void setNoConnections(Float noConnections) {
        this.noConnections = noConnections;
    }

    public Float getDisconnects() {
        return disconnects;
    }

    public void setDisconnects(Float disconnects) {
        this.disconnects = disconnects;
    }

    public Float getSequenceErrors() {
        return sequenceErrors;
    }

    public void setSequenceErrors(Float sequenceErrors) {
        this.sequenceErrors = sequenceErrors;
    }

    public Float getTimeOuts() {
        return timeOuts;
    }

    public void setTimeOuts(Float timeOuts) {
        this.timeOuts = timeOuts;
    }

    public Float getVerifyErrors() {
        return verifyErrors;
    }

    public void setVerifyErrors(Float verifyErrors) {
        this.verifyErrors = verifyErrors;
    }

    public Float getSuccesses() {
        return successes;
    }

    public void setSuccesses(Float successes) {
        this.successes = successes;
    }

    public Boolean getOpertationalStatus() {
        return opertationalStatus;
    }

    public void setOpertationalStatus(Boolean opertationalStatus) {
        this.opertationalStatus = opertationalStatus;
    }

    public Float getAttempts() {
        return attempts;
    }

    public void setAttempts(Float attempts) {
        this.attempts = attempts;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(DeviceSerial deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSourceOrUrl() {
        return sourceOrUrl;
    }

    public void setSourceOrUrl(String sourceOrUrl) {
        this.sourceOrUrl = sourceOrUrl;
    }

    /**
     * Ok gives GREEN, Other gives GRAY, and any other value gives RED, including a null error. For
     * example, a fresh DTO with no error set shows RED.
     */
    public Color getColor() {
        Color color = Color.GREEN;
        if (this.error == IpslaErrorCode.Other) {
            color = Color.GRAY;
        } else if (this.error != IpslaErrorCode.Ok) {
            color = Color.RED;
        }
        return color;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * The output has no class name or opening bracket, because subclasses wrap it. It requires a
     * non-null deviceSerial, or getSerialString() throws.
     */
    @Override
    public String toString() {
        return "deviceSerial=" + getDeviceSerial().getSerialString()
                + ", deviceName=" + getDeviceName()
                + ", id=" + getId()
                + ", groupId=" + getGroupId()
                + ", testType=" + getTestType()
                + ", tag=" + getTag()
                + ", isScheduled=" + isScheduled()
                + ", destinationOrUrl=" + getDestinationOrUrl()
                + ", sourceOrUrl=" + getSourceOrUrl()
                + ", error=" + getError()
                + ", operationalStatus=" + getOpertationalStatus()
                + ", attempts=" + getAttempts()
                + ", isActive=" + isActive()
                + ", busies=" + getBusies()
                + ", drops=" + getDrops()
                + ", noConnections=" + getNoConnections()
                + ", disconnects=" + getDisconnects()
                + ", sequenceErrors=" + getSequenceErrors()
                + ", timeOuts=" + getTimeOuts()
                + ", verifyErrors=" + getVerifyErrors()
                + ", successes=" + getSuccesses()
                + "]";
    }

    /**
     * The exact-class check keeps different subclasses unequal. The transient caches are excluded,
     * so equality depends only on the stored values. The boolean getters are autoboxed before
     * Objects.equals compares them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final IpslaTestDto other = (IpslaTestDto) obj;
        return Objects.equals(getDeviceSerial(), other.getDeviceSerial())
                && Objects.equals(getDeviceName(), other.getDeviceName())
                && Objects.equals(getId(), other.getId())
                && Objects.equals(getGroupId(), other.getGroupId())
                && Objects.equals(getTestType(), other.getTestType())
                && Objects.equals(getTag(), other.getTag())
                && Objects.equals(isScheduled(), other.isScheduled())
                && Objects.equals(getDestinationOrUrl(), other.getDestinationOrUrl())
                && Objects.equals(getSourceOrUrl(), other.getSourceOrUrl())
                && Objects.equals(getError(), other.getError())
                && Objects.equals(getOpertationalStatus(), other.getOpertationalStatus())
                && Objects.equals(getAttempts(), other.getAttempts())
                && Objects.equals(isActive(), other.isActive())
                && Objects.equals(getBusies(), other.getBusies())
                && Objects.equals(getDrops(), other.getDrops())
                && Objects.equals(getNoConnections(), other.getNoConnections())
                && Objects.equals(getDisconnects(), other.getDisconnects())
                && Objects.equals(getSequenceErrors(), other.getSequenceErrors())
                && Objects.equals(getTimeOuts(), other.getTimeOuts())
                && Objects.equals(getVerifyErrors(), other.getVerifyErrors())
                && Objects.equals(getSuccesses(), other.getSuccesses());
    }

    /**
     * It uses the same field set as equals, so equal objects get equal hashes. isActive
     * contributes 1 or 0, null fields contribute 0, and int overflow wraps.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.deviceSerial);
        hash = 53 * hash + Objects.hashCode(this.id);
        hash = 53 * hash + Objects.hashCode(this.groupId);
        hash = 53 * hash + Objects.hashCode(this.testType);
        hash = 53 * hash + Objects.hashCode(this.tag);
        hash = 53 * hash + Objects.hashCode(this.isScheduled);
        hash = 53 * hash + Objects.hashCode(this.deviceName);
        hash = 53 * hash + Objects.hashCode(this.destinationOrUrl);
        hash = 53 * hash + Objects.hashCode(this.sourceOrUrl);
        hash = 53 * hash + Objects.hashCode(this.error);
        hash = 53 * hash + Objects.hashCode(this.opertationalStatus);
        hash = 53 * hash + Objects.hashCode(this.attempts);
        hash = 53 * hash + (this.isActive ? 1 : 0);
        hash = 53 * hash + Objects.hashCode(this.busies);
        hash = 53 * hash + Objects.hashCode(this.drops);
        hash = 53 * hash + Objects.hashCode(this.noConnections);
        hash = 53 * hash + Objects.hashCode(this.disconnects);
        hash = 53 * hash + Objects.hashCode(this.sequenceErrors);
        hash = 53 * hash + Objects.hashCode(this.timeOuts);
        hash = 53 * hash + Objects.hashCode(this.verifyErrors);
        hash = 53 * hash + Objects.hashCode(this.successes);
        return hash;
    }
}
