/*
 * A checked exception that holds two IpSla configurations, the expected one and the one actually
 * found. Both are passed through ValidationUtils.checkNull on construction and exposed through
 * getters.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

/*
 * This class encapsulates the case where two IpSla test configurations are different
 */
public class IpSlaTestConfigurationInconsistencyException extends Exception {

    private final IpSla expectedConfiguration;
    private final IpSla actualConfiguration;

    /**
     * No message or cause is passed to the superclass, so getMessage returns null and callers must
     * read the two configurations instead.
     */
    public IpSlaTestConfigurationInconsistencyException(IpSla expectedConfiguration, IpSla actualConfiguration) {
        ValidationUtils.checkNull(expectedConfiguration);
        ValidationUtils.checkNull(actualConfiguration);

        this.expectedConfiguration = expectedConfiguration;
        this.actualConfiguration = actualConfiguration;
    }

    public IpSla getExpectedConfiguration() {
        return expectedConfiguration;
    }

    public IpSla getActualConfiguration() {
        return actualConfiguration;
    }

}
