/*
 * Lets the user drag a rectangle with the left mouse button over a panel and zooms a chart's axes
 * to the data range it covers. A mouse press records the anchor, drag events draw a rubber-band
 * rectangle in XOR mode, and release calls zoomChart. zoomChart converts both corners to data
 * values through a DataTransform and clamps the result against the default bounds. setDefaultState
 * must supply those bounds before any zoom or reset, because they start at zero and resetChart
 * restores them. After each zoom, the applied axis limits are kept in currentZoomState.
 */
package com.melritix.lanet.client.ui.charts;

import com.ve.kavachart.chart.AxisInterface;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.ChartInterface;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Datum;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ChartZoomer implements MouseListener, MouseMotionListener {
    private JPanel panel;

    private ChartInterface chart;
    private Point mousePressed;
    private Point mouseReleased;
    private int lastX;
    private int lastY;

    private DataTransform dataTransform;
    private boolean isZoomed = false;
    private double originalXStart;
    private double originalXEnd;
    private double originalYStart;
    private double originalYEnd;
    private boolean autoScaleY;
    private double[] currentZoomState;

    /**
     * Registers itself on the panel at construction. autoScaleY decides whether the y axis clamps
     * to the stored bounds and whether a reset turns auto scaling back on.
     */
    public ChartZoomer(JPanel panel, ChartInterface chart, boolean autoScaleY) {
        this.panel = panel;
        this.chart = chart;
        this.autoScaleY = autoScaleY;
        panel.addMouseMotionListener(this);
        panel.addMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Only the left button starts a selection, and the press point also becomes the first
        // previous corner that the drag handler erases.
        if (SwingUtilities.isLeftMouseButton(e)) {
            mousePressed = e.getPoint();
            lastX = mousePressed.x;
            lastY = mousePressed.y;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseReleased = e.getPoint();
            if (chart != null) {
                // A release with the same x or the same y as the press gives a rectangle of zero
                // width or height, so the method returns before zooming or repainting.
                if (mousePressed != null && (Math.abs(mousePressed.getX() - mouseReleased.getX()) < 1 ||
                        Math.abs(mousePressed.getY() - mouseReleased.getY()) < 1)) {
                    return; //zoomed area is too small
                }
                zoomChart();
            }
            // Repainting redraws the panel, which removes the XOR rectangle left on screen.
            panel.repaint();
        }
        mousePressed = null;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            Point p = e.getPoint();
            // Draws straight onto the panel's graphics outside of paint. The context is disposed
            // after use because getGraphics creates a new one on each call.
            Graphics g = panel.getGraphics();
            // Set paint mode to XOR
            g.setXORMode(Color.WHITE);
            // If no press was recorded, this drag event becomes the anchor and nothing is drawn
            // yet.
            if (mousePressed == null) {
                mousePressed = p;
            } else {
                // Erase the previous rectangle and draw the new one
                g.drawLine(mousePressed.x, mousePressed.y, mousePressed.x, lastY);
                g.drawLine(mousePressed.x, lastY, lastX, lastY);
                g.drawLine(lastX, lastY, lastX, mousePressed.y);
                g.drawLine(mousePressed.x, mousePressed.y, lastX, mousePressed.y);
                // XOR with white restores the pixels when the same line is drawn twice. So the
                // first four lines wipe the rectangle at lastX/lastY, and these four draw the
                // rectangle at the current point.
                g.drawLine(mousePressed.x, mousePressed.y, mousePressed.x, p.y);
                g.drawLine(mousePressed.x, p.y, p.x, p.y);
                g.drawLine(p.x, p.y, p.x, mousePressed.y);
                g.drawLine(mousePressed.x, mousePressed.y, p.x, mousePressed.y);
            }
            g.dispose();
            // lastX/lastY hold the corner just drawn, so the next drag event can erase exactly
            // that rectangle.
            lastX = p.x;
            lastY = p.y;
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Restores the x axis to the stored default bounds. The y axis either returns to its stored
     * bounds or, when autoScaleY is set, gets auto scaling back. Also clears the anchor and the
     * zoomed flag.
     */
    public void resetChart() {
        if (chart == null) {
            return;
        }
        AxisInterface axis = chart.getXAxis();
        axis.setAxisStart(originalXStart);
        axis.setAxisEnd(originalXEnd);

        axis = chart.getYAxis();
        if (autoScaleY) {
            axis.setAutoScale(true);
            axis.setAxisStart(Double.NEGATIVE_INFINITY);
            axis.setAxisEnd(Double.NEGATIVE_INFINITY);
        } else {
            axis.setAxisStart(originalYStart);
            axis.setAxisEnd(originalYEnd);
        }
        mousePressed = null;
        isZoomed = false;
    }

    public void zoomChart() {
        if (mousePressed == null) {
            return;
        }
        if (dataTransform == null) {
            // Created lazily once and then reused; chart must be a Chart instance for the cast.
            dataTransform = new DataTransform((Chart) chart);
        }
        Datum mouseDownDatum = dataTransform.pointToDatum(mousePressed);
        Datum mouseUpDatum = dataTransform.pointToDatum(mouseReleased);

        // zoom the x axis only if its range exceeds 1000, keeping at least that range
        if (chart.getXAxis().getAxisEnd() - chart.getXAxis().getAxisStart() > 1000.0) {
            double axisStart = Math.min(mouseDownDatum.getX(), mouseUpDatum.getX());
            double axisEnd = Math.max(mouseDownDatum.getX(), mouseUpDatum.getX());

            // Clamps to the default x range. With defaults 0 to 10000, a drag from 5000 to 5400 is
            // only 400 wide, so the end becomes 6000. A drag from 9500 to 9800 first becomes 9500
            // to 10500 and is then pinned to 9000 to 10000.
            if (axisStart < originalXStart) {
                axisStart = originalXStart;
            }
            if (axisEnd < originalXStart) {
                axisEnd = originalXStart + 1000.0;
            }
            if (axisStart > originalXEnd) {
                axisStart = originalXEnd - 1000.0;
            }
            if (axisEnd > originalXEnd) {
                axisEnd = originalXEnd;
            }
            if (axisEnd - axisStart < 1000) {
                axisEnd = axisStart + 1000.0;
                if (axisEnd > originalXEnd) {
                    axisEnd = originalXEnd;
                    axisStart = originalXEnd - 1000.0;
                }
            }
            AxisInterface axis = chart.getXAxis();
            axis.setAxisStart(axisStart);
            axis.setAxisEnd(axisEnd);
        }
        // zoom the y axis only if its range exceeds 1, keeping at least that range
        if (chart.getYAxis().getAxisEnd() - chart.getYAxis().getAxisStart() > 1.0) {
            double axisStart = Math.min(mouseDownDatum.getY(), mouseUpDatum.getY());
            double axisEnd = Math.max(mouseDownDatum.getY(), mouseUpDatum.getY());

            // The y range is kept to start at or above 0 and end at or above 1. The stored upper
            // bound applies only when auto scaling is off.
            if (axisStart < 0.0) {
                axisStart = 0.0;
            }
            if (axisEnd < 1.0) {
                axisEnd = 1.0;
            }
            if (!autoScaleY) {
                if (axisStart > originalYEnd) {
                    axisStart = originalYEnd - 1.0;
                }
                if (axisEnd > originalYEnd) {
                    axisEnd = originalYEnd;
                }
                // With originalYEnd 50, a selection from 49.6 to 49.9 widens to 49.6 to 50.6 and
                // is then pinned to 49 to 50.
                if (axisEnd - axisStart < 1.0) {
                    axisEnd = axisStart + 1.0;
                    if (axisEnd > originalYEnd) {
                        axisEnd = originalYEnd;
                        axisStart = originalYEnd - 1.0;
                    }
                }
            }
            AxisInterface axis = chart.getYAxis();
            axis.setAxisStart(axisStart);
            axis.setAxisEnd(axisEnd);
        }
        isZoomed = true;
        // Records the limits actually applied, in the order x start, x end, y start, y end. An
        // axis left unzoomed contributes its current limits.
        currentZoomState = new double[]{chart.getXAxis().getAxisStart(), chart.getXAxis().getAxisEnd(), chart.getYAxis().getAxisStart(), chart.getYAxis().getAxisEnd()};
    }

    /**
     * Expects at least four values, in the same order as currentZoomState.
     */
    public void setDefaultState(double[] defaultState) {
        originalXStart = defaultState[0];
        originalXEnd = defaultState[1];
        originalYStart = defaultState[2];
        originalYEnd = defaultState[3];
    }

    /**
     * Copies into the array built by zoomChart rather than replacing it, so a zoom must have
     * happened first. The chart's axes are not changed.
     */
    public void setCurrentZoomState(double[] currentState) {
        currentZoomState[0] = currentState[0];
        currentZoomState[1] = currentState[1];
        currentZoomState[2] = currentState[2];
        currentZoomState[3] = currentState[3];
    }

    public double[] getCurrentZoomState() {
        return currentZoomState;
    }

    public boolean getIsZoomed() {
        return isZoomed;
    }
}
