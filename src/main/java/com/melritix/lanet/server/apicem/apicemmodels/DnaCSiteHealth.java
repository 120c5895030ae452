package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Health of one site (/dna/intent/api/v1/site-health). The site is keyed by its name, and its
 * score is the share of healthy network devices at the site. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnaCSiteHealth implements DnaCEntityHealthScore {
    private String siteName;
    private String siteType;
    /**
     * Boxed Long, so a site reported without the figure stays null.
     */
    private Long healthyNetworkDevicePercentage;

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteType() {
        return siteType;
    }

    public void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    public Long getHealthyNetworkDevicePercentage() {
        return healthyNetworkDevicePercentage;
    }

    public void setHealthyNetworkDevicePercentage(Long healthyNetworkDevicePercentage) {
        this.healthyNetworkDevicePercentage = healthyNetworkDevicePercentage;
    }

    /**
     * Returns the site name, which is how sites are matched to the recordset rows.
     */
    @Override
    public String getEntityKey() {
        return this.siteName;
    }

    /**
     * Throws {@link HealthScoreNotFoundException} when the site carries no healthy device
     * percentage.
     */
    @Override
    public Long getEntityHealthScore() throws HealthScoreNotFoundException {
        if (healthyNetworkDevicePercentage == null) {
            throw new HealthScoreNotFoundException();
        }
        return healthyNetworkDevicePercentage;
    }

    @Override
    public String toString() {
        return "DnaCSiteHealth{" +
                "siteName='" + siteName + '\'' +
                ", siteType='" + siteType + '\'' +
                ", healthyNetworkDevicePercentage=" + healthyNetworkDevicePercentage +
                '}';
    }
}
