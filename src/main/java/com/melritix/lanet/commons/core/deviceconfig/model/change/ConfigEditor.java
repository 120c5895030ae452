package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConfigEditor makes it easy to change a LANetConfig.
 *
 * Changes are specified as {@link ChangeOp mutations} to a {@link com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel ConfigModel}.
 *
 * Clients can listen for configuration {@link ConfigChangeListener changes}.
 *
 * Clients can listen for configuration {@link ValidationChangeListener warnings}.
 *
 *
 */
public class ConfigEditor implements ConfigChanger {
	private static final Logger LOGGER = LogManager.getLogger();

    private final ConfigChangeKit changeKit;
    /**
     * Turns a whole-model replacement in setConfigModel into individual ops, so listeners still
     * get one event per op.
     */
    private final ChangeGenerator changeGenerator = new DiffChangeGenerator();
    /**
     * Baseline for update commands; clean is true exactly when this equals model after each
     * change.
     */
    private ConfigModel cleanModel;
    private ConfigModel model;
    /**
     * These sets are replaced, not modified, on each change, so added and removed entries can be
     * computed against the previous sets.
     */
    private Set<ValidationError> errors = Collections.emptySet();
    private Set<ValidationError> warnings = Collections.emptySet();

    // monitors
    private final List<ConfigChangeListener> configChangeListeners = new CopyOnWriteArrayList<ConfigChangeListener>();
    /**
     * These lists copy on write, like the one above, so a listener may add or remove listeners
     * during a notification without breaking the iteration.
     */
    private final List<ValidationChangeListener> errorListeners = new CopyOnWriteArrayList<ValidationChangeListener>();
    private final List<ValidationChangeListener> warningListeners = new CopyOnWriteArrayList<ValidationChangeListener>();
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private final UndoableEditSupport undoableEditSupport = new UndoableEditSupport(this);

    // clean property
    private boolean clean = true;

    // true while an undo or redo is applying its model
    private boolean undoing = false;

