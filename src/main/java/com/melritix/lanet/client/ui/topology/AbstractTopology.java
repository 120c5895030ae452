/*
 * Shows an editable graph in a Swing panel using JUNG. The constructor builds an AutomaticGraph,
 * attaches it to the caller's layout and wraps that layout in a GraphView. It then adds pick
 * support, renderers, a limited scaling chain and a modal mouse with one plugin set per
 * TopologyMouseMode, and stacks the view and an optional legend in a layered pane. Subclasses
 * change the graph through protected helpers that reject nulls and invalidate the panel when the
 * graph reports a change. Pan and zoom work on the view's MultiLayerTransformer, which can be
 * snapshotted, restored or shared with another topology. A parallel Visio renderer and context
 * receive the same data transformers, so export uses the same vertex and edge data as the screen.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.jung.EnhancedRenderContext;
import com.melritix.commons.jung.GraphView;
import com.melritix.commons.jung.control.ActionHandlerGraphMousePlugin;
import com.melritix.commons.jung.control.ConnectionHandlerGraphMousePlugin;
import com.melritix.commons.jung.control.CreationHandler;
import com.melritix.commons.jung.control.CreationHandlerGraphMousePlugin;
import com.melritix.commons.jung.control.EnhancedPickingGraphMousePlugin;
import com.melritix.commons.jung.control.EnhancedTranslatingGraphMousePlugin;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.control.LimitScalingControl;
import com.melritix.commons.jung.control.ListenerScalingControl;
import com.melritix.commons.jung.control.ModalMouse;
import com.melritix.commons.jung.control.PopupHandlerGraphMousePlugin;
import com.melritix.commons.jung.control.ScalingControlListener;
import com.melritix.commons.jung.graph.AutomaticGraph;
import com.melritix.commons.jung.graph.GraphOrderHandler;
import com.melritix.commons.jung.graph.ManagedOrderAutomaticGraph;
import com.melritix.commons.jung.graph.ManagedOrderGraph;
import com.melritix.commons.jung.graph.ManagedOrderSparseMultigraph;
import com.melritix.commons.jung.layout.EnhancedObservableCachingLayout;
import com.melritix.commons.jung.layout.VertexLayoutSetLayout;
import com.melritix.commons.jung.picking.EnhancedShapePickSupport;
import com.melritix.commons.jung.renderer.EnhancedEdgeRenderer;
import com.melritix.commons.jung.renderer.EnhancedRenderer;
import com.melritix.commons.jung.renderer.EnhancedVertexRenderer;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.swing.ActionHandler;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.NeighborCachingAutomaticGraph;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.core.topology.visio.VisioEdgeLabelRenderer;
import com.melritix.lanet.client.core.topology.visio.VisioEdgeRenderer;
import com.melritix.lanet.client.core.topology.visio.VisioRenderContext;
import com.melritix.lanet.client.core.topology.visio.VisioRenderer;
import com.melritix.lanet.client.core.topology.visio.VisioRendererImpl;
import com.melritix.lanet.client.core.topology.visio.VisioVertexLabelRenderer;
import com.melritix.lanet.client.core.topology.visio.VisioVertexRenderer;
import com.melritix.lanet.client.ui.topology.annotation.AnnotationHandle;
import com.melritix.lanet.client.ui.topology.mouse.GroupDraggingMousePlugin;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.VisioExportOptions;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.OrderedSparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.MultiLayerTransformer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.GraphMousePlugin;
import edu.uci.ics.jung.visualization.control.PluggableGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.control.ScalingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ViewScalingControl;
import edu.uci.ics.jung.visualization.picking.PickedState;
import edu.uci.ics.jung.visualization.renderers.DefaultEdgeLabelRenderer;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.transform.MutableAffineTransformer;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses may override makeCustomPickSupport, prepaint and postpaint. makeCustomPickSupport is
 * called from this class's constructor, so an override runs before the subclass's own field
 * initializers and constructor body and must not depend on them.
 */
public abstract class AbstractTopology extends JPanel {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * JLayeredPane paints higher layers above lower ones, so the legend added at LEGEND_LAYER is
	 * drawn over the graph view at GRAPH_LAYER.
	 */
	private static final Integer GRAPH_LAYER = 0;
	private static final Integer LEGEND_LAYER = 1;
	/**
	 * ZOOM_MIN and ZOOM_MAX are handed to LimitScalingControl as the bounds for every zoom that
	 * goes through the scaler.
	 */
	private static final double ZOOM_MIN = 0.0025;
	private static final double ZOOM_MAX = 4;
	/**
	 * Pick tolerance given to the default EnhancedShapePickSupport; it is unused when a subclass
	 * supplies its own pick support.
	 */
	protected static final float PICK_SIZE = 4;
	/**
	 * View-layer scale that resetView applies, both at construction and on later calls.
	 */
	private static final double DEFAULT_ZOOM = 0.5;
	/**
	 * Zoom in multiplies the scale by 1.1 and zoom out by 1/1.1 (about 0.909), for both the
	 * actions and the mouse-wheel plugins. For example, one zoom in from 0.5 gives 0.55, and a
	 * zoom out from there returns to 0.5, subject to the zoom limits.
	 */
	private static final float ZOOM_SCALE_FACTOR = 1.1f;
	private static final Font VERTEX_LABEL_FONT = new Font("Arial", Font.BOLD, 14);
	/**
	 * Passed to DefaultEdgeLabelRenderer as the label color for picked edges.
	 */
	private static final Color SELECTED_EDGE_LABEL_COLOR = new Color(23, 69, 253);

	/**
	 * Created by makeGraph; the constructor also installs it as the layout's graph, so
	 * layout.getGraph() and this field are the same graph.
	 */
	private final AutomaticGraph<Object, Object> graph;
	/**
	 * The caller's own layout, not the caching wrapper the view paints from. Positions read and
	 * written through this field go straight to it.
	 */
	private final Layout<Object, Object> layout;
	private final GraphView<Object, Object> view;
	private final EnhancedRenderContext<Object, Object> renderContext;
	/**
	 * Chain of ListenerScalingControl, then LimitScalingControl, then ViewScalingControl. The zoom
	 * actions, setScale, fitToView and both mouse-wheel plugins all scale through this one
	 * instance.
	 */
	private final ListenerScalingControl scaler;
	private final Action zoomInAction;
	private final Action zoomOutAction;
	private final Action setSelectAndPanMouseModeAction;
	private final Action setLockedSelectAndPanMouseModeAction;
	private final Action setMultiSelectMouseModeAction;
	private final Action setConnectMouseModeAction;
	private final Action setAnnotateModeAction;
	/**
	 * Maps an annotation action command ("RECTANGLE", "ROUNDED_RECTANGLE", "ELLIPSE", "TEXT") to
	 * its action. It is filled at the end of the constructor and read by
	 * getAnnotationModeAction(String).
	 */
	private final Map<String, Action> annotationActionMap;
	private final Action setRectAnnotateModeAction;
	private final Action setRoundRectAnnotateModeAction;
	private final Action setEllipseAnnotateModeAction;
	private final Action setTextAnnotateModeAction;
	/**
	 * Not added to any PluggableGraphMouse. The select and multi-select plugins forward their
	 * press, drag and release events to it instead.
	 */
	private final GroupDraggingMousePlugin<Object, Object> groupDraggingPlugin;
	/**
	 * The four handler plugins are not final because makeModalMouse assigns them during
	 * construction. Each instance is shared by every mode that contains it, so a handler set once
	 * applies in all of those modes.
	 */
	private ActionHandlerGraphMousePlugin<Object, Object> actionGraphMousePlugin;
	private PopupHandlerGraphMousePlugin<Object, Object> popupGraphMousePlugin;
	private CreationHandlerGraphMousePlugin<Object, Object> creationGraphMousePlugin;
	private ConnectionHandlerGraphMousePlugin<Object, Object> connectionGraphMousePlugin;
	private final ModalMouse<TopologyMouseMode> modalMouse;
	private final JLayeredPane layeredPane;
	private JComponent legend;
	/**
	 * Notified of mouse presses only, and only by SelectMousePlugin, which means only in the
	 * select-and-pan and locked modes.
	 */
	private List<MouseListener> mouseListeners;
	/**
	 * Vertices that SelectMousePlugin refuses to drag. Membership is controlled by
	 * enableMoveVertex and disableMoveVertex.
	 */
	private Set<Object> disabledVerticies;

