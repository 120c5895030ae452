/*
 * Pairs a port with one application and orders the pairs by numeric port, then protocol, then
 * application name, so a sorted list groups all applications of a port together. Equality uses the
 * full Port and Application equals.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * One row of a port assignment: a port with one of its applications. Ordered by port number, then
 * protocol, then application.
 */
@Immutable
public final class PortAssignmentFlat implements Comparable<PortAssignmentFlat>, Serializable {

    private final Port port;
    private final Application application;

    public PortAssignmentFlat(Port port, Application application) {
        ValidationUtils.checkNull(port);
        ValidationUtils.checkNull(application);

        this.port = port;
        this.application = application;
    }

    public Port getPort() {
        return port;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public int compareTo(PortAssignmentFlat other) {
        // Integer.compare avoids the overflow that subtracting port numbers could hit. Example:
        // ports 80 and 443 put 80 first whatever their protocols.
        int result = Integer.compare(port.getDecimal(), other.port.getDecimal());
        if (result == 0) {
            result = port.getL4Protocol().compareTo(other.port.getL4Protocol());
        }
        if (result == 0) {
            // Pairs whose applications differ only in description or iana compare as 0 here but
            // are not equal.
            result = application.compareTo(other.application);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PortAssignmentFlat)) {
            return false;
        }
        PortAssignmentFlat that = (PortAssignmentFlat) o;
        return port.equals(that.port) && application.equals(that.application);
    }

    @Override
    public int hashCode() {
        return Objects.hash(port, application);
    }
}
