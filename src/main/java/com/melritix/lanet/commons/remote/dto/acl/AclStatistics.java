/*
 * Groups the per-entry statistics of one access list under an id and a type; entries are added one
 * at a time through putEntryStatistic and read back as a map.
 */
package com.melritix.lanet.commons.remote.dto.acl;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class AclStatistics implements Serializable {

    private Map<Integer, AclEntryStatistic> entryStatistics;
    private String id;
    private String type;

    public AclStatistics(String mapTag, String type) {
        this.id = mapTag;
        this.type = type;
        // A TreeMap keeps entries ordered by ascending sequence number, so iterating
        // getEntryStatistics follows entry order; putting a second statistic under an existing
        // number replaces the first one.
        this.entryStatistics = new TreeMap<>();
    }

    // Key is the sequence number of the access-list entry
    public void putEntryStatistic(Integer sequenceNumber, AclEntryStatistic statistic) {
        this.entryStatistics.put(sequenceNumber, statistic);
    }

    public Map<Integer, AclEntryStatistic> getEntryStatistics() {
        return entryStatistics;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
