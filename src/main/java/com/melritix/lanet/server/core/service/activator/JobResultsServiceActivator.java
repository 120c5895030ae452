/*
 * Creates the job results service rooted in the application data directory and backed by the app
 * prop node store, then initializes it and publishes it. doStop shuts it down. Because
 * initialization happens before registration, a consumer that looks the service up under its id
 * gets an already initialized instance.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.JobResultsServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class JobResultsServiceActivator extends AutoBundleActivator {

  public JobResultsServiceActivator() {
    super(sids(ServerServicesSids.FILE_LOCATIONS_SID,
                    ServerServicesSids.APP_PROP_NODE_STORE_SID),
            sids(ServerServicesSids.JOB_RESULTS_SERVICE_SID));
  }

  private JobResultsService jobResultsService;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final FileLocations file = get(ServerServicesSids.FILE_LOCATIONS_SID);
    final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);

    jobResultsService = new JobResultsServiceImpl(file.getAppDataDir(), configStore);
    jobResultsService.initialize();

    register(jobResultsService, ServerServicesSids.JOB_RESULTS_SERVICE_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
    // This uses the instance that doStart stored, so doStart must have completed first. The field
    // is not cleared afterwards.
    jobResultsService.shutdown();
  }
}
