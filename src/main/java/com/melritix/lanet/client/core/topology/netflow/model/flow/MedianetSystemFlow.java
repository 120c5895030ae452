/*
 * Aggregates media-quality metrics for a flow on top of the address, port, protocol and
 * application data that SystemFlow keeps. createFromEntry builds an instance from one
 * NetFlowEntry, reading each metric from the entry's flex data record or typed fields and turning
 * absent or invalid values into null. Each later entry goes through add, which hands the entry to
 * SystemFlow and then folds the new metrics in: the two loss counts are summed, while the other
 * merged metrics keep the larger of the stored and incoming values. The SSRC is part of equality,
 * so flows that SystemFlow treats as equal stay apart when their SSRC differs.
 */
package com.melritix.lanet.client.core.topology.netflow.model.flow;

import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.util.Objects;

public class MedianetSystemFlow extends SystemFlow {

   /**
    * Not changed by add; it is the only field here that equals and hashCode add to the SystemFlow
    * identity.
    */
   private Long rtpSsrc;
   private Double fractionLost;
   private Double interarrivalJitterMean;
   /**
    * Running sum over the constructor value and every added entry, exposed through
    * getLossEventCount.
    */
   private Long totalLossEventCount;
   /**
    * Set once at construction and never merged by add.
    */
   private Short dscpIpv6TrafficClass;

   /**
    * Summed like totalLossEventCount; the fields from packetsLostRate through mediaRoundTripTime
    * instead keep the largest value seen.
    */
   private Long packetLossCount;
   private Long packetsLostRate;
   private Double interarrivalJitterMin;
   private Double interarrivalJitterMax;
   private Long mediaBitRate;
   private Long mediaPacketRate;
   private Long mediaRoundTripTime;

   public MedianetSystemFlow(NFIpAddressBean sourceIpAddressBean, NFIpAddressBean destinationIpAddressBean, int srcPort, int destPort, int protocolIndex, int dscpValue,
                             LiveActionCountry srcCountryWrapper, LiveActionCountry dstCountryWrapper, ResolvedColorMappingDefinition resolvedColorMappingDefinition,
                             String applicationName, Long rtpSsrc, Double fractionLost, Double interarrivalJitterMean,
                             Long lossEventCount, Short dscpIpv6TrafficClass,Long packetLossCount, Long packetsLostRate,Double interarrivalJitterMin,
                             Double interarrivalJitterMax,Long mediaBitRate,Long mediaPacketRate,Long mediaRoundTripTime) {

      // Each metric is stored as given, nulls included; a null here stands for a value that was
      // absent or invalid in the source entry and is taken over by the first later add that
      // supplies one.
      super(sourceIpAddressBean, destinationIpAddressBean, srcPort, destPort, protocolIndex, dscpValue, srcCountryWrapper, dstCountryWrapper, resolvedColorMappingDefinition, applicationName);
      this.rtpSsrc = rtpSsrc;
      this.fractionLost = fractionLost;
      this.interarrivalJitterMean = interarrivalJitterMean;
      this.totalLossEventCount = lossEventCount;
      this.dscpIpv6TrafficClass = dscpIpv6TrafficClass;
      this.packetLossCount = packetLossCount;
      this.packetsLostRate = packetsLostRate;
      this.interarrivalJitterMin = interarrivalJitterMin;
      this.interarrivalJitterMax = interarrivalJitterMax;
      this.mediaBitRate = mediaBitRate;
      this.mediaPacketRate = mediaPacketRate;
      this.mediaRoundTripTime = mediaRoundTripTime;
   }

   public Long getRtpSsrc() {
      return rtpSsrc;
   }

   public Double getFractionLost() {
      return fractionLost;
   }

   public Long getPacketLossCount() {
      return packetLossCount;
   }

   public Long getPacketsLostRate() {
      return packetsLostRate;
   }

   public Double getInterarrivalJitterMin() {
      return interarrivalJitterMin;
   }

   public Double getInterarrivalJitterMax() {
      return interarrivalJitterMax;
   }

   public Long getMediaBitRate() {
      return mediaBitRate;
   }

   public Long getMediaPacketRate() {
      return mediaPacketRate;
   }

   public Long getMediaRoundTripTime() {
      return mediaRoundTripTime;
   }

   /**
    * Keeps the larger fraction: stored 0.02 with input 0.05 becomes 0.05, then input 0.01 leaves
    * 0.05. A stored null takes any non-null input, and a null input changes nothing, so the
    * comparison never unboxes a null.
    */
   public void addFractionLost(Double fractionLost) {
      if (this.fractionLost == null && fractionLost != null) {
         this.fractionLost = fractionLost;
      } else if (fractionLost != null && fractionLost > this.fractionLost) {
         this.fractionLost = fractionLost;
      }
   }

