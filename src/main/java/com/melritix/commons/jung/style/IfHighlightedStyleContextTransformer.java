/*
 * Picks between two results according to whether a StyleContext reports itself highlighted. Each
 * constructor passes a shared predicate and the two branches, given either as a transformer or as
 * a fixed value, to IfTransformer.
 */
package com.melritix.commons.jung.style;

import com.melritix.commons.functor.transformers.IfTransformer;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

public final class IfHighlightedStyleContextTransformer<O> extends IfTransformer<StyleContext<?>,O>
{
	/**
	 * Shared by all instances because it holds no state. A null context throws
	 * NullPointerException.
	 */
	private static final Predicate<StyleContext<?>> IS_HIGHLIGHTED = new Predicate<StyleContext<?>>() {
		public boolean evaluate( StyleContext<?> context )
		{
			return context.isHighlighted();
		}
	};

	public IfHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> trueTransformer,
		Transformer<? super StyleContext<?>,O> falseTransformer )
	{
		super( IS_HIGHLIGHTED, trueTransformer, falseTransformer );
	}

	public IfHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> trueTransformer,
		O falseValue )
	{
		super( IS_HIGHLIGHTED, trueTransformer, falseValue );
	}

	public IfHighlightedStyleContextTransformer( O trueValue,
		Transformer<? super StyleContext<?>,O> falseTransformer )
	{
		super( IS_HIGHLIGHTED, trueValue, falseTransformer );
	}

	public IfHighlightedStyleContextTransformer( O trueValue,
		O falseValue )
	{
		super( IS_HIGHLIGHTED, trueValue, falseValue );
	}
}
