/*
 * Describes one drilldown menu entry: its title, description, order weight, the action listeners
 * it offers, and the indices where separators go. The constructor copies both lists into its own,
 * so later changes to the caller's lists have no effect, but the getters return these internal
 * lists directly. compareTo sorts a higher preferredOrder first and breaks ties by title.
 */
package com.melritix.lanet.client.ui.netflow.reporting.drilldowns;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a drilldown menu entry and its actions.
 */
public class FlexDrilldownOptions implements Comparable<FlexDrilldownOptions> {

    private final String menuTitle;
    /**
     * Explanation of what the report will show.
     */
    private final String description;
    private final int preferredOrder;
    /**
     * Indices into drilldownActionListeners; when a submenu is built, a separator is added before
     * the item at each listed index.
     */
    private final List<Integer> preferredSeparators = new ArrayList<>();
    private final List<FlexDrilldownActionListener> drilldownActionListeners = new ArrayList<>();

    /**
     * Both lists must be non-null, and their elements are copied as given, duplicates included.
     */
    public FlexDrilldownOptions(String menuTitle, String description, int preferredOrder, List<FlexDrilldownActionListener> drilldownActionListeners, List<Integer> preferredSeparators) {
        ValidationUtils.checkNull(drilldownActionListeners);
        ValidationUtils.checkNull(preferredSeparators);

        this.menuTitle = menuTitle;
        this.description = description;
        this.preferredOrder = preferredOrder;
        this.drilldownActionListeners.addAll(drilldownActionListeners);
        this.preferredSeparators.addAll(preferredSeparators);
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public String getDescription() {
        return description;
    }

    public int getPreferredOrder() {
        return preferredOrder;
    }

    public List<FlexDrilldownActionListener> getDrilldownActionListeners() {
        return drilldownActionListeners;
    }

    public List<Integer> getPreferredSeparators() {
        return preferredSeparators;
    }

    @Override
    public String toString() {
        return "FlexDrilldownOptions{" +
                "menuTitle='" + menuTitle + '\'' +
                ", description='" + description + '\'' +
                ", preferredOrder=" + preferredOrder +
                ", preferredSeparators=" + preferredSeparators +
                ", drilldownActionListeners=" + drilldownActionListeners +
                '}';
    }

    @Override
    public int compareTo(FlexDrilldownOptions otherOptions) {
        // A null argument ranks after this object.
        if (otherOptions == null) {
            return 1;
        } else if (otherOptions == this) {
            return 0;
        } else {
            if (this.preferredOrder == otherOptions.preferredOrder) {
                // Equal orders fall back to alphabetical title order, which needs this object's
                // menuTitle to be non-null.
                return this.menuTitle.compareTo(otherOptions.menuTitle);
            } else {
                // Subtracting in reverse gives descending order: with this at 5 and the other at
                // 2, 2 - 5 = -3, so this one sorts first.
                return otherOptions.preferredOrder - this.preferredOrder;
            }
        }
    }
}
