/*
 * Callback contract for user-defined topology changes: single edge events, bulk edge events, and
 * annotation events, where the last also receive the annotation's position as a separate Point2D.
 */
package com.melritix.lanet.commons.remote.topology;

import com.melritix.lanet.commons.core.topology.event.UserDefinedAnnotationEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeEvent;

import java.awt.geom.Point2D;

public interface AnnotationListener {
    void userDefinedEdgeEvent(UserDefinedEdgeEvent event);

    void userDefinedEdgeBulkEvent(UserDefinedEdgeBulkEvent event);

    void userDefinedAnnotationEvent(UserDefinedAnnotationEvent event, Point2D annotPosition);
}
