/*
 * Chooses a technology type definition for a flow entry or a flex data record. The entry path
 * first looks for a definition whose technology type equals the one the entry already carries, and
 * otherwise delegates to the record path. The record path tests each definition's required and
 * prohibited info elements for the record's flow version, and falls back to the default when
 * nothing matches. In both paths the first match in the set's iteration order wins.
 */
package com.melritix.lanet.commons.core.nfstore.flex.technology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FlowTechnologyTypeEntryMatcher implements Serializable {
    /**
     * A LinkedHashSet keeps the order in which the caller's set iterated, and that order decides
     * which definition wins when several match.
     */
    private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypes = new LinkedHashSet<>();
    /**
     * The constructor does not check this for null, so both getType methods can return null.
     */
    private FlowTechnologyTypeDefinition defaultType;

    public FlowTechnologyTypeEntryMatcher(Set<FlowTechnologyTypeDefinition> flowTechnologyTypes, FlowTechnologyTypeDefinition defaultType) {
        ValidationUtils.checkNull(flowTechnologyTypes);
        this.flowTechnologyTypes.addAll(flowTechnologyTypes);
        this.defaultType = defaultType;
    }

    public FlowTechnologyTypeDefinition getType(NetFlowEntry entry) {
        FlowTechnologyType flowTechnologyType = entry.getFlowTechnologyType();
        if (flowTechnologyType != null) {
            for (FlowTechnologyTypeDefinition assignedFlowTechType : flowTechnologyTypes) {
                if (assignedFlowTechType.getTechnologyType().equals(flowTechnologyType)) {
                    return assignedFlowTechType;
                }
            }
        }
        // Reached when the entry has no type, or when no definition carries that type.
        return getType(entry.getFlexDataRecord());
    }

    public FlowTechnologyTypeDefinition getType(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        for (FlowTechnologyTypeDefinition type : flowTechnologyTypes) {
            boolean hasRequired;

            // The emptiness check uses the unversioned required-field list. A definition with no
            // required groups accepts any record that has none of its prohibited fields, so it
            // shadows every definition after it.
            if (type.getRequiredFields().size() == 0) {
                hasRequired = true;
            } else {
                hasRequired = false;
                // The versioned required groups are alternatives: the first group for which
                // hasInfoElementIds is true is enough, and the rest are skipped.
                for (Collection<InfoElementId> versionedRequiredFields : type.getRequiredFields(flowVersion)) {
                    if (flexDataRecord.hasInfoElementIds(versionedRequiredFields)) {
                        hasRequired = true;
                        break;
                    }
                }
            }

            if (hasRequired) {
                List<InfoElementId> versionedMustNotHaveInfoElementIds = type.getMustNotHaveFields(flowVersion);
                boolean hasProhibited = flexDataRecord.hasAnyInfoElementIds(versionedMustNotHaveInfoElementIds);
                if (!hasProhibited) {
                    return type;
                }
            }
        }
        // This is also returned for an empty definition set.
        return defaultType;
    }
}
