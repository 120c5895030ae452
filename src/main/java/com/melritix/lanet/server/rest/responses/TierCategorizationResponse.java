package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * A tier categorization: its id and name, whether it is the selected one, and its categories as it
 * names them.
 */
public class TierCategorizationResponse extends MetadataWrappedResponse {

    private final String id;
    private final String name;
    private final boolean selected;
    private final List<TierCategoryResponse> categories;

    public TierCategorizationResponse(String id, String name, boolean selected, List<TierCategoryResponse> categories) {
        this.id = id;
        this.name = name;
        this.selected = selected;
        this.categories = categories;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public List<TierCategoryResponse> getCategories() {
        return categories;
    }
}
