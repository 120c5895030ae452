/*
 * Maps a flex key and its values to the entities that match.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import java.util.Set;

public interface FlexFilterEntityResolver {

    public Set<FlexFilterEntity> getEntities(String flexSyntax, Set<String> values) throws InvalidFlexExpressionException;

}
