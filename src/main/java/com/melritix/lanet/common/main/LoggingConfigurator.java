/*
 * Sets up Log4j 2 for the application. An immutable builder collects a required log directory, an
 * optional app version and a base file name. configure() publishes these as main-argument lookup
 * values, then points the current logger context at the bundled log4j2.xml, which reconfigures
 * logging. The values are set before the context is reconfigured, so the configuration can read
 * them as ${main:...} lookups.
 */
package com.melritix.lanet.common.main;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.lookup.MainMapLookup;

@Immutable
public final class LoggingConfigurator {
    private static final Logger LOGGER = LogManager.getLogger();
    private final File logDir;
    private final String appVersion;
    private final String baseFileName;

    private LoggingConfigurator(File logDir, String appVersion, String baseFileName) {
        ValidationUtils.checkNull(logDir);
        this.logDir = logDir;
        this.appVersion = appVersion;
        this.baseFileName = baseFileName;
    }

    public static LoggingConfigurator forLogDir(File logDir) {
        return new LoggingConfigurator(logDir, null, null);
    }

    /**
     * Returns a new instance and leaves this one unchanged, so a configurator can be shared and
     * varied, e.g. forLogDir(dir).withAppVersion(v).withBaseFileName(n).
     */
    public LoggingConfigurator withAppVersion(String appVersion) {
        return new LoggingConfigurator(logDir, appVersion, baseFileName);
    }

    public LoggingConfigurator withBaseFileName(String baseFileName) {
        return new LoggingConfigurator(logDir, appVersion, baseFileName);
    }

    /**
     * Configure for this config
     */
    public void configure() {
        configureLogging(logDir, appVersion, baseFileName);
    }

    private static void configureLogging(File logDir, String appVersion, String baseFileName) {
        ValidationUtils.checkNull(logDir);
        try {
            // A trailing separator lets the prefix join directly with a file name. Each backslash
            // is doubled, so C:\app\logs\ becomes C:\\app\\logs\\. quoteReplacement is needed
            // because a regex replacement string treats backslashes specially.
            String prefix = (logDir.getAbsolutePath() + File.separatorChar)
                    .replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
            // "_v" plus the version, the same "_v<version>" text LogZipupExporterTask filters on;
            // null when no version was given.
            String suffix = appVersion != null ? String.format("_v%s", appVersion) : null;

            MainMapLookup.setMainArguments(new String[]{"LogFilePrefix", prefix});
            MainMapLookup.setMainArguments(new String[]{"LogFileSuffix", suffix});
            MainMapLookup.setMainArguments(new String[]{"MainLogFileBaseName", baseFileName});

            // Resolved relative to this class's package on the classpath.
            URI resourceUri = LoggingConfigurator.class.getResource("log4j2.xml").toURI();
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.setConfigLocation(resourceUri);

            LOGGER.info("initialized logging");
        }
        catch (URISyntaxException e) {
            // A resource URL that cannot become a URI is wrapped in an unchecked exception, so
            // configure() declares no checked exceptions.
            throw new RuntimeException("failed to convert resource url to uri", e);
        }
    }
}
