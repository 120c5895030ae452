/*
 * Maps an mt-report XML document onto a tree of Java objects for JAXB binding, and back again. The
 * root MtReport holds a report index and one MTReportPerRequest block. That block holds
 * request-level status, hop counters and a list of MediatraceHop entries. Each hop carries
 * identity fields plus up to six optional metric blocks, each mapped to its own nested class. JAXB
 * reads and writes the fields directly, so the getters and setters serve application code only.
 * Apart from the lazily created hop list, no method computes, validates or converts anything.
 */
package com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the protected fields directly by reflection, so the
 * getters and setters never take part in marshalling. Renaming a getter leaves the XML unchanged.
 * Renaming a field means updating propOrder too, because propOrder lists Java field names rather
 * than element names. The empty type name makes the type anonymous, and XmlRootElement makes
 * mt-report the only top-level element that JAXB can bind to a class in this file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "reportIndex",
    "mtReportPerRequest"
})
@XmlRootElement(name = "mt-report")
public class MtReport {

    // The schema type unsignedInt spans 0 to 4294967295, which overflows a Java int, hence long.
    // Because the field is primitive, it reads 0 both when the element carries 0 and when the
    // element is absent from the input, and it is always present on output.
    @XmlElement(name = "report-index")
    @XmlSchemaType(name = "unsignedInt")
    protected long reportIndex;
    // The element name differs in case from the field name, and only the annotation decides what
    // is matched in XML. An element spelled MtReportPerRequest would not bind here, leaving this
    // field null.
    @XmlElement(name = "MTReportPerRequest")
    protected MTReportPerRequest mtReportPerRequest;

    public long getReportIndex() {
        return reportIndex;
    }

    // Stores the value as given; the setter does not check it against the 0 to 4294967295 range of
    // the schema type.
    public void setReportIndex(long value) {
        this.reportIndex = value;
    }

    // The getter's capitalisation does not follow the field name. Under field access this pairing
    // matters only to callers. It returns null when no request block was unmarshalled or set.
    public MTReportPerRequest getMTReportPerRequest() {
        return mtReportPerRequest;
    }

    // Replaces the whole per-request block, including its hop list, in one assignment.
    public void setMTReportPerRequest(MTReportPerRequest value) {
        this.mtReportPerRequest = value;
    }

