/*
 * Holds the shared state for exporting a JUNG graph to a Visio drawing through Aspose.Diagram.
 * That state has two parts: per-vertex and per-edge transformers and predicates, and the diagram
 * being built. createVisioDiagram must run first, because it applies the license, imports master
 * shapes and resets the page list and lookup maps. Callers then select a target page with
 * setToMainPage or setToGroupPage, add shapes to it through addShape, and record each graph
 * element's shape ID with addShapeIndex so it can later be found with getShapeIndex.
 * saveVisioDiagram writes the finished diagram to a file.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.Diagram;
import com.aspose.diagram.DiagramSaveOptions;
import com.aspose.diagram.DocumentProperties;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.License;
import com.aspose.diagram.Master;
import com.aspose.diagram.Page;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Shape;
import com.aspose.diagram.ShapeCollection;
import com.aspose.diagram.XForm;
import com.melritix.lanet.commons.core.topology.VisioExportOptions;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;
import org.apache.commons.collections15.functors.TruePredicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * The state used by JUNG renderers for a visualization. At a minimum, renderers
 * and layouts must communicate the information stored here.
 * 
 */
public class VisioRenderContext<V, E> {

  /**
   * Static, so all instances share it; in this class it only logs a failure in createVisioDiagram
   * before that failure is rethrown.
   */
  private final static Logger LOGGER = LogManager.getLogger();

  /** Vertex data transformers */
  protected Transformer<V, Object> vertexDataTransformer;
  /**
   * Until a caller sets a real transformer, the vertex label text, label character formats and
   * custom properties are null for every vertex.
   */
  protected Transformer<V, Collection<FormatTxt>> vertexLabelTransformer = new ConstantTransformer(null);
  protected Transformer<V, Collection<Char>> vertexLabelFormatTransformer = new ConstantTransformer(null);
  protected Transformer<V, Collection<Prop>> vertexPropertiesTransformer = new ConstantTransformer(null);

  /** Vertex shape drawing transformers */
  protected Transformer<V, java.awt.BasicStroke> vertexStrokeTransformer = new ConstantTransformer(new java.awt.BasicStroke(
          1.0f));
  /**
   * By default a vertex is outlined in black with a 1.0 stroke and filled with new Color(0, true),
   * whose alpha is 0, so the fill is fully transparent.
   */
  protected Transformer<V, java.awt.Color> vertexDrawColorTransformer = new ConstantTransformer(java.awt.Color.BLACK);
  protected Transformer<V, java.awt.Color> vertexFillColorTransformer = new ConstantTransformer(new java.awt.Color(0,
          true));

  /** Vertex data visio-specific transformers */
  protected Transformer<V, com.aspose.diagram.Shape> vertexVisioShapeTransformer;
  /**
   * Unlike the label transformers, the Visio shape, master name and parent shape transformers have
   * no default and stay null until set.
   */
  protected Transformer<V, String> vertexVisioMasterTransformer;
  /**
   * Its input pairs this render context with the vertex, so the transformer can reach the pages
   * and the shape-index map when it picks a parent shape.
   */
  protected Transformer<Context<VisioRenderContext<V, E>, V>, com.aspose.diagram.Shape> vertexParentShapeTransformer;

  /** Vertex predicate */
  protected Predicate<Context<Graph<V, E>, V>> vertexIncludePredicate = TruePredicate.getInstance();

  /** Edge data transformers */
  protected Transformer<E, Object> edgeDataTransformer;
  /**
   * Edge label text and character formats default to null for every edge.
   */
  protected Transformer<E, Collection<FormatTxt>> edgeLabelTransformer = new ConstantTransformer(null);
  protected Transformer<E, Collection<Char>> edgeLabelFormatTransformer = new ConstantTransformer(null);

  /** Edge shape drawing transformers */
  protected Transformer<E, java.awt.Color> edgeDrawColorTransformer = new ConstantTransformer(java.awt.Color.BLACK);
  /**
   * An edge has no fill color by default, while its draw color defaults to black.
   */
  protected Transformer<E, java.awt.Color> edgeFillColorTransformer = new ConstantTransformer(null);