	/**
	 * Set by shareViewState and returned by getSharedTopology.
	 */
	private AbstractTopology sharedTopology;
	/**
	 * Read by SelectMousePlugin when an annotation handle is dragged, so it must be set before
	 * handles can be dragged in select mode.
	 */
	private AnnotationManager annotationManager;

	/**
	 * Separate render pipeline used only by exportTopologyToVisio. Its context receives the same
	 * vertex and edge data transformers as the screen context.
	 */
	private VisioRenderer<Object, Object> visioRenderer;
	private VisioRenderContext<Object, Object> visioRenderContext;

	/**
	 * Uses no order handler, so makeGraph builds a NeighborCachingAutomaticGraph over an
	 * OrderedSparseMultigraph.
	 */
	public AbstractTopology(Layout<Object, Object> layout, Renderer<Object, Object> renderer) {
		this(layout, null, renderer);
	}

	/**
	 * Uses a ManagedOrderAutomaticGraph driven by the given order handler. The renderer falls back
	 * to a new EnhancedRenderer.
	 */
	public AbstractTopology(Layout<Object, Object> layout, GraphOrderHandler<Object, Object> graphOrderHandler) {
		this(layout, graphOrderHandler, null);
	}

	/**
	 * Builds everything in a fixed order: actions, graph, view, pick support, renderers, scaler,
	 * modal mouse, panes, Visio pipeline, then the annotation action map. A null layout throws
	 * IllegalArgumentException, but only after the actions and collections have been created.
	 */
	@SuppressWarnings("unchecked")
	private AbstractTopology(final Layout<Object, Object> layout, GraphOrderHandler<Object, Object> graphOrderHandler, Renderer<Object, Object> renderer) {
		super(new BorderLayout());

		// The action listeners read modalMouse, creationGraphMousePlugin, scaler and view through
		// the enclosing instance when fired, not when created. That is why the actions can be
		// built before those fields are assigned.
		zoomInAction = makeZoomInAction();
		zoomOutAction = makeZoomOutAction();
		setSelectAndPanMouseModeAction = makeSetMouseModeAction(TopologyMouseMode.SELECT_AND_PAN);
		setLockedSelectAndPanMouseModeAction = makeSetMouseModeAction(TopologyMouseMode.LOCKED_SELECT_AND_PAN);
		setMultiSelectMouseModeAction = makeSetMouseModeAction(TopologyMouseMode.MULTISELECT);
		setConnectMouseModeAction = makeSetMouseModeAction(TopologyMouseMode.CONNECT);
		setAnnotateModeAction = makeSetMouseModeAction(TopologyMouseMode.ANNOTATE);
		annotationActionMap = new HashMap<String, Action>();
		setRectAnnotateModeAction = makeSetAnnotationMouseModeAction(TopologyMouseMode.ANNOTATE, "RECTANGLE");
		setRoundRectAnnotateModeAction = makeSetAnnotationMouseModeAction(TopologyMouseMode.ANNOTATE, "ROUNDED_RECTANGLE");
		setEllipseAnnotateModeAction = makeSetAnnotationMouseModeAction(TopologyMouseMode.ANNOTATE, "ELLIPSE");
		setTextAnnotateModeAction = makeSetAnnotationMouseModeAction(TopologyMouseMode.ANNOTATE, "TEXT");
		groupDraggingPlugin = new GroupDraggingMousePlugin<Object, Object>();
		layeredPane = new JLayeredPane();
		mouseListeners = new ArrayList<MouseListener>();
		disabledVerticies = new HashSet<Object>();

		sharedTopology = null;

		if (layout == null) {
			throw new IllegalArgumentException("layout is null");
		}
		this.layout = layout;
		// The graph must be attached to the layout before makeView wraps the layout. Otherwise the
		// view would start with no graph to lay out.
		graph = makeGraph(graphOrderHandler);
		layout.setGraph(graph);
		// Default layout area of 500 by 500 until something resizes the layout.
		layout.setSize(new Dimension(500, 500));
		view = makeView(graph, layout);

		// A non-null result from the subclass hook replaces the default shape-based picking
		// entirely, including PICK_SIZE.
		@SuppressWarnings("rawtypes")
		GraphElementAccessor pickSupport = makeCustomPickSupport(view);

		if (pickSupport == null) {
			final EnhancedShapePickSupport<Object, Object> ps = new EnhancedShapePickSupport<Object, Object>(view);
			ps.setPickSize(PICK_SIZE);
			pickSupport = ps;
		}
		view.setPickSupport(pickSupport);
		// The cast assumes GraphView's render context is an EnhancedRenderContext. Any other
		// context type throws ClassCastException here.
		renderContext = (EnhancedRenderContext<Object, Object>) view.getRenderContext();

		// This kind of layout needs the render context and viewer, presumably to size vertices.
		// Other layouts skip this step.
		if (layout instanceof VertexLayoutSetLayout) {
			@SuppressWarnings("unchecked")
			final VertexLayoutSetLayout<Object, Object> vertexLayoutSetLayout = (VertexLayoutSetLayout<Object, Object>) layout;

			vertexLayoutSetLayout.setRenderContext(renderContext);
			vertexLayoutSetLayout.setVisualizationViewer(view);
		}
		// Whether the caller passed a renderer or not, its vertex and edge renderers are replaced
		// below by the enhanced ones.
		if (renderer == null) {
			renderer = new EnhancedRenderer<Object, Object>();
		}

		renderContext.setEdgeLabelRenderer(new DefaultEdgeLabelRenderer(SELECTED_EDGE_LABEL_COLOR, true));
		renderer.setVertexRenderer(new EnhancedVertexRenderer<Object, Object>());
		renderer.setEdgeRenderer(new EnhancedEdgeRenderer<Object, Object>());

		view.setRenderer(renderer);

		// Wrapping order means limits are enforced inside the listener layer, and
		// ViewScalingControl scales only the view layer of the transform.
		scaler = new ListenerScalingControl(new LimitScalingControl(new ViewScalingControl(), ZOOM_MIN, ZOOM_MAX));
		// makeModalMouse also assigns the action, popup, creation and connection plugin fields.
		// The handler setters only work after this call.
		modalMouse = makeModalMouse(graph, scaler);
		view.setGraphMouse(modalMouse);
		view.scaleToLayout(scaler);
		// The view is placed in the layered pane rather than directly in this panel, so a legend
		// can be overlaid on it later.
		add(layeredPane, BorderLayout.CENTER);
		layeredPane.setLayout(new TopologyLayoutManager());
		layeredPane.add(view, GRAPH_LAYER);

		// Applies DEFAULT_ZOOM and centers the layout origin before the panel is shown.
		resetView();
		visioRenderer = new VisioRendererImpl<Object, Object>();
		visioRenderer.setVertexRenderer(new VisioVertexRenderer<Object, Object>());
		visioRenderer.setEdgeRenderer(new VisioEdgeRenderer<Object, Object>());
		visioRenderer.setVertexLabelRenderer(new VisioVertexLabelRenderer<Object, Object>());
		visioRenderer.setEdgeLabelRenderer(new VisioEdgeLabelRenderer<Object, Object>());
		visioRenderContext = new VisioRenderContext<Object, Object>();

		// The same four action instances are stored in their fields and in this map, keyed by
		// their action command.
		annotationActionMap.put("RECTANGLE", setRectAnnotateModeAction);
		annotationActionMap.put("ROUNDED_RECTANGLE", setRoundRectAnnotateModeAction);
		annotationActionMap.put("ELLIPSE", setEllipseAnnotateModeAction);
		annotationActionMap.put("TEXT", setTextAnnotateModeAction);
	}

	/**
	 * Returns the live graph. Changes made directly through it bypass the null checks and
	 * invalidate calls of the protected helpers.
	 */
	public Graph<Object, Object> getGraph() {
		return graph;
	}

