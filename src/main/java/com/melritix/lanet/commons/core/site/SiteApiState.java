/*
 * Mutable holder for one Boolean flag that starts false. The copy constructor reads the flag from
 * another instance, so a null argument throws NullPointerException.
 */
package com.melritix.lanet.commons.core.site;

public class SiteApiState {
    
    private Boolean configuredByUser = false;
    
    public SiteApiState() {
    }
    
    public SiteApiState(SiteApiState state) {
        this.configuredByUser = state.isConfiguredByUser();
    }
    
    public SiteApiState(Boolean configuredByUser) {
        this.configuredByUser = configuredByUser;
    }

    public Boolean isConfiguredByUser() {
        return configuredByUser;
    }

    public void setConfiguredByUser(Boolean configuredByUser) {
        this.configuredByUser = configuredByUser;
    }
}
