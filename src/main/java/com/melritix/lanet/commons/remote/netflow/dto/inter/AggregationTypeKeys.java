package com.melritix.lanet.commons.remote.netflow.dto.inter;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key of one interface aggregate (an address, a DSCP, a port, ...), with the DSCP name and the
 * port application resolved for it when the aggregation is by DSCP or by port.
 */
public class AggregationTypeKeys implements Serializable {

    private String key;
    private String dscp;
    private String portApplication;

    public AggregationTypeKeys(String key) {
        ValidationUtils.checkNull(key);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        ValidationUtils.checkNull(key);
        this.key = key;
    }

    public String getDscp() {
        return dscp;
    }

    public void setDscp(String dscp) {
        this.dscp = dscp;
    }

    public String getPortApplication() {
        return portApplication;
    }

    public void setPortApplication(String portApplication) {
        this.portApplication = portApplication;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AggregationTypeKeys that = (AggregationTypeKeys) o;
        return key.equals(that.key) && Objects.equals(dscp, that.dscp) && Objects.equals(portApplication, that.portApplication);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, dscp, portApplication);
    }

    @Override
    public String toString() {
        return "AggregationTypeKeys[key=" + key + ", dscp=" + dscp + ", portApplication=" + portApplication + "]";
    }
}
