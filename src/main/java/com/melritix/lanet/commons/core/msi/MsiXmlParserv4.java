/*
 * Builds request objects for the mediatrace and threshold operations from MsiFlow,
 * MsiPerformanceMonitor and MsiThreshold values, and turns XML replies back into a MediatraceModel
 * or a performance monitor ReportElement. The build methods only fill in input objects and return
 * them; none of them sends anything. Both XML readers get their StAX reader from
 * createXmlInputFactory, so every unmarshal here runs with DTD and external entity support
 * switched off. The class keeps no state: each call creates its own JAXB context, unmarshaller and
 * date formatter, so the static methods can be called in any order.
 */
package com.melritix.lanet.commons.core.msi;

import cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement;
import cisco.params.xml.ns.yang.mediatrace_endpoint.MtReport;
import cisco.params.xml.ns.yang.mediatrace_endpoint.create_mediatrace_session.Input;

import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficRtpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficTcpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatraceRequest;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiXmlParserv4 {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * @param sourceIp                          source ip of mtrace request (not used)
     * @param flowData                          the flow to trace
     * @param responseTimeoutValue              mtrace request parameter
     * @param inactivityTimeoutValue            mtrace request parameter
     * @param collectPeriodValue                mtrace request parameter
     * @param sessionDurationValue              mtrace request parameter
     * @param reportCacheSizeValue              mtrace request parameter
     * @param reverseMediatraceDiscoveryTimeout mtrace reverse discovery timeout
     * @return input for create_mediatrace_session operation
     */
    public static Input parseCreateReverseMediatrace(String sourceIp, MsiFlow flowData, int responseTimeoutValue,
            int inactivityTimeoutValue, int collectPeriodValue, int sessionDurationValue, int reportCacheSizeValue,
            int reverseMediatraceDiscoveryTimeout) {

        // Assembles the request bottom-up: the flow specifier, session parameters, monitoring
        // profile and reverse discovery settings are each filled, attached to one MtConfig, and
        // that MtConfig is set on the returned Input.
        Input in = new Input();
        Input.MtConfig conf = new Input.MtConfig();
        Input.MtConfig.MtFlowSpecifier sp = new Input.MtConfig.MtFlowSpecifier();

        sp.setDestinationIp(flowData.getDestinationIp());
        sp.setSourceIp(flowData.getSourceIp());

        sp.setDestinationPort(flowData.getDstPort());
        sp.setSourcePort(flowData.getSrcPort());
        // Any protocol other than TCP is sent as UDP here, while the switch below fills a profile
        // only for TCP and UDP, so another protocol gives a UDP specifier with an empty profile.
        sp.setIpProtocol(
                flowData.getIpProtocol() == IpProtocol.TCP ? cisco.params.xml.ns.yang.medianet_base.IpProtocol.TCP
                        : cisco.params.xml.ns.yang.medianet_base.IpProtocol.UDP);
        conf.setMtFlowSpecifier(sp);

        // The five int arguments are copied as given with no range checks, so zero or negative
        // values reach the request unchanged.
        Input.MtConfig.MtSessionParam params = new Input.MtConfig.MtSessionParam();
        params.setCollectPeriod(collectPeriodValue);
        params.setSessionDuration(sessionDurationValue);
        params.setMtReportCacheSize(reportCacheSizeValue);
        params.setResponseTimeout(responseTimeoutValue);
        params.setInactivityTimeout(inactivityTimeoutValue);
        conf.setMtSessionParam(params);

        Input.MtConfig.MtProfileConf prof = new Input.MtConfig.MtProfileConf();

        // At most one profile is set: a TCP flow gets a VmTcp profile, a UDP flow gets a VmRtp
        // profile, and the values inside them are the same on every call.
        switch (flowData.getIpProtocol()) {
            case TCP:
                Input.MtConfig.MtProfileConf.VmTcp tcp = new Input.MtConfig.MtProfileConf.VmTcp();
                tcp.setMonitoringInterval(10L);
                prof.setVmTcp(tcp);

                break;
            case UDP:
                Input.MtConfig.MtProfileConf.VmRtp rtp = new Input.MtConfig.MtProfileConf.VmRtp();
                rtp.setMonitoringInterval(10L);
                // The RTP dropout, reorder and minimum sequence settings are fixed at 5, and the
                // monitoring interval at 10, for every UDP flow; only the method arguments vary
                // per request.
                rtp.setMaxDropout(5L);
                rtp.setMaxReorder(5L);
                rtp.setMinSequence(5L);
                prof.setVmRtp(rtp);
                break;
            default:
                break;
        }

        conf.setMtProfileConf(prof);

        Input.MtConfig.MtReverseConfDiscovery revDiscovery = new Input.MtConfig.MtReverseConfDiscovery();

        // The reverse discovery block carries nothing but the timeout passed in.
        revDiscovery.setDiscoveryTimeout(reverseMediatraceDiscoveryTimeout);

        conf.setMtReverseConfDiscovery(revDiscovery);

        in.setMtConfig(conf);
        return in;
    }

    /**
     * Builds a create_threshold input for the monitor's perfmon id and the threshold variable,
     * then adds the body that matches the threshold type. Value strings are read with
     * Long.parseLong, so they must be plain decimal integers within long range, or a
     * NumberFormatException reaches the caller.
     */
    public static cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input parseCreateThreshold(MsiPerformanceMonitor monitor, MsiThreshold threshold) {

        cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input in = new cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input();

        in.setMonitorId(monitor.getPerfmonId());
        in.setVariable(threshold.getVariable());

        switch (threshold.getType()) {
            case HYSTERESIS:
                cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.Hysteresis hy = new cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.Hysteresis();

                // For hysteresis, value1 becomes thresholdVal and value2 becomes clearingVal; for
                // example "80" and "60" become 80 and 60.
                hy.setThresholdVal(BigInteger.valueOf(Long.parseLong(threshold.getValue1())));
                hy.setClearingVal(BigInteger.valueOf(Long.parseLong(threshold.getValue2())));

                in.setHysteresis(hy);
                break;

            case RANGE:
                cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.Range ra = new cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.Range();

                // For a range, value1 becomes the low bound and value2 the high bound; nothing
                // here checks that low is at most high.
                ra.setLowVal(BigInteger.valueOf(Long.parseLong(threshold.getValue1())));
                ra.setHighVal(BigInteger.valueOf(Long.parseLong(threshold.getValue2())));

                in.setRange(ra);
                break;

            case SINGLE_EDGE:
                cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.SingleEdge se = new cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.SingleEdge();

                // Only RISING maps to "rising"; any other direction, a null one included, is sent
                // as "falling". value2 is not read for a single edge.
                se.setDirection(threshold.getDirection() == MsiThreshold.Direction.RISING ? "rising" : "falling");
                se.setThresholdVal(BigInteger.valueOf(Long.parseLong(threshold.getValue1())));

                in.setSingleEdge(se);
                break;

            // An unmatched type leaves all three bodies unset, so the input carries only the
            // monitor id and the variable.
            default:
                break;

        }

        return in;
    }

    public static cisco.params.xml.ns.yang.medianet_thresholds.delete_threshold.Input parseDeleteThreshold(BigInteger thresholdId) {

        cisco.params.xml.ns.yang.medianet_thresholds.delete_threshold.Input in = new cisco.params.xml.ns.yang.medianet_thresholds.delete_threshold.Input();

        // The id is set as given; no check is made on it here.
        in.setThresholdId(thresholdId);

        return in;
    }

    /**
     * Returns null when the XML, or any timestamp in it, cannot be parsed. Callers must handle
     * that null.
     */
    public static MediatraceModel parseGetMediatraceReport(InputStream inputStream, long sessionIndex, IpProtocol ipProto) {

        // Unmarshals an MtReport from the stream, maps its per-request summary to a
        // MediatraceRequest and each hop to a MediatraceResponder whose traffic profile depends on
        // which metrics block that hop carries.
        try {
            // A fresh JAXBContext is built on every call; nothing is cached between reports.
            JAXBContext jaxbContext = JAXBContext.newInstance(MtReport.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            MtReport report = (MtReport) jaxbUnmarshaller
                    .unmarshal(createXmlInputFactory().createXMLStreamReader(inputStream));

            MtReport.MTReportPerRequest mtReportPerRequest = report.getMTReportPerRequest();

            // Every timestamp must match this pattern exactly: a literal leading asterisk, hour
            // 1-24 (kk), minutes, seconds, milliseconds, zone, weekday, month name, day and year.
            // Weekday and month names are matched in the JVM default locale, and any mismatch
            // throws ParseException, which makes the whole method return null.
            SimpleDateFormat formatter = new SimpleDateFormat("*kk:mm:ss.SSS zzz EEE MMM dd yyyy");

            // The report index and the hop counts are narrowed to int with plain casts, so values
            // outside int range do not come through intact.
            MediatraceRequest mediatraceRequest = new MediatraceRequest((int) report.getReportIndex(),
                    formatter.parse(mtReportPerRequest.getRequestTimestamp()).getTime(),
                    mtReportPerRequest.getRequestStatus(), (int) mtReportPerRequest.getTotalHopResponded(),
                    (int) mtReportPerRequest.getHopsWithValidReport(), (int) mtReportPerRequest.getHopsWithErrorReport(),
                    (int) mtReportPerRequest.getHopsWithNoDataRecord());

            List<MediatraceResponder> hopData = new ArrayList<>();

            // Each hop adds exactly one responder, in the order the hops appear in the report.
            for (MtReport.MTReportPerRequest.MediatraceHop hop : mtReportPerRequest.getMediatraceHop()) {

                MtReport.MTReportPerRequest.MediatraceHop.VMRTPMetrics vmrtpMetrics = hop.getVMRTPMetrics();
                MtReport.MTReportPerRequest.MediatraceHop.VMTCPMetrics tcpMetrics = hop.getVMTCPMetrics();

                if (vmrtpMetrics == null && tcpMetrics == null) {

                    // With no metrics block, the placeholder profile follows the caller's ipProto:
                    // UDP gets an all-zero RTP profile, while TCP, any other value or null gets an
                    // all-zero TCP profile, both ending with "N/A".
                    if (ipProto == IpProtocol.UDP) {
                        hopData.add(new MediatraceResponder(hop.getMetricsCollectionStatus(), hop.getIngressInterface(),
                                hop.getEgressInterface(), hop.getTTL(), hop.getHopName(), hop.getReachabilityAddress(),
                                (int) hop.getHopNum(),
                                new MediatracePerTrafficRtpProfile(0L, false, false, 0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0,
                                        0, 0, 0, 0, 0.0, 0, "N/A")));
                    } else {
                        hopData.add(new MediatraceResponder(hop.getMetricsCollectionStatus(), hop.getIngressInterface(),
                                hop.getEgressInterface(), hop.getTTL(), hop.getHopName(), hop.getReachabilityAddress(),
                                (int) hop.getHopNum(),
                                new MediatracePerTrafficTcpProfile(0L, false, false, 0, 0.0, 0, 0, 0, 0, 0, 0, 0.0, 0L, 0,
                                        0, "N/A")));
                    }
                } else if (vmrtpMetrics == null) {
                    // tcpMetrics is non-null in this branch, because the case where both blocks
                    // are null was handled above.
                    long flowSamplingStartTime = formatter.parse(tcpMetrics.getFlowSamplingStartTimestamp()).getTime();

                    Double ipByteCount = MsiXmlParser.parseDouble(tcpMetrics.getIPByteCount());
                    int ipByteRate = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getIPByteRate());
                    int ipDscp = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getIPDSCP());
                    int ipPacketCount = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getIPPacketCount());
                    int ipPacketDropCount = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getIPPacketDropCount());
                    int ipTtl = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getIPTTL());
                    Double ipMediaByteCount = MsiXmlParser.parseDouble(tcpMetrics.getMediaByteCount());
                    int packetDropReason = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getPacketDropReason());
                    // The round-trip delay is parsed as an int and widened to long for the
                    // profile.
                    long rttDelay = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getTCPConnectRoundTripDelay());
                    int lostEventCount = MsiXmlParser.parseUnsignedInteger(tcpMetrics.getTCPLostEventCount());
                    // In this branch ipProtocol is passed as 0 and traceRtt as null; neither is
                    // read from the report.
                    int ipProtocol = 0;

                    Integer traceRtt = null;

                    boolean lossOfMeasurementConfidence = false;
                    // Only the exact lowercase string "true" sets the flag; "TRUE" or "1" leave it
                    // false.
                    if (tcpMetrics.getLossofMeasurementConfidence().equals("true")) {
                        lossOfMeasurementConfidence = true;
                    }

                    boolean mediaEventStopped = false;
                    if (tcpMetrics.getMediaStopEventOccurred().equals("true")) {
                        mediaEventStopped = true;
                    }

                    hopData.add(new MediatraceResponder(hop.getMetricsCollectionStatus(), hop.getIngressInterface(),
                            hop.getEgressInterface(), hop.getTTL(), hop.getHopName(), hop.getReachabilityAddress(),
                            (int) hop.getHopNum(), new MediatracePerTrafficTcpProfile(flowSamplingStartTime,
                            lossOfMeasurementConfidence, mediaEventStopped, ipPacketDropCount, ipByteCount,
                            ipPacketCount, ipByteRate, packetDropReason, ipDscp, ipTtl, ipProtocol, ipMediaByteCount,
                            rttDelay, lostEventCount, traceRtt, "N/A")));
                } else {
                    // RTP metrics take this branch whenever they are present, even if TCP metrics
                    // are present too, so a hop carrying both is reported as RTP.
                    boolean lossOfMeasurementConfidence = false;

                    if (vmrtpMetrics.getLossofMeasurementConfidence().equals("true")) {
                        lossOfMeasurementConfidence = true;
                    }

                    boolean mediaEventStopped = false;

                    if (vmrtpMetrics.getMediaStopEventOccurred().equals("true")) {
                        mediaEventStopped = true;
                    }

                    long flowSamplingStartTimestamp = formatter.parse(vmrtpMetrics.getFlowSamplingStartTimestamp())
                            .getTime();
                    int ipPacketDropCount = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getIPPacketDropCount());
                    Double ipByteCount = MsiXmlParser.parseDouble(vmrtpMetrics.getIPByteCount());
                    int ipPacketCount = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getIPPacketCount());
                    int ipByteRate = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getIPByteRate());
                    int packetDropReason = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getPacketDropReason());
                    int ipDscp = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getIPDSCP());
                    int ipTtl = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getIPTTL());
                    int ipProtocol = 0;
                    int mediaByteRateAverage = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getMediaByteRateAverage());
                    Double mediaByteCount = MsiXmlParser.parseDouble(vmrtpMetrics.getMediaByteCount());
                    int mediaPacketCount = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getMediaPacketCount());
                    int rtpInterarrivalJitterAverage = MsiXmlParser
                            .parseUnsignedInteger(vmrtpMetrics.getRTPInterarrivalJitterAverage());
                    int rtpPacketLost = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getRTPPacketsLost());
                    int rtpPacketsExpected = MsiXmlParser.parseUnsignedInteger(vmrtpMetrics.getRTPPacketsExpected());
                    int rtpPacketLostEventCount = MsiXmlParser
                            .parseUnsignedInteger(vmrtpMetrics.getRTPPacketLostEventCount());
                    // The reported loss percentage is turned into a fraction, so a parsed 12.5
                    // becomes 0.125.
                    Double rtpLossPercent = MsiXmlParser.parseDouble(vmrtpMetrics.getRTPLossPercent()) / 100.0;

                    Integer traceRtt = null;
                    // The RTP profile ends with "-" where the TCP and placeholder profiles end
                    // with "N/A".
                    String hopType = "-";
                    hopData.add(new MediatraceResponder(hop.getMetricsCollectionStatus(), hop.getIngressInterface(),
                            hop.getEgressInterface(), hop.getTTL(), hop.getHopName(), hop.getReachabilityAddress(),
                            (int) hop.getHopNum(),
                            new MediatracePerTrafficRtpProfile(flowSamplingStartTimestamp, lossOfMeasurementConfidence,
                                    mediaEventStopped, ipPacketDropCount, ipByteCount, ipPacketCount, ipByteRate,
                                    packetDropReason, ipDscp, ipTtl, ipProtocol, mediaByteRateAverage, mediaByteCount,
                                    mediaPacketCount, rtpInterarrivalJitterAverage, rtpPacketLost, rtpPacketsExpected,
                                    rtpPacketLostEventCount, rtpLossPercent, traceRtt, hopType)));
                }
            }
            // sessionIndex fills both of the first two arguments and the status text is always
            // "Success"; a parse failure never gets here but returns null below.
            MediatraceModel mmp = new MediatraceModel(sessionIndex, sessionIndex, "Success", mediatraceRequest, hopData);

            return mmp;
        } catch (JAXBException e) {
            // Each caught checked exception is logged and falls through to the null return;
            // unchecked exceptions are not caught here and reach the caller.
            LOGGER.error("Unable to convert xml to report object", e);
        } catch (XMLStreamException e) {
            LOGGER.error("Unable to convert xml to report object", e);
        } catch (ParseException e) {
            LOGGER.error("Unable to parse date", e);
        }

        return null;
    }

    /**
     * Unmarshals one ReportElement from an XML string. Unlike parseGetMediatraceReport it never
     * returns null on failure: a reader error is wrapped in a JAXBException, so callers handle a
     * single checked exception type.
     */
    public static ReportElement parsePerformanceMonitorReportElement(String xml) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(ReportElement.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        StringReader reader = new StringReader(xml);
        ReportElement reportElement;
        try {
            reportElement = (ReportElement) unmarshaller.unmarshal(createXmlInputFactory().createXMLStreamReader(reader));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }

        return reportElement;
    }

    // Reader factory that refuses DTDs and external entities in endpoint responses
    private static XMLInputFactory createXmlInputFactory() {
        // A new factory is created on each call, so these two properties are set on a factory that
        // no other code shares.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }
}
