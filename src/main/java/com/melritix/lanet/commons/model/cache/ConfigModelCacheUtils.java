/*
 * Static helpers that read a config model from a ConfigModelCache and can check it against the
 * all-rules validator, reporting problems as ConfigException. loadConfigModel goes through
 * loadValue and converts cache load failures. getCachedConfigModel reads getCachedValue instead.
 * makeCallableConfigModelLoader defers loadConfigModel into a Callable.
 */
package com.melritix.lanet.commons.model.cache;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigModelCacheUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A null model is returned without validation. With validate set, a failing check logs the
     * annotation and throws ConfigException with Reason.GENERAL. That exception is thrown inside
     * the try but is not an AsyncCacheLoadException, so it leaves the method unchanged.
     */
    public static ConfigModel loadConfigModel(
            ConfigModelCache configModelCache,
            DeviceSerial serial,
            boolean validate)
            throws ConfigException
    {
        try {
            final ConfigModel configModel = configModelCache.loadValue(serial);
            if (configModel != null && validate) {
                final AnnotatedBoolean<InvalidConfigException> result =
                        ConfigUtils.getAllRulesConfigValidator().checkValidConfig(configModel);
                if (!result.getValue()) {
                    LOGGER.error("Error in load config model " + result.getAnnotation());
                    throw new ConfigException(result.getAnnotation(), ConfigException.Reason.GENERAL);
                }
            }
            return configModel;
        } catch (AsyncCacheLoadException acle) {
            // Uses the wrapped cause when present, otherwise the exception itself. A
            // ConfigException cause is rethrown as is; any other cause is wrapped with
            // Reason.GENERAL, so a loader failing with IllegalStateException reaches the caller as
            // a GENERAL ConfigException.
            final Throwable cause = acle.getCause() != null ? acle.getCause() : acle;
            LOGGER.error("AsyncCacheLoadException for " + serial.getSerialString(), acle);
            throw cause instanceof ConfigException ? (ConfigException)cause : new ConfigException(cause, ConfigException.Reason.GENERAL);
        }
    }

    public static Callable<ConfigModel> makeCallableConfigModelLoader(
            ConfigModelCache configModelCache,
            DeviceSerial serial,
            boolean validate)
    {
        // Checked here so a null serial fails when the Callable is created rather than later when
        // it runs.
        if (serial == null) throw new IllegalArgumentException("serial is null");
        return new Callable<ConfigModel>() {
            @Override
            public ConfigModel call() throws ConfigException {
                return ConfigModelCacheUtils.loadConfigModel(configModelCache, serial, validate);
            }
        };
    }

    /**
     * Uses getCachedValue rather than loadValue and does not catch AsyncCacheLoadException. A null
     * result skips validation and is returned as null.
     */
    public static ConfigModel getCachedConfigModel(
            ConfigModelCache configModelCache,
            DeviceSerial serial,
            boolean validate)
            throws ConfigException
    {
        final ConfigModel configModel = configModelCache.getCachedValue(serial);
        if (configModel != null && validate) {
            final AnnotatedBoolean<InvalidConfigException> result =
                    ConfigUtils.getAllRulesConfigValidator().checkValidConfig(configModel);
            if (!result.getValue()) {
                LOGGER.error("Error in get cached config model " + result.getAnnotation());
                throw new ConfigException(result.getAnnotation(), ConfigException.Reason.GENERAL);
            }
        }
        return configModel;
    }

}
