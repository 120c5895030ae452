/*
 * Defines the JAXB-bound object tree for a request that creates a media trace session. A root
 * "input" element wraps one "mt-config", which groups three optional parts: a flow specifier
 * (addresses, ports, protocol), session timing parameters, and a profile configuration made of
 * per-metric sections. Every class uses field access, so JAXB reads and writes the protected
 * fields directly, while the getters and setters serve only Java callers. Each propOrder fixes the
 * order in which child elements are written. Callers build the tree by hand or through the factory
 * in this package, attach children through the parent setters, and then marshal it; unmarshalling
 * fills the same fields.
 */
package com.melritix.lanet.commons.core.msi.xml.mediatrace.session;

import com.melritix.lanet.commons.core.msi.xml.IpProtocol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Class used to facilitate the creation of a media trace session.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"mtConfig"})
@XmlRootElement(name = "input")
public class MediaTraceCreateInput {

    // Marked required for schema purposes, but the setter accepts null and nothing in this class
    // checks the field before marshalling.
    @XmlElement(name = "mt-config", required = true)
    protected MtConfig mtConfig;

    public MtConfig getMtConfig() {
        return mtConfig;
    }

    public void setMtConfig(MtConfig value) {
        mtConfig = value;
    }

    // The type name is empty, so this is an anonymous type that exists only as the content of
    // mt-config. Each of its three children is optional, and a child left null is omitted from the
    // output.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"mtFlowSpecifier", "mtSessionParam", "mtProfileConf"})
    public static class MtConfig {

        @XmlElement(name = "mt-flow-specifier")
        protected MtConfig.MtFlowSpecifier mtFlowSpecifier;
        @XmlElement(name = "mt-session-param")
        protected MtConfig.MtSessionParam mtSessionParam;
        @XmlElement(name = "mt-profile-conf")
        protected MtConfig.MtProfileConf mtProfileConf;

        public MtConfig.MtFlowSpecifier getMtFlowSpecifier() {
            return mtFlowSpecifier;
        }

        public void setMtFlowSpecifier(MtFlowSpecifier value) {
            mtFlowSpecifier = value;
        }

        public MtConfig.MtSessionParam getMtSessionParam() {
            return mtSessionParam;
        }

        public void setMtSessionParam(MtSessionParam value) {
            mtSessionParam = value;
        }

        public MtConfig.MtProfileConf getMtProfileConf() {
            return mtProfileConf;
        }

        public void setMtProfileConf(MtConfig.MtProfileConf value) {
            mtProfileConf = value;
        }

        // Describes one traffic flow. The addresses are plain strings with no format check here.
        // The ports are primitive ints, so they are always written, and an absent port element
        // reads back as 0.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"sourceIp", "destinationIp", "sourcePort", "destinationPort", "ipProtocol"})
        public static class MtFlowSpecifier {

            @XmlElement(name = "source-ip", required = true)
            protected String sourceIp;
            @XmlElement(name = "destination-ip", required = true)
            protected String destinationIp;
            // Being a primitive int, this field cannot express "unset": a specifier whose source
            // port was never set marshals as <source-port>0</source-port>, exactly as an explicit
            // 0 would.
            @XmlElement(name = "source-port")
            protected int sourcePort;
            @XmlElement(name = "destination-port")
            protected int destinationPort;
            @XmlElement(name = "ip-protocol", required = true)
            protected IpProtocol ipProtocol;

            public String getSourceIp() {
                return sourceIp;
            }

            public void setSourceIp(String value) {
                sourceIp = value;
            }

            public String getDestinationIp() {
                return destinationIp;
            }

            public void setDestinationIp(String value) {
                destinationIp = value;
            }

            public int getSourcePort() {
                return sourcePort;
            }

            public void setSourcePort(int value) {
                sourcePort = value;
            }

            public int getDestinationPort() {
                return destinationPort;
            }

            public void setDestinationPort(int value) {
                destinationPort = value;
            }

            public IpProtocol getIpProtocol() {
                return ipProtocol;
            }

            public void setIpProtocol(IpProtocol value) {
                ipProtocol = value;
            }

        }

