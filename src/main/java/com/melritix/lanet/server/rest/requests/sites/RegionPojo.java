/*
 * Converts a linked region chain into a nested REST object for Jackson, and holds regions that
 * clients send back. The converting constructor copies the id, both names and the JSON name of the
 * region type, then recurses on the parent link. The result mirrors the chain up to the first
 * region that has no parent, and toString walks that same nesting.
 */
package com.melritix.lanet.server.rest.requests.sites;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.core.site.regions.Region;
import com.melritix.lanet.commons.core.site.regions.RegionUtils;

/**
 * REST form of a region and, through parent, the regions it lies in. type is the region type's
 * JSON name. The id is only written; regions sent by clients are matched by their names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegionPojo {

    private String id;
    private String longName;
    private String shortName;
    private String type;
    private RegionPojo parent;

    public RegionPojo() {
    }

    /**
     * The recursion ends at the first link whose parent is null. For example, a city in a state in
     * a country yields three nested objects, and only the country object has a null parent.
     */
    public RegionPojo(ImmutableLinkedRegion linkedRegion) {
        final Region region = linkedRegion.getRegion();
        this.id = region.getId().toString();
        this.longName = region.getLongName();
        this.shortName = region.getShortName();
        this.type = RegionUtils.REGION_TYPE_JSON_STRINGER.toString(region.getType());
        this.parent = linkedRegion.getParent() == null ? null : new RegionPojo(linkedRegion.getParent());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RegionPojo getParent() {
        return parent;
    }

    public void setParent(RegionPojo parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        // Example: long name Texas, short name TX and type state, lying in a country, print as
        // "Texas (TX, state) in " followed by the country's own text. Each parent adds one more "
        // in " suffix.
        return longName + " (" + shortName + ", " + type + ")" + (parent != null ? " in " + parent : "");
    }
}
