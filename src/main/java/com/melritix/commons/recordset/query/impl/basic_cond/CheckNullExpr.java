/*
 * Base for null checks on a field, with rules for merging two checks that share a field name. OR
 * of a check and its opposite is TrueExpr, AND of them is FalseExpr, and two checks of the same
 * kind reduce to this. Different field names return null, meaning no merge.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.util.ValidationUtils;

public abstract class CheckNullExpr
extends FieldExpr
{

	public CheckNullExpr(
			String fieldName,
			int recordsetIndex,
			int fieldIndex)
	{
		super(fieldName, recordsetIndex, fieldIndex);
	}

	/**
	 * @param expr
	 * @return <code>null</code> if <i>this</i> and <code>expr</code> have different field names.
	 */
	public SimpleExpr simpleOr(CheckNullExpr expr)
	throws IllegalStateException
	{
		ValidationUtils.checkNull(expr);
		if(! hasSameField(expr))
			return null;

		// The kind comes from the runtime class: IsNullExpr counts as a null check, and any other
		// subclass is treated as a not-null check.
		final boolean isNull1 = this instanceof IsNullExpr;
		final boolean isNull2 = expr instanceof IsNullExpr;

		if(isNull1)
			return isNull2 ? this : TrueExpr.getInstance();
		else
			return isNull2 ? 	TrueExpr.getInstance() : this;
	}

	@Override
	public abstract CheckNullExpr negate();

	/**
	 * @param expr
	 * @return <code>null</code> if <i>this</i> and <code>expr</code> have different field names.
	 */
	public SimpleExpr simpleAnd(CheckNullExpr expr)
	throws IllegalStateException
	{
		ValidationUtils.checkNull(expr);
		if(! hasSameField(expr))
			return null;

		final boolean isNull1 = this instanceof IsNullExpr;
		final boolean isNull2 = expr instanceof IsNullExpr;

		if(isNull1)
			return isNull2 ? this : FalseExpr.getInstance();
		else
			return isNull2 ? FalseExpr.getInstance() : this;
	}

}
