/*
 * Holds the data that JAXB binds to a tiers XML root element: one selected categorization id plus
 * two lists, each written inside a required wrapper element. Callers fill it through the
 * three-argument constructor or the setters, and read it through the getters. The mapping
 * annotations sit on the private fields, so the element names come from there rather than from the
 * accessor names. Equality and hashing cover all three fields, and a nested class holds a single
 * category id string.
 */
package com.melritix.lanet.commons.core.site;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "tiers")
public class TiersXMLContainer {
    /**
     * Declared as the fileFormatVersion attribute with the fixed value 1. Being static and final,
     * it has no setter and is shared by every instance.
     */
    @XmlAttribute(name = "fileFormatVersion")
    public static final String VERSION = "1";

    @XmlElement(name = "selectedTierCategorizationId")
    private CategorizationIdXmlElement selectedCategorizationId;

    /**
     * JAXB needs a no-argument constructor to create the object before it fills the fields during
     * unmarshalling. Until then, all three fields stay null.
     */
    public TiersXMLContainer() { }

    public TiersXMLContainer(CategorizationIdXmlElement selectedCategorizationId, List<CategoryXmlElement> categoryIds,
                             List<TierCategorizationXmlElement> categorizationXmlElements) {
        this.selectedCategorizationId = selectedCategorizationId;
        this.categoryIds = categoryIds;
        this.categorizationXmlElements = categorizationXmlElements;
    }

    public CategorizationIdXmlElement getSelectedCategorizationId() {
        return selectedCategorizationId;
    }

    public void setSelectedTierCategorizationId(CategorizationIdXmlElement selectedCategorizationId) {
        this.selectedCategorizationId = selectedCategorizationId;
    }

    @XmlElementWrapper(name = "tierCategories", required = true)
    @XmlElement(name = "tierCategoryId")
    private List<CategoryXmlElement> categoryIds;

    public List<CategoryXmlElement> getTierCategoriesList() {
        return categoryIds;
    }

    public void setTierCategories(List<CategoryXmlElement> categoryIds) {
        this.categoryIds = categoryIds;
    }

    @XmlElementWrapper(name = "tierCategorizations", required = true)
    @XmlElement(name = "tierCategorization")
    private List<TierCategorizationXmlElement> categorizationXmlElements;

    public List<TierCategorizationXmlElement> getTierCategorizationXmlElementsList() {
        return categorizationXmlElements;
    }

    /**
     * Compares all three fields with their own equals. List comparison follows the List contract,
     * so the same items in a different order make two containers unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TiersXMLContainer that = (TiersXMLContainer) o;

        if (!selectedCategorizationId.equals(that.selectedCategorizationId)) return false;
        if (!categoryIds.equals(that.categoryIds)) return false;
        return categorizationXmlElements.equals(that.categorizationXmlElements);
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes with the multiply-by-31 scheme, over the same fields
        // that equals compares.
        int result = selectedCategorizationId.hashCode();
        result = 31 * result + categoryIds.hashCode();
        result = 31 * result + categorizationXmlElements.hashCode();
        return result;
    }

    public void setTierCategorizationXmlElements(List<TierCategorizationXmlElement> categorizationXmlElements) {
        this.categorizationXmlElements = categorizationXmlElements;
    }

    /**
     * Binds one category id as the categoryId child. Equality and hashing rest on that string
     * alone, so two elements with the same id are interchangeable within a list.
     */
    @XmlRootElement
    @XmlType(propOrder = "categoryId")
    public static class CategoryXmlElement {
        private String categoryId;

        public CategoryXmlElement() { }

        public CategoryXmlElement(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CategoryXmlElement that = (CategoryXmlElement) o;

            return categoryId.equals(that.categoryId);
        }

        @Override
        public int hashCode() {
            return categoryId.hashCode();
        }
    }
}
