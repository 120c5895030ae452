/*
 * Checked exception whose message is the string form of the SharingConfig it reports.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;

public class InvalidSharingConfigException extends Exception {
    public InvalidSharingConfigException(SharingConfig sharingConfig) {
        super(sharingConfig.toString());

        ValidationUtils.checkNull(sharingConfig);
    }
}
