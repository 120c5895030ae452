/*
 * Pairs a DSCP class with a built-in performance-group template and an editable set of loss, delay
 * and jitter values seeded from that template. The nested PolicyValues turns a template into
 * thresholds, priorities and enabled flags. Each PolicyMatch normally owns its own PolicyValues
 * instance, so editing one match leaves others built from the same template untouched, unless
 * setPolicyValues is handed an object that is shared. Changing the template rebuilds the values
 * and discards any edits.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.ui.replicableproperties.performancegroup.BuiltInPerformanceGroupPolicyTemplates;
import com.melritix.lanet.commons.core.ip.port.Dscp;

/**
 * This class associates a DSCP value with a policy template and its
 * policy values.
 */
public class PolicyMatch {
    private BuiltInPerformanceGroupPolicyTemplates template;
    private Dscp dscpValue;
    /**
     * Editable values for this match; they start as a fresh object derived from the template and
     * are replaced, not updated, whenever the template changes.
     */
    private PolicyValues policyValues;

    /**
     * Creates a policy setting entry that is set to a specific DSCP class
     * using the policy values of the given template.
     * @param dscpValue the dscp class
     * @param template the template to use.
     */
    public PolicyMatch(Dscp dscpValue, BuiltInPerformanceGroupPolicyTemplates template) {
        this.dscpValue = dscpValue;
        this.template = template;
        this.policyValues = new PolicyValues(template);
    }

    /**
     * Copies another match for a different DSCP class. The template reference is shared, but the
     * values are duplicated field by field, so later edits to either match's values stay separate.
     */
    public PolicyMatch(Dscp dscpValue, PolicyMatch match) {
        this.dscpValue = dscpValue;
        this.template = match.template;
        this.policyValues = new PolicyValues(match.policyValues);
    }

    public BuiltInPerformanceGroupPolicyTemplates getTemplate() {
        return template;
    }

    /**
     * Replacing the template rebuilds the values from it, so any thresholds, priorities or flags
     * edited on the old values are lost. To keep edits, set the template first and the values
     * afterwards.
     */
    public void setTemplate(BuiltInPerformanceGroupPolicyTemplates template) {
        this.template = template;
        this.policyValues = new PolicyValues(template);
    }

    public Dscp getDscpValue() {
        return dscpValue;
    }

    public void setDscpValue(Dscp dscpValue) {
        this.dscpValue = dscpValue;
    }

    public PolicyValues getPolicyValues() {
        return policyValues;
    }

    /**
     * Stores the given object itself rather than a copy, so later changes made through the
     * caller's reference show up in this match.
     */
    public void setPolicyValues(PolicyValues policyValues) {
        this.policyValues = policyValues;
    }

    /**
     * This class holds policy values.
     */
    public static class PolicyValues {
        private int lossThresh;
        private int delayThresh;
        private int jitterThresh;

        /**
         * The editing panel keeps these three priorities distinct, but the template constructor
         * can give several metrics priority 1.
         */
        private int lossPriority;
        private int delayPriority;
        private int jitterPriority;

        private boolean lossEnabled;
        private boolean delayEnabled;
        private boolean jitterEnabled;

        public PolicyValues() {
            // All thresholds are zero, priorities are 1, 2 and 3 for loss, delay and jitter, and
            // every metric is disabled.
            this(0,0,0,1,2,3, false, false, false);
        }

        public PolicyValues(int lossThresh,
                            int delayThresh,
                            int jitterThresh,
                            int lossPriority,
                            int delayPriority,
                            int jitterPriority,
                            boolean lossEnabled,
                            boolean delayEnabled,
                            boolean jitterEnabled) {
            this.lossThresh = lossThresh;
            this.delayThresh = delayThresh;
            this.jitterThresh = jitterThresh;
            this.lossPriority = lossPriority;
            this.delayPriority = delayPriority;
            this.jitterPriority = jitterPriority;
            this.lossEnabled = lossEnabled;
            this.delayEnabled = delayEnabled;
            this.jitterEnabled = jitterEnabled;
        }

