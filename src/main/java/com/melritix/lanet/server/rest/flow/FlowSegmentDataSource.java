/*
 * Value object naming one flow data source by device serial, interface name and direction, all
 * held as strings. The annotation makes JSON binding skip unknown properties. equals and hashCode
 * both compare all three fields, so instances behave consistently as map or set keys.
 */
package com.melritix.lanet.server.rest.flow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlowSegmentDataSource {
    private String deviceSerial;
    private String interfaceName;
    private String direction;


    public FlowSegmentDataSource() {

    }

    public FlowSegmentDataSource(String deviceSerial, String interfaceName, String direction) {
        this.deviceSerial = deviceSerial;
        // A null interface name becomes "" here, but the no-argument constructor leaves it null.
        // An instance built here with null therefore does not equal a default-built one.
        this.interfaceName = (interfaceName != null) ? interfaceName : "";
        this.direction = direction;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public int hashCode() {
        // Starts from 5 and folds in the fields in the same order as equals, multiplying by 23
        // each time; a null field contributes 0.
        int hash = 5;
        hash = 23 * hash + Objects.hashCode(this.deviceSerial);
        hash = 23 * hash + Objects.hashCode(this.interfaceName);
        hash = 23 * hash + Objects.hashCode(this.direction);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass() means a subclass instance never equals a plain
        // FlowSegmentDataSource.
        if (getClass() != obj.getClass()) {
            return false;
        }

        FlowSegmentDataSource other = (FlowSegmentDataSource) obj;
        if (!Objects.equals(this.deviceSerial, other.deviceSerial)) {
            return false;
        }
        if (!Objects.equals(this.interfaceName, other.interfaceName)) {
            return false;
        }
        if (!Objects.equals(this.direction, other.direction)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "deviceSerial=" + getDeviceSerial() + ", " +
                "interfaceName=" + getInterfaceName() + ", " +
                "direction=" + getDirection() + "]"
                ;
    }
}
