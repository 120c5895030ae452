/*
 * Static helpers that read single fields out of a NetFlowEntry and turn them into typed values or
 * display strings for flow views. Simple accessors fetch a field wrapper from the entry and unwrap
 * it; a missing field gives -1 for primitive results and null for boxed or object results.
 * Interface helpers resolve SNMP indexes through an InterfaceInfoMap and give 0 and
 * Integer.MAX_VALUE fixed labels. The getStringValueAt overloads all go through getValueAt, which
 * resolves a template field against the entry's FlexDataRecord and attaches option mappers or a
 * port manager to the result. They then try to show IP addresses by name before falling back to
 * the field's display formatter.
 */
package com.melritix.lanet.common.core.netflow.util;

import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.util.TypeConversionUtils;
import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.util.CalendarUtil;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTagTrafficClass;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCombinedApplication;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLayer2SegmentId;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMacAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPortApplication;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTcpFlags;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTos;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFVxlanSgt;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Arrays;

public class NFEntryUtil {

    /**
     * Used by getValueAt to report exporter id read failures and any exception thrown while a
     * field is processed.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The class holds only static methods, and the private constructor keeps it from being
     * instantiated.
     */
    private NFEntryUtil() {
    }

    /**
     * The country is read from the source address wrapper itself; null when the entry has no
     * source address field.
     */
    public static LiveActionCountry getSourceCountry(NetFlowEntry entry) {
        FFIpAddress value = entry.getSrcIPAddress();
        if (value != null) {
            return value.getCountry();
        }
        return null;
    }

    /**
     * Same as getSourceCountry but reads the destination address field.
     */
    public static LiveActionCountry getDestinationCountry(NetFlowEntry entry) {
        FFIpAddress value = entry.getDstIPAddress();
        if (value != null) {
            return value.getCountry();
        }
        return null;
    }

    /**
     * Returns the raw IP protocol number, for example 6 for TCP, or -1 when the entry has no
     * protocol field.
     */
    public static int getProtocolIndex(NetFlowEntry entry) {
        FFProtocol value = entry.getProtocol();
        if (value != null) {
            return value.getRawValue();
        }
        return -1;
    }

    /**
     * Builds the display name through an IpProtocol made from the raw protocol number; "Unknown"
     * is returned when the entry has no protocol field.
     */
    public static String getProtocol(NetFlowEntry entry) {
        FFProtocol value = entry.getProtocol();
        if (value != null) {
            Integer rawValue = value.getRawValue();
            if (rawValue == null) {
                return "Unknown (" + rawValue + ")";
            }
            IpProtocol protocol = new IpProtocol(rawValue);

            protocol.getStandardIpProtocol();
            return protocol.getDisplayName();
        }
        return "Unknown";
    }

    /**
     * The field's object value is already a StandardIpProtocol, so unlike getProtocol no
     * IpProtocol is built here.
     */
    public static StandardIpProtocol getStandardIpProtocol(NetFlowEntry entry) {
        FFProtocol value = entry.getProtocol();
        if (value == null) {
            return null;
        }
        return value.getObjectValue();
    }

    /**
     * Combines the entry's time with the first-switched value through CalendarUtil; the entry must
     * carry a first-switched field because it is dereferenced without a null check.
     */
    public static long getFirstSwitchTimeLocalized(NetFlowEntry entry) {
        return getLocalizedSwitchTime(entry.getTime(), entry.getFirstSwitched().getObjectValue());
    }

    /**
     * Same as getFirstSwitchTimeLocalized but for the last-switched value; the last-switched field
     * must be present.
     */
    public static long getLastSwitchTimeLocalized(NetFlowEntry entry) {
        return getLocalizedSwitchTime(entry.getTime(), entry.getLastSwitched().getObjectValue());
    }

    private static long getLocalizedSwitchTime(long date, long time) {
        return CalendarUtil.getComputedTime(date, time);
    }

    /**
     * Only the out-bytes counter is used, and a missing counter gives 0. A flow with a duration
     * passes that duration to NFUtils. Otherwise the last- and first-switched raw values, narrowed
     * to int, are passed so NFUtils can derive the span itself.
     */
    public static float getBitRate(NetFlowEntry entry) {
        float bitRate = 0;
        FFDefaultLongValue outBytes = entry.getOutBytes();
        if (outBytes != null) {
            Long duration = entry.getDuration();
            if (duration != null) {
                bitRate = NFUtils.computeBitRate(outBytes.getRawValue(), duration);
            } else {
                bitRate = NFUtils.computeBitRate(outBytes.getRawValue(), entry.getLastSwitched().getRawValue().intValue(), entry.getFirstSwitched().getRawValue().intValue());
            }
        }
        return bitRate;
    }

