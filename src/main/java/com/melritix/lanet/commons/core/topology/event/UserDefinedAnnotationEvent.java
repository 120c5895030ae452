/*
 * Describes one change to a user-defined topology annotation: the object that raised it, whether
 * the annotation was added, removed or updated, and the annotation itself. The constructor rejects
 * a null value for any of the three with IllegalArgumentException, so listeners can read the
 * getters without null checks.
 */
package com.melritix.lanet.commons.core.topology.event;

import com.melritix.lanet.common.core.topology.TopologyAnnotation;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class UserDefinedAnnotationEvent implements Serializable {
    private final Object source;
    private final Type type;
    private final TopologyAnnotation annotation;

    public UserDefinedAnnotationEvent(Object source, Type type, TopologyAnnotation annotation) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (annotation == null) {
            throw new IllegalArgumentException("annotation is null");
        }

        this.source = source;
        this.type = type;
        this.annotation = annotation;
    }

    public Object getSource() {
        return source;
    }

    public Type getType() {
        return type;
    }

    public TopologyAnnotation getUserDefinedAnnotation() {
        return annotation;
    }

    /**
     * The three kinds of change; each event carries exactly one of them.
     */
    public enum Type {
        USER_DEFINED_ANNOTATION_ADDED,
        USER_DEFINED_ANNOTATION_REMOVED,
        USER_DEFINED_ANNOTATION_UPDATED
    }
}
