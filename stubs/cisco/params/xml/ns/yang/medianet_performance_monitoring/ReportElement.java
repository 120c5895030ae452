// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.medianet_performance_monitoring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps a report-element XML element onto a serializable bean through JAXB field access, with
 * nested static classes for its ip-statistics, tcp-statistics and rtp-stat-element children; each
 * RTP entry in turn holds rtp-statistics and elementary-stream-statistics. Objects are only read
 * through getters, and no setters are present. Nearly every metric is kept as a String, so callers
 * must parse numbers themselves, while seq-number, ssrc and loss-of-confidence are primitives that
 * read as 0 or false when absent. The RTP list is created empty on first access, so its getter
 * never returns null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"seqNumber", "intervalStartTime", "intervalEndTime", "lossOfConfidence", "ipStatistics", "tcpStatistics", "rtpStatElement"})
@XmlRootElement(name = "report-element")
public class ReportElement implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "seq-number")
    protected long seqNumber;

    @XmlElement(name = "interval-start-time")
    protected String intervalStartTime;

    @XmlElement(name = "interval-end-time")
    protected String intervalEndTime;

    @XmlElement(name = "loss-of-confidence")
    protected boolean lossOfConfidence;

    @XmlElement(name = "ip-statistics")
    protected IpStatistics ipStatistics;

    @XmlElement(name = "tcp-statistics")
    protected TcpStatistics tcpStatistics;

    @XmlElement(name = "rtp-stat-element")
    protected List<RtpStatElement> rtpStatElement;

    public long getSeqNumber() {
        return seqNumber;
    }

    public String getIntervalStartTime() {
        return intervalStartTime;
    }

    public String getIntervalEndTime() {
        return intervalEndTime;
    }

    public boolean isLossOfConfidence() {
        return lossOfConfidence;
    }

    public IpStatistics getIpStatistics() {
        return ipStatistics;
    }

    public TcpStatistics getTcpStatistics() {
        return tcpStatistics;
    }

    public List<RtpStatElement> getRtpStatElement() {
        if (rtpStatElement == null) {
            rtpStatElement = new ArrayList<>();
        }
        return rtpStatElement;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"bitRateKbpsIn", "bitRateKbpsOut", "dscpIn", "dscpMaskIn", "dscpNumIn", "octetsIn", "octetsOut", "pktCountIn", "pktCountOut", "pktRateIn", "pktRateOut", "ttlIn", "ttlMaxIn", "ttlMinIn"})
    public static class IpStatistics implements Serializable {
        private static final long serialVersionUID = 1L;

        @XmlElement(name = "bit-rate-kbps-in")
        protected String bitRateKbpsIn;

        @XmlElement(name = "bit-rate-kbps-out")
        protected String bitRateKbpsOut;

        @XmlElement(name = "dscp-in")
        protected String dscpIn;

        @XmlElement(name = "dscp-mask-in")
        protected String dscpMaskIn;

        @XmlElement(name = "dscp-num-in")
        protected String dscpNumIn;

        @XmlElement(name = "octets-in")
        protected String octetsIn;

        @XmlElement(name = "octets-out")
        protected String octetsOut;

        @XmlElement(name = "pkt-count-in")
        protected String pktCountIn;

        @XmlElement(name = "pkt-count-out")
        protected String pktCountOut;

        @XmlElement(name = "pkt-rate-in")
        protected String pktRateIn;

        @XmlElement(name = "pkt-rate-out")
        protected String pktRateOut;

        @XmlElement(name = "ttl-in")
        protected String ttlIn;

        @XmlElement(name = "ttl-max-in")
        protected String ttlMaxIn;

        @XmlElement(name = "ttl-min-in")
        protected String ttlMinIn;

        public String getBitRateKbpsIn() {
            return bitRateKbpsIn;
        }

        public String getBitRateKbpsOut() {
            return bitRateKbpsOut;
        }

        public String getDscpIn() {
            return dscpIn;
        }

        public String getDscpMaskIn() {
            return dscpMaskIn;
        }

        public String getDscpNumIn() {
            return dscpNumIn;
        }

        public String getOctetsIn() {
            return octetsIn;
        }

        public String getOctetsOut() {
            return octetsOut;
        }

        public String getPktCountIn() {
            return pktCountIn;
        }

        public String getPktCountOut() {
            return pktCountOut;
        }

        public String getPktRateIn() {
            return pktRateIn;
        }

        public String getPktRateOut() {
            return pktRateOut;
        }

        public String getTtlIn() {
            return ttlIn;
        }

        public String getTtlMaxIn() {
            return ttlMaxIn;
        }

        public String getTtlMinIn() {
            return ttlMinIn;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"dataOctetsIn", "dataOctetsOut", "dataSegsIn", "dataSegsOut", "octetsRetrans", "rcvrLostEventCount", "rcvrOctetsOutoforder", "rttAverageMs", "rttCount", "rttMaxMs", "rttMinMs", "rttSampleMs", "rttSmoothedMs", "rttSum", "rttVar", "segsIn", "segsOut", "segsRetrans"})
    public static class TcpStatistics implements Serializable {
        private static final long serialVersionUID = 1L;

        @XmlElement(name = "data-octets-in")
        protected String dataOctetsIn;

        @XmlElement(name = "data-octets-out")
        protected String dataOctetsOut;

        @XmlElement(name = "data-segs-in")
        protected String dataSegsIn;

        @XmlElement(name = "data-segs-out")
        protected String dataSegsOut;

        @XmlElement(name = "octets-retrans")
        protected String octetsRetrans;

        @XmlElement(name = "rcvr-lost-event-count")
        protected String rcvrLostEventCount;

        @XmlElement(name = "rcvr-octets-outoforder")
        protected String rcvrOctetsOutoforder;

        @XmlElement(name = "rtt-average-ms")
        protected String rttAverageMs;

        @XmlElement(name = "rtt-count")
        protected String rttCount;

        @XmlElement(name = "rtt-max-ms")
        protected String rttMaxMs;

        @XmlElement(name = "rtt-min-ms")
        protected String rttMinMs;

        @XmlElement(name = "rtt-sample-ms")
        protected String rttSampleMs;

        @XmlElement(name = "rtt-smoothed-ms")
        protected String rttSmoothedMs;

        @XmlElement(name = "rtt-sum")
        protected String rttSum;

        @XmlElement(name = "rtt-var")
        protected String rttVar;

        @XmlElement(name = "segs-in")
        protected String segsIn;

        @XmlElement(name = "segs-out")
        protected String segsOut;

        @XmlElement(name = "segs-retrans")
        protected String segsRetrans;

        public String getDataOctetsIn() {
            return dataOctetsIn;
        }

        public String getDataOctetsOut() {
            return dataOctetsOut;
        }

        public String getDataSegsIn() {
            return dataSegsIn;
        }

        public String getDataSegsOut() {
            return dataSegsOut;
        }

        public String getOctetsRetrans() {
            return octetsRetrans;
        }

        public String getRcvrLostEventCount() {
            return rcvrLostEventCount;
        }

        public String getRcvrOctetsOutoforder() {
            return rcvrOctetsOutoforder;
        }

        public String getRttAverageMs() {
            return rttAverageMs;
        }

        public String getRttCount() {
            return rttCount;
        }

        public String getRttMaxMs() {
            return rttMaxMs;
        }

        public String getRttMinMs() {
            return rttMinMs;
        }

        public String getRttSampleMs() {
            return rttSampleMs;
        }

        public String getRttSmoothedMs() {
            return rttSmoothedMs;
        }

        public String getRttSum() {
            return rttSum;
        }

        public String getRttVar() {
            return rttVar;
        }

        public String getSegsIn() {
            return segsIn;
        }

        public String getSegsOut() {
            return segsOut;
        }

        public String getSegsRetrans() {
            return segsRetrans;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"ssrc", "rtpStatistics", "elementaryStreamStatistics"})
    public static class RtpStatElement implements Serializable {
        private static final long serialVersionUID = 1L;

        @XmlElement(name = "ssrc")
        protected long ssrc;

        @XmlElement(name = "rtp-statistics")
        protected RtpStatistics rtpStatistics;

        @XmlElement(name = "elementary-stream-statistics")
        protected ElementaryStreamStatistics elementaryStreamStatistics;

        public long getSsrc() {
            return ssrc;
        }

        public RtpStatistics getRtpStatistics() {
            return rtpStatistics;
        }

        public ElementaryStreamStatistics getElementaryStreamStatistics() {
            return elementaryStreamStatistics;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"bitRateKbps", "csrc", "csrcCount", "discardedPktCount", "discardedPktRate", "duplicatedPktCount", "fractionLost", "jitterContinuousUs", "jitterCount", "jitterMaxUs", "jitterMinUs", "jitterUs", "lostEventCount", "lostPktCount", "octetsCount", "outoforderPktCount", "owdAvgMs", "owdCount", "owdMaxMs", "owdMinMs", "payloadType", "pktCount", "pktExpectedCount", "pktRate", "postRepairPktLossCount", "rttAvgMs", "rttMaxMs", "rttMinMs"})
        public static class RtpStatistics implements Serializable {
            private static final long serialVersionUID = 1L;

            @XmlElement(name = "bit-rate-kbps")
            protected String bitRateKbps;

            @XmlElement(name = "csrc")
            protected String csrc;

            @XmlElement(name = "csrc-count")
            protected String csrcCount;

            @XmlElement(name = "discarded-pkt-count")
            protected String discardedPktCount;

            @XmlElement(name = "discarded-pkt-rate")
            protected String discardedPktRate;

            @XmlElement(name = "duplicated-pkt-count")
            protected String duplicatedPktCount;

            @XmlElement(name = "fraction-lost")
            protected String fractionLost;

            @XmlElement(name = "jitter-continuous-us")
            protected String jitterContinuousUs;

            @XmlElement(name = "jitter-count")
            protected String jitterCount;

            @XmlElement(name = "jitter-max-us")
            protected String jitterMaxUs;

            @XmlElement(name = "jitter-min-us")
            protected String jitterMinUs;

            @XmlElement(name = "jitter-us")
            protected String jitterUs;

            @XmlElement(name = "lost-event-count")
            protected String lostEventCount;

            @XmlElement(name = "lost-pkt-count")
            protected String lostPktCount;

            @XmlElement(name = "octets-count")
            protected String octetsCount;

            @XmlElement(name = "outoforder-pkt-count")
            protected String outoforderPktCount;

            @XmlElement(name = "owd-avg-ms")
            protected String owdAvgMs;

            @XmlElement(name = "owd-count")
            protected String owdCount;

            @XmlElement(name = "owd-max-ms")
            protected String owdMaxMs;

            @XmlElement(name = "owd-min-ms")
            protected String owdMinMs;

            @XmlElement(name = "payload-type")
            protected String payloadType;

            @XmlElement(name = "pkt-count")
            protected String pktCount;

            @XmlElement(name = "pkt-expected-count")
            protected String pktExpectedCount;

            @XmlElement(name = "pkt-rate")
            protected String pktRate;

            @XmlElement(name = "post-repair-pkt-loss-count")
            protected String postRepairPktLossCount;

            @XmlElement(name = "rtt-avg-ms")
            protected String rttAvgMs;

            @XmlElement(name = "rtt-max-ms")
            protected String rttMaxMs;

            @XmlElement(name = "rtt-min-ms")
            protected String rttMinMs;

            public String getBitRateKbps() {
                return bitRateKbps;
            }

            public String getCsrc() {
                return csrc;
            }

            public String getCsrcCount() {
                return csrcCount;
            }

            public String getDiscardedPktCount() {
                return discardedPktCount;
            }

            public String getDiscardedPktRate() {
                return discardedPktRate;
            }

            public String getDuplicatedPktCount() {
                return duplicatedPktCount;
            }

            public String getFractionLost() {
                return fractionLost;
            }

            public String getJitterContinuousUs() {
                return jitterContinuousUs;
            }

            public String getJitterCount() {
                return jitterCount;
            }

            public String getJitterMaxUs() {
                return jitterMaxUs;
            }

            public String getJitterMinUs() {
                return jitterMinUs;
            }

            public String getJitterUs() {
                return jitterUs;
            }

            public String getLostEventCount() {
                return lostEventCount;
            }

            public String getLostPktCount() {
                return lostPktCount;
            }

            public String getOctetsCount() {
                return octetsCount;
            }

            public String getOutoforderPktCount() {
                return outoforderPktCount;
            }

            public String getOwdAvgMs() {
                return owdAvgMs;
            }

            public String getOwdCount() {
                return owdCount;
            }

            public String getOwdMaxMs() {
                return owdMaxMs;
            }

            public String getOwdMinMs() {
                return owdMinMs;
            }

            public String getPayloadType() {
                return payloadType;
            }

            public String getPktCount() {
                return pktCount;
            }

            public String getPktExpectedCount() {
                return pktExpectedCount;
            }

            public String getPktRate() {
                return pktRate;
            }

            public String getPostRepairPktLossCount() {
                return postRepairPktLossCount;
            }

            public String getRttAvgMs() {
                return rttAvgMs;
            }

            public String getRttMaxMs() {
                return rttMaxMs;
            }

            public String getRttMinMs() {
                return rttMinMs;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"frameCount", "frameDiscardedCount", "frameGdrCount", "frameIdrCount", "frameLostCount", "frameMaxJitterMs", "frameRate", "frameRepairedCount", "intraRequest", "pictureLoss", "videoRefreshRequest"})
        public static class ElementaryStreamStatistics implements Serializable {
            private static final long serialVersionUID = 1L;

            @XmlElement(name = "frame-count")
            protected String frameCount;

            @XmlElement(name = "frame-discarded-count")
            protected String frameDiscardedCount;

            @XmlElement(name = "frame-gdr-count")
            protected String frameGdrCount;

            @XmlElement(name = "frame-idr-count")
            protected String frameIdrCount;

            @XmlElement(name = "frame-lost-count")
            protected String frameLostCount;

            @XmlElement(name = "frame-max-jitter-ms")
            protected String frameMaxJitterMs;

            @XmlElement(name = "frame-rate")
            protected String frameRate;

            @XmlElement(name = "frame-repaired-count")
            protected String frameRepairedCount;

            @XmlElement(name = "intra-request")
            protected String intraRequest;

            @XmlElement(name = "picture-loss")
            protected String pictureLoss;

            @XmlElement(name = "video-refresh-request")
            protected String videoRefreshRequest;

            public String getFrameCount() {
                return frameCount;
            }

            public String getFrameDiscardedCount() {
                return frameDiscardedCount;
            }

            public String getFrameGdrCount() {
                return frameGdrCount;
            }

            public String getFrameIdrCount() {
                return frameIdrCount;
            }

            public String getFrameLostCount() {
                return frameLostCount;
            }

            public String getFrameMaxJitterMs() {
                return frameMaxJitterMs;
            }

            public String getFrameRate() {
                return frameRate;
            }

            public String getFrameRepairedCount() {
                return frameRepairedCount;
            }

            public String getIntraRequest() {
                return intraRequest;
            }

            public String getPictureLoss() {
                return pictureLoss;
            }

            public String getVideoRefreshRequest() {
                return videoRefreshRequest;
            }
        }
    }
}
