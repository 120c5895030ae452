/*
 * A serializable value object that names a dashboard component and holds its table configuration,
 * its chart configuration, or both. The two short constructors delegate to the three-argument one
 * and leave the other configuration null. equals and hashCode cover all three fields null-safely,
 * so two instances built from equal parts compare equal and hash alike.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.io.Serializable;

public class FlexComponentConfiguration implements Serializable {
	
	private DashboardTableConfiguration tableConfig;

	private DashboardChartConfiguration chartConfig;

	private String componentName;

	public FlexComponentConfiguration(String componentName, DashboardTableConfiguration tableConfig) {
		// The chart configuration stays null, which equals and hashCode treat as a regular value
		// rather than an error.
		this(componentName, tableConfig, null);
	}

	public FlexComponentConfiguration(String componentName, DashboardChartConfiguration chartConfig) {
		this(componentName, null, chartConfig);
	}

	public FlexComponentConfiguration(String componentName, DashboardTableConfiguration tableConfig,
			DashboardChartConfiguration chartConfig) {
		super();
		this.componentName = componentName;
		this.tableConfig = tableConfig;
		this.chartConfig = chartConfig;
	}

	public String getComponentName() {
		return componentName;
	}

	public DashboardTableConfiguration getTableConfiguration() {
		return tableConfig;
	}

	public DashboardChartConfiguration getChartConfiguration() {
		return chartConfig;
	}

	@Override
	public int hashCode() {
		// Mixes the chart, name and table fields with multiplier 31, in a fixed order. A null
		// field contributes 0, which keeps this consistent with equals treating two nulls as
		// equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chartConfig == null) ? 0 : chartConfig.hashCode());
		result = prime * result + ((componentName == null) ? 0 : componentName.hashCode());
		result = prime * result + ((tableConfig == null) ? 0 : tableConfig.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets a subclass instance compare equal to a base instance when all three
		// fields match.
		if (!(obj instanceof FlexComponentConfiguration))
			return false;
		FlexComponentConfiguration other = (FlexComponentConfiguration) obj;
		if (chartConfig == null) {
			if (other.chartConfig != null)
				return false;
		} else if (!chartConfig.equals(other.chartConfig))
			return false;
		if (componentName == null) {
			if (other.componentName != null)
				return false;
		} else if (!componentName.equals(other.componentName))
			return false;
		if (tableConfig == null) {
			if (other.tableConfig != null)
				return false;
		} else if (!tableConfig.equals(other.tableConfig))
			return false;
		return true;
	}
	
}
