/*
 * JAXB-bound form of one stored tier categorization: its id, its name and a list of category-id
 * and display-name pairs, written in the propOrder sequence. JAXB fills instances through the
 * no-arg constructors and setters when reading. TierConverter uses the full constructors when
 * saving and turns read instances back into display mappers. equals and hashCode take all fields
 * into account, including the nested list.
 */
package com.melritix.lanet.commons.core.site;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Lets this type be marshalled as a root element on its own as well as in a list.
 */
@XmlRootElement
@XmlType(propOrder = { "categorizationId", "categorizationName", "categories" })
public class TierCategorizationXmlElement {

    private String categorizationId;
    private String categorizationName;
    // May be null after reading when the element has no categories; the converter treats null as
    // an empty list.
    private List<CategorizationXmlElement> categories;

    // JAXB needs a no-argument constructor to create an instance before setting its fields.
    public TierCategorizationXmlElement() {
    }

    public TierCategorizationXmlElement(String categorizationId, String categorizationName,
            List<CategorizationXmlElement> categories) {
        this.categorizationId = categorizationId;
        this.categorizationName = categorizationName;
        this.categories = categories;
    }

    public String getCategorizationId() {
        return categorizationId;
    }

    public void setCategorizationId(String categorizationId) {
        this.categorizationId = categorizationId;
    }

    public String getCategorizationName() {
        return categorizationName;
    }

    public void setCategorizationName(String categorizationName) {
        this.categorizationName = categorizationName;
    }

    public List<CategorizationXmlElement> getCategories() {
        return categories;
    }

    public void setCategories(List<CategorizationXmlElement> categories) {
        this.categories = categories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TierCategorizationXmlElement that = (TierCategorizationXmlElement) o;

        // Compares id, then name, then categories, dereferencing this instance's fields, so all
        // three are expected to be non-null.
        if (!categorizationId.equals(that.categorizationId)) {
            return false;
        }
        if (!categorizationName.equals(that.categorizationName)) {
            return false;
        }
        // List.equals compares element by element in order, so the same pairs in a different order
        // are not equal.
        return categories.equals(that.categories);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields with the usual 31 multiplier, so equal elements hash
        // alike.
        int result = categorizationId.hashCode();
        result = 31 * result + categorizationName.hashCode();
        result = 31 * result + categories.hashCode();
        return result;
    }

    // One category id paired with its display text, written id first.
    @XmlType(propOrder = { "categoryId", "displayName" })
    public static class CategorizationXmlElement {
        private String categoryId;
        private String displayName;

        public CategorizationXmlElement() {
        }

        public CategorizationXmlElement(String categoryId, String displayName) {
            this.categoryId = categoryId;
            this.displayName = displayName;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CategorizationXmlElement that = (CategorizationXmlElement) o;

            // Two pairs are equal only when both the category id and the display name match.
            if (!categoryId.equals(that.categoryId)) {
                return false;
            }
            return displayName.equals(that.displayName);
        }

        @Override
        public int hashCode() {
            int result = categoryId.hashCode();
            result = 31 * result + displayName.hashCode();
            return result;
        }
    }
}
