package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;

/**
 * Describes one dashboard chart: its style details, an optional report type, and the settings used
 * when a drill down opens the flow analysis panel.
 */
public class DashboardChartConfiguration {

	private final DashboardChartStyleDetails<?> details;

	private final DashboardChartStyle chartStyle;

	private final ReportTypeDto reportTypeDto;

	// The selected report type that the flow analysis panel will use when opened after a drill down
	private ReportTypeDto drilldownReportType;

	/**
	 * Flow technology type used when doing a drilldown report
	 */
	private FlowTechnologyType drilldownFlowTechnologyType;

	/**
	 * Sort By selection to be used when the flow analysis panel is created after a drill down
	 */
	private TotalDataSortBy drilldownSortBy;

	/**
	 * Data direction selection to be used when the flow analysis panel is created after a drill down
	 */
	private DataDirection drilldownDataDirection;

	/**
	 * Hard coded/manual flex search to be used when doing a drilldown report.
	 */
	private String hardCodedFlexSearch;

	/**
	 * getReportTypeDto returns null for a configuration built this way. details must not be null,
	 * because its style is read here.
	 */
	public DashboardChartConfiguration(DashboardChartStyleDetails<?> details) {
		super();
		reportTypeDto = null;
		this.details = details;
		// The style is read once here; equals and hashCode use it together with details.
		this.chartStyle = details.getStyle();
	}

	public DashboardChartConfiguration(ReportTypeDto reportTypeDto, DashboardChartStyleDetails<?> details) {
		super();
		this.reportTypeDto = reportTypeDto;
		this.details = details;
		this.chartStyle = details.getStyle();
	}

	public ReportTypeDto getReportTypeDto() {
		return reportTypeDto;
	}

	public void setDrilldownReportType(ReportTypeDto reportTypeDto) {
		drilldownReportType = reportTypeDto;
	}

	public ReportTypeDto getDrilldownReportType() {
		return drilldownReportType;
	}

	public DashboardChartStyleDetails<?> getDetails() {
		return details;
	}

	public FlowTechnologyType getDrilldownFlowTechnologyType() {
		return drilldownFlowTechnologyType;
	}

	public void setDrilldownFlowTechnologyType(FlowTechnologyType drilldownFlowTechnologyType) {
		this.drilldownFlowTechnologyType = drilldownFlowTechnologyType;
	}

	public void setDrilldownSortBy(TotalDataSortBy drilldownSortBy) {
		this.drilldownSortBy = drilldownSortBy;
	}

	public TotalDataSortBy getDrilldownSortBy() {
		return drilldownSortBy;
	}

	public DataDirection getDrilldownDataDirection() {
		return drilldownDataDirection;
	}

	public void setDrilldownDataDirection(DataDirection drilldownDataDirection) {
		this.drilldownDataDirection = drilldownDataDirection;
	}

	public void setHardCodedFlexSearch(String hardCodedFlexSearch) {
		this.hardCodedFlexSearch = hardCodedFlexSearch;
	}

	public String getHardCodedFlexSearch() {
		return hardCodedFlexSearch;
	}

	/**
	 * Only style and details take part. Configurations that differ only in report type or drill
	 * down settings are equal and share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chartStyle == null) ? 0 : chartStyle.hashCode());
		result = prime * result + ((details == null) ? 0 : details.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DashboardChartConfiguration)) {
			return false;
		}
		DashboardChartConfiguration other = (DashboardChartConfiguration) obj;
		// Styles are enum constants, so comparing by reference is enough.
		if (chartStyle != other.chartStyle) {
			return false;
		}
		if (details == null) {
			if (other.details != null) {
				return false;
			}
		} else if (!details.equals(other.details)) {
			return false;
		}
		return true;
	}

}
