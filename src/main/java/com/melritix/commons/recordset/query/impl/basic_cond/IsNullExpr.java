/*
 * Tests whether the named field's value is null in the current row. resolve turns the name into a
 * recordset position and a field position. It returns a new instance that accept can evaluate, or
 * constant false when the field cannot hold null. negate and withRecordsetIndex keep both indices,
 * so their results need no second resolve.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.RecordsetImplUtils;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.util.ValidationUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Expression "<em>fieldName</em> {@code is null}".
 */
@Immutable
public final class IsNullExpr extends CheckNullExpr {

    /**
     * The -1 indices mark the unresolved state that accept refuses.
     */
    public IsNullExpr(String fieldName) {
        this(fieldName, -1, -1);
    }

    public IsNullExpr(String fieldName, int recordsetIndex, int fieldIndex) {
        super(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public IsNullExpr withRecordsetIndex(int recordsetIndex) {
        return new IsNullExpr(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public IsNotNullExpr negate() {
        // The negation keeps both indices, so negating a resolved test gives an IsNotNullExpr that
        // accept can use at once.
        return new IsNotNullExpr(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public boolean accept(List<InternalRecordReader> readers) {
        if (recordsetIndex < 0) {
            throw new IllegalStateException("expression has not been resolved");
        }
        // readers is indexed like the recordsets list passed to resolve, and fieldIndex is the
        // position within that recordset.
        Object fieldValue = readers.get(recordsetIndex).getFieldValue(fieldIndex);
        return fieldValue == null;
    }

    @Override
    public Expr resolve(List<RecordsetWithAlias> recordsets, RecordsetProviderImpl provider, Iterator<Object> parameters) throws RecordsetException {
        ValidationUtils.checkNull(recordsets);
        ValidationUtils.checkNull(provider);
        ValidationUtils.checkNull(parameters);
        ImmutablePair<String, Integer> field = RecordsetImplUtils.resolveField(fieldName, recordsets);
        String fieldName = field.getFirst();
        int recordsetIndex = field.getSecond();
        int fieldIndex = recordsets.get(recordsetIndex).getRecordset().getFieldIndex(fieldName);
        // A non-nullable field never holds null, so "x is null" can never match and folds to
        // FalseExpr, which OrExpr.simplify then drops.
        if (!recordsets.get(recordsetIndex).getRecordset().getField(fieldName).isNullable()) {
            return FalseExpr.getInstance();
        }
        // Uses the resolved field name, with the indices found for it.
        return new IsNullExpr(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public String format(boolean subexpression) {
        return String.format("%s is null", fieldName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IsNullExpr)) {
            return false;
        }
        IsNullExpr ine = (IsNullExpr) o;
        // Equality looks only at the field name, and hashCode also leaves the indices out.
        return fieldName.equals(ine.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(1793643660, fieldName);
    }

    @Override
    public String toString() {
        return "IsNullExpr[fieldName=" + fieldName + ",recordsetIndex=" + recordsetIndex + ",fieldIndex=" + fieldIndex + "]";
    }
}
