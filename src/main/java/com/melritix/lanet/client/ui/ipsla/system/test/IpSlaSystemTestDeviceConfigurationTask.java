/*
 * Writes an IP SLA configuration to a device as a Callable and reports what went wrong. call()
 * runs saveToRouter and records its exception, if any, as the only entry in the returned list. It
 * then reloads the device's configuration model from the cache and passes it to
 * finishSaveToRouter, unless the recorded error is one of the device-inaccessible types. Anything
 * thrown during the reload or finish step is swallowed, so the list holds only the save failure
 * and is empty on success.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaSystemTestDeviceConfigurationTask implements Callable<List<Throwable>> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Membership is checked with getClass(), so only these exact classes count as inaccessible;
     * their subclasses do not.
     */
    public static final Set<Class<?>> DEVICE_INACCESSIBLE_EXCEPTIONS;
    static {
        final Set<Class<?>> deviceInaccessibleExceptions = new HashSet<Class<?>>();
        deviceInaccessibleExceptions.add(ConnectionUnavailableException.class);
        deviceInaccessibleExceptions.add(ConnectionUnconfiguredException.class);
        deviceInaccessibleExceptions.add(NodeUnavailableException.class);

        DEVICE_INACCESSIBLE_EXCEPTIONS = Collections.unmodifiableSet(deviceInaccessibleExceptions);
    }

    private final ClientServices services;
    private final IpSlaConfigure ipSlaConfigure;

    public IpSlaSystemTestDeviceConfigurationTask(ClientServices services, IpSlaConfigure ipSlaConfigure) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(ipSlaConfigure);

        this.services = services;
        this.ipSlaConfigure = ipSlaConfigure;
    }

    @Override
    public List<Throwable> call() throws Exception {
        List<Throwable> configurationErrors = new ArrayList<Throwable>();

        // The outer catch takes any Throwable, including Errors, so call() never lets an exception
        // escape despite its throws clause.
        try {
            //
            // Modify the device's IPSLA configuration
            //
            try {
                this.ipSlaConfigure.saveToRouter(null);
            } catch (final Exception e) {
                configurationErrors.add(e);
            }

            // The reload is skipped only when saving failed because the device could not be
            // reached. Other save failures still reload, so the client sees the device's actual
            // state.
            if (configurationErrors.isEmpty() ||
                (!configurationErrors.isEmpty() && !DEVICE_INACCESSIBLE_EXCEPTIONS.contains(configurationErrors.get(0).getClass()))) {
                // Force the configuration model of the device to be reloaded
                ConfigModel configModel = services.getConfigModelCache().loadValue(ipSlaConfigure.getDeviceSerial());
                ipSlaConfigure.finishSaveToRouter(configModel);
            }
        } catch (final Throwable t) {
            // Failures while reloading the configuration are ignored
        }

        return configurationErrors;
    }
}
