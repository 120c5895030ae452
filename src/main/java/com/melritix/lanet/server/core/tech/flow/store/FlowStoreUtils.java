/*
 * Static helpers for flow store code. The main one maps each element of a list to its own
 * ResourceIterator and chains the results into one iterator through EpicCommonUtils.flatMap. The
 * pair overload unpacks each ImmutablePair into the two arguments of a BiFunction and reuses the
 * single-argument form, so both share the same chaining and argument checks.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.EpicCommonUtils;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlowStoreUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final boolean ENABLE_LOG_FLOWSTORE_STATS = false;

    private FlowStoreUtils() {
    }

    public static <T, U> ResourceIterator<U> flatMap(List<T> list,
                                                     Function<T, ResourceIterator<U>> function) {
        ValidationUtils.checkNull(list);
        ValidationUtils.checkNull(function);

        return EpicCommonUtils.flatMap(list, function);
    }

    public static <T, U, V> ResourceIterator<V> flatMap(List<ImmutablePair<T, U>> list,
                                                        BiFunction<T, U, ResourceIterator<V>> function) {
        ValidationUtils.checkNull(list);
        ValidationUtils.checkNull(function);

        // The lambda takes one parameter, so this call resolves to the Function overload rather
        // than recursing. A pair (a, b) becomes function.apply(a, b), giving one iterator per
        // pair.
        return flatMap(list, pair -> function.apply(pair.getFirst(), pair.getSecond()));
    }

    public static void logFlowStoreStats(FlowStore flowStore) throws FlowStoreException {
        ValidationUtils.checkNull(flowStore);
    }
}
