/*
 * Contract for clients that edit a config model: they check and apply ChangeOps against the
 * current model and compare it with a clean baseline. Update commands describe the step from that
 * baseline to the current model, and markClean makes the current model the new baseline.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;

import java.util.List;

/**
 * Interface for clients that make changes to a LANetConfig.
 *
 * Provides methods that enable modification of a LANetConfig.
 */
public interface ConfigChanger {
    EntityValidator getEntityValidator();
    ConfigModel getConfigModel();
    void setConfigModel(ConfigModel configModel) throws IncompatibleConfigException;
    ConfigModel getCleanConfigModel();
    boolean isValidChange(ChangeOp changeOp);
    AnnotatedBoolean<InvalidChangeException> checkValidChange(ChangeOp changeOp);
    /**
     * Throws InvalidChangeException when the change is rejected.
     */
    void performChange(ChangeOp changeOp) throws InvalidChangeException;
    boolean isValidConfig();
    AnnotatedBoolean<InvalidConfigException> checkValidConfig();
    List<UpdateCommand> getUpdateCommands() throws InvalidConfigException;
    boolean isClean();
    void markClean();
}
