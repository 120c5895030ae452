/*
 * Turns a LAN request into a Quartz JobDetail through queue; that JobDetail is then what
 * startCancellable and cancel receive.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.commons.remote.request.LanRequest;

import org.quartz.JobDetail;

public interface LanService {

  JobDetail queue(LanRequest lanRequest);

  LanJobResult startCancellable(JobDetail jobDetail);

  void cancel(JobDetail jobDetail);

}
