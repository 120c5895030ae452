/*
 * Holds one custom threshold of a policy: a priority number, the metric it limits and the limit
 * value. The nested Type enum maps each metric to the keyword used in the rendered text and back
 * again. toPrettyString builds one line from the three values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IwanDomainMCHubCustomPolicyThresholds implements Serializable {
    private final Integer priorityNumber;
    private final Type thresholdType;
    private final Integer thresholdValue;

    public IwanDomainMCHubCustomPolicyThresholds(Integer priorityNumber, Type thresholdType, Integer thresholdValue) {
        this.priorityNumber = priorityNumber;
        this.thresholdType = thresholdType;
        this.thresholdValue = thresholdValue;
    }

    public Integer getPriorityNumber() {
        return priorityNumber;
    }

    public Type getThresholdType() {
        return thresholdType;
    }

    public Integer getThresholdValue() {
        return thresholdValue;
    }

    public String toPrettyString() {
        // Needs a non-null thresholdType, or getCli throws NullPointerException; priority 1,
        // JITTER_THRESHOLD and 30 give priority 1 jitter threshold 30 followed by a newline.
        return "priority "+priorityNumber+" "+thresholdType.getCli()+" threshold "+thresholdValue+"\n";
    }

    @Override
    public String toString() {
        return "IwanDomainMCHubCustomPolicyThresholds[" +
                "priorityNumber="+priorityNumber+
                ", thresholdType="+thresholdType+
                ", thresholdValue="+thresholdValue+
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IwanDomainMCHubCustomPolicyThresholds))
            return false;

        final IwanDomainMCHubCustomPolicyThresholds fe = (IwanDomainMCHubCustomPolicyThresholds) o;
        return Objects.equals(priorityNumber, fe.priorityNumber) &&
                Objects.equals(thresholdType, fe.thresholdType) &&
                Objects.equals(thresholdValue, fe.thresholdValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(priorityNumber) ^ Objects.hashCode(thresholdType) ^ Objects.hashCode(thresholdValue);
    }

    /**
     * Each constant pairs the keyword written in rendered text with a description that states the
     * unit of the value, where one is given.
     */
    public enum Type {
        ONE_WAY_DELAY_THRESHOLD("one-way-delay", "the one way delay in milliseconds"),
        JITTER_THRESHOLD("jitter", "the jitter delay in microseconds"),
        LOSS_THRESHOLD("loss", "the loss"),
        ;

        private final String cli;
        private final String description;

        Type(String cli, String description) {
            this.cli = cli;
            this.description = description;
        }

        public String getCli() {
            return cli;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Scans the constants for an exact, case-sensitive keyword match; an unknown keyword or
         * null returns null rather than throwing, so callers must check the result.
         */
        public static Type getFromCli(String cli) {
            for (final Type t : Type.values()) {
                if (t.cli.equals(cli)) {
                    return t;
                }
            }
            return null;
        }
    }

}
