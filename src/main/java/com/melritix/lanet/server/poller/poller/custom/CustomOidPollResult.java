package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Data structure containing the result of a custom OID poll operation.
 */
@Immutable
public class CustomOidPollResult {
    private final SingleOidConfiguration configuration;
    private final Instant instant;
    private final StatObject<?> statObject;

    /**
     * configuration and instant are required. statObject is not checked and may be null.
     */
    public CustomOidPollResult(SingleOidConfiguration configuration, Instant instant, StatObject<?> statObject) {
        ValidationUtils.checkNull(configuration);
        ValidationUtils.checkNull(instant);

        this.configuration = configuration;
        this.instant = instant;
        this.statObject = statObject;
    }

    /**
     * @return the source of the OID poll operation.
     */
    public SingleOidConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * @return the time instant when the OID poll operation was executed.
     */
    public Instant getInstant() {
        return instant;
    }

    /**
     * @return the OID value obtained by the OID poll operation.
     */
    public StatObject<?> getStatObject() {
        return statObject;
    }

    /**
     * Equality covers all three fields, so two results for the same configuration and instant with
     * different values are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomOidPollResult that = (CustomOidPollResult) o;
        return Objects.equals(configuration, that.configuration) &&
                Objects.equals(instant, that.instant) &&
                Objects.equals(statObject, that.statObject);
    }

    /**
     * Hashes the same three fields as equals; a null statObject is accepted by Objects.hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(configuration, instant, statObject);
    }
}
