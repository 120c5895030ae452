package com.melritix.commons.jung.renderer;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.renderers.BasicVertexLabelRenderer;
import edu.uci.ics.jung.visualization.renderers.Renderer;

import org.apache.commons.collections15.Transformer;

/**
 * Places each vertex label at the position its vertex asks for, instead of one position for all.
 * A vertex whose transformer gives null gets Jung's default position.
 */
public class PositionTransformerVertexLabelRenderer<V> extends BasicVertexLabelRenderer<V, Object> {
	/*-----------------------------
		Private Members
	-----------------------------*/
	private final Transformer<V, Renderer.VertexLabel.Position> positionTransformer;
	private final Renderer.VertexLabel.Position defaultPosition;

	/*-----------------------------
		Public Constructors
	-----------------------------*/
	public PositionTransformerVertexLabelRenderer(final Transformer<V, Renderer.VertexLabel.Position> positionTransformer) {
		if (positionTransformer == null) throw new IllegalArgumentException("positionTransformer is null");

		this.positionTransformer = positionTransformer;
		this.defaultPosition = getPosition();
	}

	/*-----------------------------
		Public Methods
	-----------------------------*/
	@Override
	public void labelVertex(final RenderContext<V, Object> rc, final Layout<V, Object> layout, final V v, final String label) {
		// Labels are drawn one at a time on the painting thread, so the shared position field can
		// be set just before each one.
		final Renderer.VertexLabel.Position position = positionTransformer.transform(v);
		setPosition(position != null ? position : defaultPosition);
		super.labelVertex(rc, layout, v, label);
	}
}
