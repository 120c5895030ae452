package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Top-level configuration object that contains all configured OIDs.
 * <p>
 * This is a POJO that is managed by {@link CustomOidPollingConfigurationManager}.
 */
@Immutable
public class CustomOidPollingConfiguration implements Serializable {
    private final List<SingleOidConfiguration> oidConfigurationList;

    /**
     * The list is required and is kept through toImmutableList. The manager changes a
     * configuration only by building a new instance from an edited copy.
     */
    public CustomOidPollingConfiguration(List<SingleOidConfiguration> oidConfigurationList) {
        ValidationUtils.checkNull(oidConfigurationList);

        this.oidConfigurationList = CollectionUtils.toImmutableList(oidConfigurationList);
    }

    /**
     * @return a list of OID configurations configured by the user.
     */
    public List<SingleOidConfiguration> getOidConfigurationList() {
        return oidConfigurationList;
    }

    /**
     * Equality compares list contents in order, so the same entries in another order are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomOidPollingConfiguration that = (CustomOidPollingConfiguration) o;
        return Objects.equals(oidConfigurationList, that.oidConfigurationList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(oidConfigurationList);
    }
}
