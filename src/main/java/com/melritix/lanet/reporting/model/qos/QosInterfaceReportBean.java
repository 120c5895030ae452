/*
 * Holds what a QoS report shows for one interface: its name, units and policy, plus a title, an
 * image string and legend rows for both the pre-QoS and post-QoS sides. Every value is checked
 * with ValidationUtils.checkNull in the constructor and has only a getter.
 */
package com.melritix.lanet.reporting.model.qos;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class QosInterfaceReportBean {

    private final String interfaceName;
    private final String units;
    private final String policy;
    private final String preQosImage;
    private final String postQosImage;
    private final List<QosInterfaceLegendRow> preQosLegends;
    private final List<QosInterfaceLegendRow> postQosLegends;
    private final String preQosTitle;
    private final String postQosTitle;

    /**
     * Each side takes its title before its image, so the order is interfaceName, units, policy,
     * preQosTitle, preQosImage, postQosTitle, postQosImage, then the pre and post legend lists;
     * swapping two adjacent strings still compiles but swaps their roles.
     */
    public QosInterfaceReportBean(String interfaceName, String units, String policy, String preQosTitle, String preQosImage, String
            postQosTitle, String postQosImage, List<QosInterfaceLegendRow> preQosLegends, List<QosInterfaceLegendRow> postQosLegends) {

        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(units);
        ValidationUtils.checkNull(policy);
        ValidationUtils.checkNull(preQosImage);
        ValidationUtils.checkNull(postQosImage);
        ValidationUtils.checkNull(preQosLegends);
        ValidationUtils.checkNull(postQosLegends);
        ValidationUtils.checkNull(preQosTitle);
        ValidationUtils.checkNull(postQosTitle);

        this.interfaceName = interfaceName;
        this.units = units;
        this.policy = policy;
        this.preQosTitle = preQosTitle;
        this.preQosImage = preQosImage;
        this.postQosTitle = postQosTitle;
        this.postQosImage = postQosImage;
        // The legend lists are stored and returned without copying, so later changes by the caller
        // show through the getters.
        this.preQosLegends = preQosLegends;
        this.postQosLegends = postQosLegends;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getUnits() {
        return units;
    }

    public String getPolicy() {
        return policy;
    }

    public String getPreQosImage() {
        return preQosImage;
    }

    public String getPostQosImage() {
        return postQosImage;
    }

    public List<QosInterfaceLegendRow> getPreQosLegendRows() {
        return preQosLegends;
    }

    public List<QosInterfaceLegendRow> getPostQosLegendRows() {
        return postQosLegends;
    }

    public String getPostQosTitle() {
        return postQosTitle;
    }

    public String getPreQosTitle() {
        return preQosTitle;
    }
}
