/*
 * Holds one port together with the applications assigned to it, as an immutable value. The
 * constructor rejects null arguments. It sorts the applications by their natural order and freezes
 * the list. It also builds the display string once, so the getters do no work and the stored order
 * does not depend on the caller's order.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public class PortAssignment implements Serializable {

    private final Port port;
    private final ImmutableList<Application> applications;
    private final String applicationString;

    public PortAssignment(Port port, Application... applications) {
        this(port, Arrays.asList(applications));
    }

    public PortAssignment(Port port, List<Application> applications) {
        ValidationUtils.checkNull(port);
        ValidationUtils.checkNull(applications);

        this.port = port;

        ImmutableListBuilder<Application> sorted = new ImmutableListBuilder<Application>(applications);
        // Collections.sort uses Application's natural ordering, and the joined string below is
        // built after sorting. For example, two applications named x and y give "x, y" when x
        // sorts first.
        Collections.sort(sorted);

        this.applications = sorted.freeze();
        applicationString = this.applications.stream().map(Application::getName).collect(Collectors.joining(", "));
    }

    public List<Application> getApplications() {
        return applications;
    }

    public Port getPort() {
        return port;
    }

    public String getApplicationString() {
        return applicationString;
    }
}
