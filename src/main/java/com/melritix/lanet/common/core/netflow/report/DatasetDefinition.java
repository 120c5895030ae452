/*
 * Immutable pairing of a FlexKeyMaker with an optional list of key definitions. The key maker is
 * stored as the result of makeNew() and is handed out through makeNew() again, so callers get
 * whatever makeNew yields rather than the constructor's argument.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class DatasetDefinition implements Serializable {

    private final FlexKeyMaker flexKeyMaker;
    private final ImmutableList<KeyDefinition> keyDefinitions;

    public DatasetDefinition(FlexKeyMaker flexKeyMaker) {
        this(flexKeyMaker, null);
    }

    public DatasetDefinition(FlexKeyMaker flexKeyMaker, List<KeyDefinition> keyDefinitions) {
        ValidationUtils.checkNull(flexKeyMaker);
        // A null list means no key definitions and stays null, but an empty list is rejected, so
        // getKeyDefinitions returns either null or a non-empty list.
        if (keyDefinitions != null && keyDefinitions.isEmpty()) {
            throw new IllegalArgumentException("keyDefinitions is empty");
        }
        this.flexKeyMaker = flexKeyMaker.makeNew();
        this.keyDefinitions = (keyDefinitions != null) ? CollectionUtils.toImmutableList(keyDefinitions) : null;
    }

    public FlexKeyMaker getFlexKeyMaker() {
        // For FlexSankeyPostProcessKeyMaker, makeNew returns the same instance, so every caller
        // gets that one object.
        return this.flexKeyMaker.makeNew();
    }

    public ImmutableList<KeyDefinition> getKeyDefinitions() {
        return this.keyDefinitions;
    }

}