  /** Edge data visio-specific transformers */
  protected Transformer<Context<Graph<V, E>, E>, com.aspose.diagram.Shape> edgeShapeTransformer = new DefaultShapeTransformer();
  /**
   * Every edge gets the same master name, Dynamic Connector, unless this transformer is replaced;
   * the arrow shape below defaults to the constant 1 for every edge.
   */
  protected Transformer<Context<Graph<V, E>, E>, String> edgeMasterTransformer = new ConstantTransformer(
          "Dynamic Connector");
  protected Transformer<Context<Graph<V, E>, E>, Integer> edgeArrowShapeTransformer = new ConstantTransformer(1);

  /**
   * Edges default to a 1.0-width stroke and an arrow size of 1.
   */
  protected Transformer<E, java.awt.BasicStroke> edgeStrokeTransformer = new ConstantTransformer(new java.awt.BasicStroke(
          1.0f));

  /** Edge arrow size transformer */
  protected Transformer<E, Integer> edgeArrowSizeTransformer = new ConstantTransformer(1);

  /** Edge position transformer */
  protected Transformer<Context<Graph<V, E>, E>, Number> edgeLabelClosenessTransformer = new ConstantTransformer(
          Float.valueOf(0.5f));

  /** Edge predicate */
  protected Predicate<Context<Graph<V, E>, E>> edgeIncludePredicate = TruePredicate.getInstance();

  /** Visio document and page */
  protected Diagram visioDiagram;
  /**
   * The page that addShape writes to. It is null until setToMainPage or setToGroupPage runs and
   * changes on each call to either.
   */
  protected Page currentPage;
  /**
   * Created lazily by setToMainPage with ID 0, and set back to null by createVisioDiagram so that
   * a new diagram gets a new main page.
   */
  protected Page mainPage; // Page without groups;
  /**
   * Holds one page per group name; setToGroupPage creates a page on the first request for a name
   * and reuses it afterwards.
   */
  protected Map<String, Page> groupPages;
  /**
   * Maps a graph element, compared by equals and hashCode, to the ID of the shape drawn for it;
   * recording the same element again replaces the earlier ID.
   */
  protected Map<Object, Long> shapeIndexMap;

  /**
   * createVisioDiagram resets this to zero, but getNextShapeId computes its result from the
   * diagram rather than reading this field.
   */
  protected long nextShapeId;

  /**
   * The scaling DPI used by Visio (always 144)
   */
  public static final float VISIO_DPI = 144f;

  /**
   * @return the vertexDataTransformer
   */
  public Transformer<V, Object> getVertexDataTransformer() {
    return vertexDataTransformer;
  }

  /**
   * Returns null until setToMainPage has been called after the latest createVisioDiagram.
   */
  public Page getMainPage() {
    return mainPage;
  }

  /**
   * @param vertexDataTransformer
   *          the vertexDataTransformer to set
   */
  public void setVertexDataTransformer(Transformer<V, Object> vertexDataTransformer) {
    this.vertexDataTransformer = vertexDataTransformer;
  }

  /**
   * @return the vertexVisioShapeTransformer
   */
  public Transformer<V, com.aspose.diagram.Shape> getVertexVisioShapeTransformer() {
    // No default is supplied, so this is null unless a transformer has been set.
    return this.vertexVisioShapeTransformer;
  }

  /**
   * @param vertexVisioShapeTransformer
   *          the vertexVisioShapeTransformer to set
   */
  public void setVertexVisioShapeTransformer(Transformer<V, com.aspose.diagram.Shape> vertexVisioShapeTransformer) {
    this.vertexVisioShapeTransformer = vertexVisioShapeTransformer;
  }

  /**
   * @return the vertexVisioMasterTransformer
   */
  public Transformer<V, String> getVertexVisioMasterTransformer() {
    return vertexVisioMasterTransformer;
  }

  /**
   * @param vertexVisioMasterTransformer
   *          the vertexVisioMasterTransformer to set
   */
  public void setVertexVisioMasterTransformer(Transformer<V, String> vertexVisioMasterTransformer) {
    this.vertexVisioMasterTransformer = vertexVisioMasterTransformer;
  }

  /**
   * @return the vertexIncludePredicate
   */
  public Predicate<Context<Graph<V, E>, V>> getVertexIncludePredicate() {
    return vertexIncludePredicate;
  }

  /**
   * @param vertexIncludePredicate
   *          the vertexIncludePredicate to set
   */
  public void setVertexIncludePredicate(Predicate<Context<Graph<V, E>, V>> vertexIncludePredicate) {
    this.vertexIncludePredicate = vertexIncludePredicate;
  }

