/*
 * Holds a flex search as a list of FilterElementRequest items, either set by Jackson or converted
 * from a ComposedFilter. toString renders the search back as text.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.ComposedFilter;

import java.util.List;
import java.util.stream.Collectors;

public class FlexSearchRequest {

  private List<FilterElementRequest> elements;

  public FlexSearchRequest() {

  }

  /**
   * Builds one FilterElementRequest per filter element from its name, the string form of its
   * operator and its values, in the iteration order of the element map's values.
   */
  public FlexSearchRequest(ComposedFilter flexSearch) {
    ValidationUtils.checkNull(flexSearch);
    this.elements = flexSearch.getElements().values()
                              .stream()
                              .map(e -> new FilterElementRequest(e.getName(), e.getOperator()
                                                                               .getOperatorString(),
                                                                 e.getValues()))
                              .collect(Collectors.toList());
  }

  public FlexSearchRequest(List<FilterElementRequest> elements) {
    this.elements = elements;
  }

  public List<FilterElementRequest> getElements() {
    return elements;
  }

  public void setElements(List<FilterElementRequest> elements) {
    this.elements = elements;
  }

  /**
   * Joins the parts with " & "; each part is the identifier, operator and values concatenated
   * without spaces.
   */
  @Override
  public String toString() {
    return elements.stream()
                   .map(e -> e.getIdentifier() + e.getOperator() + e.getValues())
                   .collect(Collectors.joining(" & "));
  }
}
