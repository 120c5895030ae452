/*
 * Turns IP SLA operation entities into device CLI configuration lines in one of two dialects,
 * chosen by a hasMonitor flag. When the flag is true, commands use the "ip sla monitor" and "type
 * ..." forms with "-ipaddr" keywords; when it is false, they use shorter operation keywords such
 * as "icmp-echo" or "udp-jitter". generateIpSlaProtocolCommands dispatches on the operation's type
 * to one per-protocol builder that returns the single operation line. generateBasicIpSlaCommands
 * and generateSpecificIpSlaCommands return lists of further setting lines, many of them emitted
 * only when a value is set and differs from its IpSlaConstants default. Other helpers build group
 * schedule, removal and history lines, or read device capability types; every method is static and
 * only the logger is shared.
 */
package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaVrf;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaCommandUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Private so the class cannot be instantiated; all behaviour is reached through the static
     * methods.
     */
    private IpSlaCommandUtils() {
    }

    /**
     * Builds the delete line for one operation id, for example id "5" gives "no ip sla monitor 5"
     * with the monitor dialect and "no ip sla 5" without it; the id is inserted as given, with no
     * check.
     */
    public static String makeRemoveIpSlaCommand(String id, boolean hasMonitor) {
        if (hasMonitor) {
            return "no ip sla monitor " + id;
        } else {
            return "no ip sla " + id;
        }

    }

    /**
     * Picks the builder from the type tag returned by getType and casts the entity to the matching
     * subclass, so the tag and the runtime class must agree or the cast throws ClassCastException.
     * Any type outside the eleven cases listed leaves the result null, so callers receive null
     * rather than an empty string.
     */
    public static String generateIpSlaProtocolCommands(IpSla ipSla, boolean hasMonitor) {
        String protocolCommand = null;
        switch (ipSla.getType()) {
            case DHCP:
                DhcpIpSla dhcpIpSla = (DhcpIpSla) ipSla;
                protocolCommand = getDhcpIpSlaCommand(dhcpIpSla, hasMonitor);
                break;
            case DNS:
                DnsIpSla dnsIpSla = (DnsIpSla) ipSla;
                protocolCommand = getDnsIpSlaCommand(dnsIpSla, hasMonitor);
                break;
            case FTP:
                FtpIpSla ftpIpSla = (FtpIpSla) ipSla;
                protocolCommand = getFtpIpSlaCommand(ftpIpSla, hasMonitor);
                break;
            case HTTP:
                HttpIpSla httpIpSla = (HttpIpSla) ipSla;
                protocolCommand = getHttpIpSlaCommand(httpIpSla, hasMonitor);
                break;
            case JITTER:
                JitterIpSla jitterIpSla = (JitterIpSla) ipSla;
                protocolCommand = getJitterIpSlaCommand(jitterIpSla, hasMonitor);
                break;
            case VIDEO:
                VideoIpSla videoIpSla = (VideoIpSla) ipSla;
                protocolCommand = getVideoIpSlaCommand(videoIpSla, hasMonitor);
                break;
            case ECHO:
                IcmpEchoIpSla echoIpSla = (IcmpEchoIpSla) ipSla;
                protocolCommand = getIcmpEchoIpSlaCommand(echoIpSla, hasMonitor);
                break;
            case ICMP_JITTER:
                IcmpJitterIpSla icmpJitterIpSla = (IcmpJitterIpSla) ipSla;
                // The ICMP jitter builder takes no dialect flag, so this case produces the same
                // "icmp-jitter" line whatever hasMonitor is.
                protocolCommand = getIcmpJitterIpSlaCommand(icmpJitterIpSla);
                break;
            case UDP_ECHO:
                UdpEchoIpSla udpEchoIpSla = (UdpEchoIpSla) ipSla;
                protocolCommand = getUdpEchoIpSlaCommand(udpEchoIpSla, hasMonitor);
                break;
            case PATH_JITTER:
                PathJitterIpSla pathJitterIpSla = (PathJitterIpSla) ipSla;
                protocolCommand = getPathJitterIpSlaCommand(pathJitterIpSla, hasMonitor);
                break;
            case PATH_ECHO:
                PathEchoIpSla pathEchoIpSla = (PathEchoIpSla) ipSla;
                protocolCommand = getPathEchoIpSlaCommand(pathEchoIpSla, hasMonitor);
                break;
            // Unlisted types fall through here and keep protocolCommand at its initial null.
            default:
                break;
        }
        return protocolCommand;
    }


    public static String getPathJitterIpSlaCommand(PathJitterIpSla pathJitter, boolean hasMonitor) {
        String dest = pathJitter.getDestAddress();
        String source = pathJitter.getSourceAddress();
        String numPackets = pathJitter.getNumOfPackets() + "";
        String interval = pathJitter.getInterval() + "";
        boolean isTargetOnly = pathJitter.isTargetOnly();

        String command = "";

        if (hasMonitor) {
            command = "type pathjitter";
            if (dest != null) {
                command = command + " dest-ipaddr " + dest;
            }
            if (source != null) {
                command = command + " source-ipaddr " + source;
            }
            // num-packets and interval are written only when they differ from PATH_JITTER_PACKETS
            // and PATH_JITTER_INTERVAL, so an operation left at the defaults yields just the type,
            // the addresses and the optional targetOnly flag.
            if (numPackets != null && pathJitter.getNumOfPackets() != IpSlaConstants.PATH_JITTER_PACKETS) {
                command = command + " num-packets " + numPackets;
            }
            if (interval != null && pathJitter.getInterval() != IpSlaConstants.PATH_JITTER_INTERVAL) {
                command = command + " interval " + interval;
            }
            // The targetOnly keyword is appended with a trailing space, so the returned string
            // ends in a space whenever this flag is set.
            if (isTargetOnly) {
                command = command + " targetOnly ";
            }
        } else {

            // Without the monitor dialect the destination is positional after "path-jitter"
            // instead of following a dest-ipaddr keyword.
            command = "path-jitter";
            if (dest != null) {
                command = command + " " + dest;
            }
            if (source != null) {
                command = command + " source-ip " + source;
            }

            if (numPackets != null && pathJitter.getNumOfPackets() != IpSlaConstants.PATH_JITTER_PACKETS) {
                command = command + " num-packets " + numPackets;
            }

            if (interval != null && pathJitter.getInterval() != IpSlaConstants.PATH_JITTER_INTERVAL) {
                command = command + " interval " + interval;
            }

            if (isTargetOnly) {
                command = command + " targetOnly ";
            }
        }
        return command;
    }

    public static String getPathEchoIpSlaCommand(PathEchoIpSla pathEcho, boolean hasMonitor) {
        String dest = pathEcho.getDestAddress();
        String source = pathEcho.getSourceAddress();

        String command = "";

        if (hasMonitor) {
            command = "type pathEcho protocol ipIcmpEcho";
            if (dest != null) {
                command = command + " " + dest;
            }
            if (source != null) {
                command = command + " source-ipaddr " + source;
            }

        } else {

            command = "path-echo";

            if (dest != null) {
                command = command + " " + dest;
            }

            if (source != null) {
                command = command + " source-ip " + source;
            }
        }
        return command;
    }


    /**
     * Builds the DHCP operation line, optionally followed by relay option 82 fields. Circuit id
     * and remote id pass through checkForEmptyString, so blank strings count as absent, but the
     * subnet mask is tested only for null. The option keyword is written once, and only when at
     * least one of the three fields is present.
     */
    public static String getDhcpIpSlaCommand(DhcpIpSla dhcp, boolean hasMonitor) {
        String dest = dhcp.getDestAddress();
        String source = dhcp.getSourceAddress();

        String circuitId = checkForEmptyString(dhcp.getCircuitId());
        String remoteId = checkForEmptyString(dhcp.getRemoteId());
        String subnetMask = dhcp.getSubnetMask();

        String command = "dhcp";

        if (hasMonitor) {
            command = "type dhcp";
            if (dest != null) {
                command = command + " dest-ipaddr " + dest;
            }
            if (source != null) {
                command = command + " source-ipaddr " + source;
            }
            // The monitor dialect spells the option as two words, "option 82", while the other
            // branch uses "option-82".
            if (circuitId != null || remoteId != null || subnetMask != null) {
                command = command + " option 82";
                if (circuitId != null) {
                    command = command + " circuit-id " + circuitId;
                }
                if (remoteId != null) {
                    command = command + " remote-id " + remoteId;
                }
                if (subnetMask != null) {
                    command = command + " subnet-mask " + subnetMask;
                }
            }
        } else {
            if (dest == null) {
                throw new RuntimeException("Dhcp for IpSla Created Must have a Dest address for IOS > 12.4(4)T");
            } else {
                command = command + " " + dest;
            }
            if (source != null) {
                command = command + " source-ip " + source;
            }
            if (circuitId != null || remoteId != null || subnetMask != null) {
                command = command + " option-82";
                if (circuitId != null) {
                    command = command + " circuit-id " + circuitId;
                }
                if (remoteId != null) {
                    command = command + " remote-id " + remoteId;
                }
                if (subnetMask != null) {
                    command = command + " subnet-mask " + subnetMask;
                }
            }
        }

        return command;
    }


    public static String getDnsIpSlaCommand(DnsIpSla dns, boolean hasMonitor) {
        String target = dns.getDestAddress();
        String name = dns.getNameServerAddress();
        String source = dns.getSourceAddress();
        Integer sourcePort = dns.getSourcePort();

        // Serves as the prefix for the non-monitor branch; the monitor branch replaces it with
        // "type dns".
        String command = "dns";

        if (hasMonitor) {
            command = "type dns";
            if (target != null) {
                command = command + " target-addr " + target;
            }
            if (name != null) {
                command = command + " name-server " + name;
            }
            if (source != null) {
                command = command + " source-ipaddr " + source;
            }
            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }
        } else {

            if (target != null) {
                command = command + " " + target;
            }
            if (name != null) {
                command = command + " name-server " + name;
            }
            if (source != null) {
                command = command + " source-ip " + source;
            }
            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }

        }
        return command;
    }

    /**
     * Builds an FTP GET operation line: the operation is always get, the URL and source address
     * are optional, and "mode active" is added only when the entity's active flag is true, so
     * passive mode is expressed by omission.
     */
    public static String getFtpIpSlaCommand(FtpIpSla ftp, boolean hasMonitor) {
        String url = ftp.getDestAddress();
        String source = ftp.getSourceAddress();
        boolean isActive = ftp.isActive();

        String command = "";

        if (hasMonitor) {
            command = "type ftp operation get";
            if (url != null)
                command = command + " url " + url;
            if (source != null)
                command = command + " source-ipaddr " + source;
            if (isActive) {
                command = command + " mode active";
            }
        } else {
            command = "ftp get";
            if (url != null) {
                command = command + " " + url;
            }
            if (source != null) {
                command = command + " source-ip " + source;
            }
            if (isActive) {
                command = command + " mode active";
            }
        }
        return command;
    }

    /**
     * Builds the HTTP operation line: get or raw is chosen from isGet, and URL, source, name
     * server, version, proxy and source port are each appended only when non-null, in that fixed
     * order for both dialects.
     */
    public static String getHttpIpSlaCommand(HttpIpSla http, boolean hasMonitor) {
        boolean isGet = http.isGet();
        String url = http.getDestAddress();
        String source = http.getSourceAddress();
        String name = http.getNameServerAddress();
        String version = http.getVersion();
        boolean isCache = http.isCache();
        String proxy = http.getProxy();
        Integer sourcePort = http.getSourcePort();

        String command = "";

        if (hasMonitor) {
            command = "type http operation";
            if (isGet) {
                command = command + " get";
            } else {
                command = command + " raw";
            }
            if (url != null) {
                command = command + " url " + url;
            }
            if (source != null) {
                command = command + " source-ipaddr " + source;
            }
            if (name != null) {
                command = command + " name-server " + name;
            }
            if (version != null) {
                command = command + " version " + version;
            }

            // Unlike the optional fields, the cache setting is always written, as enable or
            // disable, so every HTTP line carries an explicit cache keyword.
            if (isCache) {
                command = command + " cache enable";
            } else {
                command = command + " cache disable";
            }
            if (proxy != null) {
                command = command + " proxy " + proxy;
            }
            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }
        } else {
            // In this dialect the URL is positional after "http get" or "http raw" instead of
            // following a url keyword.
            command = "http";
            if (isGet) {
                command = command + " get";
            } else {
                command = command + " raw";
            }
            if (url != null) {
                command = command + " " + url;
            }
            if (source != null) {
                command = command + " source-ip " + source;
            }
            if (name != null) {
                command = command + " name-server " + name;
            }
            if (version != null) {
                command = command + " version " + version;
            }

            if (isCache) {
                command = command + " cache enable";
            } else {
                command = command + " cache disable";
            }
            if (proxy != null) {
                command = command + " proxy " + proxy;
            }
            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }
        }
        return command;
    }

    /**
     * Builds a group schedule line that starts several operations together. The id, operation id
     * string and schedule period are always written; frequency, start time, life and ageout are
     * each added only when non-empty, so those getters must return non-null strings or isEmpty
     * throws. Example: id 10, operations "3", period 60, frequency "30", other fields empty give
     * "ip sla group schedule 10 3, schedule-period 60 frequency 30".
     */
    public static String getAddIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipslaGroup, boolean hasMonitor) {
        String command;

        command = "ip sla";

        if (hasMonitor) {
            command = command + " monitor";
        }

        command = command + " group schedule " + ipslaGroup.getId();

        String operationId = ipslaGroup.getOperationIdString();
        // A single operation id with neither a range dash nor a comma gets a trailing comma
        // appended, so "7" becomes "7,", while lists such as "1,4" or ranges such as "1-5" pass
        // through unchanged.
        if (!operationId.contains("-") && !operationId.contains(",")) {
            operationId = operationId + ",";
        }
        command = command + " " + operationId;

        command = command + " schedule-period " + ipslaGroup.getSchedulePeriod();

        String frequency = ipslaGroup.getFrequency();

        if (!frequency.isEmpty()) {
            command = command + " frequency " + frequency;
        }

        String startTime = ipslaGroup.getStartTime();

        if (!startTime.isEmpty()) {
            command = command + " start-time " + startTime;
        }

        String life = ipslaGroup.getLife();

        if (!life.isEmpty()) {
            command = command + " life " + life;
        }

        String ageout = ipslaGroup.getAgeOut();

        if (!ageout.isEmpty()) {
            command = command + " ageout " + ageout;
        }

        return command;
    }

    /**
     * Builds the matching delete line from the group id alone, for example id 10 gives "no ip sla
     * monitor group schedule 10" in the monitor dialect and "no ip sla group schedule 10"
     * otherwise.
     */
    public static String getRemoveIpSlaGroupScheduleCommand(IpSlaGroupSchedule ipslaGroup, boolean hasMonitor) {
        String command;

        command = "no ip sla";

        if (hasMonitor) {
            command = command + " monitor";
        }

        command = command + " group schedule " + ipslaGroup.getId();

        return command;
    }

    /**
     * Builds the codec clause of a jitter operation; the same text is used in both dialects. Each
     * numeric option is appended only when non-null, with codec-prefixed keywords. Example: G729A,
     * advantage factor 5 and interval 20 give "codec g729a advantage-factor 5 codec-interval 20".
     */
    public static String getCodecJitterCommand(JitterIpSla.CodecType codecType, Integer advantageFactor, Integer interval, Integer packets, Integer size) {
        String codecCommand = "codec";

        // Codec types other than the three listed add no codec name, leaving just "codec" followed
        // by any numeric options.
        switch (codecType) {
            case G711ALAW:
                codecCommand = codecCommand + " g711alaw";
                break;
            case G711ULAW:
                codecCommand = codecCommand + " g711ulaw";
                break;
            case G729A:
                codecCommand = codecCommand + " g729a";
                break;
            default:
                break;
        }

        if (advantageFactor != null) {
            codecCommand = codecCommand + " advantage-factor " + advantageFactor;
        }

        if (interval != null) {
            codecCommand = codecCommand + " codec-interval " + interval;
        }

        if (packets != null) {
            codecCommand = codecCommand + " codec-numpackets " + packets;
        }

        if (size != null) {
            codecCommand = codecCommand + " codec-size " + size;
        }

        return codecCommand;
    }

    /**
     * Builds the UDP echo line; destination address and port are always written, while the source
     * options are optional.
     */
    public static String getUdpEchoIpSlaCommand(UdpEchoIpSla udpEcho, boolean hasMonitor) {
        String destAddress = udpEcho.getDestAddress();
        Integer destPort = udpEcho.getDestPort();
        boolean isControl = udpEcho.isControl();
        String sourceAddress = udpEcho.getSourceAddress();
        Integer sourcePort = udpEcho.getSourcePort();

        String command = "";

        if (hasMonitor) {
            command = "type udpEcho dest-ipaddr " + destAddress + " dest-port " + destPort;
            // The control keyword is written only to turn control off; when isControl is true
            // nothing is added.
            if (!isControl) {
                command = command + " control disable";
            }

            if (sourceAddress != null) {
                command = command + " source-ipaddr " + sourceAddress;
            } else if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }
        } else {

            command = "udp-echo " + destAddress + " " + destPort;

            if (!isControl) {
                command = command + " control disable";
            }

            if (sourceAddress != null) {
                command = command + " source-ip " + sourceAddress;
            } else if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }
        }
        return command;
    }


    /**
     * Builds the ICMP echo line with the destination always present; a source address, when set,
     * wins over a source interface name, so the interface appears only when the address is null.
     */
    public static String getIcmpEchoIpSlaCommand(IcmpEchoIpSla echo, boolean hasMonitor) {
        String destAddress = echo.getDestAddress();
        String sourceAddress = echo.getSourceAddress();
        String sourceInterfaceName = echo.getSourceInterfaceName();

        String command = "";

        if (hasMonitor) {
            command = "type echo protocol ipIcmpEcho " + destAddress;

            if (sourceAddress != null) {
                command = command + " source-ipaddr " + sourceAddress;
            } else if (sourceInterfaceName != null) {
                command = command + " source-interface " + sourceInterfaceName;
            }
        } else {
            command = "icmp-echo " + destAddress;

            if (sourceAddress != null) {
                command = command + " source-ip " + sourceAddress;
            } else if (sourceInterfaceName != null) {
                command = command + " source-interface " + sourceInterfaceName;
            }
        }
        return command;
    }


    public static String getIcmpJitterIpSlaCommand(IcmpJitterIpSla icmpJitterIpSla) {
        ValidationUtils.checkNull(icmpJitterIpSla);

        String destAddress = icmpJitterIpSla.getDestAddress();

        String sourceAddress = icmpJitterIpSla.getSourceAddress();

        Integer packets = icmpJitterIpSla.getPackets();

        Integer interval = icmpJitterIpSla.getInterval();

        StringBuilder command = new StringBuilder();
        command.append("icmp-jitter " + destAddress);


        if (interval != null) {
            command.append(" interval " + interval);
        }


        if (packets != null) {
            command.append(" num-packets " + packets);
        }

        if (sourceAddress != null) {
            command.append(" source-ip " + sourceAddress);
        }
        return command.toString();
    }

    /**
     * Builds the UDP jitter line with destination address and port always present and control,
     * source address and source port optional. Unlike UDP echo, source address and source port are
     * independent here, so both can appear together.
     */
    public static String getJitterIpSlaCommand(JitterIpSla jitter, boolean hasMonitor) {
        Integer destPort = null;

        String destAddress = jitter.getDestAddress();
        destPort = jitter.getDestPort();
        boolean isControl = jitter.isControl();
        String sourceAddress = jitter.getSourceAddress();
        Integer sourcePort = jitter.getSourcePort();
        JitterIpSla.CodecType codecType = jitter.getCodecType();
        Integer advantageFactor = jitter.getAdvantageFactor();
        Integer interval = jitter.getInterval();
        Integer packets = jitter.getPackets();
        Integer size = jitter.getSize();

        String command = "";

        if (hasMonitor) {
            command = "type jitter dest-ipaddr " + destAddress + " dest-port " + destPort;

            if (!isControl) {
                command = command + " control disable";
            }

            if (sourceAddress != null) {
                command = command + " source-ipaddr " + sourceAddress;
            }

            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }

            // With no codec, interval and packet count are written as plain interval and
            // num-packets options. With a codec, those values, together with the advantage factor
            // and size, move into the codec clause under codec-interval, codec-numpackets and
            // codec-size, so the same fields never appear twice.
            if (JitterIpSla.CodecType.NONE.equals(codecType)) {
                if (interval != null) {
                    command = command + " interval " + interval;
                }

                if (packets != null) {
                    command = command + " num-packets " + packets;
                }
            } else {
                String codecCommand = getCodecJitterCommand(codecType, advantageFactor, interval, packets, size);
                command = command + " " + codecCommand;
            }
        } else {
            command = "udp-jitter " + destAddress + " " + destPort;

            if (!isControl) {
                command = command + " control disable";
            }

            if (sourceAddress != null) {
                command = command + " source-ip " + sourceAddress;
            }

            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }

            if (JitterIpSla.CodecType.NONE.equals(codecType)) {
                if (interval != null) {
                    command = command + " interval " + interval;
                }

                if (packets != null) {
                    command = command + " num-packets " + packets;
                }
            } else {
                String codecCommand = getCodecJitterCommand(codecType, advantageFactor, interval, packets, size);
                command = command + " " + codecCommand;
            }
        }
        return command;
    }


    /**
     * Builds the video operation line from destination address and port, plus optional source
     * address, source port and traffic profile. Both dialects use the same source-ip keyword, and
     * they differ only in the leading text.
     */
    public static String getVideoIpSlaCommand(VideoIpSla video, boolean hasMonitor) {
        String destAddress = video.getDestAddress();
        Integer destPort = video.getDestPort();
        String sourceAddress = video.getSourceAddress();
        Integer sourcePort = video.getSourcePort();
        String trafficProfile = video.getTrafficProfile();

        String command = "";

        if (hasMonitor) {
            command = "type video " + destAddress + " " + destPort;
            if (sourceAddress != null) {
                command = command + " source-ip " + sourceAddress;
            }
            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }
            if (trafficProfile != null) {
                command = command + " profile " + trafficProfile;
            }
        } else {
            command = " video " + destAddress + " " + destPort;
            if (sourceAddress != null) {
                command = command + " source-ip " + sourceAddress;
            }
            if (sourcePort != null) {
                command = command + " source-port " + sourcePort;
            }
            if (trafficProfile != null) {
                command = command + " profile " + trafficProfile;
            }
        }
        return command;
    }

    /**
     * Each of these five history helpers maps one retention setting to its two spellings; the
     * monitor dialect uses a standalone keyword and the other prefixes "history", for example
     * buckets 10 give "buckets-of-history-kept 10" or "history buckets-kept 10".
     */
    public static String getBucketsCommand(boolean hasMonitor, Integer buckets) {
        if (hasMonitor) {
            return "buckets-of-history-kept " + buckets;
        } else {
            return "history buckets-kept " + buckets;
        }
    }

    public static String getDistOfStatsKeptCommand(boolean hasMonitor, Integer distOfStatsKept) {
        if (hasMonitor) {
            return "distributions-of-statistics-kept " + distOfStatsKept;
        } else {
            return "history distributions-of-statistics-kept " + distOfStatsKept;
        }
    }

    public static String getHoursOfStatsKeptCommand(boolean hasMonitor, Integer hours) {
        if (hasMonitor) {
            return "hours-of-statistics-kept " + hours;
        } else {
            return "history hours-of-statistics-kept " + hours;
        }
    }

    public static String getLivesKeptCommand(boolean hasMonitor, Integer lives) {
        if (hasMonitor) {
            return "lives-of-history-kept " + lives;
        } else {
            return "history lives-kept " + lives;
        }
    }

    public static String getStatsDistIntervalCommand(boolean hasMonitor, Integer stats) {
        if (hasMonitor) {
            return "statistics-distribution-interval " + stats;
        } else {
            return "history statistics-distribution-interval " + stats;
        }
    }

    /**
     * Builds the one-way NTP clock tolerance line. Only ABSOLUTE and PERCENT units are accepted,
     * and any other unit, NONE included, throws IllegalArgumentException, which is why
     * generateSpecificIpSlaCommands filters out NONE before calling. The monitor dialect writes
     * "clock ntp oneway", the other "clock-tolerance ntp oneway".
     */
    public static String getClockRate(Integer clockRate, JitterIpSla.ClockRateUnit unit, boolean hasMonitor) {

        String metrics = "";
        String clockCommand = "";

        if (JitterIpSla.ClockRateUnit.ABSOLUTE.equals(unit)) {
            metrics = " absolute ";
        } else if (JitterIpSla.ClockRateUnit.PERCENT.equals(unit)) {
            metrics = " percent ";
        } else {
            throw new IllegalArgumentException("unsupported clockrate type.");
        }

        if (hasMonitor) {
            clockCommand = "clock ntp oneway " + metrics + clockRate;
        } else {
            clockCommand = "clock-tolerance ntp oneway " + metrics + clockRate;
        }

        return clockCommand;
    }

    /**
     * Builds the history filter line: a dialect-specific prefix followed by all, failures, none or
     * overThreshold. Any other filter type, NA included, throws a RuntimeException, so callers
     * must exclude it first as generateBasicIpSlaCommands does.
     */
    public static String getFilterTypeCommand(boolean hasMonitor, IpSla.FilterType fType) {
        String filterCommand = "";
        if (hasMonitor) {
            filterCommand = "filter-for-history ";
        } else {
            filterCommand = "history filter ";
        }

        switch (fType) {
            case ALL:
                filterCommand = filterCommand + "all";
                break;
            case FAILURE:
                filterCommand = filterCommand + "failures";
                break;
            case NONE:
                filterCommand = filterCommand + "none";
                break;
            case OVER_THRESHOLD:
                filterCommand = filterCommand + "overThreshold";
                break;
            default:
                throw new RuntimeException("Unsupported Filter Type for IpSlas.");
        }
        return filterCommand;
    }


    /**
     * Collects the settings common to all operation types, one line per setting, in a fixed order:
     * history retention, timeout, threshold, tos, frequency, owner, tag, filter and enhanced
     * history. Retention, timeout, threshold and frequency are emitted only when non-null and
     * different from their IpSlaConstants default, so an operation at all defaults yields an empty
     * list. The filter type must be non-null because equals is called on it.
     */
    public static List<String> generateBasicIpSlaCommands(IpSla ipSla, boolean hasMonitor) {

        List<String> commandList = new ArrayList<>();

        Integer buckets = ipSla.getBucketsKept();
        Integer distOfStatsKept = ipSla.getDistOfStatsKept();
        Integer hoursOfStatsKept = ipSla.getHoursOfStatsKept();
        Integer livesKept = ipSla.getLivesKept();
        Integer statsDistInterval = ipSla.getStatsDistInterval();

        Integer threshold = ipSla.getThreshold();
        Integer timeout = ipSla.getTimeout();

        Integer tos = ipSla.getTos();
        Integer freq = ipSla.getFrequency();
        // Blank owner and tag strings become null here, so a whitespace-only value is treated as
        // unset and produces no line.
        String owner = checkForEmptyString(ipSla.getOwner());
        String tag = checkForEmptyString(ipSla.getTag());

        Integer enhancedInterval = ipSla.getEnhancedHistoryInterval();
        Integer enhancedBuckets = ipSla.getEnhancedHistoryBucket();

        IpSla.FilterType fType = ipSla.getFilterType();
        IpSla.Type ipSlaType = ipSla.getType();

        if (buckets != null && buckets.intValue() != IpSlaConstants.BUCKETS_KEPT.intValue()) {
            commandList.add(getBucketsCommand(hasMonitor, buckets));
        }

        if (distOfStatsKept != null && distOfStatsKept.intValue() != IpSlaConstants.DIST_OF_STATS_KEPT.intValue()) {
            commandList.add(getDistOfStatsKeptCommand(hasMonitor, distOfStatsKept));
        }

        if (hoursOfStatsKept != null && hoursOfStatsKept.intValue() != IpSlaConstants.HOURS_OF_STATS_KEPT.intValue()) {
            commandList.add(getHoursOfStatsKeptCommand(hasMonitor, hoursOfStatsKept));
        }

        if (livesKept != null && livesKept.intValue() != IpSlaConstants.LIVES_KEPT.intValue()) {
            commandList.add(getLivesKeptCommand(hasMonitor, livesKept));
        }

        if (statsDistInterval != null && statsDistInterval.intValue() != IpSlaConstants.STATS_DIST_INTERVAL.intValue()) {
            commandList.add(getStatsDistIntervalCommand(hasMonitor, statsDistInterval));
        }

        if (timeout != null && timeout.intValue() != IpSlaConstants.TIMEOUT.intValue()) {
            commandList.add("timeout " + timeout);
        }

        // Path jitter is excluded here because generateSpecificIpSlaCommands writes its threshold
        // against PATH_JITTER_THRESHOLD; without this check the line could be emitted twice.
        if (threshold != null && threshold.intValue() != IpSlaConstants.THRESHOLD.intValue() && ipSlaType != IpSla.Type.PATH_JITTER) {
            commandList.add("threshold " + threshold);
        }

        // tos has no default comparison, so any non-null value, including zero, produces a line.
        if (tos != null) {
            commandList.add("tos " + tos);
        }

        // Video operations are compared with their own default frequency, FREQUENCY_DEFAULT_VIDEO;
        // every other type uses FREQUENCY_DEFAULT, so the same value can be written for one type
        // and omitted for another.
        if (freq != null) {
            switch (ipSlaType) {
                case VIDEO:
                    if (freq.intValue() != IpSlaConstants.FREQUENCY_DEFAULT_VIDEO.intValue()) {
                        commandList.add("frequency " + freq);
                    }
                    break;
                default:
                    if (freq.intValue() != IpSlaConstants.FREQUENCY_DEFAULT.intValue()) {
                        commandList.add("frequency " + freq);
                    }
                    break;
            }
        }

        if (owner != null) {
            commandList.add("owner " + owner);
        }

        if (tag != null) {
            commandList.add("tag " + tag);
        }

        // NA and NONE both produce no filter line, so getFilterTypeCommand is only reached here
        // with ALL, FAILURE or OVER_THRESHOLD.
        if (!fType.equals(IpSla.FilterType.NA) && !fType.equals(IpSla.FilterType.NONE)) {
            commandList.add(getFilterTypeCommand(hasMonitor, fType));
        }

        // Enhanced history needs both values; if either is null nothing is written. Example:
        // interval 900 and buckets 100 give "enhanced-history interval 900 buckets 100" in the
        // monitor dialect or "history enhanced interval 900 buckets 100" otherwise.
        if (enhancedInterval != null && enhancedBuckets != null) {
            String enhancedCommand = "";

            if (hasMonitor) {
                enhancedCommand = "enhanced-history";
            } else {
                enhancedCommand = "history enhanced";
            }
            enhancedCommand = enhancedCommand + " interval " + enhancedInterval + " buckets " + enhancedBuckets;
            commandList.add(enhancedCommand);

        }
        return commandList;
    }

    /**
     * Collects settings that exist only for particular operation subclasses. The instanceof chain
     * picks at most one branch, the first whose class matches, so subclass order matters if one
     * entity type extends another. The VRF line is checked separately afterwards and can follow
     * any branch's lines.
     */
    public static List<String> generateSpecificIpSlaCommands(IpSla ipSla, boolean hasMonitor) {
        List<String> commandList = new ArrayList<>();

        if (ipSla instanceof HttpIpSla) {
            HttpIpSla sla = (HttpIpSla) ipSla;
        } else if (ipSla instanceof JitterIpSla) {
            JitterIpSla jitter = (JitterIpSla) ipSla;
            // with a codec the size is part of the codec command, so it is only sent separately without one
            if (jitter.getSize() != null && jitter.getCodecType() == JitterIpSla.CodecType.NONE) {
                commandList.add("request-data-size " + jitter.getSize());
            }
            // Probe priority is the only jitter option here whose spelling depends on the dialect:
            // probe-packet priority in monitor mode, operation-packet-priority otherwise.
            if (jitter.isMicroPrecision()) {
                commandList.add("precision microseconds");
            }
            if (jitter.isHighProbing()) {
                if (hasMonitor) {
                    commandList.add("probe-packet priority high");
                } else {
                    commandList.add("operation-packet-priority high");
                }
            }

            Integer clockRate = jitter.getClockRate();
            JitterIpSla.ClockRateUnit unit = jitter.getClockUnit();

            // A clock rate is written only when both the rate and a unit other than NONE are set;
            // the unit must be non-null, since equals is called on it.
            if (clockRate != null && !unit.equals(JitterIpSla.ClockRateUnit.NONE)) {
                commandList.add(getClockRate(clockRate, unit, hasMonitor));
            }

            if (jitter.isVerifyData()) {
                commandList.add("verify-data");
            }
        } else if (ipSla instanceof VideoIpSla) {
            // The duration line is written only for a non-null value that differs from
            // VIDEO_DURATION.
            Integer duration = ((VideoIpSla) ipSla).getDuration();
            if (duration != null && !IpSlaConstants.VIDEO_DURATION.equals(duration)) {
                commandList.add("duration " + duration);
            }
        } else if (ipSla instanceof UdpEchoIpSla) {
            // UDP echo size and data pattern are written whenever set, without comparing against a
            // default, unlike the ICMP echo and path operations below, which skip SIZE_DEFAULT.
            UdpEchoIpSla udpEcho = (UdpEchoIpSla) ipSla;
            if (udpEcho.getSize() != null) {
                commandList.add("request-data-size " + udpEcho.getSize());
            }
            if (udpEcho.getDataPattern() != null) {
                commandList.add("data-pattern " + udpEcho.getDataPattern());
            }
            if (udpEcho.isVerifyData()) {
                commandList.add("verify-data");
            }
        } else if (ipSla instanceof IcmpEchoIpSla) {
            IcmpEchoIpSla icmpEcho = (IcmpEchoIpSla) ipSla;
            if (icmpEcho.getSize() != null && icmpEcho.getSize() != IpSlaConstants.SIZE_DEFAULT) {
                commandList.add("request-data-size " + icmpEcho.getSize());
            }
            if (icmpEcho.isVerifyData()) {
                commandList.add("verify-data");
            }
        } else if (ipSla instanceof PathJitterIpSla) {
            PathJitterIpSla pathJitter = (PathJitterIpSla) ipSla;
            // Path jitter emits its threshold here, compared with the path-specific default; the
            // generic threshold in generateBasicIpSlaCommands skips this type.
            Integer threshold = pathJitter.getThreshold();
            if (threshold != null && threshold != IpSlaConstants.PATH_JITTER_THRESHOLD) {
                commandList.add("threshold " + threshold);
            }
            if (pathJitter.getLsrPath() != null && !pathJitter.getLsrPath().isEmpty()) {
                String addresses = "";
                for (String address : pathJitter.getLsrPath()) {
                    addresses = addresses + " " + address;
                }
                commandList.add("lsr-path" + addresses);
            }
            if (pathJitter.getSize() != null && pathJitter.getSize() != IpSlaConstants.SIZE_DEFAULT) {
                commandList.add("request-data-size " + pathJitter.getSize());
            }
            if (pathJitter.isVerifyData()) {
                commandList.add("verify-data");
            }
        } else if (ipSla instanceof PathEchoIpSla) {
            PathEchoIpSla pathEcho = (PathEchoIpSla) ipSla;
            // Hops, paths and samples are each compared with their own path-echo default and are
            // written only when set to something else.
            Integer hops = pathEcho.getHopsOfStatsKept();
            Integer paths = pathEcho.getPathsOfStatsKept();
            Integer samples = pathEcho.getSamplesOfHistoryKept();
            if (hops != null && hops != IpSlaConstants.PATH_ECHO_HOPS_OF_STATS_KEPT) {
                commandList.add("hops-of-statistics-kept " + hops);
            }
            if (paths != null && paths != IpSlaConstants.PATH_ECHO_PATHS_OF_STATS_KEPT) {
                commandList.add("paths-of-statistics-kept " + paths);
            }
            if (samples != null && samples != IpSlaConstants.PATH_ECHO_SAMPLES_OF_HISTORY_KEPT) {
                commandList.add("samples-of-history-kept " + samples);
            }
            if (pathEcho.getLsrPath() != null && !pathEcho.getLsrPath().isEmpty()) {
                String addresses = "";
                for (String address : pathEcho.getLsrPath()) {
                    addresses = addresses + " " + address;
                }
                commandList.add("lsr-path" + addresses);
            }
            if (pathEcho.getSize() != null && pathEcho.getSize() != IpSlaConstants.SIZE_DEFAULT) {
                commandList.add("request-data-size " + pathEcho.getSize());
            }
            if (pathEcho.isVerifyData()) {
                commandList.add("verify-data");
            }
        }

        // VRF is checked for any entity implementing IpSlaVrf, independent of the branch above; a
        // null or empty name writes nothing.
        if (ipSla instanceof IpSlaVrf) {
            String vrf = ((IpSlaVrf) ipSla).getVrf();
            if (vrf != null && !"".equals(vrf)) {
                commandList.add("vrf " + vrf);
            }
        }

        return commandList;
    }

    /**
     * Normalises blank input to null: null stays null, "   " becomes null, and non-blank text is
     * returned as given, untrimmed, so " x " keeps its spaces.
     */
    private static String checkForEmptyString(String s) {
        if (s != null && "".equals(s.trim())) {
            s = null;
        }

        return s;
    }

    /**
     * Returns true only when neither the source nor the target config type is UNSUPPORTED; any two
     * supported types, even if they differ, count as compatible.
     */
    public static boolean checkCompatibleIpSlaConfigType(DeviceCapabilities.IpSlaConfigType sourceIpSlaConfigType, DeviceCapabilities.IpSlaConfigType targetIpSlaConfigType) {
        if (sourceIpSlaConfigType != DeviceCapabilities.IpSlaConfigType.UNSUPPORTED && targetIpSlaConfigType != DeviceCapabilities.IpSlaConfigType.UNSUPPORTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only for the MONITOR config type; every other value, UNSUPPORTED included,
     * gives false.
     */
    public static boolean getIpSlaMonitorStatus(DeviceCapabilities.IpSlaConfigType ipSlaConfigType) {
        if (ipSlaConfigType == DeviceCapabilities.IpSlaConfigType.MONITOR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves a device's command type through the config manager in two steps. A monitor-only
     * device returns UNSUPPORTED before its device info is read. Otherwise the type comes from the
     * device info, and missing info also yields UNSUPPORTED instead of failing.
     */
    public static IpSlaCommandType getIpSlaCommandType(DeviceSerial serial, SdfConfigManager configManager) {
        if (configManager.isMonitorOnlyDevice(serial)) {
            return IpSlaCommandType.UNSUPPORTED;
        }

        DeviceInfo info = configManager.getDeviceInfo(serial);

        // When no device info exists, the warning is logged with an exception attached so the log
        // entry carries a stack trace, and the method returns UNSUPPORTED so callers need no null
        // check.
        if (info == null) {
            try {
                throw new Exception("DeviceInfo from get IpSlaCommandType is null.");
            } catch (Exception ex) {
                LOGGER.warn("IpSlaCommandType null", ex);
            }
            return IpSlaCommandType.UNSUPPORTED;
        }

        return info.getIpSlaType();
    }
}
