package com.melritix.lanet.client.ui.lowlevel;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.util.TimeServiceUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Range slider whose values are read as epoch milliseconds: edge tooltips and the day bands on the
 * track format them as dates.
 */
@SuppressWarnings("serial")
public class LowArchiveRangeSlider extends JPanel {
	private String TOOLTIP_STRING = "<html>To zoom in, resize either side of the blue slider <br>to create a time frame and pan the time frame <br>by dragging the blue slider left and right.</html>";
	/**
	 * Smallest allowed gap between the selected minimum and maximum. It is recomputed from the
	 * absolute span whenever limits are sanitised.
	 */
	private int minimumRange = 1000;

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	// the width and height of the buttons when the slider is drawn
	// horizontally
	private static final int buttonWidth = 4;
	private static final int buttonHeight = 16;

	TrackEdge minButton, maxButton;
	JComponent slider;
	JComponent track;
	int orientation;
	double maxValue;
	double minValue;
	double currentMaxValue;
	double currentMinValue;
	boolean dragging = false;
	Color sliderColor = new Color(120, 255, 255, 95);
	Color sliderEdgeColor = new Color(65, 120, 150);
	Color trackColor = new Color(220, 210, 210);

	/* Listener list. */
	List listeners;

	/* Timing controls. */
	long lastNotifyTime = 0;
	long notifyInterval = 0;

	private final ClientServices clientServices;

	/**
	 * Creates a horizontal range slider with minimum 0 and maximum 100
	 * 
	 * @param clientServices
	 */
	public LowArchiveRangeSlider(ClientServices clientServices) {
		this(HORIZONTAL, 0, 100, clientServices);
	}

	/**
	 * Creates a range slider with the given orientation and limits
	 * 
	 * @param min
	 *            initial minimum
	 * @param max
	 *            initial maximum
	 * @param orientation
	 *            one of the following:
	 *            <dl>
	 *            <dt>HORIZONTAL
	 *            <dd>The slider will have a fixed height, oriented horizontally in the container
	 *            <dt>VERTICAL
	 *            <dd>The slider will have a fixed width, oriented vertically in the container
	 *            </dl>
	 * @param clientServices
	 */
	public LowArchiveRangeSlider(int orientation, double min, double max, ClientServices clientServices) {
        this.clientServices = clientServices ;
		this.orientation = orientation;
		currentMinValue = min;
		minValue = min;
		currentMaxValue = max;
		maxValue = max;
		// The gap is the larger of 1000 and one 144th of the absolute span; for a span of
		// 1,440,000 it becomes 10,000.
		if ((max-min)/144 > minimumRange) {
			minimumRange = Double.valueOf((max-min)/144).intValue();
						
		}

		listeners = new LinkedList();

		EventsHandler eh = new EventsHandler();
		setLayout(eh);

		// Add some buttons and a slider to this
		minButton = new TrackEdge(orientation);
		maxButton = new TrackEdge(orientation);
		slider = new Slider();
		track = new Track();

		add(minButton);
		add(maxButton);
		add(slider);
		add(track);

		minButton.addMouseMotionListener(eh);
		minButton.addMouseListener(eh);
		maxButton.addMouseMotionListener(eh);
		maxButton.addMouseListener(eh);
		slider.addMouseMotionListener(eh);
		slider.addMouseListener(eh);

		setBackground(Color.lightGray);

		layoutMyButtons();
		slider.setToolTipText(TOOLTIP_STRING);
		this.setToolTipText(TOOLTIP_STRING);
	}

	public boolean isDragging() {
		return dragging;
	}

