package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The IP ranges to discover for one site: the site's name (empty when the ranges belong to no
 * site), its id when it already exists, and whether it is a data center.
 */
@Immutable
public final class SiteIpRangesResource implements Serializable {

    private final String id;
    private final String name;
    private final Boolean isDataCenter;
    private final ImmutableList<IpAddressRange> ipRanges;

    private SiteIpRangesResource(String id, String name, Boolean isDataCenter, List<IpAddressRange> ipRanges) {
        this.id = id;
        this.name = name;
        this.isDataCenter = isDataCenter;
        this.ipRanges = CollectionUtils.toImmutableList(ipRanges);
    }

    /**
     * Null unless the site already exists.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsDataCenter() {
        return isDataCenter;
    }

    public ImmutableList<IpAddressRange> getIpRanges() {
        return ipRanges;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteIpRangesResource that = (SiteIpRangesResource) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(isDataCenter, that.isDataCenter)
                && ipRanges.equals(that.ipRanges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, isDataCenter, ipRanges);
    }

    @Override
    public String toString() {
        return "SiteIpRangesResource{id='" + id + "', name='" + name + "', isDataCenter=" + isDataCenter + ", ipRanges=" + ipRanges + '}';
    }

    /**
     * Ranges may be given as ranges, as text, or both; text is parsed by build, and its ranges
     * follow the ones given as ranges. A resource not marked as a data center is not one.
     */
    public static class Builder {
        private String id;
        private String name;
        private Boolean isDataCenter = Boolean.FALSE;
        private final List<IpAddressRange> ipRanges = new ArrayList<>();
        private final List<String> ipRangeStrings = new ArrayList<>();

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIsDataCenter(Boolean isDataCenter) {
            this.isDataCenter = isDataCenter;
            return this;
        }

        public Builder setIpRanges(Collection<IpAddressRange> ipRanges) {
            ValidationUtils.checkNull(ipRanges);
            this.ipRanges.clear();
            this.ipRanges.addAll(ipRanges);
            return this;
        }

        /**
         * Each text is an IPv4 or IPv6 address, subnet, range or wildcard, as IpAddressRange.parse
         * reads it.
         */
        public Builder setIpRangeStrings(Collection<String> ipRangeStrings) {
            ValidationUtils.checkNull(ipRangeStrings);
            this.ipRangeStrings.clear();
            this.ipRangeStrings.addAll(ipRangeStrings);
            return this;
        }

        /**
         * @throws ParseException if a range given as text does not parse
         */
        public SiteIpRangesResource build() throws ParseException {
            final List<IpAddressRange> ranges = new ArrayList<>(ipRanges);
            for (String ipRangeString : ipRangeStrings) {
                ranges.add(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, ipRangeString.trim()));
            }
            return new SiteIpRangesResource(id, name, isDataCenter, ranges);
        }
    }
}
