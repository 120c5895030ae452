// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.mediatrace_endpoint;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Read-only JAXB tree for a Mediatrace report in this stub, with no setters. Unmarshalling fills
 * every level through FIELD access, from the report down through the per-request block to each hop
 * and its TCP or RTP metric blocks. XML element names are matched case-sensitively, so the
 * capitalized names below must match the incoming XML exactly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"reportIndex", "mtReportPerRequest"})
@XmlRootElement(name = "mt-report")
public class MtReport {

    // A primitive long, so when report-index is absent the field keeps 0 and a missing index
    // cannot be told apart from index 0.
    @XmlElement(name = "report-index")
    protected long reportIndex;

    @XmlElement(name = "MTReportPerRequest")
    protected MTReportPerRequest mtReportPerRequest;

    public long getReportIndex() {
        return reportIndex;
    }

    public MTReportPerRequest getMTReportPerRequest() {
        return mtReportPerRequest;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"requestTimestamp", "requestStatus", "totalHopResponded", "hopsWithValidReport", "hopsWithErrorReport", "hopsWithNoDataRecord", "mediatraceHop"})
    public static class MTReportPerRequest {

        @XmlElement(name = "RequestTimestamp")
        protected String requestTimestamp;

        @XmlElement(name = "RequestStatus")
        protected String requestStatus;

        // These four counters are primitive longs and read 0 when their elements are absent.
        @XmlElement(name = "TotalHopResponded")
        protected long totalHopResponded;

        @XmlElement(name = "HopsWithValidReport")
        protected long hopsWithValidReport;

        @XmlElement(name = "HopsWithErrorReport")
        protected long hopsWithErrorReport;

        @XmlElement(name = "HopsWithNoDataRecord")
        protected long hopsWithNoDataRecord;

        @XmlElement(name = "MediatraceHop")
        protected List<MediatraceHop> mediatraceHop;

        public String getRequestTimestamp() {
            return requestTimestamp;
        }

        public String getRequestStatus() {
            return requestStatus;
        }

        public long getTotalHopResponded() {
            return totalHopResponded;
        }

        public long getHopsWithValidReport() {
            return hopsWithValidReport;
        }

        public long getHopsWithErrorReport() {
            return hopsWithErrorReport;
        }

        public long getHopsWithNoDataRecord() {
            return hopsWithNoDataRecord;
        }

        // Creates the list on first call, so callers get an empty list rather than null when no
        // MediatraceHop elements were parsed. The list returned is the field itself, so additions
        // show up in the bean.
        public List<MediatraceHop> getMediatraceHop() {
            if (mediatraceHop == null) {
                mediatraceHop = new ArrayList<>();
            }
            return mediatraceHop;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"hopNum", "hopName", "ttl", "metricsCollectionStatus", "reachabilityAddress", "ingressInterface", "egressInterface", "vmtcpMetrics", "vmrtpMetrics"})
        public static class MediatraceHop {

            @XmlElement(name = "HopNum")
            protected long hopNum;

            @XmlElement(name = "HopName")
            protected String hopName;

            // A primitive short, so a missing TTL element leaves 0.
            @XmlElement(name = "TTL")
            protected short ttl;

            @XmlElement(name = "MetricsCollectionStatus")
            protected String metricsCollectionStatus;

            @XmlElement(name = "ReachabilityAddress")
            protected String reachabilityAddress;

            @XmlElement(name = "IngressInterface")
            protected String ingressInterface;

            @XmlElement(name = "EgressInterface")
            protected String egressInterface;

            // Either metrics block is null when its element is absent from the hop.
            @XmlElement(name = "VMTCPMetrics")
            protected VMTCPMetrics vmtcpMetrics;

            @XmlElement(name = "VMRTPMetrics")
            protected VMRTPMetrics vmrtpMetrics;

            public long getHopNum() {
                return hopNum;
            }

            public String getHopName() {
                return hopName;
            }

            public short getTTL() {
                return ttl;
            }

            public String getMetricsCollectionStatus() {
                return metricsCollectionStatus;
            }

            public String getReachabilityAddress() {
                return reachabilityAddress;
            }

            public String getIngressInterface() {
                return ingressInterface;
            }

            public String getEgressInterface() {
                return egressInterface;
            }

            public VMTCPMetrics getVMTCPMetrics() {
                return vmtcpMetrics;
            }

            public VMRTPMetrics getVMRTPMetrics() {
                return vmrtpMetrics;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"flowSamplingStartTimestamp", "lossofMeasurementConfidence", "mediaStopEventOccurred", "ipPacketDropCount", "ipByteCount", "ipPacketCount", "ipByteRate", "packetDropReason", "ipDscp", "ipTtl", "mediaByteCount", "tcpConnectRoundTripDelay", "tcpLostEventCount"})
            public static class VMTCPMetrics {

                // Every metric here is kept as the raw element text, not as a number, so callers
                // must parse it and handle null for absent elements.
                @XmlElement(name = "FlowSamplingStartTimestamp")
                protected String flowSamplingStartTimestamp;

                @XmlElement(name = "LossofMeasurementConfidence")
                protected String lossofMeasurementConfidence;

                @XmlElement(name = "MediaStopEventOccurred")
                protected String mediaStopEventOccurred;

                @XmlElement(name = "IPPacketDropCount")
                protected String ipPacketDropCount;

                @XmlElement(name = "IPByteCount")
                protected String ipByteCount;

                @XmlElement(name = "IPPacketCount")
                protected String ipPacketCount;

                @XmlElement(name = "IPByteRate")
                protected String ipByteRate;

                @XmlElement(name = "PacketDropReason")
                protected String packetDropReason;

                @XmlElement(name = "IPDSCP")
                protected String ipDscp;

                @XmlElement(name = "IPTTL")
                protected String ipTtl;

                @XmlElement(name = "MediaByteCount")
                protected String mediaByteCount;

                @XmlElement(name = "TCPConnectRoundTripDelay")
                protected String tcpConnectRoundTripDelay;

                @XmlElement(name = "TCPLostEventCount")
                protected String tcpLostEventCount;

                public String getFlowSamplingStartTimestamp() {
                    return flowSamplingStartTimestamp;
                }

                public String getLossofMeasurementConfidence() {
                    return lossofMeasurementConfidence;
                }

                public String getMediaStopEventOccurred() {
                    return mediaStopEventOccurred;
                }

                public String getIPPacketDropCount() {
                    return ipPacketDropCount;
                }

                public String getIPByteCount() {
                    return ipByteCount;
                }

                public String getIPPacketCount() {
                    return ipPacketCount;
                }

                public String getIPByteRate() {
                    return ipByteRate;
                }

                public String getPacketDropReason() {
                    return packetDropReason;
                }

                public String getIPDSCP() {
                    return ipDscp;
                }

                public String getIPTTL() {
                    return ipTtl;
                }

                public String getMediaByteCount() {
                    return mediaByteCount;
                }

                public String getTCPConnectRoundTripDelay() {
                    return tcpConnectRoundTripDelay;
                }

                public String getTCPLostEventCount() {
                    return tcpLostEventCount;
                }
            }

            // Same raw-text handling as VMTCPMetrics, with RTP fields in place of the TCP ones.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"flowSamplingStartTimestamp", "lossofMeasurementConfidence", "mediaStopEventOccurred", "ipPacketDropCount", "ipByteCount", "ipPacketCount", "ipByteRate", "packetDropReason", "ipDscp", "ipTtl", "mediaByteRateAverage", "mediaByteCount", "mediaPacketCount", "rtpInterarrivalJitterAverage", "rtpPacketsLost", "rtpPacketsExpected", "rtpPacketLostEventCount", "rtpLossPercent"})
            public static class VMRTPMetrics {

                @XmlElement(name = "FlowSamplingStartTimestamp")
                protected String flowSamplingStartTimestamp;

                @XmlElement(name = "LossofMeasurementConfidence")
                protected String lossofMeasurementConfidence;

                @XmlElement(name = "MediaStopEventOccurred")
                protected String mediaStopEventOccurred;

                @XmlElement(name = "IPPacketDropCount")
                protected String ipPacketDropCount;

                @XmlElement(name = "IPByteCount")
                protected String ipByteCount;

                @XmlElement(name = "IPPacketCount")
                protected String ipPacketCount;

                @XmlElement(name = "IPByteRate")
                protected String ipByteRate;

                @XmlElement(name = "PacketDropReason")
                protected String packetDropReason;

                @XmlElement(name = "IPDSCP")
                protected String ipDscp;

                @XmlElement(name = "IPTTL")
                protected String ipTtl;

                @XmlElement(name = "MediaByteRateAverage")
                protected String mediaByteRateAverage;

                @XmlElement(name = "MediaByteCount")
                protected String mediaByteCount;

                @XmlElement(name = "MediaPacketCount")
                protected String mediaPacketCount;

                @XmlElement(name = "RTPInterarrivalJitterAverage")
                protected String rtpInterarrivalJitterAverage;

                @XmlElement(name = "RTPPacketsLost")
                protected String rtpPacketsLost;

                @XmlElement(name = "RTPPacketsExpected")
                protected String rtpPacketsExpected;

                @XmlElement(name = "RTPPacketLostEventCount")
                protected String rtpPacketLostEventCount;

                @XmlElement(name = "RTPLossPercent")
                protected String rtpLossPercent;

                public String getFlowSamplingStartTimestamp() {
                    return flowSamplingStartTimestamp;
                }

                public String getLossofMeasurementConfidence() {
                    return lossofMeasurementConfidence;
                }

                public String getMediaStopEventOccurred() {
                    return mediaStopEventOccurred;
                }

                public String getIPPacketDropCount() {
                    return ipPacketDropCount;
                }

                public String getIPByteCount() {
                    return ipByteCount;
                }

                public String getIPPacketCount() {
                    return ipPacketCount;
                }

                public String getIPByteRate() {
                    return ipByteRate;
                }

                public String getPacketDropReason() {
                    return packetDropReason;
                }

                public String getIPDSCP() {
                    return ipDscp;
                }

                public String getIPTTL() {
                    return ipTtl;
                }

                public String getMediaByteRateAverage() {
                    return mediaByteRateAverage;
                }

                public String getMediaByteCount() {
                    return mediaByteCount;
                }

                public String getMediaPacketCount() {
                    return mediaPacketCount;
                }

                public String getRTPInterarrivalJitterAverage() {
                    return rtpInterarrivalJitterAverage;
                }

                public String getRTPPacketsLost() {
                    return rtpPacketsLost;
                }

                public String getRTPPacketsExpected() {
                    return rtpPacketsExpected;
                }

                public String getRTPPacketLostEventCount() {
                    return rtpPacketLostEventCount;
                }

                public String getRTPLossPercent() {
                    return rtpLossPercent;
                }
            }
        }
    }
}
