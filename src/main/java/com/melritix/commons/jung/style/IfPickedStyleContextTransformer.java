/*
 * Chooses between two results by whether a StyleContext is picked, ignoring highlighting. Each
 * constructor forwards the shared predicate plus two branches, given as transformers or fixed
 * values, to IfTransformer.
 */
package com.melritix.commons.jung.style;

import com.melritix.commons.functor.transformers.IfTransformer;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

public final class IfPickedStyleContextTransformer<O> extends IfTransformer<StyleContext<?>,O>
{
	/**
	 * Stateless and shared by every instance. A null context throws NullPointerException.
	 */
	private static final Predicate<StyleContext<?>> IS_PICKED = new Predicate<StyleContext<?>>() {
		public boolean evaluate( StyleContext<?> context )
		{
			return context.isPicked();
		}
	};

	public IfPickedStyleContextTransformer( Transformer<? super StyleContext<?>,O> trueTransformer,
		Transformer<? super StyleContext<?>,O> falseTransformer )
	{
		super( IS_PICKED, trueTransformer, falseTransformer );
	}

	public IfPickedStyleContextTransformer( Transformer<? super StyleContext<?>,O> trueTransformer,
		O falseValue )
	{
		super( IS_PICKED, trueTransformer, falseValue );
	}

	public IfPickedStyleContextTransformer( O trueValue,
		Transformer<? super StyleContext<?>,O> falseTransformer )
	{
		super( IS_PICKED, trueValue, falseTransformer );
	}

	public IfPickedStyleContextTransformer( O trueValue,
		O falseValue )
	{
		super( IS_PICKED, trueValue, falseValue );
	}
}
