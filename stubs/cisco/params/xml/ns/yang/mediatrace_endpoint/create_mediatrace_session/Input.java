// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.mediatrace_endpoint.create_mediatrace_session;

import cisco.params.xml.ns.yang.medianet_base.IpProtocol;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"mtConfig"})
@XmlRootElement(name = "input")
public class Input {

    @XmlElement(name = "mt-config")
    protected MtConfig mtConfig;

    public void setMtConfig(MtConfig value) {
        this.mtConfig = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"mtFlowSpecifier", "mtSessionParam", "mtProfileConf", "mtReverseConfDiscovery"})
    public static class MtConfig {

        @XmlElement(name = "mt-flow-specifier")
        protected MtFlowSpecifier mtFlowSpecifier;

        @XmlElement(name = "mt-session-param")
        protected MtSessionParam mtSessionParam;

        @XmlElement(name = "mt-profile-conf")
        protected MtProfileConf mtProfileConf;

        @XmlElement(name = "mt-reverse-conf-discovery")
        protected MtReverseConfDiscovery mtReverseConfDiscovery;

        public void setMtFlowSpecifier(MtFlowSpecifier value) {
            this.mtFlowSpecifier = value;
        }

        public void setMtSessionParam(MtSessionParam value) {
            this.mtSessionParam = value;
        }

        public void setMtProfileConf(MtProfileConf value) {
            this.mtProfileConf = value;
        }

        public void setMtReverseConfDiscovery(MtReverseConfDiscovery value) {
            this.mtReverseConfDiscovery = value;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"sourceIp", "destinationIp", "sourcePort", "destinationPort", "ipProtocol"})
        public static class MtFlowSpecifier {

            @XmlElement(name = "source-ip")
            protected String sourceIp;

            @XmlElement(name = "destination-ip")
            protected String destinationIp;

            @XmlElement(name = "source-port")
            protected int sourcePort;

            @XmlElement(name = "destination-port")
            protected int destinationPort;

            @XmlElement(name = "ip-protocol")
            protected IpProtocol ipProtocol;

            public void setSourceIp(String value) {
                this.sourceIp = value;
            }

            public void setDestinationIp(String value) {
                this.destinationIp = value;
            }

            public void setSourcePort(int value) {
                this.sourcePort = value;
            }

            public void setDestinationPort(int value) {
                this.destinationPort = value;
            }

            public void setIpProtocol(IpProtocol value) {
                this.ipProtocol = value;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"responseTimeout", "inactivityTimeout", "collectPeriod", "sessionDuration", "mtReportCacheSize"})
        public static class MtSessionParam {

            @XmlElement(name = "response-timeout")
            protected int responseTimeout;

            @XmlElement(name = "inactivity-timeout")
            protected int inactivityTimeout;

            @XmlElement(name = "collect-period")
            protected int collectPeriod;

            @XmlElement(name = "session-duration")
            protected int sessionDuration;

            @XmlElement(name = "mt-report-cache-size")
            protected int mtReportCacheSize;

            public void setResponseTimeout(int value) {
                this.responseTimeout = value;
            }

            public void setInactivityTimeout(int value) {
                this.inactivityTimeout = value;
            }

            public void setCollectPeriod(int value) {
                this.collectPeriod = value;
            }

            public void setSessionDuration(int value) {
                this.sessionDuration = value;
            }

            public void setMtReportCacheSize(int value) {
                this.mtReportCacheSize = value;
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"vmTcp", "vmRtp"})
        public static class MtProfileConf {

            @XmlElement(name = "vm-tcp")
            protected VmTcp vmTcp;

            @XmlElement(name = "vm-rtp")
            protected VmRtp vmRtp;

            public void setVmTcp(VmTcp value) {
                this.vmTcp = value;
            }

            public void setVmRtp(VmRtp value) {
                this.vmRtp = value;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"monitoringInterval"})
            public static class VmTcp {

                @XmlElement(name = "monitoring-interval")
                protected long monitoringInterval;

                public void setMonitoringInterval(long value) {
                    this.monitoringInterval = value;
                }
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"monitoringInterval", "maxDropout", "maxReorder", "minSequence"})
            public static class VmRtp {

                @XmlElement(name = "monitoring-interval")
                protected long monitoringInterval;

                @XmlElement(name = "max-dropout")
                protected long maxDropout;

                @XmlElement(name = "max-reorder")
                protected long maxReorder;

                @XmlElement(name = "min-sequence")
                protected long minSequence;

                public void setMonitoringInterval(long value) {
                    this.monitoringInterval = value;
                }

                public void setMaxDropout(long value) {
                    this.maxDropout = value;
                }

                public void setMaxReorder(long value) {
                    this.maxReorder = value;
                }

                public void setMinSequence(long value) {
                    this.minSequence = value;
                }
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"discoveryTimeout"})
        public static class MtReverseConfDiscovery {

            @XmlElement(name = "discovery-timeout")
            protected int discoveryTimeout;

            public void setDiscoveryTimeout(int value) {
                this.discoveryTimeout = value;
            }
        }
    }
}
