package com.melritix.commons.jung.control;

import com.melritix.commons.jung.EnhancedRenderContext;
import com.melritix.commons.jung.JungUtils;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.jung.graph.ManagedOrderGraph;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.MultiLayerTransformer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.picking.PickedState;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a picking que se usa como predeterminado.
 * Permite un manejo más refinado de las selecciones.
 * Distingue entre el modo de click simple y del elementos presionando la tecla shift.
 * Funciona de modo especial con ManagedOrderGraph.
 *
 * @param <V> tipo de vértice
 * @param <E> tipo de arista
 */
public class EnhancedPickingGraphMousePlugin<V, E> extends PickingGraphMousePlugin<V, E> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Press and release points closer than 5 pixels on both axes count as a click, not a drag. The
     * test is strict: press (100,100) and release (104,97) is a click, but release (105,100) is a
     * drag.
     */
    private static final double MIN_DRAG_DISTANCE = 5.0;

    /**
     * When true, an add-to-selection press first clears picked and highlighted vertices and edges,
     * so the press starts a new group.
     */
    private boolean clearSelectionOnAddToSelection;
    /**
     * When true, an add-to-selection press on empty space clears picked and highlighted vertices
     * and edges.
     */
    private boolean clearSelectionOnEmptyAddToSelection;

    public EnhancedPickingGraphMousePlugin() {
        super();
    }

    public EnhancedPickingGraphMousePlugin(final int selectionModifiers, final int addToSelectionModifiers) {
        super(selectionModifiers, addToSelectionModifiers);
    }

    public boolean isClearSelectionOnAddToSelection() {
        return clearSelectionOnAddToSelection;
    }

    public void setClearSelectionOnAddToSelection(boolean unselectOnAddToSelection) {
        this.clearSelectionOnAddToSelection = unselectOnAddToSelection;
    }

    public boolean isClearSelectionOnEmptyAddToSelection() {
        return clearSelectionOnEmptyAddToSelection;
    }

    public void setClearSelectionOnEmptyAddToSelection(boolean unselectOnEmptyAddToSelection) {
        this.clearSelectionOnEmptyAddToSelection = unselectOnEmptyAddToSelection;
    }

    /**
     * Only presses whose modifiers equal modifiers or addToSelectionModifiers exactly change the
     * selection. If an extra key is held, neither branch runs. The event source must be a
     * VisualizationViewer.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void mousePressed(MouseEvent e) {
        VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();
        RenderContext<V, E> renderContext = view.getRenderContext();
        GraphElementAccessor<V, E> pickSupport = view.getPickSupport();

        // This is set before any check, so mouseDragged and mouseReleased treat the gesture as
        // started even when pickSupport or the picked state is null.
        down = e.getPoint();

        PickedState<V> pickedVertexState = view.getPickedVertexState();
        PickedState<E> pickedEdgeState = view.getPickedEdgeState();

        if (pickSupport != null && pickedVertexState != null) {
            Layout<V, E> layout = view.getGraphLayout();
            if (e.getModifiers() == modifiers) {
                // The rectangle starts at zero size on the press point and grows in mouseDragged.
                rect.setFrameFromDiagonal(down, down);

                Point2D ip = e.getPoint();
                GraphElement<V, E> element = JungUtils.pickGraphElement(pickSupport, layout, ip.getX(), ip.getY());

                if (element == null) {
                    // On empty space only the selection rectangle is shown. The current selection
                    // stays until mouseReleased decides whether this was a click.
                    view.addPostRenderPaintable(lensPaintable);

                } else {
                    Graph<V, E> graph = layout.getGraph();
                    // The ManagedOrderGraph is told about the element before the picked state
                    // changes.
                    if (graph instanceof ManagedOrderGraph) {
                        ((ManagedOrderGraph<V, E>) graph).elementSelected(element);
                    }

                    if (element.isVertex()) {
                        V vertex = element.getVertex();
                        this.vertex = vertex;

                        // Pressing a vertex that is already picked keeps the whole selection, so
                        // mouseDragged moves the group together.
                        if (!pickedVertexState.isPicked(vertex)) {
                            // Sólo cambie el estado de selección si el vértice
                            // actualmente no está seleccionado

                            pickedEdgeState.clear();
                            pickedVertexState.clear();

                            pickedVertexState.pick(vertex, true);
                        }

                        // Un vértice fue pulsada - configurar el deltaxy
                        // (diferencia entre la ubicación del vértice y la ubicación
                        // punto en)
                        // aplicar al deltaxy de todos los otros vértices en el cuadro de selección cuando
                        // los vértices están arrastrados
                        Point2D q = layout.transform(vertex);
                        // The offset is the press point in layout coordinates minus the vertex
                        // position. Vertex (50,40) pressed at layout (53,38) gives offset (3,-2).
                        Point2D gp = renderContext.getMultiLayerTransformer().inverseTransform(Layer.LAYOUT, ip);
                        offsetx = (float) (gp.getX() - q.getX());
                        offsety = (float) (gp.getY() - q.getY());

                    } else {
                        // se pulsó una arista: seleccionar sólo esa arista
                        edge = element.getEdge();

                        // An edge press replaces the whole selection with that edge. vertex is not
                        // assigned here, so a following drag stretches the rectangle and moves
                        // nothing.
                        pickedVertexState.clear();
                        pickedEdgeState.clear();

                        pickedEdgeState.pick(edge, true);
                    }
                }

            } else
                //modos de seleccion con shift o ctrl (agregar cosas al grupo)
                if (e.getModifiers() == addToSelectionModifiers) {
                    if (clearSelectionOnAddToSelection) {
                        pickedEdgeState.clear();
                        pickedVertexState.clear();

                        if (renderContext instanceof EnhancedRenderContext<?, ?>) {
                            EnhancedRenderContext<V, E> enhancedContext = (EnhancedRenderContext<V, E>) renderContext;
                            enhancedContext.getHighlightedEdgeState().clear();
                            enhancedContext.getHighlightedVertexState().clear();
                        }
                    }

                    // In add mode the rectangle is shown even when the press lands on an element.
                    view.addPostRenderPaintable(lensPaintable);

                    rect.setFrameFromDiagonal(down, down);

                    Point2D ip = e.getPoint();
                    GraphElement<V, E> element = JungUtils.pickGraphElement(pickSupport, layout, ip.getX(), ip.getY());
                    if (element != null) {
                        if (element.isVertex()) {
                            V vertex = element.getVertex();
                            this.vertex = vertex;

                            // An already picked vertex stays picked. Vertices are never toggled
                            // off here, unlike edges. The offset is stored only when pick reports
                            // a change.
                            if (!pickedVertexState.isPicked(vertex)) {
                                if (pickedVertexState.pick(vertex, true)) {
                                    //Saves the offset.
                                    Point2D q = layout.transform(vertex);
                                    Point2D gp = renderContext.getMultiLayerTransformer().inverseTransform(Layer.LAYOUT, ip);
                                    offsetx = (float) (gp.getX() - q.getX());
                                    offsety = (float) (gp.getY() - q.getY());
                                }
                            }

                        } else {
                            edge = element.getEdge();
                            // Edges toggle: a second add-to-selection press on a picked edge
                            // unpicks it.
                            pickedEdgeState.pick(edge, !pickedEdgeState.isPicked(edge));
                        }

                    } else if (clearSelectionOnEmptyAddToSelection) {
                        pickedEdgeState.clear();
                        pickedVertexState.clear();

                        if (renderContext instanceof EnhancedRenderContext<?, ?>) {
                            EnhancedRenderContext<V, E> enhancedContext = (EnhancedRenderContext<V, E>) renderContext;
                            enhancedContext.getHighlightedEdgeState().clear();
                            enhancedContext.getHighlightedVertexState().clear();
                        }
                    }
                }
        }

        // The event is consumed only when a vertex was hit, so other plugins still see presses on
        // edges or empty space.
        if (vertex != null) {
            e.consume();
        }
    }

    /**
     * Acts only if a press was recorded. In both cases the gesture state is reset afterwards, so
     * stray drags or releases do nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void mouseReleased(MouseEvent e) {
        VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();

        // Recibimos un mousePressed(?) hasta el momento? Deje de releer si todavía no es aplicable
        if (down != null) {
            Point2D out = e.getPoint();

            // Un círculo/examinar normal (no seleccionando) se detecta como un arrastre que comienza en * vértice * o el presionado El evento el botón del mouse y termina en el mismo vértice; incluyendo el caso donde no se selecciono ningún vértice y la posición del mouse es la misma (es decir, clic) tanto en compartir y vista. Detecte tal situación y simplemente
            // llame a encima - esto evita todo el trabajo para determinar la intersección/ conjunto de vértices contenidos quieran que cambie esto todo - depende del usuario.

            boolean clicked = isClicked(down, out);

            if (e.getModifiers() == modifiers) {
                if (vertex == null) {
                    if (!clicked) {
                    }
                }

            } else if (e.getModifiers() == addToSelectionModifiers) {
                if (vertex == null) {
                    if (!clicked) {
                        // In add mode, a real drag over empty space adds the vertices inside the
                        // rectangle. false keeps the existing selection.
                        pickContainedVertices(view, down, out, false);
                    }
                }
            }


            // A plain click on empty space, with no vertex and no edge hit at the press, clears
            // the picked and highlighted state.
            if (e.getModifiers() == modifiers && vertex == null && edge == null && clicked) {
                RenderContext<V, E> renderContext = view.getRenderContext();
                PickedState<V> pickedVertexState = view.getPickedVertexState();
                PickedState<E> pickedEdgeState = view.getPickedEdgeState();

                pickedEdgeState.clear();
                pickedVertexState.clear();

                if (renderContext instanceof EnhancedRenderContext<?, ?>) {
                    EnhancedRenderContext<V, E> enhancedContext = (EnhancedRenderContext<V, E>) renderContext;
                    enhancedContext.getHighlightedEdgeState().clear();
                    enhancedContext.getHighlightedVertexState().clear();
                }
            }
        }

        // down is set to null, so later drag and release events are ignored until the next press.
        down = null;
        vertex = null;
        edge = null;
        rect.setFrame(0.0, 0.0, 0.0, 0.0);
        view.removePostRenderPaintable(lensPaintable);
        view.repaint();

        // Clear the map
        vectorDragMouseOffsetMap.clear();
    }

    //TODO: Usar esta estructura para almacenar la separacion entre el raton y los vertices.
    //Se podria mejorar generalizando el plugin con un proovedor de separaciones (Point2D).
    private final Map<V, Point2D> vectorDragMouseOffsetMap = new HashMap<>();

    /**
     * Runs only between a press and a release, and only while the plugin is not locked.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void mouseDragged(MouseEvent e) {
        if (down != null && !locked) {
            VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();
            if (vertex != null) {
                // Caso 1: Un vertice fue seleccionado en mousePressed
                Point p = e.getPoint();

                MultiLayerTransformer transformer = view.getRenderContext().getMultiLayerTransformer();
                Point2D graphPoint = transformer.inverseTransform(p);
                Point2D graphDown = transformer.inverseTransform(down);

                Layout<V, E> layout = view.getGraphLayout();
                PickedState<V> pickedVertices = view.getPickedVertexState();
                // Every picked vertex moves, not just the one pressed.
                for (V pickedVertex : pickedVertices.getPicked()) {
                    //Si existe guarda y retorna el despazamiento
                    Point2D mouseOffset = vectorDragMouseOffsetMap.get(pickedVertex);
                    // Each offset is vertex position minus the mouse position at the first drag
                    // event. It is cached until release, so positions stay anchored even though
                    // down moves. Vertex (50,40) with first drag point (53,38) gives offset
                    // (-3,2); mouse at (60,45) then puts the vertex at (57,47).
                    if (mouseOffset == null) { //Si no lo tiene, lo calcula y lo guarda
                        Point2D vertexPosition = layout.transform(pickedVertex);
                        mouseOffset = new Point2D.Double(vertexPosition.getX() - graphDown.getX(), vertexPosition.getY() - graphDown.getY());
                        vectorDragMouseOffsetMap.put(pickedVertex, mouseOffset);
                    }

                    Point2D newPosition = new Point2D.Double(graphPoint.getX() + mouseOffset.getX(), graphPoint.getY() + mouseOffset.getY());

                    layout.setLocation(pickedVertex, newPosition);
                }

                // down follows the pointer. The cached offsets, not down, fix where each vertex
                // goes.
                down = p;

            } else {
                // Caso 2: No se seleccionó ningún vertice en mousePressed
                //         Se arrastra sobre un área: simplemente actualizar el cuadrado de selección
                Point2D out = e.getPoint();

                // The rectangle only grows for the two handled modifier sets.
                if (e.getModifiers() == addToSelectionModifiers || e.getModifiers() == modifiers) {
                    rect.setFrameFromDiagonal(down, out);
                }
            }

            // The event is consumed only while vertices are being moved, as in mousePressed.
            if (vertex != null) {
                e.consume();
            }

            view.repaint();
        }
    }

    /**
     * Throws on a null point.
     */
    private static boolean isClicked(Point2D from, Point2D to) {
        if (from == null) {
            throw new IllegalArgumentException("from is null");
        }

        if (to == null) {
            throw new IllegalArgumentException("to is null");
        }

        // Sin drag humano puede ser lo suficientemente rápido como para usar la comparación exacta, por lo que debemos dar
        // unos píxeles de fudge
        return Math.abs(from.getX() - to.getX()) < MIN_DRAG_DISTANCE && Math.abs(from.getY() - to.getY()) < MIN_DRAG_DISTANCE;
    }
}
