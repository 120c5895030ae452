/*
 * Draws icons and shapes for a JUNG graph view by rendering each one once into an off-screen
 * VolatileImage at the current scale and then copying that image, painting straight onto the
 * delegate instead when the transform rotates, shears or mirrors, or when the image would be too
 * large. Icons and shapes are wrapped in Paintable objects that report an origin and a padded
 * size. drawPaintable looks up a shared LRU cache keyed by paintable and scale factors, and
 * paintToImage fills a new or restored cache entry. Evicted images are flushed, and layered icons
 * are split so each layer gets its own entry.
 */
package com.melritix.commons.jung;

import com.melritix.commons.collection.CacheMap;
import com.melritix.commons.collection.LruCacheMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.LayeredIcon;

import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.Icon;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * An enhanced graphics decorator that uses image caching functionality (when possible) to provide better
 * rendering performance (especially technically detailed icons).
 * </p>
 */
public class EnhancedGraphicsDecorator extends GraphicsDecorator {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final boolean ENABLE_RENDERED_IMAGE_CACHE = true;
    private static final int RENDERED_IMAGE_CACHE_SIZE = 200;
    /**
     * Passed to setAccelerationPriority for every cached image; the value is a hint in the range 0
     * to 1.
     */
    private static final float CACHED_IMAGE_ACCELERATION_PRIORITY = 0.5f;
    /**
     * Largest cached image, measured in device pixels: 90,000, for example 300 by 300. Anything
     * bigger is painted directly.
     */
    private static final int CACHED_IMAGE_MAX_AREA = 300 * 300;
    private static final boolean DECOMPOSE_LAYERED_ICONS = true;
    private static final boolean CACHE_RENDERED_SHAPES = true;
    private static final boolean RENDER_CACHED_IMAGE_BOUNDS = false;
    /**
     * Number of validate-and-draw passes allowed while the image keeps losing its contents, before
     * painting directly instead.
     */
    private static final int MAX_RENDER_FROM_CACHE_ATTEMPTS = 10;

    /**
     * Static, so every decorator shares the same 200 images. The eviction callback flushes each
     * evicted image to release its surface, and returns null.
     */
    private static final CacheMap<RenderedImageKey, VolatileImage> renderedImageCache =
            new LruCacheMap<RenderedImageKey, VolatileImage>(RENDERED_IMAGE_CACHE_SIZE, pair -> {
                pair.getSecond().flush();
                return null;
            });

    /**
     * Creates an instance with no delegated graphics object.
     */
    public EnhancedGraphicsDecorator() {
        this(null);
    }

    /**
     * Creates an instance with the specified delegated graphics object.
     *
     * @param delegate the graphics object to delegate to
     */
    public EnhancedGraphicsDecorator(Graphics2D delegate) {
        super(delegate);
    }

    /**
     * Makes a translucent image sized in device pixels for gc. A null gc is rejected.
     */
    private VolatileImage createVolatileImage(GraphicsConfiguration gc, int width, int height) {

        if (gc == null) {
            throw new IllegalArgumentException("gc is null");
        }

        VolatileImage image = gc.createCompatibleVolatileImage(width, height, Transparency.TRANSLUCENT);
        image.setAccelerationPriority(CACHED_IMAGE_ACCELERATION_PRIORITY);
        return image;
    }

