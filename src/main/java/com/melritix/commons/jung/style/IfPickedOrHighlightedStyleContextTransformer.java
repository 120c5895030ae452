/*
 * Chooses one of two results depending on whether a StyleContext is picked or highlighted,
 * treating either state the same. Each constructor hands the shared predicate and the two
 * branches, as transformers or fixed values, to IfTransformer.
 */
package com.melritix.commons.jung.style;

import com.melritix.commons.functor.transformers.IfTransformer;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

public final class IfPickedOrHighlightedStyleContextTransformer<O> extends IfTransformer<StyleContext<?>,O>
{
	/**
	 * isHighlighted is skipped when isPicked is already true. A context that is only highlighted
	 * still yields true.
	 */
	private static final Predicate<StyleContext<?>> IS_PICKED_OR_HIGHLIGHTED = new Predicate<StyleContext<?>>() {
		public boolean evaluate( StyleContext<?> context )
		{
			return context.isPicked() || context.isHighlighted();
		}
	};

	public IfPickedOrHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> trueTransformer,
		Transformer<? super StyleContext<?>,O> falseTransformer )
	{
		super( IS_PICKED_OR_HIGHLIGHTED, trueTransformer, falseTransformer );
	}

	public IfPickedOrHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> trueTransformer,
		O falseValue )
	{
		super( IS_PICKED_OR_HIGHLIGHTED, trueTransformer, falseValue );
	}

	public IfPickedOrHighlightedStyleContextTransformer( O trueValue,
		Transformer<? super StyleContext<?>,O> falseTransformer )
	{
		super( IS_PICKED_OR_HIGHLIGHTED, trueValue, falseTransformer );
	}

	public IfPickedOrHighlightedStyleContextTransformer( O trueValue,
		O falseValue )
	{
		super( IS_PICKED_OR_HIGHLIGHTED, trueValue, falseValue );
	}
}
