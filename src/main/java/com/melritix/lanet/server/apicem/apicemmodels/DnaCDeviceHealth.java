/*
 * Jackson-bound health record for one network device that also implements DnaCEntityHealthScore,
 * so callers can treat it as a key plus a single score. The key is the device id. The score is
 * taken from the healthScore list by finding the entry typed "overall", and a checked exception
 * reports when no such entry exists. The nested HealthScore type holds each list entry, and both
 * classes skip unknown JSON keys.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DnaCDeviceHealth implements DnaCEntityHealthScore {
    private String id;
    private String managementIpAddress;
    private String name;
    private String deviceMacAddress;
    private String deviceModelType;
    /**
     * The list can hold several typed scores, but only the "overall" one feeds
     * getEntityHealthScore. If several entries are typed "overall", the one earliest in the list
     * wins.
     */
    private List<HealthScore> healthScore;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getManagementIpAddress() {
        return managementIpAddress;
    }

    public void setManagementIpAddress(String managementIpAddress) {
        this.managementIpAddress = managementIpAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceModelType() {
        return deviceModelType;
    }

    public void setDeviceModelType(String deviceModelType) {
        this.deviceModelType = deviceModelType;
    }

    public List<HealthScore> getHealthScore() {
        return healthScore;
    }

    public void setHealthScore(List<HealthScore> healthScore) {
        this.healthScore = healthScore;
    }

    /**
     * Returns the score of the {@code healthScore} entry whose {@code healthType} is {@code "overall"}
     * (case-insensitive), or throws {@link HealthScoreNotFoundException} if there is none.
     */
    @Override
    public Long getEntityHealthScore() throws HealthScoreNotFoundException {
        // If healthScore was never set, this stream call throws NullPointerException instead of
        // HealthScoreNotFoundException. Entries with a null healthType are skipped, because
        // equalsIgnoreCase(null) is false. For example, [{SYSTEM, 7}, {Overall, 9}] yields 9, and
        // a null score on the matching entry is returned as null.
        return healthScore.stream()
                .filter(healthScore -> "overall".equalsIgnoreCase(healthScore.healthType))
                .findFirst().orElseThrow(HealthScoreNotFoundException::new)
                .getScore();
    }

    @Override
    public String getEntityKey() {
        // The device id is used as the key, not the name or the management address.
        return this.id;
    }

    @Override
    public String toString() {
        return "DnaCDeviceHealth{" +
                "id='" + id + '\'' +
                ", managementIpAddress='" + managementIpAddress + '\'' +
                ", name='" + name + '\'' +
                ", deviceMacAddress='" + deviceMacAddress + '\'' +
                ", deviceModelType='" + deviceModelType + '\'' +
                ", healthScore=" + healthScore +
                '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HealthScore {
        private String healthType;
        private String reason;
        /**
         * The score is a boxed Long, so a missing score stays null and passes through
         * getEntityHealthScore unchanged.
         */
        private Long score;

        public String getHealthType() {
            return healthType;
        }

        public void setHealthType(String healthType) {
            this.healthType = healthType;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public Long getScore() {
            return score;
        }

        public void setScore(Long score) {
            this.score = score;
        }

        @Override
        public String toString() {
            return "HealthScore{" +
                    "healthType='" + healthType + '\'' +
                    ", reason='" + reason + '\'' +
                    ", score=" + score +
                    '}';
        }
    }
}
