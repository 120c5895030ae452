/*
 * Tests MsiXmlParser on a trace report of a TCP flow and on replies to a session-creation request.
 * parseGetMediatraceReport reads a report stream, taking the session index and IP protocol from
 * the caller, and yields a MediatraceModel with one responder per hop, or null when the report
 * cannot be read. parseCreateMediatraceResponse returns the reply's session index as a string, or
 * "-1".
 */
package com.melritix.lanet.commons.core.msi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficTcpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MsiXmlParserTest {

    /**
     * The report holds one request with one hop whose metrics block is the TCP variant. The report
     * index becomes the request's bucket id, and the drop-reason element is deliberately empty.
     */
    private static final String TCP_REPORT = "<mt-report><report-index>7</report-index><MTReportPerRequest>"
            + "<RequestTimestamp>*10:15:30.000 UTC Mon Dec 14 2026</RequestTimestamp><RequestStatus>Completed</RequestStatus>"
            + "<TotalHopResponded>1</TotalHopResponded><HopsWithValidReport>1</HopsWithValidReport>"
            + "<MediatraceHop><HopNum>1</HopNum><HopName>edge</HopName><TTL>254</TTL>"
            + "<MetricsCollectionStatus>Success</MetricsCollectionStatus><ReachabilityAddress>router.example</ReachabilityAddress>"
            + "<IngressInterface>Gi0/1</IngressInterface><EgressInterface>Gi0/2</EgressInterface><VMTCPMetrics>"
            + "<FlowSamplingStartTimestamp>*10:15:00.000 UTC Mon Dec 14 2026</FlowSamplingStartTimestamp>"
            + "<LossofMeasurementConfidence>true</LossofMeasurementConfidence><MediaStopEventOccurred>false</MediaStopEventOccurred>"
            + "<IPPacketDropCount>3</IPPacketDropCount><IPByteCount>1500</IPByteCount><IPPacketCount>10</IPPacketCount>"
            + "<IPByteRate>50</IPByteRate><PacketDropReason></PacketDropReason><IPDSCP>46</IPDSCP><IPTTL>60</IPTTL>"
            + "<MediaByteCount>1200</MediaByteCount><TCPConnectRoundTripDelay>25</TCPConnectRoundTripDelay>"
            + "<TCPLostEventCount>2</TCPLostEventCount></VMTCPMetrics></MediatraceHop></MTReportPerRequest></mt-report>";

    @Test
    void mediatraceReportOfATcpFlowGivesOneProfilePerHop() {
        MediatraceModel model = MsiXmlParser.parseGetMediatraceReport(
                new ByteArrayInputStream(TCP_REPORT.getBytes(StandardCharsets.UTF_8)), 42L, IpProtocol.TCP);

        // The session index comes from the argument, not from the XML.
        assertEquals(42L, model.getSessionIndex());
        assertEquals(7L, model.getMediatraceRequest().getBucketId());
        assertEquals(1, model.getHopData().size());
        MediatraceResponder hop = model.getHopData().get(0);
        assertEquals("Gi0/1", hop.getIngressInterface());
        assertEquals(254, hop.getIpTtl());
        MediatracePerTrafficTcpProfile profile = (MediatracePerTrafficTcpProfile) hop.getMediatracePerTrafficProfile();
        // The round-trip delay element, 25, becomes the TCP profile's RTT delay, and the drop
        // count 3 is copied as is.
        assertEquals(25L, profile.getRttDelay());
        assertEquals(3, profile.getIpPacketDropCount());
        // An empty PacketDropReason element reads as 0.
        assertEquals(0, profile.getPacketDropReason());
    }

    @Test
    void tcpHopWithoutRoundTripDelayReadsItAsZero() {
        // With the delay element gone the hop still parses, and the delay reads as zero.
        String report = TCP_REPORT.replace("<TCPConnectRoundTripDelay>25</TCPConnectRoundTripDelay>", "");

        MediatraceModel model = MsiXmlParser.parseGetMediatraceReport(
                new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8)), 42L, IpProtocol.TCP);

        MediatraceResponder hop = model.getHopData().get(0);
        assertEquals(0L, ((MediatracePerTrafficTcpProfile) hop.getMediatracePerTrafficProfile()).getRttDelay());
    }

    @Test
    void reportWithAnUnreadableTimestampGivesNull() {
        // Only the request timestamp is replaced, with text that is not a timestamp. The whole
        // parse then yields null rather than a model without a time.
        String report = TCP_REPORT.replace("*10:15:30.000 UTC Mon Dec 14 2026", "yesterday");

        assertNull(MsiXmlParser.parseGetMediatraceReport(
                new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8)), 42L, IpProtocol.TCP));
    }

    @Test
    void createMediatraceReplyGivesTheSessionIndexOrMinusOne() {
        // Whitespace around the index is trimmed. A reply without the element, or one that is not
        // XML, gives "-1".
        assertEquals("12", MsiXmlParser.parseCreateMediatraceResponse("<output><session-index> 12 </session-index></output>"));
        assertEquals("-1", MsiXmlParser.parseCreateMediatraceResponse("<output/>"));
        assertEquals("-1", MsiXmlParser.parseCreateMediatraceResponse("not xml"));
    }

    @Test
    void endpointRepliesWithADoctypeAreRefused() {
        // The reply declares an internal entity and uses it as the index. The parser refuses the
        // document and returns "-1" instead of the entity's value.
        assertEquals("-1", MsiXmlParser.parseCreateMediatraceResponse(
                "<!DOCTYPE output [<!ENTITY x \"5\">]><output><session-index>&x;</session-index></output>"));
    }
}
