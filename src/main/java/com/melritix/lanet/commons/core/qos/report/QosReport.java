/*
 * Holds one QoS custom report: its report type, its parameter object and a group name, on top of
 * the base report's name and dates. The main constructor copies the given params, using the
 * comparison params copy constructor when the type is a comparison, and takes the report range
 * from that copy. export writes the type, device, interface, direction and type-specific fields
 * into a PropNode. copy builds a new report and gives it its own copied params. equals and
 * hashCode combine the group name, params and type with the base class's state.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.CustomReportImpl;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Date;

/**
 * @purpose This class is responsible for holding parameters related to Qos.
 */
public class QosReport extends CustomReportImpl {
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed at construction. It decides which params class the constructor builds and which keys
	 * export writes.
	 */
	private final QosReportType reportType;
	private QosReportParams qosReportParams;
	private QosReportGroupNames groupName;

	/*****************************************************
	 * Constructors
	 ****************************************************/

	public QosReport(QosReportType reportType, String name, Date startDate, Date endDate, QosReportParams qosReportParams) {
		super(TechnologyType.QOS, name, startDate, endDate);

		// Both arguments pass through ValidationUtils.checkNull before reportType.isComparison or
		// the params copy constructor is reached.
		ValidationUtils.checkNull(reportType);
		ValidationUtils.checkNull(qosReportParams);

		this.reportType = reportType;

		// For a comparison type, the supplied params must be a ComparisonReportParams, or the cast
		// throws a ClassCastException. The report range is read from the newly built params, not
		// from the argument.
		if (reportType.isComparison()) {
			this.qosReportParams = new ComparisonReportParams((ComparisonReportParams) qosReportParams);
			setReportRange(this.qosReportParams.getReportRange());
		} else {
			this.qosReportParams = new QosReportParams(qosReportParams);
			setReportRange(this.qosReportParams.getReportRange());
		}

	}

	/**
	 * Assigns the source's params object directly, so both reports share it, and leaves groupName
	 * null. copy() replaces the shared params afterwards.
	 */
	public QosReport(QosReport report) {
		super(report);
		this.reportType = report.getReportType();
		this.qosReportParams = report.qosReportParams;
	}

	/*****************************************************
	 * Public Methods
	 ****************************************************/

	public QosReportType getReportType() {
		return reportType;
	}

	@Override
	public String toString() {
		// Adds DeviceSerial to the text only when params are present. In both branches the closing
		// bracket is written exactly once.
		String info = this.getClass().getName() + "\n" + "QosReport[" + "QosReportType=" + reportType;

		info += ",Name=" + getName() + ",StartDate=" + getStartDate() + ",EndDate=";
		info += getEndDate();
		if (getQosReportParams() != null) {
			info += ",DeviceSerial=" + getQosReportParams().getDeviceSerial() + "]";
		} else {
			info += "]";
		}

		return info;
	}

