/*
 * Models one ICMP jitter IP SLA operation as an immutable value that changes only through
 * copy-on-write setters. The two public constructors take their statistics, frequency, timeout and
 * threshold values from IpSlaConstants and pass null for enhanced history, ToS, tag, owner and
 * VRF. Both public constructors delegate to one private constructor, and every setter also calls
 * it with all current fields and one value replaced. A setter returns the same instance when the
 * new value equals the current one, so callers must keep the returned object. equals and hashCode
 * use one shared set of fields, which leaves out filter type, livesKept and bucketsKept.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.Objects;

/**
 * Adds a packet count and a packet interval to the inherited settings. Inherited fields such as
 * id, destAddress and vrf are read directly, not through getters, in every copy setter, in equals,
 * in hashCode and in toString.
 */
public class IcmpJitterIpSla extends IpSlaVrf {

   /**
    * Not validated in this class. The three-argument constructor fills it from
    * IpSlaConstants.JITTER_NUMBER_OF_PACKETS, while the five-argument constructor and setPackets
    * store whatever they receive, null included.
    */
   private final Integer packets;

   /**
    * Not validated in this class. The three-argument constructor fills it from
    * IpSlaConstants.JITTER_PACKET_INTERVAL, while the five-argument constructor and setInterval
    * store any value given, null included.
    */
   private final Integer interval;

   /**
    * Takes destAddress before sourceAddress, which is the reverse of the private constructor. The
    * delegation below swaps them back, so keep the two orders apart when writing new callers.
    */
   public IcmpJitterIpSla(
         String id,
         String destAddress,
         String sourceAddress) {

      // The five nulls after the threshold fill enhanced history interval, enhanced history
      // bucket, ToS, tag and owner, and the final null is the VRF. Set these afterwards through
      // the copy setters, each of which yields a new instance.
      this(id,
           sourceAddress,
           destAddress,
           IpSlaConstants.HOURS_OF_STATS_KEPT,
           IpSlaConstants.DIST_OF_STATS_KEPT,
           IpSlaConstants.STATS_DIST_INTERVAL,
           IpSlaConstants.FREQUENCY_DEFAULT,
           IpSlaConstants.TIMEOUT,
           IpSlaConstants.THRESHOLD,
           null,
           null,
           null,
           null,
           null,
           IpSlaConstants.JITTER_NUMBER_OF_PACKETS,
           IpSlaConstants.JITTER_PACKET_INTERVAL,
           null);
   }

   /**
    * Same as the short constructor, except that packets and interval come from the caller instead
    * of the jitter defaults. Arguments keep the same destination-then-source order.
    */
   public IcmpJitterIpSla(
         String id,
         String destAddress,
         String sourceAddress,
         Integer packets,
         Integer interval) {

      this(id,
           sourceAddress,
           destAddress,
           IpSlaConstants.HOURS_OF_STATS_KEPT,
           IpSlaConstants.DIST_OF_STATS_KEPT,
           IpSlaConstants.STATS_DIST_INTERVAL,
           IpSlaConstants.FREQUENCY_DEFAULT,
           IpSlaConstants.TIMEOUT,
           IpSlaConstants.THRESHOLD,
           null,
           null,
           null,
           null,
           null,
           packets,
           interval,
           null);
   }

   /**
    * Full-field constructor shared by both public constructors and by every copy setter. Source
    * comes before destination here, and both are plain Strings, so a swapped call site would still
    * compile; each call must match this order.
    */
   private IcmpJitterIpSla(
         String id,
         String sourceAddress,
         String destAddress,
         Integer hoursOfStatsKept,
         Integer distOfStatsKept,
         Integer statsDistInterval,
         Integer frequency,
         Integer timeout,
         Integer threshold,
         Integer enhancedHistoryInterval,
         Integer enhancedHistoryBucket,
         Integer tos,
         String tag,
         String owner,
         Integer packets,
         Integer interval,
         String vrf) {

      // Filter type is always FilterType.NA for this class, whatever path built the instance. The
      // two arguments after statsDistInterval are always passed as null.
      super(id,
            sourceAddress,
            destAddress,
            FilterType.NA,
            hoursOfStatsKept,
            distOfStatsKept,
            statsDistInterval,
            null,
            null,
            frequency,
            timeout,
            threshold,
            enhancedHistoryInterval,
            enhancedHistoryBucket,
            tos,
            tag,
            owner,
            vrf);
      // Java requires the super(...) call to come first, so destAddress is checked only after the
      // superclass constructor has already run with it. Copies made by setDestAddress pass through
      // this same check.
      ValidationUtils.checkNull(destAddress);
      // Every instance, including each copy made by a setter, gets Type.ICMP_JITTER, and both
      // equals and hashCode include this value.
      this.type = Type.ICMP_JITTER;

      this.packets = packets;
      this.interval = interval;
   }

