/*
 * Exposes the fields of a FlexDataRecord as typed flow attributes such as exporter, addresses,
 * ports, counters, countries and media metrics, by implementing NFValueObjectAttributeMapper.
 * Every public getter first passes the record to ValidationUtils.checkNull. Most getters then read
 * one information element, using private helpers that choose the NetFlow v9 or IPFIX element from
 * the record template's flow version and turn an InvalidDataException into null. Other values are
 * delegated to NetFlowEntryBusinessLogic or DataRecordExtractors. The only state is the
 * CountryLookup given at construction, which only the country getters use.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexDataRecordAttributeMapper implements NFValueObjectAttributeMapper<FlexDataRecord> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null when built with the no-arg constructor; the country getters then throw
	 * UnsupportedOperationException when they must resolve a country from an address.
	 */
	private final CountryLookup countryLookup;

	public FlexDataRecordAttributeMapper() {
		countryLookup = null;
	}

	public FlexDataRecordAttributeMapper(CountryLookup countryLookup) {
		this.countryLookup = countryLookup;
	}

	/**
	 * Tries the EXPORTER_ID element in the record data first, then the record's own exporter id. A
	 * read failure in either step is logged and passed over, so null is returned only when both
	 * steps fail.
	 */
	@Override
	public DeviceSerial getDeviceSerial(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		try {
			ByteBuffer exporterIdBytes = o.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
			if (exporterIdBytes != null) {
				return new ExporterId(exporterIdBytes).toDeviceSerial();
			}
		} catch (InvalidDataException e) {
			LOGGER.error("unable to get exporterId/DeviceSerial", e);
		}
		try {
			return ExporterId.toDeviceSerial(o.getExporterId());
		} catch (InvalidDataException e) {
			LOGGER.error("unable to get exporterId/DeviceSerial", e);
		}

		return null;
	}

	/**
	 * Same order as getDeviceSerial, but the fallback is not wrapped: it returns the record's own
	 * exporter id whenever the EXPORTER_ID element is absent or unreadable.
	 */
	@Override
	public ExporterId getExporterId(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		try {
			ByteBuffer exporterIdBytes = o.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
			if (exporterIdBytes != null) {
				return new ExporterId(exporterIdBytes);
			}
		} catch (InvalidDataException e) {
			LOGGER.error("unable to get exporterId/DeviceSerial", e);
		}

		return o.getExporterId();
	}

	/**
	 * Uses the v9 element for NETFLOW_V9 templates and the IPFIX element for IPFIX templates; any
	 * other version gets the IPFIX element mapped by SnmpInfoElements to that version. Absent and
	 * malformed fields both give null, so callers cannot tell them apart.
	 */
	private <T> T readFieldOrNull(FlexDataRecord o, InfoElement<T> infoElementIpfix, InfoElement<T> infoElementV9) {
		try {
			if (FlowVersion.NETFLOW_V9.equals(o.getTemplate().getFlowVersion())) {
				return o.readFieldValueOrNull(infoElementV9);
			} else if (FlowVersion.IPFIX.equals(o.getTemplate().getFlowVersion())) {
				return o.readFieldValueOrNull(infoElementIpfix);
			} else {
				// other flow versions: map the IPFIX element to the template's flow version
				InfoElement<T> infoElement = SnmpInfoElements.getInfoElement(o.getTemplate().getFlowVersion(), infoElementIpfix);
				return o.readFieldValueOrNull(infoElement);
			}
		} catch (InvalidDataException e) {
			return null;
		}
	}

	/**
	 * Chooses the element in the same way as readFieldOrNull, then narrows whatever Number type
	 * the element holds with intValue; a missing or unreadable field gives null.
	 */
	private Integer readNumberToInteger(FlexDataRecord o, InfoElement<? extends Number> infoElementIpfix, InfoElement<? extends Number> infoElementV9) {
		try {
			Number result = null;
			if (FlowVersion.NETFLOW_V9.equals(o.getTemplate().getFlowVersion())) {
				result = o.readFieldValueOrNull(infoElementV9);
			} else if (FlowVersion.IPFIX.equals(o.getTemplate().getFlowVersion())) {
				result = o.readFieldValueOrNull(infoElementIpfix);
			} else {
				// other flow versions: map the IPFIX element to the template's flow version
				InfoElement<? extends Number> infoElement = SnmpInfoElements.getInfoElement(o.getTemplate().getFlowVersion(), infoElementIpfix);
				result = o.readFieldValueOrNull(infoElement);
			}
			if (result == null) {
				return null;
			}

			return result.intValue();
		} catch (InvalidDataException e) {
			return null;
		}
	}

	/**
	 * Takes only the IPFIX element and always maps it through SnmpInfoElements for the template's
	 * flow version, so one element constant serves every version.
	 */
	private Long readNumberToLong(FlexDataRecord o, InfoElement<? extends Number> infoElement) {
		try {
			Number result = null;

			InfoElement<? extends Number> newInfoElement = SnmpInfoElements.getInfoElement(o.getTemplate().getFlowVersion(), infoElement);
			result = o.readFieldValueOrNull(newInfoElement);
			if (result == null) {
				return null;
			}

			return result.longValue();
		} catch (InvalidDataException e) {
			return null;
		}
	}

	@Override
	public Integer getProtocolIndex(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToInteger(o, SnmpInfoElements.PROTOCOL, SnmpInfoElementsV9.PROTOCOL);
	}

	@Override
	public Integer getSourcePort(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		// The port is extracted as an UnsignedShort and converted with toSigned; null when the
		// extractor finds no port.
		UnsignedShort unsignedShort = DataRecordExtractors.SOURCE_PORT.extract(o.getDataRecord());
		return unsignedShort != null ? unsignedShort.toSigned() : null;
	}

	@Override
	public Integer getDestinationPort(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedShort unsignedShort = DataRecordExtractors.DEST_PORT.extract(o.getDataRecord());
		return unsignedShort != null ? unsignedShort.toSigned() : null;
	}

	@Override
	public Integer getDscpValue(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		// The DSCP/traffic-class element is preferred when present; the 0xFFFF mask leaves a
		// byte-sized value unchanged.
		UnsignedByte dscpTrafficClass = readFieldOrNull(o, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS);
		if (dscpTrafficClass != null) {
			return dscpTrafficClass.intValue() & 0xFFFF;
		}

		// Fallback: the IPv4 TOS byte holds DSCP in its upper six bits. Masking with 0xFF undoes
		// sign extension and the shift drops the two low bits, e.g. TOS 0xB8 (byte -72) becomes
		// 184, and 184 >> 2 gives 46.
		Byte tos = NetFlowEntryBusinessLogic.getTos(o);
		if(tos != null) {
			return (tos & 0xFF) >> 2;
		}

		return null;
	}

	@Override
	public Integer getInputIfIndex(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToInteger(o, SnmpInfoElements.INTERFACE_INDEX, SnmpInfoElementsV9.INTERFACE_INDEX);
	}

	@Override
	public Integer getOutputIfIndex(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToInteger(o, SnmpInfoElements.OUTPUT_SNMP, SnmpInfoElementsV9.OUTPUT_SNMP);
	}

	/**
	 * Goes through the direction extractor on the raw data record; getDataDirection instead reads
	 * the DIRECTION element as a byte.
	 */
	@Override
	public Integer getDirection(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return DataRecordExtractors.FLOW_DIRECTION_AS_INTEGER.extract(o.getDataRecord());
	}

	@Override
	public Ipv4Address getSrcIpv4Address(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		// An IPv4 source address is returned as is. When no source address is parsed, the
		// SOURCE_SITE_ID element is returned instead. An IPv6 source gives null, not the site id.
		IpAddress ipAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(o);
		if (ipAddress == null) {
			// try to use source site id
			try {
				FlowVersion flowVersion = o.getTemplate().getFlowVersion();
				// Unlike readFieldOrNull, every version other than IPFIX uses the v9 element here.
				return o.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.SOURCE_SITE_ID : SnmpInfoElementsV9.SOURCE_SITE_ID);
			} catch (InvalidDataException e) {
				return null;
			}
		} else if (IpAddress.IpAddressVersion.IPV4.equals(ipAddress.getVersion())) {
			return (Ipv4Address) ipAddress;
		}
		return null;
	}

	@Override
	public Ipv6Address getSrcIpv6Address(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readFieldOrNull(o, SnmpInfoElements.IPV6_SRC_ADDR, SnmpInfoElementsV9.IPV6_SRC_ADDR);
	}

	/**
	 * The country encoded in the LIVEACTION_SRC_COUNTRY element is used first: CountryCodeEncoder
	 * turns it into a code, which is then resolved by code. This element is always the IPFIX one,
	 * whatever the flow version.
	 */
	@Override
	public LiveActionCountry getSourceCountry(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		try {
			UnsignedInteger countryInt = o.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_SRC_COUNTRY);
			if (countryInt != null) {
				String countryCode = CountryCodeEncoder.decode(countryInt.intValue());
				return countryLookup.getCountryOrUnknownForCode(countryCode);
			}
		} catch (InvalidDataException e) {
			LOGGER.error("unabled to read country field", e);
		}

		// Falls back to an address lookup on the IPv4 source; flows with no IPv4 source or site id
		// give null here before the lookup is checked.
		Ipv4Address srcAddress = getSrcIpv4Address(o);
		if (srcAddress == null) {
			return null;
		}
		// Reached only when an address is available; without a CountryLookup the method throws
		// instead of returning null.
		if (countryLookup != null) {
			return countryLookup.getCountryOrUnknown(srcAddress);
		}
		throw new UnsupportedOperationException("Unable to look up country values");
	}

	@Override
	public Ipv4Address getDstIpv4Address(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		IpAddress ipAddress = NetFlowEntryBusinessLogic.getDstIpAddress(o);
		if (ipAddress == null) {
			// try to use destination site id
			try {
				FlowVersion flowVersion = o.getTemplate().getFlowVersion();
				return o.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.DESTINATION_SITE_ID : SnmpInfoElementsV9.DESTINATION_SITE_ID);
			} catch (InvalidDataException e) {
				return null;
			}

		} else if (IpAddress.IpAddressVersion.IPV4.equals(ipAddress.getVersion())) {
			return (Ipv4Address) ipAddress;
		}
		return null;
	}

	@Override
	public Ipv6Address getDstIpv6Address(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readFieldOrNull(o, SnmpInfoElements.IPV6_DST_ADDR, SnmpInfoElementsV9.IPV6_DST_ADDR);
	}

	/**
	 * Mirrors getSourceCountry, using the destination country element and getDstIpv4Address.
	 */
	@Override
	public LiveActionCountry getDestinationCountry(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		try {
			UnsignedInteger countryInt = o.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_DST_COUNTRY);
			if (countryInt != null) {
				String countryCode = CountryCodeEncoder.decode(countryInt.intValue());
				return countryLookup.getCountryOrUnknownForCode(countryCode);
			}
		} catch (InvalidDataException e) {
			LOGGER.error("unabled to read country field", e);
		}

		Ipv4Address dstAddress = getDstIpv4Address(o);
		if (dstAddress == null) {
			return null;
		}
		if (countryLookup != null) {
			return countryLookup.getCountryOrUnknown(dstAddress);
		}
		throw new UnsupportedOperationException("Unable to look up country values");
	}

	@Override
	public Long getByteCount(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return NetFlowEntryBusinessLogic.getOutByte(o);
	}

	/**
	 * Feeds the byte count and the first and last switched times into NFUtils.computeBitRate, then
	 * rounds the result to a whole number.
	 */
	@Override
	public Long getRate(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		long bytes = NetFlowEntryBusinessLogic.getOutByte(o);
		long firstSwitchedTime = NetFlowEntryBusinessLogic.getFirstSwitched(o);
		long lastSwitchedTime = NetFlowEntryBusinessLogic.getLastSwitched(o);
		return (long) Math.round(NFUtils.computeBitRate(bytes, lastSwitchedTime, firstSwitchedTime));
	}

	@Override
	public Long getPacketCount(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return NetFlowEntryBusinessLogic.getOutPackets(o);
	}

	@Override
	public Long getFirstSwitchedTime(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return NetFlowEntryBusinessLogic.getFirstSwitched(o);
	}

	@Override
	public Long getLastSwitchedTime(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return NetFlowEntryBusinessLogic.getLastSwitched(o);
	}

	/**
	 * Subtracts the first switched time from the last, both through this class's getters, e.g.
	 * first 1000 and last 4500 give 3500.
	 */
	@Override
	public Long getSwitchedTimeDuration(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		long firstSwitchedTime = this.getFirstSwitchedTime(o);
		long lastSwitchedTime = this.getLastSwitchedTime(o);
		return lastSwitchedTime - firstSwitchedTime;
	}

	@Override
	public Short getTcpFlags(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedByte unsignedByte = readFieldOrNull(o, SnmpInfoElements.TCP_FLAGS, SnmpInfoElementsV9.TCP_FLAGS);
		if (unsignedByte != null) {
			return unsignedByte.shortValue();
		}
		return null;
	}

	/**
	 * Absent or unreadable AS fields give null; a present value is returned through longValue.
	 */
	@Override
	public Long getSourceAsn(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedInteger unsignedInteger = readFieldOrNull(o, SnmpInfoElements.SRC_AS, SnmpInfoElementsV9.SRC_AS);
		if (unsignedInteger != null) {
			return unsignedInteger.longValue();
		}
		return null;
	}

	@Override
	public Long getDestinationAsn(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedInteger unsignedInteger = readFieldOrNull(o, SnmpInfoElements.DST_AS, SnmpInfoElementsV9.DST_AS);
		if (unsignedInteger != null) {
			return unsignedInteger.longValue();
		}
		return null;
	}

	@Override
	public Ipv4Address getNextHopIpv4Address(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readFieldOrNull(o, SnmpInfoElements.IPV4_NEXT_HOP, SnmpInfoElementsV9.IPV4_NEXT_HOP);
	}

    @Override
	public Ipv6Address getNextHopIpv6Address(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readFieldOrNull(o, SnmpInfoElements.IPV6_NEXT_HOP, SnmpInfoElementsV9.IPV6_NEXT_HOP);
	}

	@Override
	public Short getSourceMaskBits(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedByte maskBits = readFieldOrNull(o, SnmpInfoElements.SRC_MASK, SnmpInfoElementsV9.SRC_MASK);
		if (maskBits != null) {
			return maskBits.shortValue();
		}
		return null;
	}

	@Override
	public Short getDestinationMaskBits(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedByte maskBits = readFieldOrNull(o, SnmpInfoElements.DST_MASK, SnmpInfoElementsV9.DST_MASK);
		if (maskBits != null) {
			return maskBits.shortValue();
		}
		return null;
	}

	/**
	 * APPLICATION_ID is read as raw bytes and packed into an int by FFDataHelper.byteBufferToInt.
	 * The IPFIX element is used only for IPFIX templates; every other version uses the v9 element.
	 */
	@Override
	public Integer getNbarAppId(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		FlowVersion flowVersion = o.getTemplate().getFlowVersion();
		try {
			ByteBuffer applicationIdBytes = o.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.APPLICATION_ID : SnmpInfoElementsV9.APPLICATION_ID);
			if (applicationIdBytes == null) {
				return null;
			}
			return FFDataHelper.byteBufferToInt(applicationIdBytes);
		} catch (InvalidDataException e) {
			return null;
		}
	}

	@Override
	public Integer getIpv6FlowLabel(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToInteger(o, SnmpInfoElements.IPV6_FLOW_LABEL, SnmpInfoElementsV9.IPV6_FLOW_LABEL);
	}

	@Override
	public Integer getIcmpType(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToInteger(o, SnmpInfoElements.ICMP_TYPE, SnmpInfoElementsV9.ICMP_TYPE);
	}

	@Override
	public Long getSourceMac(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return NetFlowEntryBusinessLogic.getSourceMac(o);
	}

	@Override
	public Long getDestinationMac(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return NetFlowEntryBusinessLogic.getDestinationMac(o);
	}

	/**
	 * VLAN ids are read as UnsignedShort and returned through shortValue; null when the field is
	 * absent or unreadable.
	 */
	@Override
	public Short getSourceVlan(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedShort vlan = readFieldOrNull(o, SnmpInfoElements.SRC_VLAN, SnmpInfoElementsV9.SRC_VLAN);
		if (vlan != null) {
			return vlan.shortValue();
		}
		return null;
	}

	@Override
	public Short getDestinationVlan(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedShort vlan = readFieldOrNull(o, SnmpInfoElements.DST_VLAN, SnmpInfoElementsV9.DST_VLAN);
		if (vlan != null) {
			return vlan.shortValue();
		}
		return null;
	}

	/**
	 * Returns the record's own timestamp, not a flow field, so this getter returns a primitive
	 * long rather than null.
	 */
	@Override
	public long getTime(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return o.getTimeMillis();
	}

	/**
	 * The DIRECTION element is returned as a Byte through byteValue; null when the field is absent
	 * or unreadable.
	 */
	@Override
	public Byte getDataDirection(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedByte direction = readFieldOrNull(o, SnmpInfoElements.DIRECTION, SnmpInfoElementsV9.DIRECTION);
		if (direction != null) {
			return direction.byteValue();
		}
		return null;
	}

	/**
	 * The RTP SSRC is read as an UnsignedInteger and returned through longValue, or null when
	 * missing.
	 */
	@Override
	public Long getRtpSsrcValue(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		UnsignedInteger rtpSsrc = readFieldOrNull(o, SnmpInfoElements.RTP_SSRC, SnmpInfoElementsV9.RTP_SSRC);
		if (rtpSsrc != null) {
			return rtpSsrc.longValue();
		}
		return null;
	}

	/**
	 * This getter and the media metrics below (loss events, jitter, round-trip time, mean bit
	 * rate) pass only the IPFIX element to readNumberToLong, which maps it to the template's flow
	 * version.
	 */
	@Override
	public Long getPacketLossCount(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToLong(o, SnmpInfoElements.PACKET_LOSS_COUNT);
	}

	@Override
	public Long getLossEventCount(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToLong(o, SnmpInfoElements.LOSS_EVENT_COUNT);
	}

	@Override
	public Long getJitterMean(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToLong(o, SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);
	}

	@Override
	public Long getJitterMax(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToLong(o, SnmpInfoElements.INTERARRIVAL_JITTER_MAX);
	}

	@Override
	public Long getJitterMin(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToLong(o, SnmpInfoElements.INTERARRIVAL_JITTER_MIN);
	}

	@Override
	public Long getRoundTripTime(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToLong(o, SnmpInfoElements.ROUND_TRIP_TIME);
	}

	@Override
	public Long getMediaMeanBitRate(FlexDataRecord o) {
		ValidationUtils.checkNull(o);
		return readNumberToLong(o, SnmpInfoElements.MEAN_MEDIA_BIT_RATE);
	}

}
