/*
 * Base type for the parts of an index key: each part names the recordset fields it reads and a
 * sort direction. The static field factories build either kind. One name gives a direct ascending
 * spec, while names plus a serializable function give a derived spec through
 * DerivedIndexedFieldSpec. ascending() and descending() go through the subclass's withDescending,
 * which returns a new spec and leaves this one unchanged.
 */
package com.melritix.commons.recordset.index;

import com.melritix.commons.function.SerializableBiFunction;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.function.SerializableFunction3;
import com.melritix.commons.function.SerializableFunction4;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class IndexedFieldSpec implements Serializable {

    protected boolean descending;
    
    /**
     * Package-private, so every subclass must live in this package.
     */
    IndexedFieldSpec(boolean descending) {
        this.descending = descending;
    }
    
    /**
     * Starts ascending; chain descending() to reverse it, e.g. field("age").descending().
     */
    public static IndexedFieldSpec field(String fieldName) {
        return new DirectIndexedFieldSpec(fieldName, false);
    }

    public static DerivedIndexedFieldSpec field(String sourceFieldName, 
            SerializableFunction<?, ?> function, String dataType) {
        return DerivedIndexedFieldSpec.field(sourceFieldName, function, dataType);
    }
    
    public static DerivedIndexedFieldSpec field(String sourceFieldName1, String sourceFieldName2,
        SerializableBiFunction<?, ?, ?> function, String dataType) {
        
        return DerivedIndexedFieldSpec.field(sourceFieldName1, sourceFieldName2, function, dataType);
    }
    
    public static DerivedIndexedFieldSpec field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3,
        SerializableFunction3<?, ?, ?, ?> function, String dataType) {
        
        return DerivedIndexedFieldSpec.field(sourceFieldName1, sourceFieldName2, sourceFieldName3, function, dataType);
    }
    
    public static DerivedIndexedFieldSpec field(String sourceFieldName1, String sourceFieldName2, String sourceFieldName3,
        String sourceFieldName4, SerializableFunction4<?, ?, ?, ?, ?> function, String dataType) {
        
        return DerivedIndexedFieldSpec.field(
            sourceFieldName1, sourceFieldName2, sourceFieldName3, sourceFieldName4, function, dataType);
    }    
    
    public IndexedFieldSpec ascending() {
        return withDescending(false);
    }
    
    public IndexedFieldSpec descending() {
        return withDescending(true);
    }
    
    public abstract IndexedFieldSpec withDescending(boolean descending);
    
    public boolean isDescending() {
        return descending;
    }
    
    /**
     * IndexDef.containsField searches these lists, so a name listed here marks the index as using
     * that field.
     */
    public abstract List<String> getSourceFieldNames();
}
