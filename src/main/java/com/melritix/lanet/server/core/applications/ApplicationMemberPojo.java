package com.melritix.lanet.server.core.applications;

/**
 * The REST form of an application group member: the application name and the name of its group
 * (null if it has none).
 */
public class ApplicationMemberPojo {
    private String name;
    private String groupName;

    public ApplicationMemberPojo() {
    }

    public ApplicationMemberPojo(String name, String groupName) {
        this.name = name;
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
