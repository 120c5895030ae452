/*
 * Reads the indented export-type line inside a flow exporter block and maps its keyword to a
 * FlowExporter.ExportType on the FlowExporterContext. The context type is checked before the regex
 * runs, and a context of any other type yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowExporterContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowExporterExportTypePattern implements IRunningConfigPattern {

    private static final String REG_EX = "^\\s+export-type\\s+(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        if (context instanceof FlowExporterContext) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {

                String exportTypeString = new String(matcher.group(1).trim()).intern();

                // Comparison is exact and case-sensitive: only "ipfix", "netflow-v5" and
                // "netflow-v9" set a type, so "IPFIX" or "netflow-v10" leaves the previous export
                // type as it was.
                if (exportTypeString.equals("ipfix")) {
                    ((FlowExporterContext) context).setExportType(FlowExporter.ExportType.IPFIX);

                } else if (exportTypeString.equals("netflow-v5")) {
                    ((FlowExporterContext) context).setExportType(FlowExporter.ExportType.NETFLOW_V5);

                } else if (exportTypeString.equals("netflow-v9")) {
                    ((FlowExporterContext) context).setExportType(FlowExporter.ExportType.NETFLOW_V9);
                }

                // Returning the context for an unrecognised keyword too means the line is reported
                // as matched even though nothing changed.
                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
