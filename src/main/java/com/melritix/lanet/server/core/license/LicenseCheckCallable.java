/*
 * Runs a license state check for a fixed source name against a LicenseFramework, packaged as a
 * Callable so it can be handed to code that executes Callables.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseCheckCallable<T extends Enum<T>> implements Callable<LicenseCheckResult<T>> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String source;
    private final LicenseFramework<T> licensing;

    public LicenseCheckCallable(String source, LicenseFramework<T> licensing) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(licensing);

        this.source = source;
        this.licensing = licensing;
    }

    @Override
    public LicenseCheckResult<T> call() throws Exception {
        return this.licensing.checkLicenseState(this.source);
    }

    /**
     * Runs the same check with the caller's source instead of the stored one, and unlike call it
     * declares no checked exception.
     */
    public LicenseCheckResult<T> checkLicenseState(String source) {
        return this.licensing.checkLicenseState(source);
    }
}
