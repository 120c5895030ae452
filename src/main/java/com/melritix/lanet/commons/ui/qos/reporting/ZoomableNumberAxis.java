package com.melritix.lanet.commons.ui.qos.reporting;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

/**
 * A NumberAxis that ignores empty or inverted ranges and adjusts its tick unit when too few or too many ticks
 * would be shown.
 */
public class ZoomableNumberAxis extends NumberAxis {

    public ZoomableNumberAxis(String yAxisLabel) {
        super(yAxisLabel);
    }

    @Override
    public void setRange(Range sRange) {
        // Zero-width or inverted ranges are dropped, and the previous range stays.
        if (sRange.getLowerBound() >= sRange.getUpperBound()) {
            return;
        }
        super.setRange(sRange.getLength() == 0 ? new Range(sRange.getLowerBound(), sRange.getLowerBound() + 1e-10)
                : sRange);
    }

    /**
     * Calculates the positions of the tick labels for the axis, storing the results in the tick label list (ready for
     * drawing). Picks a finer tick unit when fewer than two ticks result and a coarser one when more than ten do.
     *
     * @param g2
     *            the graphics device.
     * @param state
     *            the axis state.
     * @param dataArea
     *            the area in which the plot and the axes should be drawn.
     * @param edge
     *            the location of the axis.
     *
     * @return A list of ticks.
     */
    @Override
    public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {

        // First tries the current tick unit, then retries at most once with a different one; the
        // result may still be outside the 2 to 10 tick range.
        List list = super.refreshTicks(g2, state, dataArea, edge);
        if (list.size() < 2) {
            NumberTickUnit oldUnit = this.getTickUnit();
            TickUnitSource unitSource = this.getStandardTickUnits();
            // Uses the smallest standard unit at least 9% of the old one, e.g. an old unit of 100
            // needs one of at least 9.
            TickUnit newUnit = unitSource.getCeilingTickUnit(oldUnit.getSize() * .09);
            // The equality check skips a needless change and re-layout when no different standard
            // unit exists.
            if (!newUnit.equals(oldUnit)) {
                // setTickUnit also turns off automatic tick selection, so this unit stays for
                // later redraws.
                this.setTickUnit((NumberTickUnit)newUnit);
                list = super.refreshTicks(g2, state, dataArea, edge);
            }
        } else if (list.size() > 10) {
            NumberTickUnit oldUnit = this.getTickUnit();
            TickUnitSource unitSource = this.getStandardTickUnits();
            // Uses the smallest standard unit at least ten times the old one, e.g. 5 becomes 50 or
            // more.
            TickUnit newUnit = unitSource.getCeilingTickUnit(oldUnit.getSize() * 10);
            if (!newUnit.equals(oldUnit)) {
                this.setTickUnit((NumberTickUnit)newUnit);
                list = super.refreshTicks(g2, state, dataArea, edge);
            }
        }
        return list;
    }
}
