/*
 * Pairs the source of a user activity with a description of it, as a serializable value with final
 * fields.
 */
package com.melritix.lanet.commons.audit.pojo;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class UserActivitySource implements Serializable {

    private final String activitySource;
    private final String activityDescription;

    /**
     * Both strings are passed to ValidationUtils.checkEmptyString before either field is assigned.
     * There are no setters, so this constructor is the only place their values are checked.
     */
    public UserActivitySource(String activitySource, String activityDescription) {
        ValidationUtils.checkEmptyString(activitySource);
        ValidationUtils.checkEmptyString(activityDescription);

        this.activitySource = activitySource;
        this.activityDescription = activityDescription;
    }

    public String getActivitySource() {
        return activitySource;
    }

    public String getActivityDescription() {
        return activityDescription;
    }
}
