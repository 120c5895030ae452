/*
 * Holds one report-element XML document as a JAXB-bound object tree, for reading it with an
 * unmarshaller or building it and writing it with a marshaller. The root carries a sequence
 * number, interval start and end times and a loss-of-confidence flag. It also has optional host,
 * ip and tcp statistics blocks and a repeatable list of rtp-stat-element entries; each entry pairs
 * an ssrc with optional rtp and elementary-stream statistics. JAXB fills and reads the fields
 * directly, while application code uses the getters, the setters and the live list from
 * getRtpStatElement. There is no logic beyond that list's lazy creation, and every statistic is
 * held as the raw text from the XML.
 */
package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the protected fields directly and never calls these
 * getters or setters, so logic added to a setter will not run during unmarshalling. The propOrder
 * fixes the order of child elements on output and must name every bound field; a new field missing
 * from it makes JAXB refuse to build the context. The empty type name makes the type anonymous,
 * and XmlRootElement is what lets this class be marshalled or unmarshalled as the top-level
 * report-element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "seqNumber",
        "intervalStartTime",
        "intervalEndTime",
        "lossOfConfidence",
        "hostStatistics",
        "ipStatistics",
        "tcpStatistics",
        "rtpStatElement"
})
@XmlRootElement(name = "report-element")
public class ReportElement implements Serializable {

    // The schema's unsignedInt is mapped to long because its top value, 4294967295, does not fit
    // in an int, whose maximum is 2147483647. As a primitive, the field reads 0 when the element
    // is absent, which cannot be told apart from an explicit 0, and it is always written on
    // output.
    @XmlElement(name = "seq-number")
    @XmlSchemaType(name = "unsignedInt")
    protected long seqNumber;

    // The interval times are stored as the literal text from the document. Nothing here parses
    // them or checks that the start comes before the end; required only marks the element as
    // mandatory for schema generation and validation.
    @XmlElement(name = "interval-start-time", required = true)
    protected String intervalStartTime;

    @XmlElement(name = "interval-end-time", required = true)
    protected String intervalEndTime;

    // As a primitive boolean, this flag reads false when the element is absent, and marshalling
    // always writes it, even when it was never set.
    @XmlElement(name = "loss-of-confidence")
    protected boolean lossOfConfidence;

    // The host, ip and tcp blocks are independent and optional: each stays null when its element
    // is missing from the input, and a null block is left out when marshalling.
    @XmlElement(name = "host-statistics")
    protected HostStatistics hostStatistics;

    @XmlElement(name = "ip-statistics")
    protected IpStatistics ipStatistics;

    @XmlElement(name = "tcp-statistics")
    protected TcpStatistics tcpStatistics;

    // Each repeated rtp-stat-element appears directly under the root with no wrapper element, and
    // each occurrence adds one entry here in document order. There is no setter; callers change
    // the contents through getRtpStatElement.
    @XmlElement(name = "rtp-stat-element")
    protected List<RtpStatElement> rtpStatElement;

    // Returns the primitive value, so an unset or absent sequence number comes back as 0 rather
    // than null.
    public long getSeqNumber() {
        return seqNumber;
    }

    public void setSeqNumber(long value) {
        this.seqNumber = value;
    }

    public String getIntervalStartTime() {
        return intervalStartTime;
    }

    public void setIntervalStartTime(String value) {
        this.intervalStartTime = value;
    }

    public String getIntervalEndTime() {
        return intervalEndTime;
    }

    public void setIntervalEndTime(String value) {
        this.intervalEndTime = value;
    }

    public boolean isLossOfConfidence() {
        return lossOfConfidence;
    }

    public void setLossOfConfidence(boolean value) {
        this.lossOfConfidence = value;
    }

    public HostStatistics getHostStatistics() {
        return hostStatistics;
    }

    public void setHostStatistics(HostStatistics value) {
        this.hostStatistics = value;
    }

    public IpStatistics getIpStatistics() {
        return ipStatistics;
    }

    public void setIpStatistics(IpStatistics value) {
        this.ipStatistics = value;
    }

    public TcpStatistics getTcpStatistics() {
        return tcpStatistics;
    }

    public void setTcpStatistics(TcpStatistics value) {
        this.tcpStatistics = value;
    }

