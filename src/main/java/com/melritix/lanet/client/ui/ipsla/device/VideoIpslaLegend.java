/*
 * Holds the latest latency, jitter and loss values for one video IP SLA legend row, on top of the
 * name and tag kept by the base class. Each value stays null until its setter is called.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

public class VideoIpslaLegend extends IpslaLegend {

    private Number latency;
    private Number jitter;
    private Number loss;

    public VideoIpslaLegend(String name, String tag) {
        super(IpSla.Type.VIDEO, name, tag);
    }

    public void setJitter(Number jitter) {
        this.jitter = jitter;
    }

    public void setLatency(Number latency) {
        this.latency = latency;
    }

    public void setLoss(Number loss) {
        this.loss = loss;
    }

    public Number getJitter() {
        return jitter;
    }

    public Number getLatency() {
        return latency;
    }

    public Number getLoss() {
        return loss;
    }
}
