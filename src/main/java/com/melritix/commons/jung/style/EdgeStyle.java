/*
 * Declares the per-edge rendering attributes a style supplies. Each getter receives a StyleContext
 * carrying the edge plus its graph, render context and layout, and EdgeStyleSet calls the matching
 * getter whenever JUNG asks a transformer for that attribute.
 */
package com.melritix.commons.jung.style;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JComponent;

public interface EdgeStyle<E>
{
	public Paint getDrawPaint( StyleContext<? extends E> context );

	public Paint getFillPaint( StyleContext<? extends E> context );

	public Font getFont( StyleContext<? extends E> context );

	public Shape getShape( StyleContext<? extends E> context );

	public Stroke getStroke( StyleContext<? extends E> context );

	public String getLabelText( StyleContext<? extends E> context );

	/**
	 * Read through the label-closeness transformer of EdgeStyleSet, which passes the returned
	 * Number on unchanged.
	 */
	public Number getLabelCloseness( StyleContext<? extends E> context );

	public String getToolTipText( StyleContext<? extends E> context );

	public JComponent getToolTipComponent( StyleContext<? extends E> context );

	public JComponent getPopupComponent( StyleContext<? extends E> context );

	public Paint getArrowDrawPaint( StyleContext<? extends E> context );

	public Paint getArrowFillPaint( StyleContext<? extends E> context );
	
	public Shape getArrowShape( StyleContext<? extends E> context );

	public Stroke getArrowStroke( StyleContext<? extends E> context );
}
