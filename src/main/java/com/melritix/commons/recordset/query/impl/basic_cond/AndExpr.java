/*
 * Represents the conjunction of its sub-expressions as a record filter: accept passes a record
 * only when every child accepts it, and negate applies De Morgan to produce an OrExpr of negated
 * children. simplify flattens nested ANDs, drops true children, stops early on a false child and
 * merges pairs of children through simpleAnd. resolve rebuilds the conjunction from the resolved
 * children, which take parameters in child order. equals first compares child lists, then falls
 * back to CollectionUtils.setEquals, and hashCode hashes the children as a set, so the hash does
 * not depend on child order.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.query.impl.RecordsetWithAlias;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class AndExpr
extends CompoundExpr
{
	
	public AndExpr(Expr... exprs)
	{
		super(exprs);
	}

	public AndExpr(Collection<? extends Expr> exprs)
	{
		super(exprs);
	}

	@Override
	public Expr resolve(
			List<RecordsetWithAlias> recordsets,
			RecordsetProviderImpl provider,
			Iterator<Object> parameters)
			throws RecordsetException
	{
		return new AndExpr(
				getResolvedExprs(recordsets, provider, parameters));
	}

	@Override
	public OrExpr negate()
	{
		return new OrExpr(exprs.stream()
				.map(Expr::negate)
				.collect(ImmutableCollectors.toImmutableList()));
	}

	@Override
	public Expr simplify()
	{
		//try to simplify all sub-expressions
		
		List<Expr> exprs = new ArrayList<Expr>();
		for(Expr expr : this.exprs)
		{
			expr = expr.simplify();
			
			// A false child makes the whole conjunction false, so it is returned at once. A true
			// child adds nothing and is skipped. A nested AndExpr has its children spliced in so
			// that the pair loop below can merge them with their siblings.
			if(expr instanceof FalseExpr)
				return expr;
			else if(expr instanceof TrueExpr)
				//ignore this sub-expression
			{}
			else if(expr instanceof AndExpr)
				exprs.addAll(
						((AndExpr)expr).getExprs());
			else
				exprs.add(expr);
		}
		

		//try to get rid of redundant or conflicting sub-expressions

		for(int i=0; i < exprs.size() - 1; i++)
		{
			Expr expr1 = exprs.get(i);

			for(int j=i + 1; j < exprs.size(); j++)
			{
				Expr expr2 = exprs.get(j);


				// simpleAnd returns null when the pair cannot become one simple expression; only
				// then is plain equality tried, so two identical relations reduce to one.
				Expr combi = expr1.simpleAnd(expr2);

				if(	combi == null &&
					expr1.equals(expr2))
					//if sub-expressions are equal, one of them can be ignored
					combi = expr1;

				if(combi != null)
				{
					if(combi instanceof FalseExpr)
						//a sub-expression is always false (two sub-expressions are contradictory) -> entire AndExpr is always false
						return combi;

					//replace the existing sub-expressions by this combined sub-expression
					expr1 = combi;
					// The merged result takes position i and is kept as expr1 so it can merge with
					// later children. j is decremented after removal so the inner loop revisits
					// the element that slid into slot j.
					exprs.set(i, expr1);
					exprs.remove(j--);
				}
			}
		}

		//at this point, simplification is finished

		switch(exprs.size())
		{
		// Every child was true or merged away, and an empty conjunction is true; a single survivor
		// needs no AndExpr wrapper.
		case 0:
			return TrueExpr.getInstance();

		case 1:
			return exprs.get(0);

		default:
			return 	new AndExpr(exprs); 
		}
	}

	@Override
	public boolean accept(List<InternalRecordReader> readers)
	{
		for(Expr e : exprs)
			if(! e.accept(readers))
				return false;
		return true;
	}

	@Override
	public String format(boolean subexpression)
	{
		if(exprs.isEmpty())
			return "true";

		final String formatted =
				exprs.stream()
				.map(expr -> expr.format(true))
				.collect(Collectors.joining(" and "));

		return subexpression ?
				String.format("(%s)", formatted) :
					formatted;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(! (o instanceof AndExpr))
			return false;
		AndExpr expr = (AndExpr)o;
		return this.exprs.equals(expr.exprs) ||
				(CollectionUtils.setEquals(this.exprs, expr.exprs));
	}

	public int hashCode()
	{
		return Objects.hash(1169299020, new HashSet<Expr>(exprs));
	}

	@Override
	public String toString()
	{
		return "AndExpr" + "[exprs=" + exprs + "]";
	}

}
