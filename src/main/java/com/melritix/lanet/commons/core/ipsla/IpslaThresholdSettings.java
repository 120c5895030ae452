/*
 * Mutable set of five IP SLA thresholds: video latency, video jitter, video loss, voice MOS and
 * data application round-trip time, each starting from a fixed default. A copy constructor
 * duplicates all five values. equals and hashCode work over the same five fields.
 */
package com.melritix.lanet.commons.core.ipsla;

import java.io.Serializable;

public class IpslaThresholdSettings implements Serializable {

    /**
     * Defaults are 1000 for latency, 100 for jitter, 1.0 for loss, 3.5 for MOS and 1000 for
     * round-trip time.
     */
    private float videoLatency = 1000.0f;
    private float videoJitter = 100.0f;
    private float videoLoss = 1.0f;
    private float voiceMos = 3.5f;
    private float dataAppRtt = 1000.0f; // round-trip-time

    public IpslaThresholdSettings() {
        // Default Constructor
    }

    /**
     * Reads the other object's fields directly, so a null argument throws NullPointerException.
     */
    public IpslaThresholdSettings(IpslaThresholdSettings settings) {
        videoLatency = settings.videoLatency;
        videoJitter = settings.videoJitter;
        videoLoss = settings.videoLoss;
        voiceMos = settings.voiceMos;
        dataAppRtt = settings.dataAppRtt;
    }

    public float getVoiceMos() {
        return voiceMos;
    }

    public void setVoiceMos(float voiceMos) {
        this.voiceMos = voiceMos;
    }

    public float getDataAppRtt() {
        return dataAppRtt;
    }

    public void setDataAppRtt(float dataAppRtt) {
        this.dataAppRtt = dataAppRtt;
    }

    public float getVideoLatency() {
        return videoLatency;
    }

    public void setVideoLatency(float videoLatency) {
        this.videoLatency = videoLatency;
    }

    public float getVideoJitter() {
        return videoJitter;
    }

    public void setVideoJitter(float videoJitter) {
        this.videoJitter = videoJitter;
    }

    public float getVideoLoss() {
        return videoLoss;
    }

    public void setVideoLoss(float videoLoss) {
        this.videoLoss = videoLoss;
    }

    @Override
    public String toString() {
        return "VideoLoss=" + videoLoss + ", VideoJitter=" + videoJitter + ", VideoLatency=" + videoLatency + ", VoiceMos="
                + voiceMos + ", DataAppRtt=" + dataAppRtt;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // floatToIntBits turns each float into a stable int, mapping all NaN values to one pattern
        // and telling 0.0f apart from -0.0f.
        result = prime * result + Float.floatToIntBits(dataAppRtt);
        result = prime * result + Float.floatToIntBits(videoJitter);
        result = prime * result + Float.floatToIntBits(videoLatency);
        result = prime * result + Float.floatToIntBits(videoLoss);
        result = prime * result + Float.floatToIntBits(voiceMos);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Exact class comparison, so an instance of a subclass is never equal to an instance of
        // this class.
        if (obj == null || getClass() != obj.getClass())
            return false;
        IpslaThresholdSettings other = (IpslaThresholdSettings) obj;
        if (videoLatency == other.videoLatency && videoJitter == other.videoJitter &&
                videoLoss == other.videoLoss && dataAppRtt == other.dataAppRtt && voiceMos == other.voiceMos)
            return true;
        return false;
    }

}
