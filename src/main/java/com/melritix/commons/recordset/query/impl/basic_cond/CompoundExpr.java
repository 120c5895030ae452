/*
 * Holds the ordered, immutable list of child expressions used by AND and OR nodes, and supplies
 * the behaviour both share: resolving children and checking field dependencies. Subclasses rebuild
 * themselves from getResolvedExprs, and negate is narrowed so that it yields another compound.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.FieldSource;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Base class for logical AND and OR expressions of sub-expressions.
 *
 */
@Immutable
public abstract class CompoundExpr
extends Expr
{

	protected final List<Expr> exprs;


	public CompoundExpr(Expr... exprs)
	{
		this(Arrays.asList(exprs));
	}

	public CompoundExpr(Collection<? extends Expr> exprs)
	{
		ValidationUtils.checkNull(exprs);
		this.exprs = CollectionUtils.toImmutableList(exprs);
	}

	/**
	 * Returns the list of child expressions
	 * @return The list of child expressions
	 */
	public List<Expr> getExprs()
	{
		return exprs;
	}

	protected List<Expr> getResolvedExprs(
			List<RecordsetWithAlias> recordsets,
			RecordsetProviderImpl provider,
			Iterator<Object> parameters)
	{
		// Children are resolved left to right on the shared iterator, so placeholders take
		// parameters in the order they appear in the expression.
		return exprs.stream()
				.map(expr -> expr.resolve(recordsets, provider, parameters))
				.collect(ImmutableCollectors.toImmutableList());
	}

	@Override
	public abstract CompoundExpr negate();

	@Override
	public boolean dependsOnAnyField(List<Recordset> recordsets, List<FieldSource> fieldSources)
	{
		ValidationUtils.checkNull(recordsets);
		ValidationUtils.checkNull(fieldSources);

		// Returns on the first child that depends on one of the field sources; with no children
		// the result is false.
		for(Expr expr : exprs)
		{
			final boolean b = expr.dependsOnAnyField(recordsets, fieldSources);
			if(b)
				return true;
		}
		return false;
	}

}
