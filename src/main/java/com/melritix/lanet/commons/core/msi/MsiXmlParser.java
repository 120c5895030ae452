/*
 * Builds the request objects sent to MSI 3.x endpoints and reads their XML replies into JAXB
 * classes, DOM trees or mediatrace models. The caller sends what the create and delete builders
 * return. Replies are read through unmarshal, parseDocument or a StAX stream reader, and all of
 * these use the factories at the end of the class. Text metrics in mediatrace reports pass through
 * parseUnsignedInteger and parseDouble, so a missing or malformed value becomes 0, while
 * unreadable XML or a bad timestamp makes the whole report null. The class keeps no state besides
 * its logger, and each call builds its own JAXB context and date formatter.
 */
package com.melritix.lanet.commons.core.msi;

import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficRtpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficTcpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatraceRequest;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.HostStatsType;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint.MtReport;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint.Session;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.session.MediaTraceCreateInput;
import com.melritix.lanet.commons.core.msi.xml.modules.Modules;
import com.melritix.lanet.commons.core.msi.xml.perfmon.create.Input;
import com.melritix.lanet.commons.core.msi.xml.perfmon.create.Output;
import com.melritix.lanet.commons.core.msi.xml.perfmon.delete.DeleteInput;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.MonitorDescriptor;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.ReportElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.dom.DOMSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds the request inputs of MSI 3.x endpoints and turns their XML replies into the classes of
 * com.melritix.lanet.commons.core.msi.xml (MSI 4.0 endpoints go through {@link MsiXmlParserv4}).
 * Metric values arrive as text and may be missing or not numeric when the endpoint has no
 * measurement; such values read as 0 instead of failing the whole report.
 */
public class MsiXmlParser {

    /**
     * Called with no argument, LogManager.getLogger() names the logger after the calling class.
     * Every static method shares it, and it logs only at debug and error level.
     */
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private MsiXmlParser() {
    }

    /**
     * Reads an unsigned integer metric. Missing, empty, negative or non-numeric text gives 0; a
     * value above Integer.MAX_VALUE gives Integer.MAX_VALUE.
     */
    public static int parseUnsignedInteger(String value) {
        // Null and blank text count as "no measurement" and give 0 before any parsing is tried.
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            // Parsing as long rather than int lets large values be clamped below instead of
            // rejected. Surrounding spaces are trimmed first, so " 42 " gives 42.
            final long parsed = Long.parseLong(value.trim());
            // Negative text such as "-3" is not a valid unsigned metric and gives 0, which is
            // logged only at debug level.
            if (parsed < 0) {
                LOGGER.debug("negative value '{}' read as 0", value);
                return 0;
            }
            // For example, "4294967295" parses to 4294967295L, Math.min gives 2147483647, and the
            // cast then keeps that value exactly.
            return (int) Math.min(parsed, Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            // Text beyond the long range, such as twenty nines, also ends up here, because
            // Long.parseLong rejects it, so it gives 0 as well.
            LOGGER.debug("non-numeric value '{}' read as 0", value);
            return 0;
        }
    }

    /**
     * Reads a decimal metric. Missing, empty or non-numeric text gives 0.0.
     */
    public static Double parseDouble(String value) {
        // Uses the same empty-text rule as parseUnsignedInteger. It returns a boxed 0.0, so
        // callers can unbox the result without checking for null.
        if (value == null || value.trim().isEmpty()) {
            return 0.0;
        }
        try {
            // Any text that Double.valueOf accepts after trimming comes back as parsed, e.g.
            // "12.5" gives 12.5 and "1e3" gives 1000.0. No clamping is applied.
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.debug("non-numeric value '{}' read as 0.0", value);
            return 0.0;
        }
    }

    /**
     * Reads the module list an endpoint returns for its root resource.
     */
    public static Modules parseModules(String xml) throws JAXBException {
        // Goes through unmarshal, so a stream error surfaces as a JAXBException just like a
        // binding error.
        return unmarshal(xml, Modules.class);
    }

    /**
     * Takes the same unmarshal path as the other string parsers, so malformed XML or a root
     * element of another class makes the call fail.
     */
    public static ReportElement parsePerformanceMonitorReportElement(String xml) throws JAXBException {
        return unmarshal(xml, ReportElement.class);
    }

