/*
 * JAXB object factory for the report-element model: each create method returns a new, empty
 * ReportElement or one of its nested types, so a JAXB context built on this registry can
 * instantiate them while unmarshalling.
 */
package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ReportElementFactory {

    public ReportElementFactory() {
        // intended to be empty
    }

    public ReportElement createReportElement() {
        return new ReportElement();
    }

    public ReportElement.RtpStatElement createReportElementRtpStatElement() {
        return new ReportElement.RtpStatElement();
    }

    public ReportElement.HostStatistics createReportElementHostStatistics() {
        return new ReportElement.HostStatistics();
    }

    public ReportElement.IpStatistics createReportElementIpStatistics() {
        return new ReportElement.IpStatistics();
    }

    public ReportElement.TcpStatistics createReportElementTcpStatistics() {
        return new ReportElement.TcpStatistics();
    }

    /**
     * Types nested two levels deep get their own method too, named by joining the enclosing class
     * names in order.
     */
    public ReportElement.RtpStatElement.RtpStatistics createReportElementRtpStatElementRtpStatistics() {
        return new ReportElement.RtpStatElement.RtpStatistics();
    }

    public ReportElement.RtpStatElement.ElementaryStreamStatistics createReportElementRtpStatElementElementaryStreamStatistics() {
        return new ReportElement.RtpStatElement.ElementaryStreamStatistics();
    }

}