  /**
   * @return the edgeIncludePredicate
   */
  public Predicate<Context<Graph<V, E>, E>> getEdgeIncludePredicate() {
    return edgeIncludePredicate;
  }

  /**
   * @param edgeIncludePredicate
   *          the edgeIncludePredicate to set
   */
  public void setEdgeIncludePredicate(Predicate<Context<Graph<V, E>, E>> edgeIncludePredicate) {
    this.edgeIncludePredicate = edgeIncludePredicate;
  }

  /**
   * @return the vertexFillColorTransformer
   */
  public Transformer<V, java.awt.Color> getVertexFillColorTransformer() {
    return vertexFillColorTransformer;
  }

  /**
   * @param vertexFillColorTransformer
   *          the vertexFillColorTransformer to set
   */
  public void setVertexFillPaintTransformer(Transformer<V, java.awt.Color> vertexFillColorTransformer) {
    this.vertexFillColorTransformer = vertexFillColorTransformer;
  }

  /**
   * @return the vertexDrawColorTransformer
   */
  public Transformer<V, java.awt.Color> getVertexDrawColorTransformer() {
    return vertexDrawColorTransformer;
  }

  /**
   * @param vertexDrawColorTransformer
   *          the vertexDrawColorTransformer to set
   */
  public void setVertexDrawColorTransformer(Transformer<V, java.awt.Color> vertexDrawColorTransformer) {
    this.vertexDrawColorTransformer = vertexDrawColorTransformer;
  }

  /**
   * @return the vertexStrokeTransformer
   */
  public Transformer<V, java.awt.BasicStroke> getVertexStrokeTransformer() {
    return vertexStrokeTransformer;
  }

  /**
   * @param vertexStrokeTransformer
   *          the vertexStrokeTransformer to set
   */
  public void setVertexStrokeTransformer(Transformer<V, java.awt.BasicStroke> vertexStrokeTransformer) {
    this.vertexStrokeTransformer = vertexStrokeTransformer;
  }

  /**
   * @return the vertexLabelTransformer
   */
  public Transformer<V, Collection<FormatTxt>> getVertexLabelTransformer() {
    return vertexLabelTransformer;
  }

  /**
   * @param vertexLabelTransformer
   *          the vertexLabelTransformer to set
   */
  public void setVertexLabelTransformer(Transformer<V, Collection<FormatTxt>> vertexLabelTransformer) {
    this.vertexLabelTransformer = vertexLabelTransformer;
  }

  /**
   * @return the vertexLabelFormatTransformer
   */
  public Transformer<V, Collection<Char>> getVertexLabelFormatTransformer() {
    return vertexLabelFormatTransformer;
  }

  /**
   * @param vertexLabelFormatTransformer
   *          the vertexLabelFormatTransformer to set
   */
  public void setVertexLabelFormatTransformer(Transformer<V, Collection<Char>> vertexLabelFormatTransformer) {
    this.vertexLabelFormatTransformer = vertexLabelFormatTransformer;
  }

  /**
   * @return the vertexProperties Transformer
   */
  public Transformer<V, Collection<Prop>> getVertexPropertiesTransformer() {
    return vertexPropertiesTransformer;
  }

  /**
   * @param vertexPropertiesTransformer
   *          the vertexPropertiesTransformer to set
   */
  public void setVertexPropertiesTransformer(Transformer<V, Collection<Prop>> vertexPropertiesTransformer) {
    this.vertexPropertiesTransformer = vertexPropertiesTransformer;
  }

  /**
   * @return the vertexParentShapeTransformer
   */
  public Transformer<Context<VisioRenderContext<V, E>, V>, com.aspose.diagram.Shape> getVertexParentShapeTransformer() {
    return vertexParentShapeTransformer;
  }

  /**
   * @param vertexParentShapeTransformer
   *          the vertexParentShapeTransformer to set
   */
  public void setVertexParentShapeTransformer(
          Transformer<Context<VisioRenderContext<V, E>, V>, com.aspose.diagram.Shape> vertexParentShapeTransformer) {
    this.vertexParentShapeTransformer = vertexParentShapeTransformer;
  }

