/*
 * Holds the series for a video IP SLA chart: four lists of dataset entries for attempts, latency,
 * jitter and packet loss, plus a list of data points for errors. Every list starts empty, so a
 * getter returns a non-null list unless a setter was given null. Setters store the caller's list
 * itself, and getters hand back the live list, so callers can fill the chart by adding to what a
 * getter returns. equals reads through the getters and hashCode reads the fields, but both cover
 * the same five lists.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IpslaVideoChartDto implements Serializable {

    private List<IpslaDatasetDto> attempts = new ArrayList<>();
    private List<IpslaDatasetDto> latency = new ArrayList<>();
    private List<IpslaDatasetDto> jitter = new ArrayList<>();
    private List<IpslaDatasetDto> packetLoss = new ArrayList<>();
    private List<DataPointDto> error = new ArrayList<>();

    public IpslaVideoChartDto() {
    }

    public List<IpslaDatasetDto> getAttempts() {
        return attempts;
    }

    public void setAttempts(List<IpslaDatasetDto> attempts) {
        this.attempts = attempts;
    }

    public List<IpslaDatasetDto> getLatency() {
        return latency;
    }

    public void setLatency(List<IpslaDatasetDto> latency) {
        this.latency = latency;
    }

    public List<IpslaDatasetDto> getJitter() {
        return jitter;
    }

    public void setJitter(List<IpslaDatasetDto> jitter) {
        this.jitter = jitter;
    }

    public List<IpslaDatasetDto> getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(List<IpslaDatasetDto> packetLoss) {
        this.packetLoss = packetLoss;
    }

    public List<DataPointDto> getError() {
        return error;
    }

    public void setError(List<DataPointDto> error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // The lists print through their own toString, so an empty chart shows each field as [].
        return getClass().getSimpleName() + "["
                + "attempts=" + getAttempts()
                + ", latency=" + getLatency()
                + ", jitter=" + getJitter()
                + ", packetLoss=" + getPacketLoss()
                + ", error=" + getError()
                + "]";
    }

    @Override

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class test means an instance of a subclass is never equal to a plain instance,
        // even with identical lists.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final IpslaVideoChartDto other = (IpslaVideoChartDto) obj;
        return Objects.equals(this.getAttempts(), other.getAttempts())
                && Objects.equals(this.getLatency(), other.getLatency())
                && Objects.equals(this.getJitter(), other.getJitter())
                && Objects.equals(this.getPacketLoss(), other.getPacketLoss())
                && Objects.equals(this.getError(), other.getError());
    }

    @Override
    public int hashCode() {
        // With all five lists empty, each list hashes to 1, so the value runs 7, 162, 3727, 85722,
        // 1971607 and ends at 45346962.
        int hash = 7;
        hash = 23 * hash + Objects.hashCode(this.attempts);
        hash = 23 * hash + Objects.hashCode(this.latency);
        hash = 23 * hash + Objects.hashCode(this.jitter);
        hash = 23 * hash + Objects.hashCode(this.packetLoss);
        hash = 23 * hash + Objects.hashCode(this.error);
        return hash;
    }
}
