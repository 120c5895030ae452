package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.jcip.annotations.Immutable;

/**
 * Immutable resolved display filter. A null colorMappingDefinitions list means the filter has no
 * color mapping, which is not the same as an empty list.
 */
@Immutable
@XmlJavaTypeAdapter(ResolvedNFDisplayFilterXmlAdapter.class)
public class ResolvedNFDisplayFilter implements Serializable {

    private final UUID uuid;
    private final String name;
    private final List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries;
    private final List<ResolvedColorMappingDefinition> colorMappingDefinitions;
    private final ResolvedColorMappingDefinition remainingFilterMatchValue;
    private final long resolutionTime;
    private final boolean interfaceFiltering;
    private final boolean isPassthroughFilter;

    // private constructor: use newInstance() or newNoColorMappingInstance()
    private ResolvedNFDisplayFilter(
            String name,
            UUID uuid,
            List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries,
            List<ResolvedColorMappingDefinition> colorMappingDefinitions,
            ResolvedColorMappingDefinition remainingFilterMatchValue,
            long resolutionTime,
            boolean interfaceFiltering) {

        // Only name, uuid and filterEntries are validated. colorMappingDefinitions and
        // remainingFilterMatchValue may be null.
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(uuid);
        ValidationUtils.checkNull(filterEntries);

        this.name = name;
        this.uuid = uuid;
        // getFilterEntries returns this list directly, so it is frozen here.
        this.filterEntries = new ImmutableListBuilder<ResolvedNetflowDisplayFilterSettingsEntry>(filterEntries).freeze();
        // Null is kept as null, not turned into an empty list. equals treats null and empty as
        // different.
        this.colorMappingDefinitions = (colorMappingDefinitions != null) ? new ImmutableListBuilder<ResolvedColorMappingDefinition>(colorMappingDefinitions).freeze() : null;
        this.remainingFilterMatchValue = remainingFilterMatchValue;
        this.resolutionTime = resolutionTime;
        this.interfaceFiltering = interfaceFiltering;
        // Must come after filterEntries is assigned, because getIsPassthroughFilter reads it. The
        // result is computed once and cached.
        this.isPassthroughFilter = getIsPassthroughFilter();
    }

    /**
     * Creates a new instance without color mapping.
     */
    public static ResolvedNFDisplayFilter newNoColorMappingInstance(
            String name,
            UUID uuid,
            List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries) {
        // The shorter overloads use resolutionTime 0 and interfaceFiltering false. The no-color
        // variants pass null for both color fields.
        return new ResolvedNFDisplayFilter(name, uuid, filterEntries, null, null, 0L, false);
    }

    /**
     * Creates a new instance without color mapping.
     */
    public static ResolvedNFDisplayFilter newNoColorMappingInstance(
            String name,
            UUID uuid,
            List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries,
            long resolutionTime,
            boolean interfaceFiltering) {
        return new ResolvedNFDisplayFilter(name, uuid, filterEntries, null, null, resolutionTime, interfaceFiltering);
    }

    /**
     * Creates a new instance.
     */
    public static ResolvedNFDisplayFilter newInstance(
            String name,
            UUID uuid,
            List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries,
            List<ResolvedColorMappingDefinition> colorMappingDefinitions,
            ResolvedColorMappingDefinition remainingFilterMatchValue) {
        return new ResolvedNFDisplayFilter(name, uuid, filterEntries, colorMappingDefinitions, remainingFilterMatchValue, 0L, false);
    }

    /**
     * Creates a new instance.
     */
    public static ResolvedNFDisplayFilter newInstance(
            String name,
            UUID uuid,
            List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries,
            List<ResolvedColorMappingDefinition> colorMappingDefinitions,
            ResolvedColorMappingDefinition remainingFilterMatchValue,
            long resolutionTime,
            boolean interfaceFiltering) {
        return new ResolvedNFDisplayFilter(name, uuid, filterEntries, colorMappingDefinitions, remainingFilterMatchValue, resolutionTime, interfaceFiltering);
    }

