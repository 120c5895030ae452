/*
 * Chart panel that remembers each user zoom so the sequence can be replayed later with zoomLast;
 * resetting to auto bounds forgets that history.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;

import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.Queue;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class CustomChartPanel extends ChartPanel {
	private Queue<Rectangle2D> zoomList;
	private boolean lock;

	public CustomChartPanel(JFreeChart chart) {
		super(chart);
		this.lock = false;
		this.zoomList = new LinkedList<>();
		JFreeChartUtils.manageScaling(this);
	}

	@Override
	public void zoom(Rectangle2D rectangle) {
		super.zoom(rectangle);
		// Replayed zooms are not queued again, so the history does not double.
		if (!this.lock) {
			this.zoomList.offer(rectangle);
		}
	}

	@Override
	public void restoreAutoBounds() {
		super.restoreAutoBounds();
		this.zoomList = new LinkedList<>();

		if (this.getChart().getXYPlot().getDomainAxis() != null)
			this.getChart().getXYPlot().getDomainAxis().setRange(this.getChart().getXYPlot().getDomainAxis().getRange());
	}

	public void zoomLast() {
		// Replays the queued rectangles oldest first.
		this.lock = true;
		for (Rectangle2D rectangle2d : this.zoomList) {
			zoom(rectangle2d);
		}
		this.lock = false;
	}
}
