/*
 * Extends SankeyRequest with mutable settings for a site-to-site view: a ticket, source and
 * destination site names, a cap on top applications and two display flags. Each field starts null
 * after the no-argument constructor and changes only through its setter, so readers must treat
 * null as not supplied.
 */
package com.melritix.lanet.server.rest.requests;

public class SiteToSiteSankeyRequest extends SankeyRequest {

    private String ticket;
    private String srcSite;
    private String dstSite;
    /**
     * Boxed Integer: null means no cap was given, and no range check is made here, so zero or
     * negative values pass through.
     */
    private Integer maxNumberOfTopApplicationsToShow;

    public SiteToSiteSankeyRequest() {
        super();
    }

    /**
     * Declared after the constructor, which has no effect on behaviour; both flags start null
     * rather than false.
     */
    private Boolean showRemainingApplicationsAsOther;
    private Boolean hideSmartProbeData;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getSrcSite() {
        return srcSite;
    }

    public void setSrcSite(String srcSite) {
        this.srcSite = srcSite;
    }

    public String getDstSite() {
        return dstSite;
    }

    public void setDstSite(String dstSite) {
        this.dstSite = dstSite;
    }
    public Boolean getShowRemainingApplicationsAsOther() {
        return showRemainingApplicationsAsOther;
    }

    public void setShowRemainingApplicationsAsOther(Boolean showRemainingApplicationsAsOther) { this.showRemainingApplicationsAsOther=showRemainingApplicationsAsOther;}

    public Boolean getHideSmartProbeData() {
        return hideSmartProbeData;
    }

    public void setHideSmartProbeData(Boolean hideSmartProbeData) { this.hideSmartProbeData=hideSmartProbeData;}

    public Integer getMaxNumberOfTopApplicationsToShow() {
        return maxNumberOfTopApplicationsToShow;
    }

    public void setMaxNumberOfTopApplicationsToShow(Integer maxNumberOfTopApplicationsToShow) { this.maxNumberOfTopApplicationsToShow = maxNumberOfTopApplicationsToShow;}
}
