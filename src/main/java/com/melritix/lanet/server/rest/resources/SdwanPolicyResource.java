/*
 * Holds one SD-WAN policy as an immutable value. The private constructor copies every field from a
 * Builder, so instances come only from Builder.build. The builder's setters return the builder for
 * chaining. Each build call copies the builder's current values into a new object, so later setter
 * calls do not change objects already built.
 */
package com.melritix.lanet.server.rest.resources;

import net.jcip.annotations.Immutable;

/**
 * A Cisco SD-WAN policy. Built only through Builder; fields not set stay null (activated false).
 */
@Immutable
public class SdwanPolicyResource {

    private final String id;
    private final String name;
    private final String description;
    private final SdwanPolicyType type;
    private final String definition;
    private final boolean activated;

    /**
     * Reads the builder's values as they are at this moment. Nothing is validated: unset fields
     * become null and activated becomes false.
     */
    private SdwanPolicyResource(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.description = builder.description;
        this.type = builder.type;
        this.definition = builder.definition;
        this.activated = builder.activated;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public SdwanPolicyType getType() {
        return type;
    }

    public String getDefinition() {
        return definition;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Plain mutable fields with no synchronization. The setters can be called in any order and any
     * number of times, and the last value set is the one used.
     */
    public static class Builder {
        private String id;
        private String name;
        private String description;
        private SdwanPolicyType type;
        private String definition;
        private boolean activated;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setType(SdwanPolicyType type) {
            this.type = type;
            return this;
        }

        public Builder setDefinition(String definition) {
            this.definition = definition;
            return this;
        }

        public Builder setActivated(boolean activated) {
            this.activated = activated;
            return this;
        }

        public SdwanPolicyResource build() {
            return new SdwanPolicyResource(this);
        }
    }
}