    /**
     * Returns -1 rather than 0 when the field is missing, so callers can tell an absent counter
     * from a flow with zero bytes.
     */
    public static long getBytes(NetFlowEntry entry) {
        FFDefaultLongValue attr = entry.getOutBytes();
        if (attr != null) {
            return attr.getRawValue();
        }
        return -1;
    }

    /**
     * Returns The value of the Jitter in the Flex Flow Entry, or null if the value cannot be determined.
     */
    public static Double getJitterMax(NetFlowEntry entry){
        // The wrapper's invalid flag is checked as well as its presence, so a jitter field that is
        // present but marked invalid also gives null.
        FFMedianetInterarrivalJitter value = entry.getInterarrivalJitterMax();
        if (value != null && !value.isInvalid()) {
            return value.getObjectValue();
        }
        return null;
    }
    
    /**
     * Returns The value of the PacketLoss in the Flex Flow Entry, or null if the value cannot be determined.
     */
    public static Long getPacketLossCount(NetFlowEntry entry){
        // Uses the same presence and validity check as getJitterMax.
        FFMedianetLongValue value = entry.getPacketLossCount();
        if (value != null && !value.isInvalid()) {
            return value.getObjectValue();
        }
        return null;
    }
    
    /**
     * Returns The value of the network delay in the Flex Flow Entry, or null if the value cannot be determined. 
     */
    public static Long getNetworkDelay(NetFlowEntry entry){
        // Uses the same presence and validity check as getJitterMax.
        FFMedianetLongValue value = entry.getNetworkDelay();
        if (value != null && !value.isInvalid()) {
            return value.getObjectValue();
        }
        return null;
    }

