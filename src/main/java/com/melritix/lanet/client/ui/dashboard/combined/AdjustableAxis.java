package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowChartPanelUtil;
import com.melritix.lanet.commons.core.formatter.PercentageDisplayFormatter;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

/**
 * Number axis that tries to keep two to six ticks. When the standard units are too coarse, it
 * falls back to a set of very small units.
 */
public class AdjustableAxis extends NumberAxis {
	private NumberFormat formatter;
	private final TickUnits miniTicks;
	private TickUnitSource originalTicks;
	private boolean isZooming = false;

	public AdjustableAxis(NumberAxis originalAxis, TotalDataSortBy totalDataSortBy) {
		super(originalAxis.getLabel());
		setStandardTickUnits(originalAxis.getStandardTickUnits());
		setLabelFont(originalAxis.getLabelFont());
		// Capacity and PFR loss values are shown as percentages. Every other sort uses the value
		// formatter for that sort.
		switch (totalDataSortBy) {
			case CAPACITY_UTILIZATION: // Fall through
			case PFR_LOSS_AVG: // Fall through
			case PFR_LOSS_PEAK: // Fall through
				formatter = new CapacityFormatter();
				break;
			default:
				formatter = new Formatter(totalDataSortBy);
		}

		// Units from 1 down to 0.0001, each with its half: 1, 0.5, 0.1, 0.05, down to 0.0001 and
		// 0.00005.
		miniTicks = new TickUnits();
		for (int i = 0; i < 5; i++) {
			double num = Math.pow(10, -1 * i);
			miniTicks.add(new NumberTickUnit(num, formatter));
			miniTicks.add(new NumberTickUnit(num / 2d, formatter));
		}
	}

	@Override
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		List list = super.refreshTicks(g2, state, dataArea, edge);
		int targetMinSize = 2;
		if (isZooming) {
		}

		if (list.size() < targetMinSize) {
			// 0 to 1000 might show 1 tick, 0 to 100 shows 2, etc...
			// If possible, show a few more ticks to get a visually better graph.
			NumberTickUnit oldUnit = getTickUnit();
			// Asks for the smallest standard unit at or above 9% of the current one. A unit of
			// 1000 gives a request of 90, which might yield 100.
			TickUnit newUnit = getStandardTickUnits().getCeilingTickUnit(oldUnit.getSize() * 0.09);
			if (!newUnit.equals(oldUnit)) {
				// Well, okay, we can set a better tick unit of the same type.
				setTickUnit((NumberTickUnit) newUnit);
				list = super.refreshTicks(g2, state, dataArea, edge);
			} else {
				// Could not resize with TickUnit of the same type, so let's try extremely small units.
				if (originalTicks == null) {
					originalTicks = getStandardTickUnits();
				}
				// Only set up for way small ticks if need be.
				if (getStandardTickUnits().equals(originalTicks)) {
					setStandardTickUnits(miniTicks);
					list = super.refreshTicks(g2, state, dataArea, edge);
				}
			}
		} else if (list.size() > 6) {
			NumberTickUnit oldUnit = getTickUnit();
			TickUnit newUnit = getStandardTickUnits().getLargerTickUnit(oldUnit);
			if (!newUnit.equals(oldUnit)) {
				setTickUnit((NumberTickUnit) newUnit);
				list = super.refreshTicks(g2, state, dataArea, edge);
			} else {
				if (getStandardTickUnits().equals(miniTicks)) {
					setStandardTickUnits(originalTicks);
					list = super.refreshTicks(g2, state, dataArea, edge);
				}
			}
		}

		return list;
	}

	@Override
	public void resizeRange(double arg0, double arg1) {
		super.resizeRange(arg0, arg1);
		if (originalTicks != null) {
			setStandardTickUnits(originalTicks);
		}
		isZooming = false;
	}

	@Override
	public void setRange(Range range) {
		super.setRange(range);
		isZooming = true;
	}

	private class Formatter extends NumberFormat {

		private TotalDataSortBy sortBy;

		public Formatter(TotalDataSortBy sortBy) {
			super();

			ValidationUtils.checkNull(sortBy);
			this.sortBy = sortBy;
		}

		/**
		 * Format the number
		 */
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// The buffer passed in is ignored; a new buffer holding only this value is returned.
			return new StringBuffer(NetFlowChartPanelUtil.getFormattedValueText(Double.valueOf(number), sortBy));
		}

		/**
		 * Format the number
		 */
		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return new StringBuffer(NetFlowChartPanelUtil.getFormattedValueText(Long.valueOf(number), sortBy));
		}

		/**
		 * Parse the string (needed in case of manual user input)
		 */
		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			// Since we do a getFormattedValue() in the UI at present, we do not
			// need to support parse until the UI displays and axis with editable input.
			// We can perform a semantically correct conversion if need be.
			return Integer.parseInt(source);
		}
	}

	/**
	 * Formatter for capacity as a percent.
	 */
	private class CapacityFormatter extends NumberFormat {
		private PercentageDisplayFormatter PERCENTAGE_FORMATTER = new PercentageDisplayFormatter(3);

		/**
		 * Format the number
		 */
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			return new StringBuffer(PERCENTAGE_FORMATTER.getDisplayString(Double.valueOf(number), Locale.getDefault()));
		}

		/**
		 * Format the number
		 */
		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return new StringBuffer(PERCENTAGE_FORMATTER.getDisplayString(Long.valueOf(number), Locale.getDefault()));
		}

		/**
		 * Parse the string (needed in case of manual user input)
		 */
		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			// Text that is not a plain float, such as a value followed by a percent sign, throws
			// NumberFormatException.
			return Float.parseFloat(source);
		}
	}
}