   public Double getInterarrivalJitterMean() {
      return interarrivalJitterMean;
   }

   /**
    * Same keep-the-larger rule as addFractionLost, with both sides checked for null before
    * comparing.
    */
   public void addInterarrivalJitterMean(Double interarrivalJitterMean) {
      if (this.interarrivalJitterMean == null && interarrivalJitterMean != null) {
         this.interarrivalJitterMean = interarrivalJitterMean;
      } else if (interarrivalJitterMean != null && this.interarrivalJitterMean != null && interarrivalJitterMean > this.interarrivalJitterMean) {
         this.interarrivalJitterMean = interarrivalJitterMean;
      }
   }

   /**
    * Returns the total summed across all merged entries, not the count from the latest one.
    */
   public Long getLossEventCount() {
      return totalLossEventCount;
   }

   /**
    * Sums counts: stored 5 plus input 3 gives 8. A null input is ignored and a null total takes
    * the input as it is; Long addition wraps silently on overflow.
    */
   private void addLossEventCount(Long lossEventCount) {
      if (this.totalLossEventCount == null && lossEventCount != null) {
         this.totalLossEventCount = lossEventCount;
      } else if (this.totalLossEventCount != null && lossEventCount != null) {
         this.totalLossEventCount += lossEventCount;
      }
   }

   public Short getDscpIpv6TrafficClass() {
      return dscpIpv6TrafficClass;
   }

   /**
    * The loss-event total is printed under the lossEventCount label, and the SystemFlow text is
    * nested at the end.
    */
   @Override
   public String toString() {
      return "MedianetSystemFlow [rtpSsrc=" + rtpSsrc + ", fractionLost=" + fractionLost + ", interarrivalJitterMean=" + interarrivalJitterMean
             + ", lossEventCount=" + totalLossEventCount + ", dscpIpv6TrafficClass=" + dscpIpv6TrafficClass + ", packetLossCount=" + packetLossCount + ", interarrivalJitterMin="
             + interarrivalJitterMin + ", interarrivalJitterMax=" + interarrivalJitterMax + ", mediaBitRate=" + mediaBitRate + ", mediaPacketRate=" + mediaPacketRate
             + ", mediaRoundTripTime=" + mediaRoundTripTime + ", toString()=" + super.toString() + "]";
   }

   /**
    * Same summing as addLossEventCount, but add passes null here when the record has no
    * packet-loss count, so the total stays untouched rather than adding zero.
    */
   private void addPacketLossCount(Long packetLossCount) {
      if (this.packetLossCount == null && packetLossCount != null) {
         this.packetLossCount = packetLossCount;
      } else if (this.packetLossCount != null && packetLossCount != null) {
         this.packetLossCount += packetLossCount;
      }
   }

   /**
    * Keeps the peak rate: stored 4 with input 7 becomes 7, then input 2 leaves 7; null on either
    * side only matters when the stored value is null.
    */
   private void addPacketsLostRate(Long packetsLostRate) {
      if (this.packetsLostRate == null && packetsLostRate != null) {
         this.packetsLostRate = packetsLostRate;
      } else if (this.packetsLostRate != null && packetsLostRate != null && packetsLostRate > this.packetsLostRate) {
         this.packetsLostRate = packetsLostRate;
      }
   }

   private void addJitterMin(Double interarrivalJitterMin) {
      if (this.interarrivalJitterMin == null && interarrivalJitterMin != null) {
         this.interarrivalJitterMin = interarrivalJitterMin;
      }
      if (interarrivalJitterMin != null && this.interarrivalJitterMin != null && interarrivalJitterMin > this.interarrivalJitterMin) {
         this.interarrivalJitterMin = interarrivalJitterMin;
      }
   }

   /**
    * Keeps the largest jitter maximum seen; a null input never replaces a stored value.
    */
   private void addJitterMax(Double interarrivalJitterMax) {
      if (this.interarrivalJitterMax == null && interarrivalJitterMax != null) {
         this.interarrivalJitterMax = interarrivalJitterMax;
      } else if (interarrivalJitterMax != null && this.interarrivalJitterMax != null && interarrivalJitterMax > this.interarrivalJitterMax) {
         this.interarrivalJitterMax = interarrivalJitterMax;
      }
   }

   /**
    * Bit rate, packet rate and round-trip time below all keep the largest non-null value seen, in
    * the same pattern.
    */
   private void addMediaBitRate(Long mediaBitRate) {
      if (this.mediaBitRate == null && mediaBitRate != null) {
         this.mediaBitRate = mediaBitRate;
      } else if (mediaBitRate != null && this.mediaBitRate != null && mediaBitRate > this.mediaBitRate) {
         this.mediaBitRate = mediaBitRate;
      }
   }

