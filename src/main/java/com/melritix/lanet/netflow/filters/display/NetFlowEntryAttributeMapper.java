/*
 * Turns a NetFlowEntry into the plain boxed values a display filter reads: ports, addresses,
 * countries, counters, timings, VLANs and media metrics. Every getter first passes the entry to
 * ValidationUtils.checkNull. It then unwraps the matching flex field through getRawValue or
 * getObjectValue, and returns null when that field is absent. A few getters look first at info
 * elements in the entry's data record: exporter id, source and destination country, and the
 * site-id fallback for IPv4 addresses. The only state is the final CountryLookup chosen at
 * construction, which decides how countries are resolved on every call.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMacAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTcpFlags;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTos;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFlowEntryAttributeMapper implements NFValueObjectAttributeMapper<NetFlowEntry> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Null when built with the no-arg constructor; the country getters then skip the encoded country
   * info elements and rely on the country already attached to the address field.
   */
  private final CountryLookup countryLookup;

  /**
   * With no lookup, getSourceCountry and getDestinationCountry throw UnsupportedOperationException
   * for any address field that carries no country.
   */
  public NetFlowEntryAttributeMapper() {
    this.countryLookup = null;
  }

  public NetFlowEntryAttributeMapper(CountryLookup countryLookup) {
    this.countryLookup = countryLookup;
  }

  @Override
  public DeviceSerial getDeviceSerial(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    DataRecord dataRecord = valueObject.getDataRecord();
    // Prefers the exporter id info element in the data record. The entry's own device serial is
    // used when the record is null, lacks the element, or the read fails; a failed read is also
    // logged.
    if (dataRecord != null && dataRecord.hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
      try {
        return new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID)).toDeviceSerial();
      } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        LOGGER.error("unable to get exporterId/DeviceSerial", e);
      }
    }
    return valueObject.getDeviceSerial();
  }

  @Override
  public ExporterId getExporterId(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    DataRecord dataRecord = valueObject.getDataRecord();
    // Same resolution order as getDeviceSerial, but returns the ExporterId itself instead of
    // converting it to a DeviceSerial.
    if (dataRecord != null && dataRecord.hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
      try {
        return new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
      } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        LOGGER.error("unable to get exporterId/DeviceSerial", e);
      }
    }
    return valueObject.getExporterId();
  }

  @Override
  public Integer getProtocolIndex(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFProtocol ffProtocol = valueObject.getProtocol();
    if (ffProtocol == null) {
      return null;
    } else {
      return ffProtocol.getRawValue();
    }
  }

  @Override
  public Integer getSourcePort(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFPort ffPort = valueObject.getSrcPort();
    if (ffPort == null) {
      return null;
    } else {
      return ffPort.getRawValue();
    }
  }

  @Override
  public Integer getDestinationPort(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFPort ffPort = valueObject.getDstPort();
    if (ffPort == null) {
      return null;
    } else {
      return ffPort.getRawValue();
    }
  }

  @Override
  public Integer getDscpValue(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);

    // getFieldValue is given an empty FFDefaultShortValue as the shape of the expected field; a
    // null result means no DSCP/traffic-class value, and the method falls through to the TOS byte.
    FFDefaultShortValue ffValue = (FFDefaultShortValue) valueObject.getFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, new FFDefaultShortValue(new byte[0]));
    if (ffValue != null) {
      // Masking with 0xFFFF reads the short as unsigned, so a raw value of -1 yields 65535 rather
      // than -1.
      return ffValue.getRawValue() & 0xFFFF;
    }

    // fall back to the DSCP bits of the TOS byte
    FFTos ffTos = valueObject.getTos();
    if (null != ffTos) {
      byte value = ffTos.getRawValue();
      // Masking with 0xFF makes the byte unsigned before the shift; shifting right by 2 drops the
      // two low bits and keeps the upper six. Example: TOS 0xB8 (184) gives 184 >> 2 = 46.
      return (value & 0xFF) >> 2;
    }

    return null;
  }

  @Override
  public Integer getInputIfIndex(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFInterface inputSnmp = valueObject.getInputSnmp();
    if (inputSnmp != null) {
      return inputSnmp.getRawValue();
    }
    return null;
  }

  @Override
  public Integer getOutputIfIndex(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);

    FFInterface outputSnmp = valueObject.getOutSnmp();
    if (outputSnmp != null) {
      return outputSnmp.getRawValue();
    }
    return null;
  }

  @Override
  public Integer getDirection(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDirection ffDirection = valueObject.getDirection();
    if (ffDirection != null) {
      byte directionByte = ffDirection.getObjectValue().getFlowDataValue();
      // A direction byte of -1 is treated as "no direction" and becomes null; any other byte is
      // widened as is, so 1 returns 1.
      if (directionByte == -1) {
        return null;
      } else {
        return (int) directionByte;
      }
    }
    return null;
  }

  @Override
  public Ipv4Address getSrcIpv4Address(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFIpAddress ffIpAddress = valueObject.getSrcIPAddress();
    // Returns the source address only when the field holds IPv4. Otherwise it reads the source
    // site id element, resolved for the record template's flow version, and casts it to
    // Ipv4Address; an InvalidDataException yields null.
    if (ffIpAddress != null && ffIpAddress.getObjectValue().getVersion().equals(IpAddress.IpAddressVersion.IPV4)) {
      return (Ipv4Address) ffIpAddress.getObjectValue();
    } else {
      try {
        return (Ipv4Address) valueObject.getDataRecord().readFieldValueOrNull(
            SnmpInfoElements.getInfoElement(valueObject.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.SOURCE_SITE_ID)
        );
      } catch (InvalidDataException e) {
        return null;
      }
    }
  }

  @Override
  public Ipv6Address getSrcIpv6Address(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFIpAddress ffIpAddress = valueObject.getSrcIPAddress();
    // Unlike the IPv4 getter, there is no site-id fallback: a missing or IPv4 address gives null.
    if (ffIpAddress != null && ffIpAddress.getObjectValue().getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
      return (Ipv6Address) ffIpAddress.getObjectValue();
    } else {
      return null;
    }
  }


  @Override
  public LiveActionCountry getSourceCountry(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    // Resolution order: first the encoded source country element from the data record, decoded by
    // CountryCodeEncoder into a code and looked up. If that read fails, it is logged and
    // resolution falls back to the address.
    if (countryLookup != null && valueObject.getDataRecord().hasInfoElementId(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId())) {
      try {
        UnsignedInteger countryValue = valueObject.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_SRC_COUNTRY);
        String code = CountryCodeEncoder.decode(countryValue.intValue());
        return countryLookup.getCountryOrUnknownForCode(code);
      } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        LOGGER.error("unabled to read country field", e);
      }
    }
    FFIpAddress srcIPAddress = valueObject.getSrcIPAddress();
    if (srcIPAddress == null) {
      return null;
    } else {
      // With a lookup, the country comes from the address itself and is never null here. Without
      // one, the country attached to the address field is returned, and if there is none the call
      // throws.
      if (countryLookup != null) {
        return countryLookup.getCountryOrUnknown(srcIPAddress.getObjectValue());
      } else if (srcIPAddress.getCountry() != null) {
        return srcIPAddress.getCountry();
      } else {
        throw new UnsupportedOperationException("Unable to look up country values");
      }
    }
  }


  @Override
  public Ipv4Address getDstIpv4Address(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFIpAddress ffIpAddress = valueObject.getDstIPAddress();
    // Same rules as getSrcIpv4Address, falling back to the destination site id element when the
    // destination field is absent or not IPv4.
    if (ffIpAddress != null && ffIpAddress.getObjectValue().getVersion().equals(IpAddress.IpAddressVersion.IPV4)) {
      return (Ipv4Address) ffIpAddress.getObjectValue();
    } else {
      try {
        return (Ipv4Address) valueObject.getDataRecord().readFieldValueOrNull(
            SnmpInfoElements.getInfoElement(valueObject.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.DESTINATION_SITE_ID)
        );
      } catch (InvalidDataException e) {
        return null;
      }
    }
  }

  @Override
  public Ipv6Address getDstIpv6Address(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFIpAddress ffIpAddress = valueObject.getDstIPAddress();
    if (ffIpAddress != null && ffIpAddress.getObjectValue().getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
      return (Ipv6Address) ffIpAddress.getObjectValue();
    } else {
      return null;
    }
  }

  @Override
  public LiveActionCountry getDestinationCountry(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    // Same order as getSourceCountry, except that the encoded destination country is read from
    // getFlexDataRecord rather than getDataRecord.
    if (countryLookup != null && valueObject.getFlexDataRecord().hasInfoElementId(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId())) {
      try {
        UnsignedInteger countryValue = valueObject.getFlexDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_DST_COUNTRY);
        String code = CountryCodeEncoder.decode(countryValue.intValue());
        return countryLookup.getCountryOrUnknownForCode(code);
      } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        LOGGER.error("unabled to read country field", e);
      }
    }

    FFIpAddress dstIPAddress = valueObject.getDstIPAddress();
    if (dstIPAddress == null) {
      return null;
    } else {
      if (countryLookup != null) {
        return countryLookup.getCountryOrUnknown(dstIPAddress.getObjectValue());
      } else if (dstIPAddress.getCountry() != null) {
        return dstIPAddress.getCountry();
      } else {
        throw new UnsupportedOperationException("Unable to look up country values");
      }
    }
  }

  @Override
  public Long getByteCount(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    // Read from the out-bytes field with no null branch, so that field must be present on the
    // entry.
    return valueObject.getOutBytes().getRawValue();
  }

  @Override
  public Long getRate(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);

    long totalBytes = valueObject.getOutBytes().getRawValue();
    // Both switched times go through intValue before widening to long. computeBitRate receives
    // bytes, last, then first, and its result is rounded to the nearest whole number and cast to
    // Long.
    long firstSwitched = valueObject.getFirstSwitched().getRawValue().intValue();
    long lastSwitched = valueObject.getLastSwitched().getRawValue().intValue();
    return (long) Math.round(NFUtils.computeBitRate(totalBytes, lastSwitched, firstSwitched));
  }

  @Override
  public Long getPacketCount(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultLongValue ffPackets = valueObject.getPackets();
    if (ffPackets != null) {
      return ffPackets.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Long getFirstSwitchedTime(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    // Uses longValue, so the full raw value is kept, unlike getRate and getSwitchedTimeDuration,
    // which go through intValue.
    return valueObject.getFirstSwitched().getRawValue().longValue();
  }

  @Override
  public Long getLastSwitchedTime(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    return valueObject.getLastSwitched().getRawValue().longValue();
  }

  @Override
  public Long getSwitchedTimeDuration(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    long firstSwitched = valueObject.getFirstSwitched().getRawValue().intValue();
    long lastSwitched = valueObject.getLastSwitched().getRawValue().intValue();

    // Difference of the intValue-narrowed timestamps; for example, first 1000 and last 4000 give
    // 3000.
    return lastSwitched - firstSwitched;
  }

  @Override
  public Short getTcpFlags(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFTcpFlags ffTcpFlags = valueObject.getTcpFlags();
    if (ffTcpFlags != null) {
      return (ffTcpFlags.getRawValue());
    } else {
      return null;
    }
  }

  @Override
  public Long getSourceAsn(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultIntegerValue ffAs = valueObject.getSrcAs();
    if (ffAs != null) {
      // The cast widens the int field value to the Long the interface returns.
      return ((long) ffAs.getRawValue());
    } else {
      return null;
    }
  }

  @Override
  public Long getDestinationAsn(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultIntegerValue ffAs = valueObject.getDstAs();
    if (ffAs != null) {
      return ((long) ffAs.getRawValue());
    } else {
      return null;
    }
  }

  @Override
  public Ipv4Address getNextHopIpv4Address(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFIpAddress ffIpAddress = valueObject.getNextHopAddress();
    if (ffIpAddress != null) {
      // Returns the next hop only when it is IPv4. The IPv6 getter below returns it only when it
      // is IPv6, so at most one of the pair is non-null for an entry.
      if (ffIpAddress.getObjectValue().getVersion().equals(IpAddress.IpAddressVersion.IPV4)) {
        return (Ipv4Address) ffIpAddress.getObjectValue();
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public Ipv6Address getNextHopIpv6Address(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFIpAddress ffIpAddress = valueObject.getNextHopAddress();
    if (ffIpAddress != null) {
      if (ffIpAddress.getObjectValue().getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
        return (Ipv6Address) ffIpAddress.getObjectValue();
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public Short getSourceMaskBits(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultShortValue ffMask = valueObject.getSrcMask();
    if (ffMask != null) {
      return ffMask.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Short getDestinationMaskBits(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultShortValue ffMask = valueObject.getDstMask();
    if (ffMask != null) {
      return ffMask.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Integer getNbarAppId(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    // Looked up by info element with an empty FFDefaultIntegerValue as the expected field shape;
    // the same getFieldValue pattern is used for the flow label, ICMP type, VLANs, packet loss and
    // media bit rate below, and null means the element is not available.
    FFDefaultIntegerValue ffNbarApp = (FFDefaultIntegerValue) valueObject.getFieldValue(SnmpInfoElements.APPLICATION_ID,
        new FFDefaultIntegerValue(new byte[0]));
    if (ffNbarApp != null) {
      return ffNbarApp.getRawValue();
    } else {
      return null;
    }
  }


  @Override
  public Integer getIpv6FlowLabel(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultIntegerValue value = (FFDefaultIntegerValue) valueObject.getFieldValue(SnmpInfoElements.IPV6_FLOW_LABEL,
        new FFDefaultIntegerValue(new byte[0]));
    if (value != null) {
      return value.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Integer getIcmpType(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultIntegerValue value = (FFDefaultIntegerValue) valueObject.getFieldValue(SnmpInfoElements.ICMP_TYPE, new FFDefaultIntegerValue(new byte[0]));
    if (value != null) {
      return value.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Long getSourceMac(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFMacAddress ffMacAddress = valueObject.getSourceMac();

    if (ffMacAddress != null) {
      return ffMacAddress.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Long getDestinationMac(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFMacAddress ffMacAddress = valueObject.getDestinationMac();
    if (ffMacAddress != null) {
      return ffMacAddress.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Short getSourceVlan(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultShortValue value = (FFDefaultShortValue) valueObject.getFieldValue(SnmpInfoElements.SRC_VLAN, new FFDefaultShortValue(new byte[0]));
    if (value != null) {
      return value.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Short getDestinationVlan(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultShortValue value = (FFDefaultShortValue) valueObject.getFieldValue(SnmpInfoElements.DST_VLAN, new FFDefaultShortValue(new byte[0]));
    if (value != null) {
      return value.getRawValue();
    } else {
      return null;
    }
  }


  @Override
  public long getTime(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    // Returns a primitive long straight from the entry, so there is no null case for time.
    return valueObject.getTime();
  }

  @Override
  public Byte getDataDirection(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDirection ffDirection = valueObject.getDirection();
    if (ffDirection != null) {
      // Returns the raw direction byte unchanged, including -1, unlike getDirection, which maps -1
      // to null.
      return ffDirection.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Long getRtpSsrcValue(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    return getLongValue(valueObject.getRtpSsrc());
  }

  /**
   * Shared null-to-null unwrapping for the RTP and jitter fields whose getters already return a
   * typed field value, so no cast is needed.
   */
  private Long getLongValue(FlexFlowFieldValue<?, Long> value) {
    if (value != null) {
      return value.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Long getPacketLossCount(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultLongValue value = (FFDefaultLongValue) valueObject.getFieldValue(SnmpInfoElements.PACKET_LOSS_COUNT, new FFDefaultLongValue(new byte[0]));
    if (value != null) {
      return value.getRawValue();
    } else {
      return null;
    }
  }

  @Override
  public Long getLossEventCount(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    return getLongValue(valueObject.getLossEventCount());
  }

  @Override
  public Long getJitterMean(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    return getLongValue(valueObject.getInterarrivalJitterMean());
  }

  @Override
  public Long getJitterMax(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    return getLongValue(valueObject.getInterarrivalJitterMax());
  }

  @Override
  public Long getJitterMin(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    return getLongValue(valueObject.getInterarrivalJitterMin());
  }

  @Override
  public Long getRoundTripTime(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    return getLongValue(valueObject.getRoundTripTime());
  }

  @Override
  public Long getMediaMeanBitRate(NetFlowEntry valueObject) {
    ValidationUtils.checkNull(valueObject);
    FFDefaultLongValue value = (FFDefaultLongValue) valueObject.getFieldValue(SnmpInfoElements.MEAN_MEDIA_BIT_RATE, new FFDefaultLongValue(new byte[0]));
    if (value != null) {
      return value.getRawValue();
    } else {
      return null;
    }
  }
}
