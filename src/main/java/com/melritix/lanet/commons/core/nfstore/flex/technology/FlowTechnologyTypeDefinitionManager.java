/*
 * Provides filtered, declaration-ordered views of the technology types. The type lists drop only
 * ALL, while the definition set drops both ALL and UNKNOWN.
 */
package com.melritix.lanet.commons.core.nfstore.flex.technology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FlowTechnologyTypeDefinitionManager {
   private static final ImmutableSet<FlowTechnologyType> ALL_TYPE_SET;
   private static final ImmutableSet<FlowTechnologyType> ALL_AND_UNKNOWN_TYPE_SET;

   private FlowTechnologyTypeDefinitionManager() {
   }

   /**
    * UNKNOWN is kept here; with ten constants, the list holds nine.
    */
   public static ImmutableList<FlowTechnologyType> getAllTypes() {
      return (ImmutableList)Stream.of(FlowTechnologyType.values()).filter((type) -> {
         return !ALL_TYPE_SET.contains(type);
      }).collect(ImmutableCollectors.toImmutableList());
   }

   /**
    * Uses the same filter and order as getAllTypes, mapped to display names.
    */
   public static ImmutableList<String> getAllTypeNames() {
      return (ImmutableList)Stream.of(FlowTechnologyType.values()).filter((type) -> {
         return !ALL_TYPE_SET.contains(type);
      }).map(FlowTechnologyType::getDisplayName).collect(ImmutableCollectors.toImmutableList());
   }

   /**
    * Builds a new LinkedHashSet on each call, so callers may change it. It holds eight definitions
    * in declaration order.
    */
   public static Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypeDefinitions() {
      return (Set)Stream.of(FlowTechnologyType.values()).filter((type) -> {
         return !ALL_AND_UNKNOWN_TYPE_SET.contains(type);
      }).map(FlowTechnologyType::getDefinition).collect(Collectors.toCollection(LinkedHashSet::new));
   }

   static {
      // The static initializer runs at class initialization, before any of the static methods
      // above can execute, despite its position at the end.
      ALL_TYPE_SET = CollectionUtils.toImmutableSet(new FlowTechnologyType[]{FlowTechnologyType.ALL});
      ALL_AND_UNKNOWN_TYPE_SET = CollectionUtils.toImmutableSet(new FlowTechnologyType[]{FlowTechnologyType.UNKNOWN, FlowTechnologyType.ALL});
   }
}
