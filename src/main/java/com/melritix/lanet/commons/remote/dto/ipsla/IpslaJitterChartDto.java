/*
 * Bundles the series behind a jitter chart. These are lists of IpslaDatasetDto for attempts,
 * latency, jitter and packet loss in each direction and mos, plus a list of DataPointDto for
 * errors. It is a plain Serializable container whose only logic is value-based equals, hashCode
 * and toString over all nine lists.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Serializing an instance requires every element stored in these lists to be Serializable as well;
 * ArrayList itself already is.
 */
public class IpslaJitterChartDto implements Serializable {

   /**
    * Every list starts as an empty ArrayList, so a new instance never returns null from a getter
    * and callers can add to it directly. Only passing null to a setter can make a list null, and
    * equals, hashCode and toString still handle that case.
    */
   private List<IpslaDatasetDto> attempts = new ArrayList<>();

   private List<IpslaDatasetDto> latencySrcDest = new ArrayList<>();
   private List<IpslaDatasetDto> latencyDestSrc = new ArrayList<>();
   private List<IpslaDatasetDto> jitterSrcDest = new ArrayList<>();
   private List<IpslaDatasetDto> jitterDestSrc = new ArrayList<>();
   private List<IpslaDatasetDto> packetLossSrcDest = new ArrayList<>();
   private List<IpslaDatasetDto> packetLossDestSrc = new ArrayList<>();

   private List<IpslaDatasetDto> mos = new ArrayList<>();
   /**
    * Errors are held as single DataPointDto points rather than as datasets.
    */
   private List<DataPointDto> error = new ArrayList<>();

   /**
    * Getters hand out the live list, not a copy, so a caller's additions change this object and
    * its hash code.
    */
   public List<IpslaDatasetDto> getAttempts() {
      return attempts;
   }

   /**
    * Setters keep the given list reference, so later changes made by the caller show up here too.
    */
   public void setAttempts(List<IpslaDatasetDto> attempts) {
      this.attempts = attempts;
   }

   public List<IpslaDatasetDto> getLatencySrcDest() {
      return latencySrcDest;
   }

   public void setLatencySrcDest(List<IpslaDatasetDto> latencySrcDest) {
      this.latencySrcDest = latencySrcDest;
   }

   public List<IpslaDatasetDto> getLatencyDestSrc() {
      return latencyDestSrc;
   }

   public void setLatencyDestSrc(List<IpslaDatasetDto> latencyDestSrc) {
      this.latencyDestSrc = latencyDestSrc;
   }

   public List<IpslaDatasetDto> getJitterSrcDest() {
      return jitterSrcDest;
   }

   public void setJitterSrcDest(List<IpslaDatasetDto> jitterSrcDest) {
      this.jitterSrcDest = jitterSrcDest;
   }

   public List<IpslaDatasetDto> getJitterDestSrc() {
      return jitterDestSrc;
   }

   public void setJitterDestSrc(List<IpslaDatasetDto> jitterDestSrc) {
      this.jitterDestSrc = jitterDestSrc;
   }

   public List<IpslaDatasetDto> getPacketLossSrcDest() {
      return packetLossSrcDest;
   }

   public void setPacketLossSrcDest(List<IpslaDatasetDto> packetLossSrcDest) {
      this.packetLossSrcDest = packetLossSrcDest;
   }

   public List<IpslaDatasetDto> getPacketLossDestSrc() {
      return packetLossDestSrc;
   }

   public void setPacketLossDestSrc(List<IpslaDatasetDto> packetLossDestSrc) {
      this.packetLossDestSrc = packetLossDestSrc;
   }

   public List<IpslaDatasetDto> getMos() {
      return mos;
   }

   public void setMos(List<IpslaDatasetDto> mos) {
      this.mos = mos;
   }

   public List<DataPointDto> getError() {
      return error;
   }

   public void setError(List<DataPointDto> error) {
      this.error = error;
   }

   @Override
   public String toString() {
      // Each list prints through its own toString, e.g. attempts=[] when empty.
      return this.getClass().getSimpleName() + "[" +
            "attempts=" + attempts +
            ", latencySrcDest=" + latencySrcDest +
            ", latencyDestSrc=" + latencyDestSrc +
            ", jitterSrcDest=" + jitterSrcDest +
            ", jitterDestSrc=" + jitterDestSrc +
            ", packetLossSrcDest=" + packetLossSrcDest +
            ", packetLossDestSrc=" + packetLossDestSrc +
            ", mos=" + mos +
            ", error=" + error +
            "]";
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null || getClass() != obj.getClass())
         return false;
      IpslaJitterChartDto other = (IpslaJitterChartDto) obj;
      // List.equals compares size and then elements in order, so the same points in a different
      // order make two charts unequal.
      return Objects.equals(getAttempts(), other.getAttempts()) &&
            Objects.equals(getLatencySrcDest(), other.getLatencySrcDest()) &&
            Objects.equals(getLatencyDestSrc(), other.getLatencyDestSrc()) &&
            Objects.equals(getJitterSrcDest(), other.getJitterSrcDest()) &&
            Objects.equals(getJitterDestSrc(), other.getJitterDestSrc()) &&
            Objects.equals(getPacketLossSrcDest(), other.getPacketLossSrcDest()) &&
            Objects.equals(getPacketLossDestSrc(), other.getPacketLossDestSrc()) &&
            Objects.equals(getMos(), other.getMos()) &&
            Objects.equals(getError(), other.getError());
   }

   @Override
   public int hashCode() {
      // Seeds with 7 and folds in each list's hash with the multiplier 71. On a new instance every
      // empty list hashes to 1, giving 7*71^9 plus 71^8 + ... + 71 + 1, wrapped to int. The fields
      // must stay in step with equals.
      int hash = 7;
      hash = 71 * hash + Objects.hashCode(this.attempts);
      hash = 71 * hash + Objects.hashCode(this.latencySrcDest);
      hash = 71 * hash + Objects.hashCode(this.latencyDestSrc);
      hash = 71 * hash + Objects.hashCode(this.jitterSrcDest);
      hash = 71 * hash + Objects.hashCode(this.jitterDestSrc);
      hash = 71 * hash + Objects.hashCode(this.packetLossSrcDest);
      hash = 71 * hash + Objects.hashCode(this.packetLossDestSrc);
      hash = 71 * hash + Objects.hashCode(this.mos);
      hash = 71 * hash + Objects.hashCode(this.error);
      return hash;
   }

}
