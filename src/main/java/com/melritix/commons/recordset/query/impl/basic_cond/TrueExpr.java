/*
 * Singleton condition that accepts every row; negate yields the FalseExpr singleton, and resolve
 * returns the instance unchanged.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;

import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/*
 * Condition that is always true.
 */
@Immutable
public final class TrueExpr extends SimpleExpr
{
    /**
     * Created once at class load and handed out by getInstance.
     */
    private static final TrueExpr INSTANCE = new TrueExpr();


    public static TrueExpr getInstance()
    {
        return INSTANCE;
    }

    /**
     * The private constructor means INSTANCE is the only object this class creates for itself.
     */
    private TrueExpr()
    {}


    /**
     * Negates this object.
     */
    @Override
    public FalseExpr negate()
    {
        return FalseExpr.getInstance();
    }

    /**
     * Does nothing since no field names need to be resolved.
     */
    @Override
    public Expr resolve(List<RecordsetWithAlias> recordsets, RecordsetProviderImpl provider,
                        Iterator<Object> parameters)
            throws RecordsetException
    {
        // No parameter is read from the iterator, so resolving this expression consumes none.
        return this;
    }

    /**
     * Always returns true for every row in the recordset.
     */
    @Override
    public boolean accept(List<InternalRecordReader> readers)
    {
        return true;
    }

    @Override
    public String format(boolean subexpression)
    {
        return "true";
    }

    @Override
    public boolean equals(Object o)
    {
        // Any TrueExpr counts as equal, so equality does not rely on identity.
        return this == o || o instanceof TrueExpr;
    }

    @Override
    public int hashCode()
    {
        // A fixed value keeps the hash code consistent with equals for every instance.
        return 1067473276;
    }

    @Override
    public String toString()
    {
        return "TrueExpr";
    }
}
