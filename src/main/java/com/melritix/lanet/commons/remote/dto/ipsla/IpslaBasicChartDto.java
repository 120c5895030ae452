/*
 * Serializable chart container holding three lists: attempt datasets, latency datasets and error
 * data points. Each list starts empty rather than null, but the setters accept any list, including
 * null, and toString, equals and hashCode all tolerate nulls.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IpslaBasicChartDto implements Serializable {

    private List<IpslaDatasetDto> attempts = new ArrayList<>();
    private List<IpslaDatasetDto> latency = new ArrayList<>();
    private List<DataPointDto> error = new ArrayList<>();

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

    public List<DataPointDto> getError() {
        return error;
    }

    public void setError(List<DataPointDto> error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[attempts=" + getAttempts()
                + ", latency=" + getLatency()
                + ", error=" + getError()
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        IpslaBasicChartDto other = (IpslaBasicChartDto) obj;
        // Lists compare element by element in order, so two charts are equal only when they hold
        // equal datasets in the same sequence.
        return Objects.equals(getAttempts(), other.getAttempts())
                && Objects.equals(getLatency(), other.getLatency())
                && Objects.equals(getError(), other.getError());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each step multiplies by 83 and adds one field's hash; with all three lists empty (hash 1
        // each), the result is 7*83+1=582, then 582*83+1=48307, then 48307*83+1=4009482.
        hash = 83 * hash + Objects.hashCode(this.attempts);
        hash = 83 * hash + Objects.hashCode(this.latency);
        hash = 83 * hash + Objects.hashCode(this.error);
        return hash;
    }
}