   private void addMediaPacketRate(Long mediaPacketRate) {
      if (this.mediaPacketRate == null && mediaPacketRate != null) {
         this.mediaPacketRate = mediaPacketRate;
      } else if (mediaPacketRate != null && this.mediaPacketRate != null && mediaPacketRate > this.mediaPacketRate) {
         this.mediaPacketRate = mediaPacketRate;
      }
   }

   private void addMediaRoundTripTime(Long mediaRoundTripTime) {
      if (this.mediaRoundTripTime == null && mediaRoundTripTime != null) {
         this.mediaRoundTripTime = mediaRoundTripTime;
      } else if (mediaRoundTripTime != null && this.mediaRoundTripTime != null && mediaRoundTripTime > this.mediaRoundTripTime) {
         this.mediaRoundTripTime = mediaRoundTripTime;
      }
   }

   @Override
   public void add(NetFlowEntry netFlowEntry) {
      // The base flow data is merged by SystemFlow before the medianet metrics are folded in.
      super.add(netFlowEntry);
      // These three default to zero, unlike the other metrics, so a missing value adds nothing to
      // the loss-event total and turns a null fraction lost or jitter mean into 0.0.
      Double fractionLost = 0.0;
      Double jitterMean = 0.0;
      Long lossEventCount = 0L;

      Double fractionLostOrNull = NetFlowEntryBusinessLogic.getFractionLostOrNull(netFlowEntry.getFlexDataRecord());
      if (fractionLostOrNull != null) {
         fractionLost = fractionLostOrNull;
      }

      // Only a present, valid jitter field replaces the zero default.
      FFMedianetInterarrivalJitter jitterValue = netFlowEntry.getInterarrivalJitterMean();
      if (jitterValue != null && !jitterValue.isInvalid()) {
         jitterMean = jitterValue.getObjectValue();
      }

      FFMedianetLongValue eventValue = netFlowEntry.getLossEventCount();
      if (eventValue != null && !eventValue.isInvalid()) {
         lossEventCount = eventValue.getRawValue();
      }

      Long packetLostCount = NetFlowEntryBusinessLogic.getPacketLossCountOrNull(netFlowEntry.getFlexDataRecord());
      Long packetsLostRate = NetFlowEntryBusinessLogic.getPacketsLostRate(netFlowEntry.getFlexDataRecord());
      FFMedianetInterarrivalJitter interarrivalJitterMin = netFlowEntry.getInterarrivalJitterMin();
      FFMedianetInterarrivalJitter interarrivalJitterMax = netFlowEntry.getInterarrivalJitterMax();
      // Fetched by information element with a default built from an empty byte array; the result
      // is cast to FFMedianetLongValue and still passes the null and isInvalid test before its
      // value is used.
      FFMedianetLongValue mediaBitRate = (FFMedianetLongValue) netFlowEntry.getFieldValue(SnmpInfoElements.MEAN_MEDIA_BIT_RATE, new FFMedianetLongValue(new byte[0]));
      FFMedianetLongValue mediaPacketRate = (FFMedianetLongValue) netFlowEntry.getFieldValue(SnmpInfoElements.MEDIA_PACKET_RATE, new FFMedianetLongValue(new byte[0]));
      FFMedianetLongValue mediaRoundTripTime = netFlowEntry.getRoundTripTime();
      // The values from packetLostCount on enter as null when absent or invalid, which leaves the
      // stored metric unchanged.
      addFractionLost(fractionLost);
      addInterarrivalJitterMean(jitterMean);
      addLossEventCount(lossEventCount);
      addPacketLossCount(packetLostCount);
      addPacketsLostRate(packetsLostRate);
      addJitterMin(interarrivalJitterMin!=null && !interarrivalJitterMin.isInvalid() ? interarrivalJitterMin.getObjectValue() : null);
      addJitterMax(interarrivalJitterMax!=null && !interarrivalJitterMax.isInvalid() ? interarrivalJitterMax.getObjectValue() : null);
      addMediaBitRate(mediaBitRate!=null && !mediaBitRate.isInvalid() ? mediaBitRate.getObjectValue() : null);
      addMediaPacketRate(mediaPacketRate!=null && !mediaPacketRate.isInvalid() ? mediaPacketRate.getObjectValue() : null);
      addMediaRoundTripTime(mediaRoundTripTime!=null && !mediaRoundTripTime.isInvalid() ? mediaRoundTripTime.getObjectValue() : null);

   }

