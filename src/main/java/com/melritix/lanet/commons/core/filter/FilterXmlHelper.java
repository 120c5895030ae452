/*
 * Converts between the XML shapes handled by FilterPersistence and the in-memory filter types. One
 * overload pair handles a whole saved filter and another a single filter condition. The
 * whole-filter converters call the single-condition ones for each element, so every condition's
 * operator passes through FilterOperator in both directions.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.FilterXmlElement.SingleFilterXmlElement;

import java.util.Collection;
import java.util.stream.Collectors;

public class FilterXmlHelper {

    /**
     * An unknown operator string in any child element throws IllegalArgumentException from
     * FilterOperator, which fails the conversion of the whole saved filter.
     */
    public static SavedFilter convert(FilterXmlElement filterXmlElement) {
        ValidationUtils.checkNull(filterXmlElement);
        Collection<SingleFilterXmlElement> filterElements = filterXmlElement.getComposedFilter();
        ComposedFilter.Builder builder = ComposedFilter.getBuilder();

        for (SingleFilterXmlElement singleFilterXmlElement : filterElements) {
            FilterElement filterElement = convert(singleFilterXmlElement);
            builder.addFilterElement(filterElement);
        }

        return new SavedFilter(
                filterXmlElement.getKey(), filterXmlElement.getName(),
                filterXmlElement.getDescription(), filterXmlElement.getCreatedByUser(),
                filterXmlElement.isIsPublic(), builder.build());
    }

    public static FilterXmlElement convert(SavedFilter savedFilter) {
        ValidationUtils.checkNull(savedFilter);
        ComposedFilter composedFilter = savedFilter.getComposedFilter();
        // Only the values of the composed filter's element map are written, in that map's
        // iteration order; the method reference resolves to the FilterElement overload.
        Collection<SingleFilterXmlElement> composedFilterList =
                composedFilter
                        .getElements()
                        .values()
                        .stream()
                        .map(FilterXmlHelper::convert)
                        .collect(Collectors.toList());

        return new FilterXmlElement(
                savedFilter.getKey(),
                savedFilter.getName(),
                savedFilter.getDescription(),
                savedFilter.getCreatedByUser(),
                savedFilter.isPublic(),
                composedFilterList);
    }

    public static FilterElement convert(SingleFilterXmlElement singleFilterXmlElement) {
        ValidationUtils.checkNull(singleFilterXmlElement);
        // The values become an immutable set, so a value listed twice in the XML is kept only
        // once.
        return new FilterElement(
                singleFilterXmlElement.getKey(),
                FilterOperator.fromOperatorString(singleFilterXmlElement.getOperator()),
                CollectionUtils.toImmutableSet(singleFilterXmlElement.getValues()));

    }

    public static SingleFilterXmlElement convert(FilterElement filterElement) {
        ValidationUtils.checkNull(filterElement);
        // The FilterElement's name is stored as the XML element's key, mirroring the read path,
        // which builds a FilterElement from getKey.
        return new SingleFilterXmlElement(
                filterElement.getName(),
                filterElement.getOperator().getOperatorString(),
                filterElement.getValues());
    }
}
