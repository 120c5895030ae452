package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.FormatTxt;
import com.melritix.lanet.commons.core.topology.VisioExportOptions;
import com.melritix.lanet.commons.core.topology.groups.GroupService;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.Dimension;
import java.util.Collection;

/**
 * An interface for the renderer to render the graph with the given layout.
 * 
 */
public interface VisioRenderer<V, E> {

  /**
   * Draws the whole graph into the diagram held by rc, at the positions given by layout. The
   * per-element methods below take the same rc and layout, so one render call and the vertex and
   * edge calls it makes should share them.
   */
  void render(VisioRenderContext<V, E> rc, final GroupService groupService, VisioExportOptions exportOptions,
          Layout<V, E> layout) throws Exception;

  /**
   * Set the vertex renderer
   */
  public void setVertexRenderer(VertexRenderer<V, E> vertexRenderer);

  /**
   * Set the vertex label renderer
   */
  public void setVertexLabelRenderer(VertexLabelRenderer<V, E> vertexLabelRenderer);

  /**
   * Set the edge renderer
   */
  public void setEdgeRenderer(EdgeRenderer<V, E> edgeRenderer);

  /**
   * Set the edge label renderer
   */
  public void setEdgeLabelRenderer(EdgeLabelRenderer<V, E> edgeLabelRenderer);

  /**
   * Get the vertex label renderer
   */
  public VertexLabelRenderer<V, E> getVertexLabelRenderer();

  /**
   * Get the vertex renderer
   */
  public VertexRenderer<V, E> getVertexRenderer();

  /**
   * Get the edge renderer
   */
  public EdgeRenderer<V, E> getEdgeRenderer();

  /**
   * Get the edge label renderer
   */
  public EdgeLabelRenderer<V, E> getEdgeLabelRenderer();

  /**
   * Render the vertex.
   */
  public void renderVertex(VisioRenderContext<V, E> rc, Layout<V, E> layout, V v);

  /**
   * Render the vertex label.
   */
  public void renderVertexLabel(VisioRenderContext<V, E> rc, Layout<V, E> layout, V v);

  /**
   * Render the edge.
   */
  public void renderEdge(VisioRenderContext<V, E> rc, Layout<V, E> layout, E e);

  /**
   * Render the edge label.
   */
  public void renderEdgeLabel(VisioRenderContext<V, E> rc, Layout<V, E> layout, E e);

  /**
   * 
   * A convenience class to permit clients to customize only certain aspects of
   * the vertex rendering.
   * 
   * @param <V>
   * @param <E>
   */
  public interface VertexRenderer<V, E> {
    /**
     * Render the vertex.
     */
    public void paintVertex(VisioRenderContext<V, E> rc, Layout<V, E> layout, V v);

    /**
     * Draws nothing and leaves rc and layout untouched, so vertex shapes can be turned off while
     * labels and edges are still drawn.
     */
    public class NOOP<V, E> implements VertexRenderer<V, E> {
      public void paintVertex(VisioRenderContext<V, E> rc, Layout<V, E> layout, V v) {
      }

    }
  }

  /**
   * A convenience class to permit clients to customize only certain aspects of
   * the vertex label rendering.
   * 
   * @param <V>
   * @param <E>
   */
  public interface VertexLabelRenderer<V, E> {

    /**
     * An enumeration of the possible positions of the label relative to the
     * center of the vertex (at 0,0).
     */
    public enum Position {
      /**
       * The label is north of (above) the vertex.
       */
      N,
      /**
       * The label is northeast of the vertex.
       */
      NE,
      /**
       * The label is east of (right of) the vertex.
       */
      E,
      /**
       * The label is southeast of the vertex.
       */
      SE,
      /**
       * The label is south of (below) the vertex.
       */
      S,
      /**
       * The label is southwest of the vertex.
       */
      SW,
      /**
       * The label is west of (left of) the vertex.
       */
      W,
      /**
       * The label is northwest of the vertex.
       */
      NW,
      /**
       * The label is on the center of the vertex.
       */
      CNTR,
      /**
       * Automatic label placement.
       */
      AUTO
    }

