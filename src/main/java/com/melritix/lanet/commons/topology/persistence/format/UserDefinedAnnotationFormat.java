/*
 * Stores a TopologyAnnotation as flat properties with no format version. Read rebuilds it through
 * setters whose return values are kept, so every step reassigns ann. The shape is rebuilt from the
 * type text and the stored width and height, while the stored "shape" property only has to be
 * present. The fill colour's RGB and alpha are read from separate properties.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.commons.core.topology.AnnotationId;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.UUID;

public class UserDefinedAnnotationFormat implements PropNodeFormat<TopologyAnnotation> {
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.common.core.topology.TopologyAnnotation",
            "com.lanvoto.liveaction.common.core.topology.TopologyAnnotation"
    );


    @Override
    public TopologyAnnotation read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            String label = node.getString("label");
            int fontSize = node.getInt("fontSize");
            double w = node.getDouble("w");
            double h = node.getDouble("h");
            // Color(int) ignores the high alpha byte and makes the colour opaque. For example, a
            // stored 0x80FF0000 is read as opaque red, and the alpha 128 then comes from
            // "opacity".
            Color c = new Color(node.getInt("fillColor"));
            // Older data may have no stored opacity; default to fully opaque
            int opacity = 255;
            if (node.hasProperty("opacity")) {
                opacity = node.getInt("opacity");
            }
            String type = node.getString("type");
            // Read only to require the property; the shape is rebuilt from the type
            node.getString("shape");
            double startX = node.getDouble("startX");
            double startY = node.getDouble("startY");
            double endX = node.getDouble("endX");
            double endY = node.getDouble("endY");
            boolean isTailArrow = node.getBoolean("tailArrow");
            float thickness = node.getFloat("thickness");

            Point2D startPoint = new Point2D.Double(startX, startY);
            Point2D endPoint = new Point2D.Double(endX, endY);

            AnnotationId annotationId = new AnnotationId(UUID.fromString(node.getString("annotationId")));

            TopologyAnnotation ann = new TopologyAnnotation();
            ann = ann.setAnnotationID(annotationId);
            // The fill's alpha is taken from opacity, so an opacity of 128 gives a
            // half-transparent fill.
            Color n = new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
            ann = ann.setFillColor(n);
            ann = ann.setLabel(label);
            ann = ann.setFontSize(fontSize);
            ann = ann.setType(type);
            ann = ann.setThickness(thickness);
            ann = ann.setStart(startPoint);
            ann = ann.setFinish(endPoint);
            ann = ann.setTailArrow(isTailArrow);
            // Older data may have no stored draw color; keep the default in that case
            if (node.hasProperty("drawColor")) {
                // The true flag keeps the alpha byte of the stored ARGB int.
                ann = ann.setDrawColor(new Color(node.getInt("drawColor"), true));
            }


            // Only the exact text "Ellipse" gives an ellipse; every other type, rectangles
            // included, becomes a rounded rectangle with arcs of 60. The shape always starts at
            // 0,0.
            if ("Ellipse".equals(type)) {
                ann = ann.setRectangularShape(new Ellipse2D.Double((double) 0, (double) 0, w, h));
            } else {
                ann = ann.setRectangularShape(new RoundRectangle2D.Double((double) 0, (double) 0, w, h, 60, 60));
            }

            return ann;
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, TopologyAnnotation annotation)
            throws PropNodePersistenceException {
        // Write dereferences the ID, start, finish, shape and both colours, so none of them may be
        // null. No FormatVersion is written, and read does not look for one.
        node.putString("annotationId", annotation.getAnnotationID().getUuid().toString());
        node.putString("label", annotation.getLabel());
        node.putString("type", annotation.getType());
        node.putDouble("startX", annotation.getStart().getX());
        node.putDouble("startY", annotation.getStart().getY());
        node.putDouble("endX", annotation.getFinish().getX());
        node.putDouble("endY", annotation.getFinish().getY());
        node.putBoolean("tailArrow", annotation.isTailArrow());
        // Rectangle2D.Double is tested before the other classes; any other shape class is stored
        // as "TEXT".
        if (annotation.getRectangularShape() instanceof Rectangle2D.Double) {
            node.putString("shape", "RECTANGLE");
        } else if (annotation.getRectangularShape() instanceof RoundRectangle2D.Double) {
            node.putString("shape", "ROUND_RECTANGLE");
        } else if (annotation.getRectangularShape() instanceof Ellipse2D.Double) {
            node.putString("shape", "ELLIPSE");
        } else {
            node.putString("shape", "TEXT");
        }
        node.putInt("fontSize", annotation.getFontSize());
        node.putFloat("thickness", annotation.getThickness());
        // getBounds returns integer bounds that enclose the shape, so a width of 10.5 at x 0 is
        // stored as 11.
        node.putDouble("w", annotation.getRectangularShape().getBounds().getWidth());
        node.putDouble("h", annotation.getRectangularShape().getBounds().getHeight());
        // getRGB includes alpha, but read drops it and uses "opacity" instead.
        node.putInt("fillColor", annotation.getFillColor().getRGB());
        node.putInt("opacity", annotation.getFillColor().getAlpha());
        node.putInt("drawColor", annotation.getDrawColor().getRGB());
    }

    @Override
    public String getName() {
        return "USER_DEFINED_ANNOTATION_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<TopologyAnnotation> getFormatClass() {
        return TopologyAnnotation.class;
    }
}
