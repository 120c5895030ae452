package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.query.impl.DirectFieldSource;
import com.melritix.commons.recordset.query.impl.FieldSource;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Leaf condition on one field, identified by name, recordset index and field index.
 */
@Immutable
public abstract class FieldExpr
extends SimpleExpr
{
	
	protected final String fieldName;
	
	protected final int recordsetIndex;
	protected final int fieldIndex;


	public FieldExpr(
			String fieldName,
			int recordsetIndex,
			int fieldIndex)
	{
		ValidationUtils.checkNull(fieldName);
		this.fieldName = fieldName;
		
		this.recordsetIndex = recordsetIndex;
		this.fieldIndex = fieldIndex;
	}
	
	public String getFieldName()
	{
		return fieldName;
	}

	public int getFieldIndex()
	{
		return fieldIndex;
	}

	public int getRecordsetIndex()
	{
		return recordsetIndex;
	}
	
	public abstract FieldExpr withRecordsetIndex(int recordsetIndex);
	
	@Override
	public abstract FieldExpr negate();

	protected boolean hasSameField(FieldExpr expr)
	throws IllegalStateException
	{
		ValidationUtils.checkNull(expr);
		// Compares field names only. Recordset and field indices are ignored.
		return fieldName.equals(expr.fieldName);
	}

	/**
	 * @param expr
	 * @return <code>null</code> if <i>this</i> and <code>expr</code> have different field names;
	 * 		<br><code>TrueExpr</code> if no information about the boolean nullable field has been lost in the disjunction
	 * 		<br><i>this</i> if the information about the boolean nullable field is the same as the one in <code>expr</code>
	 * 		<br><code>expr</code> if more information about the boolean nullable field in the disjunction could be preserved
	 */
	public SimpleExpr simpleOr(FieldExpr expr)
	throws IllegalStateException
	{
		ValidationUtils.checkNull(expr);

		if(! hasSameField(expr))
			return null;

		final FieldExpr expr1 = this;
		final FieldExpr expr2 = expr;

		//now we try to construct a new simpler expression

		if(expr1 instanceof RelationExpr)
		{
			if(expr2 instanceof RelationExpr)
				return ((RelationExpr)expr1).simpleOr((RelationExpr)expr2);
			else if(expr2 instanceof IsNullExpr)
				return ((RelationExpr)expr1).withAcceptNull(true);
			else if(expr2 instanceof IsNotNullExpr)
				return ((RelationExpr)expr1).isAcceptNull() ? TrueExpr.getInstance() : expr2;
		}
		else if(expr2 instanceof RelationExpr)
		{
			//expr1 is IsNull or IsNotNull
			if(expr1 instanceof IsNullExpr)
			 	return ((RelationExpr)expr2).withAcceptNull(true);
			else if(expr1 instanceof IsNotNullExpr)
				return ((RelationExpr)expr2).isAcceptNull() ? TrueExpr.getInstance() : expr1;
		}

		// Two null checks, or other combinations not handled above, are not combined here.
		return null;
	}

	/**
	 * @param expr
	 * @return <code>null</code> if <i>this</i> and <code>expr</code> have different field names
	 * 		<br><code>FalseExpr</code> if the conjunction leads to a contradiction
	 * 		<br><i>this</i> if the information about the boolean nullable field is the same as the one in <code>expr</code>
	 * 		<br><code>expr</code> if more information about the boolean nullable field in the conjunction could be preserved
	 */
	public SimpleExpr simpleAnd(FieldExpr expr)
	throws IllegalStateException
	{
		ValidationUtils.checkNull(expr);

		if(! hasSameField(expr))
			return null;

		final FieldExpr expr1 = this;
		final FieldExpr expr2 = expr;

		//now we try to construct a new simpler expression

		if(expr1 instanceof RelationExpr)
		{
			if(expr2 instanceof RelationExpr)
				return ((RelationExpr)expr1).simpleAnd((RelationExpr)expr2);
			else if(expr2 instanceof IsNullExpr)
				return ((RelationExpr)expr1).isAcceptNull() ? expr2 : FalseExpr.getInstance();
			else if(expr2 instanceof IsNotNullExpr)
				return ((RelationExpr)expr1).withAcceptNull(false);
		}
		else if(expr2 instanceof RelationExpr)
		{
			//expr1 is IsNull or IsNotNull
			if(expr1 instanceof IsNullExpr)
				return ((RelationExpr)expr2).isAcceptNull() ? expr1 : FalseExpr.getInstance();
			else if(expr1 instanceof IsNotNullExpr)
				return ((RelationExpr)expr2).withAcceptNull(false);
		}

		return null;
	}

	@Override
	public boolean dependsOnAnyField(List<Recordset> recordsets, List<FieldSource> fieldSources)
	{
		ValidationUtils.checkNull(recordsets);
		ValidationUtils.checkNull(fieldSources);
		
		for(FieldSource fieldSource : fieldSources)
		{
			// Only direct field sources can match a field; other source kinds are skipped.
			if(! (fieldSource instanceof DirectFieldSource))
				continue;
			
			final DirectFieldSource directFieldSource = (DirectFieldSource)fieldSource;
			// Matches when the source points to the same recordset and its name resolves to this
			// field index there. recordsetIndex must be a valid index into recordsets.
			if(	(directFieldSource.getRecordsetIndex() == recordsetIndex) &&
				(recordsets.get(recordsetIndex).getFieldIndex(
						directFieldSource.getFieldName()) == fieldIndex))
				return true;
		}
		return false;
	}

}