   /**
    * Builds a flow from a single entry without calling add, so here an absent fraction lost,
    * jitter mean or loss-event count stays null instead of becoming zero. Ports and DSCP come from
    * the caller rather than from the entry.
    */
   public static MedianetSystemFlow createFromEntry(NetFlowEntry netFlowEntry, int sourcePort, int destPort, int dscp, CustomApplicationResolver customApplicationResolver,
         PortAssignmentsManager portAssignmentsManager) {

      Double fractionLost = NetFlowEntryBusinessLogic.getFractionLostOrNull(netFlowEntry.getFlexDataRecord());
      Long packetLossCount = NetFlowEntryBusinessLogic.getPacketLossCountOrNull(netFlowEntry.getFlexDataRecord());
      Long packetsLostRate = NetFlowEntryBusinessLogic.getPacketsLostRate(netFlowEntry.getFlexDataRecord());
      Double jitterMean = null;
      FFMedianetInterarrivalJitter jitterValue = netFlowEntry.getInterarrivalJitterMean();
      if (jitterValue != null && !jitterValue.isInvalid()) {
         jitterMean = jitterValue.getObjectValue();
      }

      Long lossEventCount = null;
      FFMedianetLongValue eventValue = netFlowEntry.getLossEventCount();
      if (eventValue != null && !eventValue.isInvalid()) {
         lossEventCount = eventValue.getRawValue();
      }

      // Address, protocol, country and application are read through NFEntryUtil, as are the SSRC
      // and traffic class in the constructor call; the entry's filter match value becomes the
      // color mapping.
      NFIpAddressBean srcIpAddressBean = NFEntryUtil.getSrcIpAddressBean(netFlowEntry);
      NFIpAddressBean destIpAddressBean = NFEntryUtil.getDestIpAddressBean(netFlowEntry);
      int protocolIndex = NFEntryUtil.getProtocolIndex(netFlowEntry);
      LiveActionCountry sourceCountry = NFEntryUtil.getSourceCountry(netFlowEntry);
      LiveActionCountry destCountry = NFEntryUtil.getDestinationCountry(netFlowEntry);
      String portApplication = NFEntryUtil.getApplication(netFlowEntry);
      FFMedianetInterarrivalJitter interarrivalJitterMin = netFlowEntry.getInterarrivalJitterMin();
      FFMedianetInterarrivalJitter interarrivalJitterMax = netFlowEntry.getInterarrivalJitterMax();
      FFMedianetLongValue mediaBitRate =  (FFMedianetLongValue)  netFlowEntry.getFieldValue(SnmpInfoElements.MEAN_MEDIA_BIT_RATE, new FFMedianetLongValue(new byte[0]));
      FFMedianetLongValue mediaPacketRate = (FFMedianetLongValue)  netFlowEntry.getFieldValue(SnmpInfoElements.MEDIA_PACKET_RATE, new FFMedianetLongValue(new byte[0]));
      FFMedianetLongValue mediaRoundTripTime = netFlowEntry.getRoundTripTime();


      MedianetSystemFlow tempSystemFlow = new MedianetSystemFlow(srcIpAddressBean, destIpAddressBean, sourcePort, destPort, protocolIndex, dscp, sourceCountry, destCountry, netFlowEntry.getFilterMatchValue(),
          portApplication, NFEntryUtil.getRtpSsrc(netFlowEntry), fractionLost, jitterMean, lossEventCount, NFEntryUtil.getDscpIpv6TrafficClass(netFlowEntry)
          , packetLossCount, packetsLostRate,interarrivalJitterMin!=null && !interarrivalJitterMin.isInvalid() ? interarrivalJitterMin.getObjectValue() : null,
          interarrivalJitterMax!=null && !interarrivalJitterMax.isInvalid() ? interarrivalJitterMax.getObjectValue() : null,
          mediaBitRate !=null && !mediaBitRate.isInvalid() ? mediaBitRate.getObjectValue() : null,
          mediaPacketRate!=null && !mediaPacketRate.isInvalid() ? mediaPacketRate.getObjectValue() : null,
          mediaRoundTripTime!=null && !mediaRoundTripTime.isInvalid() ? mediaRoundTripTime.getObjectValue() : null
      );
      // The TTL is recorded against the reporting device's serial after construction, since the
      // constructor takes no TTL.
      tempSystemFlow.setIpTtlForDevice(netFlowEntry.getDeviceSerial(), NFEntryUtil.getIpTtl(netFlowEntry));

      return tempSystemFlow;
   }

   @Override
   public int hashCode() {
      // Mixes the SSRC into the SystemFlow hash with the multiplier 31, using 0 for a null SSRC,
      // so flows equal under equals also hash alike.
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((rtpSsrc == null) ? 0 : rtpSsrc.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (!super.equals(obj))
         return false;
      // An exact class match is required, so an instance of a subclass is never equal to a
      // MedianetSystemFlow.
      if (getClass() != obj.getClass())
         return false;
      MedianetSystemFlow other = (MedianetSystemFlow) obj;
      // Objects.equals counts two null SSRCs as equal.
      return Objects.equals(rtpSsrc, other.rtpSsrc);
   }

}
