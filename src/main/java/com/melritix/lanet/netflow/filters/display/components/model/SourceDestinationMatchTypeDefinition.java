package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Defines a set of source-destination match types.
 */
@Immutable
public class SourceDestinationMatchTypeDefinition implements Serializable
{
    /**
     * This builder can be used to create new instances of
     * SourceDestinationMatchTypeDefinition.
     *
     * add can be used repeatedly to add new match types, and build()
     * creates a new SourceDestinationMatchTypeDefinition from the
     * match types that have been added.
     */
    public static class Builder
    {
        /**
         * build() copies this map, so the builder can keep being used. Further add calls do not
         * affect definitions that were already built.
         */
        private EnumMap<SourceDestinationMatchType, String> matchTypeMap = new EnumMap<SourceDestinationMatchType, String>(
                SourceDestinationMatchType.class);

        /**
         * Adds a match type to the match type definition.
         * 
         * @param matchType Match type to add
         * @param description Description to use for the match type
         * @return This builder, after adding the specified match type
         */
        public Builder add(SourceDestinationMatchType matchType, String description)
        {
            ValidationUtils.checkNull(matchType);
            ValidationUtils.checkNull(description);
            // Adding a match type a second time replaces its earlier description.
            matchTypeMap.put(matchType, description);
            return this;
        }

        /**
         * Builds a new instance of SourceDestinationMatchTypeDefinition,
         * containing the match types that have been added so far. Calling this
         * method, and then continuing to use the add method, will not affect
         * previously-constructed instances of SourceDestinationMatchTypeDefinition.
         * 
         * @return A new instance of SourceDestinationMatchTypeDefinition
         */
        public SourceDestinationMatchTypeDefinition build()
        {
            return new SourceDestinationMatchTypeDefinition(matchTypeMap);
        }
    }

    // Match types are mapped to their descriptions. Match type can be used to
    // get the description for that type,
    // and to test whether that type is supported.
    private EnumMap<SourceDestinationMatchType, String> matchTypeMap;

    // Map descriptions to match types
    private Map<String, SourceDestinationMatchType> descriptionToMatchTypeMap;

    /**
     * Both maps are filled in one pass over the builder's map, which is in enum order. If two
     * match types share a description, the reverse map keeps the later one, so
     * getTypeFromDescription can only return that one.
     */
    private SourceDestinationMatchTypeDefinition(
            EnumMap<SourceDestinationMatchType, String> matchTypeMap)
    {
        // Create copies of match types and their descriptions
        this.matchTypeMap = new EnumMap<SourceDestinationMatchType, String>(
                SourceDestinationMatchType.class);

        descriptionToMatchTypeMap = new HashMap<String, SourceDestinationMatchType>();
        for (Map.Entry<SourceDestinationMatchType, String> entry : matchTypeMap.entrySet())
        {
            this.matchTypeMap.put(entry.getKey(), entry.getValue());
            descriptionToMatchTypeMap.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Indicates whether the match type is supported by this class.
     * 
     * @param matchType Match type to check
     * @return true if the match type is supported, false otherwise
     */
    public boolean isSupported(SourceDestinationMatchType matchType)
    {
        // A null match type yields false, because an EnumMap never holds a null key.
        return matchTypeMap.keySet().contains(matchType);
    }

    /**
     * Returns the set of supported filter types.
     * @return set of supported filter types.
     */
    public Set<SourceDestinationMatchType> getSupportedTypes()
    {
        return matchTypeMap.keySet();
    }

    /**
     * Gets the description that matches the specified match type.
     * @param matchType A supported match type
     * @return Description that matches the specified match type
     */
    public String getDescription(SourceDestinationMatchType matchType)
    {
        String description = matchTypeMap.get(matchType);
        // Since add rejects null descriptions, null here means the type was never added. A null
        // matchType also reaches this branch and throws NullPointerException from
        // matchType.name().
        if (description == null)
        {
            throw new IllegalArgumentException(matchType.name()
                    + " is not supported by this class");
        }
        return description;
    }

    /**
     * Gets the match type that matches the specified description.
     * @param description A match type description
     * @return The type that matches the specified description
     */
    public SourceDestinationMatchType getTypeFromDescription(String description)
    {
        ValidationUtils.checkNull(description);
        // The lookup is exact and case-sensitive, against the descriptions given to the builder.
        SourceDestinationMatchType type = descriptionToMatchTypeMap.get(description);
        if (type == null)
        {
            throw new IllegalArgumentException(description
                    + " is not supported by this class");
        }
        return type;
    }
}