	/**
	 * All listeners will be notified when the slider values change
	 * 
	 * @param listener
	 *            the new listener to add
	 */
	public void addAdjustmentListener(LowRangeSliderAdjustmentListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the given listener
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeAdjustmentListener(LowRangeSliderAdjustmentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Set minimum notification interval.
	 * 
	 * @param interval
	 *            the minimum number of milliseconds between individual listener notifications during a drag operation.
	 */
	public void setTrackNotificationThrottle(long interval) {
		notifyInterval = interval;
	}

	/**
	 * Returns the current minimum value
	 * 
	 * @return the current minimum value
	 */
	public double getSelectedMinimum() {
		return currentMinValue;
	}

	/**
	 * Returns the current maximum value
	 * 
	 * @return the current maximum value
	 */
	public double getSelectedMaximum() {
		return currentMaxValue;
	}

	/**
	 * Returns the absolute minimum value
	 * 
	 * @return the absolute minimum value
	 */
	public double getAbsoluteMinimum() {
		return minValue;
	}

	/**
	 * Returns the absolute maximum value
	 * 
	 * @return the absolute maximum value
	 */
	public double getAbsoluteMaximum() {
		return maxValue;
	}

	/**
	 * Sets the start position for the slider
	 * 
	 * @param min
	 *            the new position in the range minValue..getSelectedMaximum(), inclusive
	 */
	public void setSelectedMinimum(double min) {
		currentMinValue = min;
		// Pushes the maximum up to keep the minimum gap. sanitiseLimits may then pin it back to
		// maxValue, so near the top the gap can be smaller.
		if (currentMaxValue < currentMinValue + minimumRange)
			currentMaxValue = currentMinValue + minimumRange;
		sanitiseLimits();
		layoutAndNotify();
	}

	/**
	 * Sets the stop position for the slider
	 * 
	 * @param max
	 *            the new position in the range getSelectedMinimum()..maxValue, inclusive
	 */
	public void setSelectedMaximum(double max) {
		currentMaxValue = max;
		// Mirror of setSelectedMinimum: pulls the minimum down to keep the gap, subject to the
		// same pinning.
		if (currentMinValue > currentMaxValue - minimumRange)
			currentMinValue = currentMaxValue - minimumRange;
		sanitiseLimits();
		layoutAndNotify();
	}

	/**
	 * Sets the start and stop positions for the slider
	 * 
	 * @param min
	 *            the new position in the range minValue..getSelectedMaximum(), inclusive
	 * @param max
	 *            the new position in the range getSelectedMinimum()..maxValue, inclusive
	 */
	public void setSelectedRange(double min, double max) {
		currentMinValue = min;
		currentMaxValue = max;
		if (currentMaxValue < currentMinValue + minimumRange) {
			currentMinValue = (currentMaxValue + currentMinValue - minimumRange) / 2;
			currentMaxValue = currentMinValue + minimumRange;
		}
		sanitiseLimits();
		layoutAndNotify();
	}

	/**
	 * Sets the absolute minimum value for the slider
	 * 
	 * @param min
	 *            the new minimum
	 */
	public void setAbsoluteMinimum(double min) {
		minValue = min;
		if (maxValue < minValue)
			maxValue = minValue;
		sanitiseLimits();
		layoutAndNotify();
	}

	/**
	 * Sets the absolute maximum value for the slider
	 * 
	 * @param max
	 *            the new maximum
	 */
	public void setAbsoluteMaximum(double max) {
		maxValue = max;
		if (minValue > maxValue)
			minValue = maxValue;
		sanitiseLimits();
		layoutAndNotify();
	}

	/**
	 * Sets the absolute minimum and maximum value for the slider Note: minimum must not be greater than maximum
	 * 
	 * @param min
	 *            the new minimum
	 * @param max
	 *            the new maximum
	 */
	public void setAbsoluteRange(double min, double max) {
		minValue = min;
		maxValue = max;
		if (maxValue < minValue)
			maxValue = minValue = (maxValue + minValue) / 2;
		sanitiseLimits();
		layoutAndNotify();
	}

	/**
	 * Sets all slider values at once. This method adjusts the upper and lower bounds of the control. It also adjusts
	 * the currently selected maximum and minimum values.
	 * <p>
	 * Note: all values must be in the bounds absMin..absMax. absMin cannot be greater than absMax. selectedMin and
	 * selectedMax must not be inverted.
	 * 
	 * @param absMin
	 *            new absolute minimum
	 * @param absMax
	 *            new absolute maximum
	 * @param selectedMin
	 *            new selected minimum
	 * @param selectedMax
	 *            new selected maximum
	 */
	public void setValues(double absMin, double absMax, double selectedMin, double selectedMax) {
		minValue = absMin;
		maxValue = absMax;
		currentMinValue = selectedMin;
		currentMaxValue = selectedMax;
		if (maxValue < minValue)
			maxValue = minValue = (maxValue + minValue) / 2;
		sanitiseLimits();
		layoutAndNotify();
	}

	/**
	 * Return the color used to render the slider
	 * 
	 * @return the color used to render the slider
	 */
	public Color getSliderColor() {
		return sliderColor;
	}

	/**
	 * Sets the color used to render the slider Note: transparent colours should be used over complex graphical content
	 * 
	 * @param color
	 *            color to be used to render the slider
	 */
	public void setSliderColor(Color color) {
		sliderColor = color;
	}

	private static float pinToUnity(double x) {
		if (x > 1.0)
			return 1.0f;
		if (x < 0.0)
			return 0.0f;
		return (float) x;
	}

	private class Slider extends JComponent {
		@Override
		public void paint(Graphics g) {
			g.setColor(sliderColor);
			switch (orientation) {
				case HORIZONTAL:
					g.fillRect(0, 1, getWidth(), getHeight() - 1);
					break;
				case VERTICAL:
					g.fillRect(1, 0, getWidth() - 1, getHeight());
					break;
			}
		}
	}

	private class Track extends JComponent {
		long one_day = 24 * 60 * 60 * 1000l;

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			SimpleDateFormat df = new SimpleDateFormat("MM/dd");
			// Starts one day after minValue and truncates to midnight in the time service's
			// calendar, giving the first day boundary after minValue.
			Date date = new Date((Double.valueOf(minValue).longValue() + one_day));
			Calendar calendar = TimeServiceUtil.getCalendar(date.getTime());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// Pixel position of that first boundary, measured from the left or top of the track.
			int offSet = valueToPixel(calendar.getTimeInMillis() - minValue);
			int dayInPixel = valueToPixel(one_day);

			double duration = maxValue - minValue;

			// Whole days in the span plus one, so a partial trailing day still gets a band and
			// label.
			int numDays = Double.valueOf(duration / one_day).intValue()+1;

			for (int i = 0; i < numDays; i++) {
				int sWidth = g.getFontMetrics().stringWidth(df.format(getPrevDay(date)));
				int sWidth2 = g.getFontMetrics().stringWidth(df.format(date));
				switch (orientation) {
					case HORIZONTAL:
						// Every other day is shaded. The colour is then left white for the
						// boundary line and the label.
						if (i % 2 == 0) {
							g.setColor(trackColor);
							g.fillRect(offSet + dayInPixel * i, 0, dayInPixel, getHeight());
							g.setColor(Color.WHITE);
						}
						g.drawLine(offSet + dayInPixel * i, 0, offSet + dayInPixel * i, getHeight());
						g.drawString(df.format(date), offSet + dayInPixel * i + dayInPixel / 2 - sWidth2 / 2, getHeight() - 2);
						// The label for the day before the first boundary is drawn only if the
						// space left of that boundary exceeds the label width plus 10 pixels.
						if (i == 0) {
							int width = offSet + dayInPixel * i;
							if (width > sWidth + 10) {
								g.drawString(df.format(getPrevDay(date)), 5, getHeight() - 2);
							}
						}
						break;
					case VERTICAL:
						if (i % 2 == 0) {
							g.setColor(trackColor);
							g.fillRect(0, offSet + dayInPixel * i, getHeight(), dayInPixel);
							g.setColor(Color.WHITE);
						}
						g.drawLine(0, offSet + dayInPixel * i, getHeight(), offSet + dayInPixel * i);
						Graphics2D g2d = (Graphics2D) g.create();
						AffineTransform at = new AffineTransform();
						at.setToRotation(-Math.PI / 2, 0, 0);
						g2d.transform(at);
						g2d.drawString(df.format(date), -(offSet + dayInPixel * i + dayInPixel / 2 + sWidth2 / 2), getWidth() - 2);
						if (i == 0) {
							g2d.drawString(df.format(getPrevDay(date)), -(5 + sWidth), getWidth() - 2);
						}
						g2d.dispose();
						break;
				}
				date = getNextDay(date);
			}

		}

		private Date getNextDay(Date date2) {
			return new Date(date2.getTime() + one_day);
		}

		private Date getPrevDay(Date date2) {
			return new Date(date2.getTime() - one_day);
		}

	}

	/**
	 * Draggable edge of the selected range, shown with a resize cursor.
	 */
	private class TrackEdge extends JComponent {

		private int orietation;

		TrackEdge(int orientation) {
			this.orietation = orientation;
			switch (orientation) {
				case HORIZONTAL:
					setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
					break;
				case VERTICAL:
					setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
					break;
			}
		}

		@Override
		public void paint(Graphics g) {
			g.setColor(sliderEdgeColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * While dragging, a notification arriving within notifyInterval of the previous one is
	 * dropped. mouseReleased clears dragging first, so the final values are always delivered.
	 */
	private void notifyListeners() {
		if (dragging) {
			long timeNow = clientServices.getTimeService().getCurrentTimeMillis();
			if (timeNow - lastNotifyTime < notifyInterval)
				return;
			lastNotifyTime = timeNow;
		}
		Iterator itr = listeners.iterator();
		while (itr.hasNext())
			((LowRangeSliderAdjustmentListener) itr.next()).adjustmentValueChanged(this);
	}

	/**
	 * Check a single limit fits within the absolute bounds
	 */
	private double pinLimits(double limit) {
		if (limit > maxValue)
			limit = maxValue;
		if (limit < minValue)
			limit = minValue;
		return limit;
	}

	/**
	 * Checks all limit values fit logically together
	 */
	private void sanitiseLimits() {
		// Selected values are pinned into the absolute bounds. The minimum range is reset to 1000
		// before being recomputed, so it can shrink when the span shrinks.
		currentMaxValue = pinLimits(currentMaxValue);
		currentMinValue = pinLimits(currentMinValue);
		minimumRange = 1000;
		if ((maxValue-minValue)/144 > minimumRange) {
			minimumRange = Double.valueOf((maxValue-minValue)/144).intValue();
						
		}
	}

	/**
	 * Lays out the buttons and slider, and then notifies listeners of the new settings.
	 */
	private void layoutAndNotify() {
		layoutMyButtons();
		notifyListeners();
	}

	/**
	 * Handles events for dragging the buttons and the slider. Mouse drags can be used to slide the buttons.
	 */
	private class EventsHandler implements LayoutManager, MouseMotionListener, MouseListener {
		private int lastX;
		private int lastY;

		public void mousePressed(final MouseEvent e) {
			Component c = (Component) e.getSource();

			// The press point is stored in panel coordinates by adding the source component's
			// position, because that component moves while it is dragged.
			lastX = e.getX() + c.getX();
			lastY = e.getY() + c.getY();
			dragging = true;
			// Restarting the throttle clock here means the first drag notification waits a full
			// notifyInterval.
			lastNotifyTime = clientServices.getTimeService().getCurrentTimeMillis();
		}

		public void mouseReleased(MouseEvent e) {
			dragging = false;
			notifyListeners();
		}

		public void mouseDragged(final MouseEvent e) {
			// With a zero absolute span no pixel maps to a value, so drags are ignored.
			if (maxValue != minValue) {
				Component c = (Component) e.getSource();

				int newX = e.getX() + c.getX();
				int newY = e.getY() + c.getY();

				// The update methods return the pixels they could not apply because of a clamp.
				// Subtracting those from the new position keeps them pending, so the handle only
				// moves back once the mouse returns past the clamp point.
				int offset = (orientation == HORIZONTAL ? newX - lastX : newY - lastY);

				if (c == minButton)
					offset = updateMinimum(offset);
				else if (c == maxButton)
					offset = updateMaximum(offset);
				else if (c == slider)
					offset = updateMinimumAndMaximum(offset);

				if (orientation == HORIZONTAL)
					lastX = newX - offset;
				else
					lastY = newY - offset;

				layoutAndNotify();
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseClicked(final MouseEvent e) {
			// A left double-click resets the clicked edge, or both edges for the slider, to the
			// absolute limits.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				Component c = (Component) e.getSource();

				if (c == minButton)
					resetMinimum();
				else if (c == maxButton)
					resetMaximum();
				else if (c == slider)
					resetMinimumAndMaximum();

				layoutAndNotify();
			}
		}

		public void mouseMoved(MouseEvent e) {
		}

		public void addLayoutComponent(String name, Component comp) {
		}

		public void layoutContainer(Container parent) {
			layoutMyButtons();
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public Dimension preferredLayoutSize(Container parent) {
			// Preferred size is 32 by 16 pixels horizontally, transposed for vertical.
			if (orientation == HORIZONTAL)
				return new Dimension(buttonWidth * 8, buttonHeight);
			else
				return new Dimension(buttonHeight, buttonWidth * 8);
		}

		public void removeLayoutComponent(Component comp) {
		}
	}

	/**
	 * Returns the maximum size of this component.
	 * 
	 * @see javax.swing.JComponent#getMinimumSize()
	 * 
	 * @see javax.swing.JComponent#getPreferredSize()
	 * 
	 * @see #getMaximumSize
	 * 
	 * @see LayoutManager
	 */
	@Override
	public Dimension getMaximumSize() {
		// The slider may stretch along its orientation only and stays at button height across it.
		if (orientation == HORIZONTAL)
			return new Dimension(Short.MAX_VALUE, buttonHeight);
		else
			return new Dimension(buttonHeight, Short.MAX_VALUE);
	}

	private int getTrackSize() {
		// One button width is reserved so the maximum edge fits at the far end.
		return (orientation == HORIZONTAL ? getWidth() : getHeight()) - buttonWidth;
	}

	private double pixelToValue(int pixel) {
		// Returns zero before the component has been given a size.
		if (getTrackSize() == 0)
			return 0;
		else
			return pixel * (maxValue - minValue) / getTrackSize();
	}

	private int valueToPixel(double value) {
		if (maxValue == minValue)
			return 0;
		else
			return (int) (0.5 + (value * getTrackSize()) / (maxValue - minValue));
	}

	private int updateMinimum(int offset) {

		double newMinValue = currentMinValue + pixelToValue(offset);

		if (newMinValue < minValue) {
			currentMinValue = minValue;
			// Clamped at the absolute minimum; the overshoot is returned as leftover pixels (zero
			// or negative).
			offset = valueToPixel(newMinValue - currentMinValue);
		} else if (newMinValue > (currentMaxValue - minimumRange)) {
			currentMinValue = (currentMaxValue - minimumRange);
			// Clamped at the minimum gap below the current maximum; the positive overshoot is
			// returned.
			offset = valueToPixel(newMinValue - currentMinValue);
		} else {
			currentMinValue = newMinValue;
			offset = 0;
		}

		return offset;
	}

	private int updateMaximum(int offset) {
		double newMaxValue = currentMaxValue + pixelToValue(offset);

		if (newMaxValue > maxValue) {
			currentMaxValue = maxValue;
			// Clamped at the absolute maximum; the overshoot is returned as leftover pixels.
			offset = valueToPixel(newMaxValue - currentMaxValue);
		} else if (newMaxValue < (currentMinValue + minimumRange)) {
			currentMaxValue = (currentMinValue + minimumRange);
			// Clamped at the minimum gap above the current minimum; the leftover is zero or
			// negative.
			offset = valueToPixel(newMaxValue - currentMaxValue);
		} else {
			currentMaxValue = newMaxValue;
			offset = 0;
		}

		return offset;
	}

	/**
	 * Both values move by the same amount. At a bound, the selection is shifted to butt against it
	 * so its width is kept.
	 */
	private int updateMinimumAndMaximum(int offset) {
		double newMaxValue = currentMaxValue + pixelToValue(offset);
		double newMinValue = currentMinValue + pixelToValue(offset);
		
	if (newMaxValue > maxValue) {
			currentMinValue += maxValue - currentMaxValue;
			currentMaxValue = maxValue;
			offset = valueToPixel(newMaxValue - currentMaxValue);
		} else if (newMinValue < minValue) {
			currentMaxValue -= currentMinValue - minValue;
			currentMinValue = minValue;
			offset = valueToPixel(newMinValue - currentMinValue);
		} else {
			currentMaxValue = newMaxValue;
			currentMinValue = newMinValue;
			offset = 0;
		}

		return offset;
	}

	/**
	 * Resets the minimum value to the absolute minimum
	 */
	private void resetMinimum() {
		currentMinValue = minValue;
	}

	/**
	 * Resets the maximum value to the absolute absolute maximum
	 */
	private void resetMaximum() {
		currentMaxValue = maxValue;
	}

	/**
	 * Resets both minimum and maximum values to their absolute limits
	 */
	public void resetMinimumAndMaximum() {
		resetMinimum();
		resetMaximum();
		layoutAndNotify();
	}

	/**
	 * Places the buttons in the correct location
	 */
	private void layoutMyButtons() {
		int width = getWidth();
		int height = getHeight();
		int minOffset = valueToPixel(currentMinValue - minValue);
		// The maximum edge is positioned from the far end of the track, so this offset counts back
		// from maxValue.
		int maxOffset = valueToPixel(maxValue - currentMaxValue);

		switch (orientation) {
			case HORIZONTAL:
				track.setBounds(0, 0, width, buttonHeight);
				minButton.setBounds(minOffset, 0, buttonWidth, buttonHeight);
				// The slider starts half a button in from the minimum edge and ends at the start
				// of the maximum edge.
				slider.setBounds(minOffset + buttonWidth / 2, 0, width - maxOffset - buttonWidth - minOffset, buttonHeight);
				maxButton.setBounds(width - maxOffset - buttonWidth, 0, buttonWidth, buttonHeight);
				break;
			case VERTICAL:
				track.setBounds(0, 0, buttonHeight, height);
				minButton.setBounds(0, minOffset, buttonHeight, buttonWidth);
				slider.setBounds(0, minOffset + buttonWidth / 2, buttonHeight, height - maxOffset - buttonWidth - minOffset);
				maxButton.setBounds(0, height - maxOffset - buttonWidth, buttonHeight, buttonWidth);
				break;
		}

		{
			long min = new Double(currentMinValue).longValue();
			// Edge tooltips show each selected value as a date.
			minButton.setToolTipText(new Date(min).toString());

			long max = new Double(currentMaxValue).longValue();
			maxButton.setToolTipText(new Date(max).toString());

			// The track is repainted here because its day offsets depend on the current size and
			// the absolute range.
			track.repaint();

		}
	}

}
