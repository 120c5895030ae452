/*
 * Parses indented option lines of a flow exporter block into an option table name and an optional
 * timeout, which are added to the FlowExporterContext. Only a FlowExporterContext is accepted;
 * otherwise, or when the regex fails, null is returned.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowExporterContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowExporterOptionTablesPattern implements IRunningConfigPattern {

    private static final String REG_EX = "^\\s+option\\s+(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Integer DEFAULT_TIMEOUTVALUE = 600;
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        Matcher matcher = pattern.matcher(line);
        if (context instanceof FlowExporterContext && matcher.matches()) {

            String optionTableName = null;
            Integer optionTableTimeout = null;

            if (matcher.group(1) != null) {
                String optionTableLine = matcher.group(1).trim();

                // Splitting on the literal word "timeout" separates name from value:
                // "exporter-stats timeout 120" gives ["exporter-stats ", " 120"], so the name is
                // "exporter-stats" and the timeout 120.
                String timeoutTester[] = optionTableLine.split("timeout");
                if (timeoutTester.length == 2) {
                    optionTableName = timeoutTester[0].trim();
                    String optionTimeout = timeoutTester[1].trim();
                    optionTableTimeout = Integer.parseInt(optionTimeout);
                } else {
                    // Without the word, or with it more than once, the whole text becomes the name
                    // and the timeout stays null, e.g. "interface-table" gives that name with no
                    // timeout.
                    optionTableName = optionTableLine.trim();
                    optionTableTimeout= null;
                }

                ((FlowExporterContext) context).addOptionTable(optionTableName, optionTableTimeout);

                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
