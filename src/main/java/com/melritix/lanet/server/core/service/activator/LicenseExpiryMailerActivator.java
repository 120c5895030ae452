/*
 * Builds the license expiry notification chain when the bundle starts. A LicenseExpiryMailer
 * wrapping the application mailer is handed, together with the property node store, to a
 * LicenseExpirationNotificationSevice, which is registered under LICENSE_EXPIRY_SERVICE_SID and
 * then initialised. The first sids list names the services fetched with get, and the second names
 * the one registered.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.LicenseExpiryMailer;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.server.core.license.LicenseExpirationNotificationSevice;

public class LicenseExpiryMailerActivator extends AutoBundleActivator {

    private LicenseExpiryMailer licenseExpiryMailer;
    private LicenseExpirationNotificationSevice licenseExpirationNotificationSevice;

    public LicenseExpiryMailerActivator() {
        super(sids(APP_MAILER_SID, APP_PROP_NODE_STORE_SID), sids(LICENSE_EXPIRY_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AppMailer appMailer = get(APP_MAILER_SID);

        licenseExpiryMailer = new LicenseExpiryMailer(appMailer);
        licenseExpirationNotificationSevice = new LicenseExpirationNotificationSevice(get(APP_PROP_NODE_STORE_SID), licenseExpiryMailer);
        register(licenseExpirationNotificationSevice, LICENSE_EXPIRY_SERVICE_SID);
        // init runs only after register, so the service is already in the registry when its
        // initialisation starts.
        licenseExpirationNotificationSevice.init();
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        licenseExpiryMailer = null;
        licenseExpirationNotificationSevice = null;
    }

}
