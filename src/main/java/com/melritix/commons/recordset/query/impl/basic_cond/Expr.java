package com.melritix.commons.recordset.query.impl.basic_cond;

import com.google.common.collect.Sets;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.FieldSource;
import com.melritix.commons.recordset.query.impl.RecordFilter;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**<p>
 * A logical expression used as a record filter.
 * An expression's classes can be divided into two categories: compound expression (i.e., {@link AndExpr} and {@link OrExpr}),
 * and simple expression ({@link TrueExpr}, {@link FalseExpr}, {@link FieldExpr}).
 * </p>
 */
@Immutable
public abstract class Expr
implements RecordFilter
{

	/**
	 * Each placeholder in the expression takes the next value from parameters. Implementations
	 * must consume values in textual order.
	 */
	public abstract Expr resolve(
			List<RecordsetWithAlias> recordsets,
			RecordsetProviderImpl provider,
			Iterator<Object> parameters)
		throws RecordsetException;

	/**
	 * Returns the negation of this expression.
	 * Here, negation is performed by recursively applying the DeMorgan rules.
	 * @return the negation of this expression.
	 */
	public abstract Expr negate();

	/**
	 * Simple expressions are already minimal; compound expressions override this.
	 */
	public Expr simplify()
	throws IllegalStateException
	{
		return this;
	}

	/**
	 * Tries to simplify the logical OR of this expression and the expression specified as an argument
	 * into a single {@link SimpleExpr}. This is only attempted if both expressions are simple expressions.
	 * @param expr
	 * @return Null if this expression cannot be simplified in combination with the expression specified as an argument.
	 */
	public SimpleExpr simpleOr(Expr expr)
	throws IllegalStateException
	{
		ValidationUtils.checkNull(expr);

		if(	this instanceof SimpleExpr &&
			expr instanceof SimpleExpr)
			return ((SimpleExpr)this).simpleOr((SimpleExpr)expr);
		else
			return null;
	}

	/**
	 * Tries to simplify the logical AND of this expression and the expression specified as an argument
	 * into a single {@link SimpleExpr}. This is only attempted if both expressions are simple expressions.
	 * @param expr the expression to combine with.
	 * @return a simplified expression or null
	 *         if this expression cannot be simplified in combination with the expression specified as an argument.
	 */
	public SimpleExpr simpleAnd(Expr expr)
	throws IllegalStateException
	{
		ValidationUtils.checkNull(expr);

		if(	this instanceof SimpleExpr &&
			expr instanceof SimpleExpr)
			return ((SimpleExpr)this).simpleAnd((SimpleExpr)expr);
		else
			return null;
	}

	/**
	 * Returns an equivalent expression in DNF (Disjunctive Normal Form).<p>
	 *   If the simplified expression is not yet normalized, it is rebuilt as the disjunction of
	 *   its non-contradictory minterms over the field expressions it contains, then simplified again.</p>
	 * @return the normalized expression.
	 */
	public Expr normalize()
	throws IllegalStateException
	{
		final Expr expr = simplify();
		// Already-normalized expressions skip the truth-table rebuild in normalizeImpl, which is
		// exponential.
		if(expr.isNormalized())
			return expr;
		else
			return normalizeImpl(expr).simplify();
	}

	/**
	 * @return true if this expression is normalized, i.e., is a sum (disjunction) of simple products (conjunction of simple boolean expressions).
	 */
	public boolean isNormalized()
	{
		// Unknown Expr subclasses are rejected rather than treated as normalized.
		if(this instanceof SimpleExpr)
			return true;
		else if(this instanceof AndExpr)
			return isSimpleProduct((AndExpr)this);
		else if(this instanceof OrExpr)
			return isSumOfProducts((OrExpr)this);
		else
			throw new RuntimeException("unhandled expression type: " + this.getClass().getName());
	}

	/**
	 * Every child must be a FieldExpr. A TrueExpr or FalseExpr child makes the product non-simple.
	 */
	private static boolean isSimpleProduct(AndExpr expr)
	{
		ValidationUtils.checkNull(expr);

		return expr.getExprs()
				.stream()
				.allMatch(FieldExpr.class::isInstance);
	}

	private static boolean isSumOfProducts(OrExpr expr)
	{
		ValidationUtils.checkNull(expr);

		return expr.getExprs().stream()
				.allMatch(e ->
							(e instanceof FieldExpr) ||
							(	(e instanceof AndExpr) &&
								isSimpleProduct((AndExpr)e)));
	}

	/**
	 * Truth-table rebuild. Each distinct field expression is treated as an independent boolean
	 * variable. For n terms, all 2^n assignments are tried: 3 terms give 8 products, each listing
	 * all 3 terms, some negated. Guava's powerSet rejects sets of more than 30 elements.
	 */
	private static Expr normalizeImpl(Expr expr)
	{
		ValidationUtils.checkNull(expr);

		// Duplicates collapse through FieldExpr equals/hashCode, so "x < ?" appearing twice counts
		// as one variable.
		Set<FieldExpr> terms = new HashSet<>();
		getFieldExprs(expr, terms);

		final List<AndExpr> ands = new ArrayList<AndExpr>();

		for(Set<FieldExpr> trueTerms : Sets.powerSet(terms))
		{
			List<Expr> allTrueTerms = new ArrayList<Expr>(trueTerms);
			allTrueTerms.addAll(
						CollectionUtils.setDifference(terms, trueTerms)
						.stream()
						.map(FieldExpr::negate)
						.collect(Collectors.toList()));

			final AndExpr product = new AndExpr(allTrueTerms);

			// Assignments that cannot happen, such as "x is null" together with "x is not null",
			// simplify to FalseExpr and are dropped. Only assignments where the original
			// expression is true are kept.
			if(	(! product.simplify().equals(FalseExpr.getInstance())) &&
				evaluate(expr, trueTerms))
				ands.add(product);
		}

		return new OrExpr(ands);
	}

	/**
	 * Only FieldExpr leaves are collected; TrueExpr and FalseExpr carry no variable.
	 */
	private static void getFieldExprs(Expr expr, Collection<FieldExpr> outFieldExprs)
	{
		ValidationUtils.checkNull(expr);
		ValidationUtils.checkNull(outFieldExprs);

		if(expr instanceof CompoundExpr)
		{
			for(Expr expr2 : ((CompoundExpr)expr).getExprs())
				getFieldExprs(expr2, outFieldExprs);
		}
		else if(expr instanceof FieldExpr)
			outFieldExprs.add((FieldExpr)expr);
	}

	/**
	 * A FieldExpr is true exactly when it is in the set. An empty AndExpr evaluates to true, and
	 * an empty OrExpr to false.
	 */
	private static boolean evaluate(Expr expr, Set<FieldExpr> trueFieldExprs)
	{
		ValidationUtils.checkNull(expr);
		ValidationUtils.checkNull(trueFieldExprs);

		if(expr instanceof FieldExpr)
			return trueFieldExprs.contains(expr);
		else if(expr instanceof AndExpr)
		{
			for(Expr expr2 : ((AndExpr)expr).getExprs())
				if(! evaluate(expr2, trueFieldExprs))
					return false;
			return true;
		}
		else if(expr instanceof OrExpr)
		{
			for(Expr expr2 : ((OrExpr)expr).getExprs())
				if(evaluate(expr2, trueFieldExprs))
					return true;
			return false;
		}
		else if(expr instanceof TrueExpr)
			return true;
		else if(expr instanceof FalseExpr)
			return false;
		else
			throw new RuntimeException("unhandled expression type: " + expr.getClass().getName());
	}

	/**
	 * Leaves without fields depend on nothing. FieldExpr and CompoundExpr override this.
	 */
	public boolean dependsOnAnyField(List<Recordset> recordsets, List<FieldSource> fieldSources)
	{
		ValidationUtils.checkNull(recordsets);
		ValidationUtils.checkNull(fieldSources);
		return false;
	}

	/**
	 * At top level the expression is formatted without enclosing parentheses.
	 */
	public final String format()
	{
		return format(false);
	}

	public abstract String format(boolean subexpression);

}
