/*
 * Holds the results of one ICMP jitter test on top of the shared IpslaTestDto state. These are the
 * latest one-way latency and jitter in each direction and the latest packet loss, plus min/avg/max
 * latency per direction and averaged jitter and loss. The constructor pins the test type to
 * IpSla.Type.ICMP_JITTER, and every measurement is then filled through setters. getColor keeps the
 * base color unless packet loss is positive. equals, hashCode and toString cover the same fourteen
 * local fields after the superclass part, so a new field must be added to each of them.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Color;
import java.util.Objects;

public class IpslaIcmpJitterTestDto extends IpslaTestDto {

   /**
    * Latest-sample values. They start null and stay null until set, which getColor and equals
    * treat as no value rather than as zero.
    */
   private Float latencySrcDest;
   private Float latencyDestSrc;
   private Float jitterSrcDest;
   private Float jitterDestSrc;
   private Float packetLoss;

   /**
    * Aggregates kept apart from the latest samples. Only packetLoss, not packetLossAvg, is
    * consulted by getColor.
    */
   private Float latencySrcDestMin;
   private Float latencySrcDestAvg;
   private Float latencySrcDestMax;
   private Float latencyDestSrcMin;
   private Float latencyDestSrcAvg;
   private Float latencyDestSrcMax;
   private Float jitterSrcDestAvg;
   private Float jitterDestSrcAvg;
   private Float packetLossAvg;

   public IpslaIcmpJitterTestDto(DeviceSerial deviceSerial, String id) {
      // Only the device serial and id vary; the type is fixed here.
      super(deviceSerial, id, IpSla.Type.ICMP_JITTER);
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

   public Float getPacketLoss() {
      return packetLoss;
   }

   public void setPacketLoss(Float packetLoss) {
      this.packetLoss = packetLoss;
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

   public void setPacketLossAvg(Float packetLossAvg) {
      this.packetLossAvg = packetLossAvg;
   }

   public Float getPacketLossAvg() {
      return packetLossAvg;
   }

   @Override
   public Color getColor() {
      // The base color is kept unless it is overridden below.
      Color color = super.getColor();
      // Only the latest packetLoss drives the color: null or 0 keeps the base color, while 0.5
      // turns it orange. The null test guards the unboxing done for the comparison.
      if (packetLoss != null && packetLoss > 0) {
         color = Color.orange;
      }
      return color;
   }

   @Override
   public String toString() {
      // Lists the base fields one by one through the superclass getters instead of calling
      // super.toString(), so a base field not named here does not appear in the output. The device
      // serial must be non-null, since getSerialString is called on it directly.
      return this.getClass().getSimpleName() + "[deviceSerial=" +
            super.getDeviceSerial().getSerialString() + ", deviceName=" + super.getDeviceName() + ", id=" + super.getId() + ", groupId=" + super.getGroupId() + ", testType=" + super.getTestType() + ", tag=" + super.getTag() + ", isScheduled=" + super.isScheduled() + ", destinationOrUrl=" + super.getDestinationOrUrl() + ", sourceOrUrl=" + super.getSourceOrUrl() + ", error=" + super.getError() + ", operationalStatus=" + super.getOpertationalStatus() +
            ", attempts=" + super.getAttempts() + ", isActive=" + super.isActive() + ", busies=" + super.getBusies() + ", drops=" + super.getDrops() + ", noConnections=" + super.getNoConnections() + ", disconnects=" + super.getDisconnects() + ", sequenceErrors=" + super.getSequenceErrors() + ", timeOuts=" + super.getTimeOuts() + ", verifyErrors=" + super.getVerifyErrors() + ", successes=" + super.getSuccesses() +
            ", latencySrcDest=" + getLatencySrcDest() + ", latencyDestSrc=" + getLatencyDestSrc() +
            ", jitterSrcDest=" + getJitterSrcDest() + ", jitterDestSrc=" + getJitterDestSrc() +
            ", packetLoss=" + getPacketLoss() +
            ", latencySrcDestMin=" + getLatencySrcDestMin() + ", latencySrcDestAvg=" + getLatencySrcDestAvg() + ", latencySrcDestMax=" + getLatencySrcDestMax() +
            ", latencyDestSrcMin=" + getLatencyDestSrcMin() + ", latencyDestSrcAvg=" + getLatencyDestSrcAvg() + ", latencyDestSrcMax=" + getLatencyDestSrcMax() +
            ", jitterSrcDestAvg=" + getJitterSrcDestAvg() + ", jitterDestSrcAvg=" + getJitterDestSrcAvg() +
            ", packetLossAvg=" + getPacketLossAvg() +
            "]";
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // Using getClass instead of instanceof means a subclass instance is never equal, which keeps
      // equals symmetric.
      if (obj == null || getClass() != obj.getClass())
         return false;
      IpslaIcmpJitterTestDto other = (IpslaIcmpJitterTestDto) obj;
      // The superclass comparison runs first and short-circuits. Each Float pair is compared with
      // Objects.equals, so nulls match each other and NaN matches NaN.
      return super.equals(obj) &&
            Objects.equals(getLatencySrcDest(), other.getLatencySrcDest()) && Objects.equals(getLatencyDestSrc(), other.getLatencyDestSrc()) &&
            Objects.equals(getJitterSrcDest(), other.getJitterSrcDest()) && Objects.equals(getJitterDestSrc(), other.getJitterDestSrc()) &&
            Objects.equals(getPacketLoss(), other.getPacketLoss()) &&
            Objects.equals(getLatencySrcDestMin(), other.getLatencySrcDestMin()) && Objects.equals(getLatencySrcDestAvg(), other.getLatencySrcDestAvg()) && Objects.equals(getLatencySrcDestMax(), other.getLatencySrcDestMax()) &&
            Objects.equals(getLatencyDestSrcMin(), other.getLatencyDestSrcMin()) && Objects.equals(getLatencyDestSrcAvg(), other.getLatencyDestSrcAvg()) && Objects.equals(getLatencyDestSrcMax(), other.getLatencyDestSrcMax()) &&
            Objects.equals(getJitterSrcDestAvg(), other.getJitterSrcDestAvg()) && Objects.equals(getJitterDestSrcAvg(), other.getJitterDestSrcAvg()) &&
            Objects.equals(getPacketLossAvg(), other.getPacketLossAvg());
   }

   @Override
   public int hashCode() {
      // Objects.hash puts the base hash and the fourteen fields into one array and combines them
      // as 31 times the running value plus each element, starting from 1, with nulls adding 0. The
      // fields match those in equals so that equal objects hash alike.
      return Objects.hash(super.hashCode(),
            latencySrcDest, latencyDestSrc,
            jitterSrcDest, jitterDestSrc,
            packetLoss,
            latencySrcDestMin, latencySrcDestAvg, latencySrcDestMax,
            latencyDestSrcMin, latencyDestSrcAvg, latencyDestSrcMax,
            jitterSrcDestAvg, jitterDestSrcAvg,
            packetLossAvg);
   }

}
