/*
 * Picks a VertexLayout for any object from a map keyed by class, falling back to a default layout
 * when the chained lookup yields nothing. The constructor builds the chain once over the given
 * map. transform runs the chain for each object, and iteration exposes the mapped layouts.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.functor.transformers.ClassToSupportedAncestorTransformer;
import com.melritix.commons.functor.transformers.MapTransformer;
import com.melritix.commons.functor.transformers.ObjectToClassTransformer;
import com.melritix.commons.functor.transformers.OutputIterableTransformer;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ChainedTransformer;

public class MappedVertexLayoutTransformer implements OutputIterableTransformer<Object, VertexLayout<Object, Object, ?>> {

	/**
	 * Held by reference, not copied, so iterator walks the map's current values.
	 */
	private final Map<Class<?>, VertexLayout<Object, Object, ?>> vertexLayoutMap;
	/**
	 * Not null-checked; if null, transform returns null on a miss.
	 */
	private final VertexLayout<Object, Object, ?> defaultLayout;
	private final Transformer<Object, VertexLayout<Object, Object, ?>> transformer;


	@SuppressWarnings({"unchecked", "rawtypes"})
	public MappedVertexLayoutTransformer(final Map<Class<?>, VertexLayout<Object, Object, ?>> vertexLayoutMap, final VertexLayout<Object, Object, ?> defaultLayout) {
		if(vertexLayoutMap == null) {
			throw new IllegalArgumentException("vertexLayoutMap is null");
		}
		this.vertexLayoutMap = vertexLayoutMap;
		this.defaultLayout = defaultLayout;

		// object -> its class -> closest mapped ancestor class -> mapped layout
		this.transformer = new ChainedTransformer(new Transformer[] {
				(Transformer)ObjectToClassTransformer.getInstance(),
				(Transformer)new ClassToSupportedAncestorTransformer(vertexLayoutMap.keySet()),
				(Transformer)new MapTransformer(vertexLayoutMap)});
	}


	@Override
	public VertexLayout<Object, Object, ?> transform(final Object input) {
		final VertexLayout<Object, Object, ?> layout = transformer.transform(input);
		// Any null result from the chain, such as for a class with no mapped ancestor, yields the
		// default.
		return layout != null ? layout : defaultLayout;
	}


	@Override
	public Iterator<VertexLayout<Object, Object, ?>> iterator() {
		// Yields only the map's values, so defaultLayout is not included, and a layout mapped
		// under two classes appears twice.
		return vertexLayoutMap.values().iterator();
	}

}
