package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;
import com.melritix.lanet.commons.core.formatter.FFByteArrayToHexDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.FFNumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PortDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.StringDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.TimeDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFByteArray;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultByteValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTime;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.ui.netflow.renderer.DisplayFormatterCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFNumberCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFPortCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFTimeCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFToStringCellRenderer;

/**
 * Builds template field definitions from a small set of views, each a display formatter paired
 * with a cell renderer. Each view object is created once per manager and handed to many fields, so
 * changing a view changes the display of every field that references it.
 */
public class FlexFlowTemplateConfigurationManager {

    /**
     * Static, so every manager and every field that uses it share one instance, unlike the
     * per-instance views below. The formatter and the renderer each get their own
     * FFByteArrayToHexDisplayFormatter rather than sharing one object. Byte array entries are
     * shown through this hex view.
     */
    private static final FlexFlowTemplateFieldViewComponents UNDEFINED_FIELD_VIEW_COMPONENTS =
            new FlexFlowTemplateFieldViewComponents(new FFByteArrayToHexDisplayFormatter(),
                    new DisplayFormatterCellRenderer(new FFByteArrayToHexDisplayFormatter()));
    /**
     * One instance is shared by every numeric entry regardless of width: byte, short, integer and
     * long value classes all point here. The boolean flags and the empty string passed to the
     * formatter and renderer therefore apply to all of them at once.
     */
    private final FlexFlowTemplateFieldViewComponents defaultNumberView =
            new FlexFlowTemplateFieldViewComponents(new FFNumberDisplayFormatter(true, ""),
                    new FFNumberCellRenderer(true, false));
    /**
     * Used by every string-valued entry, pairing the string formatter with the renderer that goes
     * through toString.
     */
    private final FlexFlowTemplateFieldViewComponents defaultStringView =
            new FlexFlowTemplateFieldViewComponents(new StringDisplayFormatter(),
                    new FFToStringCellRenderer());
    /**
     * Only one entry in this class, the RTSP RTP client port, uses this view. Any other port
     * element needs both FFPort and this view to be displayed the same way.
     */
    private final FlexFlowTemplateFieldViewComponents portView =
            new FlexFlowTemplateFieldViewComponents(new PortDisplayFormatter(),
                    new FFPortCellRenderer());
    /**
     * Paired only with FFTime entries: the MGCP, RTSP and SIP durations and the base time entries.
     */
    private final FlexFlowTemplateFieldViewComponents timeView =
            new FlexFlowTemplateFieldViewComponents(new TimeDisplayFormatter(),
                    new FFTimeCellRenderer());
    /**
     * Blank final with no initializer, so Java requires every constructor to assign it exactly
     * once. It must be set before addGigamonFlexFlowTemplateField runs. If that method reads it
     * earlier, the field is still null and every IP address entry is registered with a null view.
     */
    private final FlexFlowTemplateFieldViewComponents ipAddressView;


