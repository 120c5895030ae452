/*
 * Pairs a non-null key of any type with a map from interface statistic dataset type to float
 * dataset, stored as an ImmutableMap. Equality and hashing use only the key, so two instances with
 * the same key but different datasets count as equal. In a set or as map keys, one can therefore
 * stand in for the other, and T needs consistent equals and hashCode.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetDto;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class KeyedInterfaceDatasetsDto<T> implements Serializable {
    private T key;
    private ImmutableMap<InterfaceStatDatasetType, InterfaceDatasetDto<Float>> datasetTypeMap;

    public KeyedInterfaceDatasetsDto(T key,
                                     Map<InterfaceStatDatasetType, InterfaceDatasetDto<Float>> datasetTypeMap) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(datasetTypeMap);

        this.key = key;
        // CollectionUtils.toImmutableMap turns the caller's map into the ImmutableMap type that
        // getDatasetTypeMap returns.
        this.datasetTypeMap = CollectionUtils.toImmutableMap(datasetTypeMap);
    }

    public T getKey() {
        return key;
    }

    public InterfaceDatasetDto<Float> getDataset(InterfaceStatDatasetType type) {
        // The type must be non-null; the map lookup result is returned as is.
        ValidationUtils.checkNull(type);
        return datasetTypeMap.get(type);
    }

    public ImmutableMap<InterfaceStatDatasetType, InterfaceDatasetDto<Float>> getDatasetTypeMap() {
        return datasetTypeMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyedInterfaceDatasetsDto<?> that = (KeyedInterfaceDatasetsDto<?>) o;
        // The constructor rejects a null key, so calling equals on it cannot throw a
        // NullPointerException here.
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