  /**
   * @return the edgeDataTransformer
   */
  public Transformer<E, Object> getEdgeDataTransformer() {
    return edgeDataTransformer;
  }

  /**
   * @param edgeDataTransformer
   *          the edgeDataTransformer to set
   */
  public void setEdgeDataTransformer(Transformer<E, Object> edgeDataTransformer) {
    this.edgeDataTransformer = edgeDataTransformer;
  }

  /**
   * @return the edgeLabelTransformer
   */
  public Transformer<E, Collection<FormatTxt>> getEdgeLabelTransformer() {
    return edgeLabelTransformer;
  }

  /**
   * @param edgeLabelTransformer
   *          the edgeLabelTransformer to set
   */
  public void setEdgeLabelTransformer(Transformer<E, Collection<FormatTxt>> edgeLabelTransformer) {
    this.edgeLabelTransformer = edgeLabelTransformer;
  }

  /**
   * @return the edgeLabelFormatTransformer
   */
  public Transformer<E, Collection<Char>> getEdgeLabelFormatTransformer() {
    return edgeLabelFormatTransformer;
  }

  /**
   * @param edgeLabelFormatTransformer
   *          the edgeLabelFormatTransformer to set
   */
  public void setEdgeLabelFormatTransformer(Transformer<E, Collection<Char>> edgeLabelFormatTransformer) {
    this.edgeLabelFormatTransformer = edgeLabelFormatTransformer;
  }

  /**
   * @return the edgeDrawColorTransformer
   */
  public Transformer<E, java.awt.Color> getEdgeDrawColorTransformer() {
    return edgeDrawColorTransformer;
  }

  /**
   * @param edgeDrawColorTransformer
   *          the edgeDrawColorTransformer to set
   */
  public void setEdgeDrawColorTransformer(Transformer<E, java.awt.Color> edgeDrawColorTransformer) {
    this.edgeDrawColorTransformer = edgeDrawColorTransformer;
  }

  /**
   * @return the edgeFillColorTransformer
   */
  public Transformer<E, java.awt.Color> getEdgeFillColorTransformer() {
    return edgeFillColorTransformer;
  }

  /**
   * @param edgeFillColorTransformer
   *          the edgeFillColorTransformer to set
   */
  public void setEdgeFillColorTransformer(Transformer<E, java.awt.Color> edgeFillColorTransformer) {
    this.edgeFillColorTransformer = edgeFillColorTransformer;
  }

  /**
   * @return the edgeMasterTransformer
   */
  public Transformer<Context<Graph<V, E>, E>, String> getEdgeMasterTransformer() {
    return edgeMasterTransformer;
  }

  /**
   * @param edgeMasterTransformer
   *          the edgeMasterTransformer to set
   */
  public void setEdgeMasterTransformer(Transformer<Context<Graph<V, E>, E>, String> edgeMasterTransformer) {
    this.edgeMasterTransformer = edgeMasterTransformer;
  }

  /**
   * @return the edgeShapeTransformer
   */
  public Transformer<Context<Graph<V, E>, E>, com.aspose.diagram.Shape> getEdgeShapeTransformer() {
    return edgeShapeTransformer;
  }

  /**
   * @param edgeShapeTransformer
   *          the edgeShapeTransformer to set
   */
  public void setEdgeShapeTransformer(Transformer<Context<Graph<V, E>, E>, com.aspose.diagram.Shape> edgeShapeTransformer) {
    this.edgeShapeTransformer = edgeShapeTransformer;
  }

  /**
   * @return the edgeArrowShapeTransformer
   */
  public Transformer<Context<Graph<V, E>, E>, Integer> getEdgeArrowShapeTransformer() {
    return edgeArrowShapeTransformer;
  }

  /**
   * @param edgeArrowShapeTransformer
   *          the edgeArrowShapeTransformer to set
   */
  public void setEdgeArrowShapeTransformer(Transformer<Context<Graph<V, E>, E>, Integer> edgeArrowShapeTransformer) {
    this.edgeArrowShapeTransformer = edgeArrowShapeTransformer;
  }

  /**
   * @return the edgeStrokeTransformer
   */
  public Transformer<E, java.awt.BasicStroke> getEdgeStrokeTransformer() {
    return edgeStrokeTransformer;
  }