    /**
     * Unlike getBytes, a missing packet count gives null rather than -1.
     */
    public static Long getPackets(NetFlowEntry entry) {
        FFDefaultLongValue value = entry.getPackets();
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    /**
     * A fresh FFCombinedApplication is built with a one-byte zero payload and bound to this entry;
     * its object value, read after the binding, is the returned application name.
     */
    public static String getApplication(NetFlowEntry entry) {
        FFCombinedApplication combinedApp = new FFCombinedApplication(new byte[] { 0 });
        combinedApp.setFlexDataEntry(entry);
        return combinedApp.getObjectValue();
    }

    /**
     * Looks up the application for the source port under the flow's protocol. Returns an empty
     * string, not null, when either field is missing, and getPortApplication passes that result
     * on.
     */
    public static String getSourceApplication(PortAssignmentsManager portAssignmentsManager, NetFlowEntry entry) {
        FFProtocol protocol = entry.getProtocol();
        FFPort port = entry.getSrcPort();
        if (protocol != null && port != null) {
            return NFResources.getPortApplicationString(protocol.getRawValue(), port.getRawValue(), portAssignmentsManager);
        }
        return "";
    }

    /**
     * Unlike the source variant, this reads the protocol and destination port without null checks,
     * so callers need both fields present.
     */
    public static String getDestinationApplication(PortAssignmentsManager portAssignmentsManager, NetFlowEntry entry) {
        return NFResources.getPortApplicationString(entry.getProtocol().getRawValue(), entry.getDstPort().getRawValue(), portAssignmentsManager);
    }

    /**
     * Merges the source and destination port applications into one string through
     * NFResources.getApplicationString, passing -1 and an empty name for a missing side. Returns
     * null when neither port exists.
     */
    public static String getPortApplication(PortAssignmentsManager portAssignmentsManager, NetFlowEntry entry) {
        FFPort srcPort = entry.getSrcPort();
        FFPort dstPort = entry.getDstPort();

        if (srcPort == null && dstPort == null) {
            return null;
        } else if (srcPort == null && dstPort != null) {
            // Only the destination port exists here: -1 is passed as the source port, and
            // getSourceApplication yields an empty string because the source port is missing.
            String appString = NFResources.getApplicationString(-1, getSourceApplication(portAssignmentsManager, entry), dstPort.getRawValue(), getDestinationApplication(portAssignmentsManager, entry));
            // An empty combined string becomes null in this branch only; the branch below returns
            // whatever getApplicationString gives.
            if ("".equals(appString)) {
                return null;
            } else {
                return appString;
            }
        }
        // The source port exists and the destination is optional. The ternaries pass -1 and "" for
        // a missing destination, so getDestinationApplication, which has no null checks, is only
        // called when a destination port exists.
        return NFResources.getApplicationString(srcPort.getRawValue(), getSourceApplication(portAssignmentsManager, entry), dstPort != null ? dstPort.getRawValue() : -1, dstPort != null ? getDestinationApplication(portAssignmentsManager, entry) : "");
    }

    /**
     * Returns the raw source port, or -1 when the field is absent.
     */
    public static int getSourcePort(NetFlowEntry entry) {
        FFPort port = entry.getSrcPort();
        if (port != null) {
            return port.getRawValue();
        }
        return -1;
    }

    /**
     * Returns the raw destination port, or -1 when the field is absent.
     */
    public static int getDestinationPort(NetFlowEntry entry) {
        FFPort port = entry.getDstPort();
        if (port != null) {
            return port.getRawValue();
        }
        return -1;
    }

    public static Integer getIcmpType(NetFlowEntry entry) {
        // getFieldValue takes the element id plus an empty FFDefaultIntegerValue of the expected
        // type, and the result is cast to that type; a null result gives null.
        FFDefaultIntegerValue value = ((FFDefaultIntegerValue)entry.getFieldValue(SnmpInfoElements.ICMP_TYPE, new FFDefaultIntegerValue(new byte[]{})));
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    public static Integer getIpv6FlowLabel(NetFlowEntry entry) {
        // Reads the IPv6 flow label by element id with the same pattern as getIcmpType.
        FFDefaultIntegerValue value = ((FFDefaultIntegerValue)entry.getFieldValue(SnmpInfoElements.IPV6_FLOW_LABEL, new FFDefaultIntegerValue(new byte[]{})));
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    /**
     * Returns -1 when the entry has no input interface field. Passed to the name lookup, -1 is
     * neither 0 nor Integer.MAX_VALUE, so it is looked up like any index and, when unmapped, shown
     * as "-1".
     */
    public static int getInputInterfaceIndex(NetFlowEntry entry) {
        FFInterface value = entry.getInputSnmp();
        if (value != null) {
            return value.getRawValue();
        }
        return -1;
      }

    public static String getInputInterfaceName(NetFlowEntry entry, InterfaceInfoMap interfaceInfoMap) {
        return getInputInterfaceName(getInputInterfaceIndex(entry), interfaceInfoMap);
      }

    /**
     * The order of checks matters: with a null map the raw number is returned even for 0 and
     * Integer.MAX_VALUE, which get their "Local" and "Null0" labels only when a map is given.
     * Example: index 3 with no entry in the map gives "3".
     */
    public static String getInputInterfaceName(int interfaceIndex, InterfaceInfoMap interfaceInfoMap) {
        if (interfaceInfoMap == null) {
            return String.valueOf(interfaceIndex);
        }
          // 0 and 7fffffff are not real indexes or name. It's a condition that means discard or local.
        if (interfaceIndex == Integer.MAX_VALUE) {
            return "Local";
        }
        if (interfaceIndex == 0) {
            return "Null0";
        }
        InterfaceInfo info = interfaceInfoMap.get(interfaceIndex);
        if (info != null) {
            return info.getInterfaceName();
        }
        return String.valueOf(interfaceIndex);
    }

    /**
     * Null when the map is null; otherwise getInterfaceSubnet applies its own rules to the input
     * index.
     */
    public static Ipv4Subnet getInputInterfaceSubnet(NetFlowEntry entry, InterfaceInfoMap interfaceInfoMap) {
        if (interfaceInfoMap != null) {
            return getInterfaceSubnet(getInputInterfaceIndex(entry), interfaceInfoMap);
        }
        return null;
    }

    /**
     * Returns the raw output interface index, or -1 when the field is absent.
     */
    public static int getOutputInterfaceIndex(NetFlowEntry entry) {
        FFInterface value = entry.getOutSnmp();
        if (value != null) {
            return value.getRawValue();
        }
        return -1;
    }

    public static String getOutputInterfaceName(NetFlowEntry entry, InterfaceInfoMap interfaceInfoMap) {
        return getOutputInterfaceName(getOutputInterfaceIndex(entry), interfaceInfoMap);
    }

    /**
     * Applies the same rules as the int variant of getInputInterfaceName; a change to one should
     * be mirrored in the other so input and output names stay consistent.
     */
    public static String getOutputInterfaceName(int interfaceIndex, InterfaceInfoMap interfaceInfoMap) {
        if (interfaceInfoMap == null) {
            return String.valueOf(interfaceIndex);
        }
        // 0 and 7fffffff are not real indexes or name. It's a condition that means discard or local.
        if (interfaceIndex == Integer.MAX_VALUE) {
            return "Local";
        }
        if (interfaceIndex == 0) {
            return "Null0";
        }
        InterfaceInfo info = interfaceInfoMap.get(interfaceIndex);
        if (info != null) {
            return info.getInterfaceName();
        }
        return String.valueOf(interfaceIndex);
    }

    /**
     * Null when the map is null; otherwise getInterfaceSubnet applies its own rules to the output
     * index.
     */
    public static Ipv4Subnet getOutputInterfaceSubnet(NetFlowEntry entry, InterfaceInfoMap interfaceInfoMap) {
        if (interfaceInfoMap != null) {
            return getInterfaceSubnet(getOutputInterfaceIndex(entry), interfaceInfoMap);
        }
        return null;
    }

    /**
     * Returns null for a null map, for the indexes 0 and Integer.MAX_VALUE, and for indexes not in
     * the map; otherwise returns the mapped interface's subnet.
     */
    public static Ipv4Subnet getInterfaceSubnet(int interfaceIndex, InterfaceInfoMap interfaceInfoMap) {
        if ((interfaceInfoMap != null) && (interfaceIndex != Integer.MAX_VALUE) && (interfaceIndex != 0)) {
            InterfaceInfo info = interfaceInfoMap.get(interfaceIndex);
            return info != null ? info.getSubnet() : null;
        }
        return null;
    }

    /**
     * Gives the raw byte of the direction field, or null; getDirection returns the decoded
     * NFDataDirection instead.
     */
    public static Byte getDirectionAsByte(NetFlowEntry entry) {
        FFDirection direction = entry.getDirection();
        return direction != null ? direction.getRawValue() : null;
    }

    public static NFDataDirection getDirection(NetFlowEntry entry) {
        FFDirection value = entry.getDirection();
        return value != null ? value.getObjectValue() : null;
    }

    public static TcpFlagsValue getTcpFlags(NetFlowEntry entry) {
        FFTcpFlags value = entry.getTcpFlags();
        if (value != null) {
            return value.getObjectValue();
        }
        return null;
    }

    /**
     * Widens the raw TOS byte with getUnsignedByte, so a short comes back; -1 is returned when the
     * entry has no TOS field.
     */
    public static short getTosValue(NetFlowEntry entry) {
        FFTos value = entry.getTos();
        if (value != null) {
            return TypeConversionUtils.getUnsignedByte(value.getRawValue());
        }
        return -1;
    }

    /**
     * Returns the Dscp decoded by the TOS field wrapper itself, or null when the field is absent.
     */
    public static Dscp getDscp(NetFlowEntry entry) {
        FFTos tosRaw = entry.getTos();
        if (tosRaw != null) {
            return tosRaw.getObjectValue();
        }
        return null;
    }

    /**
     * DSCP is the upper six bits of the TOS byte, so shifting right by two drops the two ECN bits;
     * TOS 184 (0xB8) gives 46.
     */
    public static int getDscpValueHelper(int tos) {
        return tos >> 2;
    }

    public static int getDscpValue(NetFlowEntry entry) {
        // Casts getTosValue's short back to a byte and runs it through getUnsignedByte again
        // before the same two-bit shift as getDscpValueHelper.
        return TypeConversionUtils.getUnsignedByte((byte) getTosValue(entry)) >> 2;
    }

    public static Short getDscpIpv6TrafficClass(NetFlowEntry entry) {
        // Reads the IPv6 traffic class by element id; null when the record lacks the field.
        FFDefaultShortValue value = ((FFDefaultShortValue)entry.getFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, new FFDefaultShortValue(new byte[]{})));
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    public static Integer getNbarAppId(NetFlowEntry entry) { 
    	// Reads the NBAR application id by element id; null when the record lacks the field.
    	FFDefaultIntegerValue value = (FFDefaultIntegerValue) entry.getFieldValue(SnmpInfoElements.APPLICATION_ID,new FFDefaultIntegerValue(new byte[]{}));
        if (value != null) {
        	return value.getRawValue();
        }
        return null;
    }

	/**
	 * Map keys are the id's decimal text, so id 13 is looked up as "13". When there is no map or
	 * no such key, the id itself is returned as text.
	 */
	public static String getNbarAppName(NetFlowEntry entry, Map<String,String> nbarMap) {
		
		Integer nbarAppId = getNbarAppId(entry);
		String nbarAppName;
		if ((nbarAppId != null) && (nbarMap != null) && (nbarMap.containsKey(String.valueOf(nbarAppId)))) {
			nbarAppName = nbarMap.get(String.valueOf(nbarAppId));
		} else {
			nbarAppName = String.valueOf(nbarAppId);
		}
		return nbarAppName;
	}

    public static MacAddress getSourceMacAddress(NetFlowEntry entry) {
        // Returns the decoded source MAC, or null when the field is absent.
        FFMacAddress mac = entry.getSourceMac();
        if (mac != null) {
            return mac.getObjectValue();
        }
        return null;
    }

    public static MacAddress getDestinationMacAddress(NetFlowEntry entry) {
        // Returns the decoded destination MAC, or null when the field is absent.
        FFMacAddress mac = entry.getDestinationMac();
        if (mac != null) {
            return mac.getObjectValue();
        }
        return null;
    }

    public static Short getSourceVlan(NetFlowEntry entry) {
        // Reads VLAN ids by element id; the destination variant below follows the same pattern.
        FFDefaultShortValue value = (FFDefaultShortValue)entry.getFieldValue(SnmpInfoElements.SRC_VLAN, new FFDefaultShortValue(new byte[]{}));
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    public static Short getDestinationVlan(NetFlowEntry entry) {
        FFDefaultShortValue value = (FFDefaultShortValue)entry.getFieldValue(SnmpInfoElements.DST_VLAN, new FFDefaultShortValue(new byte[]{}));
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    public static Long getSourceAsn(NetFlowEntry entry) {
        // The integer AS number is widened to Long; null when the entry has no source AS field.
        FFDefaultIntegerValue value = entry.getSrcAs();
        return (value != null) ? Long.valueOf(value.getRawValue().longValue()) : null;
    }

    public static Long getDestinationAsn(NetFlowEntry entry) {
        // Same widening as getSourceAsn but for the destination AS field.
        FFDefaultIntegerValue value = entry.getDstAs();
        return (value != null) ? Long.valueOf(value.getRawValue().longValue()) : null;
    }

    public static Short getSourceIpPrefixLength(NetFlowEntry entry) {
        // Returns the source mask as a prefix length, such as 24 for a /24; null when absent.
        FFDefaultShortValue value = entry.getSrcMask();
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    public static Short getDestinationIpPrefixLength(NetFlowEntry entry) {
        // Returns the destination mask as a prefix length; null when absent.
        FFDefaultShortValue value = entry.getDstMask();
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    public static IpAddress getSourceIp(NetFlowEntry entry) {
        // Unwraps the source address; null when the entry has no source address field.
        FFIpAddress ipAddress = entry.getSrcIPAddress();
        if (ipAddress != null) {
            return ipAddress.getObjectValue();
        }
        return null;
    }

    public static IpAddress getDestinationIp(NetFlowEntry entry) {
        FFIpAddress ipAddress = entry.getDstIPAddress();
        if (ipAddress != null) {
            return ipAddress.getObjectValue();
        }
        return null;
    }

    public static IpAddress getNextHopIp(NetFlowEntry entry) {
        // Unwraps the next-hop address; null when the entry has no next-hop field.
        FFIpAddress ipAddress = entry.getNextHopAddress();
        if (ipAddress != null) {
            return ipAddress.getObjectValue();
        }
        return null;
    }

    /**
     * Returns the wrapper's mapped value, which the getStringValueAt overloads treat as a resolved
     * name; null for a null wrapper.
     */
    public static String getDnsName(FFIpAddress ipAddress) {
        if (ipAddress != null) {
            return ipAddress.getMappedObjectValue();
        }
        return null;
    }

    public static String getSourceDnsName(NetFlowEntry entry) {
        // Same as getDnsName applied to the entry's source address field.
        FFIpAddress ipAddress = entry.getSrcIPAddress();
        if (ipAddress != null) {
            return ipAddress.getMappedObjectValue();
        }
        return null;
    }

    public static String getDestinationDnsName(NetFlowEntry entry) {
        // Same as getDnsName applied to the entry's destination address field.
        FFIpAddress ipAddress = entry.getDstIPAddress();
        if (ipAddress != null) {
            return ipAddress.getMappedObjectValue();
        }
        return null;
    }

    /**
     * Formats with IpAddress's default format style; null when either the wrapper or its address
     * is missing. The locale-aware getStringValueAt uses COMPRESS_ZEROS instead.
     */
    public static String getIpAddressString(FFIpAddress ipAddress) {
        if (ipAddress != null) {
            IpAddress ip = ipAddress.getObjectValue();
            if (ip != null) {
                return ip.format();
            }
        }
        return null;
    }

    public static Short getIpTtl(NetFlowEntry entry) {
        // Reads the IP TTL by element id; null when the record lacks the field.
        FFDefaultShortValue att = ((FFDefaultShortValue)entry.getFieldValue(SnmpInfoElements.IP_TTL, new FFDefaultShortValue(new byte[]{})));
        if (att != null) {
            return att.getRawValue();
        }
        return null;
    }

    /**
     * Address and name both come from the source field, so the bean holds a null address and a
     * null name when the entry lacks that field.
     */
    public static NFIpAddressBean getSrcIpAddressBean(NetFlowEntry entry) {
        IpAddress ip = getSourceIp(entry);
        String srcDnsName = getDnsName(entry.getSrcIPAddress());

        return new NFIpAddressBean(ip, srcDnsName);
    }

    /**
     * Address and name both come from the destination field, and either may be null.
     */
    public static NFIpAddressBean getDestIpAddressBean(NetFlowEntry entry) {
        IpAddress ip = getDestinationIp(entry);
        String destDnsName = getDnsName(entry.getDstIPAddress());

        return new NFIpAddressBean(ip, destDnsName);
    }

    public static Long getRtpSsrc(NetFlowEntry entry) {
        // Returns the RTP synchronization source id, or null when absent.
        FFDefaultLongValue value = entry.getRtpSsrc();
        if (value != null) {
            return value.getRawValue();
        }
        return null;
    }

    /**
     * IP values are rendered as a name plus the address. The name comes first from IpNameUtils,
     * then from the mapped name only when the "useDnsLookup" general preference is on; otherwise
     * the compressed address alone is shown. Every other value, and an IP wrapper with no address,
     * goes to the field's display formatter with the given locale.
     */
    public static String getStringValueAt(Locale locale, FlexFlowTemplateField flexFlowTemplateField, NetFlowEntry netFlowEntry, FlexFlowOptionsManager flexFlowOptionsManager, FlexFlowTemplateFieldProcessing flexFlowTemplateFieldProcessing, FlexFlowTemplateConfiguration templateConfig, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager, ClientPreferences clientPreferences, IpAddressProperties ipAddressProperties) {

        Object valueAt = getValueAt(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager, templateConfig, flexFlowTemplateFieldProcessing, customApplicationResolver, portAssignmentsManager);

        if (valueAt instanceof FFIpAddress) {
            FFIpAddress ffIpAddress = (FFIpAddress)valueAt;
            IpAddress ipAddress = ffIpAddress.getObjectValue();
            if (ipAddress != null) {
                String ipName = null;
                // IPv6 addresses are shown with runs of zero groups compressed.
                String ipString = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
                String mappedName = ffIpAddress.getMappedObjectValue();
                // This preference gates only the mapped-name fallback below; it is read before the
                // IpNameUtils lookup, which receives the preferences itself.
                boolean useDnsLookup = clientPreferences.getGeneralBooleanPreference("useDnsLookup");

                ipName = IpNameUtils.getIpName(ipAddress, mappedName, true, ipAddressProperties, clientPreferences);

                if (ipName != null) {
                    return IpNameUtils.formatIpNameAndAddress(ipName, ipString);
                } else if (mappedName != null && !mappedName.isEmpty() && useDnsLookup) {
                    return IpNameUtils.formatIpNameAndAddress(mappedName, ipString);
                } else {
                    return ipString;
                }
            }
        }

        return flexFlowTemplateField.getViewComponents().getDisplayFormatter().getDisplayString(valueAt, locale);
    }

    /**
     * Overload without a locale or preferences. IP values use getIpAddressName (common name, then
     * mapped name) and show only that name, without the address. Everything else, null included,
     * goes to the display formatter with the JVM default locale.
     */
    public static String getStringValueAt(FlexFlowTemplateField flexFlowTemplateField, NetFlowEntry netFlowEntry, FlexFlowOptionsManager flexFlowOptionsManager, FlexFlowTemplateFieldProcessing flexFlowTemplateFieldProcessing, FlexFlowTemplateConfiguration templateConfig, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager, IpAddressProperties ipAddressProperties) {

        Object valueAt = getValueAt(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager, templateConfig, flexFlowTemplateFieldProcessing, customApplicationResolver, portAssignmentsManager);

        if (valueAt instanceof FFIpAddress) {
            String ipAddressName = getIpAddressName((FFIpAddress) valueAt, ipAddressProperties);

            if (ipAddressName != null) {
                return ipAddressName;
            }
        }
        return flexFlowTemplateField.getViewComponents().getDisplayFormatter().getDisplayString(valueAt, Locale.getDefault());
    }

    /**
     * Differs from the overload above by returning "" for a null value and for an IP wrapper whose
     * bytes equal FFDataHelper.intToByteArray(-1), so such cells render empty. Its
     * IpAddressProperties parameter comes before the resolver and port manager, unlike the other
     * overload.
     */
    public static String getStringValueAt(FlexFlowTemplateField flexFlowTemplateField, NetFlowEntry netFlowEntry, FlexFlowOptionsManager optionsManager, FlexFlowTemplateFieldProcessing process, FlexFlowTemplateConfiguration templateConfig, IpAddressProperties ipAddressProperties, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentManager) {
        String columnVal = "";
        Object valueAt = getValueAt(flexFlowTemplateField, netFlowEntry, optionsManager, templateConfig, process, customApplicationResolver, portAssignmentManager);
        if (valueAt instanceof FFIpAddress) {
            // Bouncy Castle's Arrays.areEqual compares the two byte arrays by content, not by
            // reference.
            if(Arrays.areEqual(((FFIpAddress) valueAt).getByteValue(), FFDataHelper.intToByteArray(-1))) {
                return columnVal;
            }
            String ipAdressName = getIpAddressName((FFIpAddress) valueAt, ipAddressProperties);
            if (ipAdressName != null) {
                return ipAdressName;
            }
        }
        if (valueAt == null) {
            return "";
        }
        return flexFlowTemplateField.getViewComponents().getDisplayFormatter().getDisplayString(valueAt, Locale.getDefault());
    }

    /**
     * Resolves one template field against the entry. The result is a FlexFlowFieldValue with any
     * needed mappers attached, or a DeviceSerial for the device serial and exporter id fields.
     * Null comes back when no value is found or processing throws.
     */
    public static Object getValueAt(FlexFlowTemplateField flexFlowTemplateField, NetFlowEntry netFlowEntry, FlexFlowOptionsManager flexFlowOptionsManager, FlexFlowTemplateConfiguration templateConfig, FlexFlowTemplateFieldProcessing flexFlowTemplateFieldProcessing, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentManager) {
        FlexDataRecord flexDataRecord = netFlowEntry.getFlexDataRecord();

        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

        // The device serial is taken from the exporter id when the record's template carries one,
        // choosing the IPFIX or V9 element id by flow version. When the template has no exporter
        // id or no serial can be built from it, the entry's own device serial is returned.
        if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(flexFlowTemplateField.getInfoElementId())) {
            // Check if exporter id is in the flow template.
            InfoElement<?> versionedIe = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.EXPORTER_ID : SnmpInfoElementsV9.EXPORTER_ID;
            
            // If present, extract the device serial from the exporter id.
            if (flexDataRecord.hasInfoElementId(versionedIe.getId())) {
                try {
                    // A read or parse failure is logged as a warning and falls through to the
                    // entry's own device serial.
                    ExporterId exp = new ExporterId(flexDataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
                    DeviceSerial deviceSerial = exp.toDeviceSerial();
                    if (deviceSerial != null) {
                        return deviceSerial;
                    }

                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.warn("could not create device serial from exporter id. InvalidDataException:" + e.getMessage());
                }
            }
            return netFlowEntry.getDeviceSerial();
        }

        // The exporter id field is shown as the device serial it encodes, so it returns the same
        // kind of value as the branch above; here SnmpInfoElements.getInfoElement picks the
        // versioned element id.
        if (SnmpInfoElements.EXPORTER_ID.getId().equals(flexFlowTemplateField.getInfoElementId())) {
            InfoElement<?> versionedIe = SnmpInfoElements.getInfoElement(flexDataRecord.getTemplate().getFlowVersion(), SnmpInfoElements.EXPORTER_ID);
            if (flexDataRecord.hasInfoElementId(versionedIe.getId())) {
                try {
                    ExporterId exp = new ExporterId(flexDataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
                    DeviceSerial deviceSerial = exp.toDeviceSerial();
                    if (deviceSerial != null) {
                        return deviceSerial;
                    }

                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.warn("could not create device serial from exporter id. InvalidDataException:" + e.getMessage());
                }
            }
            return netFlowEntry.getDeviceSerial();
        }

        try {
            Object object = null;
            // Wireless user name and SSID are resolved through FlexEntryUtil.getValueAt with the
            // port manager; every other field goes through the template field processing.
            if (SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId().equals(flexFlowTemplateField.getInfoElementId())
                || SnmpInfoElements.WIRELESS_SSID.getId().equals(flexFlowTemplateField.getInfoElementId())) {
                object = FlexEntryUtil.getValueAt(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager, portAssignmentManager);
            } else {
                object = flexFlowTemplateFieldProcessing.processFieldForEntry(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager);
            }
            if (object == null && templateConfig != null) {
                // Fall back to the entry mapped by the application id's traffic class.
                FlexFlowTemplateField mappedField = templateConfig.getFlexFlowTemplateField(SnmpInfoElements.APPLICATION_ID.getId());
                // The fallback runs only when the template defines an application id field. If
                // that field's value is a traffic-class tag, it points to another entry, and the
                // requested field is processed against that entry instead.
                if (mappedField != null) {
                    Object trafficClass = flexFlowTemplateFieldProcessing.processFieldForEntry(mappedField, netFlowEntry, flexFlowOptionsManager);
                    if (trafficClass instanceof FFApplicationTagTrafficClass){
                        NetFlowEntry entry = ((FFApplicationTagTrafficClass) trafficClass).getMappedObjectValue();
                        if (entry != null) {
                            object = flexFlowTemplateFieldProcessing.processFieldForEntry(flexFlowTemplateField, entry, flexFlowOptionsManager);
                        }
                    }
                }
            }
            // Still null after the fallback means the entry has no value for this field.
            if (object == null) {
                return null;
            }
            // The cast assumes each processor result is a FlexFlowFieldValue; a ClassCastException
            // would be caught below and turned into null.
            @SuppressWarnings("unchecked")
            FlexFlowFieldValue<?, ?> returnedObject = (FlexFlowFieldValue<?, ?>) object;

            // Only the first matching branch runs, so an FFIpAddress never reaches the interface
            // check, and values of other types are returned unchanged.
            if (returnedObject instanceof FFPortApplication) {
                FFPortApplication portApplication = (FFPortApplication) returnedObject;
                // A null manager leaves the port application with whatever manager it already had.
                if (portAssignmentManager != null) {
                    portApplication.setPortAssignmentsManager(portAssignmentManager);
                }
            } else if (returnedObject instanceof FFIpAddress) {
                FFIpAddress ffIpAddress = (FFIpAddress) returnedObject;
                // Each IP address value, whichever field it came from, gets the mapping registered
                // for IPV4_SRC_ADDR under the all-technologies type.
                ffIpAddress.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_SRC_ADDR.getId()));
            } else if (SnmpInfoElements.EXPORT_INTERFACE.getId().equals(flexFlowTemplateField.getInfoElementId())
                    && returnedObject instanceof FFInterface) {
                FFInterface ffInterface = (FFInterface) returnedObject;
                ffInterface.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.EXPORT_INTERFACE.getId()));
            } else if (returnedObject instanceof FFVxlanSgt) {
                FFVxlanSgt ffVxlanSgt = (FFVxlanSgt) returnedObject;
                ffVxlanSgt.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.VXLAN_SGT.getId()));
            } else if (returnedObject instanceof FFLayer2SegmentId) {
                // Layer 2 segment values are given the mapping registered for the VXLAN VNI
                // element.
                FFLayer2SegmentId ffLayer2SegmentId = (FFLayer2SegmentId) returnedObject;
                ffLayer2SegmentId.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId()));
            }
            return returnedObject;
        } catch (Exception e) {
            LOGGER.error("", e);
            return null;
        }
    }


    /**
     * Prefers the common name that IpAddressProperties holds for the address, then a non-empty
     * mapped value. Null means neither exists, and callers then fall back to the display
     * formatter.
     */
    private static String getIpAddressName(FFIpAddress ffIpAddress, IpAddressProperties ipAddressProperties) {

        String commonName = ipAddressProperties.getCommonName(new MappingAddress(ffIpAddress.getObjectValue()));
        if (commonName != null){
            return commonName;
        }

        String mappedObjectValue = ffIpAddress.getMappedObjectValue();
        if (mappedObjectValue != null && !mappedObjectValue.isEmpty()){
            return ffIpAddress.getMappedObjectValue();
        }

        return null;
    }
}
