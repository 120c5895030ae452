/*
 * Answers an available-data request with an NFAvailableDataResult built from a list of days that
 * is created and never filled.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.lanet.remote.netflow.dto.report.NFAvailableDataResult;
import com.melritix.lanet.remote.netflow.request.NFGrabRequest;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Reports the days for which data is present; currently always reports none.
 */
public class NFHistoricalAvailableDataJob extends NFJob<NFGrabRequest, NFAvailableDataResult> {
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    // The inherited execute runs first, as in the other jobs, before the result is set.
    super.execute(context);

    try {
      final List<Date> daysWithData = new ArrayList<>();

      final NFAvailableDataResult result = new NFAvailableDataResult(daysWithData);
      this.setResult(result);
    } catch (Exception e) {
      // Any exception while building or setting the result reaches the scheduler wrapped as a
      // JobExecutionException.
      throw new JobExecutionException(e);
    }
  }
}
