/*
 * Holds one DSCP match statement of a class sequence: the DSCP value, the policy applied to it and
 * any custom thresholds for that policy. toPrettyString writes the match line and then one line
 * per threshold, calling each threshold's own rendering. Instances are ordered by policy type
 * alone, while equals and hashCode use all three values. The nested Type enum lists the policy
 * keywords and marks which one is user-defined.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public class IwanDomainMCHubMatchDscpStatements  implements Serializable, Comparable<IwanDomainMCHubMatchDscpStatements> {
    private final DSCPType dscpValue;
    private final Type policyType;
    private final ImmutableSet<IwanDomainMCHubCustomPolicyThresholds> customThresholdsSet;

    public IwanDomainMCHubMatchDscpStatements(DSCPType dscpValue, Type policyType, Set<IwanDomainMCHubCustomPolicyThresholds> customThresholds) {
        this.dscpValue = dscpValue;
        this.policyType = policyType;
        // Null thresholds become an empty set, so toPrettyString then writes only the match line.
        this.customThresholdsSet = customThresholds!=null ? CollectionUtils.toImmutableSet(customThresholds):CollectionUtils.emptyImmutableSet();
    }

    public DSCPType getDscpValue() {
        return dscpValue;
    }

    public Type getPolicyType() {
        return policyType;
    }

    public Set<IwanDomainMCHubCustomPolicyThresholds> getCustomThresholdsSet() {
        return customThresholdsSet;
    }

    @Override
    public int compareTo(IwanDomainMCHubMatchDscpStatements o) {
        // Compares only by the declaration order of Type, so BEST_EFFORT sorts first and CUSTOM
        // last. Two statements with different DSCP values but the same policy compare as 0 even
        // though equals returns false, and a null policyType throws NullPointerException.
        return policyType.compareTo(o.policyType);
    }

    public String toPrettyString() {
        final StringBuilder sb = new StringBuilder();
        // Needs a non-null dscpValue and policyType; the threshold lines follow in the iteration
        // order of the stored set.
        sb.append("match dscp " + dscpValue.description() + " policy " + policyType.getCli() + "\n");
        for(final IwanDomainMCHubCustomPolicyThresholds k : customThresholdsSet) {
            sb.append(k.toPrettyString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "IwanDomainMCHubMatchDscpStatements[" +
                "dscpValue="+dscpValue+
                ", policyType="+policyType+
                ", customThresholdsSet="+customThresholdsSet+
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IwanDomainMCHubMatchDscpStatements))
            return false;

        final IwanDomainMCHubMatchDscpStatements fe = (IwanDomainMCHubMatchDscpStatements) o;
        return Objects.equals(dscpValue, fe.dscpValue) &&
                Objects.equals(policyType, fe.policyType) &&
                Objects.equals(customThresholdsSet, fe.customThresholdsSet);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dscpValue) ^ Objects.hashCode(policyType) ^ Objects.hashCode(customThresholdsSet);
    }

    public enum Type {
        BEST_EFFORT("best-effort", "best effort policy"),
        BULK_DATA("bulk-data", "bulk data policy"),
        LOW_LATENCY_DATA("low-latency-data", ""),
        REAL_TIME_VIDEO("real-time-video","" ),
        SCAVENGER("scavenger","" ),
        VOICE("voice", ""),
        CUSTOM("custom", "Defines customized user-defined policy values", true),
        ;

        private final String cli;
        private final String description;
        private final boolean isCustomType;

        /**
         * Passes isCustomType false, so CUSTOM, built through the three-argument constructor, is
         * the only constant that reports true.
         */
        Type(String cli, String description) {
            this(cli, description, false);
        }

        Type(String cli, String description, final boolean isCustomType) {
            this.cli = cli;
            this.description = description;
            this.isCustomType = isCustomType;
        }

        public String getCli() {
            return cli;
        }

        public String getDescription() {
            return description;
        }

        public boolean isCustomType() {
            return isCustomType;
        }

        /**
         * Matches the keyword exactly and case-sensitively, and returns null for an unknown
         * keyword or null input; for example, custom gives CUSTOM and Custom gives null.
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
