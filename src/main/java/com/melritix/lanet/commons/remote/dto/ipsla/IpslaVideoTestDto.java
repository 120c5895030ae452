package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Color;
import java.util.Objects;

public class IpslaVideoTestDto extends IpslaTestDto {

    /**
     * Null means the sync state is unknown, and getColor treats that the same as false.
     */
    private Boolean inSync;
    private Float onewayLatency;
    private Float interArrivalJitter;
    private Float ipdvJitter;
    private Float packetLossSrcDest;
    private Float packetArrivedAfterTo;
    private Float packetOutOfSequence;

    public IpslaVideoTestDto(DeviceSerial deviceSerial, String id) {
        // Fixes the test type to VIDEO, so this constructor never yields a test of any other type.
        super(deviceSerial, id, IpSla.Type.VIDEO);
    }

    /**
     * Copy constructor: the parent copies its own fields, then the seven video fields are taken
     * through the getters. Boolean and Float are immutable, so sharing these references ties the
     * copy to no mutable state.
     */
    public IpslaVideoTestDto(IpslaVideoTestDto videoTestDto) {
        super(videoTestDto);
        this.inSync = videoTestDto.getInSync();
        this.onewayLatency = videoTestDto.getOnewayLatency();
        this.interArrivalJitter = videoTestDto.getInterArrivalJitter();
        this.ipdvJitter = videoTestDto.getIpdvJitter();
        this.packetLossSrcDest = videoTestDto.getPacketLossSrcDest();
        this.packetArrivedAfterTo = videoTestDto.getPacketArrivedAfterTo();
        this.packetOutOfSequence = videoTestDto.getPacketOutOfSequence();
    }

    public Boolean getInSync() {
        return inSync;
    }

    public void setInSync(Boolean inSync) {
        this.inSync = inSync;
    }

    public Float getOnewayLatency() {
        return onewayLatency;
    }

    public void setOnewayLatency(Float onewayLatency) {
        this.onewayLatency = onewayLatency;
    }

    public Float getInterArrivalJitter() {
        return interArrivalJitter;
    }

    public void setInterArrivalJitter(Float interArrivalJitter) {
        this.interArrivalJitter = interArrivalJitter;
    }

    public Float getIpdvJitter() {
        return ipdvJitter;
    }

    public void setIpdvJitter(Float ipdvJitter) {
        this.ipdvJitter = ipdvJitter;
    }

    public Float getPacketLossSrcDest() {
        return packetLossSrcDest;
    }

    public void setPacketLossSrcDest(Float packetLossSrcDest) {
        this.packetLossSrcDest = packetLossSrcDest;
    }

    public Float getPacketArrivedAfterTo() {
        return packetArrivedAfterTo;
    }

    public void setPacketArrivedAfterTo(Float packetArrivedAfterTo) {
        this.packetArrivedAfterTo = packetArrivedAfterTo;
    }

    public Float getPacketOutOfSequence() {
        return packetOutOfSequence;
    }

    public void setPacketOutOfSequence(Float packetOutOfSequence) {
        this.packetOutOfSequence = packetOutOfSequence;
    }

    @Override
    public Color getColor() {
        // The parent's color is kept only when there is no loss and inSync is true.
        Color color = super.getColor();
        // Orange if packets were lost
        if (packetLossSrcDest != null && packetLossSrcDest > 0) {
            // Loss is checked first, so it wins over sync. For example, packetLossSrcDest 0.5 with
            // inSync false gives orange, not red.
            color = Color.orange;
        } else {
            // red if it's out of sync
            if (inSync == null || !inSync) {
                // A null flag also lands here. With packetLossSrcDest 0 or null and inSync null,
                // the result is red.
                color = Color.RED;
            }
        }

        return color;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
                + super.toString()
                + ", inSync=" + getInSync()
                + ", onewayLatency=" + getOnewayLatency()
                + ", interArrivalJitter=" + getInterArrivalJitter()
                + ", ipdvJitter=" + getIpdvJitter()
                + ", packetLossSrcDest=" + getPacketLossSrcDest()
                + ", packetArrivedAfterTo=" + getPacketArrivedAfterTo()
                + ", packetOutOfSequence=" + getPacketOutOfSequence()
                + "]";
    }

    @Override

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final IpslaVideoTestDto other = (IpslaVideoTestDto) obj;
        // The parent comparison runs first, and && stops at the first field that differs.
        return super.equals(obj)
                && Objects.equals(this.getInSync(), other.getInSync())
                && Objects.equals(this.getOnewayLatency(), other.getOnewayLatency())
                && Objects.equals(this.getInterArrivalJitter(), other.getInterArrivalJitter())
                && Objects.equals(this.getIpdvJitter(), other.getIpdvJitter())
                && Objects.equals(this.getPacketLossSrcDest(), other.getPacketLossSrcDest())
                && Objects.equals(this.getPacketArrivedAfterTo(), other.getPacketArrivedAfterTo())
                && Objects.equals(this.getPacketOutOfSequence(), other.getPacketOutOfSequence());
    }

    @Override
    public int hashCode() {
        // Seeding the hash with the parent's hash makes it depend on the shared fields as well as
        // the ones below.
        int hash = 5 + super.hashCode();
        hash = 23 * hash + Objects.hashCode(this.inSync);
        hash = 23 * hash + Objects.hashCode(this.onewayLatency);
        hash = 23 * hash + Objects.hashCode(this.interArrivalJitter);
        hash = 23 * hash + Objects.hashCode(this.ipdvJitter);
        hash = 23 * hash + Objects.hashCode(this.packetLossSrcDest);
        hash = 23 * hash + Objects.hashCode(this.packetArrivedAfterTo);
        hash = 23 * hash + Objects.hashCode(this.packetOutOfSequence);
        return hash;
    }
}
