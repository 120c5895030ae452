/*
 * Base for chart style details. It keeps the title and chart style given at construction and
 * returns them unchanged, and leaves the other interface methods to subclasses.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import org.jfree.data.general.Dataset;

abstract public class AbstractDashboardChartStyleDetails<T extends Dataset> implements DashboardChartStyleDetails<T> {
	protected String title = "";
	final protected DashboardChartStyle style;

	public AbstractDashboardChartStyleDetails(String title, DashboardChartStyle style) {
		this.title = title;
		this.style = style;
	}

	@Override
	public DashboardChartStyle getStyle() {
		return style;
	}

	@Override
	public String getTitle() {
		return title;
	}
}
