/*
 * Carries a site id string for a REST status request or response, marked required in the Swagger
 * model. The constructor and the setter both run a null check with the same message.
 */
package com.melritix.lanet.server.rest.status;

import com.melritix.commons.util.ValidationUtils;

import io.swagger.annotations.ApiModelProperty;

public class SiteStatusEntityIdPojo {
    @ApiModelProperty(required = true)
    private String siteId;

    public SiteStatusEntityIdPojo() {
    }

    public SiteStatusEntityIdPojo(String siteId) {
        ValidationUtils.checkNull(siteId, "A siteId must be provided.");
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        ValidationUtils.checkNull(siteId, "A siteId must be provided.");
        this.siteId = siteId;
    }
}
