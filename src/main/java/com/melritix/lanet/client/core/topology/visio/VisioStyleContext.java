/*
 * Carries the graph, render context, layout and one element being styled, and looks up that
 * element's data through the context's vertex or edge data transformer, chosen by the vertex flag.
 * The typed lookups return null instead of throwing when no transformer is set, the data is null,
 * or the data is not an instance of the requested type.
 */
package com.melritix.lanet.client.core.topology.visio;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;

import net.jcip.annotations.Immutable;

import org.apache.commons.collections15.Transformer;

@Immutable
public final class VisioStyleContext<E> {

	private final Graph<?,?> graph;
	
	private final VisioRenderContext<?,?> renderContext;
	
	private final Layout<?, ?> layout;
	
	private final boolean vertex;
	
	private final E element;
	
	/**
	 * All four references must be non-null; the flag only decides which data transformer getData
	 * uses.
	 */
	public VisioStyleContext(Graph<?,?> graph, VisioRenderContext<?,?> renderContext, Layout<?, ?> layout, E element, boolean vertex) {
		if ( graph == null ){
			 throw new IllegalArgumentException("graph is null");
		}
		if ( renderContext == null ){
			 throw new IllegalArgumentException("renderContext is null");
		}
		if ( layout == null ){
			 throw new IllegalArgumentException("layout is null");
		}
		if ( element == null ){
			 throw new IllegalArgumentException("element is null");
		}
		this.graph = graph;
		this.renderContext = renderContext;
		this.layout = layout;
		this.element = element;
		this.vertex = vertex;
	}
	
	public Graph<?, ?> getGraph() {
		return graph;
	}

	public VisioRenderContext<?, ?> getRenderContext() {
		return renderContext;
	} 
	
	public Layout<?, ?> getLayout() {
		return layout;
	}
	
	public E getElement() {
		return element;
	}
	
	/**
	 * The transformer is fetched from the render context on every call, so transformers replaced
	 * after construction are seen here.
	 */
	public Object getData(){
		if ( vertex ){
			Transformer<E,Object> transformer = (Transformer<E, Object>) getRenderContext().getVertexDataTransformer();
			return transformer != null ? transformer.transform(element) : null;
		}
		Transformer<E,Object> transformer = (Transformer<E, Object>) getRenderContext().getEdgeDataTransformer();
		return transformer != null ? transformer.transform(element) : null;
	}

	public <T> T getData(Class<T> type){
		if ( type == null ){
			throw new IllegalArgumentException("type is null");
		}
		Object data = getData();
		// isAssignableFrom accepts subclasses: asking for Number when the data is an Integer
		// returns it, while asking for String returns null.
		return data != null && type.isAssignableFrom(data.getClass()) ? (T)data : null;
	}
	
	/**
	 * This always uses the vertex transformer whatever the flag, so an edge context can also read
	 * its endpoints' data.
	 */
	public Object getVertexData(Object vertex){
		if ( vertex == null ){
			throw new IllegalArgumentException("vertex is null");
		}
		Transformer<Object,Object> transformer = (Transformer<Object, Object>) renderContext.getVertexDataTransformer();
		return transformer != null ? transformer.transform(vertex) : null;
	}
	
	public <T> T getVertexData(Object vertex, Class<T> type){
		if ( vertex == null ){
			throw new IllegalArgumentException("vertex is null");
		}
		if ( type == null ){
			throw new IllegalArgumentException("type is null");
		}
		Object data = getVertexData(vertex);
		return data != null && type.isAssignableFrom(data.getClass()) ? (T)data : null;
	}

	/**
	 * This always uses the edge transformer whatever the flag, so a vertex context can read the
	 * data of its incident edges.
	 */
	public Object getEdgeData(Object edge){
		if ( edge == null ){
			throw new IllegalArgumentException("edge is null");
		}
		Transformer<Object,Object> transformer = (Transformer<Object, Object>) renderContext.getEdgeDataTransformer();
		return transformer != null ? transformer.transform(edge) : null;
	}

	public <T> T getEdgeData(Object edge, Class<T> type){
		if ( edge == null ){
			throw new IllegalArgumentException("edge is null");
		}
		if ( type == null ){
			throw new IllegalArgumentException("type is null");
		}
		Object data = getEdgeData(edge);
		return data != null && type.isAssignableFrom(data.getClass()) ? (T)data : null;
	}
}
