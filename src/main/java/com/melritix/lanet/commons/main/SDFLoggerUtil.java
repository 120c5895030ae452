/*
 * Gives code shared access to a few Log4j loggers looked up by fixed name, plus helpers that
 * change or write to them as a group. Each getter wraps one shared named logger in a dynamic
 * proxy, and the proxy pushes the calling class name on the Log4j thread context stack around
 * every call, so lines from many classes in one named log can still be told apart. The level and
 * broadcast helpers walk NAMED_LOGGER_NAMES, where the empty entry stands for the calling class's
 * own logger. The caller is found by stack depth, so the public methods must be called directly.
 */
package com.melritix.lanet.commons.main;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.CloseableThreadContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.util.StackLocatorUtil;

public final class SDFLoggerUtil
{
    private static final String MAIN_LOG_DIR_NAME = "log";
    private static final String LOGIN_LOG_DIR_NAME = "login-log";
    private static final String CONFIG_LOGGER_NAME = "configLog";
    private static final String POLLING_LOGGER_NAME = "pollingLog";
    private static final String REST_API_LOGGER_NAME = "restApiLog";
    private static final String BANDWIDTH_LOGGER_NAME = "bandwidthLog";

    /**
     * The empty name stands for the caller's own class logger in getLogger, and for the root
     * logger when passed to Configurator.setLevel; restApiLog is not in this list, so the group
     * helpers leave it alone.
     */
    private static final List<String> NAMED_LOGGER_NAMES =
            CollectionUtils.toImmutableList("", CONFIG_LOGGER_NAME, POLLING_LOGGER_NAME, BANDWIDTH_LOGGER_NAME);

    private static final Logger CONFIG_LOGGER = LogManager.getLogger(CONFIG_LOGGER_NAME);
    private static final Logger POLLING_LOGGER = LogManager.getLogger(POLLING_LOGGER_NAME);
    private static final Logger REST_API_LOGGER = LogManager.getLogger(REST_API_LOGGER_NAME);
    private static final Logger BANDWIDTH_LOGGER = LogManager.getLogger(BANDWIDTH_LOGGER_NAME);

    private static final ImmutableList<Level> SUPPORTED_LOG_LEVELS =
            CollectionUtils.toImmutableList(Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE);

    private static final ImmutableSet<String> SUPPORTED_LOG_LEVEL_NAMES = SUPPORTED_LOG_LEVELS.stream()
            .map(Level::name).collect(ImmutableCollectors.toOrderedImmutableSet());

    /**
     * Keyed by the upper-case Level name, e.g. "WARN" maps to Level.WARN; lookups are
     * case-sensitive, so "warn" finds no entry.
     */
    private static final ImmutableMap<String, Level> SUPPORTED_LOG_LEVEL_MAP = SUPPORTED_LOG_LEVELS.stream()
            .collect(ImmutableCollectors.toImmutableMap(Level::name, Function.identity()));

    public static File getLogDir(File dataDir)
    {
        ValidationUtils.checkNull(dataDir);

        // E.g. a data directory of /data gives /data/log; the directory is not created here.
        return new File(dataDir, MAIN_LOG_DIR_NAME);
    }

    public static File getLoginLogDir(File dataDir)
    {
        ValidationUtils.checkNull(dataDir);

        return new File(dataDir, LOGIN_LOG_DIR_NAME);
    }

    public static Logger getConfigLogger()
    {
        // Depth 2 skips this method's own frame and yields the class that called getConfigLogger,
        // whose name the proxy pushes on the context stack; the same holds for the three getters
        // below, and each call builds a new proxy.
        return newClassNameLoggerWrapperInstance(CONFIG_LOGGER, StackLocatorUtil.getCallerClass(2).getName());
    }

    public static Logger getPollingLogger()
    {
        return newClassNameLoggerWrapperInstance(POLLING_LOGGER, StackLocatorUtil.getCallerClass(2).getName());
    }

