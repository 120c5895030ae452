/*
 * Keeps an editable copy of one device's configuration model for IP SLA work and sends every edit
 * through a SimpleConfigChanger built on one shared ConfigChangeKit. Most mutators follow the same
 * steps: capture the current model, build a ChangeOp, apply it with performChange, read the
 * changer's model back into the model field, and hand a ConfigChangeEvent with the old and new
 * models to the registered listeners. The IP SLA and group schedule mutators also recompute the
 * validation errors. Saving passes the changer's clean and current models to the client's device
 * config manager. finishSaveToRouter and revert rebuild the changer around a new baseline. The
 * constructor must build the first changer, because the mutators and getters all depend on it.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaConfigure {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    /**
     * Holds the thirteen IP SLA rules that decide the errors set after each recompute; this same
     * instance also goes into UPDATE_GENERATOR and into the kit's config validator slot.
     */
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.of(
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DHCP,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DNS,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_FTP,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_HTTP,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_JITTER,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_VIDEO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_PATH_ECHO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_PATH_JITTER,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE));

    /**
     * Carries the same thirteen rules as CONFIG_VALIDATOR in a separate instance, which the kit
     * receives as its entity validator.
     */
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(EnumSet.of(
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DHCP, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DNS,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_FTP, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_HTTP,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_JITTER, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_VIDEO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_PATH_ECHO, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_PATH_JITTER,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE));

    /**
     * A third instance with an identical rule set, which the kit receives as its change validator;
     * a rule added to one of the three sets is not picked up by the other two.
     */
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(EnumSet.of(
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_SCHEDULE,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DHCP, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_DNS,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_FTP, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_HTTP,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_JITTER, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_VIDEO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_ICMP_ECHO, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_UDP_ECHO,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_PATH_ECHO, RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_PATH_JITTER,
            RuleBasedValidator.Rule.REQUIRE_VALID_IPSLA_GROUP_SCHEDULE));

    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = null;

    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());

    /**
     * Uses the same CONFIG_VALIDATOR instance that computes the errors field, so both judge the
     * model by the same rules.
     */
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR,
            new GenericUpdateFactory());

    /**
     * Shared by every SimpleConfigChanger this class builds, so each rebuild of the changer uses
     * the same transformer, validators and update generator.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(CHANGE_TRANSFORMER, ENTITY_VALIDATOR,
            CHANGE_VALIDATOR, CONFIG_VALIDATOR, WARNING_CONFIG_VALIDATOR, UPDATE_GENERATOR);

    private DeviceSerial deviceSerial;
    private ConfigChanger changer;
    private ClientServices services;

    /**
     * Listeners are notified in registration order; the list accepts the same listener twice, and
     * remove drops only its first occurrence, as List semantics dictate.
     */
    private List<ConfigChangeListener> configChangeListeners = new ArrayList<ConfigChangeListener>();
    /**
     * Starts as the shared empty set and is only ever replaced, never added to; schedule, stop and
     * responder changes do not recompute it, so after those it still reflects the last recompute.
     */
    private Set<ValidationError> errors = Collections.emptySet();

    /**
     * The changer's model as read after the last change made through this class; each mutator
     * captures it as oldModel before changing anything, which is why it is reassigned only after
     * performChange returns.
     */
    private ConfigModel model;

    /**
     * Each argument goes through ValidationUtils.checkNull before anything is stored; the first
     * changer is then built around the given model.
     */
    public IpSlaConfigure(ClientServices clientServices, DeviceSerial deviceSerial, ConfigModel configModel) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configModel);
        this.services = clientServices;
        this.deviceSerial = deviceSerial;
        updateConfigModel(configModel);
    }

    /**
     * The model field and errors are read back from the new changer rather than taken from the
     * argument, so they match what the changer holds.
     */
    private void updateConfigModel(ConfigModel configModel) {
        this.changer = new SimpleConfigChanger(CONFIG_CHANGE_KIT, configModel);
        this.model = this.changer.getConfigModel();

        this.errors = CONFIG_VALIDATOR.getValidationErrors(this.changer.getConfigModel());
    }

    public List<String> getInterfaceNames() {
        return model.getInterfaceNames();
    }

    // ---------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------

    public void addConfigChangeListener(ConfigChangeListener listener) {
        configChangeListeners.add(listener);
    }

    public void removeConfigChangeListener(ConfigChangeListener listener) {
        configChangeListeners.remove(listener);
    }

    /**
     * A duplicate id throws before any change, leaving the model, errors and listeners untouched;
     * the field updates and events also come only after performChange returns without throwing.
     */
    public void addIpSla(Object source, IpSla ipsla) throws InvalidChangeException {

        ConfigModel oldModel = model;
        String id = ipsla.getId();

        if (changer.getConfigModel().hasIpSla(id)) {
            throw new InvalidChangeException("IP SLA ID " + id + " already exists.");
        }

        ChangeOp change = OP_FACTORY.makeAddIpSlaOp(ipsla);
        changer.performChange(change);

        this.model = changer.getConfigModel();

        this.errors = CONFIG_VALIDATOR.getValidationErrors(this.model);

        ConfigChangeEvent event = new ConfigChangeEvent(source, change, oldModel, this.model);
        // Each listener has its own try, so one that throws is logged and the rest are still
        // called.
        for (ConfigChangeListener listener : configChangeListeners) {
            try {
                listener.configChanged(event);
            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
        }
    }

    /**
     * Follows the same steps as addIpSla, but the op is built directly instead of through
     * OP_FACTORY, and the duplicate check runs against group schedule ids.
     */
    public void addIpSlaGroupSchedule(Object source, IpSlaGroupSchedule ipslaGroupSchedule) throws InvalidChangeException {
        ConfigModel oldModel = model;
        String id = ipslaGroupSchedule.getId();

        if (changer.getConfigModel().hasIpSlaGroupSchedule(id)) {
            throw new InvalidChangeException("IP SLA Group ID " + id + " already exists.");
        }

        ChangeOp change = new AddIpSlaGroupScheduleOp(ipslaGroupSchedule);
        changer.performChange(change);

        this.model = changer.getConfigModel();

        this.errors = CONFIG_VALIDATOR.getValidationErrors(this.model);

        ConfigChangeEvent event = new ConfigChangeEvent(source, change, oldModel, this.model);
        for (ConfigChangeListener listener : configChangeListeners) {
            try {
                listener.configChanged(event);
            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
        }
    }

    /**
     * Unlike the add methods, a missing id is not an error here: it is only logged, and nothing
     * changes or fires.
     */
    public void removeIpSlaGroupSchedule(Object source, IpSlaGroupSchedule ipslaGroupSchedule) throws InvalidChangeException {
        ConfigModel oldModel = model;
        String id = ipslaGroupSchedule.getId();

        if (changer.getConfigModel().hasIpSlaGroupSchedule(id)) {
            ChangeOp change = new RemoveIpSlaGroupScheduleOp(ipslaGroupSchedule);
            changer.performChange(change);

            this.model = changer.getConfigModel();

            this.errors = CONFIG_VALIDATOR.getValidationErrors(this.model);

            ConfigChangeEvent event = new ConfigChangeEvent(source, change, oldModel, this.model);
            for (ConfigChangeListener listener : configChangeListeners) {
                try {
                    listener.configChanged(event);
                } catch (Exception e) {
                    LOGGER.warn("config change listener failed to process event", e);
                }
            }
        } else {
            LOGGER.warn("Cannot remove IP SLA group schedule ID " + id + ". Does not exist.");
        }
    }

    /**
     * Matches by id alone, so a different schedule object with the same id counts as present.
     */
    public boolean hasIpSlaGroupSchedule(IpSlaGroupSchedule groupSchedule) {
        if (changer.getConfigModel().hasIpSlaGroupSchedule(groupSchedule.getId())) {
            return true;
        }

        return false;
    }

    /**
     * Only an existing id is replaced; an unknown id is logged and ignored, with no exception.
     */
    public void replaceIpSlaGroupSchedule(Object source, IpSlaGroupSchedule ipslaGroupSchedule) throws InvalidChangeException {

        ConfigModel oldModel = model;
        String id = ipslaGroupSchedule.getId();

        if (changer.getConfigModel().hasIpSlaGroupSchedule(id)) {
            ChangeOp change = new ReplaceIpSlaGroupScheduleOp(ipslaGroupSchedule);

            changer.performChange(change);

            this.model = changer.getConfigModel();

            this.errors = CONFIG_VALIDATOR.getValidationErrors(this.model);

            // The try wraps the whole loop, so the first listener that throws is logged and the
            // listeners after it in the list are not called for this event.
            try {

                ConfigChangeEvent cce = new ConfigChangeEvent(source, change, oldModel, this.model);

                for (ConfigChangeListener listener : configChangeListeners) {
                    listener.configChanged(cce);
                }
            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
        } else {
            LOGGER.warn("Cannot replace IP SLA group schedule ID " + id + ". Does not exist.");
        }
    }

    /**
     * Has the same shape as replaceIpSlaGroupSchedule: an unknown id is logged, not thrown, and a
     * throwing listener ends delivery to the later ones.
     */
    public void replaceIpSla(Object source, IpSla ipsla) throws InvalidChangeException {

        ConfigModel oldModel = model;
        String id = ipsla.getId();

        if (changer.getConfigModel().hasIpSla(id)) {
            ChangeOp change = OP_FACTORY.makeReplaceIpSlaOp(ipsla);

            changer.performChange(change);

            this.model = changer.getConfigModel();

            this.errors = CONFIG_VALIDATOR.getValidationErrors(this.model);

            try {

                ConfigChangeEvent cce = new ConfigChangeEvent(source, change, oldModel, this.model);

                for (ConfigChangeListener listener : configChangeListeners) {
                    listener.configChanged(cce);
                }
            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
        } else {
            LOGGER.warn("Cannot replace IP SLA ID " + id + ". Does not exist.");
        }
    }

    /**
     * Only the id of the given object is used.
     */
    public void removeIpSla(Object source, IpSla ipsla) throws InvalidChangeException {
        removeIpSla(source, ipsla.getId());
    }

    public void removeIpSla(Object source, String id) throws InvalidChangeException {

        ConfigModel oldModel = model;

        if (changer.getConfigModel().hasIpSla(id)) {
            ChangeOp change = OP_FACTORY.makeRemoveIpSlaOp(id);
            changer.performChange(change);

            this.model = changer.getConfigModel();

            this.errors = CONFIG_VALIDATOR.getValidationErrors(this.model);

            try {
                final ConfigChangeEvent cce = new ConfigChangeEvent(source, change, oldModel, this.model);

                for (final ConfigChangeListener listener : configChangeListeners) {
                    // Each listener call is queued on the Swing event thread, so listeners run
                    // after this method returns, in queue order; an exception they throw surfaces
                    // on that thread, not in this try block.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            listener.configChanged(cce);
                        }
                    });
                }
            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
        } else {
            LOGGER.warn("Cannot remove IP SLA ID " + id + ". Does not exist.");
        }
    }

    /**
     * Applies one add-schedule op per id that has no schedule yet and fires events only after the
     * loop. If performChange throws midway, the ops already applied stay in the changer, but the
     * model field is not refreshed and no events fire. Every event shares the same oldModel and
     * final model, and carries this object as source.
     */
    public void scheduleIpSlasNow(List<String> ipslaIds) throws InvalidChangeException {
        ConfigModel oldModel = model;
        List<ChangeOp> changes = new ArrayList<ChangeOp>();

        for (String id : ipslaIds) {
            // The schedule is built from the IP SLA in the model field, so an unknown id lets
            // NoSuchObjectException from getIpSla propagate before anything is applied for that
            // id.
            IpSlaScheduleEntity schedule = new IpSlaScheduleEntity(getIpSla(id));

            // This checks the model field, which is not refreshed inside the loop; for ids a and b
            // that both lack a schedule, each gets an op, and two events fire afterwards.
            if (!model.hasIpSlaSchedule(id)) {
                ChangeOp change = OP_FACTORY.makeAddIpSlaScheduleOp(schedule);

                changer.performChange(change);

                changes.add(change);
            } else {
                LOGGER.info("Skipping scheduling because already exists: " + schedule.getId());
            }
        }

        this.model = changer.getConfigModel();
        // fire events
        for (ChangeOp change : changes) {
            try {
                ConfigChangeEvent cce = new ConfigChangeEvent(this, change, oldModel, this.model);
                for (ConfigChangeListener listener : configChangeListeners) {
                    listener.configChanged(cce);
                }
            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
        }
    }

    /**
     * InvalidChangeException is turned into an error log, so the caller gets no signal when the
     * schedule is rejected; an existing schedule is skipped inside addIpSlaSchedule with only an
     * info log.
     */
    public void scheduleIpSlaNow(String ipslaId) {
        IpSlaScheduleEntity schedule = new IpSlaScheduleEntity(getIpSla(ipslaId));

        try {
            addIpSlaSchedule(schedule);
        } catch (InvalidChangeException e) {
            LOGGER.error("Failed to start IP SLA ID: " + ipslaId, e);
        }
    }

    /**
     * When a schedule with the same id exists, nothing happens beyond an info log; on success one
     * event fires with this object as source, and errors is left as it was.
     */
    public void addIpSlaSchedule(IpSlaScheduleEntity scheduleEntity) throws InvalidChangeException {
        ConfigModel oldModel = model;

        if (!model.hasIpSlaSchedule(scheduleEntity.getId())) {
            ChangeOp change = OP_FACTORY.makeAddIpSlaScheduleOp(scheduleEntity);

            changer.performChange(change);

            this.model = changer.getConfigModel();

            try {
                ConfigChangeEvent cce = new ConfigChangeEvent(this, change, oldModel, this.model);
                for (ConfigChangeListener listener : configChangeListeners) {
                    listener.configChanged(cce);
                }
            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
        } else {
            LOGGER.info("Skipping scheduling because already exists: " + scheduleEntity.getId());
        }
    }

    /**
     * Precondition: the id must have a schedule, because getIpSlaSchedule returns null when none
     * matches, and that null goes straight to the op factory.
     */
    public void removeIpSlaSchedule(String ipslaId) throws InvalidChangeException {
        ConfigModel oldModel = model;
        IpSlaScheduleEntity scheduleEntity = getIpSlaSchedule(ipslaId);

        ChangeOp change = OP_FACTORY.makeRemoveIpSlaScheduleOp(scheduleEntity);

        changer.performChange(change);

        this.model = changer.getConfigModel();

        try {
            ConfigChangeEvent cce = new ConfigChangeEvent(this, change, oldModel, this.model);
            for (ConfigChangeListener listener : configChangeListeners) {
                listener.configChanged(cce);
            }

        } catch (Exception e) {
            LOGGER.warn("config change listener failed to process event", e);
        }
    }

    /**
     * No existence check is made before the op is applied; among the schedule methods, this is the
     * only one that recomputes errors.
     */
    public void replaceIpSlaSchedule(IpSlaScheduleEntity scheduleEntity) throws InvalidChangeException {

        ConfigModel oldModel = model;

        ChangeOp change = OP_FACTORY.makeReplaceIpSlaScheduleOp(scheduleEntity);

        changer.performChange(change);

        this.model = changer.getConfigModel();

        this.errors = CONFIG_VALIDATOR.getValidationErrors(this.model);

        try {
            ConfigChangeEvent cce = new ConfigChangeEvent(this, change, oldModel, this.model);
            for (ConfigChangeListener listener : configChangeListeners) {
                listener.configChanged(cce);
            }

        } catch (Exception e) {
            LOGGER.warn("config change listener failed to process event", e);
        }
    }

    /**
     * Linear scan of the changer's current schedule list by id.
     */
    public boolean hasIpSlaSchedule(String ipslaId) {
        if (getIpSlaSchedule(ipslaId) == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the ids that had no schedule; for input [a, b] where only a is scheduled, a's
     * schedule is removed and [b] is returned. An InvalidChangeException ends the loop, with the
     * earlier ids already stopped and no list returned.
     */
    public List<String> stopIpSlas(List<String> stopList) throws InvalidChangeException {
        List<String> notStopped = new ArrayList<String>();
        for (String id : stopList) {
            if (!stopIpSla(id)) {
                notStopped.add(id);
            }
        }
        return notStopped;
    }

    /**
     * Looks the id up in the changer's schedule list, not in the model field; returns true only
     * when a schedule was found and its removal op was applied.
     */
    public boolean stopIpSla(String id) throws InvalidChangeException {
        ConfigModel oldModel = model;

        Map<String, IpSlaScheduleEntity> scheduled = new HashMap<String, IpSlaScheduleEntity>();
        // If two schedule entities share an id, the later one in the list wins in the map.
        for (IpSlaScheduleEntity scheduleEntity : changer.getConfigModel().getIpSlaSchedule()) {
            scheduled.put(scheduleEntity.getId(), scheduleEntity);
        }

        if (scheduled.keySet().contains(id)) {

            ChangeOp change = OP_FACTORY.makeRemoveIpSlaScheduleOp(scheduled.get(id));

            changer.performChange(change);

            this.model = changer.getConfigModel();

            try {
                ConfigChangeEvent cce = new ConfigChangeEvent(this, change, oldModel, this.model);
                for (ConfigChangeListener listener : configChangeListeners) {
                    listener.configChanged(cce);
                }

            } catch (Exception e) {
                LOGGER.warn("config change listener failed to process event", e);
            }
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------
    // Methods that operate directly on changer
    // ---------------------------------------------------------

    public void turnOnResponder() throws InvalidChangeException {
        // The responder methods act on the changer alone: they neither refresh the model field,
        // recompute errors nor notify listeners. The check makes turning on an already-on
        // responder do nothing.
        if (!changer.getConfigModel().isIpSlaResponder())
            changer.performChange(OP_FACTORY.makeChangeIsResponderOp(true));
    }

    public void turnOffResponder() throws InvalidChangeException {
        if (changer.getConfigModel().isIpSlaResponder())
            changer.performChange(OP_FACTORY.makeChangeIsResponderOp(false));
    }

    /**
     * Always applies an op, reading the flag from the changer's current model and writing its
     * negation.
     */
    public void toggleResponder() throws InvalidChangeException {
        changer.performChange(OP_FACTORY.makeChangeIsResponderOp(!changer.getConfigModel().isIpSlaResponder()));
    }

    /**
     * Any of the declared exceptions from updateConfig escapes before setConfigModel runs, so the
     * changer is left as it was.
     */
    public void saveToRouter(Window parent) throws IncompatibleConfigException, StaleConfigException,
            InvalidConfigException, CliConfigureException, ConnectionUnavailableException,
            ConnectionUnconfiguredException, NodeUnavailableException {

        services.getDeviceConfigManager().updateConfig("Save IP SLA Changes to Device", parent, deviceSerial,
                changer.getCleanConfigModel(), changer.getConfigModel(), false, false, false);

        changer.setConfigModel(changer.getConfigModel());
    }

    /**
     * Tries to save the current changes to the router.
     * 
     * @return null if the changes were saved successfully; otherwise the config model reloaded from the router,
     *         paired with the exception describing the failure.
     * 
     * @throws ConnectionUnavailableException if the connection to the device is unavailable
     * @throws ConnectionUnconfiguredException if the connection to the device is not configured
     */
    public ImmutablePair<ConfigModel, Exception> saveToRouterAndReturnResult(Window parent) throws ConfigException,
    ConnectionUnavailableException, ConnectionUnconfiguredException {
        // The two connection exceptions are rethrown before the catch-all; without those clauses
        // the Exception clause would catch them and turn them into a reload result.
        try {
            services.getDeviceConfigManager().updateConfig("Save IP SLA Changes to Device", parent, deviceSerial,
                    changer.getCleanConfigModel(), changer.getConfigModel(), false, false, false);

            changer.setConfigModel(changer.getConfigModel());

            return null;
        } catch (IncompatibleConfigException ice) {
            // Incompatible and catch-all failures are logged, while a stale config is not; all
            // three of these paths reload the device model from the client's config model cache
            // and return it.
            LOGGER.error("failed to save config to router", ice);

            // reload the configuration from the router
            ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceSerial, false);

            // The pair carries a new exception with a fixed message, so the original cause appears
            // only in the log.
            return ImmutablePair.makePair(routerModel, new Exception("The changes were incompatible with the current configuration"));
        } catch (StaleConfigException sce) {
            // the router configuration has changed since editing began
            // reload the configuration from the router
            ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceSerial, false);

            return ImmutablePair.makePair(routerModel, new Exception("The device configuration has changed since you began making changes"));
        } catch (ConnectionUnavailableException cue) {
            throw cue;
        } catch (ConnectionUnconfiguredException cue) {
            throw cue;
        } catch (Exception ex) {
            // On this path the original exception itself is returned, after the log entry.
            LOGGER.error("failed to save config to router", ex);

            // reload the configuration from the router
            ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceSerial, false);
            return ImmutablePair.makePair(routerModel, ex);
        }
    }

    /**
     * Removes from the schedule every IP SLA test that the pending update commands remove, unless the test is
     * scheduled again after its removal.
     */
    private void removeEditedOrRemovedRunningTestFromSchedule() throws InvalidConfigException, InvalidChangeException {

        // Commands are matched by their toString text, so this depends on the command class name
        // and an id= field appearing in that text.
        List<UpdateCommand> commands = changer.getUpdateCommands();

        String commandString;
        // store the IDs and line numbers of all removed commands
        Map<String, Integer> removeIdLineNumberMap = new HashMap<String, Integer>();
        // store the IDs and line numbers of all commands that schedule a test to run
        Map<String, Integer> runIdLineNumberMap = new HashMap<String, Integer>();
        // Each command's index i serves as its position for ordering removals against reschedules
        // below; if an id repeats, only its last index is kept.
        for (int i = 0; i < commands.size(); i++) {
            UpdateCommand command = commands.get(i);
            commandString = command.toString();

            if (commandString.contains("RemoveIpSlaCommand")) {
                // the IP SLA test is removed
                // get id
                commandString = commandString.substring(commandString.indexOf("id=") + 3, commandString.indexOf(','));
                // The id is the text between id= and the first comma in the whole string, so text
                // ending in id=12, count=3 yields 12. A comma before id=, or no comma at all,
                // makes substring throw StringIndexOutOfBoundsException.
                removeIdLineNumberMap.put(commandString, i);
            } else if (commandString.contains("AddIpSlaScheduleCommand")) {
                // the IP SLA test is run
                commandString = commandString.substring(commandString.indexOf("id=") + 3, commandString.indexOf(','));
                runIdLineNumberMap.put(commandString, i);
            }
        }

        // keep tests that are scheduled again after being removed
        IpSlaScheduleEntity scheduleEntity;
        for (Map.Entry<String, Integer> entry : runIdLineNumberMap.entrySet()) {
            String id = entry.getKey();

            // Example: an id removed at index 2 and scheduled again at index 5 gives 2 < 5, so it
            // leaves the removal map and its schedule stays. An id removed at 5 after a schedule
            // at 2 stays in the map, and its schedule is removed below.
            if (removeIdLineNumberMap.get(id) != null && removeIdLineNumberMap.get(id) < entry.getValue()) {
                // the test is removed and then run again
                removeIdLineNumberMap.remove(id);
            }
        }

        // Removal ids with no matching schedule in the model field are skipped; each removal that
        // does happen fires its own event with this object as source.
        for (String id : removeIdLineNumberMap.keySet()) {
            scheduleEntity = getIpSlaScheduleEntity(id);
            if (scheduleEntity != null) {
                ConfigModel oldModel = model;

                ChangeOp change = OP_FACTORY.makeRemoveIpSlaScheduleOp(scheduleEntity);

                changer.performChange(change);

                this.model = changer.getConfigModel();

                try {
                    ConfigChangeEvent cce = new ConfigChangeEvent(this, change, oldModel, this.model);
                    for (ConfigChangeListener listener : configChangeListeners) {
                        listener.configChanged(cce);
                    }

                } catch (Exception e) {
                    LOGGER.warn("config change listener failed to process event", e);
                }
            }
        }
    }

    /**
     * Same linear id search as getIpSlaSchedule, but over the model field instead of the changer's
     * model.
     */
    private IpSlaScheduleEntity getIpSlaScheduleEntity(String id) {
        for (IpSlaScheduleEntity entity : model.getIpSlaSchedule()) {
            if (entity.getId().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public List<UpdateCommand> getUpdateCommands() throws InvalidConfigException {
        return changer.getUpdateCommands();
    }

    public boolean isValidConfig() {
        return changer.isValidConfig();
    }

    /**
     * Returns true whenever at least one update command exists; a configuration whose commands
     * cannot be produced counts as having no valid change.
     */
    public boolean hasValidChange() {
        try {
            return !this.getUpdateCommands().isEmpty();
        } catch (InvalidConfigException ice) {
            return false;
        }
    }

    // ---------------------------------------------------------
    // Config change methods
    // ---------------------------------------------------------

    public ConfigModel getConfigModel() {
        return model;
    }

    /**
     * A changer is built on the given clean model and then handed the model field as its current
     * model, so the edits are kept and only the baseline changes. If setConfigModel throws, the
     * new changer is already assigned, and the model and errors fields are unchanged.
     */
    public void revert(ConfigModel cleanConfigModel) throws IncompatibleConfigException {
        this.changer = new SimpleConfigChanger(CONFIG_CHANGE_KIT, cleanConfigModel);
        changer.setConfigModel(this.model);
    }

    public Set<ValidationError> getValidationErrors() {
        return errors;
    }

    /**
     * Repeats the steps of updateConfigModel: the given model becomes the new changer's starting
     * point and errors are recomputed for it; listeners are not notified.
     */
    public void finishSaveToRouter(ConfigModel configModel) {
        this.changer = new SimpleConfigChanger(CONFIG_CHANGE_KIT, configModel);

        this.model = this.changer.getConfigModel();

        this.errors = CONFIG_VALIDATOR.getValidationErrors(this.changer.getConfigModel());
    }

    public void markChangerClean() {
        changer.markClean();
    }

    public List<IpSla> getIpSlas() {
        return changer.getConfigModel().getIpSlas();
    }

    /**
     * Reads the model field, while getIpSlas and getIpSlaIds read the changer's model.
     */
    public IpSla getIpSla(String id) throws NoSuchObjectException {
        return this.model.getIpSla(id);
    }

    public boolean hasIpSla(String id) {
        return this.model.hasIpSla(id);
    }

    public List<String> getIpSlaIds() {
        return changer.getConfigModel().getIpSlaIds();
    }

    /**
     * Returns null rather than throwing when no schedule has the id; hasIpSlaSchedule relies on
     * that.
     */
    public IpSlaScheduleEntity getIpSlaSchedule(String id) {
        for (IpSlaScheduleEntity schedule : this.getIpSlaSchedule()) {
            if (schedule.getId().equals(id)) {
                return schedule;
            }
        }

        return null;
    }

    public List<IpSlaScheduleEntity> getIpSlaSchedule() {
        return changer.getConfigModel().getIpSlaSchedule();
    }

    public List<IpSlaGroupSchedule> getGroupSchedules() {
        return changer.getConfigModel().getIpSlaGroupSchedules();
    }

    public List<String> getGroupScheduleIds() {
        return changer.getConfigModel().getIpSlaGroupScheduleIds();
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public boolean hasIpSlaInGroupSchedule(String ipslaId) {
        for (IpSlaGroupSchedule groupSchedule : this.getGroupSchedules()) {
            if (groupSchedule.hasIpSla(ipslaId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first group schedule in list order that holds the id, so an IP SLA in several
     * groups yields only the first of them.
     */
    public IpSlaGroupSchedule getIpSlaInGroupSchedule(String ipslaId) {

        for (IpSlaGroupSchedule groupSchedule : this.getGroupSchedules()) {
            if (groupSchedule.hasIpSla(ipslaId)) {
                return groupSchedule;
            }
        }

        // Throws instead of returning null, so a caller must check hasIpSlaInGroupSchedule first
        // to avoid the exception.
        throw new IllegalArgumentException("IpSla with id " + ipslaId
                + " doesn't exist.  Please check using hasIpSlaInGroupSchedule.");
    }
}
