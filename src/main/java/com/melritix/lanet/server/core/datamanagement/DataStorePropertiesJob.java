/*
 * Scheduled job that sends a data store properties request to the nodes and, instead of collecting
 * exceptions, gathers the data store properties each node reports into one result keyed by node
 * id.
 */
package com.melritix.lanet.server.core.datamanagement;

import com.melritix.lanet.commons.core.datamanagement.DataManagementDataStorePropertiesResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;
import com.melritix.lanet.commons.core.datamanagement.NodeDataStoresProperties;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.Collection;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DataStorePropertiesJob extends DataManagementJob<DataManagementResult> {
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    super.execute(context);
    Collection<NodeResult> results = services.process(requestId, request);
    setResult(aggregate(results));
  }

  /**
   * Only NodeDataStoresProperties replies are kept; exception results and other types are dropped,
   * so a failed node is simply absent from the result.
   */
  @Override
  protected DataManagementResult aggregate(Collection<NodeResult> results) {
    DataManagementDataStorePropertiesResult aggregate = new DataManagementDataStorePropertiesResult();

    for (NodeResult result : results) {
      if (result instanceof NodeDataStoresProperties) {
        NodeDataStoresProperties properties = (NodeDataStoresProperties) result;
        aggregate.addNodeDataStoresProperties(properties.getNodeId(), properties);
      }
    }

    return aggregate;
  }

}
