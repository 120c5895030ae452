/*
 * Pairs a path-resolution key maker with an unmodifiable list of key definitions and rejects null
 * for either one.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Common model used to define the flows to keep in memory and how to combine them.
 */
@Immutable
public final class PreaggregationDefinition implements Serializable {

    private final PathResolutionFlexKeyMaker pathResolutionFlexKeyMaker;
    private final ImmutableList<KeyDefinition> keyDefinitions;

    public PreaggregationDefinition(PathResolutionFlexKeyMaker pathResolutionFlexKeyMaker,
            KeyDefinition... keyDefinitions) {
        // The varargs array is turned into an immutable list and handed to the list constructor,
        // which converts it again.
        this(pathResolutionFlexKeyMaker, CollectionUtils.toImmutableList(keyDefinitions));
    }

    public PreaggregationDefinition(PathResolutionFlexKeyMaker pathResolutionFlexKeyMaker,
            List<KeyDefinition> keyDefinitions) {
        ValidationUtils.checkNull(pathResolutionFlexKeyMaker);
        ValidationUtils.checkNull(keyDefinitions);

        // The field holds the result of makeNew, and the getter returns makeNew on that field, so
        // the stored maker itself is never handed out.
        this.pathResolutionFlexKeyMaker = pathResolutionFlexKeyMaker.makeNew();
        // Stored as an immutable list so the getter can return the field directly.
        this.keyDefinitions = CollectionUtils.toImmutableList(keyDefinitions);
    }

    public PathResolutionFlexKeyMaker getPathResolutionFlexKeyMaker() {
        return pathResolutionFlexKeyMaker.makeNew();
    }

    public List<KeyDefinition> getKeyDefinitions() {
        return keyDefinitions;
    }
}