   // ==========================================================================
   // Copy pattern

   @Override
   public IcmpJitterIpSla setDestAddress(String destAddress) {
      // Objects.equals treats two nulls as equal, so passing the current value, null included,
      // returns this and skips the copy. A caller comparing with == therefore sees the same object
      // when nothing changed.
      if (Objects.equals(this.destAddress, destAddress)) {
         return this;
      }

      // Copies every other field unchanged into a fresh instance and leaves the original
      // untouched.
      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * No null check for sourceAddress happens in this class, so a null that differs from the
    * current value is stored in the copy as given.
    */
   @Override
   public IcmpJitterIpSla setSourceAddress(String sourceAddress) {
      if (Objects.equals(this.sourceAddress, sourceAddress)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * The original keeps its old id, so any collection already holding it is unaffected. The copy
    * differs from it in equals and hashCode, because both of them include id.
    */
   @Override
   public IcmpJitterIpSla setId(String id) {
      if (Objects.equals(this.id, id)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Nothing changes because filterType is not used in {@link Type#ICMP_JITTER}.
    */
   @Override
   public IcmpJitterIpSla setFilterType(FilterType filterType) {
      // Nothing changes because filterType is not used in icmp-jitter.
      return this;
   }

   /**
    * Like the other statistics setters, this accepts any Integer, including null or negative
    * values, because no range check is made in this class.
    */
   @Override
   public IcmpJitterIpSla setHoursOfStatsKept(Integer hoursOfStatsKept) {
      if (Objects.equals(this.hoursOfStatsKept, hoursOfStatsKept)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Follows the same rule: an equal value returns this, and any other value produces a copy with
    * only this field changed.
    */
   @Override
   public IcmpJitterIpSla setDistOfStatsKept(Integer distOfStatsKept) {
      if (Objects.equals(this.distOfStatsKept, distOfStatsKept)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Follows the same rule: an equal value returns this, and any other value produces a copy with
    * only this field changed.
    */
   @Override
   public IcmpJitterIpSla setStatsDistInterval(Integer statsDistInterval) {
      if (Objects.equals(this.statsDistInterval, statsDistInterval)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   @Override
   public IcmpJitterIpSla setLivesKept(Integer livesKept) {
      // Nothing changes because livesKept is not used in icmp-jitter.
      return this;
   }

   @Override
   public IcmpJitterIpSla setBucketsKept(Integer bucketsKept) {
      // Nothing changes because bucketsKept is not used in icmp-jitter.
      return this;
   }

   /**
    * Frequency is stored as given. The public constructors start it at
    * IpSlaConstants.FREQUENCY_DEFAULT.
    */
   @Override
   public IcmpJitterIpSla setFrequency(Integer frequency) {
      if (Objects.equals(this.frequency, frequency)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Timeout is stored as given, with no check against frequency or threshold in this class. The
    * public constructors start it at IpSlaConstants.TIMEOUT.
    */
   @Override
   public IcmpJitterIpSla setTimeout(Integer timeout) {
      if (Objects.equals(this.timeout, timeout)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Threshold is stored as given. The public constructors start it at IpSlaConstants.THRESHOLD.
    */
   @Override
   public IcmpJitterIpSla setThreshold(Integer threshold) {
      if (Objects.equals(this.threshold, threshold)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Both values must match for the no-op path. For example, if the current pair is (20, 15), a
    * call with (20, 15) returns this, while (20, 30) fails the second test and returns a copy
    * carrying 20 and 30.
    */
   @Override
   public IcmpJitterIpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket) {
      if (Objects.equals(this.enhancedHistoryInterval, enhancedHistoryInterval)
          && Objects.equals(this.enhancedHistoryBucket, enhancedHistoryBucket)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * ToS starts as null from both public constructors. A non-null value here produces a copy.
    */
   @Override
   public IcmpJitterIpSla setTos(Integer tos) {
      if (Objects.equals(this.tos, tos)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Tag starts as null from both public constructors. Setting it back to null on an instance that
    * has a tag produces a new copy with null.
    */
   @Override
   public IcmpJitterIpSla setTag(String tag) {
      if (Objects.equals(this.tag, tag)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Owner starts as null from both public constructors and is compared with Objects.equals like
    * the other fields.
    */
   @Override
   public IcmpJitterIpSla setOwner(String owner) {
      if (Objects.equals(this.owner, owner)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Not an override, because packets belongs to this class only, so this setter can be reached
    * only through an IcmpJitterIpSla reference.
    */
   public IcmpJitterIpSla setPackets(Integer packets) {
      if (Objects.equals(this.packets, packets)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Not an override, because interval belongs to this class only. Apart from that it follows the
    * same return-this-or-copy rule as the other setters.
    */
   public IcmpJitterIpSla setInterval(Integer interval) {
      if (Objects.equals(this.interval, interval)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   /**
    * Trims before comparing. For example, with a current vrf of "red", a call to setVrf(" red ")
    * trims to "red", matches, and returns this. A null argument skips trimming and is compared as
    * null. Only this setter trims; the constructors in this class store vrf as given.
    */
   @Override
   public IcmpJitterIpSla setVrf(String vrf) {
      if (vrf != null) {
         vrf = vrf.trim();
      }

      if (Objects.equals(this.vrf, vrf)) {
         return this;
      }

      return new IcmpJitterIpSla(id,
                                 sourceAddress,
                                 destAddress,
                                 hoursOfStatsKept,
                                 distOfStatsKept,
                                 statsDistInterval,
                                 frequency,
                                 timeout,
                                 threshold,
                                 enhancedHistoryInterval,
                                 enhancedHistoryBucket,
                                 tos,
                                 tag,
                                 owner,
                                 packets,
                                 interval,
                                 vrf);
   }

   // ==========================================================================
   // Getter

   public Integer getPackets() {
      return packets;
   }

   public Integer getInterval() {
      return interval;
   }

   // ========================================================================
   // Others

   @Override
   public String toString() {
      // Prints every field, including filterType, livesKept and bucketsKept, which equals and
      // hashCode leave out.
      return "IcmpJitterIpSla[id=" + id
             + ", type=" + type
             + ", filterType=" + filterType
             + ", hoursOfStatsKept=" + hoursOfStatsKept
             + ", distOfStatsKept=" + distOfStatsKept
             + ", statsDistInterval=" + statsDistInterval
             + ", livesKept=" + livesKept
             + ", bucketsKept=" + bucketsKept
             + ", frequency=" + frequency
             + ", timeout=" + timeout
             + ", threshold=" + threshold
             + ", enhancedHistoryInterval=" + enhancedHistoryInterval
             + ", enhancedHistoryBucket=" + enhancedHistoryBucket
             + ", tos=" + tos
             + ", tag=" + tag
             + ", owner=" + owner
             + ", destAddress=" + destAddress
             + ", sourceAddress=" + sourceAddress
             + ", packets=" + packets
             + ", interval=" + interval
             + ", vrf=" + vrf + "]";
   }

   /**
    * Accepts any IcmpJitterIpSla, subclasses included, then compares field by field with
    * Objects.equals, so a null field matches only null.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      if (!(o instanceof IcmpJitterIpSla)) {
         return false;
      }

      IcmpJitterIpSla icmpJitterIpSla = (IcmpJitterIpSla) o;
      // filterType, livesKept and bucketsKept are not compared. filterType is always NA in this
      // class, so leaving it out cannot make two instances of this class differ in equality.
      return Objects.equals(this.id, icmpJitterIpSla.id)
             && Objects.equals(this.type, icmpJitterIpSla.type)
             && Objects.equals(this.hoursOfStatsKept, icmpJitterIpSla.hoursOfStatsKept)
             && Objects.equals(this.distOfStatsKept, icmpJitterIpSla.distOfStatsKept)
             && Objects.equals(this.statsDistInterval, icmpJitterIpSla.statsDistInterval)
             && Objects.equals(this.frequency, icmpJitterIpSla.frequency)
             && Objects.equals(this.timeout, icmpJitterIpSla.timeout)
             && Objects.equals(this.threshold, icmpJitterIpSla.threshold)
             && Objects.equals(this.enhancedHistoryInterval, icmpJitterIpSla.enhancedHistoryInterval)
             && Objects.equals(this.enhancedHistoryBucket, icmpJitterIpSla.enhancedHistoryBucket)
             && Objects.equals(this.tos, icmpJitterIpSla.tos)
             && Objects.equals(this.tag, icmpJitterIpSla.tag)
             && Objects.equals(this.owner, icmpJitterIpSla.owner)
             && Objects.equals(this.destAddress, icmpJitterIpSla.destAddress)
             && Objects.equals(this.sourceAddress, icmpJitterIpSla.sourceAddress)
             && Objects.equals(this.packets, icmpJitterIpSla.packets)
             && Objects.equals(this.interval, icmpJitterIpSla.interval)
             && Objects.equals(this.vrf, icmpJitterIpSla.vrf);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the fields that equals compares, so equal instances always produce equal
      // hashes. Add or remove a field in both methods together.
      return Objects.hash(id,
                          type,
                          hoursOfStatsKept,
                          distOfStatsKept,
                          statsDistInterval,
                          frequency,
                          timeout,
                          threshold,
                          enhancedHistoryInterval,
                          enhancedHistoryBucket,
                          tos,
                          tag,
                          owner,
                          destAddress,
                          sourceAddress,
                          packets,
                          interval,
                          vrf);
   }
}
