/*
 * Base for rank-ordered alert event generators whose scope is set by an optional flex filter
 * string; subclasses supply processDataToEvent. The constructor resolves the flex string into a
 * matcher, falls back to a default rank, and stores an optional time-over-threshold processor.
 * withEventConsumer must be called before forwardGeneratedEvent, because forwarding needs the
 * consumer and the processor is rebuilt around it. shutdown releases the matcher. match tests
 * entities against the matcher, fitsInBusinessHoursTimeWindow delegates to BusinessHoursUtils, and
 * two static helpers pull application names out of a flex string and test an application against
 * them.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.UpdatingResolvedFlexFilterEntityMatcher;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.TimeOverThresholdProcessor;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.GenericRankAdapter;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Marked not thread-safe: withEventConsumer reassigns the consumer and processor fields without
 * any synchronization.
 */
@NotThreadSafe
public abstract class FlexFilterAbstractRankedEventGenerator<D, P extends EventPayload>
        implements RankedEventGenerator<D, P> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AlertIdentifierType alertIdentifierType;
    private final UUID identifierId;
    private final int rank;
    private final boolean isEnabled;

    /**
     * Not final, because withEventConsumer replaces it with the instance returned by withConsumer.
     * When it is null, events go straight to the consumer.
     */
    private TimeOverThresholdProcessor<P> timeOverThresholdProcessor;
    /**
     * Null when no flex string was given, which makes match accept every entity.
     */
    private final UpdatingResolvedFlexFilterEntityMatcher matcher;

    /**
     * Null until withEventConsumer is called. While it is null, forwardGeneratedEvent logs an
     * error and drops the event.
     */
    private Consumer<AlertingEvent<P>> alertingEventConsumer = null;

    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final BusinessHoursRange businessHoursRange;
    private final NodeBusinessHoursManager businessHoursManager;

    public FlexFilterAbstractRankedEventGenerator(AlertIdentifierType alertIdentifierType,
                                                  UUID identifierId,
                                                  Integer rank,
                                                  boolean isEnabled,
                                                  String flexString,
                                                  ResolvedFlexFilterEntityMatcherManager matcherManager,
                                                  TimeOverThresholdProcessor<P> timeOverThresholdProcessor,
                                                  UserDefinedEntityProperties userDefinedEntityProperties,
                                                  BusinessHoursRange businessHoursRange,
                                                  NodeBusinessHoursManager  businessHoursManager) {
        ValidationUtils.checkAllNull(alertIdentifierType,
                identifierId,
                alertIdentifierType,
                matcherManager,
                userDefinedEntityProperties,
                businessHoursRange,
                businessHoursManager);

        this.alertIdentifierType = alertIdentifierType;
        this.identifierId = identifierId;
        // A missing rank falls back to AlertIdentifierConfig.DEFAULT_INSTANCE_RANK with a warning
        // instead of failing construction.
        if (rank == null) {
            LOGGER.warn("Received {} with a null rank, using DEFAULT", alertIdentifierType);
            this.rank = AlertIdentifierConfig.DEFAULT_INSTANCE_RANK;
        } else {
            this.rank = rank.intValue();
        }

        this.isEnabled = isEnabled;

        // No flex string means no filter at all. A string the manager cannot parse or convert
        // aborts construction with an IllegalArgumentException that carries the original exception
        // as its cause.
        if (flexString == null) {
            this.matcher = null;
        } else {
            try {
                this.matcher = matcherManager.createMatcher(flexString);
            } catch (InvalidFlexExpressionException | ConversionException e) {
                throw new IllegalArgumentException("Bad flex string", e);
            }
        }

        // Stored exactly as given. It is bound to a consumer only later, in withEventConsumer.
        this.timeOverThresholdProcessor = timeOverThresholdProcessor;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.businessHoursRange = businessHoursRange;
        this.businessHoursManager = businessHoursManager;
    }

    @Override
    public void shutdown() {
        if (this.matcher != null) {
            this.matcher.close();
        }
    }

    @Override
    public AlertIdentifierType getIdentifierType() {
        return alertIdentifierType;
    }

    @Override
    public UUID getIdentifierId() {
        return identifierId;
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public RankedEventGenerator<D, P> withEventConsumer(Consumer<AlertingEvent<P>> alertingEventConsumer) {
        ValidationUtils.checkNull(alertingEventConsumer);
        this.alertingEventConsumer = alertingEventConsumer;

        if (timeOverThresholdProcessor != null) {
            this.timeOverThresholdProcessor = timeOverThresholdProcessor.withConsumer(alertingEventConsumer);
        }

        return this;
    }

    @Override
    public void forwardGeneratedEvent(AlertingEvent<P> event) {
        ValidationUtils.checkNull(event);

        if (alertingEventConsumer == null) {
            LOGGER.error("Trying to forward an event before the alertingEventConsumer has been set, Type: {}, Id: {}, Rank: {}",
                    this.getIdentifierType(), this.getIdentifierId(), this.getRank());
        } else if (timeOverThresholdProcessor != null) {
            timeOverThresholdProcessor.processEvent(event);
        } else {
            alertingEventConsumer.accept(event);
        }
    }

    @Override
    public final boolean match(GenericRankAdapter.DeviceSerialAndInterfaceName deviceSerialAndInterfaceName) {
        if (this.matcher == null) {
            return true;
        }

        if (deviceSerialAndInterfaceName == null) {
            throw new IllegalArgumentException("The DeviceSerialAndInterfaceName container must not be null");
        } else {
            return matcher.entityExists(deviceSerialAndInterfaceName.getDeviceSerial(),
                    deviceSerialAndInterfaceName.getInterfaceName());
        }
    }

    @Override
    public boolean fitsInBusinessHoursTimeWindow(DeviceSerial deviceSerial, Instant eventGeneratedTime) {
        return BusinessHoursUtils.withinBusinessHoursTimeWindow(businessHoursRange, businessHoursManager, deviceSerial, userDefinedEntityProperties, eventGeneratedTime);
    }

    /**
     * Collects the value of every filter element, across all chains, whose info element id equals
     * the application-name id. A null string gives an empty set. A string that fails evaluation is
     * logged and also gives an empty set, which applicationInScope treats as no restriction.
     */
    static Set<String> getAllApplicationsFromFlexString(FlexFilterEvaluator evaluator, String flexString) {
        ValidationUtils.checkNull(evaluator);
        if (flexString == null) {
            return Collections.emptySet();
        }

        Set<String> applicationNames = new HashSet<>();

        FlexFilterEntry flexFilterEntry;
        try {
            flexFilterEntry = evaluator.evaluateFlexSearchString(flexString);
        } catch (InvalidFlexExpressionException | ConversionException e) {
            LOGGER.warn("error in evaluation flex string: " + flexString, e);
            return Collections.emptySet();
        }
        for(FlexFilterElementChain chain : flexFilterEntry.getFilterElementChains()) {
            for(FlexFilterElement<?> element : chain.getFlexFilterElements()) {
                InfoElement<?> infoElement = element.getInfoElement();
                // Comparing ids keeps only application-name terms; elements on any other field are
                // ignored whatever their value.
                if(SnmpInfoElements.APPLICATION_NAME.getId().equals(infoElement.getId())){
                    applicationNames.add(element.getValue().toString());
                }
            }
        }
        return applicationNames;
    }

    /**
     * An empty set means there is no application filter, so every name is in scope. Example: with
     * {"web"}, "web" is in scope and "dns" is not; with an empty set, both are in scope.
     */
    static boolean applicationInScope(Set<String> applicationNames, String applicationName) {
        ValidationUtils.checkAllNull(applicationNames, applicationName);
        return applicationNames.isEmpty() || applicationNames.contains(applicationName);
    }
}
