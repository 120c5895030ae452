package com.melritix.lanet.server.core.sdaccess;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A scalable group of DNA Center (customer-facing-service scalablegroup): its name and the
 * security group tag (SGT) that marks its traffic. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScalableGroup {
    private String name;
    private Long securityGroupTag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSecurityGroupTag() {
        return securityGroupTag;
    }

    public void setSecurityGroupTag(Long securityGroupTag) {
        this.securityGroupTag = securityGroupTag;
    }
}
