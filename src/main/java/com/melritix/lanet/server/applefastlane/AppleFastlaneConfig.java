/*
 * Holds an immutable set of SSIDs, empty by default; when the set is built from given SSIDs, empty
 * strings are removed.
 */
package com.melritix.lanet.server.applefastlane;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class AppleFastlaneConfig {

    private final ImmutableSet<String> ssids;

    public AppleFastlaneConfig() {
        this.ssids = CollectionUtils.emptyImmutableSet();
    }

    public AppleFastlaneConfig(Set<String> ssids) {
        ValidationUtils.checkNull(ssids);
        // isEmpty is called on every element, so the given set must not contain null.
        this.ssids = ssids.stream()
                .filter(s -> !s.isEmpty())
                .collect(ImmutableCollectors.toImmutableSet());
    }

    public ImmutableSet<String> getSsids() {
        return ssids;
    }
}
