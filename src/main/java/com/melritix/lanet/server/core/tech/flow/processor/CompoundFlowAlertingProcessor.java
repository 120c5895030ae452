/*
 * Receives batches of raw flow packets, drops those from exporters outside the current alert
 * filter, and hands the rest to a pipeline built only from the packet-processor families that have
 * at least one enabled trigger. Trigger config, user-defined entity property and group events all
 * run on one serializing executor, which keeps the enabled-trigger bookkeeping and the calls to
 * reconfigure one at a time. The constructor queues a setup task on that same executor; it reads
 * the enabled triggers from the alerts manager and builds the first pipeline. Each reconfigure
 * refreshes the exporter filter, builds a new pipeline, swaps it in under pipelineLock and then
 * shuts down the old one, so accept always feeds whichever pipeline is current. Until the first
 * reconfigure, hasEmptyFilter is false and the exporter set is empty, so every packet is dropped.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.concurrent.pipeline.PipelineUtils;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompoundFlowAlertingProcessor implements Consumer<List<RawFlowPacket>>
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Capacity of the bounded queue placed in front of each processor stage in the pipeline.
     */
    private static final int PROCESSOR_QUEUE_SIZE = 16;

    /**
     * Union of the trigger ids of all six processor families; only the initial setup task uses it,
     * to look up each family's static trigger config.
     */
    private static final Set<TriggerId> TRIGGER_IDS = getTriggerIds();
    /**
     * A pipeline with no stages, used as the starting value so that accept and the first swap in
     * reconfigure always have a non-null pipeline to call and shut down.
     */
    private static final Pipeline<List<RawFlowPacket>> NULL_PIPELINE = Pipeline.<List<RawFlowPacket>>start().create();

    // updated only by the configExecutor
    private final Set<TriggerId> enabledStaticTriggerIds = new HashSet<>();
    /**
     * Counts the enabled context triggers for each underlying trigger id. The id counts as enabled
     * while at least one of its context configs is enabled: two enabled contexts give 2, disabling
     * one gives 1, and disabling the second removes the key.
     */
    private final Map<TriggerId, Integer> enabledContextTriggerIds = new HashMap<>();
    // the context trigger ids currently counted in enabledContextTriggerIds
    private final Set<ContextTriggerId> enabledContextIds = new HashSet<>();

    /**
     * Held by accept while it feeds a batch and by reconfigure while it swaps, so a swap waits
     * until an in-flight accept on the old pipeline returns.
     */
    private final Object pipelineLock = new Object();
    private Pipeline<List<RawFlowPacket>> pipeline = NULL_PIPELINE;

    private final AlertsManager alertsManager;
    private final IpAddressProperties ipAddressProperties;
    private final SdfConfigManager sdfConfigManager;
    private final AlertingProcessorDeviceCache alertingDeviceCache;
    private final UserDefinedEntityProperties userEntityProperties;
    private final GroupService groupService;

    /**
     * The setup task and all three listeners run here one after another, which is why the plain
     * HashSet and HashMap bookkeeping above needs no other locking.
     */
    private final SerialExecutor configExecutor = new SerializingExecutor("FlowAlertingProcessor.configTask");

    /**
     * The proxy forwards each listener call to configExecutor instead of running it on the thread
     * that fires the event.
     */
    private final TriggerConfigListener triggerConfigListener = ExecutorProxy.wrap(new TriggerConfigListenerImpl()).on(configExecutor);
    private final UserDefinedEntityPropertiesChangeListener userDefinedEntityPropertiesChangeListener = ExecutorProxy.wrap(new UserDefinedEntityPropertiesChangeListenerImpl()).on(configExecutor);

    /**
     * This listener is also wrapped on configExecutor, so group events call reconfigure serialized
     * with the other listeners and the initial setup task.
     */
    private final GroupServiceChangeListener groupChangeListener = ExecutorProxy.wrap(new GroupsChangeListener()).on(configExecutor);

    /**
     * When true, shouldIgnore keeps packets from every exporter, whatever filteredExporterIds
     * holds.
     */
    private final AtomicBoolean hasEmptyFilter = new AtomicBoolean();
    /**
     * A concurrent set because packet threads read it in accept while reconfigure rewrites it on
     * the config executor.
     */
    private final Set<ExporterId> filteredExporterIds = new ConcurrentHashSet<>();

    // Set to true whenever this processor has been reconfigured in response to setting changes.
    // Cleared again by resetReconfigureFlag().
    private final AtomicBoolean hasReconfigured = new AtomicBoolean(false);

    /**
     * Applies one trigger config change to the enabled bookkeeping and then rebuilds the pipeline.
     */
    private class TriggerConfigListenerImpl implements TriggerConfigListener
    {
        @Override
        public void triggerConfigEvent(TriggerConfigEvent evt)
        {
            TriggerConfig triggerConfig = evt.getTriggerConfig();
            TriggerId triggerId = triggerConfig.getId();
            // A context trigger counts toward its underlying trigger id, so processors are chosen
            // by that base id.
            if (triggerId instanceof ContextTriggerId)
            {
                ContextTriggerId contextTriggerId = (ContextTriggerId)triggerId;
                triggerId = contextTriggerId.getTriggerId();
                if (triggerConfig.isEnabled())
                {
                    Integer count = enabledContextTriggerIds.get(triggerId);
                    if (count == null) count = 0;
                    // add returns false when this context is already counted, so enabling the same
                    // context twice still leaves a count of 1.
                    if (enabledContextIds.add(contextTriggerId)) enabledContextTriggerIds.put(triggerId, count + 1);
                }
                else
                {
                    Integer count = enabledContextTriggerIds.get(triggerId);
                    // A disable for a context that is not counted is ignored, so the count never
                    // goes below zero.
                    if (enabledContextIds.remove(contextTriggerId) && count != null)
                    {
                        // Removing the key at zero keeps enabledContextTriggerIds.keySet() limited
                        // to ids with at least one enabled context, which is what reconfigure
                        // reads.
                        if (--count == 0)
                        {
                            enabledContextTriggerIds.remove(triggerId);
                        }
                        else
                        {
                            enabledContextTriggerIds.put(triggerId, count);
                        }
                    }
                }
            }
            else
            {
                // Static triggers are tracked as plain set membership, so a repeated enable or a
                // disable of an absent id leaves the set unchanged.
                boolean added = (triggerConfig.isEnabled() ? enabledStaticTriggerIds.add(triggerId) : enabledStaticTriggerIds.remove(triggerId));
            }

            // The rebuild runs after every trigger event, even when the bookkeeping did not
            // change.
            reconfigure();
        }
    }

    private class UserDefinedEntityPropertiesChangeListenerImpl implements UserDefinedEntityPropertiesChangeListener
    {
        public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent evt)
        {
            // The lambda defers getChangeOps until debug logging is actually enabled.
            LOGGER.debug("userDefinedEntityPropertiesChanged: {}", () -> evt.getChangeOps());
            // Any property change rebuilds, because both the exporter filter and the per-trigger
            // matchers are computed from userEntityProperties.
            reconfigure();
        }
    }

    private class GroupsChangeListener implements GroupServiceChangeListener
    {
        /** set of group change types that cause a reconfiguration */
        private final Set<GroupChangeOp.Type> GROUP_CHANGE_UPDATE_TYPES = EnumSet.of(
            GroupChangeOp.Type.ADD_GROUP, GroupChangeOp.Type.REMOVE_GROUP, GroupChangeOp.Type.RENAME,
            GroupChangeOp.Type.ADD_MEMBER, GroupChangeOp.Type.REMOVE_MEMBER, GroupChangeOp.Type.REASSIGN_MEMBER,
            GroupChangeOp.Type.DELETE_DEVICE
        );

        @Override
        public void groupSettingsChanged(GroupsChangedEvent evt)
        {
            if (evt.containsUpdateTypes(GROUP_CHANGE_UPDATE_TYPES)) {
                reconfigure();
            }
        }

        @Override
        public void groupStatusChanged(GroupStatusChangedEvent evt)
        {
            // not needed
        }
    }

    private final ExporterPacketErrorHandler errorHandler;

    /**
     * Rejects each null argument with IllegalArgumentException, registers the listeners, then
     * queues the setup task and returns without waiting for it to run.
     */
    public CompoundFlowAlertingProcessor(final AlertsManager alertsManager, final IpAddressProperties ipAddressProperties,
                                         final SdfConfigManager sdfConfigManager, final UserDefinedEntityProperties userEntityProperties,
                                         final GroupService groupService, final ExporterPacketErrorHandler errorHandler)
    {
        if (alertsManager == null) throw new IllegalArgumentException("alertsManager is null");
        if (ipAddressProperties == null) throw new IllegalArgumentException("ipAddressProperties is null");
        if (sdfConfigManager == null) throw new IllegalArgumentException("sdfConfigManager is null");
        if (userEntityProperties == null) throw new IllegalArgumentException("userEntityProperties is null");
        if (groupService == null) throw new IllegalArgumentException("groupService is null");
        if (errorHandler == null) throw new IllegalArgumentException("errorHandler is null");

        this.errorHandler = errorHandler;

        this.userEntityProperties = userEntityProperties;
        this.userEntityProperties.addChangeListener(userDefinedEntityPropertiesChangeListener);

        this.groupService = groupService;
        this.groupService.addListener(groupChangeListener);

        this.alertsManager = alertsManager;
        this.alertsManager.addTriggerConfigListener(triggerConfigListener);

        this.ipAddressProperties = ipAddressProperties;

        // The device cache is registered as an SDF config listener so sdfConfigManager keeps it
        // current; close removes this registration.
        this.alertingDeviceCache = new AlertingProcessorDeviceCache(sdfConfigManager);
        this.sdfConfigManager = sdfConfigManager;
        this.sdfConfigManager.addSdfConfigListener(alertingDeviceCache);

        // execute initial setup tasks in serial:
        configExecutor.execute(new Runnable()
        {
            // Seeds the static and context bookkeeping from the alerts manager's current configs,
            // then builds the first pipeline.
            @Override
            public void run()
            {
                // process enabled trigger configurations
                for (TriggerId triggerId : TRIGGER_IDS)
                {
                    // determine all enabled static triggers
                    if (alertsManager.getStaticTriggerConfig(triggerId).isEnabled())
                    {
                        enabledStaticTriggerIds.add(triggerId);
                    }
                }
                // determine all enabled context triggers
                for (ContextTriggerConfig contextTrigger : alertsManager.getContextTriggerConfigs())
                {
                    // add returns false for a context id that has already been counted, for
                    // example by a trigger event processed earlier, so it is not counted twice.
                    if (contextTrigger.isEnabled() && enabledContextIds.add(contextTrigger.getId()))
                    {
                        TriggerId triggerId = contextTrigger.getId().getTriggerId();
                        Integer count = enabledContextTriggerIds.get(triggerId);
                        if (count == null) count = 0;
                        enabledContextTriggerIds.put(contextTrigger.getId().getTriggerId(), count + 1);
                    }
                }
                // Runs even when nothing is enabled, which sets up the exporter filter and
                // installs a pipeline with no stages.
                reconfigure();
            }
        });
    }

    @Override
    public void accept(List<RawFlowPacket> packets)
    {
        // Keeps only packets whose exporter passes the filter; see shouldIgnore.
        packets = FunctionUtils.filter(packets, item -> !shouldIgnore(item.getExporterId()));
        // An empty batch never takes the lock or reaches the pipeline.
        if (!packets.isEmpty())
        {
            synchronized (pipelineLock)
            {
                pipeline.accept(packets);
            }
        }
    }

    /**
     * Returns false for every exporter while hasEmptyFilter is set; otherwise returns true unless
     * the exporter is in filteredExporterIds. For example, with the flag false and the set {A},
     * packets from A are kept and packets from B are ignored.
     */
    boolean shouldIgnore(final ExporterId exporterId)
    {
        return !hasEmptyFilter.get() && !filteredExporterIds.contains(exporterId);
    }

    // Rebuilds the exporter filter and the processing pipeline from the currently enabled triggers
    private void reconfigure()
    {

        // The first value becomes hasEmptyFilter and the second is the list of exporter ids that
        // pass the filter.
        Pair<Boolean, List<ExporterId>> filteredExporterIdsInfo = this.alertsManager.getFilteredExporterIdsInfo(sdfConfigManager, userEntityProperties);

        // New ids are added before stale ones are removed, so an id in both the old and new lists
        // never disappears. For example, old {A,B} and new {B,C} become {A,B,C} and then {B,C},
        // and B is present throughout.
        filteredExporterIds.addAll(filteredExporterIdsInfo.getSecond());
        filteredExporterIds.retainAll(new HashSet<>(filteredExporterIdsInfo.getSecond()));
        hasEmptyFilter.set(filteredExporterIdsInfo.getFirst());

        LOGGER.info("hasEmptyFilter: " + hasEmptyFilter.get() + ", filteredExporterIds: " + filteredExporterIds.size());

        LOGGER.info("reconfiguring flow alerting processors");
        // Starts as a builder; each enabled family appends a queue stage and a forEach stage, and
        // the value is cast back to a builder before each append.
        Object builderOrPipeline = Pipeline.<List<RawFlowPacket>>start().setName("CompoundFlowAlertingProcessor");

        // A trigger is enabled if it is enabled as a static trigger or has at least one enabled
        // context.
        Set<TriggerId> enabledTriggerIds = new HashSet<>(enabledStaticTriggerIds);
        enabledTriggerIds.addAll(enabledContextTriggerIds.keySet());

        // check if there is anything to process for each of the relevant trigger types:

        if (containsAny(enabledTriggerIds, IpV4BlackListPacketProcessor.TRIGGER_IDS)) {
            LOGGER.info("reconfiguring flow alerting processors - IpV4BlackListPacketProcessor: " + enabledTriggerIds);
            // Builds matchers for every trigger id of the family, enabled or not, once any one of
            // them is enabled.
            Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap = createProcessorMap(IpV4BlackListPacketProcessor.TRIGGER_IDS);
            IpV4BlackListPacketProcessor processor = new IpV4BlackListPacketProcessor(ipAddressProperties, alertsManager, alertingDeviceCache, processMap, errorHandler);
            // Each family gets its own queue of PROCESSOR_QUEUE_SIZE batches in front of its
            // processor, and stages are appended in the order of these checks.
            builderOrPipeline = ((Pipeline.Builder<List<RawFlowPacket>, List<RawFlowPacket>>)builderOrPipeline).queue(PROCESSOR_QUEUE_SIZE, "Ipv4BlacklistProcessor").forEach(PipelineUtils.liftConsumer(processor));
        }
        if (containsAny(enabledTriggerIds, IpV6BlackListPacketProcessor.TRIGGER_IDS)) {
            LOGGER.info("reconfiguring flow alerting processors - IpV6BlackListPacketProcessor: " + enabledTriggerIds);
            Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap = createProcessorMap(IpV6BlackListPacketProcessor.TRIGGER_IDS);
            IpV6BlackListPacketProcessor processor = new IpV6BlackListPacketProcessor(ipAddressProperties, alertsManager, alertingDeviceCache, processMap, errorHandler);
            builderOrPipeline = ((Pipeline.Builder<List<RawFlowPacket>, List<RawFlowPacket>>)builderOrPipeline).queue(PROCESSOR_QUEUE_SIZE, "Ipv6BlacklistProcessor").forEach(PipelineUtils.liftConsumer(processor));
        }
        if (containsAny(enabledTriggerIds, PerfMonPacketProcessor.TRIGGER_IDS)) {
            LOGGER.info("reconfiguring flow alerting processors - PerfMonPacketProcessor: " + enabledTriggerIds);
            Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap = createProcessorMap(PerfMonPacketProcessor.TRIGGER_IDS);
            // From here on, processors also receive the full enabled set; the two blacklist
            // processors above do not.
            PerfMonPacketProcessor processor = new PerfMonPacketProcessor(alertsManager, enabledTriggerIds, alertingDeviceCache, processMap, errorHandler);
            builderOrPipeline = ((Pipeline.Builder<List<RawFlowPacket>, List<RawFlowPacket>>)builderOrPipeline).queue(PROCESSOR_QUEUE_SIZE, "PerfMonProcessor").forEach(PipelineUtils.liftConsumer(processor));
        }
        if (containsAny(enabledTriggerIds, AVCPacketProcessor.TRIGGER_IDS)) {
            LOGGER.info("reconfiguring flow alerting processors - AVCPacketProcessor: " + enabledTriggerIds);
            Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap = createProcessorMap(AVCPacketProcessor.TRIGGER_IDS);
            AVCPacketProcessor processor = new AVCPacketProcessor(alertsManager, enabledTriggerIds, alertingDeviceCache, processMap, errorHandler);
            builderOrPipeline = ((Pipeline.Builder<List<RawFlowPacket>, List<RawFlowPacket>>)builderOrPipeline).queue(PROCESSOR_QUEUE_SIZE, "AvcProcessor").forEach(PipelineUtils.liftConsumer(processor));
        }
        if (containsAny(enabledTriggerIds, NSELPacketProcessor.TRIGGER_IDS)) {
            LOGGER.info("reconfiguring flow alerting processors - NSELPacketProcessor: " + enabledTriggerIds);
            Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap = createProcessorMap(NSELPacketProcessor.TRIGGER_IDS);
            NSELPacketProcessor processor = new NSELPacketProcessor(alertsManager, enabledTriggerIds, alertingDeviceCache, processMap, errorHandler);
            builderOrPipeline = ((Pipeline.Builder<List<RawFlowPacket>, List<RawFlowPacket>>)builderOrPipeline).queue(PROCESSOR_QUEUE_SIZE, "NselProcessor").forEach(PipelineUtils.liftConsumer(processor));
        }
        if (containsAny(enabledTriggerIds, PfRPacketProcessor.TRIGGER_IDS)) {
            LOGGER.info("reconfiguring flow alerting processors - PfRPacketProcessor: " + enabledTriggerIds);
            Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap = createProcessorMap(PfRPacketProcessor.TRIGGER_IDS);
            PfRPacketProcessor processor = new PfRPacketProcessor(alertsManager, enabledTriggerIds, alertingDeviceCache, processMap, errorHandler);
            builderOrPipeline = ((Pipeline.Builder<List<RawFlowPacket>, List<RawFlowPacket>>)builderOrPipeline).queue(PROCESSOR_QUEUE_SIZE, "PfrProcessor").forEach(PipelineUtils.liftConsumer(processor));
        }

        // If no family matched, the new pipeline has no stages.
        Pipeline<List<RawFlowPacket>> newPipeline = ((Pipeline.Builder<List<RawFlowPacket>, List<RawFlowPacket>>)builderOrPipeline).create();
        Pipeline<List<RawFlowPacket>> oldPipeline;
        synchronized (pipelineLock)
        {
            oldPipeline = this.pipeline;
            this.pipeline = newPipeline;
        }
        // Shutdown happens outside the lock, so accept can already feed the new pipeline while the
        // old one shuts down.
        oldPipeline.shutdown();
        // Set after every rebuild, including rebuilds that produce the same pipeline layout.
        hasReconfigured.set(true);
    }

    /**
     * Reports whether any reconfigure has completed since construction or since the last
     * resetReconfigureFlag call.
     */
    public boolean hasReconfigured()
    {
        return hasReconfigured.get();
    }

    public void resetReconfigureFlag()
    {
        hasReconfigured.set(false);
    }

    /**
     * Builds one matcher per trigger id from the static config, the descriptor and the collapsed
     * entity map keyed by exporter id and Integer, all read from the alerts manager at rebuild
     * time.
     */
    private Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> createProcessorMap(ImmutableList<TriggerId> triggerIds)
    {
        Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> result = new HashMap<>();
        for (TriggerId triggerId : triggerIds)
        {
            Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> filterKeyToTriggerInfo =
                    alertsManager.getCollapsedEntityTriggerMap(triggerId, sdfConfigManager, userEntityProperties);

            FlowAlertProcessingTriggerConfigMatcher flowAlertProcessingTriggerConfigMatcher = new FlowAlertProcessingTriggerConfigMatcher(triggerId, alertsManager.getStaticTriggerConfig(triggerId),
                    alertsManager.getTriggerDescriptor(triggerId), filterKeyToTriggerInfo);

            result.put(triggerId, flowAlertProcessingTriggerConfigMatcher);
        }
        return result;
    }

    /**
     * Stops at the first element found in the set; returns false for an empty collection.
     */
    private static <E> boolean containsAny(Set<E> set, Collection<E> collection)
    {
        for (E element : collection)
        {
            if (set.contains(element)) return true;
        }
        return false;
    }

    /**
     * The set builder keeps a single copy of any id listed by more than one family.
     */
    private static ImmutableSet<TriggerId> getTriggerIds()
    {
        ImmutableSetBuilder<TriggerId> triggerIds = new ImmutableSetBuilder<>();
        triggerIds.addAll(IpV4BlackListPacketProcessor.TRIGGER_IDS);
        triggerIds.addAll(IpV6BlackListPacketProcessor.TRIGGER_IDS);
        triggerIds.addAll(AVCPacketProcessor.TRIGGER_IDS);
        triggerIds.addAll(PerfMonPacketProcessor.TRIGGER_IDS);
        triggerIds.addAll(NSELPacketProcessor.TRIGGER_IDS);
        triggerIds.addAll(PfRPacketProcessor.TRIGGER_IDS);
        return triggerIds.freeze();
    }

    /**
     * Undoes only the sdfConfigManager registration made in the constructor.
     */
    public void close()
    {
        this.sdfConfigManager.removeSdfConfigListener(this.alertingDeviceCache);
    }
}
