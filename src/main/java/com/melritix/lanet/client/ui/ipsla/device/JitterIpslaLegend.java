/*
 * Holds one legend row for a jitter-type IP SLA. The name and tag go to the superclass with the
 * type fixed to JITTER. There are seven Number values: latency, jitter and loss, each in the
 * source-to-destination (SD) and destination-to-source (DS) direction, plus a MOS value. Each
 * value has a plain setter and getter.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

public class JitterIpslaLegend extends IpslaLegend {
    /**
     * Every value starts as null and stays null until its setter runs. JitterIpslaLegendTableModel
     * returns these values as they are for its cells, so a value that was never set shows as an
     * empty cell.
     */
    private Number latencySD;
    private Number latencyDS;
    private Number jitterSD;
    private Number jitterDS;
    private Number lossSD;
    private Number lossDS;
    private Number mos;

    public JitterIpslaLegend(String name, String tag) {
        super(IpSla.Type.JITTER, name, tag);
    }

    public void setJitterDS(Number jitterDS) {
        this.jitterDS = jitterDS;
    }

    public void setJitterSD(Number jitterSD) {
        this.jitterSD = jitterSD;
    }

    public void setLatencyDS(Number latencyDS) {
        this.latencyDS = latencyDS;
    }

    public void setLatencySD(Number latencySD) {
        this.latencySD = latencySD;
    }

    public void setLossDS(Number lossDS) {
        this.lossDS = lossDS;
    }

    public void setLossSD(Number lossSD) {
        this.lossSD = lossSD;
    }

    public void setMos(Number mos) {
        this.mos = mos;
    }

    public Number getJitterDS() {
        return jitterDS;
    }

    public Number getJitterSD() {
        return jitterSD;
    }

    public Number getLatencyDS() {
        return latencyDS;
    }

    public Number getLatencySD() {
        return latencySD;
    }

    public Number getLossDS() {
        return lossDS;
    }

    public Number getLossSD() {
        return lossSD;
    }

    public Number getMos() {
        return mos;
    }
}
