/*
 * Pairs an application name with the ApplicationSourceType it came from, and can render the name
 * followed by that type's suffix.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class DerivedApplication {

    private final String applicationName;
    private final ApplicationSourceType sourceType;

    public DerivedApplication(String applicationName, ApplicationSourceType sourceType) {
        // The name must be non-empty and the type non-null; ValidationUtils checks both before any
        // field is set.
        ValidationUtils.checkEmptyString(applicationName);
        ValidationUtils.checkNull(sourceType);
        this.applicationName = applicationName;
        this.sourceType = sourceType;
    }

    public String getName() {
        return applicationName;
    }

    public ApplicationSourceType getSourceType() {
        return sourceType;
    }

    /**
     * For example, "http" with IANA gives "http*", while with NBAR the suffix is empty and the
     * result stays "http".
     */
    public String getNameWithSourceAnnotation() {
        return applicationName + sourceType.getAnnotation();
    }
}
