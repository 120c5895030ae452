/*
 * Builds the upload manager from three required node properties and an HTTP client manager, and
 * registers it under UPLOAD_MANAGER_SID. On stop it closes both, the dependent one first.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.flowcollector.HttpClientManager;
import com.melritix.lanet.analyticsnode.flowcollector.UploadManagerImpl;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;

import java.net.URI;

import org.apache.http.auth.UsernamePasswordCredentials;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.NODE_ID_SID;
import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.UPLOAD_MANAGER_SID;

public final class AnalyticsUploadManagerActivator extends AutoBundleActivator
{
    /**
     * Kept so doStop can close it after the upload manager that was built on it.
     */
    private HttpClientManager httpClientManager;
    private UploadManagerImpl uploadManager;

    public AnalyticsUploadManagerActivator()
    {
        super(sids(NODE_ID_SID,
                   ANALYTICS_NODE_PROPERTIES_SID),
              sids(UPLOAD_MANAGER_SID));
    }

    @Override
    public void doStart(final BundleContext context)
            throws Exception
    {
        final NodeId nodeId = get(NODE_ID_SID);
        final AnalyticsNodeProperties properties = get(ANALYTICS_NODE_PROPERTIES_SID);

        // Upload config
        URI uploadUri = new URI(properties.getRequiredProperty("analytics-node.upload-uri"));
        // The URI was parsed just above; a malformed value makes the URI constructor throw
        // URISyntaxException out of doStart, so nothing gets registered.
        String userName = properties.getRequiredProperty("analytics-node.upload-username");
        String password = properties.getRequiredProperty("analytics-node.upload-password");
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password);

        // The HTTP client manager is created here rather than taken from the registry, so this
        // activator owns it and must close it in doStop.
        httpClientManager = new HttpClientManager();
        uploadManager = new UploadManagerImpl(httpClientManager, nodeId, uploadUri, credentials);

        register(uploadManager, UPLOAD_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext context)
            throws Exception
    {
        // The upload manager is closed before the HTTP client manager it was built with, so the
        // client it holds is still open while it closes.
        uploadManager.close();
        httpClientManager.close();
        uploadManager = null;
        httpClientManager = null;
    }
}
