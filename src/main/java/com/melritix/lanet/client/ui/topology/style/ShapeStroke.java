package com.melritix.lanet.client.ui.topology.style;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A stroke that draws a line as a row of shapes instead of a solid band: the shapes are stamped
 * one after another along the path every {@code advance} units, each centered on the path and
 * turned to follow its direction (a chevron shape gives an arrowed line).
 */
public class ShapeStroke implements Stroke {

    private static final double FLATNESS = 1;

    private final Shape[] shapes;
    private final float advance;

    public ShapeStroke(Shape[] shapes, float advance) {
        if (shapes == null || shapes.length == 0) {
            throw new IllegalArgumentException("at least one shape is required");
        }
        if (advance <= 0) {
            throw new IllegalArgumentException("advance must be positive: " + advance);
        }
        this.advance = advance;
        this.shapes = new Shape[shapes.length];
        // Each shape is moved so its center is at the origin, where the path point will be.
        for (int i = 0; i < shapes.length; i++) {
            final Rectangle2D bounds = shapes[i].getBounds2D();
            this.shapes[i] = AffineTransform.getTranslateInstance(-bounds.getCenterX(), -bounds.getCenterY())
                    .createTransformedShape(shapes[i]);
        }
    }

    @Override
    public Shape createStrokedShape(Shape path) {
        final GeneralPath result = new GeneralPath();
        final PathIterator it = path.getPathIterator(null, FLATNESS);
        final double[] points = new double[6];
        double moveX = 0;
        double moveY = 0;
        double lastX = 0;
        double lastY = 0;
        // Distance to walk from the current point to the next stamp.
        double next = advance / 2;
        int shapeIndex = 0;

        while (!it.isDone()) {
            final int type = it.currentSegment(points);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    moveX = lastX = points[0];
                    moveY = lastY = points[1];
                    next = advance / 2;
                    break;
                case PathIterator.SEG_CLOSE:
                    points[0] = moveX;
                    points[1] = moveY;
                    // fall through to draw the closing segment
                case PathIterator.SEG_LINETO:
                    final double dx = points[0] - lastX;
                    final double dy = points[1] - lastY;
                    final double length = Math.sqrt(dx * dx + dy * dy);
                    if (length > 0) {
                        final double angle = Math.atan2(dy, dx);
                        while (next <= length) {
                            final double r = next / length;
                            final AffineTransform t = AffineTransform.getTranslateInstance(lastX + r * dx, lastY + r * dy);
                            t.rotate(angle);
                            result.append(t.createTransformedShape(shapes[shapeIndex]), false);
                            shapeIndex = (shapeIndex + 1) % shapes.length;
                            next += advance;
                        }
                        next -= length;
                    }
                    lastX = points[0];
                    lastY = points[1];
                    break;
                default:
                    break;
            }
            it.next();
        }
        return result;
    }
}
