/*
 * Flow top-talkers match that selects by sampler name under type SAMPLER. The name is required and
 * fixed after construction, and equality checks both the type and the name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SamplerMatch extends FlowTopTalkersMatch {
    private final String samplerName;

    /**
     * A null name throws IllegalArgumentException, so equals and hashCode can call methods on it
     * directly.
     */
    public SamplerMatch(String samplerName) {
        super(FlowTopTalkersMatch.Type.SAMPLER);

        if (samplerName == null) {
            throw new IllegalArgumentException("samplerName is null");
        }

        this.samplerName = samplerName;
    }

    public String getSamplerName() {
        return this.samplerName;
    }

    @Override
    public String toString() {
        return "SamplerMatch[Type=" + getType() + ",className=" + samplerName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SamplerMatch)) {
            return false;
        }
        SamplerMatch i = (SamplerMatch) o;
        return this.getType().equals(i.getType()) && this.samplerName.equals(i.samplerName);
    }

    @Override
    public int hashCode() {
        // The name is non-null by construction, so its own hashCode is called without going
        // through Objects.hashCode.
        return Objects.hashCode(getType()) ^ this.samplerName.hashCode();
    }
}