    /**
     * A filter is passthrough when it has no entries, or when it has no HIDE entry and its SHOW
     * entries with an empty filter-on set cover both IP versions. For example, [SHOW ipv4, SHOW
     * ipv6] is true and [SHOW ipv4] is false. One HIDE anywhere gives false, even after a
     * match-all SHOW.
     */
    private boolean getIsPassthroughFilter() {
        //If there are no filter entries at all, then clearly no filtering is being done.
        if (filterEntries.isEmpty()) {
            return true;
        }

        //Else, we check to see if there are entries that have no filter elements and are SHOW filters.

        boolean hasMatchAllEntry = false; //ex: SHOW ipversion=ipv4,ipv6
        boolean hasIpv4MatchAll = false; //ex: SHOW ipversion=ipv4
        boolean hasIpv6MatchAll = false; //ex: SHOW ipversion=ipv6

        for (ResolvedNetflowDisplayFilterSettingsEntry filterEntry : filterEntries) {

            if (filterEntry.getFilterEntryAction() == FilterEntryAction.HIDE) {

                return false;
            }
            else if ((filterEntry.getFilterEntryAction() == FilterEntryAction.SHOW)
                    && (filterEntry.getFilterOnSet().isEmpty())) {

                // Any other match type leaves the flags unchanged.
                switch (filterEntry.getIpVersionMatchType()) {
                    case IPv4_AND_IPv6 : hasMatchAllEntry = true; break;
                    case IPv4: hasIpv4MatchAll = true; break;
                    case IPv6: hasIpv6MatchAll = true; break;
                }
            }

        }

        return hasMatchAllEntry || (hasIpv4MatchAll && hasIpv6MatchAll);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @return the uuid
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * @return the filterEntries. This list is immutable and should not be changed.
     * For a mutable list see getFilterEntriesCopy().
     */
    public List<ResolvedNetflowDisplayFilterSettingsEntry> getFilterEntries() {
        return filterEntries;
    }

    /**
     * @return the filterEntries
     */
    public List<ResolvedNetflowDisplayFilterSettingsEntry> getFilterEntriesCopy() {
        // A new ArrayList is built on every call, so changes to it never reach this filter.
        List<ResolvedNetflowDisplayFilterSettingsEntry> result = new ArrayList<ResolvedNetflowDisplayFilterSettingsEntry>();
        result.addAll(filterEntries);

        return result;
    }

    /**
     * @return the colorMappingDefinitions. This list is immutable and should not be changed.
     * Null for an instance that doesn't have color mapping.
     */
    public List<ResolvedColorMappingDefinition> getColorMappingDefinitions() {
        return colorMappingDefinitions;
    }

    /**
     * @return the remainingFilterMatchValue
     */
    public ResolvedColorMappingDefinition getRemainingFilterMatchValue() {
        return remainingFilterMatchValue;
    }

    /**
     * @return the time at which this filter was resolved
     */
    public long getResolutionTime() {
        return resolutionTime;
    }

    /**
     * @return the interface filtering
     */
    public boolean isInterfaceFilter() {
        return interfaceFiltering;
    }

    public boolean isPassthroughFilter() {
        return isPassthroughFilter;
    }

    /**
     * Compares this <code>ResolvedNFDisplayFilter</code> to the specified object.
     * <p/>
     * The result is true if and only if the argument is not null and is also a <code>ResolvedNFDisplayFilter</code> object,
     * and name, uuid, resolution time, interface filtering, filter entries and color mapping match.
     *
     * @param obj the object to compare this <code>ResolvedNFDisplayFilter</code> against.
     * @return true if the <code>ResolvedNFDisplayFilter</code> are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // The instanceof test already rejects null. A subclass instance can compare equal when all
        // the fields match.
        if ((obj == null) || !(obj instanceof ResolvedNFDisplayFilter)) {
            return false;
        }

        ResolvedNFDisplayFilter other = (ResolvedNFDisplayFilter) obj;

        // resolutionTime is compared here, so two resolutions of the same filter are not equal.
        // Use equalsAsFilter to ignore it.
        return name.equals(other.getName())
                && uuid.equals(other.getUuid())
                && filterEntries.equals(other.getFilterEntries())
                && ((colorMappingDefinitions == null && other.getColorMappingDefinitions() == null) || (colorMappingDefinitions != null && colorMappingDefinitions.equals(other.getColorMappingDefinitions())))
                && ((remainingFilterMatchValue == null && other.getRemainingFilterMatchValue() == null) || (remainingFilterMatchValue != null && remainingFilterMatchValue.equals(other.getRemainingFilterMatchValue())))
                && resolutionTime == other.getResolutionTime()
                && interfaceFiltering == other.isInterfaceFilter();
    }

    /**
     * Compares this <code>ResolvedNFDisplayFilter</code> to the specified object for equality as a FILTER.
     * <p/>
     * The result is true if and only if the argument is not null
     * and name, uuid, interface filtering, filter entries, color mapping and remaining filter match value match.
     * The resolution time is not compared.
     *
     * @param otherFilter the <code>ResolvedNFDisplayFilter</code> to compare against.
     * @return true if the <code>ResolvedNFDisplayFilter</code> filter properties are equal, false otherwise.
     */
    public boolean equalsAsFilter(ResolvedNFDisplayFilter otherFilter) {
        if (otherFilter == null) {
            return false;
        }

        return name.equals(otherFilter.getName())
                && uuid.equals(otherFilter.getUuid())
                && filterEntries.equals(otherFilter.getFilterEntries())
                && ((colorMappingDefinitions == null && otherFilter.getColorMappingDefinitions() == null) || (colorMappingDefinitions != null && colorMappingDefinitions.equals(otherFilter.getColorMappingDefinitions())))
                && ((remainingFilterMatchValue == null && otherFilter.getRemainingFilterMatchValue() == null) || (remainingFilterMatchValue != null && remainingFilterMatchValue.equals(otherFilter.getRemainingFilterMatchValue())))
                // not resolution time
                && interfaceFiltering == otherFilter.isInterfaceFilter();
    }

    /**
     * Ignores colorMappingDefinitions and remainingFilterMatchValue. Entries are compared in order
     * with the entries' own equalsAsFilter.
     */
    public boolean equalsAsFilterIgnoringColorMapping(ResolvedNFDisplayFilter otherFilter) {
        if ((otherFilter == null)) {
            return false;
        }

        return (name.equals(otherFilter.getName())
                && uuid.equals(otherFilter.getUuid())
                && equalsFilterEntriesIgnoringColorMapping(otherFilter.getFilterEntries())
                // not resolution time
                && interfaceFiltering == otherFilter.isInterfaceFilter());
    }

    /**
     * The entries are compared in order and pairwise, and both lists must have the same length. A
     * null list gives false, and two empty lists give true.
     */
    private boolean equalsFilterEntriesIgnoringColorMapping(List<ResolvedNetflowDisplayFilterSettingsEntry> otherFilterEntries) {
        if (otherFilterEntries != null) {
            Iterator<ResolvedNetflowDisplayFilterSettingsEntry> thisIterator = filterEntries.listIterator();
            Iterator<ResolvedNetflowDisplayFilterSettingsEntry> otherIterator = otherFilterEntries.listIterator();

            while (thisIterator.hasNext()) {
                ResolvedNetflowDisplayFilterSettingsEntry entry = thisIterator.next();
                if (otherIterator.hasNext()) {
                    ResolvedNetflowDisplayFilterSettingsEntry otherEntry = otherIterator.next();
                    if (entry.equalsAsFilter(otherEntry)) {
                        // Still the same as filter
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }

            // the other list must not have more entries
            return !otherIterator.hasNext();
        }
        else {
            return false;
        }
    }

    /**
     * Uses the same fields as equals, so equal filters hash alike. The null checks cover the
     * fields that may be null.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + (uuid != null ? uuid.hashCode() : 0);
        hash = 83 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 83 * hash + (this.filterEntries != null ? this.filterEntries.hashCode() : 0);
        hash = 83 * hash + (this.colorMappingDefinitions != null ? this.colorMappingDefinitions.hashCode() : 0);
        hash = 83 * hash + (this.remainingFilterMatchValue != null ? this.remainingFilterMatchValue.hashCode() : 0);
        // Folds the 64-bit time into an int the same way Long.hashCode does.
        hash = 83 * hash + (int) (this.resolutionTime ^ (this.resolutionTime >>> 32));
        hash = 83 * hash + (this.interfaceFiltering ? 1 : 0);
        return hash;
    }
}
