/*
 * Reads flow attributes out of a map keyed by fixed label strings such as "Source Port" and "Byte
 * Count", whose values are all Doubles, to back the NFValueObjectAttributeMapper interface. Each
 * getter that reads a key first passes the map to ValidationUtils.checkNull, looks up one key,
 * narrows the Double to the return type and returns null when the key is absent. Rate and switched
 * duration try their own key first and otherwise derive a value from byte count and the first and
 * last switched times. Attributes without a key here return null, getTime returns -1, and both
 * country getters throw UnsupportedOperationException.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.Map;

/**
 * Holds no fields, so one instance can serve any number of maps, and StringDoubleMapWrapper
 * creates a fresh one per wrapper by default.
 */
public class StringDoubleMapAttributeMapper implements NFValueObjectAttributeMapper<Map<String, Double>> {

    /**
     * The map carries no device serial or exporter id, so both return null without checking the
     * map.
     */
    @Override
    public DeviceSerial getDeviceSerial(Map<String, Double> valueObject) {
        return null;
    } //N/A

    @Override
    public ExporterId getExporterId(Map<String, Double> valueObject) {
        return null;
    } //N/A


    @Override
    public Integer getProtocolIndex(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Protocol");
        if (value != null) {
            // intValue truncates toward zero, so a stored 6.9 becomes 6; the same narrowing
            // applies to the other Integer getters.
            return value.intValue();
        }

        return null;
    }

    @Override
    public Integer getSourcePort(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Source Port");
        if (value != null) {
            return value.intValue();
        }

        return null;
    }

    @Override
    public Integer getDestinationPort(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Dest Port");
        if (value != null) {
            return value.intValue();
        }

        return null;
    }

    @Override
    public Integer getDscpValue(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("DSCP");
        if (value != null) {
            return value.intValue();
        }

        return null;
    }

    @Override
    public Integer getInputIfIndex(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Source IfIndex");
        if (value != null) {
            return value.intValue();
        }

        return null;
    }

    @Override
    public Integer getOutputIfIndex(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Dest IfIndex");
        if (value != null) {
            return value.intValue();
        }

        return null;
    }

    @Override
    public Integer getDirection(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Direction");
        // A stored 255 is treated as no direction and gives null; because the test is on the
        // truncated int, 255.5 also gives null, while 1.0 gives 1.
        if ((value != null) && (value.intValue() != 255)) {
            return value.intValue();
        }

        return null;
    }

    @Override
    public Ipv4Address getSrcIpv4Address(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Source IP Address");

        if (value != null) {
            // The Double is truncated to an int before being handed to the Ipv4Address
            // constructor; the same lookup-and-convert pattern serves the destination and next-hop
            // addresses.
            return new Ipv4Address(value.intValue());
        }

        return null;
    }

    @Override
    public Ipv6Address getSrcIpv6Address(Map<String, Double> valueObject) {
        // No IPv6 addresses are read from the map, so this and the other IPv6 getters always
        // return null.
        return null;
    }

    /**
     * Country lookups are not offered by this mapper; callers must not request source or
     * destination country from a map-backed value or they get UnsupportedOperationException.
     */
    @Override
    public LiveActionCountry getSourceCountry(Map<String, Double> valueObject) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Ipv4Address getDstIpv4Address(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Dest IP Address");

        if (value != null) {
            return new Ipv4Address(value.intValue());
        }

        return null;
    }

