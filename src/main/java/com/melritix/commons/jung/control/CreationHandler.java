/*
 * Callbacks through which mouse plugins ask the application to create edges, vertices or dragged
 * annotations, or to edit an annotation; each returns a boolean.
 */
package com.melritix.commons.jung.control;

import java.awt.Shape;
import java.awt.geom.Point2D;

public interface CreationHandler<V, E> {
    
    boolean startEdge(V vertex);

    boolean createEdge(V vertex, V vertex2);

    boolean createAnnotation(V vertex, String mode, Shape shape, Point2D startPoint, Point2D endPoint, Point2D location);

    boolean createVertex(Point2D viewLocation);

    boolean editAnnotation(Object n);

}
