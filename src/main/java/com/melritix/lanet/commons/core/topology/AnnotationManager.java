/*
 * Contract for keeping topology annotations and user-defined edges and for notifying registered
 * AnnotationListener objects about them. Edges are exchanged as EdgeSpec entries with Object
 * endpoints and a JUNG EdgeType. Annotations are placed at a Point2D, fetched by AnnotationId,
 * replaced with setAnnotation and bulk-imported from a PropNode. The single-item add and remove
 * calls report success as a boolean, while the collection variants return nothing.
 */
package com.melritix.lanet.commons.core.topology;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.List;

public interface AnnotationManager
{
    public void addAnnotationListener(AnnotationListener listener);

    public void removeAnnotationListener(AnnotationListener listener);

    public void syncListeners();

    public List<EdgeSpec<Object, UserDefinedEdge>> getUserDefinedEdges();

    public boolean addUserDefinedEdge(UserDefinedEdge edge, Object a, Object b, EdgeType et);

    public void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> edges);

    public boolean removeUserDefinedEdge(UserDefinedEdge udenv);

    public void removeUserDefinedEdges(Collection<UserDefinedEdge> edges);

    public List<TopologyAnnotation> getAnnotations();

    public boolean addAnnotation(TopologyAnnotation annotation, Point2D location);

    public TopologyAnnotation getAnnotation(AnnotationId annotationId);

    public void setAnnotation(TopologyAnnotation annotation);

    public void removeAnnotation(TopologyAnnotation annotation);

    public void importAnnotations(PropNode annotationsPropnode);
}
