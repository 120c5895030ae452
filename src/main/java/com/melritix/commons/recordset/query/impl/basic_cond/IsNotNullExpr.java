/*
 * Tests whether a named field holds a non-null value in the current row of a query over several
 * recordsets. An instance starts unresolved, with both indices at -1. resolve finds the field
 * among the aliased recordsets and returns one of two things: a copy holding its recordset and
 * field positions, or constant true when the field is not nullable. Only a resolved instance may
 * be evaluated by accept.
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
 * Expression "<em>fieldName</em> {@code is not null}".
 */
@Immutable
public final class IsNotNullExpr extends CheckNullExpr {

    public IsNotNullExpr(String fieldName) {
        this(fieldName, -1, -1);
    }

    public IsNotNullExpr(String fieldName, int recordsetIndex, int fieldIndex) {
        super(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public IsNotNullExpr withRecordsetIndex(int recordsetIndex) {
        return new IsNotNullExpr(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public IsNullExpr negate() {
        return new IsNullExpr(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public boolean accept(List<InternalRecordReader> readers) {
        // Only the recordset index marks resolution, and readers must be ordered like the
        // recordsets list that was given to resolve.
        if (recordsetIndex < 0) {
            throw new IllegalStateException("expression has not been resolved");
        }
        Object fieldValue = readers.get(recordsetIndex).getFieldValue(fieldIndex);
        return fieldValue != null;
    }

    @Override
    public Expr resolve(List<RecordsetWithAlias> recordsets, RecordsetProviderImpl provider, Iterator<Object> parameters) throws RecordsetException {
        ValidationUtils.checkNull(recordsets);
        ValidationUtils.checkNull(provider);
        ValidationUtils.checkNull(parameters);
        // resolveField yields the name to use plus the position of the recordset holding it, and
        // that name, not the one given, drives the lookups below.
        ImmutablePair<String, Integer> field = RecordsetImplUtils.resolveField(fieldName, recordsets);
        String fieldName = field.getFirst();
        int recordsetIndex = field.getSecond();
        int fieldIndex = recordsets.get(recordsetIndex).getRecordset().getFieldIndex(fieldName);
        // A field declared not nullable can never hold null, so the test folds to a constant: "id
        // is not null" on a non-nullable id becomes TrueExpr.
        if (!recordsets.get(recordsetIndex).getRecordset().getField(fieldName).isNullable()) {
            return TrueExpr.getInstance();
        }
        return new IsNotNullExpr(fieldName, recordsetIndex, fieldIndex);
    }

    @Override
    public String format(boolean subexpression) {
        return String.format("%s is not null", fieldName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IsNotNullExpr)) {
            return false;
        }
        IsNotNullExpr inne = (IsNotNullExpr) o;
        // Only the field name is compared, so a resolved and an unresolved instance for the same
        // name are equal, and hashCode likewise leaves the indices out.
        return fieldName.equals(inne.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(461297453, fieldName);
    }

    @Override
    public String toString() {
        return "IsNotNullExpr[fieldName=" + fieldName + ",recordsetIndex=" + recordsetIndex + ",fieldIndex=" + fieldIndex + "]";
    }
}
