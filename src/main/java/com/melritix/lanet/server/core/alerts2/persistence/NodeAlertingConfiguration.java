/*
 * Holds a node's alert identifier configurations as an AlertingConfiguration that can be
 * serialized. The constructor validates the given list and converts it to an ImmutableList, and
 * getIdentifiers returns that stored list typed as a plain List.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Object representing the alerting configuration for a node
 */
@Immutable
public final class NodeAlertingConfiguration implements Serializable, AlertingConfiguration {

    private final ImmutableList<AlertIdentifierConfig> identifiers;

    public NodeAlertingConfiguration(List<AlertIdentifierConfig> identifiers) {
        ValidationUtils.checkAllNull(new Object[]{identifiers});
        // getIdentifiers hands back this field itself, so no new list is built on each call.
        this.identifiers = CollectionUtils.toImmutableList(identifiers);
    }

    @Override
    public List<AlertIdentifierConfig> getIdentifiers() {
        return this.identifiers;
    }

}