    /**
     * Appends one field definition per Gigamon information element to the given template. Each
     * entry passes the element id from SnmpInfoElements, a display label, the accessor name "get",
     * a value class and a view. The accessor name is the same for every entry, so entries differ
     * only in the other four arguments. A null template fails with a NullPointerException on the
     * first call.
     */
    private void addGigamonFlexFlowTemplateField(FlexFlowTemplateConfiguration template) {
        // Keep each value class paired with the view that other entries of that class use. Strings
        // go with defaultStringView. Integer, long, short and byte values go with
        // defaultNumberView. FFIpAddress goes with ipAddressView, FFTime with timeView, and
        // FFByteArray with the static hex view.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_RAW_PATH.getId(), "HTTP Raw URI Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_CODE.getId(), "HTTP Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_USER_AGENT.getId(), "HTTP User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_COMMON_NAME.getId(), "Common Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TRANSACTION_ID.getId(), "Transaction ID",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_OPCODE.getId(), "Opcode",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        // Reply codes are registered as strings, both here and for SIP, while the HTTP, HTTP2,
        // RTSP and HTTP proxy codes are integers. Check the element's value type before copying a
        // neighbouring entry to add a new code field.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_REPLY_CODE.getId(), "Reply Code",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TTL.getId(), "TTL",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        // First read of ipAddressView in this method. IPv4 and IPv6 entries all share FFIpAddress
        // and this single view.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HOST_ADDR_IPV4.getId(), "Host Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_QUERY.getId(), "Query",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CODE.getId(), "MGCP Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_JITTER.getId(), "MGCP Jitter",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_EVENT.getId(), "MGCP Event",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_LATENCY.getId(), "MGCP Latency",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_ATTR_ADDR_IPV4.getId(), "MGCP Media Attr Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_PHONE_NUMBER.getId(), "MGCP Phone Number",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_PACKETS_LOST.getId(), "MGCP Packets Lost",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALLEE.getId(), "MGCP Callee",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALLER.getId(), "MGCP Caller",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_ATTR_TYPE.getId(), "MGCP Media Attr Type",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_PACKETS_SENT.getId(), "MGCP Packets Sent",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_PROTO.getId(), "MGCP Media Protocol",
                "get", FFDefaultStringValue.class, defaultStringView));
        // Durations and time stamps that should go through the time formatter use FFTime with
        // timeView. Registering them with a numeric class and defaultNumberView would show the raw
        // value instead.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALL_DURATION.getId(), "MGCP Call Duration",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALL_ID.getId(), "MGCP Call ID",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_MEDIA_FORMAT.getId(), "MGCP Media Format",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_CALL_WAY.getId(), "MGCP Call Way",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_MGCP_OCTETS_SENT.getId(), "MGCP Octets Sent",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_CODE.getId(), "HTTP2 Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_SERVER_AGENT.getId(), "HTTP2 Server Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_MIME_TYPE.getId(), "HTTP2 Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_HOST.getId(), "HTTP2 Host",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_REFERER.getId(), "HTTP2 Referer",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_URI_RAW.getId(), "HTTP2 Raw URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_USER_AGENT.getId(), "HTTP2 User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP2_COOKIE.getId(), "HTTP2 Cookie",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_CODE.getId(), "RTSP Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_URI.getId(), "RTSP URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_MEDIA_ATTR_ENCODING.getId(), "RTSP Media Attr Encoding",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_URI_FULL.getId(), "RTSP Full URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_MEDIA_TYPE.getId(), "RTSP Media Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_SESSION_DURATION.getId(), "RTSP Session Duration",
                "get", FFTime.class, timeView));
        // The only entry that uses FFPort and portView. The TCP, UDP and SIP port entries further
        // down are short values shown as plain numbers.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_RTP_CLIENT_PORT.getId(), "RTSP RTP Client port",
                "get", FFPort.class, portView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_SERVER.getId(), "RTSP Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTSP_USER_AGENT.getId(), "RTSP User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_COMMON_NAME_RAW.getId(), "Raw Common Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_ISSUER.getId(), "Issuer",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_PARENT_COMMON_NAME.getId(), "Parent Common Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        // The only entry that uses the static hex view. The raw certificate is held as an
        // FFByteArray and shown as hexadecimal rather than as text or a number.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_CERTIFICATE_RAW.getId(), "Raw Certificate",
                "get", FFByteArray.class, UNDEFINED_FIELD_VIEW_COMPONENTS));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_JITTER.getId(), "Base Jitter",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_FAMILY.getId(), "Base Family",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_CREATE_TIME.getId(), "Base Create Time",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION_ID.getId(), "Base Application ID",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        // Byte-sized values such as this one and the TCP flag entries still use defaultNumberView.
        // Only the value class records the narrower width.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_SESSION_END.getId(), "Base Session End",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION.getId(), "Base Application",
                "get", FFDefaultStringValue.class, defaultStringView));
        // One of the few long-valued entries, alongside RTP MOS Satellite and HTTP Response Ts.
        // Every other numeric entry uses an integer, short or byte class.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_FLOW_ID.getId(), "Base Flow ID",
                "get", FFDefaultLongValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION_END.getId(), "Base Application End",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_UTIME.getId(), "Base Utime",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_APPLICATION_ID_END.getId(), "Base Application ID END",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_DEV.getId(), "Base Dev",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_FAMILY_ID.getId(), "Base Family ID",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_BASE_TIME.getId(), "Base Time",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_SSRC.getId(), "RTP Ssrc",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_LOST.getId(), "RTP Lost",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_MOS.getId(), "RTP MOS",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_MOS_SATELLITE.getId(), "RTP MOS Satellite",
                "get", FFDefaultLongValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_MOS_SESSION.getId(), "RTP MOS Session",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_CODEC_INDEX.getId(), "RTP Codec Index",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_CODEC_NAME.getId(), "RTP Codec Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RTP_END_SESSION.getId(), "RTP End Session",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_CODE.getId(), "HTTP Proxy Code",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_HEADER_NAME.getId(), "HTTP Proxy Header Name",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_URI_FULL.getId(), "HTTP Proxy Full URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_SERVER.getId(), "HTTP Proxy Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_HOST.getId(), "HTTP Proxy Host",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_PROXY_USER_AGENT.getId(), "HTTP Proxy User Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_RTT.getId(), "TCP RTT",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_RESET.getId(), "TCP Flag Reset",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_SYN.getId(), "TCP Flag SYN",
                "get", FFDefaultByteValue.class, defaultNumberView));
        // TCP, UDP and SIP media port entries are stored as FFDefaultShortValue and rendered by
        // defaultNumberView. They do not use FFPort and portView the way the RTSP client port
        // does.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_SRC_PORT.getId(), "TCP Src Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_MSS.getId(), "TCP Mss",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_WINDOW.getId(), "TCP Window",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_SERVER_PORT.getId(), "TCP Server Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_RETRANSMISSION_BYTES.getId(), "TCP Retransmission Bytes",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_DUP_ACK.getId(), "TCP Duplicate ACK",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_FIN.getId(), "TCP Flag FIN",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_RTT_APP.getId(), "TCP App RTT",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_CLIENT_PORT.getId(), "TCP Client Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_FLAG_SYNACK.getId(), "TCP Flag SYN ACK",
                "get", FFDefaultByteValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_DST_PORT.getId(), "TCP Dst Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_TCP_LOSS_COUNT.getId(), "TCP Loss Count",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_ATTR_TYPE.getId(), "SIP Media Attr Type",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CONFCALL_CALLER.getId(), "SIP Confcall Caller",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_ATTR_PORT.getId(), "SIP Media Attr Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_FROM.getId(), "SIP From",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_ADDR_IPV4.getId(), "SIP Caller Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALL_ID.getId(), "SIP Call ID",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_TO.getId(), "SIP To",
                "get", FFDefaultStringValue.class, defaultStringView));
        // IPv6 addresses use the same FFIpAddress class and the same view as IPv4 addresses. No
        // separate IPv6 view exists in this class.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE_ADDR_IPV6.getId(), "SIP Callee Addr IPv6",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_REASON.getId(), "SIP Reason",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_TYPE.getId(), "SIP Media Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_END_STATUS.getId(), "SIP End Status",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_NICKNAME.getId(), "SIP Caller Nickname",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CONNECTION_INFO_ADDR_IPV4.getId(), "SIP Connection Info Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_REPLY_CODE.getId(), "SIP Reply Code",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_USER_ID.getId(), "SIP User ID",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CONFCALL_CALLEE.getId(), "SIP Confcall Callee",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_ADDR_IPV6.getId(), "SIP Caller Addr IPv6",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALL_INFO.getId(), "SIP Call Info",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_SETUP_DELAY.getId(), "SIP Setup Delay",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALL_DURATION.getId(), "SIP Call Duration",
                "get", FFTime.class, timeView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER.getId(), "SIP Caller",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_URI.getId(), "SIP URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE_NICKNAME.getId(), "SIP Callee Nickname",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE_ADDR_IPV4.getId(), "SIP Callee Addr IPv4",
                "get", FFIpAddress.class, ipAddressView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLER_DOMAIN.getId(), "SIP Caller Domain",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_MEDIA_FORMAT.getId(), "SIP Media Format",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SIP_CALLEE.getId(), "SIP Callee",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_CLIENT_PORT.getId(), "UDP Client Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_DST_PORT.getId(), "UDP Dst Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_SERVER_PORT.getId(), "UDP Server Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_SRC_PORT.getId(), "UDP Src Port",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_UDP_WRONG_CRC.getId(), "UDP Wrong CRC",
                "get", FFDefaultShortValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_RTT.getId(), "HTTP RTT",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_MIME_TYPE.getId(), "HTTP Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_PATH_DECODED.getId(), "HTTP Decoded URI Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_REFERER_PATH.getId(), "HTTP Referer Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_SERVER.getId(), "HTTP Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_FILENAME.getId(), "HTTP Filename",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_HOST.getId(), "HTTP Host",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_MIME_TYPE_MAIN.getId(), "HTTP Main Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_COOKIE.getId(), "HTTP Cookie",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_RAW.getId(), "HTTP Raw URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_CODEC.getId(), "HTTP Video Codec",
                "get", FFDefaultStringValue.class, defaultStringView));
        // This time stamp is stored as a long and shown with defaultNumberView, not FFTime with
        // timeView, so it is displayed as a plain number and not through the time formatter.
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_RESPONESE_TS.getId(), "HTTP Response Ts",
                "get", FFDefaultLongValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_PATH.getId(), "HTTP URI Path",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_AUDIO_CODEC.getId(), "HTTP Audio Codec",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_POST_DECODED.getId(), "HTTP Decoded URI Post",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_UNICODE_NORMALIZED.getId(), "HTTP Normalized URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_SERVER_AGENT.getId(), "HTTP Server Agent",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_AUDIO_DATARATE.getId(), "HTTP Audio Datarate",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_REFERER.getId(), "HTTP Referer",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_DECODED.getId(), "HTTP Decoded URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_URL.getId(), "HTTP Video URL",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_MIME_TYPE_SUB.getId(), "HTTP Sub Mime Type",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_FULL.getId(), "HTTP Full URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI_GET_DECODED.getId(), "HTTP Decoded URI Get",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_DATARATE.getId(), "HTTP Video Datarate",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_AUTH_USERNAME.getId(), "HTTP Auth Username",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_VIDEO_FRAMERATE.getId(), "HTTP Video Framerate",
                "get", FFDefaultIntegerValue.class, defaultNumberView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_REFERER_SERVER.getId(), "HTTP Referer Server",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_HTTP_URI.getId(), "HTTP URI",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_RETURN_MSG.getId(), "Return Message",
                "get", FFDefaultStringValue.class, defaultStringView));
        template.addFlexFlowTemplateField(new FlexFlowTemplateField(SnmpInfoElements.GIGAMON_SSL_VERSION.getId(), "SSL Version",
                "get", FFDefaultStringValue.class, defaultStringView));
    }

}
