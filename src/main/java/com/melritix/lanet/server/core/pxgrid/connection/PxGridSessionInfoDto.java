/*
 * Holds one pxGrid session's data as a mutable, serializable value object. The full constructor
 * validates the identifying fields and supplies a default endpoint profile. The no-argument
 * constructor and the setters perform no checks, and neither applies the default. Equality and
 * hashing cover all eleven fields, so two instances match only when every field matches, including
 * the null fields.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Instances are mutable and hash on every field. Changing any field after using an instance as a
 * HashMap key or HashSet element alters its hash code, so later lookups can miss it.
 */
public class PxGridSessionInfoDto implements Serializable {

    private UUID id;
    private String auditSessionId;
    private Instant lastUpdatedTime;
    private Instant startTime;
    private Instant endTime;

    private String ipAddress;
    private String userName;
    private String macAddress;
    private String state;
    private String adUserResolvedDNs;
    private String endpointProfile;


    /**
     * Leaves every field null. It skips the checks and the endpoint-profile default that the full
     * constructor applies.
     */
    public PxGridSessionInfoDto() {
    }

    /**
     * Runs ValidationUtils null checks on id and lastUpdatedTime and empty-string checks on
     * ipAddress, userName, macAddress and state. auditSessionId, startTime, endTime,
     * adUserResolvedDNs and endpointProfile are stored without checks.
     */
    public PxGridSessionInfoDto(UUID id, String auditSessionId, Instant lastUpdatedTime, Instant startTime, Instant endTime,
                                String ipAddress, String userName, String macAddress, String state, String adUserResolvedDNs, String endpointProfile) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(lastUpdatedTime);
        ValidationUtils.checkEmptyString(ipAddress);
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(macAddress);
        ValidationUtils.checkEmptyString(state);

        this.id = id;
        this.auditSessionId = auditSessionId;
        this.lastUpdatedTime = lastUpdatedTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.ipAddress = ipAddress;
        this.state = state;
        this.userName = userName;
        this.macAddress = macAddress;
        this.adUserResolvedDNs = adUserResolvedDNs;
        // A null profile becomes "Unknown". An empty string is kept as given.
        this.endpointProfile = (endpointProfile == null) ? "Unknown" : endpointProfile;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getAuditSessionId() {
        return auditSessionId;
    }

    public void setAuditSessionId(String auditSessionId) {
        this.auditSessionId = auditSessionId;
    }

    public Instant getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Instant lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAdUserResolvedDNs() { return adUserResolvedDNs; }

    public void setAdUserResolvedDNs(String adUserResolvedDNs) {
        this.adUserResolvedDNs = adUserResolvedDNs;
    }

    public String getEndpointProfile() {
        return endpointProfile;
    }

    /**
     * Stores null as given. The "Unknown" default applies only in the full constructor.
     */
    public void setEndpointProfile(String endpointProfile) {
        this.endpointProfile = endpointProfile;
    }

    @Override
    public String toString() {
        return "PxGridSessionInfoDto{" +
                "id = " + id +
                "auditSessionId = " + auditSessionId +
                ", lastUpdatedTime=" + lastUpdatedTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", ipAddress=" + ipAddress +
                ", userName=" + userName +
                ", macAddress=" + macAddress +
                ", state=" + state +
                ", adUserResolvedDNs=" + adUserResolvedDNs +
                ", endpointProfile=" + endpointProfile + '}';
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals() compares, which keeps the equals/hashCode contract.
        // Objects.hash accepts null values.
        return Objects.hash(id, auditSessionId, lastUpdatedTime, startTime, endTime, ipAddress, userName, macAddress, state, adUserResolvedDNs, endpointProfile);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an instance of a subclass never equals an instance of this
        // class, which keeps equals() symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }

        PxGridSessionInfoDto other = (PxGridSessionInfoDto) obj;

        // Objects.equals treats two nulls as equal. For example, two sessions that differ only in
        // endTime, where one is null and the other set, are unequal.
        return Objects.equals(this.id, other.id) &&
                Objects.equals(this.auditSessionId, other.auditSessionId) &&
                Objects.equals(this.lastUpdatedTime, other.lastUpdatedTime) &&
                Objects.equals(this.startTime, other.startTime) &&
                Objects.equals(this.endTime, other.endTime) &&
                Objects.equals(this.ipAddress, other.ipAddress) &&
                Objects.equals(this.userName, other.userName) &&
                Objects.equals(this.macAddress, other.macAddress) &&
                Objects.equals(this.state, other.state) &&
                Objects.equals(this.adUserResolvedDNs, other.adUserResolvedDNs) &&
                Objects.equals(this.endpointProfile, other.endpointProfile);
    }

}
