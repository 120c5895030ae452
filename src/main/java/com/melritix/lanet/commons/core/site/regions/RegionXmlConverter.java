/*
 * Converts between flat XML region elements, which refer to their parents by string id, and Region
 * values or parent-linked ImmutableLinkedRegion nodes. Both read paths parse elements through
 * createRegion and skip, with a warning, any element whose id or type fails to convert. The write
 * path takes each parent id from the parent node's region, so it produces the same id links that
 * the node reader follows.
 */
package com.melritix.lanet.commons.core.site.regions;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegionXmlConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final Stringer<RegionType> REGION_TYPE_STRINGER = new EnumStringer<>(RegionType.class);

    /**
     * Formats and parses region ids as UUID strings. It wraps the IllegalArgumentException from
     * UUID.fromString in a ConversionException, so callers handle a single checked exception.
     */
    public static final Stringer<UUID> REGION_ID_STRINGER = new Stringer<UUID>() {
        public Class<UUID> getType() {
            return UUID.class;
        }

        @Override
        public String toString(UUID uuid) {
            return uuid.toString();
        }

        @Override
        public UUID fromString(String s) throws ConversionException {
            try {
                return UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                throw new ConversionException("Unable to convert string to UUID", e);
            }
        }
    };

    /**
     * Builds one node per distinct region id and links each node to its parent node. A region
     * reached as an ancestor of several elements is created once and shared. The result follows
     * HashMap order, not input order.
     */
    public static List<ImmutableLinkedRegion> convertNodesFromXml(List<RegionXmlElement> xmlRegions) {
        if (xmlRegions == null || xmlRegions.isEmpty()) {
            return Collections.emptyList();
        }

        // Collectors.toMap throws IllegalStateException when two elements share an id, so
        // duplicate ids fail the whole call instead of being skipped.
        Map<String, RegionXmlElement> indexedRegions = xmlRegions.stream().collect(Collectors.toMap(RegionXmlElement::getId, Function.identity()));
        Map<UUID, ImmutableLinkedRegion> createdRegions = new HashMap<>();

        for (RegionXmlElement xmlRegion : xmlRegions) {
            try {
                Stack<RegionXmlElement> ancestorStack = RegionUtils.createAncestorStack(xmlRegion, element -> indexedRegions.get(element.getParentId()));
                ImmutableLinkedRegion parentRegion = null;

                // A node created for the first element popped has a null parent. Each later node
                // links to the node for the element popped just before it.
                while (!ancestorStack.isEmpty()) {
                    RegionXmlElement poppedXmlElement = ancestorStack.pop();
                    Region region = createRegion(poppedXmlElement);

                    final ImmutableLinkedRegion currentParentRegion = parentRegion;

                    // computeIfAbsent reuses the node already made for this UUID, so shared
                    // ancestors stay single instances and later chains link to them.
                    parentRegion = createdRegions.computeIfAbsent(region.getId(), id -> new ImmutableLinkedRegion(region, currentParentRegion));
                }
            } catch (ConversionException e) {
                // Nodes made for elements popped before the failing one stay in createdRegions, so
                // the result can hold ancestors of a skipped element.
                LOGGER.warn("Unable to resolve node for " + xmlRegion, e);
            }
        }

        return new ArrayList<>(createdRegions.values());
    }

    /**
     * Converts each element to a Region on its own and ignores parent ids. The output keeps input
     * order, minus the elements that failed.
     */
    public static List<Region> convertFromXml(List<RegionXmlElement> xmlRegions) {
        if (xmlRegions == null || xmlRegions.isEmpty()) {
            return Collections.emptyList();
        }

        List<Region> regions = new ArrayList<>();

        for (RegionXmlElement xmlRegion : xmlRegions) {
            try {
                Region region = createRegion(xmlRegion);
                regions.add(region);
            } catch (ConversionException e) {
                LOGGER.warn("Unable to parse region from xml {}", xmlRegion);
            }
        }

        return regions;
    }

    private static Region createRegion(RegionXmlElement xmlElement) throws ConversionException {
        ValidationUtils.checkNull(xmlElement);

        return new Region(
            REGION_ID_STRINGER.fromString(xmlElement.getId()),
            xmlElement.getLongName(),
            xmlElement.getShortName(),
            REGION_TYPE_STRINGER.fromString(xmlElement.getType()));
    }

    public static List<RegionXmlElement> convertToXml(List<ImmutableLinkedRegion> regions) {
        if (regions == null || regions.isEmpty()) {
            return Collections.emptyList();
        }

        return regions.stream().map(RegionXmlConverter::convertToXmlElement).collect(Collectors.toList());
    }

    private static RegionXmlElement convertToXmlElement(ImmutableLinkedRegion node) {
        ValidationUtils.checkNull(node);

        Region region = node.getRegion();
        // Root nodes have no parent, so their element gets a null parent id.
        String parentId = node.getParent() != null ? REGION_ID_STRINGER.toString(node.getParent().getRegion().getId()) : null;

        return new RegionXmlElement(
            REGION_ID_STRINGER.toString(region.getId()),
            region.getLongName(),
            region.getShortName(),
            REGION_TYPE_STRINGER.toString(region.getType()),
            parentId);
    }
}