    /**
     * Renders a {@link Paintable} to the delegated {@link Graphics2D} object at the specified location.
     *
     * @param paintable the object to paint
     * @param x         the x-coordinate of the object
     * @param y         the y-coordinate of the object
     */
    public void drawPaintable(Paintable paintable, int x, int y) {

        if (paintable == null) {
            throw new IllegalArgumentException("paintable is null");
        }

        AffineTransform transform = getTransform();
        double scaleX = transform.getScaleX();
        double scaleY = transform.getScaleY();

        // Caching only applies to a positive scale plus translation. Rotation, shear or mirroring
        // would distort a pre-scaled bitmap, so those cases fall through to renderDirect below.
        if ((scaleX > 0.0d) && (scaleY > 0.0d) && (transform.getShearX() == 0.0d) && (transform.getShearY() == 0.0d)) {

            Dimension size = paintable.getSize();
            // Device-pixel size, truncated. A 32x32 icon pads to 37x37 and at scale 2.0 becomes
            // 74x74, area 5476, so it is cached. An 80x80 icon at scale 4.0 gives 340x340, area
            // 115600, which is over the limit, so it is painted directly.
            int imageWidth = (int) (scaleX * size.width);
            int imageHeight = (int) (scaleY * size.height);

            // nothing visible to render at this scale
            if ((imageWidth < 1) || (imageHeight < 1)) {
                return;
            }

            int area = imageWidth * imageHeight;

            if ((area > 0) && (area <= CACHED_IMAGE_MAX_AREA)) {

                GraphicsConfiguration gc = getDeviceConfiguration();

                // Each distinct scale pair is its own key, so zooming creates new entries and the
                // LRU limit drops the old ones.
                RenderedImageKey cacheKey = new RenderedImageKey(paintable, scaleX, scaleY);

                VolatileImage cachedImage = renderedImageCache.get(cacheKey);
                // Tracks whether cachedImage already holds the paintable; a newly created image is
                // still blank.
                boolean rendered = true;

                if (cachedImage == null) {
                    cachedImage = createVolatileImage(gc, imageWidth, imageHeight);
                    renderedImageCache.put(cacheKey, cachedImage);
                    rendered = false;
                }

                int attempts = 0;

                // The usual VolatileImage loop: validate, repaint if needed, draw, then repeat if
                // contentsLost reports that the surface was lost during the draw.
                do {

                    // The pre-increment allows at most ten passes to draw from the image; the
                    // eleventh gives up and paints directly.
                    if (++attempts > MAX_RENDER_FROM_CACHE_ATTEMPTS) {
                        renderDirect(paintable, x, y);
                        return;
                    }

                    // Validation must come before each use, because the accelerated surface can be
                    // lost or stop matching the device.
                    int imageState = cachedImage.validate(gc);

                    // An incompatible image cannot be reused, so it is flushed and replaced in the
                    // cache by a fresh blank one.
                    if (imageState == VolatileImage.IMAGE_INCOMPATIBLE) {
                        cachedImage.flush();
                        cachedImage = createVolatileImage(gc, imageWidth, imageHeight);
                        renderedImageCache.put(cacheKey, cachedImage);
                        rendered = false;
                    }

                    // A restored surface keeps its size but its pixels are undefined, so it is
                    // repainted just like a new image.
                    if (!rendered || (imageState == VolatileImage.IMAGE_RESTORED)) {
                        paintToImage(paintable, cachedImage, scaleX, scaleY);
                        rendered = true;
                    }

                    Point position = paintable.getPosition();
                    int baseX = x + position.x;
                    int baseY = y + position.y;

                    // The image is drawn at the unscaled user-space size, so the current transform
                    // maps it back onto roughly the device pixels it was rendered at. Adding
                    // getPosition puts the image origin where the paintable's bounds start.
                    drawImage(cachedImage, baseX, baseY, size.width, size.height, null);
                } while (cachedImage.contentsLost());

                return;
            }
        }

        renderDirect(paintable, x, y);
    }

    /**
     * Fallback that paints at full quality on the delegate. The translation is undone afterwards,
     * so the caller's transform is left as it was.
     */
    private void renderDirect(Paintable paintable, int x, int y) {
        translate(x, y);
        paintable.paint(delegate);
        translate(-x, -y);
    }

    /**
     * Renders an {@link Icon} to the delegated {@link Graphics2D} object at the specified location.
     * <p>
     * {@link LayeredIcon} instances are automatically decomposed using the {@link #DECOMPOSE_LAYERED_ICONS} flag.
     * </p>
     *
     * @param icon         the icon to paint
     * @param component    the component associated with the icon
     * @param clip         the clipping shape
     * @param x            the x-coordinate of the icon
     * @param y            the y-coordinate of the icon
     * @throws IllegalArgumentException if {@code icon} or {@code component} is {@code null}
     */
    @Override
    public void draw(Icon icon, Component component, Shape clip, int x, int y) {

        if (icon == null) {
            throw new IllegalArgumentException("icon is null");
        }

        if (component == null) {
            throw new IllegalArgumentException("component is null");
        }

        // Icons are centred on (x, y). Integer division rounds half sizes down, so a 33-pixel-wide
        // icon at x = 100 starts at 84.
        int baseX = x - icon.getIconWidth() / 2;
        int baseY = y - icon.getIconHeight() / 2;

        // Each layer is cached on its own, so a layer shared by many layered icons is rendered
        // once per scale rather than once per combination.
        if (DECOMPOSE_LAYERED_ICONS && (icon instanceof LayeredIcon)) {

            LayeredIcon layeredIcon = (LayeredIcon) icon;
            Iterator<ImmutablePair<Icon, Point>> i = layeredIcon.iconRelativePositionIterator();

            while (i.hasNext()) {
                ImmutablePair<Icon, Point> pair = i.next();
                Icon subIcon = pair.getFirst();
                Point offset = pair.getSecond();
                // Each layer's offset is added to the layered icon's top-left corner.
                drawPaintable(new IconPaintable(subIcon), baseX + offset.x, baseY + offset.y);
            }
        } else {
            drawPaintable(new IconPaintable(icon), baseX, baseY);
        }
    }

