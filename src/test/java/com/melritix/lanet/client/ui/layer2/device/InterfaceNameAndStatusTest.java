/*
 * Checks that interface-name ordering stays transitive when one of the names carries a
 * sub-interface suffix.
 */
package com.melritix.lanet.client.ui.layer2.device;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.domain.QosNodeStatus;

import org.junit.jupiter.api.Test;

class InterfaceNameAndStatusTest {

    /** Gi1/0/2 < Gi1/0/10 < Gi1/0/15.100 must hold for the sub-interface too, or sorting breaks. */
    @Test
    void orderingStaysTransitiveWithSubInterfaces() {
        InterfaceNameAndStatus port2 = new InterfaceNameAndStatus("Gi1/0/2", QosNodeStatus.NORMAL);
        InterfaceNameAndStatus port10 = new InterfaceNameAndStatus("Gi1/0/10", QosNodeStatus.NORMAL);
        InterfaceNameAndStatus subInterface = new InterfaceNameAndStatus("Gi1/0/15.100", QosNodeStatus.NORMAL);

        // Port 2 before port 10 shows that the numbers compare by value; as text, 10 would sort
        // before 2.
        assertTrue(port2.compareTo(port10) < 0);
        assertTrue(port10.compareTo(subInterface) < 0);
        assertTrue(port2.compareTo(subInterface) < 0);
    }
}
