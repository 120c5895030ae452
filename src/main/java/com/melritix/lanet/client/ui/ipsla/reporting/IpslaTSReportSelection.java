package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.Date;

/**
 * This class handles the input required to fetch an IPSLA TS
 * time series report from the server.
 */
public class IpslaTSReportSelection extends IpslaReportSelectionImpl {

    /**
     * Together these fields identify one IPSLA configuration on one device; both constructors
     * check each one for null.
     */
    private final DeviceSerial serial;
    private final String ipslaId;
    private final IpSla.Type ipslaType;

    /**
     * Creates a new instance of IpslaTSReportSelection.
     *
     * @param reportType The report type to fetch
     * @param reportRange The report range
     * @param initialSort The initial sort order
     * @param serial The device serial
     * @param ipslaId The id of the IPSLA configuration of interest
     * @param ipslaType The type of the IPSLA configuration of interest
     */
    public IpslaTSReportSelection(
        IpslaReportType reportType, ReportRange reportRange, IpslaReportSortOrder initialSort,
        DeviceSerial serial, String ipslaId, IpSla.Type ipslaType) {

        // For canned ranges. IpslaTableReportPanel.attachTimeSeriesAction uses this form whenever
        // the report range is not CUSTOM.
        super(reportType, reportRange, initialSort);

        // These checks can only follow super(), which must come first.
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(ipslaId);
        ValidationUtils.checkNull(ipslaType);

        this.serial = serial;
        this.ipslaId = ipslaId;
        this.ipslaType = ipslaType;
    }

    /**
     * Creates a new instance of IpslaTSReportSelection.
     * 
     * @param reportType The report type to fetch
     * @param startDate The start date
     * @param endDate The end date
     * @param initialSort The initial sort order
     * @param serial The device serial
     * @param ipslaId The id of the IPSLA configuration of interest
     * @param ipslaType The type of the IPSLA configuration of interest
     */
    public IpslaTSReportSelection(
        IpslaReportType reportType, Date startDate, Date endDate, IpslaReportSortOrder initialSort,
        DeviceSerial serial, String ipslaId, IpSla.Type ipslaType) {

        // For the CUSTOM range. attachTimeSeriesAction passes the start and end dates of the
        // current report here.
        super(reportType, startDate, endDate, initialSort);

        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(ipslaId);
        ValidationUtils.checkNull(ipslaType);

        this.serial = serial;
        this.ipslaId = ipslaId;
        this.ipslaType = ipslaType;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public String getIpslaId() {
        return ipslaId;
    }

    public IpSla.Type getIpslaType() {
        return ipslaType;
    }
}
