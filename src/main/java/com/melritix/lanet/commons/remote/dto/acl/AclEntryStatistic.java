/*
 * Serializable holder for the statistics of one access-list entry. The id and entry number are
 * fixed at construction, while the match count and configuration text start as null and are filled
 * in later through their setters.
 */
package com.melritix.lanet.commons.remote.dto.acl;

import java.io.Serializable;

public class AclEntryStatistic implements Serializable {

    private String id;
    private Integer entryNumber;
    private Long matches;
    private String configuration;

    public AclEntryStatistic(String id, Integer entryNumber) {
        this.id = id;
        this.entryNumber = entryNumber;
    }

    public Long getMatches() {
        return matches;
    }

    public void setMatches(Long matches) {
        this.matches = matches;
    }

    public String getId() {
        return id;
    }

    public Integer getEntryNumber() {
        return entryNumber;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }
}
