/*
 * Holds a condition string with ? placeholders plus its parameter values, and turns them into a
 * resolved Expr. resolve must be called before getExpression or getFilter, which throw
 * IllegalStateException until then. It parses the string, binds parameters to placeholders through
 * one shared iterator, rejects leftover parameters, and stores the normalized result. The resolved
 * expression is the only mutable state, and calling resolve again replaces it.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.RecordFilter;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A basic condition is a logical expression.
 * Similarly to a <code>PreparedStatement</code>, the expression may contain parameter placeholders (<code>?</code>)
 * whose values are provided to the <code>BasicCondition</code> constructor.
 *
 */
public final class BasicCondition
{

	private final String expression;
	private final List<Object> parameters;

	private Expr resolvedExpr;


	public BasicCondition(
			final String expression,
			final Object... parameters)
	{
		this(expression, Arrays.asList(parameters));
	}

	public BasicCondition(
			final String expression,
			final List<Object> parameters)
	{
		ValidationUtils.checkNull(expression);
		ValidationUtils.checkNull(parameters);
		this.expression = expression;
		this.parameters = CollectionUtils.toImmutableList(parameters);
	}

	public String getExpressionString()
	{
		return expression;
	}

	public List<Object> getParameters()
	{
		return parameters;
	}

	public void resolve(
			final List<RecordsetWithAlias> recordsets,
			final RecordsetProviderImpl provider)
					throws RecordsetException
	{
		ValidationUtils.checkNull(recordsets);
		ValidationUtils.checkNull(provider);

		Expr expr = BasicConditionParser.parse(this.expression);
		// One iterator is handed down the whole tree, so each placeholder consumes the next value
		// in list order.
		final Iterator<Object> parametersIter = this.parameters.iterator();
		expr = expr.resolve(recordsets, provider, parametersIter);
		// Leftover values mean more parameters than placeholders, e.g. "size < ?" with two
		// parameters fails here.
		if(parametersIter.hasNext())
			throw new RecordsetException("too many condition parameters");
		// normalize returns a simplified expression in disjunctive normal form.
		expr = expr.normalize();

		// Assigned only after every step succeeded, so a failed resolve leaves any earlier result
		// in place.
		this.resolvedExpr = expr;
	}

	public Expr getExpression()
	throws IllegalStateException
	{
		if(resolvedExpr == null)
			throw new IllegalStateException("basic condition has not been resolved");
		return resolvedExpr;
	}

	public RecordFilter getFilter()
	throws IllegalStateException
	{
		return this.getExpression();
	}

}
