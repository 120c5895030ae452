/*
 * Holds the second side of a QoS comparison report on top of the base report parameters: another
 * device, interface, direction and time window, plus what to compare and how. The constructors
 * fill in defaults of the last hour ending now, input direction and a device comparison. The
 * constructor taking base parameters instead mirrors the base report with the opposite direction.
 * copy(), the copy constructor and copyFields share one copy path. equals compares every
 * comparison field that copyFields sets, while hashCode uses only a subset of them.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Class to hold parameters passed into a comparison report.
 */
public class ComparisonReportParams extends QosReportParams implements Serializable {

    /* Tags of the comparison report parameters */

    public static final String COMPARISON_DEVICE_NAME_TAG = "comparisonDeviceName";
    public static final String COMPARISON_SERIAL_TAG = "comparisonDeviceSerial";
    public static final String COMPARISON_INTERFACE_TAG = "comparisonInterface";
    public static final String COMPARISON_DIRECTION_TAG = "comparisonDirection";
    public static final String COMPARISON_RANGE_TAG = "comparisonRange";
    public static final String COMPARISON_START_DATE_TAG = "comparisonStart";
    public static final String COMPARISON_END_DATE_TAG = "comparisonEnd";
    public static final String COMPARISON_TYPE_TAG = "comparisonType";

    public static final String COMPARISON_QUERY_TYPE_TAG = "comparisonQueryType";

    private static final long serialVersionUID = -3912965877347727647L;

    private String comparisonDeviceName;
    private DeviceSerial comparisonDeviceSerial;
    private String comparisonDeviceInterface;
    private TotalDataSortBy comparisonDataTypeToDisplay;
    private InterfaceDirection comparisonDirection;
    private Date comparisonStartDate;
    private Date comparisonEndDate;
    private ReportRange comparisonReportRange;
    private ReportTypeDto comparisonReportType;
    /**
     * Held as a plain Object and compared with Objects.equals, so whether two parameter sets are
     * equal depends on this value's own equals. It is set only through its setter or copyFields.
     */
    private Object comparisonValue;
    private QosClassQueryType comparisonClassQueryType;
    private ComparisonReportType comparisonType;

    /**
     * Per-instance 24-hour formatter behind the start and end time getters. A date at 2:05:09 PM
     * formats as "14:05:09" in the JVM default time zone.
     */
    private final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");

    public ComparisonReportParams() {
        super();
        // The default window is the last hour ending at construction time. The start is the end
        // minus the range duration in milliseconds, so a duration of 3,600,000 with an end of
        // 10:00:00 gives a start of 09:00:00.
        comparisonReportRange = ReportRange.LAST_HOUR;
        comparisonEndDate = new Date();
        comparisonStartDate = new Date(comparisonEndDate.getTime()
            - comparisonReportRange.getDuration());
        comparisonDirection = InterfaceDirection.INPUT;
        comparisonType = ComparisonReportType.DEVICE_COMPARISON;
        setComparisonClassQueryType(QosClassQueryType.PRE_POLICY);
    }

    public ComparisonReportParams(final DeviceSerial deviceSerial) {
        super(deviceSerial);
        // The comparison device defaults to the report's own device. The other defaults match the
        // no-argument constructor.
        comparisonDeviceSerial = deviceSerial;
        comparisonReportRange = ReportRange.LAST_HOUR;
        comparisonEndDate = new Date();
        comparisonStartDate = new Date(comparisonEndDate.getTime()
            - comparisonReportRange.getDuration());
        comparisonDirection = InterfaceDirection.INPUT;
        comparisonType = ComparisonReportType.DEVICE_COMPARISON;
        setComparisonClassQueryType(QosClassQueryType.PRE_POLICY);
    }

    public ComparisonReportParams(final ComparisonReportParams comparisonReportParams) {
        // copyFields replaces every comparison field with the source's value, so none of the
        // defaults survive.
        this.copyFields(comparisonReportParams);
    }

    public ComparisonReportParams(final QosReportParams qosReportParams) {
        // Builds the comparison side from the base report with the same device, range and end
        // date. The start is recomputed from the range rather than copied. The source must have a
        // non-null end date and range, because both are dereferenced.
        super.copyFields(qosReportParams);
        comparisonDeviceSerial = qosReportParams.getDeviceSerial();
        comparisonReportRange = qosReportParams.getReportRange();
        comparisonEndDate = qosReportParams.getEndDate();
        comparisonStartDate = new Date(comparisonEndDate.getTime()
            - comparisonReportRange.getDuration());

        // INPUT becomes OUTPUT, while OUTPUT or a null direction becomes INPUT.
        if (InterfaceDirection.INPUT.equals(qosReportParams.getDirection())) {
            comparisonDirection = InterfaceDirection.OUTPUT;
        } else {
            comparisonDirection = InterfaceDirection.INPUT;
        }

        comparisonType = ComparisonReportType.DEVICE_COMPARISON;
        setComparisonClassQueryType(QosClassQueryType.PRE_POLICY);
    }

    /**
     * Create a copy of this instance.
     *
     * @return a copy of this instance.
     */
    @Override
    public ComparisonReportParams copy() {
        // The result matches this instance in every comparison field that equals checks.
        return new ComparisonReportParams(this);
    }

