/*
 * Immutable description of one custom application: an id, a name, a description, and either a URL
 * definition or a classic definition made of IP ranges, a port map and NBAR ids. Constructors turn
 * a null description into an empty string. The with-methods return new instances; those that set
 * URLs or classic criteria switch the definition kind and drop the other one. match hands the held
 * definition to a CustomApplicationMatcher, so callers can test either kind through one call.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class CustomApplication implements CustomApplicationVisitable, Comparable<CustomApplication>, Serializable {

    private final UUID id;
    private final String name;
    private final String description;
    /**
     * Every constructor sets one of these two to null; isUrlDefinition and match treat a non-null
     * urlDefinition as a URL application and anything else as classic.
     */
    private final CustomApplicationUrlDefinition urlDefinition;
    private final CustomApplicationClassicDefinition classicDefinition;

    /**
     * Takes an existing URL definition as is; withApplicationName and withDescription use it to
     * keep that definition.
     */
    public CustomApplication(UUID id, String name, String description, CustomApplicationUrlDefinition urlDefinition) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(urlDefinition);

        this.id = id;
        this.name = name;
        // A null description becomes "", so getDescription and equals never see null.
        this.description = (description != null ? description : "");
        this.urlDefinition = urlDefinition;
        this.classicDefinition = null;
    }

    /**
     * Builds the URL definition from the URL set after an empty-collection check through
     * ValidationUtils.
     */
    public CustomApplication(UUID id, String name, String description, Set<String> urls) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkEmptyCollection(urls);

        this.id = id;
        this.name = name;
        this.description = (description != null ? description : "");
        this.urlDefinition = new CustomApplicationUrlDefinition(urls);
        this.classicDefinition = null;
    }

    /**
     * Reuses an existing classic definition; the name and description with-methods go through here
     * for classic applications.
     */
    public CustomApplication(UUID id, String name, String description, CustomApplicationClassicDefinition classicDefinition) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(classicDefinition);

        this.id = id;
        this.name = name;
        this.description = (description != null ? description : "");
        this.urlDefinition = null;
        this.classicDefinition = classicDefinition;
    }

    /**
     * Checking the three criteria is left to CustomApplicationClassicDefinition, which throws
     * IllegalArgumentException when all are null or empty after null elements are dropped.
     */
    public CustomApplication(UUID id, String name, String description, List<IpAddressRange> ipAddressRanges, PortMap portMap, Set<Long> nbarIds) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(name);

        this.id = id;
        this.name = name;
        this.description = (description != null ? description : "");
        this.urlDefinition = null;
        this.classicDefinition = new CustomApplicationClassicDefinition(ipAddressRanges, portMap, nbarIds);
    }

    public CustomApplication(UUID id, String name, List<IpAddressRange> ipAddressRanges, PortMap portMap, Set<Long> nbarIds) {
        this(id, name, "", ipAddressRanges, portMap, nbarIds);
    }

    /**
     * Shorthands: the omitted criteria pass as null, so the one given must carry at least one
     * range or be a non-null port map.
     */
    public CustomApplication(UUID id, String name, List<IpAddressRange> ipAddressRanges) {
        this(id, name, "", ipAddressRanges, null, null);
    }

    public CustomApplication(UUID id, String name, PortMap portMap) {
        this(id, name, "", null, portMap, null);
    }

    public boolean isUrlDefinition() {
        return this.urlDefinition != null;
    }

    @Override
    public int compareTo(CustomApplication o) {
        // Orders by name alone, ignoring case; "Web" and "web" compare as 0 even with different
        // ids, while equals compares every field.
        return this.name.compareToIgnoreCase(o.getName());
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public CustomApplicationUrlDefinition getUrlDefinition() {
        return urlDefinition;
    }

    public CustomApplicationClassicDefinition getClassicDefinition() {
        return classicDefinition;
    }

    public CustomApplication withApplicationName(String name) {
        // Branches on isUrlDefinition to pick the constructor that reuses the held definition, so
        // the kind is kept.
        return isUrlDefinition() ? new CustomApplication(this.id, name, this.description, this.urlDefinition) : new CustomApplication(this.id, name, this.description, this.classicDefinition);
    }

    public CustomApplication withDescription(String description) {
        return isUrlDefinition() ? new CustomApplication(this.id, this.name, description, this.urlDefinition) : new CustomApplication(this.id, this.name, description, this.classicDefinition);
    }

    public CustomApplication withUrls(Set<String> urls) {
        // Switches to a URL definition and drops any classic definition.
        return new CustomApplication(this.id, this.name, this.description, urls);
    }

    public CustomApplication withIpAddressRanges(List<IpAddressRange> ipAddressRanges) {
        // For a URL application, a new classic definition holding only these ranges replaces the
        // URL definition; otherwise only the ranges change and the port map and NBAR ids stay.
        // Either path re-runs the classic definition's not-all-empty check.
        return new CustomApplication(this.id, this.name, this.description, this.classicDefinition == null ? new CustomApplicationClassicDefinition(ipAddressRanges) : this.classicDefinition.withIpAddressRanges(ipAddressRanges));
    }

    public CustomApplication withPortMap(PortMap portMap) {
        // Same pattern as withIpAddressRanges, applied to the port map.
        return new CustomApplication(this.id, this.name, this.description, this.classicDefinition == null ? new CustomApplicationClassicDefinition(portMap) : this.classicDefinition.withPortMap(portMap));
    }

    public CustomApplication withNbarIds(Set<Long> nbarIds) {
        return new CustomApplication(this.id, this.name, this.description, this.classicDefinition == null ? new CustomApplicationClassicDefinition(nbarIds) : this.classicDefinition.withNbarIds(nbarIds));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes instead of using instanceof; since the class is final, both behave the
        // same.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        CustomApplication that = (CustomApplication) o;
        return Objects.equals(this.id, that.id) &&
                Objects.equals(this.name, that.name) &&
                Objects.equals(this.description, that.description) &&
                Objects.equals(this.urlDefinition, that.urlDefinition) &&
                Objects.equals(this.classicDefinition, that.classicDefinition);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        return Objects.hash(this.id, this.name, this.description, this.urlDefinition, this.classicDefinition);
    }

    @Override
    public String toString() {
        return "CustomApplication{" +
                "id=" + this.id +
                ", name='" + this.name + '\'' +
                ", description='" + this.description +
                "', urlDefinition=" + this.urlDefinition +
                ", classicDefinition=" + this.classicDefinition +
                '}';
    }

    @Override
    public boolean match(CustomApplicationMatcher customApplicationMatcher) {
        ValidationUtils.checkNull(customApplicationMatcher);
        // When urlDefinition is null, the matcher's classic method receives whatever
        // classicDefinition holds.
        return this.urlDefinition != null ?
                customApplicationMatcher.matchCustomApplicationUrlDefinition(this.urlDefinition) :
                customApplicationMatcher.matchCustomApplicationClassicDefinition(this.classicDefinition);
    }
}