    // Declared as a static nested class, so an instance can be built without an enclosing
    // MtReport. Being anonymous, it is mapped only as the MTReportPerRequest child of mt-report.
    // propOrder fixes the sequence of its ten child elements on output.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "requestTimestamp",
        "requestStatus",
        "totalHopResponded",
        "hopsWithValidReport",
        "hopsWithErrorReport",
        "hopsWithNoDataRecord",
        "totalMediatraceHops",
        "lastRouteChangeTimestamp",
        "routeIndex",
        "mediatraceHop"
    })
    public static class MTReportPerRequest {

        // required=true marks the element as mandatory in a generated schema. The field is still
        // an ordinary String, which is null if the element is missing, and nothing in this class
        // enforces its presence. Timestamps stay as raw text, so any date parsing or comparison is
        // left to callers.
        @XmlElement(name = "RequestTimestamp", required = true)
        protected String requestTimestamp;
        // Kept as free text; this class defines no fixed set of status values and does not check
        // the value.
        @XmlElement(name = "RequestStatus", required = true)
        protected String requestStatus;
        // These counters are unsignedInt values held in primitive longs. A missing element and a
        // reported zero both read as 0, so code reading these fields cannot tell the two cases
        // apart.
        @XmlElement(name = "TotalHopResponded")
        @XmlSchemaType(name = "unsignedInt")
        protected long totalHopResponded;
        // Like the other counters, it stores whatever the input carries without comparison to any
        // other field.
        @XmlElement(name = "HopsWithValidReport")
        @XmlSchemaType(name = "unsignedInt")
        protected long hopsWithValidReport;
        @XmlElement(name = "HopsWithErrorReport")
        @XmlSchemaType(name = "unsignedInt")
        protected long hopsWithErrorReport;
        @XmlElement(name = "HopsWithNoDataRecord")
        @XmlSchemaType(name = "unsignedInt")
        protected long hopsWithNoDataRecord;
        // This class keeps no relation between this total, the per-category counts above and the
        // size of the hop list. Each value is filled independently from its own element.
        @XmlElement(name = "TotalMediatraceHops")
        @XmlSchemaType(name = "unsignedInt")
        protected long totalMediatraceHops;
        // Not required, so a report without this element leaves it null. Callers must check for
        // null before parsing the text.
        @XmlElement(name = "LastRouteChangeTimestamp")
        protected String lastRouteChangeTimestamp;
        // Unlike the other counters this is a boxed Long, so an absent RouteIndex reads as null
        // rather than 0. A caller unboxing it into a long without a null check gets a
        // NullPointerException.
        @XmlElement(name = "RouteIndex")
        @XmlSchemaType(name = "unsignedInt")
        protected Long routeIndex;
        // A repeated element: each MediatraceHop in the input becomes one list entry, in document
        // order. JAXB fills this field itself under field access, and the getter below handles the
        // case where it is still null.
        @XmlElement(name = "MediatraceHop")
        protected List<MediatraceHop> mediatraceHop;

        public String getRequestTimestamp() {
            return requestTimestamp;
        }

        public void setRequestTimestamp(String value) {
            this.requestTimestamp = value;
        }

        public String getRequestStatus() {
            return requestStatus;
        }

        public void setRequestStatus(String value) {
            this.requestStatus = value;
        }

        public long getTotalHopResponded() {
            return totalHopResponded;
        }

        public void setTotalHopResponded(long value) {
            this.totalHopResponded = value;
        }

        public long getHopsWithValidReport() {
            return hopsWithValidReport;
        }

        public void setHopsWithValidReport(long value) {
            this.hopsWithValidReport = value;
        }

        public long getHopsWithErrorReport() {
            return hopsWithErrorReport;
        }

        public void setHopsWithErrorReport(long value) {
            this.hopsWithErrorReport = value;
        }

        public long getHopsWithNoDataRecord() {
            return hopsWithNoDataRecord;
        }

        public void setHopsWithNoDataRecord(long value) {
            this.hopsWithNoDataRecord = value;
        }

        public long getTotalMediatraceHops() {
            return totalMediatraceHops;
        }

        public void setTotalMediatraceHops(long value) {
            this.totalMediatraceHops = value;
        }

        public String getLastRouteChangeTimestamp() {
            return lastRouteChangeTimestamp;
        }

        public void setLastRouteChangeTimestamp(String value) {
            this.lastRouteChangeTimestamp = value;
        }

        public Long getRouteIndex() {
            return routeIndex;
        }

        public void setRouteIndex(Long value) {
            this.routeIndex = value;
        }

        // Creates an empty ArrayList on first call, so callers never receive null, then returns
        // the live list. With no setter, adding to this list is the only way to give a report its
        // hops from code. Example: on a fresh instance, calling getMediatraceHop().add(a) and then
        // add(b) produces two MediatraceHop elements on output, a before b.
        public List<MediatraceHop> getMediatraceHop() {
            if (mediatraceHop == null) {
                mediatraceHop = new ArrayList<MediatraceHop>();
            }
            // Returns the field itself rather than a copy, so this object and every caller share
            // the one list instance. Removing an entry through any reference drops that hop from
            // later output.
            return this.mediatraceHop;
        }

        // Each hop holds identity fields followed by six optional metric blocks. A block element
        // absent from the input leaves its field null, so any subset of blocks may be present and
        // each must be checked before use.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "hopNum",
            "hopName",
            "ttl",
            "metricsCollectionStatus",
            "reachabilityAddress",
            "ingressInterface",
            "egressInterface",
            "vmtcpMetrics",
            "vmrtpMetrics",
            "sysintfMetrics",
            "syscpuMetrics",
            "sysmemMetrics",
            "appHealthMetrics"
        })
        public static class MediatraceHop {

            // The hop number is another unsignedInt in a primitive long. It reads 0 when the
            // element is absent, which cannot be told apart from a hop numbered 0.
            @XmlElement(name = "HopNum")
            @XmlSchemaType(name = "unsignedInt")
            protected long hopNum;
            // A required element kept as plain text; the value is not checked against any format.
            @XmlElement(name = "HopName", required = true)
            protected String hopName;
            // unsignedByte spans 0 to 255, which overflows Java's signed byte (maximum 127), so
            // short is used. For example, a TTL of 200 is stored as 200, where a byte would wrap
            // to -56.
            @XmlElement(name = "TTL")
            @XmlSchemaType(name = "unsignedByte")
            protected short ttl;
            // Collection status stays as text; this class does not tie it to which metric blocks
            // are present.
            @XmlElement(name = "MetricsCollectionStatus", required = true)
            protected String metricsCollectionStatus;
            // Kept as text; no parsing into an address type and no format check happen in this
            // class.
            @XmlElement(name = "ReachabilityAddress", required = true)
            protected String reachabilityAddress;
            // The ingress and egress interfaces are both required elements stored as text.
            @XmlElement(name = "IngressInterface", required = true)
            protected String ingressInterface;
            @XmlElement(name = "EgressInterface", required = true)
            protected String egressInterface;
            // This and the five fields after it map single optional elements to nested classes.
            // Their declared order here matches propOrder, which fixes their output order after
            // EgressInterface.
            @XmlElement(name = "VMTCPMetrics")
            protected VMTCPMetrics vmtcpMetrics;
            @XmlElement(name = "VMRTPMetrics")
            protected VMRTPMetrics vmrtpMetrics;
            @XmlElement(name = "SYSINTFMetrics")
            protected SYSINTFMetrics sysintfMetrics;
            @XmlElement(name = "SYSCPUMetrics")
            protected SYSCPUMetrics syscpuMetrics;
            @XmlElement(name = "SYSMEMMetrics")
            protected SYSMEMMetrics sysmemMetrics;
            @XmlElement(name = "AppHealthMetrics")
            protected AppHealthMetrics appHealthMetrics;

            public long getHopNum() {
                return hopNum;
            }

            public void setHopNum(long value) {
                this.hopNum = value;
            }

            public String getHopName() {
                return hopName;
            }

            public void setHopName(String value) {
                this.hopName = value;
            }

            // The getter keeps the short type, so an int result widens automatically when a caller
            // reads it. Passing an int expression to setTTL needs an explicit cast.
            public short getTTL() {
                return ttl;
            }

            // Stores the value as given; negatives or values above 255 are not rejected here.
            public void setTTL(short value) {
                this.ttl = value;
            }

            public String getMetricsCollectionStatus() {
                return metricsCollectionStatus;
            }

            public void setMetricsCollectionStatus(String value) {
                this.metricsCollectionStatus = value;
            }

            public String getReachabilityAddress() {
                return reachabilityAddress;
            }

            public void setReachabilityAddress(String value) {
                this.reachabilityAddress = value;
            }

            public String getIngressInterface() {
                return ingressInterface;
            }

            public void setIngressInterface(String value) {
                this.ingressInterface = value;
            }

            public String getEgressInterface() {
                return egressInterface;
            }

            public void setEgressInterface(String value) {
                this.egressInterface = value;
            }

            // Returns null when the hop had no VMTCPMetrics element. Each metrics getter below
            // follows the same rule for its own block.
            public VMTCPMetrics getVMTCPMetrics() {
                return vmtcpMetrics;
            }

            public void setVMTCPMetrics(VMTCPMetrics value) {
                this.vmtcpMetrics = value;
            }

            public VMRTPMetrics getVMRTPMetrics() {
                return vmrtpMetrics;
            }

            public void setVMRTPMetrics(VMRTPMetrics value) {
                this.vmrtpMetrics = value;
            }

            public SYSINTFMetrics getSYSINTFMetrics() {
                return sysintfMetrics;
            }

            public void setSYSINTFMetrics(SYSINTFMetrics value) {
                this.sysintfMetrics = value;
            }

            public SYSCPUMetrics getSYSCPUMetrics() {
                return syscpuMetrics;
            }

            public void setSYSCPUMetrics(SYSCPUMetrics value) {
                this.syscpuMetrics = value;
            }

            public SYSMEMMetrics getSYSMEMMetrics() {
                return sysmemMetrics;
            }

            public void setSYSMEMMetrics(SYSMEMMetrics value) {
                this.sysmemMetrics = value;
            }

            // Null unless an AppHealthMetrics element was present or the setter was called.
            public AppHealthMetrics getAppHealthMetrics() {
                return appHealthMetrics;
            }

            public void setAppHealthMetrics(AppHealthMetrics value) {
                this.appHealthMetrics = value;
            }

            // All nineteen elements are required and kept as Strings, counters and timestamps
            // alike. The class does no conversion, so numeric use means parsing each value. For
            // example, Long.parseLong throws NumberFormatException on null or non-numeric text.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "requestsReceived",
                "timeLastRequestReceived",
                "initiatorofLastRequest",
                "requestsDropped",
                "maxConcurrentSessionsSupported",
                "sessionsCurrentlyActive",
                "sessionsTornDown",
                "sessionsTimedout",
                "hopInfoRequestsReceived",
                "vmRequestsReceived",
                "vmRequestsFailed",
                "staticPolicyRequestsReceived",
                "staticPolicyRequestsFailed",
                "systemDataRequestsReceived",
                "systemDataRequestsFailed",
                "applicationHealthRequestsReceived",
                "localRouteChangeEvents",
                "timeOfLastRouteChangeEvent",
                "numberOfUnknownRequestsReceived"
            })
            public static class AppHealthMetrics {

                // Holds the counter text exactly as received. A value of "42" stays the string
                // "42" until a caller parses it.
                @XmlElement(name = "RequestsReceived", required = true)
                protected String requestsReceived;
                @XmlElement(name = "TimeLastRequestReceived", required = true)
                protected String timeLastRequestReceived;
                // The lowercase "of" is part of the element name. XML names are case-sensitive, so
                // InitiatorOfLastRequest would not bind here.
                @XmlElement(name = "InitiatorofLastRequest", required = true)
                protected String initiatorofLastRequest;
                @XmlElement(name = "RequestsDropped", required = true)
                protected String requestsDropped;
                // A maximum that this class never compares with SessionsCurrentlyActive; both are
                // just text.
                @XmlElement(name = "MaxConcurrentSessionsSupported", required = true)
                protected String maxConcurrentSessionsSupported;
                @XmlElement(name = "SessionsCurrentlyActive", required = true)
                protected String sessionsCurrentlyActive;
                @XmlElement(name = "SessionsTornDown", required = true)
                protected String sessionsTornDown;
                // The element name ends in "Timedout" with a lowercase "o"; a spelling with
                // "TimedOut" would not bind to this field.
                @XmlElement(name = "SessionsTimedout", required = true)
                protected String sessionsTimedout;
                // Each request kind below has its own received counter, and some also have a
                // failed counter. Each field is filled independently.
                @XmlElement(name = "HopInfoRequestsReceived", required = true)
                protected String hopInfoRequestsReceived;
                @XmlElement(name = "VMRequestsReceived", required = true)
                protected String vmRequestsReceived;
                @XmlElement(name = "VMRequestsFailed", required = true)
                protected String vmRequestsFailed;
                @XmlElement(name = "StaticPolicyRequestsReceived", required = true)
                protected String staticPolicyRequestsReceived;
                @XmlElement(name = "StaticPolicyRequestsFailed", required = true)
                protected String staticPolicyRequestsFailed;
                @XmlElement(name = "SystemDataRequestsReceived", required = true)
                protected String systemDataRequestsReceived;
                @XmlElement(name = "SystemDataRequestsFailed", required = true)
                protected String systemDataRequestsFailed;
                @XmlElement(name = "ApplicationHealthRequestsReceived", required = true)
                protected String applicationHealthRequestsReceived;
                @XmlElement(name = "LocalRouteChangeEvents", required = true)
                protected String localRouteChangeEvents;
                // This route-change time belongs to the hop and is separate from
                // LastRouteChangeTimestamp in the per-request block. No code here links the two
                // values.
                @XmlElement(name = "TimeOfLastRouteChangeEvent", required = true)
                protected String timeOfLastRouteChangeEvent;
                // The last element in propOrder, so it is written after every other
                // AppHealthMetrics child on output.
                @XmlElement(name = "NumberOfUnknownRequestsReceived", required = true)
                protected String numberOfUnknownRequestsReceived;

                // Returns the raw text, or null if the element was missing and nothing set it.
                public String getRequestsReceived() {
                    return requestsReceived;
                }

                public void setRequestsReceived(String value) {
                    this.requestsReceived = value;
                }

                public String getTimeLastRequestReceived() {
                    return timeLastRequestReceived;
                }

                public void setTimeLastRequestReceived(String value) {
                    this.timeLastRequestReceived = value;
                }

                public String getInitiatorofLastRequest() {
                    return initiatorofLastRequest;
                }

                public void setInitiatorofLastRequest(String value) {
                    this.initiatorofLastRequest = value;
                }

                public String getRequestsDropped() {
                    return requestsDropped;
                }

                public void setRequestsDropped(String value) {
                    this.requestsDropped = value;
                }

                public String getMaxConcurrentSessionsSupported() {
                    return maxConcurrentSessionsSupported;
                }

                public void setMaxConcurrentSessionsSupported(String value) {
                    this.maxConcurrentSessionsSupported = value;
                }

                public String getSessionsCurrentlyActive() {
                    return sessionsCurrentlyActive;
                }

                public void setSessionsCurrentlyActive(String value) {
                    this.sessionsCurrentlyActive = value;
                }

                public String getSessionsTornDown() {
                    return sessionsTornDown;
                }

                public void setSessionsTornDown(String value) {
                    this.sessionsTornDown = value;
                }

                public String getSessionsTimedout() {
                    return sessionsTimedout;
                }

                public void setSessionsTimedout(String value) {
                    this.sessionsTimedout = value;
                }

                public String getHopInfoRequestsReceived() {
                    return hopInfoRequestsReceived;
                }

                public void setHopInfoRequestsReceived(String value) {
                    this.hopInfoRequestsReceived = value;
                }

                // The getter spells VM in capitals while the field is vmRequestsReceived. Under
                // field access only the annotation name affects the XML.
                public String getVMRequestsReceived() {
                    return vmRequestsReceived;
                }

                public void setVMRequestsReceived(String value) {
                    this.vmRequestsReceived = value;
                }

                public String getVMRequestsFailed() {
                    return vmRequestsFailed;
                }

                public void setVMRequestsFailed(String value) {
                    this.vmRequestsFailed = value;
                }

                public String getStaticPolicyRequestsReceived() {
                    return staticPolicyRequestsReceived;
                }

                public void setStaticPolicyRequestsReceived(String value) {
                    this.staticPolicyRequestsReceived = value;
                }

                public String getStaticPolicyRequestsFailed() {
                    return staticPolicyRequestsFailed;
                }

                public void setStaticPolicyRequestsFailed(String value) {
                    this.staticPolicyRequestsFailed = value;
                }

                public String getSystemDataRequestsReceived() {
                    return systemDataRequestsReceived;
                }

                public void setSystemDataRequestsReceived(String value) {
                    this.systemDataRequestsReceived = value;
                }

                public String getSystemDataRequestsFailed() {
                    return systemDataRequestsFailed;
                }

                public void setSystemDataRequestsFailed(String value) {
                    this.systemDataRequestsFailed = value;
                }

                public String getApplicationHealthRequestsReceived() {
                    return applicationHealthRequestsReceived;
                }

                public void setApplicationHealthRequestsReceived(String value) {
                    this.applicationHealthRequestsReceived = value;
                }

                public String getLocalRouteChangeEvents() {
                    return localRouteChangeEvents;
                }

                public void setLocalRouteChangeEvents(String value) {
                    this.localRouteChangeEvents = value;
                }

                public String getTimeOfLastRouteChangeEvent() {
                    return timeOfLastRouteChangeEvent;
                }

                public void setTimeOfLastRouteChangeEvent(String value) {
                    this.timeOfLastRouteChangeEvent = value;
                }

                public String getNumberOfUnknownRequestsReceived() {
                    return numberOfUnknownRequestsReceived;
                }

                // Like every setter in this class, it stores the text unchecked and replaces any
                // previous value.
                public void setNumberOfUnknownRequestsReceived(String value) {
                    this.numberOfUnknownRequestsReceived = value;
                }

            }

            // Three required text elements. The one-minute and five-minute utilisation values are
            // kept as given, with no unit or range applied.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "collectionTimestamp",
                "oneMinCPUUtilization",
                "fiveMinCPUUtilization"
            })
            public static class SYSCPUMetrics {

                // CollectionTimestamp appears in each of the three system metric classes as a
                // separate field. The CPU, interface and memory blocks of one hop can therefore
                // carry different collection times.
                @XmlElement(name = "CollectionTimestamp", required = true)
                protected String collectionTimestamp;
                @XmlElement(name = "OneMinCPUUtilization", required = true)
                protected String oneMinCPUUtilization;
                @XmlElement(name = "FiveMinCPUUtilization", required = true)
                protected String fiveMinCPUUtilization;

                public String getCollectionTimestamp() {
                    return collectionTimestamp;
                }

                public void setCollectionTimestamp(String value) {
                    this.collectionTimestamp = value;
                }

                // Returns the one-minute value as reported; no averaging is done here.
                public String getOneMinCPUUtilization() {
                    return oneMinCPUUtilization;
                }

                public void setOneMinCPUUtilization(String value) {
                    this.oneMinCPUUtilization = value;
                }

                public String getFiveMinCPUUtilization() {
                    return fiveMinCPUUtilization;
                }

                public void setFiveMinCPUUtilization(String value) {
                    this.fiveMinCPUUtilization = value;
                }

            }

            // Nine required text elements: a collection time followed by matching ingress and
            // egress pairs for octets, errored packets, discarded packets and interface speed.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "collectionTimestamp",
                "octetInputatIngress",
                "octetOutputatEgress",
                "pktsErroredatIngress",
                "pktsErroredatEgress",
                "pktsDiscardedatIngress",
                "pktsDiscardedatEgress",
                "ingressIfSpeed",
                "egressIfSpeed"
            })
            public static class SYSINTFMetrics {

                @XmlElement(name = "CollectionTimestamp", required = true)
                protected String collectionTimestamp;
                // The lowercase "at" in this and the following element names must match the input
                // exactly, because binding is by exact element name.
                @XmlElement(name = "OctetInputatIngress", required = true)
                protected String octetInputatIngress;
                @XmlElement(name = "OctetOutputatEgress", required = true)
                protected String octetOutputatEgress;
                @XmlElement(name = "PktsErroredatIngress", required = true)
                protected String pktsErroredatIngress;
                @XmlElement(name = "PktsErroredatEgress", required = true)
                protected String pktsErroredatEgress;
                @XmlElement(name = "PktsDiscardedatIngress", required = true)
                protected String pktsDiscardedatIngress;
                @XmlElement(name = "PktsDiscardedatEgress", required = true)
                protected String pktsDiscardedatEgress;
                // Speeds are stored as text; this class does not define their unit.
                @XmlElement(name = "IngressIfSpeed", required = true)
                protected String ingressIfSpeed;
                @XmlElement(name = "EgressIfSpeed", required = true)
                protected String egressIfSpeed;

                public String getCollectionTimestamp() {
                    return collectionTimestamp;
                }

                public void setCollectionTimestamp(String value) {
                    this.collectionTimestamp = value;
                }

                // Octet counts stay as strings, so values beyond long range survive unmarshalling;
                // any overflow happens only when a caller parses them.
                public String getOctetInputatIngress() {
                    return octetInputatIngress;
                }

                public void setOctetInputatIngress(String value) {
                    this.octetInputatIngress = value;
                }

                public String getOctetOutputatEgress() {
                    return octetOutputatEgress;
                }

                public void setOctetOutputatEgress(String value) {
                    this.octetOutputatEgress = value;
                }

                public String getPktsErroredatIngress() {
                    return pktsErroredatIngress;
                }

                public void setPktsErroredatIngress(String value) {
                    this.pktsErroredatIngress = value;
                }

                public String getPktsErroredatEgress() {
                    return pktsErroredatEgress;
                }

                public void setPktsErroredatEgress(String value) {
                    this.pktsErroredatEgress = value;
                }

                public String getPktsDiscardedatIngress() {
                    return pktsDiscardedatIngress;
                }

                public void setPktsDiscardedatIngress(String value) {
                    this.pktsDiscardedatIngress = value;
                }

                public String getPktsDiscardedatEgress() {
                    return pktsDiscardedatEgress;
                }

                public void setPktsDiscardedatEgress(String value) {
                    this.pktsDiscardedatEgress = value;
                }

                public String getIngressIfSpeed() {
                    return ingressIfSpeed;
                }

                public void setIngressIfSpeed(String value) {
                    this.ingressIfSpeed = value;
                }

                public String getEgressIfSpeed() {
                    return egressIfSpeed;
                }

                public void setEgressIfSpeed(String value) {
                    this.egressIfSpeed = value;
                }

            }

            // Two required text elements: the collection time and a memory utilisation value kept
            // exactly as reported.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "collectionTimestamp",
                "processorMemoryUtilization"
            })
            public static class SYSMEMMetrics {

                @XmlElement(name = "CollectionTimestamp", required = true)
                protected String collectionTimestamp;
                @XmlElement(name = "ProcessorMemoryUtilization", required = true)
                protected String processorMemoryUtilization;

                public String getCollectionTimestamp() {
                    return collectionTimestamp;
                }

                public void setCollectionTimestamp(String value) {
                    this.collectionTimestamp = value;
                }

                public String getProcessorMemoryUtilization() {
                    return processorMemoryUtilization;
                }

                public void setProcessorMemoryUtilization(String value) {
                    this.processorMemoryUtilization = value;
                }

            }

            // Eighteen required text elements. The first ten match the first ten of VMTCPMetrics
            // in name and order, but the two classes share no base type, so code handling both
            // must treat each separately.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "flowSamplingStartTimestamp",
                "lossofMeasurementConfidence",
                "mediaStopEventOccurred",
                "ipPacketDropCount",
                "ipByteCount",
                "ipPacketCount",
                "ipByteRate",
                "packetDropReason",
                "ipdscp",
                "ipttl",
                "mediaByteRateAverage",
                "mediaByteCount",
                "mediaPacketCount",
                "rtpInterarrivalJitterAverage",
                "rtpPacketsLost",
                "rtpPacketsExpected",
                "rtpPacketLostEventCount",
                "rtpLossPercent"
            })
            public static class VMRTPMetrics {

                // Start time of flow sampling, kept as text like every other timestamp in this
                // file.
                @XmlElement(name = "FlowSamplingStartTimestamp", required = true)
                protected String flowSamplingStartTimestamp;
                @XmlElement(name = "LossofMeasurementConfidence", required = true)
                protected String lossofMeasurementConfidence;
                @XmlElement(name = "MediaStopEventOccurred", required = true)
                protected String mediaStopEventOccurred;
                @XmlElement(name = "IPPacketDropCount", required = true)
                protected String ipPacketDropCount;
                @XmlElement(name = "IPByteCount", required = true)
                protected String ipByteCount;
                @XmlElement(name = "IPPacketCount", required = true)
                protected String ipPacketCount;
                @XmlElement(name = "IPByteRate", required = true)
                protected String ipByteRate;
                @XmlElement(name = "PacketDropReason", required = true)
                protected String packetDropReason;
                // The field is named ipdscp while the element is IPDSCP. propOrder must use the
                // field spelling.
                @XmlElement(name = "IPDSCP", required = true)
                protected String ipdscp;
                // This IPTTL is a String, unlike the hop-level TTL, which is held as a short; the
                // two are bound independently.
                @XmlElement(name = "IPTTL", required = true)
                protected String ipttl;
                // MediaByteRateAverage exists only in this class; VMTCPMetrics has no counterpart.
                @XmlElement(name = "MediaByteRateAverage", required = true)
                protected String mediaByteRateAverage;
                @XmlElement(name = "MediaByteCount", required = true)
                protected String mediaByteCount;
                @XmlElement(name = "MediaPacketCount", required = true)
                protected String mediaPacketCount;
                @XmlElement(name = "RTPInterarrivalJitterAverage", required = true)
                protected String rtpInterarrivalJitterAverage;
                @XmlElement(name = "RTPPacketsLost", required = true)
                protected String rtpPacketsLost;
                @XmlElement(name = "RTPPacketsExpected", required = true)
                protected String rtpPacketsExpected;
                @XmlElement(name = "RTPPacketLostEventCount", required = true)
                protected String rtpPacketLostEventCount;
                // Stored as reported and not derived from RTPPacketsLost and RTPPacketsExpected.
                // This class therefore gives no assurance that the three values agree.
                @XmlElement(name = "RTPLossPercent", required = true)
                protected String rtpLossPercent;

                // Returns the raw timestamp text, or null if the element was absent.
                public String getFlowSamplingStartTimestamp() {
                    return flowSamplingStartTimestamp;
                }

                public void setFlowSamplingStartTimestamp(String value) {
                    this.flowSamplingStartTimestamp = value;
                }

                public String getLossofMeasurementConfidence() {
                    return lossofMeasurementConfidence;
                }

                public void setLossofMeasurementConfidence(String value) {
                    this.lossofMeasurementConfidence = value;
                }

                public String getMediaStopEventOccurred() {
                    return mediaStopEventOccurred;
                }

                public void setMediaStopEventOccurred(String value) {
                    this.mediaStopEventOccurred = value;
                }

                public String getIPPacketDropCount() {
                    return ipPacketDropCount;
                }

                public void setIPPacketDropCount(String value) {
                    this.ipPacketDropCount = value;
                }

                public String getIPByteCount() {
                    return ipByteCount;
                }

                public void setIPByteCount(String value) {
                    this.ipByteCount = value;
                }

                public String getIPPacketCount() {
                    return ipPacketCount;
                }

                public void setIPPacketCount(String value) {
                    this.ipPacketCount = value;
                }

                public String getIPByteRate() {
                    return ipByteRate;
                }

                public void setIPByteRate(String value) {
                    this.ipByteRate = value;
                }

                public String getPacketDropReason() {
                    return packetDropReason;
                }

                public void setPacketDropReason(String value) {
                    this.packetDropReason = value;
                }

                public String getIPDSCP() {
                    return ipdscp;
                }

                public void setIPDSCP(String value) {
                    this.ipdscp = value;
                }

                public String getIPTTL() {
                    return ipttl;
                }

                public void setIPTTL(String value) {
                    this.ipttl = value;
                }

                public String getMediaByteRateAverage() {
                    return mediaByteRateAverage;
                }

                public void setMediaByteRateAverage(String value) {
                    this.mediaByteRateAverage = value;
                }

                public String getMediaByteCount() {
                    return mediaByteCount;
                }

                public void setMediaByteCount(String value) {
                    this.mediaByteCount = value;
                }

                public String getMediaPacketCount() {
                    return mediaPacketCount;
                }

                public void setMediaPacketCount(String value) {
                    this.mediaPacketCount = value;
                }

                // The jitter average is text with no unit attached by this class.
                public String getRTPInterarrivalJitterAverage() {
                    return rtpInterarrivalJitterAverage;
                }

                public void setRTPInterarrivalJitterAverage(String value) {
                    this.rtpInterarrivalJitterAverage = value;
                }

                public String getRTPPacketsLost() {
                    return rtpPacketsLost;
                }

                public void setRTPPacketsLost(String value) {
                    this.rtpPacketsLost = value;
                }

                public String getRTPPacketsExpected() {
                    return rtpPacketsExpected;
                }

                public void setRTPPacketsExpected(String value) {
                    this.rtpPacketsExpected = value;
                }

                public String getRTPPacketLostEventCount() {
                    return rtpPacketLostEventCount;
                }

                public void setRTPPacketLostEventCount(String value) {
                    this.rtpPacketLostEventCount = value;
                }

                public String getRTPLossPercent() {
                    return rtpLossPercent;
                }

                public void setRTPLossPercent(String value) {
                    this.rtpLossPercent = value;
                }

            }

            // Thirteen required text elements. MediaByteCount is the eleventh, directly after
            // IPTTL, while in VMRTPMetrics it follows MediaByteRateAverage. Each class's propOrder
            // fixes its own sequence.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "flowSamplingStartTimestamp",
                "lossofMeasurementConfidence",
                "mediaStopEventOccurred",
                "ipPacketDropCount",
                "ipByteCount",
                "ipPacketCount",
                "ipByteRate",
                "packetDropReason",
                "ipdscp",
                "ipttl",
                "mediaByteCount",
                "tcpConnectRoundTripDelay",
                "tcpLostEventCount"
            })
            public static class VMTCPMetrics {

                @XmlElement(name = "FlowSamplingStartTimestamp", required = true)
                protected String flowSamplingStartTimestamp;
                @XmlElement(name = "LossofMeasurementConfidence", required = true)
                protected String lossofMeasurementConfidence;
                @XmlElement(name = "MediaStopEventOccurred", required = true)
                protected String mediaStopEventOccurred;
                @XmlElement(name = "IPPacketDropCount", required = true)
                protected String ipPacketDropCount;
                @XmlElement(name = "IPByteCount", required = true)
                protected String ipByteCount;
                @XmlElement(name = "IPPacketCount", required = true)
                protected String ipPacketCount;
                @XmlElement(name = "IPByteRate", required = true)
                protected String ipByteRate;
                @XmlElement(name = "PacketDropReason", required = true)
                protected String packetDropReason;
                @XmlElement(name = "IPDSCP", required = true)
                protected String ipdscp;
                @XmlElement(name = "IPTTL", required = true)
                protected String ipttl;
                // The same element name as in VMRTPMetrics, but a separate field in a separate
                // class.
                @XmlElement(name = "MediaByteCount", required = true)
                protected String mediaByteCount;
                // The round-trip delay is text; this class does not define its unit or parse it.
                @XmlElement(name = "TCPConnectRoundTripDelay", required = true)
                protected String tcpConnectRoundTripDelay;
                // Last in propOrder, so on output it follows TCPConnectRoundTripDelay.
                @XmlElement(name = "TCPLostEventCount", required = true)
                protected String tcpLostEventCount;

                public String getFlowSamplingStartTimestamp() {
                    return flowSamplingStartTimestamp;
                }

                public void setFlowSamplingStartTimestamp(String value) {
                    this.flowSamplingStartTimestamp = value;
                }

                public String getLossofMeasurementConfidence() {
                    return lossofMeasurementConfidence;
                }

                public void setLossofMeasurementConfidence(String value) {
                    this.lossofMeasurementConfidence = value;
                }

                public String getMediaStopEventOccurred() {
                    return mediaStopEventOccurred;
                }

                public void setMediaStopEventOccurred(String value) {
                    this.mediaStopEventOccurred = value;
                }

                public String getIPPacketDropCount() {
                    return ipPacketDropCount;
                }

                public void setIPPacketDropCount(String value) {
                    this.ipPacketDropCount = value;
                }

                public String getIPByteCount() {
                    return ipByteCount;
                }

                public void setIPByteCount(String value) {
                    this.ipByteCount = value;
                }

                public String getIPPacketCount() {
                    return ipPacketCount;
                }

                public void setIPPacketCount(String value) {
                    this.ipPacketCount = value;
                }

                public String getIPByteRate() {
                    return ipByteRate;
                }

                public void setIPByteRate(String value) {
                    this.ipByteRate = value;
                }

                public String getPacketDropReason() {
                    return packetDropReason;
                }

                public void setPacketDropReason(String value) {
                    this.packetDropReason = value;
                }

                public String getIPDSCP() {
                    return ipdscp;
                }

                public void setIPDSCP(String value) {
                    this.ipdscp = value;
                }

                public String getIPTTL() {
                    return ipttl;
                }

                public void setIPTTL(String value) {
                    this.ipttl = value;
                }

                public String getMediaByteCount() {
                    return mediaByteCount;
                }

                public void setMediaByteCount(String value) {
                    this.mediaByteCount = value;
                }

                // Returns the delay text unchanged, or null when missing.
                public String getTCPConnectRoundTripDelay() {
                    return tcpConnectRoundTripDelay;
                }

                public void setTCPConnectRoundTripDelay(String value) {
                    this.tcpConnectRoundTripDelay = value;
                }

                public String getTCPLostEventCount() {
                    return tcpLostEventCount;
                }

                // Stores the count as text; like all setters here, it performs no parsing or range
                // check.
                public void setTCPLostEventCount(String value) {
                    this.tcpLostEventCount = value;
                }

            }

        }
    }
}