    /**
     * Copies the base fields first, then each comparison field by assignment. The Date objects and
     * the comparison value are therefore shared with the source rather than duplicated, so
     * changing a shared Date through one instance shows in the other.
     */
    public void copyFields(final ComparisonReportParams comparisonReportParams) {
        super.copyFields(comparisonReportParams);
        ValidationUtils.checkNull(comparisonReportParams);
        setComparisonDeviceName(comparisonReportParams.getComparisonDeviceName());
        setComparisonDeviceSerial(comparisonReportParams.getComparisonDeviceSerial());
        setComparisonDeviceInterface(comparisonReportParams.getComparisonDeviceInterface());
        setComparisonDataTypeToDisplay(comparisonReportParams.getComparisonDataTypeToDisplay());
        setComparisonDirection(comparisonReportParams.getComparisonDirection());
        comparisonStartDate = comparisonReportParams.comparisonStartDate;
        comparisonEndDate = comparisonReportParams.comparisonEndDate;
        comparisonReportType = comparisonReportParams.comparisonReportType;
        comparisonValue = comparisonReportParams.comparisonValue;
        comparisonReportRange = comparisonReportParams.comparisonReportRange;
        comparisonType = comparisonReportParams.comparisonType;
        setComparisonClassQueryType(comparisonReportParams.getComparisonClassQueryType());
    }

    public String getComparisonStartTime() {
        // Returns only the time of day as HH:mm:ss, dropping the date, or null when no start is
        // set.
        return comparisonStartDate != null ? TIME_FORMATTER.format(comparisonStartDate) : null;
    }

    public String getComparisonEndTime() {
        return comparisonEndDate != null ? TIME_FORMATTER.format(comparisonEndDate) : null;
    }

    public String getComparisonDeviceName() {
        return comparisonDeviceName;
    }

    public void setComparisonDeviceName(final String comparisonDeviceName) {
        this.comparisonDeviceName = comparisonDeviceName;
    }

    public DeviceSerial getComparisonDeviceSerial() {
        return comparisonDeviceSerial;
    }

    public void setComparisonDeviceSerial(final DeviceSerial comparisonDeviceSerial) {
        this.comparisonDeviceSerial = comparisonDeviceSerial;
    }

    public String getComparisonDeviceInterface() {
        return comparisonDeviceInterface;
    }

    public void setComparisonDeviceInterface(final String comparisonDeviceInterface) {
        this.comparisonDeviceInterface = comparisonDeviceInterface;
    }

    public TotalDataSortBy getComparisonDataTypeToDisplay() {
        return comparisonDataTypeToDisplay;
    }

    public void setComparisonDataTypeToDisplay(final TotalDataSortBy comparisonDataTypeToDisplay) {
        this.comparisonDataTypeToDisplay = comparisonDataTypeToDisplay;
    }

    public InterfaceDirection getComparisonDirection() {
        return comparisonDirection;
    }

    public void setComparisonDirection(final InterfaceDirection comparisonDirection) {
        this.comparisonDirection = comparisonDirection;
    }

    public Date getComparisonStartDate() {
        return comparisonStartDate;
    }

    public void setComparisonStartDate(final Date comparisonStartDate) {
        this.comparisonStartDate = comparisonStartDate;
    }

    public Date getComparisonEndDate() {
        return comparisonEndDate;
    }

    public void setComparisonEndDate(final Date comparisonEndDate) {
        this.comparisonEndDate = comparisonEndDate;
    }

    public ReportRange getComparisonReportRange() {
        return comparisonReportRange;
    }

    public void setComparisonReportRange(final ReportRange comparisonReportRange) {
        // Setting the range does not move the start or end dates; only the constructors derive the
        // start from the range.
        this.comparisonReportRange = comparisonReportRange;
    }

    public ReportTypeDto getComparisonReportType() {
        return comparisonReportType;
    }

    public void setComparisonReportType(final ReportTypeDto comparisonReportType) {
        this.comparisonReportType = comparisonReportType;
    }

    public void setComparisonValue(final Object comparisonValue) {
        this.comparisonValue = comparisonValue;
    }

    public ComparisonReportType getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(final ComparisonReportType comparisonType) {
        this.comparisonType = comparisonType;
    }

    public QosClassQueryType getComparisonClassQueryType() {
        return comparisonClassQueryType;
    }

    public void setComparisonClassQueryType(QosClassQueryType comparisonClassQueryType) {
        this.comparisonClassQueryType = comparisonClassQueryType;
    }

    /**
     * Compares the base fields and then every comparison field that copyFields copies.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        ComparisonReportParams other = (ComparisonReportParams) obj;
        // Fields compared with == match only on the same instance. The others use Objects.equals,
        // which treats two nulls as equal.
        return Objects.equals(comparisonDeviceName, other.comparisonDeviceName) &&
                Objects.equals(comparisonDeviceSerial, other.comparisonDeviceSerial) &&
                Objects.equals(comparisonDeviceInterface, other.comparisonDeviceInterface) &&
                comparisonDataTypeToDisplay == other.comparisonDataTypeToDisplay &&
                comparisonDirection == other.comparisonDirection &&
                Objects.equals(comparisonStartDate, other.comparisonStartDate) &&
                Objects.equals(comparisonEndDate, other.comparisonEndDate) &&
                comparisonReportRange == other.comparisonReportRange &&
                comparisonReportType == other.comparisonReportType &&
                Objects.equals(comparisonValue, other.comparisonValue) &&
                comparisonClassQueryType == other.comparisonClassQueryType &&
                comparisonType == other.comparisonType;
    }

    @Override
    public int hashCode() {
        // Hashes only the serial and the two dates on top of the base hash. All three are compared
        // in equals, so equal instances get equal hashes. Any field added to this hash must also
        // be added to equals.
        return 31 * super.hashCode() + Objects.hash(comparisonDeviceSerial, comparisonStartDate, comparisonEndDate);
    }
}
