/*
 * Immutable labelled text value for one QoS attribute of a flow. The name is taken from the
 * category's display label and the enum itself is not kept. For example, IN_QOS_POLICY with value
 * gold yields name QoS Policy (In) and value gold.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class QosStringAttribute {

    private final String name;
    private final String value;

    public QosStringAttribute(QosStringAttributeCategory qosStringAttributeCategory, String value) {
        // Checks the display name and the value before either field is assigned.
        ValidationUtils.checkEmptyString(qosStringAttributeCategory.getDisplayName());
        ValidationUtils.checkEmptyString(value);
        this.name = qosStringAttributeCategory.getDisplayName();
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Keys for the string attributes in AnalysisFlowData; each constant carries the fixed label
     * that becomes the attribute's name.
     */
    public enum QosStringAttributeCategory implements QosCategory {

        APPLICATION("Application"),
        DSCP("DSCP"),
        IN_QOS_POLICY("QoS Policy (In)"),
        OUT_QOS_POLICY("QoS Policy (Out)"),
        VN_NAME("Virtual Network"),
        GROUP_TAG("Group Tag"),
        VRF("VRF");

        private final String displayName;

        QosStringAttributeCategory(String displayName) {
            ValidationUtils.checkEmptyString(displayName);
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

    }

}
