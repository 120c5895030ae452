package com.melritix.lanet.client.ui.pfr.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One traffic class of a PfR (IWAN) domain policy as edited in the wizard: its name, the DSCP
 * matches with their policies, and the paths the class prefers, in order of preference.
 * The match list is handed out live, so the matches table edits it in place.
 */
public class ClassPolicy {

    private final String name;
    private final Vector<PolicyMatch> matches;
    private List<String> pathPreferences = new ArrayList<>();

    /** A new class with no matches yet. */
    public ClassPolicy(String name) {
        this(name, new ArrayList<PolicyMatch>());
    }

    public ClassPolicy(String name, List<PolicyMatch> matches) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.matches = new Vector<>(matches == null ? new ArrayList<PolicyMatch>() : matches);
    }

    public String getName() {
        return name;
    }

    /** The class's matches; changes to this list change the class. */
    public Vector<PolicyMatch> getMatches() {
        return matches;
    }

    /** The preferred paths, primary first; never null. */
    public List<String> getPathPreferences() {
        return pathPreferences;
    }

    public void setPathPreferences(List<String> pathPreferences) {
        this.pathPreferences = pathPreferences == null ? new ArrayList<>() : new ArrayList<>(pathPreferences);
    }

    @Override
    public String toString() {
        return name;
    }
}
