/*
 * Sets up, for one device, a result container for each flow technology type, choosing the
 * container kind from the type definition's read algorithm: top-N, top active and bursty N, or
 * last-N. The comparator and maxValues are shared by every container created, and last-N
 * containers take only maxValues. Definitions with any other read algorithm get no container. The
 * three maps are filled once in the constructor and handed out directly by the getters, so callers
 * all work on the same containers.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyReadAlgorithm;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DeviceFlowTechnologyContainers {
  private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
  private final ByteCountComparator comparator;
  private final int maxValues;
  private final Map<FlowTechnologyType, TopActiveBurstyNContainer> topAcitveBurstyNContainerMap = new HashMap<>();
  private final Map<FlowTechnologyType, TopNContainer> topNContainerMap = new HashMap<>();
  private final Map<FlowTechnologyType, LastNContainer> lastNContainerMap = new HashMap<>();

  public DeviceFlowTechnologyContainers(final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions, final ByteCountComparator comparator, final int maxValues) {
    ValidationUtils.checkNull(flowTechnologyTypeDefinitions);
    ValidationUtils.checkNull(comparator);
    ValidationUtils.checkNegative(maxValues);

    this.flowTechnologyTypeDefinitions = CollectionUtils.toImmutableSet(flowTechnologyTypeDefinitions);
    this.comparator = comparator;
    this.maxValues = maxValues;

    // If two definitions share a technology type and an algorithm, the later one in the set's
    // iteration order replaces the earlier container; with different algorithms that type appears
    // in more than one map.
    for (final FlowTechnologyTypeDefinition flowTechType : this.flowTechnologyTypeDefinitions) {
      if (FlowTechnologyReadAlgorithm.TOP_N.equals(flowTechType.getReadAlgorithm())) {
        this.topNContainerMap.put(flowTechType.getTechnologyType(), new TopNContainer(flowTechType, this.comparator, this.maxValues));
      } else if (FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechType.getReadAlgorithm())) {
        this.topAcitveBurstyNContainerMap.put(flowTechType.getTechnologyType(), new TopActiveBurstyNContainer(flowTechType, this.comparator, this.maxValues));
      } else if (FlowTechnologyReadAlgorithm.LAST_N.equals(flowTechType.getReadAlgorithm())) {
        this.lastNContainerMap.put(flowTechType.getTechnologyType(), new LastNContainer(this.maxValues));
      }
    }
  }

  public Map<FlowTechnologyType, TopActiveBurstyNContainer> getTopAcitveBurstyNContainerMap() {
    return topAcitveBurstyNContainerMap;
  }

  public Map<FlowTechnologyType, TopNContainer> getTopNContainerMap() {
    return topNContainerMap;
  }

  public Map<FlowTechnologyType, LastNContainer> getLastNContainerMap() {
    return lastNContainerMap;
  }
}