	public GraphView<Object, Object> getView() {
		return view;
	}

	/**
	 * Returns the caller's layout, not the caching wrapper the view paints from.
	 */
	protected Layout<Object, Object> getGraphLayout() {
		return layout;
	}

	protected RenderContext<Object, Object> getRenderContext() {
		return view.getRenderContext();
	}

	protected VisioRenderContext<Object, Object> getVisioRenderContext() {
		return visioRenderContext;
	}

	/**
	 * Applies in every mode, since the one action plugin is shared by all five plugin sets.
	 * Calling this before construction has finished would fail, because the plugin is created in
	 * makeModalMouse.
	 */
	public void setActionHandler(ActionHandler<JungMouseContext<Object, Object>> actionHandler) {
		actionGraphMousePlugin.setActionHandler(actionHandler);
	}

	public void setPopupHandler(PopupHandler<JungMouseContext<Object, Object>> popupHandler) {
		popupGraphMousePlugin.setPopupHandler(popupHandler);
	}

	/**
	 * The same handler serves both creation in annotate mode and connection in connect mode.
	 */
	public void setCreationHandler(CreationHandler<Object, Object> creationHandler) {
		creationGraphMousePlugin.setCreationHandler(creationHandler);
		connectionGraphMousePlugin.setCreationHandler(creationHandler);
	}

	/**
	 * Set on both the screen and the Visio contexts, so exported vertices are described by the
	 * same data as displayed ones.
	 */
	public void setVertexDataTransformer(Transformer<Object, Object> vertexDataTransformer) {
		renderContext.setVertexDataTransformer(vertexDataTransformer);
		visioRenderContext.setVertexDataTransformer(vertexDataTransformer);
	}

	public void setEdgeDataTransformer(Transformer<Object, Object> edgeDataTransformer) {
		renderContext.setEdgeDataTransformer(edgeDataTransformer);
		visioRenderContext.setEdgeDataTransformer(edgeDataTransformer);
	}

	/**
	 * The listener is registered on both the vertex and the edge picked states, so it receives
	 * item events for both kinds of element.
	 */
	public void addSelectionListener(ItemListener itemListener) {
		if (itemListener == null) {
			throw new IllegalArgumentException("itemListener is null");
		}
		getView().getPickedVertexState().addItemListener(itemListener);
		getView().getPickedEdgeState().addItemListener(itemListener);
	}

	public void removeSelectionListener(ItemListener itemListener) {
		if (itemListener == null) {
			throw new IllegalArgumentException("itemListener is null");
		}
		renderContext.getPickedVertexState().removeItemListener(itemListener);
		renderContext.getPickedEdgeState().removeItemListener(itemListener);
	}

	/**
	 * Highlighted states are kept separately from the picked states, so highlighting never changes
	 * the selection and selection listeners do not hear highlight changes.
	 */
	public void addHighlightListener(ItemListener itemListener) {
		if (itemListener == null) {
			throw new IllegalArgumentException("itemListener is null");
		}
		renderContext.getHighlightedVertexState().addItemListener(itemListener);
		renderContext.getHighlightedEdgeState().addItemListener(itemListener);
	}

	public void removeHighlightListener(ItemListener itemListener) {
		if (itemListener == null) {
			throw new IllegalArgumentException("itemListener is null");
		}
		renderContext.getHighlightedVertexState().removeItemListener(itemListener);
		renderContext.getHighlightedEdgeState().removeItemListener(itemListener);
	}

	/**
	 * Passing the current legend does nothing. A new legend replaces the old one on LEGEND_LAYER,
	 * and null just removes the current one. TopologyLayoutManager gives the legend its preferred
	 * size at the bottom left.
	 */
	public void setLegend(JComponent legend) {
		if (this.legend != legend) {
			if (this.legend != null) {
				layeredPane.remove(this.legend);
			}
			if (legend != null) {
				layeredPane.add(legend, LEGEND_LAYER);
			}
			this.legend = legend;
		}
	}

	public JComponent getLegend() {
		return legend;
	}

	public void setAnnotationManager(AnnotationManager annotationManager) {
		this.annotationManager = annotationManager;
	}

	/**
	 * Affects setViewState(ViewState, Dimension): the size argument is honored only while
	 * anchoring at the center is on.
	 */
	public void setAnchorAtCenter(boolean anchorAtCenter) {
		view.setAnchorAtCenter(anchorAtCenter);
	}

	/**
	 * Both transforms are copied into new AffineTransforms. Later pans and zooms therefore do not
	 * alter the returned snapshot.
	 */
	public ViewState getViewState() {
		final MultiLayerTransformer mlt = view.getRenderContext().getMultiLayerTransformer();
		return new ViewState(new MutableAffineTransformer(new AffineTransform(mlt.getTransformer(Layer.VIEW).getTransform())),
				new MutableAffineTransformer(new AffineTransform(mlt.getTransformer(Layer.LAYOUT).getTransform())));
	}

	public void setViewState(ViewState viewState) {
		setViewState(viewState, null);
	}

	public void setViewState(ViewState viewState, Dimension size) {
		if (viewState == null) {
			throw new IllegalArgumentException("viewState is null");
		}
		// When anchored at the center, the transforms are applied with the given size and the old size is restored afterwards

		final boolean resize = (size != null) && view.isAnchorAtCenter();
		// oldSize is captured only when resizing, and the same condition guards the restore.
		Dimension oldSize = null;
		if (resize) {
			oldSize = view.getSize();
			view.setSize(size);
		}

		// Copies are installed rather than the snapshot's own transformers. Panning afterwards
		// leaves the ViewState unchanged, so it can be applied again or to another topology.
		final MultiLayerTransformer mlt = view.getRenderContext().getMultiLayerTransformer();
		mlt.setTransformer(Layer.VIEW, new MutableAffineTransformer(new AffineTransform(viewState.viewTransform.getTransform())));
		mlt.setTransformer(Layer.LAYOUT, new MutableAffineTransformer(new AffineTransform(viewState.layoutTransform.getTransform())));

		if (resize) {
			view.setSize(oldSize);
		}
	}

	/**
	 * Installs the other topology's transformer objects themselves, not copies. Both panels then
	 * read and modify the same view and layout transformers, so panning or zooming one changes the
	 * other's transforms too.
	 */
	public void shareViewState(AbstractTopology topology) {
		if (topology == null) {
			throw new IllegalArgumentException("topology is null");
		}
		final MultiLayerTransformer thisMlt = view.getRenderContext().getMultiLayerTransformer();
		final MultiLayerTransformer otherMlt = topology.view.getRenderContext().getMultiLayerTransformer();
		thisMlt.setTransformer(Layer.VIEW, otherMlt.getTransformer(Layer.VIEW));
		thisMlt.setTransformer(Layer.LAYOUT, otherMlt.getTransformer(Layer.LAYOUT));

		sharedTopology = topology;
	}

	public AbstractTopology getSharedTopology() {
		return sharedTopology;
	}

	/**
	 * Replaces the shared transformers with copies of their current values. This view keeps its
	 * current position and zoom, but later changes no longer reach the other topology.
	 */
	public void unshareViewState() {
		final MultiLayerTransformer mlt = view.getRenderContext().getMultiLayerTransformer();

		mlt.setTransformer(Layer.VIEW, new MutableAffineTransformer(new AffineTransform(mlt.getTransformer(Layer.VIEW).getTransform())));
		mlt.setTransformer(Layer.LAYOUT, new MutableAffineTransformer(new AffineTransform(mlt.getTransformer(Layer.LAYOUT).getTransform())));
	}

	/**
	 * After the scale is set, the screen origin is mapped back to layout coordinates and that
	 * offset is translated away, which leaves a pure scale. The translation to the view center is
	 * then prepended. With an identity layout transform and a view centered at (400,300), layout
	 * point (0,0) appears at (400,300) and (100,0) appears at (450,300).
	 */
	public void resetView() {
		final MutableTransformer viewTransformer = view.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
		final Point2D center = view.getCenter();

		viewTransformer.setScale(DEFAULT_ZOOM, DEFAULT_ZOOM, center);

		Point2D origin = new Point2D.Double(0, 0);
		origin = view.getRenderContext().getMultiLayerTransformer().inverseTransform(origin);
		viewTransformer.translate(origin.getX(), origin.getY());

		viewTransformer.preConcatenate(AffineTransform.getTranslateInstance(center.getX(), center.getY()));

		repaint();
	}

