/*
 * Turns a flex-flow reason field's bytes into a readable label. getObjectValue returns a cached
 * string when it has one. Otherwise, if an options mapper with a value processor is set, it looks
 * this field up in the mapper's options map and formats the processor's value, or falls back to a
 * hex string. Without such a mapper it uses a fixed table of integer codes. The mapper must be set
 * before the first getObjectValue call, because the result is cached and never recomputed.
 * compareTo orders instances by label, and isRouteChangeOrOutOfPolicyEvent classifies the decoded
 * integer by range.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * The raw value is the int decoded from the stored bytes. The object value is a String label,
 * resolved either through an optional options mapper or through the hard-coded table.
 */
public class FFPfrReason extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldMappedValue<String, String, Integer>, Comparable<FFPfrReason> {

  /**
   * Optional source of labels. It is only consulted when it and its value processor are both
   * non-null.
   */
  private FlexFlowOptionsMapper flexFlowOptionsMapper;
  /**
   * Cache of the resolved label. It is written on the first getObjectValue call and never cleared,
   * so later changes to the mapper do not affect an instance that has already been read.
   */
  private String objectValue;

  public FFPfrReason(byte[] value) {
    super(value);
  }

  /**
   * Wraps a single byte into a one-element array, so getRawValue decodes just that byte.
   */
  public FFPfrReason(byte value) {
    super(new byte[] {value});
  }

  @Override
  public FFPfrReason newInstance(byte[] value) {
    return new FFPfrReason(value);
  }