    /**
     * Renders a {@link Shape} to the delegated {@link Graphics2D} object with the specified {@link Paint} and {@link
     * Stroke}.
     *
     * @param shape      the shape to render
     * @param drawPaint  the paint to use when drawing
     * @param drawStroke the stroke to use when drawing
     * @param fillPaint  the paint to use when filling
     */
    public void draw(Shape shape, Paint drawPaint, Stroke drawStroke, Paint fillPaint) {

        if (shape == null) {
            throw new IllegalArgumentException("shape is null");
        }

        // With neither paint there is nothing to show, so no cache entry is made. Shape
        // coordinates are already in place, so the location is 0,0 and the shape's bounds supply
        // the offset.
        if ((drawPaint != null) || (fillPaint != null)) {
            drawPaintable(new ShapePaintable(shape, drawPaint, drawStroke, fillPaint), 0, 0);
        }
    }

    /**
     * Renders one paintable into the image in device pixels, replacing whatever the image held
     * before.
     */
    private static void paintToImage(Paintable paintable, VolatileImage image, double scaleX, double scaleY) {

        if (paintable == null) {
            throw new IllegalArgumentException("paintable is null");
        }

        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }

        Graphics2D imageGraphics = (Graphics2D) image.getGraphics();

        imageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        imageGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Src copies the transparent colour including its zero alpha, which wipes stale or
        // restored pixels. The SrcOver that follows makes the paintable blend normally.
        imageGraphics.setComposite(AlphaComposite.Src);
        imageGraphics.setColor(new Color(0, 0, 0, 0));
        imageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());

        imageGraphics.setComposite(AlphaComposite.SrcOver);
        // Scaling before translating keeps the negative offset in user units, so the corner of the
        // paintable's bounds lands on the image origin. A shape whose bounds start at (-10, 4) is
        // shifted by (10, -4).
        imageGraphics.scale(scaleX, scaleY);

        Point position = paintable.getPosition();
        int offsetX = -position.x;
        int offsetY = -position.y;

        imageGraphics.translate(offsetX, offsetY);

        paintable.paint(imageGraphics);

        // Frees only the context made by getGraphics; the image itself stays in the cache.
        imageGraphics.dispose();
    }

    /**
     * Objects that implement this interface can be painted to a {@link Graphics2D} instance and interrogated for
     * positioning and size information.
     */
    public interface Paintable {

        /**
         * Paints this object.
         *
         * @param graphics the graphics object to paint to
         */
        void paint(Graphics2D graphics);

        /**
         * Gets the position at which this object should be painted.
         *
         * @return the position
         */
        Point getPosition();

        /**
         * Gets the size at which this object should be painted.
         *
         * @return the size
         */
        Dimension getSize();
    }

    /**
     * Cache key built from the paintable's equals and the exact scale values. The hash is computed
     * once in the constructor, since every field is final.
     */
    @Immutable
    private static final class RenderedImageKey {

        private final Paintable paintable;
        private final double scaleX;
        private final double scaleY;
        private final int hashCode;

        public RenderedImageKey(Paintable paintable, double scaleX, double scaleY) {
            if (paintable == null) {
                throw new IllegalArgumentException("paintable is null");
            }
            this.paintable = paintable;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            hashCode = generateHashCode();
        }

        @Override
        public boolean equals(Object o) {

            if (o == this) {
                return true;
            }

            if (!(o instanceof RenderedImageKey)) {
                return false;
            }

            RenderedImageKey rik = (RenderedImageKey) o;

            // Scales compare with ==, so 1.0 and 1.0000001 give different keys.
            return (scaleX == rik.scaleX) && (scaleY == rik.scaleY) && paintable.equals(rik.paintable);
        }

        private int generateHashCode() {
            long longScaleX = Double.doubleToRawLongBits(scaleX);
            long longScaleY = Double.doubleToRawLongBits(scaleY);
            // Folds the high and low 32 bits of each scale's raw bit pattern together, then mixes
            // in the paintable's hash.
            return ((int) (longScaleX & 0xFFFFFFFF)) ^ ((int) (longScaleX >>> 32)) ^
                    ((int) (longScaleY & 0xFFFFFFFF)) ^ ((int) (longScaleY >>> 32)) ^
                    paintable.hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Wraps an icon painted at its own origin. Whether two wrappers share a cache entry depends on
     * the icon's own equals and hashCode.
     */
    @Immutable
    private static final class IconPaintable implements Paintable {

        private final Icon icon;
        private final int hashCode;

        public IconPaintable(Icon icon) {
            if (icon == null) {
                throw new IllegalArgumentException("icon is null");
            }
            this.icon = icon;
            hashCode = this.icon.hashCode();
        }

        @Override
        public void paint(Graphics2D graphics) {
            // paintIcon receives no component here.
            icon.paintIcon(null, graphics, 0, 0);
        }

        @Override
        public Point getPosition() {
            return new Point(0, 0);
        }

        @Override
        public Dimension getSize() {
            // Adds five pixels to each dimension, so a 16x16 icon gets a 21x21 area. In the cached
            // path, anything painted beyond that area is cut off by the image edge.
            int fudgeFactor = 5;
            return new Dimension(icon.getIconWidth() + fudgeFactor, icon.getIconHeight() + fudgeFactor);
        }

        @Override
        public boolean equals(Object o) {

            if (o == this) {
                return true;
            }

            if (!(o instanceof IconPaintable)) {
                return false;
            }

            IconPaintable ip = (IconPaintable) o;

            return icon.equals(ip.icon);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Wraps a shape with an optional fill, outline paint and stroke. Its bounds, computed once,
     * set both the cached image's origin and its size.
     */
    @Immutable
    private static final class ShapePaintable implements Paintable {

        private static final Stroke DEFAULT_STROKE = new BasicStroke();

        private final Shape shape;
        private final Paint draw;
        private final Stroke stroke;
        private final Paint fill;
        private final Rectangle bounds;
        private final int hashCode;

        public ShapePaintable(Shape shape, Paint draw, Stroke stroke, Paint fill) {

            if (shape == null) {
                throw new IllegalArgumentException("shape is null");
            }

            this.shape = shape;
            this.draw = draw;
            this.stroke = stroke;
            this.fill = fill;

            // Without an outline only the filled area counts. With one, the bounds of the stroked
            // outline are used, which reach beyond the shape by about half the stroke width; a
            // default one-unit BasicStroke is used when none is given.
            if (draw == null) {
                bounds = shape.getBounds();
            } else {
                Stroke localStroke = (stroke != null) ? stroke : DEFAULT_STROKE;
                bounds = localStroke.createStrokedShape(shape).getBounds();
            }

            hashCode = this.shape.hashCode() ^
                    Objects.hashCode(this.draw) ^
                    Objects.hashCode(this.stroke) ^
                    Objects.hashCode(this.fill);
        }

        @Override
        public void paint(Graphics2D graphics) {

            Paint oldPaint = graphics.getPaint();

            // The fill comes first so the outline sits on top. Paint and stroke are restored
            // afterwards, so the graphics object is left as it was found.
            if (fill != null) {
                graphics.setPaint(fill);
                graphics.fill(shape);
            }

            if (draw != null) {
                graphics.setPaint(draw);
                Stroke oldStroke = graphics.getStroke();
                // A null stroke keeps the graphics object's current stroke.
                if (stroke != null) {
                    graphics.setStroke(stroke);
                }
                graphics.draw(shape);
                graphics.setStroke(oldStroke);
            }

            graphics.setPaint(oldPaint);
        }

        @Override
        public Point getPosition() {
            // May be negative. drawPaintable adds it to the location and paintToImage subtracts
            // it.
            return new Point(bounds.x, bounds.y);
        }

        @Override
        public Dimension getSize() {
            int fudgeFactor = 5;
            return new Dimension(bounds.width + fudgeFactor, bounds.height + fudgeFactor);
        }

        @Override
        public boolean equals(Object o) {

            if (o == this) {
                return true;
            }

            if (!(o instanceof ShapePaintable)) {
                return false;
            }

            ShapePaintable sp = (ShapePaintable) o;

            // All four parts must match, and a null paint or stroke matches only null.
            return shape.equals(sp.shape) &&
                    Objects.equals(draw, sp.draw) &&
                    Objects.equals(stroke, sp.stroke) &&
                    Objects.equals(fill, sp.fill);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
