/*
 * Routes cache operations keyed by a device serial to one of two caller-supplied callbacks, a
 * netFerret one or a legacy one, according to the device's configuration. Each public invoke
 * method first null-checks its manager, key and both callbacks. It then asks useNetFerretCode
 * which path applies and calls one callback with the key and any extra value or max age. When the
 * manager has no info or settings for the key, the resulting NoSuchDeviceException is caught:
 * three consumer variants can be told to call both callbacks, the function variants return null,
 * and every variant hands the exception to logNoSuchDeviceException, which batches missing serials
 * per calling method.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.function.TriConsumer;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;

import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public class MultiVendorDeviceAsyncCacheUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One shared set of batching loggers, keyed by the calling method's stack frame text; each is
     * built with WARN level, a template holding a %s and a {} slot, and 2000 milliseconds (two
     * seconds).
     */
    private static final KeyedBatchingItemLoggers KEYED_BATCHING_ITEM_LOGGERS =
            new KeyedBatchingItemLoggers(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(LOGGER,
                    Level.WARN, "Devices not found when invoking %s: {}",
                    Duration.ofSeconds(2).toMillis()).build());

    /**
     * When true, logNoSuchDeviceException also stores its formatted message in lastLogMessage,
     * where it can be read back; it is a plain mutable static with no synchronization.
     */
    public static boolean testMode = false;
    /**
     * Holds the last "<exception message> when invoking <frame>" text; written only while testMode
     * is true and null until then.
     */
    public static String lastLogMessage;

    private MultiVendorDeviceAsyncCacheUtils() {
        // utility class
    }

    /**
     * Calls netFerretConsumer or legacyConsumer with the key. If the device lookup fails and
     * onDeviceNotFoundInvokeBoth is true, both consumers are called, netFerret first, before the
     * miss is logged; with false, neither is called and only the log entry results.
     */
    public static void invokeKeyConsumer(SdfConfigManager sdfConfigManager,
                                         DeviceSerial key,
                                         Consumer<DeviceSerial> netFerretConsumer,
                                         Consumer<DeviceSerial> legacyConsumer,
                                         boolean onDeviceNotFoundInvokeBoth) {

        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretConsumer);
        ValidationUtils.checkNull(legacyConsumer);

        // useNetFerretCode runs inside the try so that a missing device lands in the catch instead
        // of escaping to the caller.
        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                netFerretConsumer.accept(key);
            } else {
                legacyConsumer.accept(key);
            }
        } catch (NoSuchDeviceException e) {
            // The route could not be decided, so both paths receive the key, always in
            // netFerret-then-legacy order.
            if (onDeviceNotFoundInvokeBoth) {
                netFerretConsumer.accept(key);
                legacyConsumer.accept(key);
            }
            logNoSuchDeviceException(e);
        }
    }

    /**
     * Same routing with an extra value passed through unchanged; value is not null-checked. Unlike
     * the other consumer variants there is no invoke-both option, so a missing device only
     * produces a log entry.
     */
    public static <V> void invokeKeyValueConsumer(SdfConfigManager sdfConfigManager,
                                                  DeviceSerial key,
                                                  V value,
                                                  BiConsumer<DeviceSerial, V> netFerretBiConsumer,
                                                  BiConsumer<DeviceSerial, V> legacyBiConsumer) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretBiConsumer);
        ValidationUtils.checkNull(legacyBiConsumer);

        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                netFerretBiConsumer.accept(key, value);
            } else {
                legacyBiConsumer.accept(key, value);
            }
        } catch (NoSuchDeviceException e) {
            logNoSuchDeviceException(e);
        }
    }

    /**
     * Max-age variant of invokeKeyConsumer: maxAgeMillis is boxed to Long and passed as-is with no
     * range check, so zero or negative values reach the callbacks unchanged.
     */
    public static void invokeKeyMaxAgeConsumer(SdfConfigManager sdfConfigManager,
                                               DeviceSerial key,
                                               long maxAgeMillis,
                                               BiConsumer<DeviceSerial, Long> netFerretBiConsumer,
                                               BiConsumer<DeviceSerial, Long> legacyBiConsumer,
                                               boolean onDeviceNotFoundInvokeBoth) {

        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretBiConsumer);
        ValidationUtils.checkNull(legacyBiConsumer);

        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                netFerretBiConsumer.accept(key, maxAgeMillis);
            } else {
                legacyBiConsumer.accept(key, maxAgeMillis);
            }
        } catch (NoSuchDeviceException e) {
            if (onDeviceNotFoundInvokeBoth) {
                netFerretBiConsumer.accept(key, maxAgeMillis);
                legacyBiConsumer.accept(key, maxAgeMillis);
            }
            logNoSuchDeviceException(e);
        }
    }

    /**
     * Combines the value and max-age variants; the invoke-both fallback calls each TriConsumer
     * with the same key, value and maxAgeMillis.
     */
    public static <V> void invokeKeyValueMaxAgeConsumer(SdfConfigManager sdfConfigManager,
                                                        DeviceSerial key,
                                                        V value,
                                                        long maxAgeMillis,
                                                        TriConsumer<DeviceSerial, V, Long> netFerretTriConsumer,
                                                        TriConsumer<DeviceSerial, V, Long> legacyTriConsumer,
                                                        boolean onDeviceNotFoundInvokeBoth) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretTriConsumer);
        ValidationUtils.checkNull(legacyTriConsumer);

        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                netFerretTriConsumer.accept(key, value, maxAgeMillis);
            } else {
                legacyTriConsumer.accept(key, value, maxAgeMillis);
            }
        } catch (NoSuchDeviceException e) {
            if (onDeviceNotFoundInvokeBoth) {
                netFerretTriConsumer.accept(key, value, maxAgeMillis);
                legacyTriConsumer.accept(key, value, maxAgeMillis);
            }
            logNoSuchDeviceException(e);
        }
    }

    /**
     * Returns whatever the chosen function returns, which may itself be null; a missing device
     * also yields null, so the two cases look the same to the caller.
     */
    public static <R> R invokeKeyFunction(SdfConfigManager sdfConfigManager,
                                          DeviceSerial key,
                                          Function<DeviceSerial, R> netFerretFunction,
                                          Function<DeviceSerial, R> legacyFunction) {

        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretFunction);
        ValidationUtils.checkNull(legacyFunction);

        // Starts as null so the not-found path, which assigns nothing, returns null.
        R result = null;

        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                result = netFerretFunction.apply(key);
            } else {
                result = legacyFunction.apply(key);
            }
        } catch (NoSuchDeviceException e) {
            logNoSuchDeviceException(e);
        }

        return result;
    }

    /**
     * Like invokeKeyFunction, but the callbacks may throw AsyncCacheLoadException; only
     * NoSuchDeviceException is caught here, so a load failure propagates to the caller unchanged.
     */
    public static <R> R invokeKeyFunctionWithAsyncCacheLoadException(SdfConfigManager sdfConfigManager,
                                                                     DeviceSerial key,
                                                                     FunctionThrowsAsyncCacheLoadException<DeviceSerial,
                                                                     R> netFerretFunction,
                                                                     FunctionThrowsAsyncCacheLoadException<DeviceSerial,
                                                                     R> legacyFunction)
            throws AsyncCacheLoadException {

        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretFunction);
        ValidationUtils.checkNull(legacyFunction);

        R result = null;

        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                result = netFerretFunction.apply(key);
            } else {
                result = legacyFunction.apply(key);
            }
        } catch (NoSuchDeviceException e) {
            logNoSuchDeviceException(e);
        }

        return result;
    }

    /**
     * Example: with maxAgeMillis 5000 on a device that is neither virtual nor a live sensor and
     * whose vendor name is not the one compared in useNetFerretCode, the result of
     * netFerretBiFunction.apply(key, 5000L) is returned; for a key with no settings, null is
     * returned.
     */
    public static <R> R invokeKeyMaxAgeFunction(SdfConfigManager sdfConfigManager,
                                                DeviceSerial key,
                                                long maxAgeMillis,
                                                BiFunction<DeviceSerial, Long, R> netFerretBiFunction,
                                                BiFunction<DeviceSerial, Long, R> legacyBiFunction) {

        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretBiFunction);
        ValidationUtils.checkNull(legacyBiFunction);

        R result = null;

        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                result = netFerretBiFunction.apply(key, maxAgeMillis);
            } else {
                result = legacyBiFunction.apply(key, maxAgeMillis);
            }
        } catch (NoSuchDeviceException e) {
            logNoSuchDeviceException(e);
        }

        return result;
    }

    /**
     * Combines the max-age argument with the checked AsyncCacheLoadException, which again passes
     * through; a missing device returns null.
     */
    public static <R> R invokeKeyMaxAgeFunctionWithAsyncCacheLoadException(SdfConfigManager sdfConfigManager,
                                                                           DeviceSerial key,
                                                                           long maxAgeMillis,
                                                                           BiFunctionThrowsAsyncCacheLoadException<DeviceSerial, Long, R> netFerretFunction,
                                                                           BiFunctionThrowsAsyncCacheLoadException<DeviceSerial, Long, R> legacyFunction)
            throws AsyncCacheLoadException {

        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(netFerretFunction);
        ValidationUtils.checkNull(legacyFunction);

        R result = null;

        try {
            if (useNetFerretCode(sdfConfigManager, key)) {
                result = netFerretFunction.apply(key, maxAgeMillis);
            } else {
                result = legacyFunction.apply(key, maxAgeMillis);
            }
        } catch (NoSuchDeviceException e) {
            logNoSuchDeviceException(e);
        }

        return result;
    }

    /**
     * Decides the route; true selects the netFerret callback. Both lookups run before the null
     * check, and a null from either is reported as the same NoSuchDeviceException for the key, so
     * missing info and missing settings are not distinguished.
     */
    private static boolean useNetFerretCode(SdfConfigManager sdfConfigManager, DeviceSerial key) throws NoSuchDeviceException {
        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(key);
        DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(key);

        if (deviceInfo == null || deviceSettings == null) {
            throw new NoSuchDeviceException(key);
        }

        // If a device is a virtual device or is a live-sensor we will use the legacy code
        if (deviceSettings.isVirtualDevice() || deviceSettings.isLiveSensor()) {
            // For these devices the vendor chain below is never read.
            return false;
        }

        // Otherwise, return false if the device is a Cisco device, else return true (meaning all non-Cisco devices.)
        String vendorName = deviceInfo.getVendorProduct().getVendor().getVendorName();
        // equalsIgnoreCase returns false for a null vendorName, so a null name routes to
        // netFerret; a name differing from the constant only in letter case routes to legacy.
        return !"Cisco".equalsIgnoreCase(vendorName);
    }

    /**
     * Records the missing device under the name of whatever called the public invoke method.
     */
    private static void logNoSuchDeviceException(NoSuchDeviceException e) {
        // Get the calling function by walking the stack trace
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // In the usual frame layout index 0 is getStackTrace itself, 1 this method, 2 the invoke
        // method and 3 its caller, so the key is the caller's "class.method(file:line)" text;
        // distinct call sites give distinct keys, and a shorter trace falls back to "unknown".
        String classMethodName = (stackTraceElements.length > 3) ? stackTraceElements[3].toString() : "unknown";

        // The serial string is logged when the exception carries a serial; otherwise its message
        // is used instead.
        KEYED_BATCHING_ITEM_LOGGERS.getLogger(classMethodName)
                .addItem((e.getDeviceSerial() != null) ? e.getDeviceSerial().getSerialString() : e.getMessage());

        // Written after the batched log item, so lastLogMessage reflects the latest miss.
        if (testMode) {
            lastLogMessage = String.format("%s when invoking %s", e.getMessage(), classMethodName);
        }
    }

    /**
     * Lets a callback declare the checked AsyncCacheLoadException, which
     * java.util.function.Function cannot.
     */
    @FunctionalInterface
    public interface FunctionThrowsAsyncCacheLoadException<T, R> {
        R apply(T t) throws AsyncCacheLoadException;
    }

    /**
     * Two-argument counterpart, used where the callback also receives the max age.
     */
    @FunctionalInterface
    public interface BiFunctionThrowsAsyncCacheLoadException<T, U, R> {
        R apply(T t, U u) throws AsyncCacheLoadException;
    }
}
