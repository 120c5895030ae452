/*
 * Describes an index key computed by applying a function to the values of one to four named
 * recordset fields. It also holds the data type name of the computed value and the sort direction.
 * Each static field factory pairs an arity with the matching serializable function interface and
 * starts ascending. The function is kept as a plain Object, and the number of source field names
 * shows which interface it implements. Instances never change; withDescending returns a new one.
 */
package com.melritix.commons.recordset.index;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.function.SerializableBiFunction;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.function.SerializableFunction3;
import com.melritix.commons.function.SerializableFunction4;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A field used in an index that is derived from one or more recordset fields.
 */
@Immutable
public final class DerivedIndexedFieldSpec extends IndexedFieldSpec {
    /**
     * Immutable and ordered; equality compares names position by position.
     */
    private final List<String> fieldNames;
    private final String dataType;
    private final Object function; //we don't know the parameter types at compile time

    /**
     * The only constructor, reached only through the field factories and withDescending, so
     * fieldNames always holds one to four entries.
     */
    private DerivedIndexedFieldSpec(List<String> fieldNames, String dataType, Object function, boolean descending) {
        super(descending);
        ValidationUtils.checkNull(fieldNames);
        ValidationUtils.checkNull(function);
        this.fieldNames = CollectionUtils.toImmutableList(fieldNames);
        this.dataType = dataType;
        this.function = function;
    }
    
    /**
     * One source field and a one-argument function; call descending() on the result to reverse the
     * order.
     */
    public static DerivedIndexedFieldSpec field(String sourceFieldName, SerializableFunction<?, ?> function, String dataType) {
        return new DerivedIndexedFieldSpec(Arrays.asList(sourceFieldName), dataType, function, false);
    }
    
    public static DerivedIndexedFieldSpec field(String sourceFieldName1, String sourceFieldName2,
        SerializableBiFunction<?, ?, ?> function, String dataType) {
        
        return new DerivedIndexedFieldSpec(
            Arrays.asList(sourceFieldName1, sourceFieldName2), dataType, function, false);
    }
    
    public static DerivedIndexedFieldSpec field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3,
        SerializableFunction3<?, ?, ?, ?> function, String dataType) {
        
        return new DerivedIndexedFieldSpec(
            Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3), dataType, function, false);
    }
    
    /**
     * Four source fields is the largest arity the factories offer.
     */
    public static DerivedIndexedFieldSpec field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3,
        String sourceFieldName4, SerializableFunction4<?, ?, ?, ?, ?> function, String dataType) {
        
        return new DerivedIndexedFieldSpec(
            Arrays.asList(sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4), dataType, function, false);
    }
    
    /**
     * Copies every component except the direction; the covariant return keeps the derived type for
     * callers.
     */
    @Override
    public DerivedIndexedFieldSpec withDescending(boolean descending) {
        return new DerivedIndexedFieldSpec(fieldNames, dataType, function, descending);
    }

    @Override
    public List<String> getSourceFieldNames() {
        return fieldNames;
    }
    
    public String getDataType() {
        return dataType;
    }
    
    public Object getFunction() {
        return function;
    }
    
    /**
     * The function is compared by its own equals, so two separately created lambdas with the same
     * body normally make unequal specs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        
        if (! (o instanceof DerivedIndexedFieldSpec))
            return false;
        
        DerivedIndexedFieldSpec difs = (DerivedIndexedFieldSpec)o;
        
        return descending == difs.descending 
            && fieldNames.equals(difs.fieldNames) 
            && dataType.equals(difs.dataType)
            && function.equals(difs.function);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same four components that equals compares, so equal specs hash alike.
        return Objects.hash(fieldNames.hashCode(), dataType.hashCode(), function.hashCode(), descending);
    }
    
    @Override
    public String toString() {
        return "DerivedIndexedFieldSpec[" +
            "fieldNames=" + fieldNames +
            ",dataType=" + dataType +
            ",function=" + function +
            ",descending=" + descending +
        "]";
    }
}
