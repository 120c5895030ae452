/*
 * Groups a named, non-empty list of EpicVersion values and builds one EpicVersionHandler per
 * version from it. The constructors reject a null name, a null list or an empty list, and keep the
 * versions as an immutable list, so isEmpty returns false for any instance they build.
 * createHandlers returns the handlers in reverse list order. supportsNodes asks only the last
 * listed version. toString returns the given name.
 */
package com.melritix.epic.impl.common;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EpicVersionDesc {

    
    //================================================================================
    // Properties
    //================================================================================    
    
    private final String name;
    
    private final ImmutableList<EpicVersion> versions;
    
    
    //================================================================================
    // Constructors
    //================================================================================    
    
    public EpicVersionDesc(String name, EpicVersion... versions) {
        // An empty varargs call becomes an empty list and is rejected by the other constructor's
        // empty check.
        this(name, Arrays.asList(versions));
    }
    
    public EpicVersionDesc(String name, List<EpicVersion> versions) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (versions == null) {
            throw new IllegalArgumentException("versions is null");
        }
        if (versions.isEmpty()) {
            throw new IllegalArgumentException("versions is empty");
        }
        this.name = name;
        this.versions = CollectionUtils.toImmutableList(versions);
    }
    
    
    //================================================================================
    // Accessors
    //================================================================================    

    public List<EpicVersionHandler> createHandlers(int dataMagicNumber) {
        List<EpicVersionHandler> handlers = new ArrayList<>(versions.size());
        for (EpicVersion version : versions) {
            // Each handler is inserted at index 0, which reverses the order: versions [V3, V4]
            // give [V4 handler, V3 handler].
            handlers.add(0, version.createHandler(dataMagicNumber));
        }
        return handlers;
    }
    
    public boolean isEmpty() {
        return versions.isEmpty();
    }
    
    public boolean supportsNodes() {
        // Only the last version decides. For V3_AND_LATER that is V4, so V3's answer is never
        // consulted.
        return !versions.isEmpty()  && versions.get(versions.size() - 1).supportsNodes();
    }
    
    
    //================================================================================
    // Object Protocol
    //================================================================================    

    @Override
    public String toString() {
        return name;
    }

}
