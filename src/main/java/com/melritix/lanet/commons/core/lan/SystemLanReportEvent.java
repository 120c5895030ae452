/*
 * Carries the outcome of a LAN traffic report request as an immutable event. One constructor holds
 * a finished report: the direction, date range, interface lookups, and the top-N, total, average
 * and per-direction total lists. The other marks a failed request, keeping only the source and the
 * exception, with empty lists, an empty direction and null dates. Consumers tell the two apart by
 * getException, which is null only for the first kind. getInterfaceName resolves a device and
 * interface index to a name from the stored triples.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SystemLanReportEvent
        implements ILanReportEvent {

    private final Object source;
    private final String direction;
    /**
     * Pairs of device serial and interface index covered by the report; deviceSerials is derived
     * from this list.
     */
    private final ImmutableList<ImmutablePair<DeviceSerial, String>> interfaceIndices;
    /**
     * Triples of device serial, interface index and interface name, searched by getInterfaceName.
     */
    private final ImmutableList<ImmutableTriple<DeviceSerial, String, String>> interfaceNames;
    private final ImmutableList<DeviceSerial> deviceSerials;
    private final Date startDate;
    private final Date endDate;
    private final ImmutableList<LanReportDto> topNInDatas;
    private final ImmutableList<LanReportDto> topNOutDatas;
    private final ImmutableList<LanReportDto> totalDtos;
    private final ImmutableList<DeviceLanDto> averagesIn;
    private final ImmutableList<DeviceLanDto> averagesOut;
    private final ImmutableList<DeviceLanDto> totalsOut;
    private final ImmutableList<DeviceLanDto> totalsIn;
    private final Exception exception;

    /**
     * The parameter order is averagesIn, averagesOut, totalsIn, totalsOut, which differs from the
     * field declaration order for the totals. Each argument passes through a ValidationUtils check
     * first, with direction going through checkEmptyString instead of checkNull.
     */
    public SystemLanReportEvent(Object source, String direction, List<ImmutablePair<DeviceSerial, String>> interfaceIndices, List<ImmutableTriple<DeviceSerial, String, String>> interfaceNames, Date startDate, Date endDate, List<LanReportDto> topNInDatas, List<LanReportDto> topNOutDatas, List<LanReportDto> totalDtos, List<DeviceLanDto> averagesIn, List<DeviceLanDto> averagesOut, List<DeviceLanDto> totalsIn, List<DeviceLanDto> totalsOut) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkEmptyString(direction);
        ValidationUtils.checkNull(interfaceIndices);
        ValidationUtils.checkNull(interfaceNames);
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);
        ValidationUtils.checkNull(topNInDatas);
        ValidationUtils.checkNull(topNOutDatas);
        ValidationUtils.checkNull(totalDtos);
        ValidationUtils.checkNull(averagesIn);
        ValidationUtils.checkNull(averagesOut);
        ValidationUtils.checkNull(totalsIn);
        ValidationUtils.checkNull(totalsOut);

        this.source = source;
        this.interfaceIndices = CollectionUtils.toImmutableList(interfaceIndices);
        this.interfaceNames = CollectionUtils.toImmutableList(interfaceNames);
        // Collects the serial from every interface pair in order, keeping repeats: pairs (A, "1"),
        // (A, "2"), (B, "3") give [A, A, B].
        final List<DeviceSerial> serials = new ArrayList<>();
        // Reads the field assigned above rather than the parameter, so this loop must follow that
        // assignment.
        for (final ImmutablePair<DeviceSerial, String> pair : this.interfaceIndices) {
            serials.add(pair.getFirst());
        }
        this.deviceSerials = CollectionUtils.toImmutableList(serials);
        this.direction = direction;
        this.startDate = startDate;
        this.endDate = endDate;
        this.topNInDatas = CollectionUtils.toImmutableList(topNInDatas);
        this.totalDtos = CollectionUtils.toImmutableList(totalDtos);
        this.averagesIn = CollectionUtils.toImmutableList(averagesIn);
        this.averagesOut = CollectionUtils.toImmutableList(averagesOut);
        this.totalsIn = CollectionUtils.toImmutableList(totalsIn);
        this.totalsOut = CollectionUtils.toImmutableList(totalsOut);
        this.topNOutDatas = CollectionUtils.toImmutableList(topNOutDatas);
        this.exception = null;
    }

    /**
     * In a failure event, only source and exception are checked and kept. The lists are empty,
     * direction is the empty string and both dates are null, so callers must check getException
     * before reading the dates.
     */
    public SystemLanReportEvent(Object source, Exception exception) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(exception);

        this.source = source;
        this.direction = "";
        this.interfaceIndices = CollectionUtils.toImmutableList(new ArrayList<>());
        this.interfaceNames = CollectionUtils.toImmutableList(new ArrayList<>());
        this.deviceSerials = CollectionUtils.toImmutableList(new ArrayList<>());
        this.startDate = null;
        this.endDate = null;
        this.topNInDatas = CollectionUtils.toImmutableList(new ArrayList<>());
        this.totalDtos = CollectionUtils.toImmutableList(new ArrayList<>());
        this.averagesIn = CollectionUtils.toImmutableList(new ArrayList<>());
        this.averagesOut = CollectionUtils.toImmutableList(new ArrayList<>());
        this.totalsIn = CollectionUtils.toImmutableList(new ArrayList<>());
        this.totalsOut = CollectionUtils.toImmutableList(new ArrayList<>());
        this.topNOutDatas = CollectionUtils.toImmutableList(new ArrayList<>());
        this.exception = exception;
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    public ImmutableList<DeviceSerial> getDeviceSerials() {
        return this.deviceSerials;
    }

    @Override
    public String getDirection() {
        return this.direction;
    }

    @Override
    public ImmutableList<ImmutablePair<DeviceSerial, String>> getInterfaceIndices() {
        return this.interfaceIndices;
    }

    @Override
    public ImmutableList<ImmutableTriple<DeviceSerial, String, String>> getInterfaceNames() {
        return this.interfaceNames;
    }

    /**
     * Scans the triples in order and returns the name of the first one whose serial and index both
     * match by equals. With no match, or on a failure event, it returns an empty string. For
     * example, a triple (A, "3", "eth0") answers serial A with index "3" with eth0.
     */
    @Override
    public String getInterfaceName(DeviceSerial serial, String ifIndex) {
        for (final ImmutableTriple<DeviceSerial, String, String> triple : this.interfaceNames) {
            if (triple.getFirst().equals(serial) && triple.getSecond().equals(ifIndex)) {
                return triple.getThird();
            }
        }
        return "";
    }

    @Override
    public Date getEndDate() {
        return this.endDate;
    }

    @Override
    public Date getStartDate() {
        return this.startDate;
    }

    @Override
    public ImmutableList<LanReportDto> getTopNInDatas() {
        return this.topNInDatas;
    }

    @Override
    public ImmutableList<LanReportDto> getTopNOutDatas() {
        return this.topNOutDatas;
    }

    /**
     * Declared as List, though the value held is the immutable list built in the constructor.
     */
    @Override
    public List<LanReportDto> getTotal() {
        return this.totalDtos;
    }

    @Override
    public ImmutableList<DeviceLanDto> getAveragesIn() {
        return this.averagesIn;
    }

    @Override
    public ImmutableList<DeviceLanDto> getAveragesOut() {
        return this.averagesOut;
    }

    @Override
    public ImmutableList<DeviceLanDto> getTotalsIn() {
        return this.totalsIn;
    }

    @Override
    public ImmutableList<DeviceLanDto> getTotalsOut() {
        return this.totalsOut;
    }

    @Override
    public Exception getException() {
        return this.exception;
    }
}
