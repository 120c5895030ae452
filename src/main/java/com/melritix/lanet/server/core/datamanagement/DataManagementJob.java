/*
 * Base for scheduler jobs that send a data management request through the node distribution
 * service and fold the per-node replies into one result. Subclasses call this execute first, since
 * it loads the service, a fresh request id and the request from the job data map. They then pass
 * the node results to aggregate. interrupt cancels the request through those same fields.
 */
package com.melritix.lanet.server.core.datamanagement;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.datamanagement.DataManagementRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResultImpl;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.node.services.DataManagementServerServices;
import com.melritix.lanet.server.core.scheduler.ResultJobImpl;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public abstract class DataManagementJob<R extends DataManagementResult> extends ResultJobImpl<R> {

  protected ServerNodeDistributionService services;
  protected UUID requestId;
  protected DataManagementRequest request;

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    cancelRequest();
  }

  protected void cancelRequest() {
    services.cancelRequest(requestId, request);
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    JobDataMap jobMap = context.getJobDetail().getJobDataMap();
    // The job data map must hold a DataManagementServerServices under the SERVER_SERVICES key; any
    // other type fails the cast with ClassCastException.
    services = ((DataManagementServerServices) jobMap.get(NFJobParams.SERVER_SERVICES.getName())).getServerNodeDistributionService();
    requestId = services.generateRequestId();
    request = (DataManagementRequest) jobMap.get(NFJobParams.REQUEST.getName());
  }

  /**
   * A DataManagementResultImpl adds its whole exception list, a NodeExceptionNodeResult adds one
   * node and exception pair, and any other reply is ignored, so with no failures the result holds
   * an empty list.
   */
  protected DataManagementResult aggregate(Collection<NodeResult> results) {
    List<ImmutablePair<NodeId, Exception>> exceptions = new ArrayList<>();

    for (NodeResult result : results) {
      if (result instanceof DataManagementResultImpl) {
        exceptions.addAll(((DataManagementResultImpl) result).getExceptions());
      } else if (result instanceof NodeExceptionNodeResult) {
        NodeExceptionNodeResult exceptionResult = (NodeExceptionNodeResult) result;
        exceptions.add(new ImmutablePair<NodeId, Exception>(exceptionResult.getNodeId(), exceptionResult.getException()));
      }
    }

    return new DataManagementResultImpl(exceptions);
  }
}