    // The list is created on first access, so this getter never returns null, even after
    // unmarshalling a report with no rtp-stat-element children. It returns the live list rather
    // than a copy: adding to it before marshalling is the way to emit entries, and the order of
    // additions becomes the element order. An empty list writes nothing.
    public List<RtpStatElement> getRtpStatElement() {
        if (rtpStatElement == null) {
            rtpStatElement = new ArrayList<RtpStatElement>();
        }
        return this.rtpStatElement;
    }

    // Maps the content of host-statistics as an anonymous nested type. It is a static nested
    // class, so JAXB and callers can create it without an enclosing ReportElement instance. Its
    // values sit beside, and are separate from, the tcp-statistics block on the root.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "octetsIn",
            "octetsOut",
            "tcpCurrEstab",
            "tcpAttemptsFail",
            "tcpSegsIn",
            "tcpSegsOut",
            "tcpSegsRetransmitted"
    })
    public static class HostStatistics implements Serializable {

        // Every host counter is a String, so a value such as 0012 or a non-numeric token passes
        // through unchanged. A caller that needs numbers must parse them itself, and for example
        // Long.parseLong throws NumberFormatException on text it cannot read.
        @XmlElement(name = "octets-in", required = true)
        protected String octetsIn;

        @XmlElement(name = "octets-out", required = true)
        protected String octetsOut;

        @XmlElement(name = "tcp-curr-estab", required = true)
        protected String tcpCurrEstab;

        @XmlElement(name = "tcp-attempts-fail", required = true)
        protected String tcpAttemptsFail;

        @XmlElement(name = "tcp-segs-in", required = true)
        protected String tcpSegsIn;

        @XmlElement(name = "tcp-segs-out", required = true)
        protected String tcpSegsOut;

        @XmlElement(name = "tcp-segs-retransmitted", required = true)
        protected String tcpSegsRetransmitted;

        public String getOctetsIn() {
            return octetsIn;
        }

        // The setters perform no validation. Passing null clears the value, and a null element is
        // then omitted on output even though it is declared required.
        public void setOctetsIn(String value) {
            this.octetsIn = value;
        }

        public String getOctetsOut() {
            return octetsOut;
        }

        public void setOctetsOut(String value) {
            this.octetsOut = value;
        }

        public String getTcpCurrEstab() {
            return tcpCurrEstab;
        }

        public void setTcpCurrEstab(String value) {
            this.tcpCurrEstab = value;
        }

        public String getTcpAttemptsFail() {
            return tcpAttemptsFail;
        }

        public void setTcpAttemptsFail(String value) {
            this.tcpAttemptsFail = value;
        }

        public String getTcpSegsIn() {
            return tcpSegsIn;
        }

        public void setTcpSegsIn(String value) {
            this.tcpSegsIn = value;
        }

        public String getTcpSegsOut() {
            return tcpSegsOut;
        }

        public void setTcpSegsOut(String value) {
            this.tcpSegsOut = value;
        }

        public String getTcpSegsRetransmitted() {
            return tcpSegsRetransmitted;
        }

        public void setTcpSegsRetransmitted(String value) {
            this.tcpSegsRetransmitted = value;
        }

    }

    // Maps the content of ip-statistics, whose values are all kept as text in the order set by
    // propOrder. Nothing in this class computes a rate from the counts or checks one value against
    // another; each is stored exactly as received.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "dscp",
            "dscpNum",
            "dscpMask",
            "ttl",
            "ttlMin",
            "ttlMax",
            "octetsCount",
            "bitRateKbps",
            "pktCount",
            "pktRate"
    })
    public static class IpStatistics implements Serializable {

        // The dscp element carries no name, so JAXB uses the field name, dscp, as the element
        // name; the hyphenated names elsewhere need an explicit name because Java fields cannot
        // contain hyphens.
        @XmlElement(required = true)
        protected String dscp;

        @XmlElement(name = "dscp-num", required = true)
        protected String dscpNum;

        @XmlElement(name = "dscp-mask", required = true)
        protected String dscpMask;

        // As with dscp, the ttl element name defaults to the field name. ttl-min and ttl-max are
        // separate strings, and no ordering between the three values is enforced.
        @XmlElement(required = true)
        protected String ttl;

        @XmlElement(name = "ttl-min", required = true)
        protected String ttlMin;

        @XmlElement(name = "ttl-max", required = true)
        protected String ttlMax;

        @XmlElement(name = "octets-count", required = true)
        protected String octetsCount;

        // The bit rate is held as delivered and not derived from octets-count. For example,
        // octets-count 1000 with a bit rate of 8 stays exactly as given, and no interval length
        // from the root is used to compute anything.
        @XmlElement(name = "bit-rate-kbps", required = true)
        protected String bitRateKbps;

        @XmlElement(name = "pkt-count", required = true)
        protected String pktCount;

        @XmlElement(name = "pkt-rate", required = true)
        protected String pktRate;

        public String getDscp() {
            return dscp;
        }

        public void setDscp(String value) {
            this.dscp = value;
        }

        public String getDscpNum() {
            return dscpNum;
        }

        public void setDscpNum(String value) {
            this.dscpNum = value;
        }

        public String getDscpMask() {
            return dscpMask;
        }

        public void setDscpMask(String value) {
            this.dscpMask = value;
        }

        public String getTtl() {
            return ttl;
        }

        public void setTtl(String value) {
            this.ttl = value;
        }

        public String getTtlMin() {
            return ttlMin;
        }

        public void setTtlMin(String value) {
            this.ttlMin = value;
        }

        public String getTtlMax() {
            return ttlMax;
        }

        public void setTtlMax(String value) {
            this.ttlMax = value;
        }

        public String getOctetsCount() {
            return octetsCount;
        }

        public void setOctetsCount(String value) {
            this.octetsCount = value;
        }

        public String getBitRateKbps() {
            return bitRateKbps;
        }

        public void setBitRateKbps(String value) {
            this.bitRateKbps = value;
        }

        public String getPktCount() {
            return pktCount;
        }

        public void setPktCount(String value) {
            this.pktCount = value;
        }

        // Returns the stored text unchanged, or null when the element was missing from the input
        // or never set.
        public String getPktRate() {
            return pktRate;
        }

        public void setPktRate(String value) {
            this.pktRate = value;
        }

    }

    // One entry of the rtp-stat-element list. It holds an ssrc together with two optional
    // statistics blocks, each of which is null when its element is absent and omitted from output
    // when null.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "ssrc",
            "rtpStatistics",
            "elementaryStreamStatistics"
    })
    public static class RtpStatElement implements Serializable {

        // This field has no XmlElement annotation, but field access still binds it as an element,
        // and its name defaults to ssrc. The unsignedInt type is again widened to long, so values
        // up to 4294967295 are kept. Being primitive, the field reads 0 when absent and is always
        // written.
        @XmlSchemaType(name = "unsignedInt")
        protected long ssrc;

        // Either block may be present without the other. Callers must null-check both, because
        // unlike the root's list these getters do not create objects on demand.
        @XmlElement(name = "rtp-statistics")
        protected RtpStatistics rtpStatistics;

        @XmlElement(name = "elementary-stream-statistics")
        protected ElementaryStreamStatistics elementaryStreamStatistics;

        public long getSsrc() {
            return ssrc;
        }

        public void setSsrc(long value) {
            this.ssrc = value;
        }

        public RtpStatistics getRtpStatistics() {
            return rtpStatistics;
        }

        public void setRtpStatistics(RtpStatistics value) {
            this.rtpStatistics = value;
        }

        public ElementaryStreamStatistics getElementaryStreamStatistics() {
            return elementaryStreamStatistics;
        }

        public void setElementaryStreamStatistics(ElementaryStreamStatistics value) {
            this.elementaryStreamStatistics = value;
        }

        // Nested inside RtpStatElement, so its Java name is
        // ReportElement.RtpStatElement.ElementaryStreamStatistics. Being static, it can be built
        // on its own and attached with setElementaryStreamStatistics. Its values are emitted in
        // the propOrder sequence.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "frameCount",
                "frameRate",
                "frameIdrCount",
                "frameGdrCount",
                "frameLostCount",
                "frameDiscardedCount",
                "frameRepairedCount",
                "frameMaxJitterMs",
                "intraRequest",
                "pictureLoss",
                "videoRefreshRequest"
        })
        public static class ElementaryStreamStatistics implements Serializable {

            // Frame counters and rates are plain strings, and no relationship between them is
            // enforced. For instance, frame-lost-count may exceed frame-count without any error
            // here, and a consumer must parse and validate them itself.
            @XmlElement(name = "frame-count", required = true)
            protected String frameCount;

            @XmlElement(name = "frame-rate", required = true)
            protected String frameRate;

            @XmlElement(name = "frame-idr-count", required = true)
            protected String frameIdrCount;

            @XmlElement(name = "frame-gdr-count", required = true)
            protected String frameGdrCount;

            @XmlElement(name = "frame-lost-count", required = true)
            protected String frameLostCount;

            @XmlElement(name = "frame-discarded-count", required = true)
            protected String frameDiscardedCount;

            @XmlElement(name = "frame-repaired-count", required = true)
            protected String frameRepairedCount;

            // The millisecond unit exists only in the element name; the stored value is the
            // unparsed text and is never converted.
            @XmlElement(name = "frame-max-jitter-ms", required = true)
            protected String frameMaxJitterMs;

            @XmlElement(name = "intra-request", required = true)
            protected String intraRequest;

            @XmlElement(name = "picture-loss", required = true)
            protected String pictureLoss;

            @XmlElement(name = "video-refresh-request", required = true)
            protected String videoRefreshRequest;

            public String getFrameCount() {
                return frameCount;
            }

            public void setFrameCount(String value) {
                this.frameCount = value;
            }

            public String getFrameRate() {
                return frameRate;
            }

            public void setFrameRate(String value) {
                this.frameRate = value;
            }

            public String getFrameIdrCount() {
                return frameIdrCount;
            }

            public void setFrameIdrCount(String value) {
                this.frameIdrCount = value;
            }

            public String getFrameGdrCount() {
                return frameGdrCount;
            }

            public void setFrameGdrCount(String value) {
                this.frameGdrCount = value;
            }

            public String getFrameLostCount() {
                return frameLostCount;
            }

            public void setFrameLostCount(String value) {
                this.frameLostCount = value;
            }

            public String getFrameDiscardedCount() {
                return frameDiscardedCount;
            }

            public void setFrameDiscardedCount(String value) {
                this.frameDiscardedCount = value;
            }

            public String getFrameRepairedCount() {
                return frameRepairedCount;
            }

            public void setFrameRepairedCount(String value) {
                this.frameRepairedCount = value;
            }

            public String getFrameMaxJitterMs() {
                return frameMaxJitterMs;
            }

            public void setFrameMaxJitterMs(String value) {
                this.frameMaxJitterMs = value;
            }

            public String getIntraRequest() {
                return intraRequest;
            }

            public void setIntraRequest(String value) {
                this.intraRequest = value;
            }

            public String getPictureLoss() {
                return pictureLoss;
            }

            public void setPictureLoss(String value) {
                this.pictureLoss = value;
            }

            // This last getter returns the stored text unchanged, or null when the element was
            // missing or never set.
            public String getVideoRefreshRequest() {
                return videoRefreshRequest;
            }

            public void setVideoRefreshRequest(String value) {
                this.videoRefreshRequest = value;
            }

        }

        // Maps rtp-statistics. Its propOrder must list every field in the order they appear in the
        // XML, so a renamed or added field must also change here. All values are strings with no
        // conversion or cross-checks.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "csrcCount",
                "csrc",
                "payloadType",
                "pktCount",
                "pktExpectedCount",
                "octetsCount",
                "bitRateKbps",
                "pktRate",
                "lostPktCount",
                "fractionLost",
                "outoforderPktCount",
                "lostEventCount",
                "jitterContinuousUs",
                "jitterUs",
                "jitterCount",
                "jitterMinUs",
                "jitterMaxUs",
                "rttAvgMs",
                "rttCount",
                "rttMinMs",
                "rttMaxMs",
                "owdAvgMs",
                "owdCount",
                "owdMinMs",
                "owdMaxMs",
                "discardedPktCount",
                "discardedPktRate",
                "duplicatedPktCount",
                "postRepairPktLossCount"
        })
        public static class RtpStatistics implements Serializable {

            // csrc-count and csrc are independent strings: csrc is one element holding one text
            // value, not a list, and the count beside it is not compared with it.
            @XmlElement(name = "csrc-count", required = true)
            protected String csrcCount;

            @XmlElement(required = true)
            protected String csrc;

            @XmlElement(name = "payload-type", required = true)
            protected String payloadType;

            @XmlElement(name = "pkt-count", required = true)
            protected String pktCount;

            @XmlElement(name = "pkt-expected-count", required = true)
            protected String pktExpectedCount;

            @XmlElement(name = "octets-count", required = true)
            protected String octetsCount;

            @XmlElement(name = "bit-rate-kbps", required = true)
            protected String bitRateKbps;

            @XmlElement(name = "pkt-rate", required = true)
            protected String pktRate;

            @XmlElement(name = "lost-pkt-count", required = true)
            protected String lostPktCount;

            // The fraction lost keeps whatever textual format the document used, whether integer
            // or decimal, because no parsing happens in this class.
            @XmlElement(name = "fraction-lost", required = true)
            protected String fractionLost;

            @XmlElement(name = "outoforder-pkt-count", required = true)
            protected String outoforderPktCount;

            @XmlElement(name = "lost-event-count", required = true)
            protected String lostEventCount;

            // The four jitter-related values and the continuous jitter value are stored separately
            // with microsecond names. Nothing here recomputes min, max or count from one another.
            @XmlElement(name = "jitter-continuous-us", required = true)
            protected String jitterContinuousUs;

            @XmlElement(name = "jitter-us", required = true)
            protected String jitterUs;

            @XmlElement(name = "jitter-count", required = true)
            protected String jitterCount;

            @XmlElement(name = "jitter-min-us", required = true)
            protected String jitterMinUs;

            @XmlElement(name = "jitter-max-us", required = true)
            protected String jitterMaxUs;

            // The rtt and owd groups each store an average, a count, a minimum and a maximum as
            // received, and none is derived from the others. Merging two reports therefore needs
            // the caller to parse and combine the counts itself.
            @XmlElement(name = "rtt-avg-ms", required = true)
            protected String rttAvgMs;

            @XmlElement(name = "rtt-count", required = true)
            protected String rttCount;

            @XmlElement(name = "rtt-min-ms", required = true)
            protected String rttMinMs;

            @XmlElement(name = "rtt-max-ms", required = true)
            protected String rttMaxMs;

            @XmlElement(name = "owd-avg-ms", required = true)
            protected String owdAvgMs;

            @XmlElement(name = "owd-count", required = true)
            protected String owdCount;

            @XmlElement(name = "owd-min-ms", required = true)
            protected String owdMinMs;

            @XmlElement(name = "owd-max-ms", required = true)
            protected String owdMaxMs;

            // The discarded, duplicated and post-repair loss values are kept as raw text alongside
            // the loss counters above, with no totals computed from them.
            @XmlElement(name = "discarded-pkt-count", required = true)
            protected String discardedPktCount;

            @XmlElement(name = "discarded-pkt-rate", required = true)
            protected String discardedPktRate;

            @XmlElement(name = "duplicated-pkt-count", required = true)
            protected String duplicatedPktCount;

            @XmlElement(name = "post-repair-pkt-loss-count", required = true)
            protected String postRepairPktLossCount;

            public String getCsrcCount() {
                return csrcCount;
            }

            public void setCsrcCount(String value) {
                this.csrcCount = value;
            }

            public String getCsrc() {
                return csrc;
            }

            public void setCsrc(String value) {
                this.csrc = value;
            }

            public String getPayloadType() {
                return payloadType;
            }

            public void setPayloadType(String value) {
                this.payloadType = value;
            }

            public String getPktCount() {
                return pktCount;
            }

            public void setPktCount(String value) {
                this.pktCount = value;
            }

            public String getPktExpectedCount() {
                return pktExpectedCount;
            }

            public void setPktExpectedCount(String value) {
                this.pktExpectedCount = value;
            }

            public String getOctetsCount() {
                return octetsCount;
            }

            public void setOctetsCount(String value) {
                this.octetsCount = value;
            }

            public String getBitRateKbps() {
                return bitRateKbps;
            }

            public void setBitRateKbps(String value) {
                this.bitRateKbps = value;
            }

            public String getPktRate() {
                return pktRate;
            }

            public void setPktRate(String value) {
                this.pktRate = value;
            }

            public String getLostPktCount() {
                return lostPktCount;
            }

            public void setLostPktCount(String value) {
                this.lostPktCount = value;
            }

            public String getFractionLost() {
                return fractionLost;
            }

            public void setFractionLost(String value) {
                this.fractionLost = value;
            }

            public String getOutoforderPktCount() {
                return outoforderPktCount;
            }

            public void setOutoforderPktCount(String value) {
                this.outoforderPktCount = value;
            }

            public String getLostEventCount() {
                return lostEventCount;
            }

            public void setLostEventCount(String value) {
                this.lostEventCount = value;
            }

            public String getJitterContinuousUs() {
                return jitterContinuousUs;
            }

            public void setJitterContinuousUs(String value) {
                this.jitterContinuousUs = value;
            }

            public String getJitterUs() {
                return jitterUs;
            }

            public void setJitterUs(String value) {
                this.jitterUs = value;
            }

            public String getJitterCount() {
                return jitterCount;
            }

            public void setJitterCount(String value) {
                this.jitterCount = value;
            }

            public String getJitterMinUs() {
                return jitterMinUs;
            }

            public void setJitterMinUs(String value) {
                this.jitterMinUs = value;
            }

            public String getJitterMaxUs() {
                return jitterMaxUs;
            }

            public void setJitterMaxUs(String value) {
                this.jitterMaxUs = value;
            }

            public String getRttAvgMs() {
                return rttAvgMs;
            }

            public void setRttAvgMs(String value) {
                this.rttAvgMs = value;
            }

            public String getRttCount() {
                return rttCount;
            }

            public void setRttCount(String value) {
                this.rttCount = value;
            }

            public String getRttMinMs() {
                return rttMinMs;
            }

            public void setRttMinMs(String value) {
                this.rttMinMs = value;
            }

            public String getRttMaxMs() {
                return rttMaxMs;
            }

            public void setRttMaxMs(String value) {
                this.rttMaxMs = value;
            }

            public String getOwdAvgMs() {
                return owdAvgMs;
            }

            public void setOwdAvgMs(String value) {
                this.owdAvgMs = value;
            }

            public String getOwdCount() {
                return owdCount;
            }

            public void setOwdCount(String value) {
                this.owdCount = value;
            }

            public String getOwdMinMs() {
                return owdMinMs;
            }

            public void setOwdMinMs(String value) {
                this.owdMinMs = value;
            }

            public String getOwdMaxMs() {
                return owdMaxMs;
            }

            public void setOwdMaxMs(String value) {
                this.owdMaxMs = value;
            }

            public String getDiscardedPktCount() {
                return discardedPktCount;
            }

            public void setDiscardedPktCount(String value) {
                this.discardedPktCount = value;
            }

            public String getDiscardedPktRate() {
                return discardedPktRate;
            }

            public void setDiscardedPktRate(String value) {
                this.discardedPktRate = value;
            }

            public String getDuplicatedPktCount() {
                return duplicatedPktCount;
            }

            public void setDuplicatedPktCount(String value) {
                this.duplicatedPktCount = value;
            }

            public String getPostRepairPktLossCount() {
                return postRepairPktLossCount;
            }

            // Like every other setter here, this one stores the text as given; a null value makes
            // the element disappear on marshalling.
            public void setPostRepairPktLossCount(String value) {
                this.postRepairPktLossCount = value;
            }

        }

    }

    // Maps tcp-statistics on the root, separate from the tcp counters in host-statistics; the two
    // blocks share no object and can disagree. All values are strings, emitted in the propOrder
    // sequence.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "dataOctetsCount",
            "dataPktCount",
            "pktCount",
            "octetsRetrans",
            "pktRetrans",
            "rttSmoothedMs",
            "rttSampleMs",
            "rttSumMs",
            "rttCount",
            "rttAverageMs",
            "rttMinMs",
            "rttMaxMs",
            "rttVarMs",
            "pktReordered",
            "octetsReordered",
            "pktLost",
            "octetsLost",
            "octetsOutoforder",
            "lostEventCount"
    })
    public static class TcpStatistics implements Serializable {

        // Data counts and total packet counts are separate strings, and nothing here checks that
        // data-pkt-count stays within pkt-count.
        @XmlElement(name = "data-octets-count", required = true)
        protected String dataOctetsCount;

        @XmlElement(name = "data-pkt-count", required = true)
        protected String dataPktCount;

        @XmlElement(name = "pkt-count", required = true)
        protected String pktCount;

        @XmlElement(name = "octets-retrans", required = true)
        protected String octetsRetrans;

        @XmlElement(name = "pkt-retrans", required = true)
        protected String pktRetrans;

        // The smoothed rtt, a single sample and the aggregate values are all stored independently
        // as text with millisecond names.
        @XmlElement(name = "rtt-smoothed-ms", required = true)
        protected String rttSmoothedMs;

        @XmlElement(name = "rtt-sample-ms", required = true)
        protected String rttSampleMs;

        // The sum, the count and the average are all stored as given. A sum of 300 with a count of
        // 3 does not cause 100 to be written into rtt-average-ms; the document must supply that
        // value itself.
        @XmlElement(name = "rtt-sum-ms", required = true)
        protected String rttSumMs;

        @XmlElement(name = "rtt-count", required = true)
        protected String rttCount;

        @XmlElement(name = "rtt-average-ms", required = true)
        protected String rttAverageMs;

        @XmlElement(name = "rtt-min-ms", required = true)
        protected String rttMinMs;

        @XmlElement(name = "rtt-max-ms", required = true)
        protected String rttMaxMs;

        // The variance is held as text like the other rtt values and is not recomputed from the
        // min and max.
        @XmlElement(name = "rtt-var-ms", required = true)
        protected String rttVarMs;

        // The reordered, lost and out-of-order values exist for both packets and octets, and each
        // is a separate string that is never checked against its counterpart.
        @XmlElement(name = "pkt-reordered", required = true)
        protected String pktReordered;

        @XmlElement(name = "octets-reordered", required = true)
        protected String octetsReordered;

        @XmlElement(name = "pkt-lost", required = true)
        protected String pktLost;

        @XmlElement(name = "octets-lost", required = true)
        protected String octetsLost;

        @XmlElement(name = "octets-outoforder", required = true)
        protected String octetsOutoforder;

        @XmlElement(name = "lost-event-count", required = true)
        protected String lostEventCount;

        public String getDataOctetsCount() {
            return dataOctetsCount;
        }

        public void setDataOctetsCount(String value) {
            this.dataOctetsCount = value;
        }

        public String getDataPktCount() {
            return dataPktCount;
        }

        public void setDataPktCount(String value) {
            this.dataPktCount = value;
        }

        public String getPktCount() {
            return pktCount;
        }

        public void setPktCount(String value) {
            this.pktCount = value;
        }

        public String getOctetsRetrans() {
            return octetsRetrans;
        }

        public void setOctetsRetrans(String value) {
            this.octetsRetrans = value;
        }

        public String getPktRetrans() {
            return pktRetrans;
        }

        public void setPktRetrans(String value) {
            this.pktRetrans = value;
        }

        public String getRttSmoothedMs() {
            return rttSmoothedMs;
        }

        public void setRttSmoothedMs(String value) {
            this.rttSmoothedMs = value;
        }

        public String getRttSampleMs() {
            return rttSampleMs;
        }

        public void setRttSampleMs(String value) {
            this.rttSampleMs = value;
        }

        public String getRttSumMs() {
            return rttSumMs;
        }

        public void setRttSumMs(String value) {
            this.rttSumMs = value;
        }

        public String getRttCount() {
            return rttCount;
        }

        public void setRttCount(String value) {
            this.rttCount = value;
        }

        public String getRttAverageMs() {
            return rttAverageMs;
        }

        public void setRttAverageMs(String value) {
            this.rttAverageMs = value;
        }

        public String getRttMinMs() {
            return rttMinMs;
        }

        public void setRttMinMs(String value) {
            this.rttMinMs = value;
        }

        public String getRttMaxMs() {
            return rttMaxMs;
        }

        public void setRttMaxMs(String value) {
            this.rttMaxMs = value;
        }

        public String getRttVarMs() {
            return rttVarMs;
        }

        public void setRttVarMs(String value) {
            this.rttVarMs = value;
        }

        public String getPktReordered() {
            return pktReordered;
        }

        public void setPktReordered(String value) {
            this.pktReordered = value;
        }

        public String getOctetsReordered() {
            return octetsReordered;
        }

        public void setOctetsReordered(String value) {
            this.octetsReordered = value;
        }

        public String getPktLost() {
            return pktLost;
        }

        public void setPktLost(String value) {
            this.pktLost = value;
        }

        public String getOctetsLost() {
            return octetsLost;
        }

        public void setOctetsLost(String value) {
            this.octetsLost = value;
        }

        public String getOctetsOutoforder() {
            return octetsOutoforder;
        }

        public void setOctetsOutoforder(String value) {
            this.octetsOutoforder = value;
        }

        // This last getter returns the stored text, or null when the element was absent.
        public String getLostEventCount() {
            return lostEventCount;
        }

        public void setLostEventCount(String value) {
            this.lostEventCount = value;
        }

    }

}
