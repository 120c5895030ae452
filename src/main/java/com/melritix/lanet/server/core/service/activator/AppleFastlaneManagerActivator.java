/*
 * Assembles AppleFastlaneManagerImpl from six services that doStart fetches: the property-node
 * store, config manager, remote server services, MAC-to-vendor lookup, user account manager and
 * historical device info service. It then registers the manager under its own service id. The
 * first array passed to the superclass lists exactly the ids that doStart reads with get, and the
 * second lists the single id it registers. doStop closes the manager and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.applefastlane.AppleFastlaneManagerImpl;
import com.melritix.lanet.server.core.mactovendorlookup.MacToVendorLookUpManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AppleFastlaneManagerActivator extends AutoBundleActivator {

    private AppleFastlaneManagerImpl appleFastlaneManager;

    public AppleFastlaneManagerActivator() {
        // Every id listed here is fetched in doStart, so a new dependency of the manager needs its
        // id added to this list as well as a matching get call.
        super(sids(new Sid[]{ServerServicesSids.APP_PROP_NODE_STORE_SID,
                ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.REMOTE_SERVER_SERVICES_SID,
                ServerServicesSids.MAC_TO_VENDOR_LOOK_UP_MANAGER_SID}),
                sids(new Sid[]{ServerServicesSids.APPLE_FASTLANE_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        final SdfConfigManager sdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        final RemoteServerServices remoteServerServices = get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID);
        final MacToVendorLookUpManager macToVendorLookUpManager = get(ServerServicesSids.MAC_TO_VENDOR_LOOK_UP_MANAGER_SID);
        final UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        final HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        // Only the NF service is taken from the remote server services, not the whole object. The
        // constructor arguments come in a different order from the get calls above, so check
        // positions when editing.
        this.appleFastlaneManager = new AppleFastlaneManagerImpl(configStore,macToVendorLookUpManager,
                remoteServerServices.getNFService(),userAccountManager,historicalDeviceInfoService,sdfConfigManager);
        register(this.appleFastlaneManager, ServerServicesSids.APPLE_FASTLANE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        this.appleFastlaneManager.close();
        this.appleFastlaneManager = null;
    }
}
