/*
 * Holds the results of a jitter-type IP SLA test on top of the shared identity, status and counter
 * fields of IpslaTestDto. The fields cover latency, jitter and packet loss in each direction, a
 * mos value, and their min, avg and max aggregates. One constructor starts an empty jitter test
 * for a device and id, and the other copies another instance. getColor refines the base color with
 * the packet loss and inSync values. equals and hashCode extend the base versions so they cover
 * all twenty jitter fields.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Color;
import java.util.Objects;

/**
 * Every jitter field is a nullable boxed value, and null means no value was set. All of them start
 * null after the (DeviceSerial, String) constructor.
 */
public class IpslaJitterTestDto extends IpslaTestDto {
    /**
     * getColor treats null the same as false, so a test whose sync state is unknown is shown as
     * out of sync.
     */
    private Boolean inSync;
    private Float latencySrcDest;
    private Float latencyDestSrc;
    private Float jitterSrcDest;
    private Float jitterDestSrc;
    /**
     * getColor reads the two current packet-loss values. It compares only against zero, so any
     * positive amount in either direction counts as loss.
     */
    private Float packetLossSrcDest;
    private Float packetLossDestSrc;
    private Float mos;
    /**
     * getColor never reads the min/avg/max aggregates. They are only copied, printed, compared and
     * hashed.
     */
    private Float latencySrcDestMin;
    private Float latencySrcDestAvg;
    private Float latencySrcDestMax;
    private Float latencyDestSrcMin;
    private Float latencyDestSrcAvg;
    private Float latencyDestSrcMax;
    private Float jitterSrcDestAvg;
    private Float jitterDestSrcAvg;
    private Float packetLossSrcDestAvg;
    private Float packetLossDestSrcAvg;
    private Float mosMin;
    private Float mosMax;

    /**
     * The test type is fixed to JITTER here, so callers cannot create this subclass with a
     * mismatched type.
     */
    public IpslaJitterTestDto(DeviceSerial deviceSerial, String ipslaId) {
        super(deviceSerial, ipslaId, IpSla.Type.JITTER);
    }

    /**
     * super copies the base fields but not its transient caches, which the copy rebuilds lazily.
     * Float and Boolean are immutable, so sharing the references here does not link the two
     * objects.
     */
    public IpslaJitterTestDto(IpslaJitterTestDto jitterTestDto) {
        super(jitterTestDto);
        inSync = jitterTestDto.getInSync();
        latencySrcDest = jitterTestDto.getLatencySrcDest();
        latencyDestSrc = jitterTestDto.getLatencyDestSrc();
        jitterSrcDest = jitterTestDto.getJitterSrcDest();
        jitterDestSrc = jitterTestDto.getJitterDestSrc();
        packetLossSrcDest = jitterTestDto.getPacketLossSrcDest();
        packetLossDestSrc = jitterTestDto.getPacketLossDestSrc();
        mos = jitterTestDto.getMos();
        latencySrcDestMin = jitterTestDto.getLatencySrcDestMin();
        latencySrcDestAvg = jitterTestDto.getLatencySrcDestAvg();
        latencySrcDestMax = jitterTestDto.getLatencySrcDestMax();
        latencyDestSrcMin = jitterTestDto.getLatencyDestSrcMin();
        latencyDestSrcAvg = jitterTestDto.getLatencyDestSrcAvg();
        latencyDestSrcMax = jitterTestDto.getLatencyDestSrcMax();
        jitterSrcDestAvg = jitterTestDto.getJitterSrcDestAvg();
        jitterDestSrcAvg = jitterTestDto.getJitterDestSrcAvg();
        packetLossSrcDestAvg = jitterTestDto.getPacketLossSrcDestAvg();
        packetLossDestSrcAvg = jitterTestDto.getPacketLossDestSrcAvg();
        mosMin = jitterTestDto.getMosMin();
        mosMax = jitterTestDto.getMosMax();
    }

    public Boolean getInSync() {
        return inSync;
    }

    public void setInSync(Boolean inSync) {
        this.inSync = inSync;
    }

    public Float getLatencySrcDest() {
        return latencySrcDest;
    }

    public void setLatencySrcDest(Float latencySrcDest) {
        this.latencySrcDest = latencySrcDest;
    }

    public Float getLatencyDestSrc() {
        return latencyDestSrc;
    }

    public void setLatencyDestSrc(Float latencyDestSrc) {
        this.latencyDestSrc = latencyDestSrc;
    }

    public Float getJitterSrcDest() {
        return jitterSrcDest;
    }

    public void setJitterSrcDest(Float jitterSrcDest) {
        this.jitterSrcDest = jitterSrcDest;
    }

    public Float getJitterDestSrc() {
        return jitterDestSrc;
    }

    public void setJitterDestSrc(Float jitterDestSrc) {
        this.jitterDestSrc = jitterDestSrc;
    }