        // All five values are declared unsignedInt but stored as long, because the unsigned 32-bit
        // range reaches 4294967295, above int's maximum of 2147483647. The setters do not enforce
        // either end of that range. Every field is a primitive, so each element is always written,
        // with 0 when it was never set.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"responseTimeout", "inactivityTimeout", "collectPeriod", "sessionDuration", "mtReportCacheSize"})
        public static class MtSessionParam {

            @XmlElement(name = "response-timeout")
            @XmlSchemaType(name = "unsignedInt")
            protected long responseTimeout;
            @XmlElement(name = "inactivity-timeout")
            @XmlSchemaType(name = "unsignedInt")
            protected long inactivityTimeout;
            @XmlElement(name = "collect-period")
            @XmlSchemaType(name = "unsignedInt")
            protected long collectPeriod;
            @XmlElement(name = "session-duration")
            @XmlSchemaType(name = "unsignedInt")
            protected long sessionDuration;
            @XmlElement(name = "mt-report-cache-size")
            @XmlSchemaType(name = "unsignedInt")
            protected long mtReportCacheSize;

            public long getResponseTimeout() {
                return responseTimeout;
            }

            public void setResponseTimeout(long value) {
                responseTimeout = value;
            }

            public long getInactivityTimeout() {
                return inactivityTimeout;
            }

            public void setInactivityTimeout(long value) {
                inactivityTimeout = value;
            }

            public long getCollectPeriod() {
                return collectPeriod;
            }

            public void setCollectPeriod(long value) {
                collectPeriod = value;
            }

            public long getSessionDuration() {
                return sessionDuration;
            }

            public void setSessionDuration(long value) {
                sessionDuration = value;
            }

            public long getMtReportCacheSize() {
                return mtReportCacheSize;
            }

            public void setMtReportCacheSize(long value) {
                mtReportCacheSize = value;
            }

        }

        // Holds seven optional sections. A section is written only when its field is non-null, so
        // a caller chooses which sections appear by setting them and leaves the rest null.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"hopDiscovery", "appHealth", "sysIntf", "sysMem", "sysCpu", "vmTcp", "vmRtp"})
        public static class MtProfileConf {

            @XmlElement(name = "hop-discovery")
            protected MtConfig.MtProfileConf.HopDiscovery hopDiscovery;
            @XmlElement(name = "app-health")
            protected MtConfig.MtProfileConf.AppHealth appHealth;
            @XmlElement(name = "sys-intf")
            protected MtConfig.MtProfileConf.SysIntf sysIntf;
            @XmlElement(name = "sys-mem")
            protected MtConfig.MtProfileConf.SysMem sysMem;
            @XmlElement(name = "sys-cpu")
            protected MtConfig.MtProfileConf.SysCpu sysCpu;
            @XmlElement(name = "vm-tcp")
            protected MtConfig.MtProfileConf.VmTcp vmTcp;
            @XmlElement(name = "vm-rtp")
            protected MtConfig.MtProfileConf.VmRtp vmRtp;

            public MtConfig.MtProfileConf.HopDiscovery getHopDiscovery() {
                return hopDiscovery;
            }

            public void setHopDiscovery(MtConfig.MtProfileConf.HopDiscovery value) {
                hopDiscovery = value;
            }

            public MtConfig.MtProfileConf.AppHealth getAppHealth() {
                return appHealth;
            }

            public void setAppHealth(MtConfig.MtProfileConf.AppHealth value) {
                appHealth = value;
            }

            public MtConfig.MtProfileConf.SysIntf getSysIntf() {
                return sysIntf;
            }

            public void setSysIntf(MtConfig.MtProfileConf.SysIntf value) {
                sysIntf = value;
            }

            public MtConfig.MtProfileConf.SysMem getSysMem() {
                return sysMem;
            }

            public void setSysMem(MtConfig.MtProfileConf.SysMem value) {
                sysMem = value;
            }

            public MtConfig.MtProfileConf.SysCpu getSysCpu() {
                return sysCpu;
            }

            public void setSysCpu(MtConfig.MtProfileConf.SysCpu value) {
                sysCpu = value;
            }

            public MtConfig.MtProfileConf.VmTcp getVmTcp() {
                return vmTcp;
            }

            public void setVmTcp(MtConfig.MtProfileConf.VmTcp value) {
                vmTcp = value;
            }