  /**
   * @param edgeStrokeTransformer
   *          the edgeStrokeTransformer to set
   */
  public void setEdgeStrokeTransformer(Transformer<E, java.awt.BasicStroke> edgeStrokeTransformer) {
    this.edgeStrokeTransformer = edgeStrokeTransformer;
  }

  /**
   * @return the edgeArrowSizeTransformer
   */
  public Transformer<E, Integer> getEdgeArrowSizeTransformer() {
    return edgeArrowSizeTransformer;
  }

  /**
   * @param edgeArrowSizeTransformer
   *          the edgeArrowSizeTransformer to set
   */
  public void setEdgeArrowSizeTransformer(Transformer<E, Integer> edgeArrowSizeTransformer) {
    this.edgeArrowSizeTransformer = edgeArrowSizeTransformer;
  }

  /**
   * @return the edgeLabelClosenessTransformer
   */
  public Transformer<Context<Graph<V, E>, E>, Number> getEdgeLabelClosenessTransformer() {
    return edgeLabelClosenessTransformer;
  }

  /**
   * @param edgeLabelClosenessTransformer
   *          the edgeLabelClosenessTransformer to set
   */
  public void setEdgeLabelClosenessTransformer(Transformer<Context<Graph<V, E>, E>, Number> edgeLabelClosenessTransformer) {
    this.edgeLabelClosenessTransformer = edgeLabelClosenessTransformer;
  }

  /**
   * @return the visioDiagram
   */
  public Diagram getVisioDiagram() {
    // Null before the first createVisioDiagram call.
    return visioDiagram;
  }

  /**
   * @return the currentPage
   */
  public Page getCurrentPage() {
    return currentPage;
  }

  public void createVisioDiagram(VisioExportOptions exportOptions) {
    // This check sits outside the try block, so a null argument surfaces as
    // IllegalArgumentException rather than being wrapped in IllegalStateException.
    if (exportOptions == null) {
      throw new IllegalArgumentException("exportOptions is null");
    }

    try {

      // License check
      License lic = new License();
      // The license is applied before either Diagram below is created.
      lic.setLicense(VisioResources.getLicenseResource());

      // Create and initialize the visio
      visioDiagram = new Diagram();
      // Masters are copied one at a time, by name, from the bundled master resource, so every
      // master in that file becomes available in the new diagram.
      Diagram masterFile = new Diagram(VisioResources.getMasterResource());
      for (Master m : masterFile.getMasters()) {
        visioDiagram.addMaster(masterFile, m.getName()); // Add the missing master shapes necessary for drawing
      }
      DocumentProperties docProps = visioDiagram.getDocumentProps();
      docProps.setCreator("LiveAction");
      docProps.setTitle("LiveAction Topology Export");

      // Reset the page data
      visioDiagram.getPages().clear();
      // Together with clearing the pages, nulling mainPage makes setToMainPage create a fresh main
      // page. The maps are replaced rather than cleared, so group pages and shape IDs from a
      // previous call are dropped.
      mainPage = null;
      groupPages = new HashMap();
      shapeIndexMap = new HashMap();
      nextShapeId = 0L;
    } catch (Exception e) {
      // Failures are logged and passed on to the caller. Fields not yet reached keep
      // their earlier values, which may be null on a first call.
      LOGGER.error("Error creating visio diagram", e);
      throw new IllegalStateException("Error creating visio diagram", e);
    }
  }

  public void setToMainPage() {
    // Requires createVisioDiagram to have run first, since the new page is added to visioDiagram.
    if (mainPage == null) {
      // A main page is created only if needed
      mainPage = new Page();
      mainPage.setID(0);
      visioDiagram.getPages().add(mainPage);
      // The same route-style value 2 is set on each new page here and in setToGroupPage, so main
      // and group pages are configured alike.
      mainPage.getPageSheet().getPageLayout().getRouteStyle().setValue(2);
    }
    // Returning to an existing main page keeps its contents, and later shapes are appended to it.
    this.currentPage = mainPage;
  }

  public Page setToGroupPage(String groupName) {
    // Any name, including null, works as a HashMap key. The first call for a name creates and
    // registers the page, and later calls return that same page.
    Page groupPage = groupPages.get(groupName);
    if (groupPage == null) {
      // Unlike the main page, a group page is given no explicit ID here.
      groupPage = new Page();
      groupPages.put(groupName, groupPage);
      visioDiagram.getPages().add(groupPage);
      groupPage.getPageSheet().getPageLayout().getRouteStyle().setValue(2);
    }
    this.currentPage = groupPage;
    return this.currentPage;
  }