    public Float getPacketLossSrcDest() {
        return packetLossSrcDest;
    }

    public void setPacketLossSrcDest(Float packetLossSrcDest) {
        this.packetLossSrcDest = packetLossSrcDest;
    }

    public Float getPacketLossDestSrc() {
        return packetLossDestSrc;
    }

    public void setPacketLossDestSrc(Float packetLossDestSrc) {
        this.packetLossDestSrc = packetLossDestSrc;
    }

    public Float getMos() {
        return mos;
    }

    public void setMos(Float mos) {
        this.mos = mos;
    }

    public Float getLatencySrcDestMin() {
        return latencySrcDestMin;
    }

    public void setLatencySrcDestMin(Float latencySrcDestMin) {
        this.latencySrcDestMin = latencySrcDestMin;
    }

    public Float getLatencySrcDestAvg() {
        return latencySrcDestAvg;
    }

    public void setLatencySrcDestAvg(Float latencySrcDestAvg) {
        this.latencySrcDestAvg = latencySrcDestAvg;
    }

    public Float getLatencySrcDestMax() {
        return latencySrcDestMax;
    }

    public void setLatencySrcDestMax(Float latencySrcDestMax) {
        this.latencySrcDestMax = latencySrcDestMax;
    }

    public Float getLatencyDestSrcMin() {
        return latencyDestSrcMin;
    }

    public void setLatencyDestSrcMin(Float latencyDestSrcMin) {
        this.latencyDestSrcMin = latencyDestSrcMin;
    }

    public Float getLatencyDestSrcAvg() {
        return latencyDestSrcAvg;
    }

    public void setLatencyDestSrcAvg(Float latencyDestSrcAvg) {
        this.latencyDestSrcAvg = latencyDestSrcAvg;
    }

    public Float getLatencyDestSrcMax() {
        return latencyDestSrcMax;
    }

    public void setLatencyDestSrcMax(Float latencyDestSrcMax) {
        this.latencyDestSrcMax = latencyDestSrcMax;
    }

    public Float getJitterSrcDestAvg() {
        return jitterSrcDestAvg;
    }

    public void setJitterSrcDestAvg(Float jitterSrcDestAvg) {
        this.jitterSrcDestAvg = jitterSrcDestAvg;
    }

    public Float getJitterDestSrcAvg() {
        return jitterDestSrcAvg;
    }

    public void setJitterDestSrcAvg(Float jitterDestSrcAvg) {
        this.jitterDestSrcAvg = jitterDestSrcAvg;
    }

    public Float getPacketLossSrcDestAvg() {
        return packetLossSrcDestAvg;
    }

    public void setPacketLossSrcDestAvg(Float packetLossSrcDestAvg) {
        this.packetLossSrcDestAvg = packetLossSrcDestAvg;
    }

    public Float getPacketLossDestSrcAvg() {
        return packetLossDestSrcAvg;
    }

    public void setPacketLossDestSrcAvg(Float packetLossDestSrcAvg) {
        this.packetLossDestSrcAvg = packetLossDestSrcAvg;
    }

    public Float getMosMin() {
        return mosMin;
    }

    public void setMosMin(Float mosMin) {
        this.mosMin = mosMin;
    }

    public Float getMosMax() {
        return mosMax;
    }

    public void setMosMax(Float mosMax) {
        this.mosMax = mosMax;
    }

    /**
     * Packet loss takes precedence over everything, including a GRAY or RED base color. Only when
     * there is no loss can inSync downgrade the result to RED. Examples: error Ok with
     * packetLossDestSrc 2.5 gives orange; error Ok with no loss and inSync null gives RED; error
     * Other with inSync true and no loss keeps GRAY.
     */
    @Override
    public Color getColor() {
        Color color = super.getColor();
        // Each null check comes before the unboxing comparison, so a missing loss value counts as
        // no loss instead of throwing.
        if ((packetLossSrcDest != null && packetLossSrcDest > 0) ||
                (packetLossDestSrc != null && packetLossDestSrc > 0)) {
            color = Color.orange;
        } else if (inSync == null || !inSync) {
            color = Color.RED;
        }
        return color;
    }

