/*
 * An @Immutable-annotated description of an application for REST responses. It holds a rank, an
 * id, a name, a description, URLs, IP ranges, a port map and NBAR ids. Instances are made only
 * through the nested Builder, whose build() copies each builder field into a new resource. Every
 * field except name is left out of the JSON when it is null.
 */
package com.melritix.lanet.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class ApplicationResource {
    /**
     * Under NON_NULL, a field left unset on the Builder is omitted from the serialized output
     * instead of appearing as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer rank;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String id;
    /**
     * name has no NON_NULL annotation, so a resource built without a name still carries the key,
     * with a null value.
     */
    private final String name;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Set<String> urls;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<IpAddressRange> ipRanges;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private PortMap portMap;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Set<Long> nbarIds;

    /**
     * The constructor is private, so build() is the only way to make one. It stores the builder's
     * collection and PortMap references as they are.
     */
    private ApplicationResource(final Builder builder) {
        this.rank = builder.rank;
        this.id = builder.id;
        this.name = builder.name;
        this.description = builder.description;
        this.urls = builder.urls;
        this.ipRanges = builder.ipRanges;
        this.portMap = builder.portMap;
        this.nbarIds = builder.nbarIds;
    }

    public Integer getRank() {
        return rank;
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

    public Set<String> getUrls() {
        return urls;
    }

    public List<IpAddressRange> getIpRanges() {
        return ipRanges;
    }

    public PortMap getPortMap() {
        return portMap;
    }

    public Set<Long> getNbarIds() {
        return nbarIds;
    }

    /**
     * The Builder's setters return the same builder, so calls can be chained. Any field never set
     * stays null. build() reads the builder's current values each time, so one builder can produce
     * several resources, and setters called between builds affect only the later ones.
     */
    public static class Builder {

        private Integer rank;
        private String id;
        private String name;
        private String description;
        private List<IpAddressRange> ipRanges;
        private PortMap portMap;
        private Set<Long> nbarIds;
        private Set<String> urls;

        public Builder setRank(Integer rank) {
            this.rank = rank;
            return this;
        }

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

        public Builder setIpRanges(List<IpAddressRange> ipRanges) {
            this.ipRanges = ipRanges;
            return this;
        }

        public Builder setPortMap(PortMap portMap) {
            this.portMap = portMap;
            return this;
        }

        public Builder setNbarIds(Set<Long> nbarIds) {
            this.nbarIds = nbarIds;
            return this;
        }

        public Builder setUrls(Set<String> urls) {
            this.urls = urls;
            return this;
        }

        /**
         * Each call creates a new resource from the builder's state at that moment.
         */
        public ApplicationResource build() {
            return new ApplicationResource(this);
        }
    }
}
