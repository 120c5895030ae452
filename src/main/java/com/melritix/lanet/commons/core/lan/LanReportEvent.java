/*
 * Carries the outcome of a LAN report query for one device. It holds either the full result set or
 * only the exception that ended the query. The full set is the top-N inbound and outbound series,
 * a total series, per-device averages and totals, interface indices and names, the direction and
 * the date range. The success constructor sets exception to null, so a non-null getException marks
 * an event built by the failure constructor. Lists are converted with
 * CollectionUtils.toImmutableList before they are stored.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates information from a query for Lan report.
 */
@Immutable
public class LanReportEvent implements ILanReportEvent {
    private final Object source;
    private final DeviceSerial deviceSerial;
    private final String direction;
    private final ImmutableList<String> interfaceIndices;
    /**
     * Pairs of interface index (first) and display name (second). getInterfaceName matches on the
     * first element and returns the second.
     */
    private final ImmutableList<ImmutablePair<String, String>> interfaceNames;
    private final Date startDate;
    private final Date endDate;
    private final ImmutableList<LanReportDto> topNInDatas;
    private final ImmutableList<LanReportDto> topNOutDatas;
    private final LanReportDto totalDto;
    private final ImmutableList<DeviceLanDto> averagesIn;
    private final ImmutableList<DeviceLanDto> averagesOut;
    private final Exception exception;
    private ImmutableList<DeviceLanDto> totalsOut;
    private ImmutableList<DeviceLanDto> totalsIn;

    /**
     * Every argument goes through ValidationUtils, with direction checked by checkEmptyString
     * rather than checkNull. Each list argument is converted to an ImmutableList before it is
     * stored.
     */
    public LanReportEvent(Object source, DeviceSerial deviceSerial, String direction, List<String> interfaceIndices, List<ImmutablePair<String, String>> interfaceNames, Date startDate, Date endDate, List<LanReportDto> topNInDatas, List<LanReportDto> topNOutDatas, LanReportDto totalDto, List<DeviceLanDto> averagesIn, List<DeviceLanDto> averagesOut, List<DeviceLanDto> totalsIn, List<DeviceLanDto> totalsOut) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(direction);
        ValidationUtils.checkNull(interfaceIndices);
        ValidationUtils.checkNull(interfaceNames);
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);
        ValidationUtils.checkNull(topNInDatas);
        ValidationUtils.checkNull(topNOutDatas);
        ValidationUtils.checkNull(totalDto);
        ValidationUtils.checkNull(averagesIn);
        ValidationUtils.checkNull(averagesOut);
        ValidationUtils.checkNull(totalsIn);
        ValidationUtils.checkNull(totalsOut);

        this.source = source;
        this.deviceSerial = deviceSerial;
        this.interfaceIndices = CollectionUtils.toImmutableList(interfaceIndices);
        this.interfaceNames = CollectionUtils.toImmutableList(interfaceNames);
        this.direction = direction;
        this.startDate = startDate;
        this.endDate = endDate;
        this.topNInDatas = CollectionUtils.toImmutableList(topNInDatas);
        this.totalDto = totalDto;
        this.averagesIn = CollectionUtils.toImmutableList(averagesIn);
        this.averagesOut = CollectionUtils.toImmutableList(averagesOut);
        this.totalsIn = CollectionUtils.toImmutableList(totalsIn);
        this.totalsOut = CollectionUtils.toImmutableList(totalsOut);
        this.topNOutDatas = CollectionUtils.toImmutableList(topNOutDatas);
        this.exception = null;
    }

    /**
     * Failure form: only the source and the exception are kept. The lists are set to empty
     * immutable lists rather than null, so callers can iterate them without null checks.
     * deviceSerial, startDate, endDate and totalDto are null, and direction is empty.
     */
    public LanReportEvent(Object source, Exception exception) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(exception);

        this.source = source;
        this.deviceSerial = null;
        this.direction = "";
        this.interfaceIndices = CollectionUtils.toImmutableList(new ArrayList<>());
        this.interfaceNames = CollectionUtils.toImmutableList(new ArrayList<>());
        this.startDate = null;
        this.endDate = null;
        this.topNInDatas = CollectionUtils.toImmutableList(new ArrayList<>());
        this.totalDto = null;
        this.averagesIn = CollectionUtils.toImmutableList(new ArrayList<>());
        this.averagesOut = CollectionUtils.toImmutableList(new ArrayList<>());
        this.totalsIn = CollectionUtils.toImmutableList(new ArrayList<>());
        this.totalsOut = CollectionUtils.toImmutableList(new ArrayList<>());
        this.topNOutDatas = CollectionUtils.toImmutableList(new ArrayList<>());
        this.exception = exception;
    }

    @Override
    public Object getSource() {
        return source;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public ImmutableList<String> getInterfaceIndices() {
        return interfaceIndices;
    }

    @Override
    public ImmutableList<ImmutablePair<String, String>> getInterfaceNames() {
        return interfaceNames;
    }

    @Override
    public String getInterfaceName(DeviceSerial serial, String ifIndex) {
    	// A linear search returns the name from the first pair whose index equals ifIndex. It
    	// falls back to ifIndex when that name is empty or no pair matches. Example with the pairs
    	// (3, eth0) and (4, empty name): 3 gives eth0, 4 gives 4, and 7 gives 7.
    	for (ImmutablePair<String, String> pair : interfaceNames) {
    		if (pair.getFirst().equals(ifIndex)) {
    			return pair.getSecond().isEmpty() ? ifIndex : pair.getSecond();
            }
        }
        return ifIndex;
    }

    @Override
    public String getDirection() {
        return direction;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public ImmutableList<LanReportDto> getTopNInDatas() {
        return topNInDatas;
    }

    @Override
    public ImmutableList<LanReportDto> getTopNOutDatas() {
        return topNOutDatas;
    }

    @Override
    public LanReportDto getTotal() {
        return totalDto;
    }

    @Override
    public ImmutableList<DeviceLanDto> getAveragesIn() {
        return averagesIn;
    }

    @Override
    public ImmutableList<DeviceLanDto> getAveragesOut() {
        return averagesOut;
    }

    @Override
    public ImmutableList<DeviceLanDto> getTotalsIn() {
        return totalsIn;
    }

    @Override
    public ImmutableList<DeviceLanDto> getTotalsOut() {
        return totalsOut;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
    	// The string includes source, device, direction, indices, dates, top-N series, total,
    	// averages and exception.
    	String msg = "LanReportEvent=[";
        msg += "source=" + this.source;
        msg += ", deviceSerial=";
        msg += this.deviceSerial;
        msg += ", direction=" + this.direction;
        msg += ", interfaceIndices=" + this.interfaceIndices;
        msg += ", startDate=" + this.startDate;
        msg += ", endDate=" + this.endDate;
        msg += ", topNInDatas=" + this.topNInDatas;
        msg += ", topNOutDatas=" + this.topNOutDatas;
        msg += ", totalDto=" + this.totalDto;
        msg += ", averagesIn=" + this.averagesIn;
        msg += ", averagesOut=" + this.averagesOut;
        msg += ", exception=" + this.exception;
        msg += "]";
        return msg;
    }

}