            public MtConfig.MtProfileConf.VmRtp getVmRtp() {
                return vmRtp;
            }

            public void setVmRtp(MtConfig.MtProfileConf.VmRtp value) {
                vmRtp = value;
            }

            // Has no fields: a non-null instance marshals as an empty app-health element, and the
            // only information it carries is whether it is present. HopDiscovery, SysCpu, SysIntf
            // and SysMem below follow the same pattern for their own elements.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class AppHealth {


            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class HopDiscovery {


            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class SysCpu {


            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class SysIntf {


            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class SysMem {


            }

            // Its only child is a primitive long, so any VmTcp instance that is set always writes
            // monitoring-interval, with 0 if it was never assigned.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"monitoringInterval"})
            public static class VmTcp {

                @XmlElement(name = "monitoring-interval")
                @XmlSchemaType(name = "unsignedInt")
                protected long monitoringInterval;

                public long getMonitoringInterval() {
                    return monitoringInterval;
                }

                public void setMonitoringInterval(long value) {
                    monitoringInterval = value;
                }

            }

            // Mixes primitive and boxed fields. monitoring-interval is always written.
            // max-dropout, max-reorder and min-sequence are Long, so they are omitted when null,
            // which keeps "not configured" distinct from an explicit 0.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"monitoringInterval", "clockRateMap", "maxDropout", "maxReorder", "minSequence"})
            public static class VmRtp {

                @XmlElement(name = "monitoring-interval")
                @XmlSchemaType(name = "unsignedInt")
                protected long monitoringInterval;
                // A repeated element: each list entry becomes one clock-rate-map element in list
                // order, and a null or empty list writes none.
                @XmlElement(name = "clock-rate-map")
                protected List<MtConfig.MtProfileConf.VmRtp.ClockRateMap> clockRateMap;
                @XmlElement(name = "max-dropout")
                @XmlSchemaType(name = "unsignedInt")
                protected Long maxDropout;
                @XmlElement(name = "max-reorder")
                @XmlSchemaType(name = "unsignedInt")
                protected Long maxReorder;
                @XmlElement(name = "min-sequence")
                @XmlSchemaType(name = "unsignedInt")
                protected Long minSequence;

                public long getMonitoringInterval() {
                    return monitoringInterval;
                }

                public void setMonitoringInterval(long value) {
                    monitoringInterval = value;
                }

                // Creates the list on first call and returns the live instance rather than a copy;
                // there is no setter, so callers add entries through the returned list. For
                // example, calling getClockRateMap().add(entry) twice yields two clock-rate-map
                // elements. Calling the getter on a VmRtp unmarshalled without entries gives an
                // empty list, not null.
                public List<MtConfig.MtProfileConf.VmRtp.ClockRateMap> getClockRateMap() {
                    if (clockRateMap == null) {
                        clockRateMap = new ArrayList<MtConfig.MtProfileConf.VmRtp.ClockRateMap>();
                    }
                    return this.clockRateMap;
                }

                public Long getMaxDropout() {
                    return maxDropout;
                }

                public void setMaxDropout(Long value) {
                    maxDropout = value;
                }

                public Long getMaxReorder() {
                    return maxReorder;
                }

                public void setMaxReorder(Long value) {
                    maxReorder = value;
                }

                public Long getMinSequence() {
                    return minSequence;
                }

                public void setMinSequence(Long value) {
                    minSequence = value;
                }

                // One pairing of a payload type with a clock frequency. Both are primitive longs,
                // so each entry always writes both elements, using 0 for an unset value. Nothing
                // here rejects the same payload type appearing in more than one entry.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"payloadType", "clockFrequency"})
                public static class ClockRateMap {

                    @XmlElement(name = "payload-type")
                    @XmlSchemaType(name = "unsignedInt")
                    protected long payloadType;
                    @XmlElement(name = "clock-frequency")
                    @XmlSchemaType(name = "unsignedInt")
                    protected long clockFrequency;

                    public long getPayloadType() {
                        return payloadType;
                    }

                    public void setPayloadType(long value) {
                        payloadType = value;
                    }

                    public long getClockFrequency() {
                        return clockFrequency;
                    }

                    public void setClockFrequency(long value) {
                        clockFrequency = value;
                    }

                }

            }

        }

    }

}
