/*
 * Holds the list of KeyedInterfaceDatasetsDto given at construction. The list is converted to an
 * ImmutableList and returned unchanged by the only getter.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.qos.KeyedInterfaceDatasetsDto;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/** This object contains interface data series (for example, input and output). */
@Immutable
public final class InterfaceDatasetsStatisticsDto<T> implements Serializable {

    /**
     * A shared raw-typed instance over an empty list, for use where there are no interface
     * datasets, instead of building a new empty object.
     */
    public static final InterfaceDatasetsStatisticsDto EMPTY_INSTANCE = new InterfaceDatasetsStatisticsDto(CollectionUtils.emptyImmutableList());

    private final ImmutableList<KeyedInterfaceDatasetsDto<T>> interfaceDatasets;

    public InterfaceDatasetsStatisticsDto(List<KeyedInterfaceDatasetsDto<T>> keyedInterfaceDatasetsDtos) {
        // Only the list reference is passed to checkNull; its elements are not checked.
        ValidationUtils.checkNull(keyedInterfaceDatasetsDtos);
        this.interfaceDatasets = CollectionUtils.toImmutableList(keyedInterfaceDatasetsDtos);
    }

    public ImmutableList<KeyedInterfaceDatasetsDto<T>> getInterfaceDatasets() {
        return interfaceDatasets;
    }
}
