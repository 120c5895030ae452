/*
 * Immutable, serializable time-range definition put together through its nested Builder. Callers
 * set a name, add any number of periodic statements and at most one absolute statement, then call
 * build(), which copies the builder's fields into final fields. The periodic statements are taken
 * from the builder's set through freeze(). Equality, hashing and toString all rest on those same
 * three fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class TimeRangeDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Set<PeriodicTimeStatement> periodicTimeStatements;

    private final AbsoluteTimeRangeStatement absoluteTimeRangeStatement;

    /**
     * Only the builder itself is null-checked here. Name and the absolute statement stay null if
     * the builder never set them, since build() requires neither.
     */
    private TimeRangeDefinition(Builder builder) {
        ValidationUtils.checkNull(builder);

        this.name = builder.name;
        this.periodicTimeStatements = builder.periodicTimeStatements.freeze();
        this.absoluteTimeRangeStatement = builder.absoluteTimeRangeStatement;
    }

    public String getName() {
        return name;
    }

    public Set<PeriodicTimeStatement> getPeriodicTimeStatements() {
        return periodicTimeStatements;
    }

    public AbsoluteTimeRangeStatement getAbsoluteTimeRangeStatement() {
        return absoluteTimeRangeStatement;
    }

    /**
     * Using getClass() instead of instanceof makes no difference in practice, because the class is
     * final and no subclass can exist.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeRangeDefinition that = (TimeRangeDefinition) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(periodicTimeStatements, that.periodicTimeStatements) &&
                Objects.equals(absoluteTimeRangeStatement, that.absoluteTimeRangeStatement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, periodicTimeStatements, absoluteTimeRangeStatement);
    }

    @Override
    public String toString() {
        return "TimeRangeDefinition{" +
                "name='" + name + '\'' +
                ", periodicTimeStatements=" + periodicTimeStatements +
                ", absoluteTimeRangeStatement=" + absoluteTimeRangeStatement +
                '}';
    }

    public static final class Builder {

        private String name;

        /**
         * Collects periodic statements across calls to addPeriodicStatement. This same object is
         * what getPeriodicStatements returns, so a caller holding it sees statements added later.
         */
        private final ImmutableSetBuilder<PeriodicTimeStatement> periodicTimeStatements =
                new ImmutableSetBuilder<>();

        private AbsoluteTimeRangeStatement absoluteTimeRangeStatement;

        public Builder setName(String name) {
            ValidationUtils.checkNull(name);

            this.name = name;
            return this;
        }

        public Set<PeriodicTimeStatement> getPeriodicStatements() {
            return periodicTimeStatements;
        }

        public AbsoluteTimeRangeStatement getAbsoluteTimeRangeStatement() {
            return absoluteTimeRangeStatement;
        }

        public Builder addPeriodicStatement(PeriodicTimeStatement periodicTimeStatement) {
            ValidationUtils.checkNull(periodicTimeStatement);

            this.periodicTimeStatements.add(periodicTimeStatement);
            return this;
        }

        /**
         * Despite its add name, this replaces any earlier absolute statement, so a definition
         * holds at most one. Null is rejected, so it cannot be used to clear the field.
         */
        public Builder addAbsoluteTimeRangeStatement(AbsoluteTimeRangeStatement absoluteTimeRangeStatement) {
            ValidationUtils.checkNull(absoluteTimeRangeStatement);

            this.absoluteTimeRangeStatement = absoluteTimeRangeStatement;
            return this;
        }

        /**
         * Each call makes a new definition from whatever the builder holds at that moment.
         */
        public TimeRangeDefinition build() {
            return new TimeRangeDefinition(this);
        }
    }
}
