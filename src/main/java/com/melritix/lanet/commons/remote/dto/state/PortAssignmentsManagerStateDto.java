/*
 * Holds a map from Port to PortAssignment for transfer. No argument check is made, so a null map
 * is stored and returned as null, and a non-null map is kept as passed.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;

import java.io.Serializable;
import java.util.Map;

public class PortAssignmentsManagerStateDto implements Serializable {

    private final Map<Port, PortAssignment> assignments;

    /**
     * @param assignments Port assignments.
     */
    public PortAssignmentsManagerStateDto(final Map<Port, PortAssignment> assignments) {
        this.assignments = assignments;
    }

    public Map<Port, PortAssignment> getAssignments() {
        return assignments;
    }

}
