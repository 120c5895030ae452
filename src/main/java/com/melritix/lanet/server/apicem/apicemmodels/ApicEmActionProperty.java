/*
 * Jackson-bound holder for one action's property settings: five string levels or preferences and
 * two boolean flags, filled through the setters and read back through the getters with no logic in
 * between. Unknown JSON keys are dropped instead of failing the read, so extra fields in a
 * response do not break parsing.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmActionProperty {
    private String trustLevel;
    private String relevanceLevel;
    /**
     * This is a primitive boolean, so a response that omits the key leaves it false rather than
     * null. Callers cannot tell an absent flag from a false one.
     */
    private boolean pathControlFlag;
    private boolean pathPreferenceFlag;
    private String priorityLevel;
    private String experienceLevel;
    /**
     * This is stored apart from pathPreferenceFlag above, and the two are set independently with
     * no check that they agree.
     */
    private String pathPreference;

    public String getTrustLevel() {
        return trustLevel;
    }

    public void setTrustLevel(String trustLevel) {
        this.trustLevel = trustLevel;
    }

    public String getRelevanceLevel() {
        return relevanceLevel;
    }

    public void setRelevanceLevel(String relevanceLevel) {
        this.relevanceLevel = relevanceLevel;
    }

    public boolean isPathControlFlag() {
        return pathControlFlag;
    }

    public void setPathControlFlag(boolean pathControlFlag) {
        this.pathControlFlag = pathControlFlag;
    }

    public boolean isPathPreferenceFlag() {
        return pathPreferenceFlag;
    }

    public void setPathPreferenceFlag(boolean pathPreferenceFlag) {
        this.pathPreferenceFlag = pathPreferenceFlag;
    }

    public String getPriorityLevel() {
        return priorityLevel;
    }

    public void setPriorityLevel(String priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    public String getExperienceLevel() {
        return experienceLevel;
    }

    public void setExperienceLevel(String experienceLevel) {
        this.experienceLevel = experienceLevel;
    }

    public String getPathPreference() {
        return pathPreference;
    }

    public void setPathPreference(String pathPreference) {
        this.pathPreference = pathPreference;
    }
}
