/*
 * Builds a mailer from the application property-node store and publishes it under the mailer
 * service id. On stop the mailer is closed and the reference dropped, so doStop depends on doStart
 * having run first.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.email.AppMailerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public final class AppMailerActivator extends AutoBundleActivator {

    /**
     * Set only in doStart and cleared in doStop, so it is null outside that window.
     */
    private AppMailerImpl appMailer;

    public AppMailerActivator() {
        super(sids(new Sid[]{ServerServicesSids.APP_PROP_NODE_STORE_SID}),
                sids(new Sid[]{ServerServicesSids.APP_MAILER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        this.appMailer = new AppMailerImpl(configStore);
        register(this.appMailer, ServerServicesSids.APP_MAILER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        this.appMailer.close();
        this.appMailer = null;
    }
}