  @Override
  public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
    this.flexFlowOptionsMapper = flexFlowOptionsMapper;
  }

  @Override
  public String getMappedObjectValue() {
    return getObjectValue();
  }

  @Override
  public String getObjectValue() {
    // A cached label, including one from the hex fallback, short-circuits all lookups.
    if (objectValue != null) {
      return objectValue;
    }
    // If either the mapper or its processor is missing, the fixed table decides the label, and
    // that result is cached too.
    if (flexFlowOptionsMapper == null || flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor() == null) {
      objectValue = getObjectValueHardCoded();
      return objectValue;
    }
    Map<Object, NetFlowEntry> entryMap = flexFlowOptionsMapper.getOptionsMap();
    // The options map is keyed by field-value objects, and this instance itself is the lookup key.
    NetFlowEntry entry = entryMap.get(this);
    if (entry != null) {
      // returnObject is typed Object, so a null from the processor becomes the string "null"
      // rather than null.
      final Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
      objectValue = String.valueOf(returnObject);
      return objectValue;
    }
    // Mapper present but no entry for this value: the label is "0x" plus the lowercase hex of the
    // stored bytes, for example bytes 01 0a give "0x010a".
    objectValue =  "0x" + new String(Hex.encodeHex(getByteValue()));
    return objectValue;
  }

  /**
   * Linear chain of equality checks on the decoded int. Codes fall into separate numeric blocks
   * starting at 65536, 131072, 16777216 and 16842752, and any value not listed returns the hex
   * form of the bytes. This method is not cached by itself; getObjectValue caches its result.
   */
  public String getObjectValueHardCoded() {
    int rawValue = getRawValue();
    // Example: a decoded value of 65538 returns "Interface down", and 65537 returns "Activating
    // unused forced targets".
    if (rawValue == 65536) {
      return "";
    }
    if (rawValue == 65537) {
      return "Activating unused forced targets";
    }
    if (rawValue == 65538) {
      return "Interface down";
    }
    if (rawValue == 65539) {
      return "Uncontrol: new probe target assigned";
    }
    if (rawValue == 65540) {
      return "Uncontrol: new target assigned";
    }
    if (rawValue == 65541) {
      return "Border down";
    }
    if (rawValue == 65542) {
      return "Uncontrol non-optimized prefix";
    }
    if (rawValue == 65543) {
      return "Recontrol Null0 prefix";
    }
    if (rawValue == 65544) {
      return "Recontrol sinkhole prefix";
    }
    if (rawValue == 65545) {
      return "Mode route change";
    }
    if (rawValue == 65546) {
      return "Prefix Enabled";
    }
    if (rawValue == 65547) {
      return "Uncontrol due to mode monitor change";
    }
    if (rawValue == 65548) {
      return "Inside";
    }
    if (rawValue == 65549) {
      return "Forced next hop";
    }
    if (rawValue == 65550) {
      return "Forward to Null0";
    }
    if (rawValue == 65551) {
      return "Clear one prefix";
    }
    if (rawValue == 65552) {
      return "Clear one traffic-class";
    }
    if (rawValue == 65553) {
      return "Grant Updated";
    }
    if (rawValue == 65554) {
      return "Traffic-class in fast mode";
    }
    if (rawValue == 65555) {
      return "PBR BR Topology changed";
    }
    if (rawValue == 65556) {
      return "PBR requirement not met";
    }
    if (rawValue == 65557) {
      return "Probe frequency changed";
    }
    if (rawValue == 65558) {
      return "Forced target assigned/removed/modified";
    }
    if (rawValue == 65559) {
      return "Policy changed: added a new forced probe target";
    }
    if (rawValue == 65560) {
      return "Using forced assign target now";
    }
    if (rawValue == 65561) {
      return "First target with dscp added";
    }
    if (rawValue == 65562) {
      return "Using longest match target now";
    }
    if (rawValue == 65563) {
      return "Last Target with dscp removed";
    }
    if (rawValue == 65564) {
      return "Couldn't monitor";
    }
    if (rawValue == 65565) {
      return "Couldn't control";
    }
    if (rawValue == 65566) {
      return "Application control on border router failed";
    }
    if (rawValue == 65567) {
      return "Tried all protocols but couldn't control";
    }
    if (rawValue == 65568) {
      return "Exclude prefix failed";
    }
    if (rawValue == 65569) {
      return "ipflow_rest failed on %u borders";
    }
    if (rawValue == 65570) {
      return "Couldn't exclude";
    }
    if (rawValue == 65571) {
      return "Don't downgrade all entrances";
    }
    if (rawValue == 65572) {
      return "Max downgrade";
    }
    if (rawValue == 65573) {
      return "Can't select entrances";
    }
    if (rawValue == 65574) {
      return "Unhandled OOP reason in Choose Exit";
    }
    if (rawValue == 65575) {
      return "OOP, mode select-exit good";
    }
    if (rawValue == 65576) {
      return "Couldn't find the best exit in all link groups";
    }
    if (rawValue == 65577) {
      return "Couldn't find the best exit";
    }
    if (rawValue == 65578) {
      return "Failed to control route";
    }
    if (rawValue == 65579) {
      return "End of probing";
    }
    if (rawValue == 65580) {
      return "Retry forced next hop";
    }
    if (rawValue == 65581) {
      return "No status in prefix timeout";
    }
    if (rawValue == 65582) {
      return "Couldn't choose exit in prefix timeout";
    }
    if (rawValue == 65583) {
      return "Inconsistent view";
    }
    if (rawValue == 65584) {
      return "Unable to send control message";
    }
    if (rawValue == 65585) {
      return "NBAR id state updated";
    }
    if (rawValue == 65586) {
      return "Controlled exit is not current";
    }
    if (rawValue == 65587) {
      return "Exit mismatch";
    }
    if (rawValue == 65588) {
      return "Controlled exit is not current for update";
    }
    if (rawValue == 65589) {
      return "Unknown exit";
    }
    if (rawValue == 65590) {
      return "New exit while INPOLICY";
    }
    if (rawValue == 65591) {
      return "Couldn't control passive prefix in special mode";
    }
    if (rawValue == 65592) {
      return "Remote stats not found";
    }
    if (rawValue == 65593) {
      return "NBAR Internal interface added/removed";
    }
    if (rawValue == 65594) {
      return "No Passive Data";
    }
    if (rawValue == 65595) {
      return "Probe number of packets changed";
    }
    if (rawValue == 65596) {
      return "Unknown";
    }
    // Second block. isRouteChangeOrOutOfPolicyEvent treats every code here except 131072 as a
    // route-change or out-of-policy event.
    if (rawValue == 131072) {
      return "None";
    }
    if (rawValue == 131073) {
      return "Delay";
    }
    if (rawValue == 131074) {
      return "Loss";
    }
    if (rawValue == 131075) {
      return "Unreachable";
    }
    if (rawValue == 131076) {
      return "Cost";
    }
    if (rawValue == 131077) {
      return "Utilization";
    }
    if (rawValue == 131078) {
      return "Range";
    }
    if (rawValue == 131079) {
      return "Random due to Tie";
    }
    if (rawValue == 131080) {
      return "Monitor";
    }
    if (rawValue == 131081) {
      return "Discover";
    }
    if (rawValue == 131082) {
      return "Non-OER";
    }
    if (rawValue == 131083) {
      return "Timer Expired";
    }
    if (rawValue == 131084) {
      return "Inpolicy Found";
    }
    if (rawValue == 131085) {
      return "Unable to probe";
    }
    if (rawValue == 131086) {
      return "Jitter";
    }
    if (rawValue == 131087) {
      return "MOS";
    }
    if (rawValue == 131088) {
      return "RSVP recomp excl";
    }
    if (rawValue == 131089) {
      return "RSVP recomp incl";
    }
    if (rawValue == 131090) {
      return "Round-Robin due to Tie";
    }
    if (rawValue == 131091) {
      return "unknown";
    }
    // Third block, running from 16777216 to 16777226.
    if (rawValue == 16777216) {
      return "DOWN";
    }
    if (rawValue == 16777217) {
      return "Going Down";
    }
    if (rawValue == 16777218) {
      return "Init";
    }
    if (rawValue == 16777219) {
      return "Testing";
    }
    if (rawValue == 16777220) {
      return "Reset";
    }
    if (rawValue == 16777221) {
      return "Admin Down";
    }
    if (rawValue == 16777222) {
      return "Deleted";
    }
    if (rawValue == 16777223) {
      return "Unverified";
    }
    if (rawValue == 16777224) {
      return "Invalid";
    }
    if (rawValue == 16777225) {
      return "UP";
    }
    if (rawValue == 16777226) {
      return "";
    }
    // Fourth block, running from 16842752 to 16842759.
    if (rawValue == 16842752) {
      return "InPolicy";
    }
    if (rawValue == 16842753) {
      return "Cost OOP";
    }
    if (rawValue == 16842754) {
      return "Range OOP";
    }
    if (rawValue == 16842755) {
      return "Utilization OOP";
    }
    if (rawValue == 16842756) {
      return "Entrance Cost OOP";
    }
    if (rawValue == 16842757) {
      return "Entrance range OOP";
    }
    if (rawValue == 16842758) {
      return "Entrance Utilization OOP";
    }
    if (rawValue == 16842759) {
      return "unknown";
    }
    // Same hex fallback as in getObjectValue, so unknown codes look identical whichever path
    // produced them.
    return "0x" + new String(Hex.encodeHex(getByteValue()));
  }

  /**
   * Decodes the bytes on each call and ignores the mapper and the cache.
   */
  public boolean isRouteChangeOrOutOfPolicyEvent() {
    final int rawValue = getRawValue();
    // The lower bound is exclusive and the upper bound inclusive. 131072 ("None") gives false,
    // 131073 ("Delay") gives true, and values in the 65536 block such as 65538 give false.
    return rawValue > 131072 && rawValue <= 196607;
  }

  @Override
  public Integer getRawValue() {
    return FFDataHelper.byteArrayToInt(getByteValue());
  }

  @Override
  public int compareTo(FFPfrReason o) {
    return this.getObjectValue().compareTo(o.getObjectValue());
  }

}
