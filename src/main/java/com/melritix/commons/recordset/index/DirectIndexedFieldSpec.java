/*
 * Describes an index key that is the value of one recordset field, taken as is, in ascending or
 * descending order. Instances never change: withDescending returns a new one, and two specs are
 * equal when field name and direction match.
 */
package com.melritix.commons.recordset.index;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DirectIndexedFieldSpec extends IndexedFieldSpec {
    private final String fieldName;

    /**
     * Null names are rejected here, so equals and hashCode can dereference fieldName.
     */
    public DirectIndexedFieldSpec(String fieldName, boolean descending) {
        super(descending);
        ValidationUtils.checkNull(fieldName);
        this.fieldName = fieldName;
    }

    @Override
    public IndexedFieldSpec withDescending(boolean descending) {
        return new DirectIndexedFieldSpec(fieldName, descending);
    }
    
    public String getFieldName() {
        return fieldName;
    }    
    
    @Override
    public List<String> getSourceFieldNames() {
        // Wraps the single name in a list, so callers can treat direct and derived specs alike.
        return Arrays.asList(fieldName);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        
        if (! (o instanceof DirectIndexedFieldSpec))
            return false;
        
        DirectIndexedFieldSpec difs = (DirectIndexedFieldSpec)o;
        
        return descending == difs.descending
            && fieldName.equals(difs.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName.hashCode(), descending);
    }
    
    @Override
    public String toString() {
        return "DirectIndexedFieldSpec[" +
            "fieldName=" + fieldName +
            ",descending=" + descending +
        "]";
    }
}
