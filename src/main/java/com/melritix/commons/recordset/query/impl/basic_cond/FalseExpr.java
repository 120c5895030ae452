/*
 * Constant expression that rejects every record. Only one instance is ever created. It resolves to
 * itself without consuming parameters, negates to TrueExpr and formats as "false".
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;

import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class FalseExpr
extends SimpleExpr
{
	
	private static final FalseExpr INSTANCE = new FalseExpr();
	
	private FalseExpr()
	{}
	
	public static FalseExpr getInstance()
	{
		return INSTANCE;
	}
	
	@Override
	public Expr resolve(
			List<RecordsetWithAlias> recordsets,
			RecordsetProviderImpl provider,
			Iterator<Object> parameters)
	throws RecordsetException
	{
		return this;
	}

	@Override
	public TrueExpr negate()
	{
		return TrueExpr.getInstance();
	}

	@Override
	public boolean accept(List<InternalRecordReader> readers)
	{
		return false;
	}

	@Override
	public String format(boolean subexpression)
	{
		return "false";
	}

	/**
	 * Any FalseExpr counts as equal, and the fixed hash keeps equal objects hashing alike;
	 * simplify code relies on this when comparing results against getInstance().
	 */
	public boolean equals(Object o)
	{
		return (this == o) || (o instanceof FalseExpr);
	}

	public int hashCode()
	{
		return 422326706;
	}

	public String toString()
	{
		return "FalseExpr";
	}

}
