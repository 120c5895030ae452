package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.server.core.nfstore.query.aggregation.avc.FlexAvcIntervalConcurrentData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.avc.FlexAvcIntervalData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrV3IngressIntervalConcurrentData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrV3IngressIntervalData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrV3MitigationIntervalConcurrentData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrV3MitigationIntervalData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrV3TcaIntervalConcurrentData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrV3TcaIntervalData;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Read-only factory for available {@link FlexIntervalData} implementation types.
 */
public class FlexIntervalDataInstanceFactory {

  /**
   * A map which maps known enum values with the instance prototypes to clone.
   */
  private final ImmutableMap<FlexIntervalDataType, FlexIntervalData> basicPrototypeMap;
  /**
   * A map which maps known enum values with the instance prototypes to clone, for concurrent access.
   */
  private final ImmutableMap<FlexIntervalDataType, FlexIntervalData> concurrentPrototypeMap;

  /**
   * Creates a read-only factory instance for available {@link FlexIntervalData} implementation types,
   * and knowing the running configuration state.
   * @param appGroupProperties application group properties.
   * @param flexAggregationAlgorithmDefinition The flex aggregation algorithm to be used.
   * @param useFastAggregation The flag indicating whether or not to use fast aggregation.
   */
  public static FlexIntervalDataInstanceFactory makeFactory(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                            FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition,
                                                            boolean useFastAggregation) {
    // Every FlexIntervalDataType used here must also be put into the concurrent map below.
    // Otherwise the concurrent flag would silently switch that type to the generic prototype.
    ImmutableMapBuilder<FlexIntervalDataType, FlexIntervalData> basicMap = new ImmutableMapBuilder<>();
    // Always include a generic prototype
    basicMap.put(FlexIntervalDataType.GENERIC,
            new FlexIntervalDataImpl(flexAggregationAlgorithmDefinition, useFastAggregation, 0L));
    basicMap.put(FlexIntervalDataType.FAST_BYTE, new FlexFastByteIntervalDataImpl());
    basicMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE, new FlexFastDirectionalByteIntervalData());
    basicMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED, new FlexFastDirectionalByteCombinedIntervalData());
    basicMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_MEDIANET, new FlexFastDirectionalMedianetIntervalData());
    basicMap.put(FlexIntervalDataType.AVC, new FlexAvcIntervalData());
    basicMap.put(FlexIntervalDataType.PFRV3_TCA, new FlexPfrV3TcaIntervalData());
    basicMap.put(FlexIntervalDataType.PFRV3_MITIGATION, new FlexPfrV3MitigationIntervalData());
    // PFRV3_INGRESS is the only prototype built from application group properties. They are taken
    // from appGroupProperties when the factory is made, which is the application state the
    // instances from makeNew reflect.
    basicMap.put(FlexIntervalDataType.PFRV3_INGRESS, new FlexPfrV3IngressIntervalData(appGroupProperties.getAllProperties()));

    // The concurrent map mirrors the basic map key for key, including the mandatory GENERIC entry.
    // makeNew relies on that entry in whichever map it selects.
    ImmutableMapBuilder<FlexIntervalDataType, FlexIntervalData> concurrentMap = new ImmutableMapBuilder<>();
    // Always include a generic prototype
    concurrentMap.put(FlexIntervalDataType.GENERIC,
            new FlexIntervalConcurrentDataImpl(flexAggregationAlgorithmDefinition, useFastAggregation, 0L));
    concurrentMap.put(FlexIntervalDataType.FAST_BYTE, new FlexFastByteIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE, new FlexFastDirectionalByteIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED, new FlexFastDirectionalByteCombinedIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_MEDIANET, new FlexFastDirectionalMedianetIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.AVC, new FlexAvcIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.PFRV3_TCA, new FlexPfrV3TcaIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.PFRV3_MITIGATION, new FlexPfrV3MitigationIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.PFRV3_INGRESS, new FlexPfrV3IngressIntervalConcurrentData(appGroupProperties.getAllProperties()));

    // Both maps are frozen before construction, so the factory's prototype set cannot change after
    // this point.
    return new FlexIntervalDataInstanceFactory(basicMap.freeze(), concurrentMap.freeze());
  }

  /**
   * Creates a read-only factory instance for available {@link FlexIntervalData} implementation types for long term aggregations.
   * <br/>
   * The main difference with classical aggregations is that the factory uses no application group properties.
   * @param flexAggregationAlgorithmDefinition The flex aggregation algorithm to be used.
   * @param useFastAggregation The flag indicating whether or not to use fast aggregation.
   */
  public static FlexIntervalDataInstanceFactory makeFactoryForLongTerm(FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition,
                                                                       boolean useFastAggregation) {
    ImmutableMapBuilder<FlexIntervalDataType, FlexIntervalData> basicMap = new ImmutableMapBuilder<>();
    // Always include a generic prototype
    basicMap.put(FlexIntervalDataType.GENERIC,
            new FlexIntervalDataImpl(flexAggregationAlgorithmDefinition, useFastAggregation, 0L));
    basicMap.put(FlexIntervalDataType.FAST_BYTE, new FlexFastByteIntervalDataImpl());
    basicMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE, new FlexFastDirectionalByteIntervalData());
    basicMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED, new FlexFastDirectionalByteCombinedIntervalData());
    basicMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_MEDIANET, new FlexFastDirectionalMedianetIntervalData());
    basicMap.put(FlexIntervalDataType.AVC, new FlexAvcIntervalData());
    basicMap.put(FlexIntervalDataType.PFRV3_TCA, new FlexPfrV3TcaIntervalData());
    basicMap.put(FlexIntervalDataType.PFRV3_MITIGATION, new FlexPfrV3MitigationIntervalData());
    // Long-term aggregation has no application group properties, so the ingress prototype gets its
    // own empty map instead.
    basicMap.put(FlexIntervalDataType.PFRV3_INGRESS, new FlexPfrV3IngressIntervalData(new HashMap<>()));

    ImmutableMapBuilder<FlexIntervalDataType, FlexIntervalData> concurrentMap = new ImmutableMapBuilder<>();
    // Always include a generic prototype
    concurrentMap.put(FlexIntervalDataType.GENERIC,
            new FlexIntervalConcurrentDataImpl(flexAggregationAlgorithmDefinition, useFastAggregation, 0L));
    concurrentMap.put(FlexIntervalDataType.FAST_BYTE, new FlexFastByteIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE, new FlexFastDirectionalByteIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED, new FlexFastDirectionalByteCombinedIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.FAST_DIRECTIONAL_MEDIANET, new FlexFastDirectionalMedianetIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.AVC, new FlexAvcIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.PFRV3_TCA, new FlexPfrV3TcaIntervalConcurrentData());
    concurrentMap.put(FlexIntervalDataType.PFRV3_MITIGATION, new FlexPfrV3MitigationIntervalConcurrentData());
    // As in the basic map, the concurrent ingress prototype starts with an empty property map for
    // long-term use.
    concurrentMap.put(FlexIntervalDataType.PFRV3_INGRESS, new FlexPfrV3IngressIntervalConcurrentData(new HashMap<>()));

    // The key set is the same as in makeFactory, so only the ingress prototypes and the absence of
    // application groups differ between the two factories.
    return new FlexIntervalDataInstanceFactory(basicMap.freeze(), concurrentMap.freeze());
  }

  /**
   * Create a new instance of this class.
   * @param basicPrototypeMap a mapping of basic types to the corresponding cloneable prototype instances
   * @param concurrentPrototypeMap a mapping of concurrent types to the corresponding cloneable prototype instances
   */
  private FlexIntervalDataInstanceFactory(Map<FlexIntervalDataType, FlexIntervalData> basicPrototypeMap,
                                          Map<FlexIntervalDataType, FlexIntervalData> concurrentPrototypeMap) {
    // Both maps must be non-null. Each is also expected to contain a GENERIC entry, because
    // makeNew cannot produce an instance for an unknown type without it.
    ValidationUtils.checkNull(basicPrototypeMap);
    ValidationUtils.checkNull(concurrentPrototypeMap);
    this.basicPrototypeMap = CollectionUtils.toImmutableMap(basicPrototypeMap);
    this.concurrentPrototypeMap = CollectionUtils.toImmutableMap(concurrentPrototypeMap);
  }

  /**
   * Returns a cloned instance matching a given type, even if the type is not known in the prototype map.
   * @param flexIntervalDataType the requested data type.
   * @param concurrent A flag indicating whether or not a concurrent datastore should be used.
   *
   * @return a cloned instance, adapted to the application state.
   */
  public FlexIntervalData makeNew(FlexIntervalDataType flexIntervalDataType, boolean concurrent) {
    // A null type is rejected up front rather than being treated as an unknown type that falls
    // back to GENERIC.
    ValidationUtils.checkNull(flexIntervalDataType);
    // First try to find the matching prototype for the given type
    Map<FlexIntervalDataType, FlexIntervalData> prototypeMap = concurrent ? concurrentPrototypeMap : basicPrototypeMap;
    // The concurrent flag selects the map but not the fallback rule. An unknown type resolves to
    // GENERIC within the same map, so the result stays concurrent or basic as requested.
    FlexIntervalData prototype = prototypeMap.get(flexIntervalDataType);
    // A missing entry only means the type has no specialised implementation. Such data is
    // aggregated by the generic implementation instead of failing.
    if (prototype == null) {
      // If we have no info regarding the given type of data, just use the generic data store
      // Always have a generic prototype generated upon construction
      prototype = prototypeMap.get(FlexIntervalDataType.GENERIC);
    }
    // Callers receive the result of newInstance, never the prototype itself. The prototype stays
    // in the map unchanged for later calls.
    return prototype.newInstance();
  }
}