  public void saveVisioDiagram(String file) throws Exception {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }
    DiagramSaveOptions options = new DiagramSaveOptions(0);
    // Auto-fit makes each page's size follow the shapes drawn on it when the file is written.
    options.setAutoFitPageToDrawingContent(true);
    visioDiagram.save(file, options);
  }

  /**
   * Add node shape and id
   * 
   * @param v
   *          node id
   * @param index
   *          shape id
   */
  public void addShapeIndex(Object v, long index) {
    // Stored as a boxed Long so that getShapeIndex can return null for an element that was never
    // recorded.
    shapeIndexMap.put(v, Long.valueOf(index));
  }

  public Long getShapeIndex(Object v) {
    // Returns null for an element with no recorded shape, and throws NullPointerException if
    // createVisioDiagram has not yet created the map.
    return shapeIndexMap.get(v);
  }

  public long getNextShapeId() {
    // Scans every page of the diagram on each call, so its cost grows with the number of shapes.
    // With a single page whose largest shape ID is 5, it returns 6.
    return getMaxShapeId(visioDiagram);
  }

  public long addShape(final com.aspose.diagram.Shape shape, final String safeMasterName) throws Exception {
    // Delegates to whichever page was selected last; if no page has been selected yet, currentPage
    // is null and this throws NullPointerException. Returns whatever Page.addShape gives back for
    // the added shape.
    return currentPage.addShape(shape, safeMasterName);
  }

  private static void copyShapes(final Diagram diagram, final ShapeCollection sourceShapes,
          final ShapeCollection copiedShapes, final Master master) throws Exception {
    // Walks the source collection and builds a parallel tree of new shapes that reference the
    // source shapes as their master shapes.
    Iterator<?> iterator = sourceShapes.iterator();
    while (iterator.hasNext()) {
      Shape sourceShape = (Shape) iterator.next();
      Shape copiedShape = new Shape();
      // The transform is deep-cloned, so the copy gets its own position and size rather than
      // sharing the source's XForm object.
      copiedShape.setXForm((XForm) sourceShape.getXForm().deepClone());
      copiedShape.setDiagram(diagram);
      copiedShape.setMaster(master);
      copiedShape.setMasterShape(sourceShape);
      copiedShape.setType(sourceShape.getType());
      // The ID is computed by scanning the whole diagram before the copy is added. The children
      // are copied only after the parent is added to copiedShapes.
      copiedShape.setID(getMaxShapeId(diagram));
      copiedShapes.add(copiedShape);
      // The recursion mirrors the nested shape tree, and the same master is set on every level.
      copyShapes(diagram, sourceShape.getShapes(), copiedShape.getShapes(), master);
    }
  }

  private static long getMaxShapeId(Shape shape) {
    // Works depth-first, starting from the shape's own ID and keeping the largest ID found in any
    // child subtree. For example, a shape with ID 3 and children 7 and 5, where 5 has a child 9,
    // yields 9.
    long max = shape.getID();
    for (Shape child : shape.getShapes()) {
      long temp = getMaxShapeId(child);
      if (temp > max) {
        max = temp;
      }
    }
    return max;
  }

  private static long getMaxShapeId(Diagram diagram) {
    // Starts at zero, so a diagram with no pages yields 0.
    long nextID = 0;
    for (Page page : diagram.getPages()) {
      for (Shape shape : page.getShapes()) {
        long temp = getMaxShapeId(shape);
        if (temp > nextID) {
          nextID = temp;
        }
      }
      // nextID keeps its value across pages and grows by one after each page. With two pages whose
      // largest IDs are 5 and 3, the first page leaves 6; the second finds nothing larger and
      // leaves 7.
      nextID++;
    }
    return nextID;
  }

  /**
   * The default edge shape transformer ignores the graph context and returns a new, empty Aspose
   * Shape on each call, so no two edges receive the same instance.
   */
  private class DefaultShapeTransformer<V1> implements Transformer<Context<Graph<V1, E>, E>, com.aspose.diagram.Shape> {
    public com.aspose.diagram.Shape transform(Context<Graph<V1, E>, E> arg0) {
      return new com.aspose.diagram.Shape();
    }
  }
}
