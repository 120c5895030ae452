package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a 'match ... class xxx' statement.
 */
@Immutable
public final class ClassMatch extends MatchStatement {

    /**
     * Never null, which lets equals and hashCode call it directly.
     */
    private final String className;

    /**
     * Constructor with all the mandatory attributes.
     *
     * @param match
     *            to indicate if we match the class (match) or the opposite (no-match)
     * @param className
     *            The name.
     */
    public ClassMatch(boolean match, String className) {
        super(Type.CLASS , match);
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        this.className = className;
    }

    /**
     * Gets the class name. Will not be {@code null}.
     *
     * @return The class name. Will not be {@code null}.
     */
    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return "ClassMatch[Type="+getType() +
                ",match="+isMatch() +
                ",className="+className +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClassMatch)) {
            return false;
        }
        ClassMatch other = (ClassMatch)o;
        return getType().equals(other.getType()) &&
                className.equals(other.className)&&
                isMatch() == other.isMatch();
    }

    @Override
    public int hashCode() {
        // The match flag changes only the lowest bit. The hash stays consistent with equals, which
        // compares type, class name and the flag.
        return Objects.hashCode(getType())^ (isMatch() ? 1 : 0) ^ className.hashCode();
    }

}
