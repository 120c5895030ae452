/*
 * Mutable REST bean for an application group, filled either through setters or through the
 * three-argument constructor.
 */
package com.melritix.lanet.server.core.applications;

import java.util.ArrayList;
import java.util.List;

/**
 * The REST form of an application group: its id, name and member applications.
 */
public class ApplicationGroupPojo {
    private String id;
    private String name;
    /**
     * Starts empty, so a group made with the no-argument constructor returns an empty list rather
     * than null; the three-argument constructor and the setter replace it with the list they are
     * given, stored as is without a copy.
     */
    private List<ApplicationMemberPojo> applications = new ArrayList<>();

    public ApplicationGroupPojo() {
    }

    public ApplicationGroupPojo(String id, String name, List<ApplicationMemberPojo> applications) {
        this.id = id;
        this.name = name;
        this.applications = applications;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ApplicationMemberPojo> getApplications() {
        return applications;
    }

    public void setApplications(List<ApplicationMemberPojo> applications) {
        this.applications = applications;
    }
}
