/*
 * Narrows FlexKeyMaker for path-matching key makers; isSupported and getRequiredIds are redeclared
 * without defaults.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Set;

/**
 * A FlexKeyMaker that relies on path matching to aggregate records.
 *
 */
@SuppressWarnings("serial")
public interface PathResolutionFlexKeyMaker extends FlexKeyMaker {

    @Override
    boolean isSupported(final FlexDataRecord dataRecord);

    @Override
    Set<InfoElementId> getRequiredIds();

    /**
     * The covariant return type keeps copies typed as path-resolution makers, with no cast needed.
     */
    @Override
    PathResolutionFlexKeyMaker makeNew();
}
