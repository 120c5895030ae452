/*
 * Decides which drawing gestures on the topology canvas are accepted, and turns accepted ones into
 * user-defined edges or shape, arrow and text annotations. Each creating method first asks the
 * client actions to require MANAGE_ANNOTATIONS against the parent window. It then hands the actual
 * write to ThreadManagement.performInThread as a named task and returns true once the task is
 * handed off, not when it completes. Vertex creation is always declined, and only
 * TopologyAnnotation vertices are reported as editable.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.jung.control.CreationHandler;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAnnotationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.annotation.AnnotationAddTask;
import com.melritix.lanet.client.ui.topology.annotation.UserDefinedAnnotationDialog;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.AnnotationId;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Set;

import javax.swing.SwingUtilities;

public class SystemTopologyCreationHandler implements CreationHandler<Object, Object> {

  /**
   * Endpoint types are matched by exact runtime class through getClass(), so a subclass of one of
   * these types is not accepted.
   */
  private static final Set<Class<?>> USER_DEFINED_EDGE_ENDPOINT_TYPES = CollectionUtils.toImmutableSet(new Class<?>[] {
      DeviceSerial.class, InterfaceId.class, AggregateInterfaceId.class, Ipv4Subnet.class, GenericNetworkObjectId.class
  });
  private final ClientServices clientServices;
  private final Window parent;
  /**
   * Fetched once at construction and used inside the background tasks that add edges and text
   * annotations.
   */
  private final CSPAnnotationManager annotationManager;

  public SystemTopologyCreationHandler(Window parent, ClientServices clientServices) {
    ValidationUtils.checkNull(parent);
    ValidationUtils.checkNull(clientServices);

    this.parent = parent;
    this.clientServices = clientServices;
    this.annotationManager = clientServices.getAnnotationManager();
  }

  @Override
  public boolean startEdge(Object fromVertex) {
    // Only the start vertex's type is checked here; the capability check waits until createEdge. A
    // null vertex throws NullPointerException.
    return USER_DEFINED_EDGE_ENDPOINT_TYPES.contains(fromVertex.getClass());
  }

  @Override
  public boolean createEdge(final Object fromVertex, final Object toVertex) {
    // Both ends must be allowed types and must not be equal, so dragging from a vertex back onto
    // itself returns false without any capability prompt.
    if (USER_DEFINED_EDGE_ENDPOINT_TYPES.contains(fromVertex.getClass())
        && USER_DEFINED_EDGE_ENDPOINT_TYPES.contains(toVertex.getClass())
        && !fromVertex.equals(toVertex)) {
      // If the capability is not granted, nothing is queued and control falls through to return
      // false.
      if (clientServices.getClientActions().requireCapabilities(parent, Capability.MANAGE_ANNOTATIONS)) {
        Runnable addEdgeTask = new Runnable()
        {
          @Override
          public void run() {
            // A fresh UserDefinedEdge is stored with EdgeType.UNDIRECTED between the two vertices.
            annotationManager.addUserDefinedEdge(new UserDefinedEdge(), fromVertex, toVertex, EdgeType.UNDIRECTED);
          }
        };

        ThreadManagement.performInThread(addEdgeTask, "Add User Defined Edge");
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean createAnnotation(Object vertex, String type, Shape shape, Point2D start, Point2D finish, final Point2D location) {
    // The capability check comes before the type dispatch, so a refusal creates nothing for any
    // annotation type.
    if (!clientServices.getClientActions().requireCapabilities(parent, Capability.MANAGE_ANNOTATIONS)) {
      return false;
    }
    // Each setter's return value is reassigned to ann, so the code relies on the returned instance
    // rather than on the original object changing.
    TopologyAnnotation ann = new TopologyAnnotation();
    // we need to create an Arrow Annotation
    if (type.equals("ARROW")) {
      // An arrow keeps both the drawn shape and its bounding box, plus start, finish and a fixed
      // thickness of 75. It returns early so the shared start and finish setup below is not
      // applied twice.
      Rectangle2D rr = new Rectangle2D.Float();
      rr.setFrame(shape.getBounds2D());
      ann = ann.setRectangularShape(rr);
      ann = ann.setShape(shape);
      ann = ann.setStart(start);
      ann = ann.setFinish(finish);
      ann = ann.setThickness(75.0F);
      ann = ann.setType("Arrow");
      AnnotationAddTask addTask = new AnnotationAddTask(clientServices, ann, location);
      ThreadManagement.performInThread(addTask, "Add Annotation");
      return true;
    }
    // For the remaining types, start and finish are set first. Each branch then frames its own
    // geometry class with the drawn shape's bounds: for example, bounds (10, 20, 100, 50) become
    // an Ellipse2D with that same frame.
    ann = ann.setStart(start);
    ann = ann.setFinish(finish);
    if (type.equals("RECTANGLE")) {
      ann = ann.setType("Rectangle");
      Rectangle2D rr = new Rectangle2D.Float();
      rr.setFrame(shape.getBounds2D());
      ann = ann.setRectangularShape(rr);
      AnnotationAddTask addTask = new AnnotationAddTask(clientServices, ann, location);
      ThreadManagement.performInThread(addTask, "Add Annotation");
    } else if (type.equals("ROUNDED_RECTANGLE")) {
      ann = ann.setType("Rounded Rectangle");
      RoundRectangle2D rr = new RoundRectangle2D.Float();
      rr.setFrame(shape.getBounds2D());
      ann = ann.setRectangularShape(rr);
      AnnotationAddTask addTask = new AnnotationAddTask(clientServices, ann, location);
      ThreadManagement.performInThread(addTask, "Add Annotation");
    } else if (type.equals("ELLIPSE")) {
      ann = ann.setType("Ellipse");
      Ellipse2D rr = new Ellipse2D.Float();
      rr.setFrame(shape.getBounds2D());
      ann = ann.setRectangularShape(rr);
      AnnotationAddTask addTask = new AnnotationAddTask(clientServices, ann, location);
      ThreadManagement.performInThread(addTask, "Add Annotation");
    } else if (type.equals("TEXT")) {
      ann = ann.setType("Text");
      Rectangle2D rr = new Rectangle2D.Float();
      // Text ignores the drawn shape and uses a fixed 500 by 500 frame at the origin, font size 64
      // and black fill.
      rr.setFrame(new Rectangle2D.Float(0.0F, 0.0F, 500.0F, 500.0F));
      ann = ann.setRectangularShape(rr);
      ann = ann.setFontSize(64);
      ann = ann.setFillColor(Color.black);
      final TopologyAnnotation annotation = ann;
      // The id is captured before the add, so the task can re-read the stored annotation from the
      // manager afterwards and open the dialog on that instance rather than on the local one.
      final AnnotationId annId = ann.getAnnotationID();
      Runnable addTask = new Runnable()
      {
        @Override
        public void run() {
          annotationManager.addAnnotation(annotation, location);
          final TopologyAnnotation annotation = annotationManager.getAnnotation(annId);
          // The dialog is created, centred and shown through SwingUtilities.invokeLater, so the
          // Swing work runs on the event dispatch thread rather than in the task started by
          // performInThread.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run() {
              UserDefinedAnnotationDialog annDialog = UserDefinedAnnotationDialog.createDialog(parent, clientServices, annotation, 0);
              SdfUiUtils.setEscAsCloseAction(annDialog);
              UiUtils.centerWindow(annDialog);
              annDialog.setVisible(true);
            }
          });
        }
      };
      ThreadManagement.performInThread(addTask, "Add Annotation");
    }
    return true;
  }

  @Override
  public boolean createVertex(Point2D layoutLocation) {
    // Free-standing vertices are never created from the canvas; false declines the gesture.
    return false;
  }

  @Override
  public boolean editAnnotation(Object pickVertex) {
    // instanceof is false for null and for any non-annotation pick, so only annotations open for
    // editing.
    return pickVertex instanceof TopologyAnnotation;
  }
}
