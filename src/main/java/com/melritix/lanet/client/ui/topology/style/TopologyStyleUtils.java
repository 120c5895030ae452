package com.melritix.lanet.client.ui.topology.style;

import com.melritix.commons.lang.LongRange;

import edu.uci.ics.jung.visualization.util.ArrowFactory;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TopologyStyleUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final float MIN_INTERFACE_LINK_THICKNESS = 4.0f;
    public static final long UNASSIGNED_INTERFACE_BANDWIDTH_VALUE = 4294967295L;
    private static final Map<LongRange, Float> ifBandwidthThicknessMap;

    static {
        // We know we will always have the same thickness values for interface link widths and the same bandwidth ranges each width maps to so we can statically
        // define these here
        Map<LongRange, Float> thicknessMap = new LinkedHashMap<>();
        // These are five adjacent ranges, each starting one past the previous end, with thickness
        // rising by 2. Up to 100,000,000 gives 4, then up to 10^9 gives 6, 10^10 gives 8, 10^11
        // gives 10 and 10^12 gives 12. LinkedHashMap keeps them in ascending order for the lookup.
        long base = 100000000L;
        long start = 0;
        for (int i = 0; i < 5; ++i) {
            // Math.pow is exact for these small powers of ten, so the cast to long loses nothing.
            long end = base * (long) Math.pow(10, i);
            LongRange bandwidthRange = new LongRange(start, end);
            float thickness = (2 * i) + MIN_INTERFACE_LINK_THICKNESS;
            thicknessMap.put(bandwidthRange, thickness);
            start = end + 1;
        }
        ifBandwidthThicknessMap = Collections.unmodifiableMap(thicknessMap);
    }

    private TopologyStyleUtils() {
    }

    public static Shape makeCircle(double radius) {
        return new Ellipse2D.Double(-radius, -radius, radius * 2, radius * 2);
    }

    /**
     * The rectangle is centered on the origin, so the shape sits around the vertex location rather
     * than extending from its corner.
     */
    public static Shape makeRect(double width, double height) {
        return new Rectangle2D.Double(-width / 2, -height / 2, width, height);
    }

    public static Shape makeRoundRect(double width, double height, double arc) {
        return new RoundRectangle2D.Double(-width / 2, -height / 2, width, height, arc, arc);
    }

    public static String makeSingleLineColorLabel(String label, String colorHex) {
        if (label == null) {
            throw new IllegalArgumentException("label is null");
        }

        if (colorHex == null) {
            throw new IllegalArgumentException("colorHex is null");
        }

        StringBuilder out = new StringBuilder();
        // Swing renders text that starts with <html> as HTML, so the label shows in the given
        // color.
        out.append("<html><font color=\"");
        out.append(colorHex);
        out.append("\">");
        out.append(label);
        out.append("</font></html>");
        return out.toString();
    }

    /**
     * JUNG appears to expect all instances of baseSize to be similarly sized so all instances of this arrow will be a slightly larger base size to improve arrow visibility
     */
    public static Shape makeArrow(float baseSize) {
        // For example, a base of 10 gives an arrow 14 long with a notch depth of 2.
        Shape shape = ArrowFactory.getNotchedArrow(baseSize, baseSize + 4, baseSize / 5);
        return shape;
    }

    /**
     * Returns a float which represents the width of an interface based on the bandwidth of the link. The goal is to provide representations of 0 to 1 Tbps
     */
    public static float getInterfaceLinkWidth(long bandwidth) {
        float thickness = MIN_INTERFACE_LINK_THICKNESS; // default thickness
        // The unassigned marker gets the minimum width rather than the 8 its value would otherwise
        // map to.
        if (bandwidth != UNASSIGNED_INTERFACE_BANDWIDTH_VALUE) {
            // The scan runs in ascending order. A bandwidth beyond the last range ends with the
            // last, thickest value, 12.
            for (Map.Entry<LongRange, Float> entry : ifBandwidthThicknessMap.entrySet()) {
                if (entry.getKey().isValueInRange(bandwidth)) {
                    return entry.getValue();
                } else {
                    thickness = entry.getValue();
                }
            }
        }
        return thickness;
    }

    public static long parseInterfaceBandwidthString(String interfaceBandwidth) {
        long bandwidth;
        try {
            bandwidth = Long.parseLong(interfaceBandwidth);
        } catch (Exception e) {
            LOGGER.warn("Unable to parse bandwidth interface string \"" + interfaceBandwidth + "\". Using zero bandwidth value.");
            bandwidth = 0L;
        }
        return bandwidth;
    }
}