    public static MonitorDescriptor parsePerformanceMonitorDescriptor(String xml) throws JAXBException {
        return unmarshal(xml, MonitorDescriptor.class);
    }

    /**
     * @return the index of the monitor the create-monitor RPC made
     */
    public static BigInteger parseCreatePerformanceMonitorResponse(String xml) throws JAXBException {
        // Only the monitor index of the bound Output is kept. It is the same BigInteger type that
        // parseDeletePerformanceMonitor takes.
        return unmarshal(xml, Output.class).getMonIndex();
    }

    /**
     * Builds a create-monitor request for one flow; the interval is sent as text.
     */
    public static Input parseCreatePerformanceMonitor(MsiFlow flow, long monitorInterval, FlowStatsType type) {
        // The flow's addresses, ports and protocol are copied unchanged. Together with the
        // statistics type, they identify what the endpoint should monitor.
        Input.MonitorDescriptor descriptor = new Input.MonitorDescriptor();
        // The interval is sent as decimal text with no unit conversion, so 60 becomes "60".
        descriptor.setMonitorInterval(String.valueOf(monitorInterval));
        descriptor.setSourceIp(flow.getSourceIp());
        descriptor.setDestinationIp(flow.getDestinationIp());
        descriptor.setSourcePort(flow.getSrcPort());
        descriptor.setDestinationPort(flow.getDstPort());
        descriptor.setIpProtocol(flow.getIpProtocol());
        descriptor.setFlowStatsType(type);

        Input in = new Input();
        in.setMonitorDescriptor(descriptor);
        return in;
    }

    /**
     * Builds a create-monitor request for the network statistics of the endpoint host itself.
     */
    public static Input parseCreateHostPerformanceMonitor(long monitorInterval) {
        // Unlike the flow variant, this sets no addresses, ports or protocol; the host statistics
        // type alone tells the endpoint what to monitor.
        Input.MonitorDescriptor descriptor = new Input.MonitorDescriptor();
        descriptor.setMonitorInterval(String.valueOf(monitorInterval));
        descriptor.setHostStatsType(HostStatsType.NETWORK_STATISTICS);

        Input in = new Input();
        in.setMonitorDescriptor(descriptor);
        return in;
    }

    public static DeleteInput parseDeletePerformanceMonitor(BigInteger monIndex) {
        // Wraps the monitor index into the delete request unchanged.
        DeleteInput in = new DeleteInput();
        in.setMonIndex(monIndex);
        return in;
    }

    /**
     * Builds a create-mediatrace-session request with an RTP profile for UDP flows and a TCP
     * profile for TCP flows.
     */
    public static MediaTraceCreateInput parseCreateMediatraceXml(MsiFlow flowData, int responseTimeoutValue,
            int inactivityTimeoutValue, int collectPeriodValue, int sessionDurationValue, int reportCacheSizeValue) {

        // The flow specifier receives the same five flow fields that parseCreatePerformanceMonitor
        // copies into its descriptor.
        MediaTraceCreateInput.MtConfig.MtFlowSpecifier sp = new MediaTraceCreateInput.MtConfig.MtFlowSpecifier();
        sp.setSourceIp(flowData.getSourceIp());
        sp.setDestinationIp(flowData.getDestinationIp());
        sp.setSourcePort(flowData.getSrcPort());
        sp.setDestinationPort(flowData.getDstPort());
        sp.setIpProtocol(flowData.getIpProtocol());

        // The five numeric arguments are passed through as given, with no range check or
        // conversion here.
        MediaTraceCreateInput.MtConfig.MtSessionParam params = new MediaTraceCreateInput.MtConfig.MtSessionParam();
        params.setResponseTimeout(responseTimeoutValue);
        params.setInactivityTimeout(inactivityTimeoutValue);
        params.setCollectPeriod(collectPeriodValue);
        params.setSessionDuration(sessionDurationValue);
        params.setMtReportCacheSize(reportCacheSizeValue);

        MediaTraceCreateInput.MtConfig.MtProfileConf prof = new MediaTraceCreateInput.MtConfig.MtProfileConf();
        // Only TCP and UDP get a profile. For any other protocol, the profile conf is sent without
        // one.
        if (flowData.getIpProtocol() == IpProtocol.TCP) {
            MediaTraceCreateInput.MtConfig.MtProfileConf.VmTcp tcp = new MediaTraceCreateInput.MtConfig.MtProfileConf.VmTcp();
            // The TCP monitoring interval is fixed at 10, the same value the RTP branch uses.
            tcp.setMonitoringInterval(10L);
            prof.setVmTcp(tcp);
        } else if (flowData.getIpProtocol() == IpProtocol.UDP) {
            MediaTraceCreateInput.MtConfig.MtProfileConf.VmRtp rtp = new MediaTraceCreateInput.MtConfig.MtProfileConf.VmRtp();
            rtp.setMonitoringInterval(10L);
            // The RTP profile also fixes its dropout, reorder and minimum-sequence settings at 5
            // each.
            rtp.setMaxDropout(5L);
            rtp.setMaxReorder(5L);
            rtp.setMinSequence(5L);
            prof.setVmRtp(rtp);
        }

        // The flow specifier, session parameters and profile are combined into the single config
        // that the request carries.
        MediaTraceCreateInput.MtConfig conf = new MediaTraceCreateInput.MtConfig();
        conf.setMtFlowSpecifier(sp);
        conf.setMtSessionParam(params);
        conf.setMtProfileConf(prof);

        MediaTraceCreateInput in = new MediaTraceCreateInput();
        in.setMtConfig(conf);
        return in;
    }