    /**
     * The base part comes from super.toString(), which dereferences deviceSerial. A null serial
     * therefore throws here too.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + super.toString() + ", inSync=" + getInSync() +
                ", latencySrcDest=" + getLatencySrcDest() + ", latencyDestSrc=" + getLatencyDestSrc() +
                ", jitterSrcDest=" + getJitterSrcDest() + ", jitterDestSrc=" + getJitterDestSrc() +
                ", packetLossSrcDest=" + getPacketLossSrcDest() + ", packetLossDestSrc=" + getPacketLossDestSrc() +
                ", mos=" + getMos() + ", latencySrcDestMin=" + getLatencySrcDestMin() +
                ", latencySrcDestAvg=" + getLatencySrcDestAvg() + ", latencySrcDestMax=" + getLatencySrcDestMax() +
                ", latencyDestSrcMin=" + getLatencyDestSrcMin() + ", latencyDestSrcAvg=" + getLatencyDestSrcAvg() +
                ", latencyDestSrcMax=" + getLatencyDestSrcMax() + ", jitterSrcDestAvg=" + getJitterSrcDestAvg() +
                ", jitterDestSrcAvg=" + getJitterDestSrcAvg() + ", packetLossSrcDestAvg=" + getPacketLossSrcDestAvg() +
                ", packetLossDestSrcAvg=" + getPacketLossDestSrcAvg() + ", mosMin=" + getMosMin() +
                ", mosMax=" + getMosMax() + "]";
    }

    /**
     * The exact-class check means a jitter DTO never equals an instance of another subclass, even
     * when the shared fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final IpslaJitterTestDto other = (IpslaJitterTestDto) obj;
        // super.equals repeats the identity and class checks, then compares the base fields.
        // Floats go through Float.equals, so NaN equals NaN, while 0.0f and -0.0f differ.
        return super.equals(obj) && Objects.equals(getInSync(), other.getInSync())
                && Objects.equals(getLatencySrcDest(), other.getLatencySrcDest())
                && Objects.equals(getLatencyDestSrc(), other.getLatencyDestSrc())
                && Objects.equals(getJitterSrcDest(), other.getJitterSrcDest())
                && Objects.equals(getJitterDestSrc(), other.getJitterDestSrc())
                && Objects.equals(getPacketLossSrcDest(), other.getPacketLossSrcDest())
                && Objects.equals(getPacketLossDestSrc(), other.getPacketLossDestSrc())
                && Objects.equals(getMos(), other.getMos())
                && Objects.equals(getLatencySrcDestMin(), other.getLatencySrcDestMin())
                && Objects.equals(getLatencySrcDestAvg(), other.getLatencySrcDestAvg())
                && Objects.equals(getLatencySrcDestMax(), other.getLatencySrcDestMax())
                && Objects.equals(getLatencyDestSrcMin(), other.getLatencyDestSrcMin())
                && Objects.equals(getLatencyDestSrcAvg(), other.getLatencyDestSrcAvg())
                && Objects.equals(getLatencyDestSrcMax(), other.getLatencyDestSrcMax())
                && Objects.equals(getJitterSrcDestAvg(), other.getJitterSrcDestAvg())
                && Objects.equals(getJitterDestSrcAvg(), other.getJitterDestSrcAvg())
                && Objects.equals(getPacketLossSrcDestAvg(), other.getPacketLossSrcDestAvg())
                && Objects.equals(getPacketLossDestSrcAvg(), other.getPacketLossDestSrcAvg())
                && Objects.equals(getMosMin(), other.getMosMin())
                && Objects.equals(getMosMax(), other.getMosMax());
    }

    /**
     * The seed is 7 plus the base hash, and each jitter field folds in as 29 * hash + fieldHash in
     * declaration order. A null field adds 0, and int overflow simply wraps. It hashes the same
     * fields equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 7 + super.hashCode();
        hash = 29 * hash + Objects.hashCode(this.inSync);
        hash = 29 * hash + Objects.hashCode(this.latencySrcDest);
        hash = 29 * hash + Objects.hashCode(this.latencyDestSrc);
        hash = 29 * hash + Objects.hashCode(this.jitterSrcDest);
        hash = 29 * hash + Objects.hashCode(this.jitterDestSrc);
        hash = 29 * hash + Objects.hashCode(this.packetLossSrcDest);
        hash = 29 * hash + Objects.hashCode(this.packetLossDestSrc);
        hash = 29 * hash + Objects.hashCode(this.mos);
        hash = 29 * hash + Objects.hashCode(this.latencySrcDestMin);
        hash = 29 * hash + Objects.hashCode(this.latencySrcDestAvg);
        hash = 29 * hash + Objects.hashCode(this.latencySrcDestMax);
        hash = 29 * hash + Objects.hashCode(this.latencyDestSrcMin);
        hash = 29 * hash + Objects.hashCode(this.latencyDestSrcAvg);
        hash = 29 * hash + Objects.hashCode(this.latencyDestSrcMax);
        hash = 29 * hash + Objects.hashCode(this.jitterSrcDestAvg);
        hash = 29 * hash + Objects.hashCode(this.jitterDestSrcAvg);
        hash = 29 * hash + Objects.hashCode(this.packetLossSrcDestAvg);
        hash = 29 * hash + Objects.hashCode(this.packetLossDestSrcAvg);
        hash = 29 * hash + Objects.hashCode(this.mosMin);
        hash = 29 * hash + Objects.hashCode(this.mosMax);

        return hash;
    }
}