    /**
     * Implementations label the vertex with the specified
     * <code>label</code> and renderering context
     * information provided by <code>rc</code> and
     * <code>layout</code>. Implementations
     * must take into account the setting of the position
     * and the relative position of the edges incident to
     * <code>v</code> - and their location as well -
     * so that the label does not overlap with the edges.
     */
    public void labelVertex(VisioRenderContext<V, E> rc, Layout<V, E> layout, V v, Collection<FormatTxt> label,
            Collection<Char> format);

    /**
     * Get the position of the label.
     */
    public Position getPosition();

    /**
     * Set the position of the label;
     */
    public void setPosition(Position position);

    /**
     * Set the positioner for this renderer.
     */
    public void setPositioner(Positioner positioner);

    /**
     * Get the positioner for this renderer.
     */
    public Positioner getPositioner();

    /**
     * An interface for specifying the
     * position of a label relative to the
     * vertex.
     * 
     */
    public interface Positioner {
      /**
       * Should return a position based on the
       * coordinates <code>x</code> and <code>y</code>,
       * and the dimension <code>d</code> of the rendered
       * vertex.
       */
      public Position getPosition(float x, float y, Dimension d);
    }

    /**
     * Labels nothing and ignores every setter, so getPosition and the positioner always report
     * CNTR whatever was set.
     */
    public class NOOP<V, E> implements VertexLabelRenderer<V, E> {
      public void labelVertex(VisioRenderContext<V, E> rc, Layout<V, E> layout, V v, Collection<FormatTxt> label,
              Collection<Char> format) {
      }

      public Position getPosition() {
        return Position.CNTR;
      }

      public void setPosition(Position position) {
      }

      /**
       * Returns a new positioner on every call. It ignores the coordinates and dimension it is
       * given.
       */
      public Positioner getPositioner() {
        return new Positioner() {
          public Position getPosition(float x, float y, Dimension d) {
            return Position.CNTR;
          }
        };
      }

      public void setPositioner(Positioner positioner) {
      }

    }
  }

  /**
   * A convenience class to permit clients to customize only certain aspects of
   * the edge rendering.
   * 
   * @param <V>
   * @param <E>
   */
  public interface EdgeRenderer<V, E> {
    /**
     * Render the edge.
     */
    public void paintEdge(VisioRenderContext<V, E> rc, Layout<V, E> layout, E e);

    /**
     * Draws no edges and leaves rc and layout untouched, so edge shapes can be turned off on their
     * own.
     */
    public class NOOP<V, E> implements EdgeRenderer<V, E> {
      public void paintEdge(VisioRenderContext<V, E> rc, Layout<V, E> layout, E e) {
      }

    }
  }

  /**
   * A convenience class to permit clients to customize only certain aspects of
   * the edge label rendering.
   * 
   * @param <V>
   * @param <E>
   */
  public interface EdgeLabelRenderer<V, E> {

    /**
     * Implementations label the edge with the specified
     * <code>label</code> and rendering context
     * information provided by <code>rc</code> and
     * <code>layout</code>. Implementations
     * must take into account the relative position of
     * the edge and its end points in order not to overlap
     * with these elements and other labels.
     */
    public void labelEdge(VisioRenderContext<V, E> rc, Layout<V, E> layout, E e, Collection<FormatTxt> label,
            Collection<Char> format);

    /**
     * Adds no edge labels. Label and format are ignored, including when they are null, which is
     * the render context's default.
     */
    public class NOOP<V, E> implements EdgeLabelRenderer<V, E> {
      public void labelEdge(VisioRenderContext<V, E> rc, Layout<V, E> layout, E e, Collection<FormatTxt> label,
              Collection<Char> format) {
      }

    }
  }
}
