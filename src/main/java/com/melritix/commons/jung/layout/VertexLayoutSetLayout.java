package com.melritix.commons.jung.layout;

import com.melritix.commons.functor.transformers.OutputIterableTransformer;
import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.util.Caching;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.Iterator;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@code VertexLayoutSetLayout} implements the {@link Layout Jung Layout} interface using different {@link VertexLayout VertexLayouts} for each vertex.
 * <p>
 * Because we require every potential {@link VertexLayout} to be able to provide location for all vertices, we implement a recursive interface by
 * letting {@link #vertexLayoutAdapter} be injected in the {@link VertexLayout#init(VertexLayout, Graph, RenderContext, VisualizationViewer, Dimension) init} method.
 */
public final class VertexLayoutSetLayout<V, E> implements Layout<V, E>, Caching {
	/*-----------------------------
		Static attributes
	-----------------------------*/
	/** Logger */
	@SuppressWarnings("unused")
	private static final Logger LOGGER = LogManager.getLogger();
	
	/*-----------------------------
		Internal Classes
	-----------------------------*/
	/** Allows the different vertex layouts to refer to a vertex layout, that is injected in the init method */
	private class VertexLayoutAdapter implements VertexLayout<V, E, V> {
		/*-----------------------------
			Public Methods
		-----------------------------*/
		@Override
		public void init(final VertexLayout<V, E, V> parentLayout, final Graph<V, E> graph, final RenderContext<V, E> renderContext, final VisualizationViewer<V, E> view, final Dimension size) {}

		/**
		 * No-op: the adapter holds no view state, so there is nothing to release.
		 */
		@Override
		public void releaseView() {}
		
		@Override
		public Vector2D getPosition(final V vertex) {
			// Routes back through the outer transform, so any vertex layout can read the position
			// of a vertex owned by another layout.
			return Vector2D.fromPoint(transform(vertex));
		}
		
		@Override
		public void setPosition(final V vertex, final Vector2D position) {
			// Writes go to whichever layout the transformer maps the vertex to, not to the layout
			// that called.
			setLocation(vertex, position.toPoint());
		}
		
		@Override
		public void startIteration() {}

		@Override
		public void resetLayout() {}
	}
	
	/*-----------------------------
		Private Members
	-----------------------------*/
	/** Transforms a vertex to a vertex layout */
	private final OutputIterableTransformer<V, VertexLayout<V, E, ? extends V>> vertexToLayoutTransformer;
	/** Graph set with {@link VertexLayoutSetLayout#setGraph(Graph) setGraph} */
	private Graph<V, E> graph;
	/** Render context set with {@link VertexLayoutSetLayout#setRenderContext(RenderContext) setRenderContext} */
	private RenderContext<V, E> renderContext;
	/** Size set with {@link VertexLayoutSetLayout#setSize(Dimension) setSize} */
	private Dimension size;
	/** Jung view set with {@link VertexLayoutSetLayout#setVisualizationViewer(VisualizationViewer) setVisualizationViewer} */
	private VisualizationViewer<V, E> view;
	/** Allows each vertex layout to refer to a vertex layout, that is injected in {@link VertexLayout#init(VertexLayout, Graph, RenderContext, VisualizationViewer, Dimension) init} */
	private VertexLayout<V, E, V> vertexLayoutAdapter;
	
	/*-----------------------------
		Public Constructor
	-----------------------------*/
	/**
	 * Constructor from a vertex to layout transformer helper.
	 * @param vertexToLayoutTransformer transforms a vertex to a vertex layout
	 */
	public VertexLayoutSetLayout(final OutputIterableTransformer<V, VertexLayout<V, E, ? extends V>> vertexToLayoutTransformer) {
		// Set the vertex layout adapter
		vertexLayoutAdapter = new VertexLayoutAdapter();
		
		// Check vertexToLayoutTransformer
		if (vertexToLayoutTransformer == null) throw new IllegalArgumentException("vertexToLayoutTransformer is null");
		
		// Set the vertex layout transformer
		this.vertexToLayoutTransformer = vertexToLayoutTransformer;
	}
	
	/*-----------------------------
		Public Methods
	-----------------------------*/
	public void initialize() {
		// Check graph, renderContext, view and size
		if (graph == null || renderContext == null || view == null || size == null) return;
		
		// Initialize the layout
		doInitialize();
	}
	
	/*-----------------------------
		Private Methods
	-----------------------------*/
	/**
	 * Performs the real initialization the vertex layouts.
	 */
	private void doInitialize() {
		// For all registered vertex layout
		for (Iterator<VertexLayout<V, E, ? extends V>> iterator = vertexToLayoutTransformer.iterator(); iterator.hasNext();) {
			// Every layout gets the same adapter as its parent, so lookups through it always
			// resolve via the full vertex-to-layout mapping.
			final VertexLayout<V, E, ? extends V> layout = iterator.next();
			
			// Initialize the layout
			layout.init(vertexLayoutAdapter, graph, renderContext, view, size);
		}
	}
	
	/*-----------------------------
		Public Delegate Methods
	-----------------------------*/
	@Override
	public void init() {}
	
	/**
	 * Clearing the four fields makes initialize() return early until all four are set again. Each
	 * layout is then told to drop its own view state.
	 */
	public void releaseView() {
		// Reset graph, renderContext, view and size
		graph = null;
		renderContext = null;
		view = null;
		size = null;
		
		// For all registered vertex layout
		for (Iterator<VertexLayout<V, E, ? extends V>> iterator = vertexToLayoutTransformer.iterator(); iterator.hasNext();) {
			final VertexLayout<V, E, ? extends V> layout = iterator.next();
			
			// Release the view
			layout.releaseView();
		}
	}
	
	/**
	 * Each setter re-runs initialize(). Layouts are only initialized once graph, render context,
	 * view and size are all non-null, and are initialized again on every later setter call.
	 */
	@Override
	public void setSize(final Dimension size) {
		// Set the size
		this.size = size;
		
		// Initialize this
		initialize();
	}
	
	@Override
	public Dimension getSize() {
		// Null before setSize or after releaseView.
		return size;
	}
	
	@Override
	public void setGraph(final Graph<V, E> graph) {
		// Set the graph
		this.graph = graph;
		
		// Initialize this
		initialize();
	}
	
	@Override
	public Graph<V, E> getGraph() {
		return graph;
	}
	
	/**
	 * Initializers and locking are ignored; positions come only from the vertex layouts.
	 */
	@Override
	public void setInitializer(final Transformer<V, Point2D> initializer) {}
	
	@Override
	public void lock(final V vertex, final boolean locked) {}
	
	/**
	 * Always false, since lock() stores nothing.
	 */
	@Override
	public boolean isLocked(final V vertex) {
		return false;
	}
	
	public void setRenderContext(final RenderContext<V, E> renderContext) {
		// Set the render context
		this.renderContext = renderContext;
		
		// Initialize this
		initialize();
	}
	
	public void setVisualizationViewer(final VisualizationViewer<V, E> view) {
		// Set the view
		this.view = view;
		
		// Initialize this
		initialize();
	}
	
	/**
	 * reset() maps to resetLayout on every layout, while clear() maps to startIteration.
	 */
	public void reset() {
		// For all vertex layouts
		for (Iterator<VertexLayout<V, E, ? extends V>> iterator = vertexToLayoutTransformer.iterator(); iterator.hasNext();) {
			final VertexLayout<V, E, ? extends V> layout = iterator.next();
			
			// Reset the iterative layout algorithm
			layout.resetLayout();
		}
	}

	/**
	 * Unchecked cast: the transformer must map each vertex to a layout whose vertex type accepts
	 * it. A mismatch fails inside that layout, not here.
	 */
	@Override
	public Point2D transform(final V vertex) {
		// Transform the vertex to a vertex layout
		final VertexLayout<V, E, V> layout = (VertexLayout<V, E, V>) vertexToLayoutTransformer.transform(vertex);
		
		// Return the location from the layout
		return layout.getPosition(vertex).toPoint();
	}
	
	/**
	 * Same routing as transform, so a position set here is read back from the same layout.
	 */
	@Override
	public void setLocation(final V vertex, final Point2D location) {
		// Transform the vertex to a vertex layout
		final VertexLayout<V, E, V> layout = (VertexLayout<V, E, V>) vertexToLayoutTransformer.transform(vertex);
		
		// Set the position to the layout
		layout.setPosition(vertex, Vector2D.fromPoint(location));
	}

	/**
	 * Restarts iteration without resetting the layouts; see reset() for the full reset.
	 */
	@Override
	public void clear() {
		// For all vertex layouts
		for (Iterator<VertexLayout<V, E, ? extends V>> iterator = vertexToLayoutTransformer.iterator(); iterator.hasNext();) {
			final VertexLayout<V, E, ? extends V> layout = iterator.next();
			
			// Clear the internal state of the iterative layout algorithm
			layout.startIteration();
		}
	}
}