    /**
     * @return the text of the session-index element of the create-mediatrace-session reply, or "-1"
     *         (the callers' failure value) when the reply cannot be read or holds no index
     */
    public static String parseCreateMediatraceResponse(String xml) {
        try {
            // The "*" namespace matches session-index in any namespace. This works because the
            // factory is namespace aware. Only the first match in document order is used.
            NodeList indexes = parseDocument(xml).getElementsByTagNameNS("*", "session-index");
            if (indexes.getLength() > 0) {
                // Trimming keeps surrounding whitespace away from callers, so " 17 \n" gives "17".
                return indexes.item(0).getTextContent().trim();
            }
            // A well-formed reply without the element is logged together with the raw XML, and the
            // method falls through to "-1".
            LOGGER.error("No session index in mediatrace reply: {}", xml);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            LOGGER.error("Unable to read mediatrace reply", e);
        }
        // Both a missing index and a parse failure end here, so the same "-1" is returned for
        // either.
        return "-1";
    }

    /**
     * Builds the delete-mediatrace-session request for one session.
     *
     * @throws IllegalStateException if no DOM document builder is available
     */
    public static DOMSource parseDeleteMediatraceXml(long sessionIndex) {
        try {
            // Creates a new empty document; the parse-time settings of the factory play no part in
            // building it.
            Document document = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
            // The elements are created without a namespace, so sessionIndex 42 produces
            // <input><session-index>42</session-index></input>.
            Element input = document.createElement("input");
            Element index = document.createElement("session-index");
            index.setTextContent(Long.toString(sessionIndex));
            input.appendChild(index);
            document.appendChild(input);
            return new DOMSource(document);
        } catch (ParserConfigurationException e) {
            // ParserConfigurationException is checked, so it is wrapped in an unchecked exception,
            // which keeps this builder's signature free of checked exceptions.
            throw new IllegalStateException("Unable to build xml document", e);
        }
    }

    /**
     * @return the session, or null when the XML cannot be read
     */
    public static Session parseGetMediatraceSession(InputStream inputStream) {
        try {
            // The stream is read by the DTD-disabled StAX reader and bound to Session; the cast
            // assumes the root element binds to that class. The stream is not closed here, so the
            // caller still owns it.
            return (Session) JAXBContext.newInstance(Session.class).createUnmarshaller()
                    .unmarshal(createXmlInputFactory().createXMLStreamReader(inputStream));
        } catch (JAXBException | XMLStreamException e) {
            // Binding errors and stream errors are both logged and end in null, so no exception
            // reaches the caller.
            LOGGER.error("Unable to convert xml to session object", e);
        }
        return null;
    }

