/*
 * Base for alert identifiers that emit one payload type. It holds the identifier's id, type and
 * accepted source type, keeps the registered listeners, and delivers the events subclasses pass to
 * forwardEvent. When a time-over-threshold processor is supplied, it is rewired to output through
 * notifyListeners. Forwarded events then pass through it first and reach listeners only when it
 * emits them. Without one, they go straight to listeners.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractSingleEventGenerator<T, P extends EventPayload> implements EventGenerator<T, P>
{

    /**
     * Display name that payload getters use for their configured-threshold field, as the IPSLA
     * test event does.
     */
    public static final String CONFIGURED_THRESHOLD_DISPLAY_FIELD_NAME = "Configured Threshold";
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final AlertSourceType sourceType;
    private final AlertIdentifierType identifierType;
    /**
     * Copy-on-write set: duplicate listeners are ignored, and notification iterates a snapshot. A
     * listener may therefore register or deregister during a notification without disturbing it.
     */
    private final Set<AlertingEventListener<P>> listeners = new CopyOnWriteArraySet<>();
    private final UUID identifierId;
    private final TimeOverThresholdProcessor<P> timeOverThresholdProcessor;
    
    public AbstractSingleEventGenerator(final UUID identifierId, final AlertSourceType sourceType,
                                        final AlertIdentifierType identifierType)
    {
        this(identifierId, sourceType, identifierType, null);
    }
    
    public AbstractSingleEventGenerator(final UUID identifierId, final AlertSourceType sourceType,
                                        final AlertIdentifierType identifierType,
                                        final TimeOverThresholdProcessor<P> timeOverThresholdProcessor)
    {
        ValidationUtils.checkNull(identifierId);
        ValidationUtils.checkNull(sourceType);
        ValidationUtils.checkNull(identifierType);
        
        this.sourceType = sourceType;
        this.identifierType = identifierType;
        this.identifierId = identifierId;
        if (timeOverThresholdProcessor != null)
        {
            // The processor returned by withConsumer is the one kept, with this generator's
            // listener fan-out as its output; the passed-in instance is not stored.
            this.timeOverThresholdProcessor = timeOverThresholdProcessor.withConsumer(this::notifyListeners);
        }
        else
        {
            this.timeOverThresholdProcessor = null;
        }
    }
    
    @Override
    public boolean acceptsSourceType(final AlertSourceType sourceType)
    {
        // Exact match against the single source type given at construction.
        return this.sourceType.equals(sourceType);
    }
    
    @Override
    public AlertIdentifierType getIdentifierType()
    {
        return this.identifierType;
    }
    
    @Override
    public UUID getIdentifierId()
    {
        return this.identifierId;
    }
    
    @Override
    public void register(final AlertingEventListener<P> listener)
    {
        this.listeners.add(listener);
    }
    
    @Override
    public void deregister(final AlertingEventListener<P> listener)
    {
        this.listeners.remove(listener);
    }
    
    /**
     * Nothing to release here: the base class starts no threads or timers of its own.
     */
    @Override
    public void shutdown()
    {

    }

    protected void forwardEvent(final AlertingEvent<P> data)
    {
        if (this.timeOverThresholdProcessor != null)
        {
            this.timeOverThresholdProcessor.processEvent(data);
        }
        else
        {
            notifyListeners(data);
        }
    }
    
    private void notifyListeners(final AlertingEvent<P> data)
    {
        for (final AlertingEventListener<P> listener : this.listeners)
        {
            try
            {
                listener.handleIdentifiedAlert(data);
            }
            catch (final Exception e)
            {
                // Each listener runs in its own try block. An exception from one is logged as a
                // warning, and the remaining listeners are still notified.
                LOGGER.warn("Uncaught exception notifying listener. Continuing notifying next listener.", e);
            }
        }
    }
}
