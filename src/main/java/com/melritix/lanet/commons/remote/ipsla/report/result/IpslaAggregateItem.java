/*
 * Holds eight IpslaAggregate accumulators for one IP SLA test, which is identified by device
 * serial, type and id. They cover latency, jitter and loss in each direction, a loss with no
 * direction, and MOS. getAggregateByName maps each IpslaMetricType to its accumulator, so callers
 * can feed or read samples by metric type instead of calling each getter.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

public class IpslaAggregateItem extends IpslaTestHealthItem {

    /**
     * Each accumulator starts empty with its unit label: ms for latency and jitter, packets for
     * loss, and an empty label for MOS.
     */
    private IpslaAggregate latencySDValue = new IpslaAggregate("ms");
    private IpslaAggregate lossSDValue = new IpslaAggregate("packets");
    private IpslaAggregate jitterSDValue = new IpslaAggregate("ms");

    private IpslaAggregate latencyDSValue = new IpslaAggregate("ms");
    private IpslaAggregate lossDSValue = new IpslaAggregate("packets");
    private IpslaAggregate jitterDSValue = new IpslaAggregate("ms");

    private IpslaAggregate lossValue = new IpslaAggregate("packets");
    private IpslaAggregate mosValue = new IpslaAggregate("");

    public IpslaAggregateItem(DeviceSerial serial, IpSla.Type type, String id) {
        super(serial, type, id);
    }

    public IpslaAggregate getMosValue() {
        return this.mosValue;
    }

    /**
     * This is the only setter that calls checkNull. The other setters store whatever they are
     * given.
     */
    public void setMosValue(IpslaAggregate aggregate) {
        ValidationUtils.checkNull(aggregate);
        this.mosValue = aggregate;
    }

    public IpslaAggregate getLatencySDValue() {
        return latencySDValue;
    }

    public void setLatencySDValue(IpslaAggregate latencySDValue) {
        this.latencySDValue = latencySDValue;
    }

    public IpslaAggregate getLossSDValue() {
        return lossSDValue;
    }

    public void setLossSDValue(IpslaAggregate lossSDValue) {
        this.lossSDValue = lossSDValue;
    }

    public IpslaAggregate getJitterSDValue() {
        return jitterSDValue;
    }

    public void setJitterSDValue(IpslaAggregate jitterSDValue) {
        this.jitterSDValue = jitterSDValue;
    }

    public IpslaAggregate getLatencyDSValue() {
        return latencyDSValue;
    }

    public void setLatencyDSValue(IpslaAggregate latencyDSValue) {
        this.latencyDSValue = latencyDSValue;
    }

    public IpslaAggregate getLossDSValue() {
        return lossDSValue;
    }

    public void setLossDSValue(IpslaAggregate lossDSValue) {
        this.lossDSValue = lossDSValue;
    }

    public IpslaAggregate getJitterDSValue() {
        return jitterDSValue;
    }

    public void setJitterDSValue(IpslaAggregate jitterDSValue) {
        this.jitterDSValue = jitterDSValue;
    }

    public IpslaAggregate getLossValue() {
        return lossValue;
    }

    public void setLossValue(IpslaAggregate lossValue) {
        this.lossValue = lossValue;
    }

    /**
     * Every one of the eight IpslaMetricType constants has a case here. SDT constants map to the
     * SD fields and DST constants to the DS fields, so the default branch is reached only by a
     * constant that has no case.
     */
    public IpslaAggregate getAggregateByName(IpslaMetricType metricType) {
        ValidationUtils.checkNull(metricType);
        switch (metricType) {
            case MOS_SERIES_NAME:
                return getMosValue();
            case LOSS_DST_SERIES_NAME:
                return getLossDSValue();
            case LOSS_SDT_SERIES_NAME:
                return getLossSDValue();
            case JITTER_DST_SERIES_NAME:
                return getJitterDSValue();
            case JITTER_SDT_SERIES_NAME:
                return getJitterSDValue();
            case LATENCY_DST_SERIES_NAME:
                return getLatencyDSValue();
            case LATENCY_SDT_SERIES_NAME:
                return getLatencySDValue();
            case LOSS_SERIES_NAME:
                return getLossValue();
            default:
                throw new IllegalArgumentException("Unexpected IpslaMetricType encountered. Value was " + metricType.name());
        }
    }

}
