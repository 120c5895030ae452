/*
 * Immutable description of a policy, created through its nested Builder. Callers set any subset of
 * fields on the Builder, and build passes the Builder to the private constructor, which reads each
 * field once. The applications list is passed through ImmutableListBuilder and frozen, so the
 * instance holds an unmodifiable list.
 */
package com.melritix.lanet.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.ImmutableListBuilder;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class PolicyResource {

    /**
     * Only id carries NON_NULL, so Jackson leaves id out of the JSON when it was never set; the
     * other fields have no annotation of their own.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String id;
    private final String name;
    private final String policyScope;
    private final String relevanceLevel;
    private final List<ApplicationResource> applications;

    private PolicyResource(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.policyScope = builder.policyScope;
        this.relevanceLevel = builder.relevanceLevel;
        // A null applications list becomes an empty frozen list, so getApplications never returns
        // null.
        this.applications = (builder.applications == null) ? new ImmutableListBuilder<ApplicationResource>().freeze()
                : new ImmutableListBuilder<ApplicationResource>(builder.applications).freeze();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPolicyScope() {
        return policyScope;
    }

    public String getRelevanceLevel() {
        return relevanceLevel;
    }

    public List<ApplicationResource> getApplications() {
        return applications;
    }

    /**
     * No field is checked, and build can be called more than once. Each call reads the builder's
     * current values into a new instance.
     */
    public static class Builder {
        private String id;
        private String name;
        private String policyScope;
        private String relevanceLevel;
        private List<ApplicationResource> applications;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPolicyScope(String policyScope) {
            this.policyScope = policyScope;
            return this;
        }

        public Builder setRelevanceLevel(String relevanceLevel) {
            this.relevanceLevel = relevanceLevel;
            return this;
        }

        public Builder setApplications(List<ApplicationResource> applications) {
            this.applications = applications;
            return this;
        }

        public PolicyResource build() {
            return new PolicyResource(this);
        }
    }
}
