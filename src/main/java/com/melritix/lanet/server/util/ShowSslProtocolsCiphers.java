/*
 * Command-line tool that logs to the console the protocols and cipher suites a default SSL engine
 * supports and enables once the application's disabled-algorithm list is applied.
 */
package com.melritix.lanet.server.util;

import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowSslProtocolsCiphers {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        // Runs before the default SSL context is obtained so the enabled lists printed below
        // reflect the extended disabled list.
        CipherSuiteUtils.disableUserDefinedCiphers();

        SSLContext context = SSLContext.getDefault();

        SSLEngine engine = context.createSSLEngine();

        LOGGER.info("");
        // Joining with a newline as prefix, separator and suffix puts each entry on its own line
        // under its heading.
        LOGGER.info("Supported protocols: " + Stream.of(engine.getSupportedProtocols())
                .collect(Collectors.joining("\n", "\n", "\n")));

        LOGGER.info("Enabled protocols: " + Stream.of(engine.getEnabledProtocols())
                .collect(Collectors.joining("\n", "\n", "\n")));

        LOGGER.info("Supported ciphers: " + Stream.of(engine.getSupportedCipherSuites())
                .collect(Collectors.joining("\n", "\n", "\n")));

        LOGGER.info("Enabled ciphers: " + Stream.of(engine.getEnabledCipherSuites())
                .collect(Collectors.joining("\n", "\n", "\n")));
    }
}
