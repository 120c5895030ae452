/*
 * Carries user-defined edge specifications and topology annotations together as one serializable
 * value. The constructor passes both collections to ValidationUtils.checkNull and then keeps the
 * caller's references, so the getters return those same collection objects.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;

import java.io.Serializable;
import java.util.Collection;

public class AnnotationStateDto implements Serializable {
    private final Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs;
    private final Collection<TopologyAnnotation> annotations;

    public AnnotationStateDto(Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs,
                              Collection<TopologyAnnotation> annotations) {
        ValidationUtils.checkNull(edgeSpecs);
        ValidationUtils.checkNull(annotations);

        this.edgeSpecs = edgeSpecs;
        this.annotations = annotations;
    }

    public Collection<EdgeSpec<Object, UserDefinedEdge>> getEdgeSpecs() {
        return edgeSpecs;
    }

    public Collection<TopologyAnnotation> getAnnotations() {
        return annotations;
    }
}
