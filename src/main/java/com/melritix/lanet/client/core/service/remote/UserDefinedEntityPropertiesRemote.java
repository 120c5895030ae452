/*
 * Client-side front for user-defined entity properties: it forwards lists of property change
 * operations to the server and lets callers attach or detach a listener that receives replicated
 * property updates. Each listener is wrapped in an ExecutorProxy, bound to a local stream from the
 * shared listener list, and that stream's token is registered with or removed from the blocking
 * service. A local stream is kept only while its server registration has not failed.
 */
package com.melritix.lanet.client.core.service.remote;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesService;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesServiceAsync;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDefinedEntityPropertiesRemote {

   /**
    * Blocking service, used for adding and removing stream tokens so that errors can be caught and
    * the local stream undone.
    */
   private final UserDefinedEntityPropertiesService propertiesService;
   /**
    * Async service through which property changes are sent.
    */
   private final UserDefinedEntityPropertiesServiceAsync propertiesServiceAsync;
   /**
    * Shared list that maps each wrapped listener to its local stream and token.
    */
   private final ClientStreamListenerList<ReplicateUserDefinedEntityPropertiesListener> streamListenerList;

   private final static Logger LOGGER = LogManager.getLogger();

   public UserDefinedEntityPropertiesRemote(UserDefinedEntityPropertiesService propertiesService,
                                            UserDefinedEntityPropertiesServiceAsync propertiesServiceAsync,
                                            ClientStreamListenerList<ReplicateUserDefinedEntityPropertiesListener> streamListenerList) {
      ValidationUtils.checkNull(propertiesService);
      ValidationUtils.checkNull(propertiesServiceAsync);
      ValidationUtils.checkNull(streamListenerList);

      this.propertiesService = propertiesService;
      this.propertiesServiceAsync = propertiesServiceAsync;
      this.streamListenerList = streamListenerList;
   }

   public void addStream(ReplicateUserDefinedEntityPropertiesListener listener) {
      ValidationUtils.checkNull(listener);

      // The stream is tied to this proxy; removeStream rebuilds the proxy from the same listener
      // to find it.
      ReplicateUserDefinedEntityPropertiesListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<ReplicateUserDefinedEntityPropertiesListener> stream = streamListenerList.createListenerStream(listenerProxy);
      // A null stream from createListenerStream means nothing is registered with the server.
      if (stream != null) {
         try {
            propertiesService.addStream(stream.getStreamToken());
         } catch (Exception e) {
            // Undoes the local stream after a failed server registration, so a later addStream for
            // the same listener starts from no local stream; the error is logged and swallowed.
            stream.remove();
            LOGGER.fatal(e);
         }
      }
   }

   public void removeStream(ReplicateUserDefinedEntityPropertiesListener listener) {
      ValidationUtils.checkNull(listener);

      // A lookup that finds no stream for this proxy leaves both the local list and the server
      // untouched.
      ReplicateUserDefinedEntityPropertiesListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
      ClientStreamListenerList.ListenerStream<ReplicateUserDefinedEntityPropertiesListener> stream = streamListenerList.getListenerStream(listenerProxy);
      if (stream != null) {
         try {
            // The local stream is removed only after the server call returns.
            propertiesService.removeStream(stream.getStreamToken());
            stream.remove();
         } catch (Exception e) {
            // The local stream is also dropped when the server call throws.
            stream.remove();
            LOGGER.fatal(e);
         }
      }
   }

   public void performChanges(List<UserDefinedEntityPropertyChangeOp> changes){
      ValidationUtils.checkNull(changes);

      // Changes are sent through the async service, so this method does not report the server's
      // result.
      propertiesServiceAsync.performChanges(changes, null);
   }
}
