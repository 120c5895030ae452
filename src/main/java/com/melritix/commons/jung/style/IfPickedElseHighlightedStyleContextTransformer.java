/*
 * Chooses a result for a StyleContext from three branches, checked in priority order: picked, then
 * highlighted, then default. Constructors taking fixed values wrap them in ConstantTransformer and
 * delegate to the three-transformer constructor, so every branch is stored as a non-null
 * transformer. Constructors taking transformers reject null, while a fixed value may itself be
 * null.
 */
package com.melritix.commons.jung.style;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

public final class IfPickedElseHighlightedStyleContextTransformer<O> implements Transformer<StyleContext<?>,O>
{
	/**
	 * Field types are widened to ? extends O. Constructor parameters use exactly O so that values
	 * and transformers stay interchangeable across the overloads.
	 */
	private final Transformer<? super StyleContext<?>,? extends O> pickedTransformer;
	private final Transformer<? super StyleContext<?>,? extends O> highlightedTransformer;
	private final Transformer<? super StyleContext<?>,? extends O> defaultTransformer;

	/**
	 * Each null check only guards transformer arguments. A value overload turns a null value into
	 * a ConstantTransformer, which passes these checks.
	 */
	public IfPickedElseHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> pickedTransformer,
		Transformer<? super StyleContext<?>,O> highlightedTransformer,
		Transformer<? super StyleContext<?>,O> defaultTransformer )
	{
		if( pickedTransformer == null )
			throw new IllegalArgumentException( "pickedTransformer is null" );

		if( highlightedTransformer == null )
			throw new IllegalArgumentException( "highlightedTransformer is null" );

		if( defaultTransformer == null )
			throw new IllegalArgumentException( "defaultTransformer is null" );

		this.pickedTransformer = pickedTransformer;
		this.highlightedTransformer = highlightedTransformer;
		this.defaultTransformer = defaultTransformer;
	}

	public IfPickedElseHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> pickedTransformer,
		Transformer<? super StyleContext<?>,O> highlightedTransformer,
		O defaultValue )
	{
		this( pickedTransformer, highlightedTransformer, ConstantTransformer.getInstance( defaultValue ) );
	}

	public IfPickedElseHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> pickedTransformer,
		O highlightedValue,
		Transformer<? super StyleContext<?>,O> defaultTransformer )
	{
		this( pickedTransformer, ConstantTransformer.getInstance( highlightedValue ), defaultTransformer );
	}

	public IfPickedElseHighlightedStyleContextTransformer( O pickedValue,
		Transformer<? super StyleContext<?>,O> highlightedTransformer,
		Transformer<? super StyleContext<?>,O> defaultTransformer )
	{
		this( ConstantTransformer.getInstance( pickedValue ), highlightedTransformer, defaultTransformer );
	}

	public IfPickedElseHighlightedStyleContextTransformer( Transformer<? super StyleContext<?>,O> pickedTransformer,
		O highlightedValue,
		O defaultValue )
	{
		this( pickedTransformer, ConstantTransformer.getInstance( highlightedValue ), ConstantTransformer.getInstance( defaultValue ) );
	}

	public IfPickedElseHighlightedStyleContextTransformer( O pickedValue,
		Transformer<? super StyleContext<?>,O> highlightedTransformer,
		O defaultValue )
	{
		this( ConstantTransformer.getInstance( pickedValue ), highlightedTransformer, ConstantTransformer.getInstance( defaultValue ) );
	}

	public IfPickedElseHighlightedStyleContextTransformer( O pickedValue,
		O highlightedValue,
		Transformer<? super StyleContext<?>,O> defaultTransformer )
	{
		this( ConstantTransformer.getInstance( pickedValue ), ConstantTransformer.getInstance( highlightedValue ), defaultTransformer );
	}

	public IfPickedElseHighlightedStyleContextTransformer( O pickedValue,
		O highlightedValue,
		O defaultValue )
	{
		this( ConstantTransformer.getInstance( pickedValue ), ConstantTransformer.getInstance( highlightedValue ), ConstantTransformer.getInstance( defaultValue ) );
	}

	/**
	 * Picked wins over highlighted. For example, a context that is both picked and highlighted
	 * goes to pickedTransformer, and highlightedTransformer is not consulted. A context that is
	 * neither goes to the default branch.
	 */
	public O transform( StyleContext<?> context )
	{
		if( context.isPicked() )
			return pickedTransformer.transform( context );
		else
		if( context.isHighlighted() )
			return highlightedTransformer.transform( context );
		else
			return defaultTransformer.transform( context );
	}
}