        public PolicyValues(BuiltInPerformanceGroupPolicyTemplates template) {
            this.lossThresh = template.getByteLossThresh();
            this.delayThresh = template.getDelayThresh();
            this.jitterThresh = template.getJitterThresh();
            // The DEFAULT template gets fixed, distinct priorities with all metrics off, and the
            // priorities it reports are ignored.
            if ( template == BuiltInPerformanceGroupPolicyTemplates.DEFAULT ) {
                this.lossPriority = 1;
                this.delayPriority = 2;
                this.jitterPriority = 3;
                this.lossEnabled = false;
                this.delayEnabled = false;
                this.jitterEnabled = false;
            }
            else {
                // For any other template, a priority of -1 marks the metric as unused, and its
                // priority falls back to 1. For example, a template reporting loss -1, delay 2 and
                // jitter -1 yields loss 1 off, delay 2 on and jitter 1 off.
                this.lossPriority = template.getByteLossPriority() != -1 ?
                        template.getByteLossPriority() :
                        1;
                this.delayPriority = template.getDelayPriority() != -1 ?
                        template.getDelayPriority() :
                        1;
                this.jitterPriority = template.getJitterPriority() != -1 ?
                        template.getJitterPriority() :
                        1;
                // The flags are read from the same -1 marker, so a metric is on exactly when the
                // template gives it a priority other than -1.
                this.lossEnabled = template.getByteLossPriority() != -1;
                this.delayEnabled = template.getDelayPriority() != -1;
                this.jitterEnabled = template.getJitterPriority() != -1;
            }
        }

        /**
         * Field-by-field copy; every field is a primitive, so the copy shares no state with its
         * source.
         */
        public PolicyValues(PolicyValues policyValues) {
            this.lossThresh = policyValues.lossThresh;
            this.delayThresh = policyValues.delayThresh;
            this.jitterThresh = policyValues.jitterThresh;
            this.lossPriority = policyValues.lossPriority;
            this.delayPriority = policyValues.delayPriority;
            this.jitterPriority = policyValues.jitterPriority;
            this.lossEnabled = policyValues.lossEnabled;
            this.delayEnabled = policyValues.delayEnabled;
            this.jitterEnabled = policyValues.jitterEnabled;
        }

        public int getLossThresh() {
            return lossThresh;
        }

        public void setLossThresh(int lossThresh) {
            this.lossThresh = lossThresh;
        }

        public int getDelayThresh() {
            return delayThresh;
        }

        public void setDelayThresh(int delayThresh) {
            this.delayThresh = delayThresh;
        }

        public int getJitterThresh() {
            return jitterThresh;
        }

        public void setJitterThresh(int jitterThresh) {
            this.jitterThresh = jitterThresh;
        }

        public int getLossPriority() {
            return lossPriority;
        }

        public void setLossPriority(int lossPriority) {
            this.lossPriority = lossPriority;
        }

        public int getDelayPriority() {
            return delayPriority;
        }

        public void setDelayPriority(int delayPriority) {
            this.delayPriority = delayPriority;
        }

        public int getJitterPriority() {
            return jitterPriority;
        }

        public void setJitterPriority(int jitterPriority) {
            this.jitterPriority = jitterPriority;
        }

        public boolean isLossEnabled() {
            return lossEnabled;
        }

        public void setLossEnabled(boolean lossEnabled) {
            this.lossEnabled = lossEnabled;
        }

        public boolean isDelayEnabled() {
            return delayEnabled;
        }

        public void setDelayEnabled(boolean delayEnabled) {
            this.delayEnabled = delayEnabled;
        }

        public boolean isJitterEnabled() {
            return jitterEnabled;
        }

        public void setJitterEnabled(boolean jitterEnabled) {
            this.jitterEnabled = jitterEnabled;
        }
    }
}
