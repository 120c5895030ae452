/*
 * Runs animation requests by turning each into a command through an AnimationCommandFactory,
 * keeping the live commands in a map keyed by execution id, and forwarding model and view events
 * to subscribers through an internal BasicPublisher. Each executeAsync call first prunes commands
 * whose isDone reports true. A start request then cancels any start command still held before the
 * new command runs. Topology controllers registered here are revisited by shareTopologyViews,
 * which a cancelled start command calls to restore the view sharing its execute removed.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommand;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommandFactory;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommandIdentifier;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommands;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.AnimationRequest;
import com.melritix.lanet.client.core.topology.groups.animation.controller.request.StartAnimationRequest;
import com.melritix.lanet.client.ui.topology.AbstractTopology;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.system.TechnologySystemTopologyController;
import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.CommandId;
import com.melritix.lanet.commons.util.pubsub.CommandIdImpl;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;
import com.melritix.lanet.commons.util.pubsub.Controller;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.Publisher;
import com.melritix.lanet.commons.util.pubsub.Subscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.SwingUtilities;

public class AnimationController implements Controller<CommandRequest, Void>
{
    /**
     * Holds the subscriber lists; the subscriber methods below only delegate to it.
     */
    private final Publisher publisher = new BasicPublisher();
    private final AnimationCommandFactory commandFactory;
    /**
     * Commands created by executeAsync, keyed by their AnimationCommandIdentifier. Entries leave
     * when a later executeAsync finds them done or when cancelAnimation removes them by type. The
     * pan and zoom commands built inside a start command are never stored here.
     */
    private Map<AnimationCommandIdentifier, AnimationCommand> idToCommandMap;
    /**
     * Controllers whose topologies get their view state re-shared by shareTopologyViews; filled
     * only through addTopologyControllerSharingView.
     */
    private List<TechnologySystemTopologyController<? extends NetworkTopology>> topologyControllers = new ArrayList<>();
    
    public AnimationController(AnimationCommandFactory commandFactory)
    {
        ValidationUtils.checkNull(commandFactory);
        this.commandFactory = commandFactory;
        this.idToCommandMap = new HashMap<>();
    }
    
    @Override
    public CommandId executeAsync(CommandRequest request)
    {
        if (request instanceof AnimationRequest)
        {
            // Iterates a copy so entries can be removed from the live map without a
            // ConcurrentModificationException; isDone is called on every stored command here.
            Map<AnimationCommandIdentifier, AnimationCommand> mapCopy = new HashMap<>(idToCommandMap);
            for (Map.Entry<AnimationCommandIdentifier, AnimationCommand> entry : mapCopy.entrySet())
            {
                if (entry.getValue().isDone())
                {
                    idToCommandMap.remove(entry.getKey());
                }
            }
            
            // A new start request cancels every stored START command. Each such cancel stops that
            // command's animators and re-shares topology views before the new command unshares its
            // own topology in execute. The cancelled commands stay in the map until a later prune
            // finds them done.
            if (request instanceof StartAnimationRequest)
            {
                for (Map.Entry<AnimationCommandIdentifier, AnimationCommand> entry : idToCommandMap.entrySet())
                {
                    AnimationCommand newCommand = entry.getValue();
                    if (newCommand.getType().equals(AnimationCommands.START))
                    {
                        newCommand.cancel();
                    }
                }
            }

            AnimationRequest animationRequest = (AnimationRequest) request;
            // The factory picks the command class from the request's type, and each command's
            // constructor casts the request to its own request class, so type and class must
            // agree.
            AnimationCommand command = this.commandFactory.getInstance(this, animationRequest);
            // Stored under the command's own execution id; the CommandIdImpl returned below wraps
            // a separate random UUID, distinct from this key.
            idToCommandMap.put(command.getExecutionId(), command);
            command.execute();

            return new CommandIdImpl(UUID.randomUUID());
        }
        
        // Any request that is not an AnimationRequest, including null, reaches this throw.
        String message = "This controller can only execute requests of type: " + AnimationRequest.class.getName();
        throw new IllegalArgumentException(message);
    }
    
    @Override
    public void addSubscriber(Subscriber subscriber)
    {
        publisher.addSubscriber(subscriber);
    }
    
    @Override
    public List<ModelSubscriber> getModelSubscribers()
    {
        return publisher.getModelSubscribers();
    }
    
    @Override
    public List<ViewSubscriber> getViewSubscribers()
    {
        return publisher.getViewSubscribers();
    }
    
    @Override
    public void removeSubscriber(Subscriber subscriber)
    {
        publisher.removeSubscriber(subscriber);
    }
    
    @Override
    public void updateModelSubscribers(final ModelEvent event)
    {
        // Model subscribers are always notified on the Swing event dispatch thread. Off that
        // thread the update is queued with invokeLater and this method returns before delivery; on
        // it the update runs at once.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    AnimationController.this.publisher.updateModelSubscribers(event);
                }
            });
        }
        else
        {
            this.publisher.updateModelSubscribers(event);
        }
    }
    
    @Override
    public void updateViewSubscribers(ViewEvent event)
    {
        // Unlike model events, view events are delivered on the caller's thread.
        publisher.updateViewSubscribers(event);
    }
    
    @Override
    public Void executeSync(CommandRequest request)
    {
        return null;
    }
    
    public void cancelAnimation(AnimationCommands type)
    {
        // Works on a copy so matching entries can be removed while iterating. Every stored command
        // of the given type is cancelled and dropped, whether or not it has finished.
        Map<AnimationCommandIdentifier, AnimationCommand> map = new HashMap<>(idToCommandMap);
        for (Map.Entry<AnimationCommandIdentifier, AnimationCommand> entry : map.entrySet())
        {
            if (entry.getValue().getType().equals(type))
            {
                entry.getValue().cancel();
                idToCommandMap.remove(entry.getKey());
            }
        }
    }
    
    public void addTopologyControllerSharingView(TechnologySystemTopologyController<?> topologyController)
    {
        // A controller added twice has its topology processed once per entry by
        // shareTopologyViews.
        ValidationUtils.checkNull(topologyController);
        this.topologyControllers.add(topologyController);
    }
    
    public void shareTopologyViews()
    {
        // Calls shareViewState only for topologies that report a shared topology; those returning
        // null are skipped. StartAnimationCommand.cancel calls this method.
        for (TechnologySystemTopologyController<? extends NetworkTopology> controller : this.topologyControllers)
        {
            NetworkTopology topology = controller.getTopology();
            AbstractTopology sharedTopology = topology.getSharedTopology();
            if (sharedTopology != null) {
                topology.shareViewState(sharedTopology);
            }
        }
    }
    
}
