package com.melritix.lanet.server.core.msi.connection;

import cisco.params.xml.ns.yang.medianet_flows.FlowElement;
import cisco.params.xml.ns.yang.medianet_flows.Flows;
import cisco.params.xml.ns.yang.medianet_performance_monitoring.MonitorDescriptor;
import cisco.params.xml.ns.yang.medianet_performance_monitoring.create_monitor.Input;
import cisco.params.xml.ns.yang.medianet_performance_monitoring.create_monitor.Output;
import cisco.params.xml.ns.yang.medianet_thresholds.ThresholdCondition;
import cisco.params.xml.ns.yang.medianet_thresholds.ThresholdConditions;
import cisco.params.xml.ns.yang.msi_base.HostStatsType;
import cisco.params.xml.ns.yang.msi_base.Link;

import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiXmlParser;
import com.melritix.lanet.commons.core.msi.MsiXmlParserv4;
import com.melritix.lanet.commons.core.msi.connection.MyTrustManager;
import com.melritix.lanet.commons.core.msi.connection.MyVerifier;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint.Session;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.session.MediaTraceCreateInput;
import com.melritix.lanet.commons.core.msi.xml.perfmon.delete.DeleteInput;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;

/**
 * TODO Generate event (status update) depending on MSI response
 */
public class MsiRestService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Relative paths appended to endpoint.getUri(); the ones without /rpc/ name collections read
     * with GET, while the /rpc/ ones are POSTed as rpc calls carrying an XML body.
     */
    private final String GET_FLOW_URI = "/medianet-flows/flows";

    private final String GET_THRESHOLD_URI = "/medianet-thresholds/threshold-conditions";
    private final String CREATE_THRESHOLD_URI = "/medianet-thresholds/rpc/create-threshold";
    private final String DELETE_THRESHOLD_URI = "/medianet-thresholds/rpc/delete-threshold";

    private final String CREATE_MEDIATRACE_URI = "/mediatrace-endpoint/rpc/create-mediatrace-session";
    private final String DELETE_MEDIATRACE_URI = "/mediatrace-endpoint/rpc/delete-mediatrace-session";

    private final String CREATE_PERFMON_URI = "/medianet-performance-monitoring/rpc/create-monitor";

    private final String DELETE_PERFMON_URI = "/medianet-performance-monitoring/rpc/delete-monitor";
    private final String GET_MONITORS_URI = "/medianet-performance-monitoring/monitors";

    private final int RESPONSE_TIMEOUT = 10;
    private final int INACTIVITY_TIMEOUT_RATIO = 3;
    /**
     * Passed as the last argument of MsiXmlParserv4.parseCreateReverseMediatrace when
     * createMediaTrace builds a reverse session.
     */
    private final int REVERSE_MEDIATRACE_DISCOVERY_TIMEOUT = 5;
    private final int COLLECT_PERIOD = 30;
    private final int REPORT_CACHE_SIZE = 3;

    /**
     * CA key store location and password come from application properties and are read only by the
     * CA_CERTIFICATE branch of connectToEndpoint, which opens CAFolderPath and CAFileName joined
     * by a slash.
     */
    private String CAFolderPath = ApplicationProperties.getProperty("msi.ca.certificate.dir");
    private String CAFileName = ApplicationProperties.getProperty("msi.ca.certificate.filename");
    private String CAFilePass = ApplicationProperties.getProperty("msi.ca.certificate.password");

    private String idFileName = "admin.p12";

    /**
     * Shared JAXB objects built in init; they stay null if context creation fails, which is why
     * request methods test context or unmarshaller before use. The marshaller serialises every
     * doRpc body and the reverse mediatrace request.
     */
    private JAXBContext context = null;
    private Unmarshaller unmarshaller = null;
    private Marshaller marshaller = null;

    /**
     * Separate context for notification message types, so notification documents are unmarshalled
     * against their own class set rather than the request/response classes.
     */
    private JAXBContext notificationsContext = null;
    private Unmarshaller notificationUnmarshaller = null;


    private String certFileName = "cert.cer"; // TODO: make files configurable or embed them in the jar
    private String certKeyName = "cert.pk8";
    private File certFile = new File(certFileName);
    private File certKey = new File(certKeyName);
    private String trustStoreName = "jssecacerts";
    /**
     * Base directory for client key stores in the CERTIFICATE branch of connectToEndpoint; the
     * constructor replaces it with its argument.
     */
    private File dataDir = new File("c:");
    /**
     * Port written into the notification target URI by subscribe and unsubscribe.
     */
    private Integer msiPort;

    /**
     *
     * @param dataDirPath Path to folder containing SSL certificates
     * @param service handler of the validation events met while unmarshalling MSI responses
     */
    public MsiRestService(File dataDirPath, MsiEndpointDistributedService service) {
        // A null password property is replaced so that CAFilePass.toCharArray() in
        // connectToEndpoint does not throw NullPointerException.
        if(CAFilePass ==null){
            CAFilePass ="";
        }
        dataDir = dataDirPath;
        // init must run before any request method, because the shared unmarshaller and marshaller
        // are only created there.
        init(service);
    }

    private void init(MsiEndpointDistributedService service) {
        // Root classes bound into the shared context; any reply unmarshalled by the shared
        // unmarshaller and any request marshalled by doRpc must have its class in this list. The
        // 3.1 methods use commons request classes that are not listed here, so they create their
        // own contexts.
        Class<?>[] jaxbClasses = new Class<?>[]{
            cisco.params.xml.ns.yang.msi_modules.Modules.class,
            cisco.params.xml.ns.yang.medianet_flows.Flows.class,
            cisco.params.xml.ns.yang.medianet_flows.FlowElement.class,
            cisco.params.xml.ns.yang.medianet_sessions.Sessions.class,
            cisco.params.xml.ns.yang.medianet_sessions.SessionElement.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.Monitors.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.MonitorDescriptor.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.Reports.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.create_monitor.Input.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.create_monitor.Output.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.delete_monitor.Input.class,
            cisco.params.xml.ns.yang.mediatrace_endpoint.create_mediatrace_session.Input.class,
            cisco.params.xml.ns.yang.mediatrace_endpoint.delete_mediatrace_session.Input.class,
            cisco.params.xml.ns.yang.mediatrace_endpoint.MtReport.class,
            cisco.params.xml.ns.yang.medianet_notifications.subscribe.Input.class,
            cisco.params.xml.ns.yang.medianet_notifications.unsubscribe.Input.class,
            cisco.params.xml.ns.yang.medianet_thresholds.ThresholdConditions.class,
            cisco.params.xml.ns.yang.medianet_thresholds.ThresholdCondition.class,
            cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.class,
            cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.SingleEdge.class,
            cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.Hysteresis.class,
            cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input.Range.class,
            cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Output.class,
            cisco.params.xml.ns.yang.medianet_thresholds.delete_threshold.Input.class,
            cisco.params.xml.ns.yang.medianet_thresholds.ThresholdCondition.SingleEdge.class
        };

        // Notification root classes, bound into a context of their own instead of the shared one.
        Class<?>[] notifClasses = new Class<?>[]{
            cisco.params.xml.ns.yang.msi_presence.MsiPresent.class,
            cisco.params.xml.ns.yang.medianet_flows.FlowCreated.class,
            cisco.params.xml.ns.yang.medianet_flows.FlowDestroyed.class,
            cisco.params.xml.ns.yang.medianet_flows.FlowUpdated.class,
            cisco.params.xml.ns.yang.medianet_sessions.SessionCreated.class,
            cisco.params.xml.ns.yang.medianet_sessions.SessionUpdated.class,
            cisco.params.xml.ns.yang.medianet_sessions.SessionDestroyed.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.MonitorCreated.class,
            cisco.params.xml.ns.yang.medianet_performance_monitoring.MonitorDestroyed.class,
            cisco.params.xml.ns.yang.medianet_thresholds.Threshold.class,
            cisco.params.xml.ns.yang.mediatrace_endpoint.MediatraceReportReady.class
        };

        try {
            // A null properties map makes JAXB use its defaults for both contexts.
            context = JAXBContext.newInstance(jaxbClasses, null);
            notificationsContext = JAXBContext.newInstance(notifClasses, null);

            unmarshaller = context.createUnmarshaller();
            marshaller = context.createMarshaller();
            // Both unmarshallers report validation events to the distributed service given to the
            // constructor; as a JAXB ValidationEventHandler it decides whether unmarshalling goes
            // on after each event.
            unmarshaller.setEventHandler(service);

            notificationUnmarshaller = notificationsContext.createUnmarshaller();
            notificationUnmarshaller.setEventHandler(service);
        } catch (JAXBException ex) {
            // On failure the fields stay null; request methods then log that the unmarshaller is
            // missing and return their fallback value instead of throwing.
            LOGGER.error("Unable to parse", ex);
        }
    }

    public void initConnector(Server server) throws KeyStoreException, Exception {
    }

    /**
     * Sample call: builds a 3.1 endpoint with certificate authentication, then creates a RANGE
     * threshold on the flow_rtp/ip/pkt_count_in variable of a monitor, with 200 and 30000 as its
     * two values.
     */
    public void main(String[] args) throws JAXBException, IOException {
        MsiEndpoint msiEndpoint = new MsiEndpoint("192.168.1.132",
                8000,
                "test",
                new MsiAuthenticationProperties("192.168.1.132",
                        "admin.p12",
                        "",
                        MsiAuthenticationProperties.AuthenticationType.CERTIFICATE),
                MsiEndpoint.Version.MSI_3_1, new NodeId(UUID.randomUUID()), "Unknown"
        );

        MsiThreshold msiThreshold = new MsiThreshold(null, null, MsiThreshold.Type.RANGE, null, "flow_rtp/ip/pkt_count_in", "200", "30000");
        createThresholdCondition(msiEndpoint, new MsiPerformanceMonitor(msiEndpoint, new BigInteger("216172782113783954"), 15), msiThreshold);
    }

    /**
     * Probes a host by GETting the root of https plus the given ip through a throwaway endpoint
     * with certificate authentication. Returns true only when the reply is HTTP 200 and the
     * URL-decoded body parses as an MSI modules document; a failed connection, another status code
     * or a parse error gives false, while I/O errors while reading propagate to the caller.
     */
    public boolean ping(String ip) throws IOException {
        HttpsURLConnection con = connectToEndpoint("https://" + ip,
                new MsiEndpoint(ip, -1, "",
                        new MsiAuthenticationProperties(ip,
                                "",
                                "",
                                MsiAuthenticationProperties.AuthenticationType.CERTIFICATE),
                        MsiEndpoint.Version.UNKNOWN,
                        new NodeId(UUID.randomUUID()),
                        "Unknown"));

        if (con == null) {
            LOGGER.debug("Unable to connect to MSI endpoint ip: {}", ip);
            return false;
        }

        int responseCode = con.getResponseCode();

        if (responseCode == 200) {

            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String decodedString = "";
            String input;
            // Lines are decoded one at a time and concatenated without separators, so the parser
            // sees the whole body as one string.
            while ((input = br.readLine()) != null) {
                decodedString = decodedString + URLDecoder.decode(input, "UTF-8");
            }
            try {
                MsiXmlParser.parseModules(decodedString);
                return true;
            } catch (JAXBException e) {
                LOGGER.debug("Invalid MSI endpoint ip: {}", ip);
                return false;
            }
        } else {
            LOGGER.debug("Invalid MSI endpoint ip: {}", ip);
            return false;
        }
    }

    /**
     * Reads the 3.1 flow listing as text rather than XML: every bracketed value is taken in order
     * and grouped five at a time into source IP, source port, destination IP, destination port and
     * protocol, each complete group becoming one MsiFlow with an empty id.
     */
    public List<MsiFlow> getFlows3_1(MsiEndpoint endpoint) {
        List<MsiFlow> flows = new ArrayList<>();
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_FLOW_URI, endpoint);

        if (con == null) {
            // Unlike getFlows3_3, a failed connection gives null here rather than an empty list,
            // and so does an I/O error while reading.
            LOGGER.warn("Unable to connect to:" + "https://" + endpoint.getUri() + GET_FLOW_URI);
            return null;
        }

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;
            // tupleIndex is not reset per line, so a flow whose five values are spread over
            // several lines is still assembled; tupleIndex % 5 chooses which field the next value
            // fills.
            int tupleIndex = 0;
            String srcIp = "";
            String dstIp = "";
            int srcPort = -1;
            int dstPort = -1;
            IpProtocol ipProtocol = null;
            while ((input = br.readLine()) != null) {
                String value, decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");
                int openBracket, closeBracket;
                openBracket = decodedString.indexOf('[');
                closeBracket = decodedString.indexOf(']');
                // The test is greater than zero, so a '[' at index 0 of the remaining text ends
                // the scan of that line. Each pass takes the text between the first '[' and the
                // first ']' and then drops everything up to that ']': for example 'a[x]b[5004]'
                // yields x, then 5004, then the loop ends.
                while (openBracket > 0) {
                    value = decodedString.substring(openBracket + 1, closeBracket);
                    switch (tupleIndex % 5) {
                        case 0:
                            srcIp = new String(value);
                            break;
                        case 1:
                            // new Integer throws NumberFormatException for non-numeric text; it is
                            // not among the caught types, so it leaves getFlows3_1.
                            srcPort = new Integer(value);
                            break;
                        case 2:
                            dstIp = new String(value);
                            break;
                        case 3:
                            dstPort = new Integer(value);
                            break;
                        // A protocol value other than tcp or udp leaves ipProtocol at its previous
                        // value, which is null for the first flow. Only this fifth value adds a
                        // flow, so a trailing incomplete group is never returned.
                        case 4:
                            if (value.equals("tcp")) {
                                ipProtocol = IpProtocol.TCP;
                            } else if (value.equals("udp")) {
                                ipProtocol = IpProtocol.UDP;
                            }
                            flows.add(new MsiFlow("", srcIp, dstIp, srcPort, dstPort, ipProtocol));
                    }

                    decodedString = decodedString.substring(closeBracket + 1, decodedString.length());
                    openBracket = decodedString.indexOf('[');
                    closeBracket = decodedString.indexOf(']');
                    tupleIndex++;
                }
            }
        } catch (IOException e) {
            LOGGER.error("Unable to generate input stream while reading flows from MSI device ip: " + endpoint.getUri(), e);

            return null;
        }

        return flows;
    }

    /**
     * Reads the 3.3 flow listing as XML: the Flows document holds links, each link is fetched with
     * its own connection and unmarshalled into a FlowElement, and elements with an observed flow
     * id are skipped. A missing connection or context gives an empty list, a failure reading the
     * listing gives null, and a failure on one element is logged and only that element is skipped.
     */
    public List<MsiFlow> getFlows3_3(MsiEndpoint endpoint) {
        List<MsiFlow> flows = new ArrayList<>();
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_FLOW_URI, endpoint);

        if (con == null) {
            LOGGER.warn("Unable to connect to:" + "https://" + endpoint.getUri() + GET_FLOW_URI);
            return flows;
        }

        // context and unmarshaller are created in the same try block of init, so a non-null
        // context is taken to mean the unmarshaller is usable too.
        if (context == null) {
            LOGGER.error("Unmarshaller has not been initialized");
            return flows;
        }

        InputStream inputStream;
        try {
            inputStream = con.getInputStream();
            Flows unmarshaledFlows;
            try {
                unmarshaledFlows = (Flows) unmarshaller.unmarshal(inputStream);
            } finally {
                inputStream.close();
            }
            FlowElement singleFlow;

            // Each link is followed with a fresh connection, so one flow costs one extra HTTPS
            // request.
            for (Link flowLink : unmarshaledFlows.getFlowElementLink()) {
                InputStream elementIs;
                try {
                    // The href is relative to the endpoint's base URI rather than getUri(), and
                    // the whole URL string is URL-decoded before use, so an href containing
                    // %5B42%5D becomes [42].
                    String decode = URLDecoder.decode("https://" + endpoint.getBaseUri() + flowLink.getHref(), "UTF-8");
                    URL url = new URL(decode);
                    HttpsURLConnection flowCon = connectToEndpoint(url.toString(), endpoint);
                    elementIs = flowCon.getInputStream();
                    try {
                        singleFlow = (FlowElement) unmarshaller.unmarshal(elementIs);
                    } finally {
                        elementIs.close();
                    }

                    if (singleFlow != null) {
                        // Filter out observed flows
                        if (singleFlow.getObservedFlowId() == null) {
                            flows.add(parseFlow3_3(singleFlow));
                        }
                    }
                } catch (IOException | JAXBException e) {
                    LOGGER.error("Unable to generate input stream while reading a specific flow from MSI device ip: " + endpoint.getUri(), e);
                }
            }

        } catch (IOException | JAXBException e) {
            LOGGER.error("Unable to generate input stream while reading all flows from MSI device ip: " + endpoint.getUri(), e);

            return null;
        }

        return flows;
    }

    /**
     * Fetches a single 3.3 flow element at flow-element:[id] under the flows path and converts it
     * with parseFlow3_3; I/O and JAXB errors are logged and give null.
     */
    public MsiFlow getFlow3_3(MsiEndpoint endpoint, String id) {
        InputStream elementIs;
        FlowElement singleFlow;
        try {
            String decode = URLDecoder.decode("https://" + endpoint.getUri() + GET_FLOW_URI + "/flow-element:[" + id + "]", "UTF-8");
            URL url = new URL(decode);
            HttpsURLConnection flowCon = connectToEndpoint(url.toString(), endpoint);
            elementIs = flowCon.getInputStream();
            // Unlike getFlows3_3, the element stream is handed to the unmarshaller without an
            // explicit close.
            singleFlow = (FlowElement) unmarshaller.unmarshal(elementIs);

            return parseFlow3_3(singleFlow);
        } catch (IOException | JAXBException e) {
            LOGGER.error("Unable to generate input stream while reading flow from MSI device ip: " + endpoint.getUri(), e);
        }

        return null;
    }

    /**
     * Maps a JAXB FlowElement onto MsiFlow, translating the medianet protocol enum into the
     * commons IpProtocol; values other than TCP and UDP leave the protocol null. The device flow
     * id becomes the MsiFlow id in its string form, and a null element gives null.
     */
    private MsiFlow parseFlow3_3(FlowElement singleFlow) {
        if (singleFlow != null) {
            String destinationIp = singleFlow.getDestinationIp();
            String sourceIp = singleFlow.getSourceIp();
            int sourcePort = singleFlow.getSourcePort();
            int destinationPort = singleFlow.getDestinationPort();
            cisco.params.xml.ns.yang.medianet_base.IpProtocol ipProtocol = singleFlow.getIpProtocol();
            IpProtocol protocol = null;
            switch (ipProtocol) {
                case TCP:
                    protocol = IpProtocol.TCP;
                    break;
                case UDP:
                    protocol = IpProtocol.UDP;
                    break;
            }

            return new MsiFlow(singleFlow.getFlowId().toString(), sourceIp, destinationIp, sourcePort, destinationPort, protocol);

        }

        return null;
    }

    /**
     * Lists threshold conditions the way getFlows3_3 lists flows: unmarshal the index of links,
     * fetch each link and convert each ThresholdCondition into an MsiThreshold. Every threshold is
     * tagged with the perfmon id of the monitor passed in, not one read from the device. Any JAXB
     * or I/O error ends the loop, is logged, and the thresholds gathered so far are returned.
     */
    public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon) {
        List<MsiThreshold> thresholds = new ArrayList<>();
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_THRESHOLD_URI, endpoint);

        if (con == null) {
            LOGGER.warn("Unable to connect to:" + "https://" + endpoint.getUri() + GET_THRESHOLD_URI);
            return thresholds;
        }

        if (unmarshaller == null) {
            LOGGER.error("Unmarshaller has not been initialized");
            return thresholds;
        }

        try {
            ThresholdConditions unmarshaledThresholds = (ThresholdConditions) unmarshaller.unmarshal(con.getInputStream());

            for (Link thresholdLink : unmarshaledThresholds.getThresholdConditionLink()) {
                // Links are resolved against the base URI and URL-decoded, as in getFlows3_3.
                String decode = URLDecoder.decode("https://" + endpoint.getBaseUri() + thresholdLink.getHref(), "UTF-8");
                URL url = new URL(decode);
                HttpsURLConnection threshCon = connectToEndpoint(url.toString(), endpoint);

                ThresholdCondition singleThreshold = (ThresholdCondition) unmarshaller.unmarshal(threshCon.getInputStream());

                if (singleThreshold != null) {
                    String variable = singleThreshold.getVariable();
                    BigInteger id = singleThreshold.getThresholdId();
                    MsiThreshold.Type type = null;
                    MsiThreshold.Direction direction = MsiThreshold.Direction.UNDEFINED; // TODO, handle existing support for direction
                    String value1 = "";
                    String value2 = "";

                    ThresholdCondition.Hysteresis hysteresis = singleThreshold.getHysteresis();
                    ThresholdCondition.SingleEdge singleEdge = singleThreshold.getSingleEdge();
                    ThresholdCondition.Range range = singleThreshold.getRange();

                    // The condition kinds are checked in the order hysteresis, single edge, range,
                    // and the first one present sets the type; with none present the type stays
                    // null and both values stay empty. Hysteresis stores threshold then clearing
                    // value, range stores low then high value, and single edge fills only value1.
                    if (hysteresis != null) {
                        type = MsiThreshold.Type.HYSTERESIS;
                        value1 = Long.toString(hysteresis.getThresholdVal().longValue());
                        value2 = Long.toString(hysteresis.getClearingVal().longValue());
                    } else if (singleEdge != null) {
                        type = MsiThreshold.Type.SINGLE_EDGE;
                        value1 = Long.toString(singleEdge.getThresholdVal().longValue());
                        // Any direction string other than rising is mapped to FALLING; only
                        // single-edge thresholds get a direction, the other kinds keep UNDEFINED.
                        if (singleEdge.getDirection().equals("rising")) {
                            direction = MsiThreshold.Direction.RISING;
                        } else {
                            direction = MsiThreshold.Direction.FALLING;
                        }
                    } else if (range != null) {
                        type = MsiThreshold.Type.RANGE;
                        value1 = Long.toString(range.getLowVal().longValue());
                        value2 = Long.toString(range.getHighVal().longValue());
                    }
                    thresholds.add(new MsiThreshold(id, perfMon.getPerfmonId(), type, direction, variable, value1, value2));
                }
            }
        } catch (JAXBException | IOException e) {
            LOGGER.error("Unable to generate input stream while reading flows from MSI device ip: " + endpoint.getUri(), e);
        }

        return thresholds;
    }

    /**
     * Creates a 4.0 flow monitor through doRpc and returns the monitor id from the reply. TCP
     * stats are requested for FlowStatsType.TCP and rtp stats for every other type. A missing
     * unmarshaller, a failed call or a reply that is not a create_monitor Output gives -1.
     */
    public BigInteger createPerfMonMonitor4_0(MsiEndpoint endpoint, MsiFlow flow, long monitorInterval, FlowStatsType type) {
        if (unmarshaller == null) {
            LOGGER.error("Unmarshaller has not been initialized");
            return new BigInteger("-1");
        }

        try {
            Input in = new Input();

            Input.MonitorDescriptor desc = new Input.MonitorDescriptor();
            if (type == FlowStatsType.TCP) {
                desc.setStatsType("tcp");
            } else {
                desc.setStatsType("rtp");
            }
            // A flow monitor carries a flow id and no host stats type; createHostPerfMonMonitor3_3
            // builds the reverse combination.
            desc.setHostStatsType(null);
            desc.setMonitorInterval(String.valueOf(monitorInterval));
            // The flow id string must be a decimal integer; new BigInteger throws
            // NumberFormatException otherwise, and that exception is not caught here.
            desc.setFlowId(new BigInteger(flow.getFlowId()));

            in.setMonitorDescriptor(desc);

            // The reply goes through the shared unmarshaller, so only a create_monitor Output root
            // gives an Output instance; any other result, including Boolean.TRUE for an empty
            // reply, falls through to -1.
            Object resp = doRpc(new URL("https://" + endpoint.getUri() + CREATE_PERFMON_URI), in, endpoint);
            if (resp instanceof Output) {
                Output respo = (Output) resp;

                return respo.getMonitorId();
            }
        } catch (IOException ex) {
            LOGGER.error("Unable to read the perfmon response", ex);
        }
        return new BigInteger("-1");
    }

    /**
     * Creates a host-level monitor collecting network statistics at the given interval, with no
     * flow id, and returns its id or -1. The uninitialised-context case is left to the check
     * inside doRpc.
     */
    public BigInteger createHostPerfMonMonitor3_3(MsiEndpoint endpoint, long monitorInterval) {
        try {
            Input in = new Input();

            Input.MonitorDescriptor desc = new Input.MonitorDescriptor();
            // The host stats type is sent as the string value of the enum constant.
            desc.setHostStatsType(HostStatsType.NETWORK_STATISTICS.value());
            desc.setMonitorInterval(String.valueOf(monitorInterval));

            in.setMonitorDescriptor(desc);

            Object resp = doRpc(new URL("https://" + endpoint.getUri() + CREATE_PERFMON_URI), in, endpoint);
            if (resp instanceof Output) {
                Output respo = (Output) resp;

                return respo.getMonitorId();
            }
        } catch (IOException ex) {
            LOGGER.error("Unable to read the perfmon response", ex);
        }
        return new BigInteger("-1");
    }

    /**
     * Deletes a 3.3 monitor by id through doRpc; the reply is discarded, so a failed delete shows
     * only in the log.
     */
    public void deletePerfMonMonitor3_3(MsiEndpoint endpoint, BigInteger monitorId) {
        if (unmarshaller == null) {
            LOGGER.error("Unmarshaller has not been initialized");
            return;
        }

        try {
            cisco.params.xml.ns.yang.medianet_performance_monitoring.delete_monitor.Input in =
                    new cisco.params.xml.ns.yang.medianet_performance_monitoring.delete_monitor.Input();
            in.setMonitorId(monitorId);
            doRpc(new URL("https://" + endpoint.getUri() + DELETE_PERFMON_URI), in, endpoint);
        } catch (IOException ex) {
            LOGGER.error("Unable to read the perfmon response", ex);
        }
    }

    /**
     * Fetches a mediatrace report from a link relative to the base URI and passes it to the 4.0
     * parser for MSI_4_0 endpoints and to the older parser otherwise. Only the first line of the
     * body is read and URL-decoded; it is then turned back into bytes with the platform default
     * charset for the parser. I/O errors give null.
     */
    public MediatraceModel getMediaTraceReport(MsiEndpoint endpoint, long sessionIndex, String reportLink, IpProtocol ipProtocol) {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getBaseUri() + reportLink, endpoint);

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input = br.readLine();
            String decodedString = "";
            decodedString = URLDecoder.decode(input, "UTF-8");
            LOGGER.trace("MSI MEDIATRACE: {}", decodedString);

            InputStream is = new ByteArrayInputStream(decodedString.getBytes());
            if (endpoint.getVersion() == MsiEndpoint.Version.MSI_4_0) {
                return MsiXmlParserv4.parseGetMediatraceReport(is, sessionIndex, ipProtocol);
            }
            return MsiXmlParser.parseGetMediatraceReport(is, sessionIndex, ipProtocol);

        } catch (IOException e) {
            LOGGER.error("Unable to generate input stream while reading flows from MSI device ip: " + endpoint.getUri(), e);

            return null;
        }
    }

    /**
     * Deletes a mediatrace session by index with a hand-built POST: the DOM request from
     * MsiXmlParser is copied into the body by a Transformer, and a status other than 200 is only
     * logged.
     */
    public void deleteMediaTrace(MsiEndpoint endpoint, long sessionIndex) {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + DELETE_MEDIATRACE_URI, endpoint);

        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("Pragma", "rpc");

        OutputStream output = null;

        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            try {
                DOMSource xml = MsiXmlParser.parseDeleteMediatraceXml(sessionIndex);

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // A Transformer created without a stylesheet copies the DOM source unchanged into
                // the output stream.
                Transformer transformer = transformerFactory.newTransformer();

                con.setRequestProperty("Content-Length", "{" + Integer.toString(xml.toString().getBytes().length) + "}");

                output = con.getOutputStream();

                StreamResult result = new StreamResult(output);
                transformer.transform(xml, result);
            } finally {
                // The body stream is closed before getResponseCode, which is where the request
                // completes and the status is read.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        LOGGER.error("Unable to close output stream while deleting mediatrace session: " + e.getMessage(), e);
                    }
                }
            }

            int responseCode = con.getResponseCode();

            if (responseCode != 200) {
                LOGGER.error("[" + endpoint.getUri() + "] Error on delete mediaTrace session: " + sessionIndex + " ResponseCode: " + responseCode);
            }

        } catch (TransformerConfigurationException e) {
            LOGGER.error("Unable to transform xml: " + e.getMessage(), e);
        } catch (TransformerException e) {
            LOGGER.error("Unable to transform xml: " + e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error("Unable to get stream while deleting mediatrace session: " + e.getMessage(), e);
        }

    }

    /**
     * Creates a mediatrace session for a flow and returns the session index parsed from the reply,
     * or -1 on a status other than 200, an empty reply or an I/O error. A reverse session is built
     * by MsiXmlParserv4 and written with the shared marshaller, whose context binds that Input
     * class; a forward session uses MediaTraceCreateInput, which needs its own JAXBContext because
     * the shared context does not bind it.
     */
    public long createMediaTrace(MsiEndpoint endpoint, MsiFlow dataFlow, int sessionLength, boolean isReverse) {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + CREATE_MEDIATRACE_URI, endpoint);

        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("Pragma", "rpc");

        OutputStream output = null;

        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            if (isReverse) {
                // The reverse request is addressed with the endpoint's own IP and also takes the
                // discovery timeout constant, which the forward request does not.
                cisco.params.xml.ns.yang.mediatrace_endpoint.create_mediatrace_session.Input xml =
                        MsiXmlParserv4.parseCreateReverseMediatrace(endpoint.getIp(), dataFlow, 10, 90, 30, sessionLength, 3, REVERSE_MEDIATRACE_DISCOVERY_TIMEOUT);

                con.setRequestProperty("Content-Length", "{" + Integer.toString(xml.toString().getBytes().length) + "}");

                output = con.getOutputStream();

                try {

                    marshaller.marshal(xml, System.out);
                    marshaller.marshal(xml, output);
                } catch (JAXBException e) {
                    LOGGER.error("Unable to use JAXB to convert to xml", e);
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }

            } else {
                MediaTraceCreateInput xml = MsiXmlParser.parseCreateMediatraceXml(dataFlow, 10, 90, 30, sessionLength, 3);

                con.setRequestProperty("Content-Length", "{" + Integer.toString(xml.toString().getBytes().length) + "}");

                output = con.getOutputStream();

                try {
                    JAXBContext context;
                    // Built per call, because MediaTraceCreateInput is not among the classes of
                    // the shared context.
                    context = JAXBContext.newInstance(MediaTraceCreateInput.class);

                    Marshaller marshaller = context.createMarshaller();

                    marshaller.marshal(xml, System.out);
                    marshaller.marshal(xml, output);
                } catch (JAXBException e) {
                    LOGGER.error("Unable to use JAXB to convert to xml", e);
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            }

            // The status is read only after the body stream is closed; anything but 200 logs the
            // status and message and returns -1.
            int responseCode = con.getResponseCode();

            if (responseCode != 200) {
                LOGGER.error("Invalid error code: " + responseCode + " Msg: " + con.getResponseMessage());

                return -1;
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;
            if ((input = br.readLine()) != null) {
                String decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");

                // Only the first reply line is decoded and parsed; Long.parseLong throws
                // NumberFormatException, which is not caught, if the parsed index is not numeric.
                return Long.parseLong(MsiXmlParser.parseCreateMediatraceResponse(decodedString));
            }
        } catch (ProtocolException e) { // Set request type to POST failed
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Reads one mediatrace session at session:[index], parsing the first URL-decoded line of the
     * reply with MsiXmlParser; I/O errors give null.
     */
    public Session getMediatraceSession(MsiEndpoint endpoint, long sessionIndex) {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + "/mediatrace-endpoint/mediatrace/session:[" + sessionIndex + "]",
                endpoint);

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input = br.readLine();
            String decodedString = "";
            decodedString = URLDecoder.decode(input, "UTF-8");

            InputStream is = new ByteArrayInputStream(decodedString.getBytes());
            return MsiXmlParser.parseGetMediatraceSession(is);

        } catch (IOException e) {
            LOGGER.error("Unable to generate input stream while reading flows from MSI device ip: " + endpoint.getUri(), e);

            return null;
        }
    }

    /**
     * 3.1 version of monitor creation: the request class comes from the commons perfmon package,
     * so a JAXBContext is built on each call, and the reply is read as text whose first line is
     * parsed for the monitor id. A status other than 200, an empty reply or an I/O error gives -1;
     * a marshalling error is logged and the request is still completed with whatever was written.
     */
    public BigInteger createPerfMonMonitor3_1(MsiEndpoint endpoint, MsiFlow flow, long monitorInterval, FlowStatsType type)
            throws JAXBException {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + CREATE_PERFMON_URI, endpoint);

        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("Pragma", "rpc");

        OutputStream output = null;

        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            com.melritix.lanet.commons.core.msi.xml.perfmon.create.Input xml =
                    MsiXmlParser.parseCreatePerformanceMonitor(flow, monitorInterval, type);

            con.setRequestProperty("Content-Length", "{" + Integer.toString(xml.toString().getBytes().length) + "}");

            output = con.getOutputStream();

            try {
                // A local context and marshaller shadow the shared fields, because the commons
                // Input class is not bound in the shared context.
                JAXBContext context = JAXBContext.newInstance(com.melritix.lanet.commons.core.msi.xml.perfmon.create.Input.class);
                Marshaller marshaller = context.createMarshaller();
                marshaller.marshal(xml, output);
            } catch (JAXBException e) {
                LOGGER.error("Unable to use JAXB to convert to xml", e);
            } finally {
                if (output != null) {
                    output.close();
                }
            }

            int responseCode = con.getResponseCode();

            if (responseCode != 200) {
                LOGGER.error("Invalid error code: " + responseCode);

                return new BigInteger("-1");
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;
            if ((input = br.readLine()) != null) {
                String decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");

                // The parser returns the monitor id as a BigInteger straight from the decoded
                // first line.
                return MsiXmlParser.parseCreatePerformanceMonitorResponse(decodedString);
            }
        } catch (ProtocolException e) { // Set request type to POST failed
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        }

        return new BigInteger("-1");
    }

    /**
     * Same request sequence as createPerfMonMonitor3_1, but the body describes a host monitor
     * built from the interval alone, with no flow.
     */
    public BigInteger createHostPerfMonMonitor3_1(MsiEndpoint endpoint, long monitorInterval)
            throws JAXBException {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + CREATE_PERFMON_URI, endpoint);

        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("Pragma", "rpc");

        OutputStream output = null;

        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            com.melritix.lanet.commons.core.msi.xml.perfmon.create.Input xml =
                    MsiXmlParser.parseCreateHostPerformanceMonitor(monitorInterval);

            con.setRequestProperty("Content-Length", "{" + Integer.toString(xml.toString().getBytes().length) + "}");

            output = con.getOutputStream();

            try {
                JAXBContext context = JAXBContext.newInstance(com.melritix.lanet.commons.core.msi.xml.perfmon.create.Input.class);
                Marshaller marshaller = context.createMarshaller();
                marshaller.marshal(xml, output);
            } catch (JAXBException e) {
                LOGGER.error("Unable to use JAXB to convert to xml", e);
            } finally {
                if (output != null) {
                    output.close();
                }
            }

            int responseCode = con.getResponseCode();

            if (responseCode != 200) {
                LOGGER.error("Invalid error code: " + responseCode);

                return new BigInteger("-1");
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;
            if ((input = br.readLine()) != null) {
                String decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");

                return MsiXmlParser.parseCreatePerformanceMonitorResponse(decodedString);
            }
        } catch (ProtocolException e) { // Set request type to POST failed
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        }

        return new BigInteger("-1");
    }
    /**
     * Deletes a 3.1 monitor with a commons DeleteInput marshalled through its own JAXBContext; a
     * status other than 200 is only logged and nothing is returned to the caller.
     */
    public void deletePerfMonMonitor3_1(MsiEndpoint endpoint, BigInteger perfMonIndex) throws JAXBException {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + DELETE_PERFMON_URI, endpoint);

        con.setRequestProperty("Content-Type", "application/xml");
        con.setRequestProperty("Pragma", "rpc");

        OutputStream output = null;

        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            DeleteInput xml = MsiXmlParser.parseDeletePerformanceMonitor(perfMonIndex);

            con.setRequestProperty("Content-Length", "{" + Integer.toString(xml.toString().getBytes().length) + "}");

            output = con.getOutputStream();

            try {
                JAXBContext context = JAXBContext.newInstance(DeleteInput.class);
                Marshaller marshaller = context.createMarshaller();
                marshaller.marshal(xml, output);
            } catch (JAXBException e) {
                LOGGER.error("Unable to use JAXB to convert to xml", e);
            } finally {
                if (output != null) {
                    output.close();
                }
            }

            int responseCode = con.getResponseCode();

            if (responseCode != 200) {
                LOGGER.error("Invalid error code: " + responseCode);
            }
        } catch (ProtocolException e) { // Set request type to POST failed
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error("Unable to set request type to POST: " + e.getMessage(), e);
        }

    }

    /**
     * Lists monitor ids by scanning the first line of the monitors collection for bracketed
     * values. A missing connection or an I/O error gives null, and an empty collection gives an
     * empty list.
     */
    public List<BigInteger> getPerformanceMonitors(MsiEndpoint endpoint) {
        List<BigInteger> monIndexes = new ArrayList<>();
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_MONITORS_URI, endpoint);

        try {
            if(con == null){
                LOGGER.error("Unable to establish connection to MSI device ip: " + endpoint.getUri());
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input = br.readLine();
            String decodedString = "";
            decodedString = URLDecoder.decode(input, "UTF-8");
            boolean hasNext = true;
            // Each pass takes the value between the first '[' and the first ']', adds it only when
            // that '[' is past index 0, drops the text up to that ']' and goes on while another
            // '[' remains; for example 'm[4] m[9]' yields 4 and then 9. Each value must be a
            // decimal integer for new BigInteger.
            while (hasNext) {
                int openBracket, closeBracket;
                openBracket = decodedString.indexOf('[');
                closeBracket = decodedString.indexOf(']');

                if (openBracket > 0) {
                    String value = decodedString.substring(openBracket + 1, closeBracket);
                    monIndexes.add(new BigInteger(value));
                }

                decodedString = decodedString.substring(closeBracket + 1, decodedString.length());

                hasNext = decodedString.contains("[");
            }

            return monIndexes;
        } catch (IOException e) {
            LOGGER.error("Unable to generate input stream while reading flows from MSI device ip: " + endpoint.getUri(), e);
        }

        return null;
    }

    /**
     * Reads a 3.1 monitor descriptor and parses the first decoded line with MsiXmlParser. A status
     * other than 200 or an empty body gives null, and network or parse errors propagate, because
     * the method declares IOException and JAXBException.
     */
    public com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.MonitorDescriptor getMonitorDescriptor(MsiEndpoint endpoint, BigInteger monIndex)
            throws JAXBException, IOException {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_MONITORS_URI +
                "/mon-element:[" + monIndex + "]/monitor-descriptor", endpoint);

        int responseCode = con.getResponseCode();

        if (responseCode == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;
            if ((input = br.readLine()) != null) {
                String decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");

                return MsiXmlParser.parsePerformanceMonitorDescriptor(decodedString);
            }
        } else {
            LOGGER.error("Invalid error code: " + responseCode);
        }

        return null;
    }

    /**
     * 3.3 variant of getMonitorDescriptor: the same URL, but the body is unmarshalled directly by
     * the shared unmarshaller into the yang MonitorDescriptor class, and a missing context gives
     * null.
     */
    public MonitorDescriptor getMonitorDescriptor3_3(MsiEndpoint endpoint, BigInteger monIndex)
            throws JAXBException, IOException {
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_MONITORS_URI +
                "/mon-element:[" + monIndex + "]/monitor-descriptor", endpoint);

        int responseCode = con.getResponseCode();

        if (responseCode == 200) {
            if (context == null) {
                LOGGER.error("Unmarshaller has not been initialized");
                return null;
            }

            return (MonitorDescriptor) unmarshaller.unmarshal(con.getInputStream());
        } else {
            LOGGER.error("Invalid error code: " + responseCode);
        }

        return null;
    }

    /**
     * Lists the report numbers of one monitor. Each line is scanned from its end with lastIndexOf,
     * so numbers are collected last-first, and a bracketed value equal to the monitor id is
     * skipped because it is the mon-element part of each report path.
     */
    public List<Long> getPerformanceMonitorReports(MsiEndpoint endpoint, BigInteger monIndex) throws IOException, JAXBException {
        List<Long> reportNumbers = new ArrayList<>();

        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_MONITORS_URI +
                "/mon-element:[" + monIndex + "]/reports", endpoint);

        int responseCode = con.getResponseCode();

        if (responseCode == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;
            while ((input = br.readLine()) != null) {
                String value, decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");

                int openBracket = decodedString.lastIndexOf('[');
                int closeBracket = decodedString.lastIndexOf(']');

                while (openBracket > 0) {
                    value = decodedString.substring(openBracket + 1, closeBracket);
                    if(!value.equals(monIndex.toString())){
                        // new Long throws NumberFormatException on a non-numeric bracket value,
                        // and that propagates out of this method.
                        reportNumbers.add(new Long(value));
                    }
                    // Cutting at openBracket - 1 also drops the character just before '['. Example
                    // with monitor 7: 'mon-element:[7]/reports/report-element:[3]' adds 3,
                    // shortens to 'mon-element:[7]/reports/report-element', then finds 7, skips it
                    // as the monitor id, shortens to 'mon-element' and stops.
                    decodedString = decodedString.substring(0, openBracket - 1);

                    openBracket = decodedString.lastIndexOf('[');
                    closeBracket = decodedString.lastIndexOf(']');
                }
            }
        } else {
            LOGGER.error("Invalid error code: " + responseCode);
        }

        return reportNumbers;
    }

    /**
     * Fetches one report element and wraps the parsed result in a
     * MsiPerformanceMonitorReportResult, filling the version 4 results for MSI_4_0 endpoints and
     * the version 3 results for any other version. A status other than 200 or an empty body gives
     * null.
     */
    public MsiPerformanceMonitorReportResult getPerformanceMonitorReport(MsiEndpoint endpoint, BigInteger monIndex, long reportIndex) throws JAXBException, IOException {
        MsiPerformanceMonitorReportResult result = new MsiPerformanceMonitorReportResult();

        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + GET_MONITORS_URI +
                "/mon-element:[" + monIndex + "]/reports/report-element:[" + reportIndex + "]", endpoint);

        int responseCode = con.getResponseCode();

        if (responseCode == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;

            if ((input = br.readLine()) != null) {
                String decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");

                if (endpoint.getVersion() == MsiEndpoint.Version.MSI_4_0) {
                    // Arrays.asList gives a fixed-size list backed by the parser's result.
                    result.setVersion4Results(Arrays.asList(MsiXmlParserv4.parsePerformanceMonitorReportElement(decodedString)));
                } else {
                    result.setVersion3Results(Arrays.asList(MsiXmlParser.parsePerformanceMonitorReportElement(decodedString)));
                }

                return result;
            }
        } else {
            LOGGER.error("Invalid error code: " + responseCode);
        }

        return null;
    }

    /**
     * TODO confirm MSI endpoint
     * @param endpoint
     * @return list of MSI modules
     * @throws JAXBException
     * @throws IOException
     */
    public List<String> getModulesAndVersion(MsiEndpoint endpoint) throws JAXBException, IOException{
        // Besides listing module names, this call sets the endpoint version; on a status other
        // than 200 the version is left as it was and the list is empty.
        HttpsURLConnection con = connectToEndpoint("https://" + endpoint.getUri() + "/", endpoint);

        List<String> moduleDescriptions = new ArrayList<>();

        int responseCode = con.getResponseCode();

        if (responseCode == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String input;
            if ((input = br.readLine()) != null) {
                String decodedString = "";
                decodedString = URLDecoder.decode(input, "UTF-8");

                com.melritix.lanet.commons.core.msi.xml.modules.Modules parseModules = MsiXmlParser.parseModules(decodedString);
                String msiVersion = parseModules.getMsiVersion();

                MsiEndpoint.Version version = MsiEndpoint.Version.UNKNOWN;
                // Only the major digit decides the enum: '3.3' maps to MSI_3_1, '4.0' maps to
                // MSI_4_0, and anything else maps to UNKNOWN.
                if (msiVersion.startsWith("3.")) {
                    version = MsiEndpoint.Version.MSI_3_1;
                } else if (msiVersion.startsWith("4.")) {
                    version = MsiEndpoint.Version.MSI_4_0;
                } else {
                    version = MsiEndpoint.Version.UNKNOWN;
                }
                // Stored on the caller's endpoint, so later calls to getMediaTraceReport and
                // getPerformanceMonitorReport pick the matching parser.
                endpoint.setVersion(version);

                Iterator<com.melritix.lanet.commons.core.msi.xml.modules.Modules.ModuleElement> iterator = parseModules.getModuleElement().iterator();
                while(iterator.hasNext()){
                    com.melritix.lanet.commons.core.msi.xml.modules.Modules.ModuleElement nextModule = iterator.next();
                    moduleDescriptions.add(nextModule.getName());
                }
            }
        } else {
            LOGGER.error("Invalid error code: " + responseCode);
        }

        return moduleDescriptions;
    }

    /**
     * Builds the create-threshold request with MsiXmlParserv4 from the monitor and threshold,
     * sends it through doRpc and returns the new threshold id, or -1 when the call fails or the
     * reply is not a create_threshold Output.
     */
    public BigInteger createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor perfMon, MsiThreshold threshold) throws IOException {
        URL url = new URL("https://" + endpoint.getUri() + CREATE_THRESHOLD_URI);

        cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Input parseCreateThreshold = MsiXmlParserv4.parseCreateThreshold(perfMon, threshold);

        Object resp = doRpc(url, parseCreateThreshold, endpoint);
        if (resp != null && resp instanceof cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Output) {
            cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Output respo = (cisco.params.xml.ns.yang.medianet_thresholds.create_threshold.Output) resp;
            return respo.getThresholdId();
        }

        return new BigInteger("-1");
    }

    /**
     * Deletes a threshold by id; the doRpc result is discarded, so a failed delete shows only in
     * the log.
     */
    public void deleteThresholdCondition(MsiEndpoint endpoint, BigInteger thresholdId) throws IOException {
        URL url = new URL("https://" + endpoint.getUri() + DELETE_THRESHOLD_URI);

        cisco.params.xml.ns.yang.medianet_thresholds.delete_threshold.Input parseDeleteThreshold = MsiXmlParserv4.parseDeleteThreshold(thresholdId);

        doRpc(url, parseDeleteThreshold, endpoint);
    }

    /**
     * Opens, but does not yet connect, an HTTPS connection to uri set up for the endpoint's
     * authentication type, so callers can still set the method and headers. Each branch uses a TLS
     * context whose trust manager is a MyTrustManager and sets a MyVerifier as hostname verifier.
     * Any exception is logged and gives null.
     */
    private HttpsURLConnection connectToEndpoint(String uri, MsiEndpoint endpoint) {
        try {
            MsiAuthenticationProperties authenticationProperties = endpoint.getAuthenticationProperties();

            MyTrustManager  manager = new MyTrustManager();
            TrustManager mytm[] = { manager };

            HttpsURLConnection connection;
            switch (authenticationProperties.getAuthenticationType()){
                case CERTIFICATE:
                    // CERTIFICATE: the client key store is a PKCS#12 file under dataDir named by
                    // the endpoint's certificate path, unlocked with the endpoint password, which
                    // is also used as the key password for the KeyManagerFactory.
                    KeyStore keyStore = KeyStore.getInstance("pkcs12");
                    try (FileInputStream keyStoreIn = new FileInputStream(dataDir.getAbsolutePath() + "/" + authenticationProperties.getCertificatePath())) {
                        keyStore.load(keyStoreIn, authenticationProperties.getPassword().toCharArray());
                    }

                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(keyStore, authenticationProperties.getPassword().toCharArray());

                    SSLContext ctx= SSLContext.getInstance("TLS");
                    // A null SecureRandom makes the TLS context use its default randomness source.
                    ctx.init(kmf.getKeyManagers(), mytm, null);
                    SSLSocketFactory sf = ctx.getSocketFactory();

                    URL url = new URL(uri);
                    HttpsURLConnection connection1 = (HttpsURLConnection)url.openConnection();

                    connection1.setSSLSocketFactory(sf);
                    connection1.setHostnameVerifier(new MyVerifier());

                    return connection1;

                // USERNAME_PASSWORD: no client key; the credentials go in a Basic Authorization
                // header as Base64 of user:password, with the bytes taken in the platform default
                // charset.
                case USERNAME_PASSWORD:
                    ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, mytm, null);
                    sf = ctx.getSocketFactory();

                    url = new URL(uri);
                    connection1 = (HttpsURLConnection)url.openConnection();

                    connection1.setDoOutput(true);

                    connection1.setSSLSocketFactory(sf);
                    connection1.setHostnameVerifier(new MyVerifier());

                    String login = authenticationProperties.getUserName()+":"+authenticationProperties.getPassword();
                    String encodedLogin = Base64.getEncoder().encodeToString(login.getBytes());
                    connection1.setRequestProperty("Authorization", "Basic "+encodedLogin);

                    return connection1;
                // USERNAME_PASSWORD_PROXY: same as the previous branch, but the credentials go in
                // an Authorization-Proxy header.
                case USERNAME_PASSWORD_PROXY:
                    ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, mytm, null);
                    sf = ctx.getSocketFactory();

                    url = new URL(uri);
                    connection1 = (HttpsURLConnection)url.openConnection();

                    connection1.setDoOutput(true);

                    connection1.setSSLSocketFactory(sf);
                    connection1.setHostnameVerifier(new MyVerifier());

                    login = authenticationProperties.getUserName()+":"+authenticationProperties.getPassword();
                    encodedLogin = Base64.getEncoder().encodeToString(login.getBytes());
                    connection1.setRequestProperty("Authorization-Proxy", "Basic "+encodedLogin);

                    return connection1;
                // CA_CERTIFICATE: the key store is the one file named by the application
                // properties instead of a per-endpoint file, and CAFilePass unlocks both the store
                // and its keys.
                case CA_CERTIFICATE:
                    keyStore = KeyStore.getInstance("pkcs12");
                    try (FileInputStream caStoreIn = new FileInputStream(CAFolderPath+"/"+CAFileName)) {
                        keyStore.load(caStoreIn, CAFilePass.toCharArray());
                    }

                    kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(keyStore, CAFilePass.toCharArray());

                    ctx= SSLContext.getInstance("TLS");
                    ctx.init(kmf.getKeyManagers(), mytm, null);
                    sf = ctx.getSocketFactory();

                    url = new URL(uri);
                    connection = (HttpsURLConnection)url.openConnection();

                    connection.setDoOutput(true);

                    connection.setSSLSocketFactory(sf);
                    connection.setHostnameVerifier(new MyVerifier());

                    return connection;
            }

            // Reached only when no case matches; a null authentication type instead throws
            // NullPointerException in the switch. Both end in the catch below as a logged null.
            throw new Exception("Unsupported MSI endpoint authentication type");

        } catch (Exception e) {
            LOGGER.error("Unable to connect to MSI endpoint: " + uri, e);
        }

        return null;
    }

    /**
     * Unmarshals the document at url with the shared unmarshaller. It opens the stream with
     * URL.openStream, so none of the TLS or authentication settings of connectToEndpoint apply to
     * it.
     */
    public Object get(URL url) throws IOException {
        if (context == null) {
            LOGGER.error("Unmarshaller has not been initialized");
            return null;
        }

        return unmarshalStream(url.openStream());
    }

    /**
     * Sends request as an XML rpc POST and unmarshals the reply with the shared unmarshaller; the
     * request class must be bound in the shared context. Returns the unmarshalled object on HTTP
     * 200 with a positive Content-Length, Boolean.TRUE on HTTP 200 without one, and null for a
     * missing context, no connection, another status or any error. Callers such as subscribe count
     * any non-null result as success.
     */
    public Object doRpc(URL url, Object request, MsiEndpoint endpoint) throws IOException {
        if (context == null) {
            LOGGER.error("Unmarshaller has not been initialized");
            return null;
        }
        HttpURLConnection con = connectToEndpoint(url.toString(), endpoint);

        if (con == null) {
            LOGGER.error("Unable to connect to MSI endpoint: " + url);
            return null;
        }

        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Pragma", "rpc");
        con.setRequestProperty("Content-Type", "application/xml");

        try {
            // try-with-resources closes the body before the status is read, which completes the
            // request.
            try (OutputStream out = con.getOutputStream()) {
                marshaller.marshal(request, System.out);
                marshaller.marshal(request, out);
            }

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLengthLong returns -1 when the header is absent, so a reply without a
                // length is treated as an empty reply as well.
                if (con.getContentLengthLong() > 0) {
                    return unmarshalStream(con.getInputStream());
                } else {
                    // void response
                    return Boolean.TRUE;
                }
            } else {
                LOGGER.warn("Bad MSI RPC response: " + con.getResponseCode());
            }
        } catch (JAXBException | IOException ex) {
            LOGGER.error("RPC error", ex);
        }
        return null;
    }

    public Unmarshaller getUnmarshaller() {
        return unmarshaller;
    }

    /**
     * Reads the whole stream into memory line by line, re-adding a newline after each line and
     * logging each line at trace level, then unmarshals the buffered text with the shared
     * unmarshaller. An I/O error, a missing unmarshaller or a parse error gives null.
     */
    public Object unmarshalStream(InputStream in) {

        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder buf = new StringBuilder();
        String line;
        LOGGER.trace("MSI RPC Response: ");
        try {
            do {
                line = r.readLine();
                if (line != null) {
                    LOGGER.trace(line);
                    buf.append(line);
                    buf.append('\n');
                }
            } while (line != null);
            r.close();

            // This check comes after reading, so the stream is still drained and closed when init
            // failed.
            if (unmarshaller == null) {
                return null;
            }

            try {

                return unmarshaller.unmarshal(new StringReader(buf.toString()));
            } catch (JAXBException ex) {
                LOGGER.error("Unable to parse", ex);
            }

        } catch (IOException e) {
            return null;
        }

        return null;
    }

    /**
     * Asks the endpoint to push one notification stream to this host: the target URI joins the
     * local host address, msiPort and /notifications, with no filter and no confirmation token.
     * Returns true when doRpc gives any non-null result, including Boolean.TRUE for an empty
     * reply.
     */
    public boolean subscribe(MsiEndpoint endpoint, String stream) {

        try {
            URL url = new URL("https://" + endpoint.getUri() + "/medianet-notifications/rpc/subscribe");
            cisco.params.xml.ns.yang.medianet_notifications.subscribe.Input sub = new cisco.params.xml.ns.yang.medianet_notifications.subscribe.Input();
            sub.setFilter(null);
            sub.setStream(stream);
            sub.setConfirmationToken(null);
            String nadd = InetAddress.getLocalHost().getHostAddress().toString();
            String s = "https://" + nadd + ":" + msiPort + "/notifications";
            sub.setTargetUri(s);
            return doRpc(url, sub, endpoint) != null;

        } catch (IOException e) {
            LOGGER.error("Unable to subscribe: " + endpoint.getUri() + "/" + stream.toString(), e);
            return false;
        }

    }

    /**
     * Subscribes to the threshold stream only; with the &= pattern, every subscribe is still
     * attempted and the result is false if any one of them fails.
     */
    public boolean subscribeAll(MsiEndpoint endpoint) {
        boolean success = true;
        success &= subscribe(endpoint, "medianet-thresholds");
        return success;
    }

    /**
     * Mirror of subscribe using the same target URI, so it removes the subscription that subscribe
     * registered; an I/O error gives false without logging.
     */
    public boolean unsubscribe(MsiEndpoint endpoint, String stream) {

        try {
            URL url = new URL("https://" + endpoint.getUri() + "/medianet-notifications/rpc/unsubscribe");
            cisco.params.xml.ns.yang.medianet_notifications.unsubscribe.Input sub = new cisco.params.xml.ns.yang.medianet_notifications.unsubscribe.Input();
            sub.setFilter(null);
            sub.setStream(stream);
            String s = "https://" + InetAddress.getLocalHost().getHostAddress().toString() + ":" + msiPort + "/notifications";
            sub.setTargetUri(s);
            return doRpc(url, sub, endpoint) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unsubscribes the same single stream that subscribeAll subscribes, combining results the same
     * way.
     */
    public boolean unsubscribeAll(MsiEndpoint endpoint) {
        boolean success = true;
        success &= unsubscribe(endpoint, "medianet-thresholds");
        return success;
    }
}