	/**
	 * Returns the view center in screen coordinates. getPosition returns the same point in layout
	 * coordinates.
	 */
	public Point2D getCurrentViewPoint() {
		final Point2D center = view.getCenter();
		return center;
	}

	/**
	 * Does nothing for an empty graph or bounds with zero width or height. Otherwise it moves the
	 * bounds' screen center onto the view center and then scales by the tighter ratio. Example: a
	 * 800x600 panel and bounds 400x100 on screen give scaleX 2 and scaleY 6, so the view is scaled
	 * by 2 around its center, subject to ZOOM_MAX.
	 */
	public void fitToView() {
		Rectangle2D vertexBounds = getVertexBounds();
		if ((vertexBounds != null) && (vertexBounds.getWidth() > 0d) && (vertexBounds.getHeight() > 0d)) {
			vertexBounds = view.getRenderContext().getMultiLayerTransformer().transform(vertexBounds).getBounds2D();

			final Dimension screenSize = getSize();

			final Point2D screenCenter = view.getCenter();

			final MutableTransformer viewTransformer = view.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);

			viewTransformer.preConcatenate(
					AffineTransform.getTranslateInstance(screenCenter.getX() - vertexBounds.getCenterX(), screenCenter.getY() - vertexBounds.getCenterY()));
			final double scaleX = screenSize.width / vertexBounds.getWidth();
			final double scaleY = screenSize.height / vertexBounds.getHeight();
			final double scale = Math.min(scaleX, scaleY);
			scaler.scale(view, (float) scale, view.getCenter());
		}
	}

	/**
	 * Returns the factor relative to the current scale, not an absolute scale, and changes
	 * nothing. For bounds of 200x300 on screen in an 800x600 panel it returns min(4, 2) = 2. It
	 * throws IllegalArgumentException for a null rectangle and for one with zero width or height.
	 */
	public double getZoomLevel(Rectangle2D objects) {
		Rectangle2D vertexBounds = objects;
		if ((vertexBounds != null) && (vertexBounds.getWidth() > 0d) && (vertexBounds.getHeight() > 0d)) {
			vertexBounds = view.getRenderContext().getMultiLayerTransformer().transform(vertexBounds).getBounds2D();
			final Dimension screenSize = getSize();
			final double scaleX = screenSize.width / vertexBounds.getWidth();
			final double scaleY = screenSize.height / vertexBounds.getHeight();
			final double scale = Math.min(scaleX, scaleY);
			return scale;
		} else {
			throw new IllegalArgumentException("provided objects are null");
		}
	}

	/**
	 * Same computation for a single vertex. It also throws when the vertex is not in the graph,
	 * since getVertexBounds then returns null, and a null vertex throws from getVertexBounds.
	 */
	public double getZoomLevel(Object vertex) {
		Rectangle2D vertexBounds = getVertexBounds(vertex);
		if ((vertexBounds != null) && (vertexBounds.getWidth() > 0d) && (vertexBounds.getHeight() > 0d)) {
			vertexBounds = view.getRenderContext().getMultiLayerTransformer().transform(vertexBounds).getBounds2D();
			final Dimension screenSize = getSize();
			final double scaleX = screenSize.width / vertexBounds.getWidth();
			final double scaleY = screenSize.height / vertexBounds.getHeight();
			final double scale = Math.min(scaleX, scaleY);
			return scale;
		} else {
			throw new IllegalArgumentException("provided objects are null");
		}
	}

	/**
	 * Union of every vertex's bounds in layout coordinates, annotation handles and groups
	 * included. Returns null when the graph has no vertices.
	 */
	public Rectangle2D getVertexBounds() {
		final Collection<Object> vertices = graph.getVertices();
		if ((vertices != null) && !vertices.isEmpty()) {
			final Iterator<Object> iterator = vertices.iterator();
			Rectangle2D bounds = getVertexBounds(iterator.next());
			while (iterator.hasNext()) {
				bounds = bounds.createUnion(getVertexBounds(iterator.next()));
			}

			return bounds;
		} else {
			return null;
		}
	}

	/**
	 * The vertex shape is taken relative to the vertex and shifted by its layout position. For
	 * example, a shape bounded by (-10,-10,20,20) at position (100,50) gives (90,40,20,20). If
	 * either coordinate is NaN, the shape bounds are returned unshifted. A vertex not in the graph
	 * returns null.
	 */
	public Rectangle2D getVertexBounds(Object vertex) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if (!graph.containsVertex(vertex)) {
			return null;
		}

		final Rectangle2D bounds = view.getRenderContext().getVertexShapeTransformer().transform(vertex).getBounds2D();

		final Point2D position = layout.transform(vertex);

		if (!Double.isNaN(position.getX()) && !Double.isNaN(position.getY())) {
			bounds.setRect(position.getX() + bounds.getX(), position.getY() + bounds.getY(), bounds.getWidth(), bounds.getHeight());
		}

		return bounds;
	}

	public void resetLayout() {
		layout.reset();
		repaint();
	}

	/**
	 * Scale of the view layer only; any scaling in the layout transform is not included.
	 */
	public double getScale() {
		return view.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();
	}

	/**
	 * Turns an absolute target scale into a relative factor for the scaler. With the current scale
	 * at 0.5 and a target of 1.0, the factor is 2.0, applied around the view center. The factor is
	 * cast to float and may be clamped by the zoom limits.
	 */
	public void setScale(double scale) {
		final double currentScale = getScale();
		final float scaleFactor = (float) (scale / currentScale);
		scaler.scale(view, scaleFactor, view.getCenter());
	}

	/**
	 * Scales around the screen position of a layout point, so that point stays fixed on screen
	 * while the rest zooms about it.
	 */
	public void setScaleAroundPoint(double scale, Point2D point) {
		final double currentScale = getScale();
		final float scaleFactor = (float) (scale / currentScale);
		scaler.scale(view, scaleFactor, toScreenCoordinates(point));
	}

	/**
	 * Layout coordinates of the point currently at the view center.
	 */
	public Point2D getPosition() {
		return view.getRenderContext().getMultiLayerTransformer().inverseTransform(view.getCenter());
	}

	/**
	 * Pans so the given layout point lands on the view center. If the view center is (400,300) and
	 * the point currently shows at (500,350), the view transform is prepended with a translation
	 * of (-100,-50).
	 */
	public void setPosition(Point2D position) {
		if (position == null) {
			throw new IllegalArgumentException("position is null");
		}

		position = view.getRenderContext().getMultiLayerTransformer().transform(position);
		final Point2D center = view.getCenter();
		view.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW)
				.preConcatenate(AffineTransform.getTranslateInstance(center.getX() - position.getX(), center.getY() - position.getY()));
	}

	protected boolean containsVertex(Object vertex) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		return graph.containsVertex(vertex);
	}

	/**
	 * Invalidates only when the graph reports a new vertex, so adding a vertex that is already
	 * present changes nothing. Component.invalidate only marks the layout as stale; it does not
	 * repaint.
	 */
	protected void addVertex(Object vertex) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if (graph.addVertex(vertex)) {
			invalidate();
		}
	}

	/**
	 * Invalidates only when the graph accepts the vertex, exactly as addVertex does.
	 */
	protected void addVertexInvalidate(Object vertex) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if (graph.addVertex(vertex)) {
			invalidate();
		}
	}

	/**
	 * Always sets the location and invalidates, even when the vertex was already present. This
	 * makes it usable for moving an existing vertex.
	 */
	protected void addVertex(Object vertex, Point2D location) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if (location == null) {
			throw new IllegalArgumentException("location is null");
		}
		graph.addVertex(vertex);
		layout.setLocation(vertex, location);
		invalidate();
	}

	/**
	 * Invalidates only when the graph reports that the vertex was removed, so removing an absent
	 * vertex is a no-op.
	 */
	protected void removeVertexInvalidate(Object vertex) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}

		boolean elementRemoved = false;
		elementRemoved = graph.removeVertex(vertex) || elementRemoved;
		if (elementRemoved) {
			invalidate();
		}
	}

	/**
	 * Same contract as removeVertexInvalidate: an absent vertex leaves the panel untouched.
	 */
	protected void removeVertex(Object vertex) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}

		boolean elementRemoved = false;

		elementRemoved = graph.removeVertex(vertex) || elementRemoved;

		if (elementRemoved) {
			invalidate();
		}
	}

	protected boolean containsEdge(Object edge) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}

		return graph.containsEdge(edge);

	}

	private void logEdgeNotAdded(Object edge, Object fromVertex, Object toVertex) {
	}

	/**
	 * An edge is skipped, and the graph left as is, when either endpoint is not already in the
	 * graph or the edge is already present. Otherwise the panel is invalidated only if the graph
	 * accepts the edge.
	 */
	protected void addEdge(Object edge, Object fromVertex, Object toVertex, EdgeType edgeType) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		if (fromVertex == null) {
			throw new IllegalArgumentException("fromVertex is null");
		}
		if (toVertex == null) {
			throw new IllegalArgumentException("toVertex is null");
		}
		if (edgeType == null) {
			throw new IllegalArgumentException("edgeType is null");
		}
		if (!graph.containsVertex(fromVertex) || !graph.containsVertex(toVertex) || graph.containsEdge(edge)) {
			logEdgeNotAdded(edge, fromVertex, toVertex);
		} else if (graph.addEdge(edge, fromVertex, toVertex, edgeType)) {
			invalidate();
		}
	}

	/**
	 * Same checks as addEdge. Once they pass, the panel is invalidated whatever addEdge returns.
	 */
	protected void addEdgeInvalidate(Object edge, Object fromVertex, Object toVertex, EdgeType edgeType) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		if (fromVertex == null) {
			throw new IllegalArgumentException("fromVertex is null");
		}
		if (toVertex == null) {
			throw new IllegalArgumentException("toVertex is null");
		}
		if (edgeType == null) {
			throw new IllegalArgumentException("edgeType is null");
		}
		if (!graph.containsVertex(fromVertex) || !graph.containsVertex(toVertex) || graph.containsEdge(edge)) {
			logEdgeNotAdded(edge, fromVertex, toVertex);
		} else {
			graph.addEdge(edge, fromVertex, toVertex, edgeType);
			invalidate();
		}
	}

	/**
	 * Undirected variant of addEdge, with the same endpoint and duplicate checks.
	 */
	protected void addUndirectedEdge(Object edge, Object fromVertex, Object toVertex) {
		addEdge(edge, fromVertex, toVertex, EdgeType.UNDIRECTED);
	}

	protected void addUndirectedEdgeInvalidate(Object edge, Object fromVertex, Object toVertex) {
		addEdgeInvalidate(edge, fromVertex, toVertex, EdgeType.UNDIRECTED);
	}

	/**
	 * Directed variant of addEdge, with the same endpoint and duplicate checks.
	 */
	protected void addDirectedEdge(Object edge, Object fromVertex, Object toVertex) {
		addEdge(edge, fromVertex, toVertex, EdgeType.DIRECTED);
	}

	protected void addDirectedEdgeInvalidate(Object edge, Object fromVertex, Object toVertex) {
		addEdgeInvalidate(edge, fromVertex, toVertex, EdgeType.DIRECTED);
	}

	/**
	 * Invalidates only when the graph reports that the edge was removed.
	 */
	protected void removeEdge(Object edge) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		if (graph.removeEdge(edge)) {
			invalidate();
		}
	}

	/**
	 * Invalidates even when the edge was not in the graph.
	 */
	protected void removeEdgeInvalidate(Object edge) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		graph.removeEdge(edge);
		invalidate();
	}

	/**
	 * Checks the AutomaticGraph's separate automatic-edge bookkeeping, not plain edge membership.
	 */
	protected boolean containsAutomaticEdge(Object edge) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		return graph.containsAutomaticEdge(edge);
	}

	/**
	 * Unlike addEdge, this does not check endpoint membership or duplicates first; that is left to
	 * the graph. It always invalidates afterwards.
	 */
	protected void addAutomaticEdge(Object edge, Object fromVertex, Object toVertex, EdgeType edgeType) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		if (fromVertex == null) {
			throw new IllegalArgumentException("fromVertex is null");
		}
		if (toVertex == null) {
			throw new IllegalArgumentException("toVertex is null");
		}
		if (edgeType == null) {
			throw new IllegalArgumentException("edgeType is null");
		}
		graph.addAutomaticEdge(edge, fromVertex, toVertex, edgeType);
		invalidate();
	}

	protected void addUndirectedAutomaticEdge(Object edge, Object fromVertex, Object toVertex) {
		addAutomaticEdge(edge, fromVertex, toVertex, EdgeType.UNDIRECTED);
	}

	protected void addDirectedAutomaticEdge(Object edge, Object fromVertex, Object toVertex) {
		addAutomaticEdge(edge, fromVertex, toVertex, EdgeType.DIRECTED);
	}

	/**
	 * Always invalidates, whether or not an automatic edge was removed.
	 */
	protected void removeAutomaticEdge(Object edge) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		graph.removeAutomaticEdge(edge);
		invalidate();
	}

	protected void removeAutomaticEdgeInvalidate(Object edge) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		graph.removeAutomaticEdge(edge);
		invalidate();
	}

	/**
	 * Clears edge picks first, then vertex picks. Highlighting is left alone.
	 */
	public void clearSelection() {
		renderContext.getPickedEdgeState().clear();
		renderContext.getPickedVertexState().clear();
	}

	public void clearHighlighting() {
		renderContext.getHighlightedEdgeState().clear();
		renderContext.getHighlightedVertexState().clear();
	}

	protected boolean isVertexSelected(Object vertex) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		return renderContext.getPickedVertexState().isPicked(vertex);
	}

	/**
	 * Selection changes made here reach listeners added through addSelectionListener, just like
	 * mouse picks.
	 */
	public void setVertexSelected(Object vertex, boolean selected) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		renderContext.getPickedVertexState().pick(vertex, selected);
	}

	protected boolean isEdgeSelected(Object edge) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		return renderContext.getPickedEdgeState().isPicked(edge);
	}

	public void setEdgeSelected(Object edge, boolean selected) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		renderContext.getPickedEdgeState().pick(edge, selected);
	}

	/**
	 * Highlighting uses its own picked state, so this neither changes nor depends on the
	 * selection.
	 */
	public void setVertexHighlighted(Object vertex, boolean highlighted) {
		if (vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		renderContext.getHighlightedVertexState().pick(vertex, highlighted);
	}

	public void setEdgeHighlighted(Object edge, boolean highlighted) {
		if (edge == null) {
			throw new IllegalArgumentException("edge is null");
		}
		renderContext.getHighlightedEdgeState().pick(edge, highlighted);
	}

	/**
	 * A non-null order handler selects the managed-order graph; otherwise a neighbor-caching
	 * wrapper over an OrderedSparseMultigraph is used.
	 */
	private AutomaticGraph<Object, Object> makeGraph(GraphOrderHandler<Object, Object> graphOrderHandler) {
		if (graphOrderHandler != null) {
			return new ManagedOrderAutomaticGraph<Object, Object>(
					(ManagedOrderGraph<Object, Object>) new ManagedOrderSparseMultigraph<Object, Object>(graphOrderHandler));
		} else {
			return new NeighborCachingAutomaticGraph<Object, Object>(
					new OrderedSparseMultigraph<Object, Object>());
		}

	}

	/**
	 * The view paints from an EnhancedObservableCachingLayout wrapped around the caller's layout.
	 * Every paint is bracketed by the prepaint and postpaint hooks. The view starts anchored at
	 * the center, with a white background and the vertex label font.
	 */
	private GraphView<Object, Object> makeView(Graph<Object, Object> graph, Layout<Object, Object> layout) {
		if (graph == null) {
			throw new IllegalArgumentException("graph is null");
		}

		if (layout == null) {
			throw new IllegalArgumentException("layout is null");
		}
		final GraphView<Object, Object> view = new GraphView<Object, Object>(new EnhancedObservableCachingLayout<Object, Object>(layout)) {
			@Override
			public void paint(Graphics g) {
				prepaint();
				super.paint(g);
				postpaint();
			}
		};
		view.setAnchorAtCenter(true);
		view.setBackground(Color.WHITE);
		view.setFont(VERTEX_LABEL_FONT);
		return view;
	}

	/**
	 * Hook for subclasses. Returning null, as here, makes the constructor use an
	 * EnhancedShapePickSupport with PICK_SIZE.
	 */
	@SuppressWarnings("rawtypes")
	protected GraphElementAccessor<Object, Object> makeCustomPickSupport(GraphView<Object, Object> view) {
		return null;
	}

	/**
	 * Runs on each paint of the view before the graph is drawn. It is empty here.
	 */
	protected void prepaint() {

	}

	/**
	 * Runs on each paint of the view after the graph is drawn. It is empty here.
	 */
	protected void postpaint() {

	}

	/**
	 * Builds one PluggableGraphMouse per mode from shared plugin instances. The scaling, popup and
	 * action plugins appear in every mode, and the first plugins of each set define the mode. It
	 * also assigns the four handler plugin fields as a side effect.
	 */
	private ModalMouse<TopologyMouseMode> makeModalMouse(Graph<Object, Object> graph, ScalingControl scaler) {
		if (graph == null) {
			throw new IllegalArgumentException("graph is null");
		}
		if (scaler == null) {
			throw new IllegalArgumentException("scaler is null");
		}
		// The normal select plugin may drag vertices. The locked one cannot, and is also set to
		// locked picking.
		SelectMousePlugin selectPlugin = new SelectMousePlugin(true);
		EnhancedPickingGraphMousePlugin<Object, Object> lockedSelectPlugin = new SelectMousePlugin(false);
		lockedSelectPlugin.setLocked(true); // Locked picking prevents modification of the selection.
		// Passes 0 as the selection modifiers and BUTTON1_MASK as the add-to-selection modifiers.
		// A plain left-button press is therefore handled as adding to the selection, so picks
		// accumulate in this mode.
		EnhancedPickingGraphMousePlugin<Object, Object> multiSelectPlugin = new EnhancedPickingGraphMousePlugin<Object, Object>(0, InputEvent.BUTTON1_MASK) {
			// Group dragging sees each event before the picking logic in this plugin, and the same
			// order holds for press and release.
			@Override
			public void mouseDragged(MouseEvent e) {
				groupDraggingPlugin.mouseDragged(e);
				super.mouseDragged(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				groupDraggingPlugin.mousePressed(e);
				super.mousePressed(e);
			}

			// After the base rectangle pick, picked TopologyGroup vertices whose bounds are not
			// wholly inside the rectangle are unpicked. Picked set is copied into a LinkedHashSet
			// first so unpicking does not modify the collection being iterated.
			@Override
			protected void pickContainedVertices(VisualizationViewer<Object, Object> vv, Point2D down, Point2D out, boolean clear) {
				super.pickContainedVertices(vv, down, out, clear);
				final PickedState<Object> pickedState = vv.getPickedVertexState();

				final Set<Object> pickedObjects = new LinkedHashSet<Object>(pickedState.getPicked());

				Rectangle2D selectionBounds = null;

				// Groups are only kept selected when fully inside the selection rectangle
				for (final Object pickedObject : pickedObjects) {
					if (pickedObject instanceof TopologyGroup) {
						// The rectangle is built once, and only when a group is picked. down and
						// out are screen points in any order; for down (200,150) and out (50,300)
						// it is (50,150,150,150) before conversion to layout coordinates, where
						// group bounds live.
						if (selectionBounds == null) {
							final double x = down.getX() < out.getX() ? down.getX() : out.getX();
							final double y = down.getY() < out.getY() ? down.getY() : out.getY();
							final double width = Math.abs(down.getX() - out.getX());
							final double height = Math.abs(down.getY() - out.getY());
							selectionBounds = new Rectangle2D.Double(x, y, width, height);
							selectionBounds = toLayoutCoordinates(selectionBounds).getBounds2D();
						}

						final Rectangle2D groupBounds = getVertexBounds(pickedObject);
						if (!selectionBounds.contains(groupBounds)) {
							pickedState.pick(pickedObject, false);
						}
					}
				}
				vv.setPickedVertexState(pickedState);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				groupDraggingPlugin.mouseReleased(e);
				super.mouseReleased(e);
			}
		};
		multiSelectPlugin.setClearSelectionOnEmptyAddToSelection(true);
		multiSelectPlugin.setClearSelectionOnEmptyAddToSelection(true);
		// Left-button drags pan the view. Two scaling plugins zoom with the same factors, one with
		// no modifier and one with CTRL_MASK, so the wheel zooms with or without Ctrl.
		GraphMousePlugin translatingPlugin = new EnhancedTranslatingGraphMousePlugin(InputEvent.BUTTON1_MASK);
		GraphMousePlugin scalingPlugin = new ScalingGraphMousePlugin(scaler, 0, 1.0f / ZOOM_SCALE_FACTOR, ZOOM_SCALE_FACTOR);
		GraphMousePlugin touchScalingPlugin = new ScalingGraphMousePlugin(scaler, InputEvent.CTRL_MASK, 1.0f / ZOOM_SCALE_FACTOR, ZOOM_SCALE_FACTOR);
		// Left button triggers the action handler and the right button the popup handler, in every
		// mode.
		actionGraphMousePlugin = new ActionHandlerGraphMousePlugin(InputEvent.BUTTON1_MASK);
		popupGraphMousePlugin = new PopupHandlerGraphMousePlugin(InputEvent.BUTTON3_MASK);
		creationGraphMousePlugin = new CreationHandlerGraphMousePlugin<Object, Object>(InputEvent.BUTTON1_MASK) {
			@Override
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
			}
		};
		connectionGraphMousePlugin = new ConnectionHandlerGraphMousePlugin<Object, Object>(InputEvent.BUTTON1_MASK) {
			@Override
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
			}
		};

		// Select mode puts picking before translating. Locked mode puts translating first.
		// Multi-select has no translating plugin, so left drags there pick rather than pan.
		PluggableGraphMouse selectMouse = new PluggableGraphMouse();
		selectMouse.add(selectPlugin);
		selectMouse.add(translatingPlugin);
		selectMouse.add(scalingPlugin);
		selectMouse.add(touchScalingPlugin);
		selectMouse.add(popupGraphMousePlugin);
		selectMouse.add(actionGraphMousePlugin);
		PluggableGraphMouse lockedPanMouse = new PluggableGraphMouse();
		lockedPanMouse.add(translatingPlugin);
		lockedPanMouse.add(lockedSelectPlugin);
		lockedPanMouse.add(scalingPlugin);
		lockedPanMouse.add(touchScalingPlugin);
		lockedPanMouse.add(popupGraphMousePlugin);
		lockedPanMouse.add(actionGraphMousePlugin);
		PluggableGraphMouse multiSelectMouse = new PluggableGraphMouse();
		multiSelectMouse.add(multiSelectPlugin);
		multiSelectMouse.add(scalingPlugin);
		multiSelectMouse.add(touchScalingPlugin);
		multiSelectMouse.add(popupGraphMousePlugin);
		multiSelectMouse.add(actionGraphMousePlugin);
		PluggableGraphMouse connectMouse = new PluggableGraphMouse();
		connectMouse.add(connectionGraphMousePlugin);
		connectMouse.add(translatingPlugin);
		connectMouse.add(scalingPlugin);
		connectMouse.add(touchScalingPlugin);
		connectMouse.add(popupGraphMousePlugin);
		connectMouse.add(actionGraphMousePlugin);
		PluggableGraphMouse annotateMouse = new PluggableGraphMouse();
		annotateMouse.add(creationGraphMousePlugin);
		annotateMouse.add(translatingPlugin);
		annotateMouse.add(scalingPlugin);
		annotateMouse.add(touchScalingPlugin);
		annotateMouse.add(popupGraphMousePlugin);
		annotateMouse.add(actionGraphMousePlugin);

		// New topologies start in select-and-pan mode.
		final ModalMouse<TopologyMouseMode> modalMouse = new ModalMouse<TopologyMouseMode>();
		modalMouse.addMode(TopologyMouseMode.SELECT_AND_PAN, selectMouse);
		modalMouse.addMode(TopologyMouseMode.LOCKED_SELECT_AND_PAN, lockedPanMouse);
		modalMouse.addMode(TopologyMouseMode.MULTISELECT, multiSelectMouse);
		modalMouse.addMode(TopologyMouseMode.CONNECT, connectMouse);
		modalMouse.addMode(TopologyMouseMode.ANNOTATE, annotateMouse);
		modalMouse.setMode(TopologyMouseMode.SELECT_AND_PAN);
		return modalMouse;
	}

	/**
	 * Zooms in by ZOOM_SCALE_FACTOR around the view center, through the limited scaler.
	 */
	private Action makeZoomInAction() {
		return new ActionBean()
				.setName("Zoom In")
				.setSmallIcon(
						SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/zoom_in_16x16.png"))
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						scaler.scale(view, ZOOM_SCALE_FACTOR, view.getCenter());
					}
				});
	}

	/**
	 * Zooms out by the inverse factor around the view center, through the same scaler.
	 */
	private Action makeZoomOutAction() {
		return new ActionBean()
				.setName("Zoom Out")
				.setSmallIcon(
						SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/zoom_out_16x16.png"))
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						scaler.scale(view, 1 / ZOOM_SCALE_FACTOR, view.getCenter());
					}
				});
	}

	/**
	 * The action command must be one of the four shape names, or IllegalArgumentException is
	 * thrown; a null command makes the string switch throw NullPointerException. The action has an
	 * empty name, so buttons show only its icon. Firing it switches to annotate mode and tells the
	 * creation plugin which shape to draw.
	 */
	private Action makeSetAnnotationMouseModeAction(final TopologyMouseMode mouseMode, final String actionCommand) {
		if (mouseMode == null)
			throw new IllegalArgumentException("mouseMode is null");
		Icon icon;
		switch (actionCommand) {
			case "RECTANGLE":
				icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/annotate_square.png");
				break;
			case "ROUNDED_RECTANGLE":
				icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/annotate_square_rounded.png");
				break;
			case "ELLIPSE":
				icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/annotate_circle.png");
				break;
			case "TEXT":
				icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/annotate_text.png");
				break;
			default:
				throw new IllegalArgumentException("Unrecognized actionCommand \"" + actionCommand + "\"");
		}

		return new ActionBean().setName("").setSmallIcon(icon)
				.setActionCommand(actionCommand).setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						modalMouse.setMode(mouseMode);
						creationGraphMousePlugin.setMode(actionCommand);
					}
				});
	}

	/**
	 * Name and icon come from the mode. Switching to the locked mode also clears any picked
	 * vertices, so that mode starts with an empty vertex selection.
	 */
	private Action makeSetMouseModeAction(final TopologyMouseMode mouseMode) {
		if (mouseMode == null)
			throw new IllegalArgumentException("mouseMode is null");
		return new ActionBean().setName(mouseMode.getName()).setSmallIcon(mouseMode.getIcon())
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						modalMouse.setMode(mouseMode);
						if (mouseMode == TopologyMouseMode.LOCKED_SELECT_AND_PAN && !view.getPickedVertexState().getPicked().isEmpty()) {
							view.getPickedVertexState().clear();
						}
					}
				});
	}

	/**
	 * Fires the action with a null event, which is enough because its listener ignores the event.
	 */
	public void zoomIn() {
		zoomInAction.actionPerformed(null);
	}

	public void zoomOut() {
		zoomOutAction.actionPerformed(null);
	}

	/**
	 * Maps each toolbar button to one of the prepared actions. Any selection without a case
	 * returns null. The four annotation buttons use the shape-specific actions, not the generic
	 * annotate one.
	 */
	public Action getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection buttonSelection) {
		ValidationUtils.checkNull(buttonSelection);
		switch (buttonSelection) {
		case PAN_AND_MOVE_OBJECTS:
			return getSetSelectAndPanMouseModeAction();
		case PAN_ONLY:
			return getSetLockedSelectAndPanMouseModeAction();
		case MULTISELECT:
			return getSetMultiSelectMouseModeAction();
		case CONNECT:
			return getSetConnectMouseModeAction();
		case ANNOTATION_RECTANGLE:
			return getAnnotationModeAction("RECTANGLE");
		case ANNOTATION_ROUNDED_RECTANGLE:
			return getAnnotationModeAction("ROUNDED_RECTANGLE");
		case ANNOTATION_ELLIPSE:
			return getAnnotationModeAction("ELLIPSE");
		case ANNOTATION_TEXT:
			return getAnnotationModeAction("TEXT");
		case ZOOM_IN:
			return getZoomInAction();
		case ZOOM_OUT:
			return getZoomOutAction();
		default:
			return null;
		}

	}

	private Action getZoomInAction() {
		return zoomInAction;

	}

	private Action getZoomOutAction() {
		return zoomOutAction;
	}

	private Action getSetSelectAndPanMouseModeAction() {
		return setSelectAndPanMouseModeAction;
	}

	private Action getSetLockedSelectAndPanMouseModeAction() {
		return setLockedSelectAndPanMouseModeAction;
	}

	private Action getSetMultiSelectMouseModeAction() {
		return setMultiSelectMouseModeAction;
	}

	private Action getSetConnectMouseModeAction() {
		return setConnectMouseModeAction;
	}

	/**
	 * Generic annotate action; unlike the shape actions, it does not set a creation shape.
	 */
	private Action getAnnotationModeAction() {
		return setAnnotateModeAction;
	}

	/**
	 * Returns null for a shape name outside the four keys.
	 */
	private Action getAnnotationModeAction(String shapeMode) {
		return annotationActionMap.get(shapeMode);
	}

	public TopologyMouseMode getMouseMode() {
		return modalMouse.getMode();
	}

	/**
	 * Switches mode directly. Unlike the mode actions, it neither clears the selection for locked
	 * mode nor sets an annotation shape.
	 */
	public void setMouseMode(TopologyMouseMode mouseMode) {
		modalMouse.setMode(mouseMode);
	}

	/**
	 * Opaque snapshot of the view and layout transforms. Only AbstractTopology can create one,
	 * through getViewState, and only setViewState reads its fields.
	 */
	public static class ViewState {
		private final MutableTransformer viewTransform;
		private final MutableTransformer layoutTransform;

		private ViewState(MutableTransformer viewTransform,
				MutableTransformer layoutTransform) {
			if (viewTransform == null) {
				throw new IllegalArgumentException("viewTransform is null");
			}
			if (layoutTransform == null) {
				throw new IllegalArgumentException("layoutTransform is null");
			}

			this.viewTransform = viewTransform;
			this.layoutTransform = layoutTransform;
		}
	}

	/**
	 * Lays out the layered pane. The GraphView fills the area inside the insets, and every other
	 * child gets its preferred size at the bottom-left corner.
	 */
	private static class TopologyLayoutManager implements LayoutManager {
		private GraphView graphView;

		/**
		 * Remembers the last GraphView passed in with a name; other components are not tracked.
		 */
		@Override
		public void addLayoutComponent(String name, Component c) {
			if (c instanceof GraphView) {
				graphView = (GraphView) c;
			}
		}

		@Override
		public void removeLayoutComponent(Component c) {
			if (graphView == c) {
				graphView = null;
			}
		}

		/**
		 * Insets plus the view's preferred size when a view is known, otherwise just the insets.
		 * Legends do not contribute.
		 */
		@Override
		public Dimension preferredLayoutSize(Container parent) {
			final Insets insets = parent.getInsets();
			int width = insets.left + insets.right;
			int height = insets.top + insets.bottom;

			if (graphView != null) {
				final Dimension preferred = graphView.getPreferredSize();

				width += preferred.width;
				height += preferred.height;
			}
			return new Dimension(width, height);
		}

		/**
		 * Same sum as preferredLayoutSize, using the view's minimum size instead.
		 */
		@Override
		public Dimension minimumLayoutSize(Container parent) {
			final Insets insets = parent.getInsets();
			int width = insets.left + insets.right;
			int height = insets.top + insets.bottom;

			if (graphView != null) {
				final Dimension preferred = graphView.getMinimumSize();

				width += preferred.width;
				height += preferred.height;
			}
			return new Dimension(width, height);
		}

		/**
		 * Works from the container's current children, not from the remembered view. Example: an
		 * 800x600 pane with zero insets and a 200x80 legend puts the legend at (0,520,200,80)
		 * while the view takes (0,0,800,600).
		 */
		@Override
		public void layoutContainer(Container parent) {
			final Dimension size = parent.getSize();
			final Insets insets = parent.getInsets();

			// The graph view fills the container, other components are placed at the bottom left
			for (int i = 0; i < parent.getComponentCount(); ++i) {
				final Component c = parent.getComponent(i);

				if (c instanceof GraphView) {
					c.setBounds(insets.left, insets.top, size.width - insets.left - insets.right, size.height - insets.top - insets.bottom);
				} else {
					final Dimension preferredSize = c.getPreferredSize();
					c.setBounds(insets.left, size.height - insets.bottom - preferredSize.height, preferredSize.width, preferredSize.height);
				}
			}
		}
	}

	/**
	 * Writes straight to the caller's layout. It does not check graph membership and does not
	 * repaint.
	 */
	public void setPosition(Object object, Point2D position) {
		layout.setLocation(object, position);
	}

	/**
	 * Reads the position from the caller's layout in layout coordinates.
	 */
	public Point2D getPosition(Object object) {
		return layout.transform(object);
	}

	/**
	 * Copies the point before mapping it through both the layout and view layers, so the caller's
	 * point is left untouched.
	 */
	public Point2D toScreenCoordinates(Point2D point) {
		Point2D newPoint = new Point2D.Double(point.getX(), point.getY());
		return view.getRenderContext().getMultiLayerTransformer().transform(newPoint);
	}

	/**
	 * Maps a screen point back through both layers to layout coordinates.
	 */
	public Point2D toLayoutCoordinates(Point2D point) {
		return view.getRenderContext().getMultiLayerTransformer().inverseTransform(point);
	}

	public Shape toScreenCoordinates(Shape shape) {
		return view.getRenderContext().getMultiLayerTransformer().transform(shape);
	}

	/**
	 * Used by the multi-select plugin to turn its screen rectangle into layout space.
	 */
	public Shape toLayoutCoordinates(Shape shape) {
		return view.getRenderContext().getMultiLayerTransformer().inverseTransform(shape);
	}

	/**
	 * ValidationUtils.checkNull rejects a null listener before it reaches the plugin.
	 */
	public void addGroupDraggingListener(GroupDraggingMousePlugin.GroupDraggingMouseListener listener) {
		ValidationUtils.checkNull(listener);
		groupDraggingPlugin.addListener(listener);
	}

	public void removeGroupDraggingListener(GroupDraggingMousePlugin.GroupDraggingMouseListener listener) {
		ValidationUtils.checkNull(listener);
		groupDraggingPlugin.removeListener(listener);
	}

	/**
	 * Listeners added here receive only mousePressed, and only from SelectMousePlugin, after
	 * picking has run.
	 */
	public void addMousePluginListener(MouseListener listener) {
		mouseListeners.add(listener);
	}

	public void removeMousePluginListener(MouseListener listener) {
		mouseListeners.remove(listener);
	}

	/**
	 * Removing a vertex that was never disabled has no effect; dragging for it is allowed again.
	 */
	public void enableMoveVertex(Object vertex) {
		ValidationUtils.checkNull(vertex);
		disabledVerticies.remove(vertex);
	}

	public void disableMoveVertex(Object vertex) {
		ValidationUtils.checkNull(vertex);
		disabledVerticies.add(vertex);
	}

	/**
	 * Renders with the Visio renderer and context using positions from the caller's layout. Any
	 * exception from the renderer propagates to the caller.
	 */
	public void exportTopologyToVisio(GroupService groupService, VisioExportOptions exportOptions) throws Exception {
		if (groupService == null) {
			throw new IllegalArgumentException("groupController is null");
		}
		if (exportOptions == null) {
			throw new IllegalArgumentException("exportOptions is null");
		}

		visioRenderer.render(visioRenderContext, groupService, exportOptions, layout);
	}

	/**
	 * Picking plugin for the select-and-pan and locked modes. A press without modifiers selects
	 * and a press with Shift adds to the selection. The inherited vertex field holds the vertex
	 * found at the press and drives the drag logic below.
	 */
	private class SelectMousePlugin extends EnhancedPickingGraphMousePlugin<Object, Object> {
		private final boolean supportDragging;

		public SelectMousePlugin(boolean supportDragging) {
			super(InputEvent.BUTTON1_MASK, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
			this.supportDragging = supportDragging;
		}

		/**
		 * Group dragging sees the release before the picking logic finishes the drag.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			AbstractTopology.this.groupDraggingPlugin.mouseReleased(e);
			super.mouseReleased(e);

		}

		/**
		 * Order matters: group dragging sees the press first, picking then sets vertex, and
		 * external listeners hear the press once vertex is known. Stale annotation handles are
		 * removed last.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			AbstractTopology.this.groupDraggingPlugin.mousePressed(e);
			super.mousePressed(e);
			for (MouseListener listener : mouseListeners) {
				listener.mousePressed(e);
			}

			// Pressing anywhere but on an annotation handle removes all annotation handles
			if (!(vertex instanceof AnnotationHandle)) {

				// Handles are collected first and removed afterwards, so the graph's vertex
				// collection is not modified while it is being iterated. They are removed from the
				// graph directly, without invalidate.
				Iterator<Object> itr = layout.getGraph().getVertices().iterator();
				ArrayList<Object> handles = new ArrayList<Object>();

				while (itr.hasNext()) {
					Object o = itr.next();
					if (o instanceof AnnotationHandle) {
						handles.add(o);
					}
				}
				for (Object vo : handles) {
					layout.getGraph().removeVertex(vo);
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {

			// Dragging moves things only in select mode and only when the pressed vertex is not
			// disabled. The locked mode and disabled vertices fall through to the plain base drag.
			if (supportDragging && !disabledVerticies.contains(vertex)) {
				AbstractTopology.this.groupDraggingPlugin.mouseDragged(e);
				// A drag over empty space is passed to the picking logic only when the modifiers
				// exactly match add-to-selection (left button plus Shift). A plain drag over empty
				// space is left to the translating plugin, which pans.
				if (vertex != null || e.getModifiers() == addToSelectionModifiers) {
					super.mouseDragged(e);

					if (vertex instanceof AnnotationHandle) {
						AnnotationHandle h = (AnnotationHandle) vertex;
						// Looks up the annotation the handle belongs to, which needs a non-null
						// annotationManager.
						TopologyAnnotation ann = annotationManager.getAnnotation(h.getAnnId());

						int corner = ((AnnotationHandle) vertex).getCorner();

						// Corner 1 moves the annotation vertex itself to the handle's current
						// layout position. Corner 2 stores a new annotation whose finish point is
						// that position. Any other corner value only moves the handle.
						if (corner == 1) {
							Point2D dragLoc = layout.transform(vertex);
							layout.setLocation(ann, dragLoc);
						}
						if (corner == 2) {
							ann = ann.setFinish(layout.transform(vertex));
							annotationManager.setAnnotation(ann);
						}
					}
				}
			} else {
				super.mouseDragged(e);
			}
		}
	}

	/**
	 * Registers with the scaler, which every zoom path in this class goes through.
	 */
	public void addScalingListener(ScalingControlListener listener) {
		scaler.addListener(listener);
	}

	public void removeScalingListener(ScalingControlListener listener) {
		scaler.removeListener(listener);
	}
}
