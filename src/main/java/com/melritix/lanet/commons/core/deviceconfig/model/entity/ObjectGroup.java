package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * An "object-group network|service <name>" definition, referred to by name from extended ACL
 * rules.
 */
@Immutable
public final class ObjectGroup implements Serializable {

    /**
     * The display name is the CLI keyword, and it is the form persisted for a rule's group type.
     */
    public enum Type implements Labeled {
        NETWORK("network"),
        SERVICE("service");

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Accepts the display name or the constant name, ignoring case.
         *
         * @throws IllegalArgumentException if the text names no type
         */
        public static Type parseType(String text) {
            for (Type type : values()) {
                if (type.displayName.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no object group type: " + text);
        }
    }

    private final String name;
    private final Type type;

    public ObjectGroup(String name, Type type) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(type);
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ObjectGroup[name=" + name + ",type=" + type + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ObjectGroup)) {
            return false;
        }
        ObjectGroup other = (ObjectGroup) o;
        return name.equals(other.name) && type == other.type;
    }

    @Override
    public int hashCode() {
        return name.hashCode() ^ type.hashCode();
    }
}
