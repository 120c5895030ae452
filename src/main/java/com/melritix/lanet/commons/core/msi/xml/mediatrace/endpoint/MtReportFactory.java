package com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class MtReportFactory {

    /**
     * Create a new MtReport.
     * 
     * @return
     *     the new instance of {@link MtReport }
     */
    public MtReport createMtReport() {
        return new MtReport();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest }
     */
    public MtReport.MTReportPerRequest createMtReportMTReportPerRequest() {
        return new MtReport.MTReportPerRequest();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.MediatraceHop.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest.MediatraceHop }
     */
    public MtReport.MTReportPerRequest.MediatraceHop createMtReportMTReportPerRequestMediatraceHop() {
        return new MtReport.MTReportPerRequest.MediatraceHop();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.MediatraceHop.VMTCPMetrics.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest.MediatraceHop.VMTCPMetrics }
     */
    public MtReport.MTReportPerRequest.MediatraceHop.VMTCPMetrics createMtReportMTReportPerRequestMediatraceHopVMTCPMetrics() {
        return new MtReport.MTReportPerRequest.MediatraceHop.VMTCPMetrics();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.MediatraceHop.VMRTPMetrics.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest.MediatraceHop.VMRTPMetrics }
     */
    public MtReport.MTReportPerRequest.MediatraceHop.VMRTPMetrics createMtReportMTReportPerRequestMediatraceHopVMRTPMetrics() {
        return new MtReport.MTReportPerRequest.MediatraceHop.VMRTPMetrics();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.MediatraceHop.SYSINTFMetrics.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest.MediatraceHop.SYSINTFMetrics }
     */
    public MtReport.MTReportPerRequest.MediatraceHop.SYSINTFMetrics createMtReportMTReportPerRequestMediatraceHopSYSINTFMetrics() {
        return new MtReport.MTReportPerRequest.MediatraceHop.SYSINTFMetrics();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.MediatraceHop.SYSCPUMetrics.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest.MediatraceHop.SYSCPUMetrics }
     */
    public MtReport.MTReportPerRequest.MediatraceHop.SYSCPUMetrics createMtReportMTReportPerRequestMediatraceHopSYSCPUMetrics() {
        return new MtReport.MTReportPerRequest.MediatraceHop.SYSCPUMetrics();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.MediatraceHop.SYSMEMMetrics.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest.MediatraceHop.SYSMEMMetrics }
     */
    public MtReport.MTReportPerRequest.MediatraceHop.SYSMEMMetrics createMtReportMTReportPerRequestMediatraceHopSYSMEMMetrics() {
        return new MtReport.MTReportPerRequest.MediatraceHop.SYSMEMMetrics();
    }

    /**
     * Create a new MtReport.MTReportPerRequest.MediatraceHop.AppHealthMetrics.
     * 
     * @return
     *     the new instance of {@link MtReport.MTReportPerRequest.MediatraceHop.AppHealthMetrics }
     */
    public MtReport.MTReportPerRequest.MediatraceHop.AppHealthMetrics createMtReportMTReportPerRequestMediatraceHopAppHealthMetrics() {
        return new MtReport.MTReportPerRequest.MediatraceHop.AppHealthMetrics();
    }

}
