/*
 * Publishes changes in a ReplicableProperties instance to remote client streams and forwards
 * change requests from clients. The constructor registers a bean-invocation sender over one
 * recipient list as the properties' change listener. addStream puts a client's stream into that
 * list and then fires the current state, and removeStream takes it out. performChanges hands the
 * list of change operations straight to the wrapped properties.
 */
package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.remote.service.ApplicationGroupPropertiesService;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;

import java.util.List;

public class SSPApplicationGroupProperties implements ApplicationGroupPropertiesService {

  // Initialized during constructor
  private final ReplicableProperties replicableProperties;
  private final ClientStreamSender sender;
  private final ClientStreamSender.RecipientList recipientList;

  public SSPApplicationGroupProperties(ReplicableProperties applicationGroupPropertiesService, ClientStreamSender sender) {
    checkNull(applicationGroupPropertiesService);
    checkNull(sender);
    this.replicableProperties = applicationGroupPropertiesService;
    this.sender = sender;
    this.recipientList = this.sender.createRecipientList();
    this.replicableProperties.addChangeListener(recipientList.getBeanInvocationSender(ReplicableStateEventChangeListener.class));
  }

  // ApplicationGroupPropertiesService API

  @Override
  public void addStream(ReplicableStateEventChangeListener listener) {
    checkNull(listener);
    recipientList.addRecipient(sender.getClientStreamId(listener));
    // The state fires after the recipient is added, so the joining stream is in the list when the
    // state is sent.
    replicableProperties.fireState();
  }

  @Override
  public void removeStream(ReplicableStateEventChangeListener listener) {
    checkNull(listener);
    recipientList.removeRecipient(sender.getClientStreamId(listener));
  }

  @Override
  public void performChanges(List<ReplicablePropertyChangeOp> changes) {
    checkNull(changes);
    replicableProperties.performChanges(changes);
  }
}
