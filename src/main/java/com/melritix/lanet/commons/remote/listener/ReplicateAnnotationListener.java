/*
 * Extends AnnotationListener with one more callback, stateFired, which passes an
 * AnnotationStateDto to the implementer.
 */
package com.melritix.lanet.commons.remote.listener;

import com.melritix.lanet.commons.remote.dto.state.AnnotationStateDto;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;

public interface ReplicateAnnotationListener extends AnnotationListener {

    void stateFired(AnnotationStateDto annotationState);
}