    public static Logger getRestApiLogger()
    {
        return newClassNameLoggerWrapperInstance(REST_API_LOGGER, StackLocatorUtil.getCallerClass(2).getName());
    }

    public static Logger getBandwidthLogger()
    {
        return newClassNameLoggerWrapperInstance(BANDWIDTH_LOGGER, StackLocatorUtil.getCallerClass(2).getName());
    }

    public static Level getLogLevelFromName(String levelName)
    {
        ValidationUtils.checkEmptyString(levelName);

        return SUPPORTED_LOG_LEVEL_MAP.get(levelName);
    }

    public static ImmutableSet<String> getAllSupportedLogLevelNames()
    {
        return SUPPORTED_LOG_LEVEL_NAMES;
    }

    public static Level setLogLevel(Level newLogLevel)
    {
        ValidationUtils.checkNull(newLogLevel);

        // Read once before the loop, and correct only when called straight from outside this
        // class, since a helper frame in between would shift the depth by one.
        Class<?> callerClass = StackLocatorUtil.getCallerClass(2);

        for(String loggerName: NAMED_LOGGER_NAMES)
        {
            Configurator.setLevel(loggerName, newLogLevel);

            Logger logger = getLogger(loggerName, callerClass);
            Level confirmed = logger.getLevel();
            try(CloseableThreadContext.Instance ctc = CloseableThreadContext.push(callerClass.getName()))
            {
                // For DEBUG, root, configLog, pollingLog and bandwidthLog are each set to DEBUG,
                // then the line is logged at the level read back, so it passes that logger's own
                // threshold; for the empty name the level is set on the root but read back from
                // the caller's class logger.
                logger.log(confirmed, "******LOGLEVEL SET TO " + confirmed + " *********");
            }
        }

        // Returns the argument, not the levels read back.
        return newLogLevel;
    }

    public static void logMessageToCallingClassAndNamedLoggers(Level level, String message)
    {
        ValidationUtils.checkNull(level);
        ValidationUtils.checkEmptyString(message);

        Class<?> callerClass = StackLocatorUtil.getCallerClass(2);

        for(String loggerName: NAMED_LOGGER_NAMES)
        {
            Logger logger = getLogger(loggerName, callerClass);
            // The caller's class name is pushed for this one call and popped when the block
            // closes, the same as the proxy wrapper does.
            try(CloseableThreadContext.Instance ctc = CloseableThreadContext.push(callerClass.getName()))
            {
                logger.log(level, message);
            }
        }
    }

    private static Logger getLogger(String loggerName, Class<?> callerClass)
    {
        ValidationUtils.checkNull(loggerName);

        if(loggerName.equals(""))
        {
            return LogManager.getLogger(callerClass);
        }
        else
        {
            return LogManager.getLogger(loggerName);
        }
    }

    private static Logger newClassNameLoggerWrapperInstance(Logger delegateLogger, String className)
    {
        ValidationUtils.checkNull(delegateLogger);
        ValidationUtils.checkNull(className);

        InvocationHandler handler = new ClassNameThreadContextStackHandler(delegateLogger, className);
        return (Logger) Proxy.newProxyInstance(
                Logger.class.getClassLoader(),
                new Class[] {Logger.class},
                handler);
    }

    private static class ClassNameThreadContextStackHandler implements InvocationHandler
    {
        private final Logger delegateLogger;
        private final String className;

        public ClassNameThreadContextStackHandler(Logger delegateLogger, String className)
        {
            ValidationUtils.checkNull(delegateLogger);
            ValidationUtils.checkNull(className);

            this.delegateLogger = delegateLogger;
            this.className = className;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            // Pushed before and popped after every method call on the proxy, including checks such
            // as isDebugEnabled, so the stack is back to its prior depth whether the call returns
            // or throws.
            try(CloseableThreadContext.Instance ctc = CloseableThreadContext.push(className))
            {
                return method.invoke(delegateLogger, args);
            }
        }
    }
}