    @Override
    public Ipv6Address getDstIpv6Address(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public LiveActionCountry getDestinationCountry(Map<String, Double> valueObject) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Long getByteCount(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        // Byte count and the switched timestamps are also read by getRate and
        // getSwitchedTimeDuration, so changing their keys changes those results too.
        Double value = valueObject.get("Byte Count");
        if (value != null) {
            return value.longValue();
        }

        return null;
    }

    /**
     * A stored rate wins over the computed one: a key value of 12.7 yields 12 by truncation, while
     * the fallback path rounds the computed rate with Math.round.
     */
    @Override
    public Long getRate(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("NetFlow Kilobits Per Second");
        if (value != null) {
            return value.longValue();
        }

        // Each helper repeats the null check and its own lookup; if byte count, first or last
        // switched is missing, the rate is null rather than zero.
        Long byteCount = getByteCount(valueObject);
        Long firstSwitched = getFirstSwitchedTime(valueObject);
        Long lastSwitched = getLastSwitchedTime(valueObject);

        if ((byteCount == null) || (firstSwitched == null) || (lastSwitched == null)) {
            return null;
        }

        // NFUtils.computeBitRate takes last switched before first switched, so keep that argument
        // order when editing.
        return (long) Math.round(NFUtils.computeBitRate(byteCount, lastSwitched, firstSwitched));
    }

    @Override
    public Long getPacketCount(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Packet Count");
        if (value != null) {
            return value.longValue();
        }

        return null;
    }

    @Override
    public Long getFirstSwitchedTime(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("First Switched");
        if (value != null) {
            return value.longValue();
        }

        return null;
    }

    @Override
    public Long getLastSwitchedTime(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Last Switched");
        if (value != null) {
            return value.longValue();
        }

        return null;
    }

    @Override
    public Long getSwitchedTimeDuration(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        // A stored duration is used as is after truncation to long; otherwise it is last switched
        // minus first switched, e.g. first 1000 and last 4500 give 3500.
        Double value = valueObject.get("Switched Duration");
        if (value != null) {
            return value.longValue();
        }

        Long firstSwitchedTime = getFirstSwitchedTime(valueObject);
        Long lastSwitchedTime = getLastSwitchedTime(valueObject);

        if ((firstSwitchedTime == null) || (lastSwitchedTime == null)) {
            return null;
        }

        else {
            return lastSwitchedTime - firstSwitchedTime;
        }
    }

    @Override
    public Short getTcpFlags(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("TCP Flags");
        if (value != null) {
            // shortValue narrows through int, so 18.0 gives 18 and any fraction is dropped.
            return value.shortValue();
        }

        return null;
    }

    @Override
    public Long getSourceAsn(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Source Autonomous System Number");
        if (value != null) {
            return value.longValue();
        }

        return null;
    }

    @Override
    public Long getDestinationAsn(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Destination Autonomous System Number");
        if (value != null) {
            return value.longValue();
        }

        return null;
    }

    @Override
    public Ipv4Address getNextHopIpv4Address(Map<String, Double> valueObject) {
        ValidationUtils.checkNull(valueObject);

        Double value = valueObject.get("Next Hop IP Address");
        if (value != null) {
            return new Ipv4Address(value.intValue());
        }

        return null;
    }

    @Override
    public Ipv6Address getNextHopIpv6Address(Map<String, Double> valueObject) {
        return null;
    }

    /**
     * This getter and those after it, apart from getTime, read no key and return null, so the map
     * never supplies masks, NBAR ids, MACs, VLANs or the media quality values.
     */
    @Override
    public Short getSourceMaskBits(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Short getDestinationMaskBits(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Integer getNbarAppId(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Integer getIpv6FlowLabel(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Integer getIcmpType(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getSourceMac(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getDestinationMac(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Short getSourceVlan(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Short getDestinationVlan(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public long getTime(Map<String, Double> valueObject) {
        // getTime returns a primitive long, so it cannot signal absence with null and returns -1
        // instead.
        return -1;
    }

    @Override
    public Byte getDataDirection(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getRtpSsrcValue(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getPacketLossCount(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getLossEventCount(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getJitterMean(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getJitterMax(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getJitterMin(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getRoundTripTime(Map<String, Double> valueObject) {
        return null;
    }

    @Override
    public Long getMediaMeanBitRate(Map<String, Double> valueObject) {
        return null;
    }
}