    /**
     * Reads a mediatrace report the way {@link MsiXmlParserv4#parseGetMediatraceReport} does for
     * MSI 4.0. Returns null when the XML, or any timestamp in it, cannot be parsed.
     */
    public static MediatraceModel parseGetMediatraceReport(InputStream inputStream, long sessionIndex, IpProtocol ipProto) {
        try {
            // Uses the same reader setup as parseGetMediatraceSession, and the stream likewise
            // stays open for the caller to close.
            MtReport report = (MtReport) JAXBContext.newInstance(MtReport.class).createUnmarshaller()
                    .unmarshal(createXmlInputFactory().createXMLStreamReader(inputStream));
            // All request-level fields and every hop are read from this one per-request block.
            MtReport.MTReportPerRequest perRequest = report.getMTReportPerRequest();

            // Timestamps start with a literal '*'; the formatter is not thread-safe, so it is local.
            SimpleDateFormat formatter = new SimpleDateFormat("*kk:mm:ss.SSS zzz EEE MMM dd yyyy");

            // The pattern uses kk, which reads hours as 1 to 24. No locale is given, so the EEE
            // and MMM names are matched in the default locale. The long counters are narrowed to
            // int, which keeps only their low 32 bits.
            MediatraceRequest mediatraceRequest = new MediatraceRequest((int) report.getReportIndex(),
                    formatter.parse(perRequest.getRequestTimestamp()).getTime(), perRequest.getRequestStatus(),
                    (int) perRequest.getTotalHopResponded(), (int) perRequest.getHopsWithValidReport(),
                    (int) perRequest.getHopsWithErrorReport(), (int) perRequest.getHopsWithNoDataRecord());

            // One responder is added per hop, in the order the report lists the hops.
            List<MediatraceResponder> hopData = new ArrayList<>();
            for (MtReport.MTReportPerRequest.MediatraceHop hop : perRequest.getMediatraceHop()) {
                MtReport.MTReportPerRequest.MediatraceHop.VMRTPMetrics rtp = hop.getVMRTPMetrics();
                MtReport.MTReportPerRequest.MediatraceHop.VMTCPMetrics tcp = hop.getVMTCPMetrics();

                // The branch is chosen as follows: with no metrics block, a zero profile is used;
                // with TCP metrics only, a TCP profile; with any RTP metrics, an RTP profile, and
                // any TCP metrics the hop also carries are ignored.
                if (rtp == null && tcp == null) {
                    // A hop without metrics gets a zero-filled profile of the traced protocol.
                    hopData.add(new MediatraceResponder(hop.getMetricsCollectionStatus(), hop.getIngressInterface(),
                            hop.getEgressInterface(), hop.getTTL(), hop.getHopName(), hop.getReachabilityAddress(),
                            (int) hop.getHopNum(), ipProto == IpProtocol.UDP
                            ? new MediatracePerTrafficRtpProfile(0L, false, false, 0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0,
                                    0, 0, 0, 0, 0.0, 0, "N/A")
                            : new MediatracePerTrafficTcpProfile(0L, false, false, 0, 0.0, 0, 0, 0, 0, 0, 0, 0.0, 0L, 0,
                                    0, "N/A")));
                } else if (rtp == null) {
                    // Each boolean is true only for the exact text "true", so null, "TRUE" or "1"
                    // read as false. A malformed sampling timestamp throws ParseException, which
                    // voids the whole report.
                    hopData.add(new MediatraceResponder(hop.getMetricsCollectionStatus(), hop.getIngressInterface(),
                            hop.getEgressInterface(), hop.getTTL(), hop.getHopName(), hop.getReachabilityAddress(),
                            (int) hop.getHopNum(), new MediatracePerTrafficTcpProfile(
                            formatter.parse(tcp.getFlowSamplingStartTimestamp()).getTime(),
                            "true".equals(tcp.getLossofMeasurementConfidence()),
                            "true".equals(tcp.getMediaStopEventOccurred()),
                            parseUnsignedInteger(tcp.getIPPacketDropCount()), parseDouble(tcp.getIPByteCount()),
                            parseUnsignedInteger(tcp.getIPPacketCount()), parseUnsignedInteger(tcp.getIPByteRate()),
                            parseUnsignedInteger(tcp.getPacketDropReason()), parseUnsignedInteger(tcp.getIPDSCP()),
                            parseUnsignedInteger(tcp.getIPTTL()), 0, parseDouble(tcp.getMediaByteCount()),
                            parseUnsignedInteger(tcp.getTCPConnectRoundTripDelay()),
                            parseUnsignedInteger(tcp.getTCPLostEventCount()), null, "N/A")));
                } else {
                    int ipTtl = parseUnsignedInteger(rtp.getIPTTL());
                    // The RTP loss percent is turned into a fraction, so "12.5" gives 0.125 and a
                    // missing value gives 0.0. The counters follow the same zero-on-bad-text rule
                    // as the TCP branch.
                    hopData.add(new MediatraceResponder(hop.getMetricsCollectionStatus(), hop.getIngressInterface(),
                            hop.getEgressInterface(), hop.getTTL(), hop.getHopName(), hop.getReachabilityAddress(),
                            (int) hop.getHopNum(), new MediatracePerTrafficRtpProfile(
                            formatter.parse(rtp.getFlowSamplingStartTimestamp()).getTime(),
                            "true".equals(rtp.getLossofMeasurementConfidence()),
                            "true".equals(rtp.getMediaStopEventOccurred()),
                            parseUnsignedInteger(rtp.getIPPacketDropCount()), parseDouble(rtp.getIPByteCount()),
                            parseUnsignedInteger(rtp.getIPPacketCount()), parseUnsignedInteger(rtp.getIPByteRate()),
                            parseUnsignedInteger(rtp.getPacketDropReason()), parseUnsignedInteger(rtp.getIPDSCP()),
                            ipTtl, 0, parseUnsignedInteger(rtp.getMediaByteRateAverage()),
                            parseDouble(rtp.getMediaByteCount()), parseUnsignedInteger(rtp.getMediaPacketCount()),
                            parseUnsignedInteger(rtp.getRTPInterarrivalJitterAverage()),
                            parseUnsignedInteger(rtp.getRTPPacketsLost()),
                            parseUnsignedInteger(rtp.getRTPPacketsExpected()),
                            parseUnsignedInteger(rtp.getRTPPacketLostEventCount()),
                            parseDouble(rtp.getRTPLossPercent()) / 100.0, null, "-")));
                }
            }
            // The session index fills both id arguments, and the status is the fixed text
            // "Success". Any failure returns null before reaching this line.
            return new MediatraceModel(sessionIndex, sessionIndex, "Success", mediatraceRequest, hopData);
        } catch (JAXBException | XMLStreamException e) {
            // XML errors and timestamp errors are logged with different messages, but both lead to
            // null.
            LOGGER.error("Unable to convert xml to report object", e);
        } catch (ParseException e) {
            LOGGER.error("Unable to parse date", e);
        }
        return null;
    }

