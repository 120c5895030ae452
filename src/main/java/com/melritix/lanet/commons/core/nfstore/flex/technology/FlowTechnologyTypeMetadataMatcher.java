/*
 * Works out which technology types a set of flex metadata can support. Each call starts a new set
 * from the ensured types. It then adds every definition that has no required groups, or that has
 * at least one required group fully contained in the metadata's drilldown and aggregateable ids
 * taken together. Unlike the entry matcher, it uses the unversioned required fields and no
 * prohibited-field check, and it adds types rather than picking one.
 */
package com.melritix.lanet.commons.core.nfstore.flex.technology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlowTechnologyTypeMetadataMatcher {
    private final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final Set<FlowTechnologyType> ensuredTypes;

    public FlowTechnologyTypeMetadataMatcher(Collection<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                             Collection<FlowTechnologyType> ensuredTypes) {
        ValidationUtils.checkNull(flowTechnologyTypeDefinitions);
        ValidationUtils.checkNull(ensuredTypes);
        // Both inputs are kept as immutable collections, so the matcher does not change after
        // construction.
        this.flowTechnologyTypeDefinitions = CollectionUtils.toImmutableList(flowTechnologyTypeDefinitions);
        this.ensuredTypes = CollectionUtils.toImmutableSet(ensuredTypes);
    }

    public Set<FlowTechnologyType> getTypesDiscovered(FlexMetadata metadata) {
        ValidationUtils.checkNull(metadata);
        // Drilldown and aggregateable ids are merged into one list, so a required group can be
        // satisfied by ids spread across both. For example, group {A,B} matches if A is a
        // drilldown id and B is aggregateable.
        List<InfoElementId> allMetadataInfoElementIds = new ArrayList<InfoElementId>(metadata.getDrilldownInfoElementIds());
        allMetadataInfoElementIds.addAll(metadata.getAggregateableInfoElementIds());
        // The returned HashSet is a new copy for each call, so callers can change it without
        // touching ensuredTypes.
        Set<FlowTechnologyType> technologyTypes = new HashSet<FlowTechnologyType>(ensuredTypes);
        for (FlowTechnologyTypeDefinition definition : flowTechnologyTypeDefinitions) {
            if (definition.getRequiredFields().size() == 0) {
                technologyTypes.add(definition.getTechnologyType());
            } else {
                // Any single fully covered group is enough; break stops testing the remaining
                // groups once the type is added.
                for (Collection<InfoElementId> requiredFields : definition.getRequiredFields()) {
                    if (allMetadataInfoElementIds.containsAll(requiredFields)) {
                        technologyTypes.add(definition.getTechnologyType());
                        break;
                    }
                }
            }
        }
        return technologyTypes;
    }
}
