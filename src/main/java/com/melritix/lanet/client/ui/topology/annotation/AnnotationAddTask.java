/*
 * Wraps one annotation add as a Runnable, so it can be handed to a thread and run later. It gets
 * the AnnotationManager from ClientServices when run() is called and passes it the annotation with
 * its location.
 */
package com.melritix.lanet.client.ui.topology.annotation;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.commons.core.topology.AnnotationManager;

import java.awt.geom.Point2D;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnnotationAddTask implements Runnable {
    private final ClientServices clientServices;
    private final TopologyAnnotation annotation;
    private final Point2D location;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Constructor for AnnotationAddTask.
     * @param clientServices ClientServices
     * @param annotation TopologyAnnotation
     * @param location Point2D
     */
    public AnnotationAddTask(ClientServices clientServices, TopologyAnnotation annotation, Point2D location) {
        // All three arguments are checked here, so a null is reported when the task is built
        // rather than when it runs.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(annotation);
        ValidationUtils.checkNull(location);
        this.clientServices = clientServices;
        this.annotation = annotation;
        this.location = location;
    }

    @Override
    public void run() {
        // The manager is looked up when the task runs, not when it is built.
        final AnnotationManager annotationManager = this.clientServices.getAnnotationManager();
        try {
            annotationManager.addAnnotation(this.annotation, this.location);
        } catch (final Exception e) {
            // Any Exception from the add is logged with an empty message and not rethrown, so
            // whoever runs the task gets no sign that it failed.
            LOGGER.error("", e);
        }

    }
}