	/*****************************************************
	 * Export :: PropNode
	 ****************************************************/
	@Override
	public PropNode export(PropNode node) {

		// The base class writes its fields first, then this method adds the type name and the QoS
		// fields.
		PropNode reportNode = super.export(node);

		reportNode.putString("reportType", reportType.name());

		if (this.qosReportParams != null) {

			DeviceSerial serial = qosReportParams.getDeviceSerial();
			if (serial != null) {
				reportNode.putString("deviceSerial", serial.getSerialString());
			} else {
				// A missing serial is exported as an empty string rather than left out.
				reportNode.putString("deviceSerial", "");
			}

			reportNode.putString("deviceInterface", this.qosReportParams.getDeviceInterface());


			// A null direction is exported as the input direction, except for the two
			// burstable-rate types, which get no direction key at all.
			InterfaceDirection dir = this.qosReportParams.getDirection();
			if (dir != null) {
				reportNode.putString("direction", this.qosReportParams.getDirection().getDisplayName());

			} else if (this.reportType != QosReportType.BURSTABLE_RATE
					   && this.reportType != QosReportType.BURSTABLE_RATE_COMPARISON) {
				reportNode.putString("direction", InterfaceDirection.INPUT.getDisplayName());
			}

			// Some cases fall through on purpose. TOP_N_CLASS writes policy and then the
			// TOP_N_CLASS_DROP fields. CLASS_COMPARISON writes policy and then the shared
			// comparison fields. SITE writes siteName and isWan and then the flexSearchString and
			// chartType fields.
			switch (reportType) {
			case NBAR:
			case CLASS:
			case CLASS_DROP:
			case DEVICE_INTERFACE_BW:
			case INTERFACE:
				reportNode.putString("chartType", this.qosReportParams.getChartType());
				break;
			case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
				reportNode.putString("chartType", this.qosReportParams.getChartType());
				reportNode.putBoolean("isBandwidth", this.qosReportParams.isViewBandwidth());
				ManualBinDuration binDuration = qosReportParams.getBinDuration();
				if (binDuration != null) {
					reportNode.putString("binDuration", binDuration.getDisplayName());
				}
				break;
			case TOP_N_CLASS:
				reportNode.putString("policy", this.qosReportParams.getClassQueryType().getDisplayName());
			case TOP_N_CLASS_DROP:
				reportNode.putBoolean("isDefault", this.qosReportParams.isExcludeDefaultClass());
				reportNode.putString("flexSearchString", this.qosReportParams.getFlexSearchString());
				break;
			case CLASS_COMPARISON:
				reportNode.putString("policy", this.qosReportParams.getClassQueryType().getDisplayName());
			case NBAR_COMPARISON:
			case BURSTABLE_RATE_COMPARISON:
			case DEVICE_INTERFACE_BW_COMPARISON:
				reportNode.putLong("endDate", this.qosReportParams.getEndDate().getTime());
				reportNode.putLong("startDate", this.qosReportParams.getStartDate().getTime());
				// This cast and the comparison getters below need a ComparisonReportParams with a
				// non-null comparison serial, range, dates, type and query type. Otherwise the
				// export throws.
				ComparisonReportParams compParams = (ComparisonReportParams) this.qosReportParams;
				reportNode.putString("comparisonDeviceName", compParams.getComparisonDeviceName());
				reportNode.putString("comparisonDeviceSerial", compParams.getComparisonDeviceSerial().getSerialString());
				reportNode.putString("comparisonInterface", compParams.getComparisonDeviceInterface());



				InterfaceDirection compDir = compParams.getComparisonDirection();
				if (compDir != null) {
					reportNode.putString("comparisonDirection", compParams.getComparisonDirection().getDisplayName());
				} else if (this.reportType != QosReportType.BURSTABLE_RATE
						   && this.reportType != QosReportType.BURSTABLE_RATE_COMPARISON) {
					reportNode.putString("comparisonDirection", InterfaceDirection.INPUT.getDisplayName());

				}
				reportNode.putString("comparisonRange", compParams.getComparisonReportRange().name());
				reportNode.putLong("comparisonStart", compParams.getComparisonStartDate().getTime());
				reportNode.putLong("comparisonEnd", compParams.getComparisonEndDate().getTime());
				reportNode.putString("comparisonType", compParams.getComparisonType().getDisplayString());
				reportNode.putString("comparisonQueryType", compParams.getComparisonClassQueryType().getDisplayName());
				reportNode.putString("chartType", this.qosReportParams.getChartType());
				break;
			case DEVICE_CPU_MEMORY_USAGE:
				reportNode.putString("chartType", this.qosReportParams.getChartType());
				break;
			case SITE:
				reportNode.putString("siteName", this.qosReportParams.getDestination());
				// For sites, isWan is taken from the same flag that top-N reports export as
				// isDefault.
				reportNode.putBoolean("isWan", this.qosReportParams.isExcludeDefaultClass());
			case TOP_N_CPU_USAGE:
			case TOP_N_INTERFACE:
			case TOP_N_INTERFACE_DROP:
			case TOP_N_MEMORY_USAGE:
				reportNode.putString("flexSearchString", this.qosReportParams.getFlexSearchString());
				reportNode.putString("chartType", this.qosReportParams.getChartType());
				break;
			case WAN_SITE:
			case SITE_ALERT:
			case SITE_ALERT_DETAIL:
				reportNode.putString("chartType", this.qosReportParams.getChartType());
				break;
			case BURSTABLE_RATE:
				reportNode.putString("flexSearchString", this.qosReportParams.getFlexSearchString());
				reportNode.putString("chartType", this.qosReportParams.getChartType());
				reportNode.putString("directionExpanded", this.qosReportParams.getDirectionExpaneded());
				break;
			// Types not listed above export only the chart type.
			default:
				reportNode.putString("chartType", this.qosReportParams.getChartType());
			}

		}

		return reportNode;
	}

	/*****************************************************
	 * Copyable
	 ****************************************************/
	@Override
	public CustomReport copy() {
		// The copy constructor shares the params object, so they are replaced with a copy here,
		// and changes to one report's params then leave the other report untouched.
		QosReport report = new QosReport(this);
		QosReportParams tempQosParams = report.getQosReportParams();

		if (tempQosParams instanceof ComparisonReportParams) {
			report.setQosReportParams(((ComparisonReportParams) tempQosParams).copy());
		} else {
			report.setQosReportParams(tempQosParams.copy());
		}
		return report;
	}

	/*****************************************************
	 * Getters and Setters
	 ****************************************************/

	public void setQosReportParams(QosReportParams qosReportParams) {
		this.qosReportParams = qosReportParams;
	}

	public QosReportParams getQosReportParams() {
		return this.qosReportParams;
	}

	public void setGroupName(QosReportGroupNames groupName) {
		this.groupName = groupName;
	}

	public QosReportGroupNames getGroupName() {
		return groupName;
	}

	/**
	 * Combines the base hash with the group name, params and type, using 31 as the multiplier.
	 * Null fields count as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
		result = prime * result + ((qosReportParams == null) ? 0 : qosReportParams.hashCode());
		result = prime * result + ((reportType == null) ? 0 : reportType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The exact-class check means an instance of a subclass is never equal to a plain
		// QosReport.
		if (getClass() != obj.getClass()) {
			return false;
		}
		QosReport other = (QosReport) obj;
		// Group names are enum constants, so an identity comparison is enough here and also
		// handles null.
		if (groupName != other.groupName) {
			return false;
		}
		if (qosReportParams == null) {
			if (other.qosReportParams != null) {
				return false;
			}
		} else if (!qosReportParams.equals(other.qosReportParams)) {
			return false;
		}
		if (reportType != other.reportType) {
			return false;
		}
		return true;
	}

	@Override
	public DeviceSerial getDeviceSerial() {
		// Delegates to the params, so it throws if they were set to null through
		// setQosReportParams.
		return qosReportParams.getDeviceSerial();
	}

}
