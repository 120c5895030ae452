/*
 * Checks that an annotation's draw colour, written to a property node by the user-defined
 * annotation format, reads back equal.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class UserDefinedAnnotationFormatTest {

    @Test
    void drawColorReadsBack() throws Exception {
        UserDefinedAnnotationFormat format = new UserDefinedAnnotationFormat();
        Color drawColor = new Color(0x12, 0x34, 0x56);
        TopologyAnnotation annotation = new TopologyAnnotation().setDrawColor(drawColor);
        PropNode node = new PropNodeImpl("annotation");

        // Write and read use the same node and a null first argument, so the colour must
        // round-trip through the node's properties alone.
        format.write(null, node, annotation);

        assertEquals(drawColor, format.read(null, node).getDrawColor());
    }
}
