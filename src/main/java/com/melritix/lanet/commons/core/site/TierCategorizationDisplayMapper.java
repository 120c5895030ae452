package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

/**
 * Maps tier category ids to display text for one named categorization. Its fields are not changed
 * after construction.
 */
public class TierCategorizationDisplayMapper {
    private final String id;
    private final String name;
    private final Map<String, String> displayValueMap;

    /**
     * Immutable class containing the display value of a tier categorization.
     * All parameters must not be null.
     *
     * @param id unique id of the tier categorization
     * @param name name of the tier categorization
     * @param displayValueMap map containing all tier category ids and their respective descriptions.
     *                        Each tier category id cannot be null.
     */
    public TierCategorizationDisplayMapper(String id, String name, Map<String, String> displayValueMap) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(displayValueMap);
        this.id = id;
        this.name = name;
        // getDisplayValue reads only this frozen map.
        this.displayValueMap = new ImmutableMapBuilder<>(displayValueMap).freeze();
    }

    /**
     * Return the description of a tier category
     *
     * @param tierCategoryId unique id of the tier category
     * @return description of the tier category with the specified id
     */
    public String getDisplayValue(String tierCategoryId) {
        // Returns null for an id with no entry. TierConverter treats null as a category missing
        // from this categorization.
        return displayValueMap.get(tierCategoryId);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