    /**
     * Every string-based parse method uses this helper. It builds a new JAXBContext on each call,
     * reads through the DTD-disabled StAX reader and casts the result to type; the cast throws
     * ClassCastException if the root element binds to another class.
     */
    private static <T> T unmarshal(String xml, Class<T> type) throws JAXBException {
        try {
            return type.cast(JAXBContext.newInstance(type).createUnmarshaller()
                    .unmarshal(createXmlInputFactory().createXMLStreamReader(new StringReader(xml))));
        } catch (XMLStreamException e) {
            // StAX errors are rewrapped so that callers handle a single checked exception type.
            throw new JAXBException(e);
        }
    }

    private static Document parseDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        // Used only by parseCreateMediatraceResponse; parse failures propagate as the checked
        // exceptions declared in the signature.
        return newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    // Factories that refuse DTDs and external entities in endpoint responses
    private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        // A new factory is built on each call, so these settings never affect other users of
        // DocumentBuilderFactory.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // With this feature set, any DOCTYPE in the input makes parsing fail. A parser that does
        // not support the feature throws ParserConfigurationException at this point.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }

    private static XMLInputFactory createXmlInputFactory() {
        // This is the StAX counterpart: DTD support and external entities are switched off before
        // any reader is created. setProperty throws IllegalArgumentException if the implementation
        // rejects a property.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }
}
