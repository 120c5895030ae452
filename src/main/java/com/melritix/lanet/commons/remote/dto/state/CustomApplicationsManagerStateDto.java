/*
 * Wraps the list of custom applications as one serializable value and keeps the caller's list
 * reference without checking or copying it.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.lanet.commons.core.customapp.CustomApplication;

import java.io.Serializable;
import java.util.List;

public class CustomApplicationsManagerStateDto implements Serializable {
    private final List<CustomApplication> customApplications;

    public CustomApplicationsManagerStateDto(List<CustomApplication> customApplications) {
        this.customApplications = customApplications;
    }

    public List<CustomApplication> getCustomApplications() {
        return customApplications;
    }
}
