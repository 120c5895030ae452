/*
 * Static translations between the in-memory tier model and the XML container objects, used in both
 * directions. For saving, TierCategory lists and display mappers become XML elements. For loading,
 * XML elements become new TierCategory objects and display mappers. A category travels through the
 * file as its id alone, so sites are not written and loaded categories start empty. Category ids
 * inside a categorization are checked against the known categories, and entries that don't match
 * are logged and skipped instead of failing the conversion.
 */
package com.melritix.lanet.commons.core.site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierConverter {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Keeps only each category's id, in list order.
     */
    public static List<TiersXMLContainer.CategoryXmlElement> convertToCategoryXmlElementList(List<TierCategory> tierCategories) {
        List<TiersXMLContainer.CategoryXmlElement> categoryXmlElements = tierCategories.stream().map((tierCategory) ->
                new TiersXMLContainer.CategoryXmlElement(tierCategory.getId())).collect(Collectors.toList());
        return categoryXmlElements;
    }

    /**
     * Builds one element per mapper, holding a pair for each category the mapper has a display
     * value for, in tierCategories order. For example, with categories [A, B] and a mapper that
     * has only A mapped to "Gold", the element holds one pair (A, "Gold") and a warning is logged
     * for B.
     */
    public static List<TierCategorizationXmlElement> convertToTierCategorizationXmlElement(List<TierCategorizationDisplayMapper> tierCategorizationDisplayMappers,
                                                                                List<TierCategory> tierCategories) {
        List<TierCategorizationXmlElement> tierCategorizationXmlElements = new ArrayList<>();
        for (TierCategorizationDisplayMapper tierCategorizationDisplayMapper : tierCategorizationDisplayMappers) {
            List<TierCategorizationXmlElement.CategorizationXmlElement> categorizationXmlElements = new ArrayList<>();
            for (TierCategory tierCategory : tierCategories) {
                String displayValue = tierCategorizationDisplayMapper.getDisplayValue(tierCategory.getId());
                // A null display value means this mapper has no entry for the category, so it is
                // skipped.
                if (displayValue != null) {
                    TierCategorizationXmlElement.CategorizationXmlElement categorizationXmlElement = new TierCategorizationXmlElement.CategorizationXmlElement(
                            tierCategory.getId(), displayValue);
                    categorizationXmlElements.add(categorizationXmlElement);
                } else {
                    LOGGER.warn("Tier category id: " + tierCategory.getId() + " does not exist.");
                }
            }
            // Added even when no pairs matched, so a categorization keeps its id and name with an
            // empty list.
            TierCategorizationXmlElement tierCategorizationXmlElement =
                    new TierCategorizationXmlElement(tierCategorizationDisplayMapper.getId(),
                            tierCategorizationDisplayMapper.getName(),
                            categorizationXmlElements);
            tierCategorizationXmlElements.add(tierCategorizationXmlElement);
        }
        return tierCategorizationXmlElements;
    }

    public static List<TierCategory> convertToTierCategoryList(List<TiersXMLContainer.CategoryXmlElement> categoryXmlElements) {
        List<TierCategory> tierCategories = categoryXmlElements.stream().map((categoryXmlElement ->
                new TierCategory(categoryXmlElement.getCategoryId(), new ArrayList<>()))).collect(Collectors.toList());
        return tierCategories;
    }

    public static List<TierCategorizationDisplayMapper> convertToTierCategorizationDisplayMapperList(List<TierCategorizationXmlElement> tierCategorizationXmlElements, Set<TierCategory> tierCategories) {
        List<TierCategorizationDisplayMapper> tierCategorizationDisplayMappers = new ArrayList<>();
        // Matching is done on id strings rather than on TierCategory objects, and a set keeps each
        // lookup cheap.
        Set<String> tierCategoryIds = tierCategories.stream().map(tierCategory -> tierCategory.getId()).collect(Collectors.toSet());
        for (TierCategorizationXmlElement tierCategorizationXmlElement : tierCategorizationXmlElements) {
            String id = tierCategorizationXmlElement.getCategorizationId();
            String name = tierCategorizationXmlElement.getCategorizationName();
            Map<String, String> displayValueMap = new HashMap<>();
            // A missing categories list gives a mapper with an empty display map.
            List<TierCategorizationXmlElement.CategorizationXmlElement> categorizationXmlElements = tierCategorizationXmlElement.getCategories() != null
                    ? tierCategorizationXmlElement.getCategories() : new ArrayList<TierCategorizationXmlElement.CategorizationXmlElement>();
            for (TierCategorizationXmlElement.CategorizationXmlElement categorizationXmlElement : categorizationXmlElements) {
                if (tierCategoryIds.contains(categorizationXmlElement.getCategoryId())) {
                    // If one category id appears twice in a categorization, the later display name
                    // replaces the earlier one.
                    displayValueMap.put(categorizationXmlElement.getCategoryId(), categorizationXmlElement.getDisplayName());
                } else {
                    LOGGER.error("Tier category id: " + categorizationXmlElement.getCategoryId() + " does not exist.");
                }
            }
            TierCategorizationDisplayMapper tierCategorizationDisplayMapper = new TierCategorizationDisplayMapper(id, name, displayValueMap);
            tierCategorizationDisplayMappers.add(tierCategorizationDisplayMapper);
        }
        return tierCategorizationDisplayMappers;
    }
}
