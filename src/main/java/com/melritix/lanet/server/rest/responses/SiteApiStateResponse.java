/*
 * Holds one mutable flag telling whether the site API was configured by the user.
 */
package com.melritix.lanet.server.rest.responses;

public class SiteApiStateResponse {
    /**
     * The no-argument constructor leaves this false; the other constructor and the setter can
     * still set null.
     */
    private Boolean configuredByUser = false;

    public SiteApiStateResponse(){
    }

    public SiteApiStateResponse(Boolean configuredByUser) {
        this.configuredByUser = configuredByUser;
    }

    public Boolean isConfiguredByUser() {
        return configuredByUser;
    }

    public void setConfiguredByUser(Boolean configuredByUser) {
        this.configuredByUser = configuredByUser;
    }
}
