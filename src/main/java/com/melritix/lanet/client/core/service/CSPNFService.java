/*
 * Client-side NFService that passes NetFlow job requests to a delegate and turns a progress
 * subscriber into a short-lived client stream. startCancellable with a subscriber wraps the
 * subscriber with ExecutorProxy, creates a stream and gives its token to the delegate. It removes
 * the stream once the delegate call returns or throws. queue, the other startCancellable overload,
 * start and cancel forward directly.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;

import org.apache.camel.CamelContext;
import org.quartz.JobDetail;

public class CSPNFService implements NFService {

   private final NFService delegate;
   /**
    * Holds one stream for each running subscriber-based startCancellable call, and each stream
    * exists only for the length of that call.
    */
   private final ClientStreamListenerList<NFSystemRefreshProgressSubscriber> systemRefreshProgressListeners;

   public CSPNFService(final NFService delegate, final ClientStreamReceiver receiver, final CamelContext context) {
      ValidationUtils.checkNull(delegate);
      ValidationUtils.checkNull(receiver);
      ValidationUtils.checkNull(context);

      this.delegate = delegate;
      systemRefreshProgressListeners = new ClientStreamListenerList<>(receiver, context, NFSystemRefreshProgressSubscriber.class);
   }

   @Override
   public JobDetail queue(NFRequest request) {
      // The JobDetail returned is the type that the startCancellable overloads and cancel take as
      // input.
      return delegate.queue(request);
   }

   @Override
   public CommandResult startCancellable(JobDetail jobDetail, NFSystemRefreshProgressSubscriber subscriber) {
      // The stream is created for the wrapper, not for the caller's subscriber.
      subscriber = ExecutorProxy.wrap(subscriber).async().onEdt();
      ClientStreamListenerList.ListenerStream<NFSystemRefreshProgressSubscriber> stream = systemRefreshProgressListeners.createListenerStream(subscriber);
      try {
         // Progress can reach the subscriber only while this blocking delegate call is running.
         return delegate.startCancellable(jobDetail, stream.getStreamToken());
      } finally {
         // Runs on both return and exception, so a failed start leaves no stream behind.
         stream.remove();
      }
   }

   @Override
   public CommandResult startCancellableImmediately(LiveActionUser liveActionUser, JobDetail jobDetail, NFSystemRefreshProgressSubscriber subscriber) {
      return null;
   }

   @Override
   public CommandResult startCancellable(JobDetail jobDetail) {
      // This overload creates no stream, so no progress is delivered to the client.
      return delegate.startCancellable(jobDetail);
   }

   @Override
   public CommandResult start(NFRequest request) {
      return delegate.start(request);
   }

   @Override
   public void cancel(final JobDetail jobDetail) {
      // The same JobDetail object that was queued or started identifies the job to cancel.
      delegate.cancel(jobDetail);
   }

}
