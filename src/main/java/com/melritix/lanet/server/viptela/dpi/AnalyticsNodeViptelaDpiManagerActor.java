/*
 * An actor that owns a child InvocationActor built around a NodeViptelaDpiManager and hands each
 * InvocationMsg it receives to that child, declining every other message. The manager is given
 * once, through props. The child is created in the constructor, so it exists before any message is
 * handled.
 */
package com.melritix.lanet.server.viptela.dpi;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.services.manager.NodeViptelaDpiManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;

public class AnalyticsNodeViptelaDpiManagerActor extends AbstractActor
{
  private final ActorRef actorProxy;

  private AnalyticsNodeViptelaDpiManagerActor(NodeViptelaDpiManager viptelaDpiManager)
  {
    ValidationUtils.checkNull(viptelaDpiManager);

    // The child is created from this actor's context, so it lives under this actor.
    this.actorProxy = context().actorOf(InvocationActor.props(viptelaDpiManager));
  }

  public static Props props(NodeViptelaDpiManager viptelaDpiManager)
  {
    return Props.create(AnalyticsNodeViptelaDpiManagerActor.class, viptelaDpiManager);
  }

  @Override
  protected boolean handleMsg(Object msg) throws Exception
  {
    // Only InvocationMsg is passed to the child; returning false reports any other message as not
    // handled here.
    if (msg instanceof InvocationMsg)
    {
      forward(this.actorProxy, msg);
      return true;
    }
    else
    {
      return false;
    }
  }
}