    /**
     * Creates a config editor from an existing config.
     */
    public ConfigEditor(ConfigChangeKit changeKit, ConfigModel model) {
        if (changeKit == null) {
            throw new IllegalArgumentException("changeKit is null");
        }
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }
        // Current and clean model start out the same, so a new editor is clean. Errors and
        // warnings are computed now so the first change fires only real differences.
        this.changeKit = changeKit;
        this.model = model;
        this.cleanModel = model;
        this.errors = changeKit.getConfigValidator().getValidationErrors(model);
        this.warnings = changeKit.getWarningConfigValidator().getValidationErrors(model);
    }

    /**
     * Adds a {@link com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener ConfigChangeListener}.
     */
    public void addConfigChangeListener(ConfigChangeListener listener) {
        configChangeListeners.add(listener);
    }

    /**
     * Removes a {@link ConfigChangeListener}.
     */
    public void removeConfigChangeListener(ConfigChangeListener listener) {
        configChangeListeners.remove(listener);
    }

    /**
     * Adds a {@link ValidationChangeListener}.
     */
    public void addErrorListener(ValidationChangeListener listener) {
        errorListeners.add(listener);
    }

    /**
     * Removes a {@link ValidationChangeListener}.
     */
    public void removeErrorListener(ValidationChangeListener listener) {
        errorListeners.remove(listener);
    }

    /**
     * Adds a {@link ValidationChangeListener}.
     */
    public void addWarningListener(ValidationChangeListener listener) {
        warningListeners.add(listener);
    }

    /**
     * Removes a  {@link ValidationChangeListener}.
     */
    public void removeWarningListener(ValidationChangeListener listener) {
        warningListeners.remove(listener);
    }

    /**
     * Adds a property change listener for all properties.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a property change listener for all properties.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds a property change listener for the specified property.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener, String propertyName) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a property change listener for the specified property.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener, String propertyName) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void addUndoableEditListener(UndoableEditListener listener) {
        undoableEditSupport.addUndoableEditListener(listener);
    }

    public void removeUndoableEditListener(UndoableEditListener listener) {
        undoableEditSupport.removeUndoableEditListener(listener);
    }

    /**
     * Events form the outer loop, so every listener sees one event before any listener sees the
     * next. A failing listener is logged and the others still run.
     */
    private void fireConfigChanges(List<ConfigChangeEvent> events) {
        if (events == null) {
            throw new IllegalArgumentException("events is null");
        }

        for (ConfigChangeEvent event : events) {
            for (ConfigChangeListener listener : configChangeListeners) {
                try {
                    listener.configChanged(event);
                }
                catch (Exception e) {
                    LOGGER.warn("config change listener failed to process event", e);
                }
            }
        }
    }

    /**
     * The event carries the full new set plus the deltas. The caller fires only when a delta is
     * non-empty.
     */
    private void fireErrorsChanged(Set<ValidationError> errors, Set<ValidationError> addedErrors, Set<ValidationError> removedErrors) {
        if (errors == null) {
            throw new IllegalArgumentException("errors is null");
        }
        if (addedErrors == null) {
            throw new IllegalArgumentException("addedErrors is null");
        }
        if (removedErrors == null) {
            throw new IllegalArgumentException("removedErrors is null");
        }

        // create the event
        ValidationChangeEvent event = new ValidationChangeEvent(this, errors, addedErrors, removedErrors);

        // process the event
        for (ValidationChangeListener listener : errorListeners) {
            try {
                listener.validationChanged(event);
            }
            catch (Exception e) {
                LOGGER.warn("error listener failed to process event", e);
            }
        }
    }

    /**
     * The event carries the full new set plus the deltas. The caller fires only when a delta is
     * non-empty.
     */
    private void fireWarningsChanged(Set<ValidationError> warnings, Set<ValidationError> addedWarnings, Set<ValidationError> removedWarnings) {
        if (warnings == null) {
            throw new IllegalArgumentException("warnings is null");
        }
        if (addedWarnings == null) {
            throw new IllegalArgumentException("addedWarnings is null");
        }
        if (removedWarnings == null) {
            throw new IllegalArgumentException("removedWarnings is null");
        }

        // create the event
        ValidationChangeEvent event = new ValidationChangeEvent(this, warnings, addedWarnings, removedWarnings);

        // process the event
        for (ValidationChangeListener listener : warningListeners) {
            try {
                listener.validationChanged(event);
            }
            catch (Exception e) {
                LOGGER.warn("warning listener failed to process event", e);
            }
        }
    }

    /**
     * Returns the config entity validator.
     */
    @Override
    public EntityValidator getEntityValidator() {
        return changeKit.getEntityValidator();
    }

    /**
     * Returns the configuration model.
     */
    @Override
    public ConfigModel getConfigModel() {
        return model;
    }

    /**
     * Sets the configuration model.
     */
    @Override
    public void setConfigModel(ConfigModel model) throws IncompatibleConfigException {
        // detect all the changes between the old model and the new model
        ChangeOp change = new CompoundChangeOp(changeGenerator.getChanges(this.model, model));

        // perform the change
        performChangeInternal(change);

        // check the resulting model matches the target model
        if (!Objects.equals(this.model, model)) {
            // Applying the diff ops must reproduce the target exactly. This path skips the
            // transformer and change validator, and this.model has already been replaced when the
            // check fails.
            throw new RuntimeException("model not equal after setConfigModel (" + this.model.diff(model) + ")");
        }
    }

    /**
     * Returns the clean configuration model.
     */
    @Override
    public ConfigModel getCleanConfigModel() {
        return cleanModel;
    }

    /**
     * Sets the clean configuration model.
     */
    public void setCleanConfigModel(ConfigModel model) throws IncompatibleConfigException {
        // check compatibility
        AnnotatedBoolean<IncompatibleConfigException> check = changeKit.checkCompatible(model, this.model);
        // The argument order matches performChangeInternal: clean model as source, current model
        // as target. On failure the clean model is left unchanged.
        if (!check.getValue()) {
            throw new IncompatibleConfigException(check.getAnnotation().getMessage(), check.getAnnotation());
        }

        // set the clean model
        this.cleanModel = model;

        // update the clean property
        setCleanInternal(cleanModel.equals(this.model));
    }

    /**
     * Returns the set of validation errors for this configuration.
     */
    public Set<ValidationError> getValidationErrors() {
        // Returns the set cached at the last change; nothing is revalidated here.
        return errors;
    }

    /**
     * Returns the set of validation warnings for this configuration.
     */
    public Set<ValidationError> getValidationWarnings() {
        return warnings;
    }

    /**
     * Returns true to indicate that a change is valid for the current model, false otherwise.
     */
    @Override
    public boolean isValidChange(ChangeOp changeOp) {
        return checkValidChange(changeOp).getValue();
    }

    @Override
    public AnnotatedBoolean<InvalidChangeException> checkValidChange(ChangeOp changeOp) {
        // Only the outcome is reported: a transformer rejection becomes a false result rather than
        // a thrown exception, and the model is never changed.
        try {
            // transform the change to allow some mutations
            changeOp = changeKit.getChangeTransformer().transformChange(model, changeOp);

            // validate the change
            return changeKit.getChangeValidator().checkValidChange(model, changeOp);
        }
        catch (InvalidChangeException ice) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException(ice));
        }
    }

    /**
     * Performs a configuration change.
     */
    @Override
    public void performChange(ChangeOp changeOp) throws InvalidChangeException {
        // transform the change to allow some mutations
        changeOp = changeKit.getChangeTransformer().transformChange(model, changeOp);

        // validate the change
        AnnotatedBoolean<InvalidChangeException> validCheck = changeKit.getChangeValidator().checkValidChange(model, changeOp);
        // Validation applies to the transformed op, not the one the caller passed in.
        if (!validCheck.getValue()) {
            throw new InvalidChangeException("transformed change validation failed: " + validCheck.getAnnotation().getMessage(), validCheck.getAnnotation());
        }

        // perform the change
        try {
            performChangeInternal(changeOp);
        }
        catch (IncompatibleConfigException ice) {
            // A compatibility failure is rethrown as InvalidChangeException, so callers handle one
            // checked type.
            throw new InvalidChangeException(ice.getMessage(), ice);
        }
    }

    /**
     * Performs a configuration change.
     */
    private void performChangeInternal(ChangeOp changeOp) throws IncompatibleConfigException {
        // save old model for undo
        ConfigModel oldModel = model;

        // update the model and record config change events
        ConfigModel model = this.model;
        // All new state is built in locals first. Fields change only after the compatibility check
        // passes, so a rejected or failing op leaves model, errors, warnings and clean untouched
        // and fires nothing. Each accepted change, other than an undo or redo, posts an undo edit
        // after all notifications.
        List<ConfigChangeEvent> changeEvents = new ArrayList<ConfigChangeEvent>();
        model = performChangeAndRecordEvents(model, changeOp, changeEvents);

        // update the clean model
        boolean clean = model.equals(cleanModel);

        // verify update compatible
        AnnotatedBoolean<IncompatibleConfigException> compatibleCheck = changeKit.checkCompatible(cleanModel, model);
        // Checked against the clean model because update commands are generated from the clean
        // model to this one.
        if (!compatibleCheck.getValue()) {
            throw new IncompatibleConfigException("incompatible change: " + changeOp + ", " + compatibleCheck.getAnnotation().getMessage(), compatibleCheck.getAnnotation());
        }

        // update the validation errors
        Set<ValidationError> errors = CollectionUtils.toImmutableSet(changeKit.getConfigValidator().getValidationErrors(model));
        // For example, old errors {A, B} and new errors {B, C} give added {C} and removed {A}.
        Set<ValidationError> addedErrors = CollectionUtils.setDifference(errors, this.errors);
        Set<ValidationError> removedErrors = CollectionUtils.setDifference(this.errors, errors);

        // update the validation warnings
        Set<ValidationError> warnings = CollectionUtils.toImmutableSet(changeKit.getWarningConfigValidator().getValidationErrors(model));
        Set<ValidationError> addedWarnings = CollectionUtils.setDifference(warnings, this.warnings);
        Set<ValidationError> removedWarnings = CollectionUtils.setDifference(this.warnings, warnings);

        // set to new values
        this.model = model;
        this.errors = errors;
        this.warnings = warnings;

        // fire the config changes and errors
        fireConfigChanges(changeEvents);
        // Error and warning events fire only when the set actually changed. An empty event list
        // fires nothing.
        if (!addedErrors.isEmpty() || !removedErrors.isEmpty()) {
            fireErrorsChanged(errors, addedErrors, removedErrors);
        }
        if (!addedWarnings.isEmpty() || !removedWarnings.isEmpty()) {
            fireWarningsChanged(warnings, addedWarnings, removedWarnings);
        }

        // fire clean change
        if (this.clean != clean) {
            // The event fires only on a flip, so the old value is always the negation.
            this.clean = clean;
            propertyChangeSupport.firePropertyChange("clean", !clean, clean);
        }

        // register undo step
        if (!undoing) {
            undoableEditSupport.postEdit(new UndoableChange(oldModel));
        }
    }

    /**
     * Performs a change and records the resulting events.
     */
    private ConfigModel performChangeAndRecordEvents(ConfigModel model, ChangeOp changeOp, List<ConfigChangeEvent> events) {
        // handle compound ops specially
        if (changeOp instanceof CompoundChangeOp) {
            // Compound ops are applied depth first. Each leaf op sees the model produced by the
            // previous one and records its own before and after event, while the compound op
            // records none. An empty compound op returns the model unchanged.
            for (ChangeOp op : ((CompoundChangeOp)changeOp).getChangeOps()) {
                model = performChangeAndRecordEvents(model, op, events);
            }
            return model;
        } else {
            ConfigModel newModel = changeOp.performChange(model);
            events.add(new ConfigChangeEvent(this, changeOp, model, newModel));
            return newModel;
        }
    }

    /**
     * Returns true if the LANetConfig is valid, false otherwise.
     */
    @Override
    public boolean isValidConfig() {
        return checkValidConfig().getValue();
    }

    @Override
    public AnnotatedBoolean<InvalidConfigException> checkValidConfig() {
        // Validates the current model now, unlike getValidationErrors, which returns the cached
        // set.
        return changeKit.getConfigValidator().checkValidConfig(model);
    }

    public boolean isHasWarnings() {
        return !warnings.isEmpty();
    }

    public boolean hasWarningsForPolicy(String policyName) {
        for (ValidationError warning : warnings) {
            // Only warnings whose source is a policy with exactly this name count.
            if ((warning.getSource().getType() == EntityRef.Type.POLICY) && (warning.getSource().getName().equals(policyName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of update commands to go from the original configuration to the candidate configuration.
     */
    @Override
    public List<UpdateCommand> getUpdateCommands() throws InvalidConfigException {
        try {
            // Every change and setCleanConfigModel first check this same pair for compatibility,
            // so incompatibility here is treated as an unchecked error.
            return changeKit.getUpdateGenerator().getUpdateCommands(cleanModel, model);
        }
        catch (IncompatibleConfigException ice) {
            throw new RuntimeException("unexpected incompatible config: " + ice.getMessage(), ice);
        }
    }

    /**
     * Returns true if there are no changes to commit, false otherwise.
     */
    @Override
    public boolean isClean() {
        return clean;
    }

    /**
     * Marks the current configuration clean.
     */
    @Override
    public void markClean() {
        this.cleanModel = model;
        setCleanInternal(true);
    }

    private void setCleanInternal(boolean clean) {
        // Fires only on an actual flip; the old value is the negation of the new one.
        if (this.clean != clean) {
            this.clean = clean;
            propertyChangeSupport.firePropertyChange("clean", !clean, clean);
        }
    }

    /**
     * Undoable edit for a configuration model change.
     */
    private class UndoableChange extends AbstractUndoableEdit {
        /**
         * Holds the model to switch to next. Each undo or redo swaps it with the current model, so
         * one edit toggles between the two states.
         */
        private ConfigModel lastModel;

        public UndoableChange(ConfigModel lastModel) {
            if (lastModel == null) {
                throw new IllegalArgumentException("lastModel is null");
            }
            this.lastModel = lastModel;
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            try {
                // perform change
                ConfigModel model = getConfigModel();
                undoing = true;
                setConfigModel(lastModel);
                lastModel = model;
            }
            catch (IncompatibleConfigException ice) {
                throw new CannotRedoException();
            }
            finally {
                undoing = false;
            }
        }

        @Override
        public void undo() throws CannotUndoException {
            // The superclass state check runs first and throws when undo is not allowed, before
            // the model is touched.
            super.undo();

            try {
                // perform change
                ConfigModel model = getConfigModel();
                undoing = true;
                setConfigModel(lastModel);
                lastModel = model;
            }
            catch (IncompatibleConfigException ice) {
                // A model that cannot be reached from the clean model is reported as
                // CannotUndoException.
                throw new CannotUndoException();
            }
            finally {
                undoing = false;
            }
        }
    }
}
