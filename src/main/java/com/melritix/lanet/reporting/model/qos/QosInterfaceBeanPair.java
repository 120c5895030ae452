/*
 * Groups one interface name with its input and output report beans, all three checked with
 * ValidationUtils.checkNull and fixed after construction.
 */
package com.melritix.lanet.reporting.model.qos;

import com.melritix.commons.util.ValidationUtils;

public class QosInterfaceBeanPair {

    private final String interfaceName;
    private final QosInterfaceReportBean inputBean;
    private final QosInterfaceReportBean outputBean;

    /**
     * Nothing ties interfaceName to the names inside the two beans, so a pair can carry a name
     * that differs from both of them.
     */
    public QosInterfaceBeanPair(String interfaceName, QosInterfaceReportBean inputBean, QosInterfaceReportBean outputBean) {

        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(inputBean);
        ValidationUtils.checkNull(outputBean);

        this.interfaceName = interfaceName;
        this.inputBean = inputBean;
        this.outputBean = outputBean;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public QosInterfaceReportBean getInputBean() {
        return inputBean;
    }

    public QosInterfaceReportBean getOutputBean() {
        return outputBean;
    }
}
