/*
 * Lists and kills Windows processes by running the wmic command-line tool. Requested properties
 * and filter entries are mapped through a fixed table to WMI field names and assembled into a
 * "wmic process [where ...] get ... /format:rawxml" command run through ProcessAccessUtils. Its
 * output is read by a streaming XML parser that builds one ProcessInfo per instance element.
 * Killing issues a wmic delete filtered on the process id. Filter values and ids go through a
 * quoting helper, and failures while running or parsing are rethrown as ProcessException with the
 * cause attached.
 */
package com.melritix.commons.process;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ParseException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
final class WindowsProcessAccess implements ProcessAccess {

    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Built once from the four enum constants; read forward to build commands and scanned in
     * reverse by the parser to map XML property names back to enum values.
     */
    private static final Map<ProcessPropertyType, String> PROPERTY_TYPE_TO_FIELD_NAME_MAP =
        makePropertyTypeToFieldNameMap();

    @Override
    public List<ProcessInfo> getProcesses(List<ProcessPropertyType> propertyTypes, 
            Map<ProcessPropertyType, String> filter) throws ProcessException {
        if (propertyTypes == null) {
            throw new IllegalArgumentException("propertyTypes is null");
        }
        if (propertyTypes.isEmpty()) {
            throw new IllegalArgumentException("propertyTypes is empty");
        }
        
        final StringBuilder fieldList = new StringBuilder();
        // Keeps the caller's order and any duplicates; e.g. [PROCESS_ID, PROCESS_NAME] yields
        // "ProcessId,Name". A type absent from the map is rejected before any command runs.
        for (ProcessPropertyType propertyKey : propertyTypes) {
            final String fieldName = PROPERTY_TYPE_TO_FIELD_NAME_MAP.get(propertyKey);
            if (fieldName == null) {
                throw new IllegalArgumentException("unsupported property: " + propertyKey);
            }
            
            if (fieldList.length() > 0) {
                fieldList.append(",");
            }
            
            fieldList.append(fieldName);
        }

        StringBuilder filterString = new StringBuilder();
        // A null or empty filter leaves filterString empty, so the command has no where clause and
        // lists every process.
        if (filter != null && !filter.isEmpty()) {
            filterString.append("where ");
            
            boolean first = true;
            // Entries are joined with " and ", each as field=quoted value; e.g. {PROCESS_NAME:
            // a.exe} gives where Name="a.exe". Clause order follows the map's iteration order.
            for (Map.Entry<ProcessPropertyType, String> entry : filter.entrySet()) {
                final String fieldName = PROPERTY_TYPE_TO_FIELD_NAME_MAP.get(entry.getKey());
                if (fieldName == null) {
                    throw new IllegalArgumentException("unsupported filter key: " + entry.getKey());
                }
                
                if (first) {
                    first = false;
                } else {
                    filterString.append(" and ");
                }
                
                final String value = entry.getValue();
                filterString.append(fieldName).append('=').append(toWqlStringLiteral(value));
            }
        }
        
        // The rawxml output is the format XmlProcessListParser reads.
        final String format = "rawxml";
        final ProcessAccessUtils.Parser<List<ProcessInfo>> parser = new XmlProcessListParser();
        final String command = String.format("wmic process %s get %s /format:%s", 
            filterString, fieldList, format);
        
        try {
            // Any failure while running or parsing, ParseException included, is wrapped in
            // ProcessException. The IllegalArgumentExceptions from validation and quoting above
            // are thrown before this point and are not wrapped.
            return ProcessAccessUtils.execAndParse(command, parser);
        } catch (Exception e) {
            throw new ProcessException("failed to get process list", e);
        }
    }
    
    @Override
    public void killProcess(String processId) throws ProcessException {
        try {
            // The id goes through the same quoting as filter values, so a double quote in it makes
            // the helper throw, and the catch below wraps that in ProcessException. Waiting for
            // the process to end is left to the caller.
            ProcessAccessUtils.exec(String.format("wmic process where ProcessId=%s delete", 
                toWqlStringLiteral(processId)));
        } catch (Exception e) {
            throw new ProcessException("failed to get process list", e);
        }
    }

    /**
     * Wraps the value in double quotes and doubles each backslash, e.g. C:\tmp becomes "C:\\tmp".
     * A null value becomes the text null through String.valueOf, and a double quote is rejected
     * rather than escaped.
     */
    private static String toWqlStringLiteral(String value) {
        final String text = String.valueOf(value);
        if (text.indexOf('"') >= 0) {
            throw new IllegalArgumentException("value contains a double quote: " + text);
        }
        return '"' + text.replace("\\", "\\\\") + '"';
    }

    private static final ImmutableMap<ProcessPropertyType, String>
    
    makePropertyTypeToFieldNameMap() {  
        final ImmutableMapBuilder<ProcessPropertyType, String> map = 
            new ImmutableMapBuilder<ProcessPropertyType, String>();
        
        map.put(ProcessPropertyType.PROCESS_ID, "ProcessId");
        map.put(ProcessPropertyType.PROCESS_NAME, "Name");
        map.put(ProcessPropertyType.COMMAND_LINE, "CommandLine");
        map.put(ProcessPropertyType.WORKING_SET_SIZE, "WorkingSetSize");
        
        return map.freeze();
    }

    /**
     * Keeps all parsing state in locals of parse, so each call starts from a blank state.
     */
    private static class XmlProcessListParser implements ProcessAccessUtils.Parser<List<ProcessInfo>> {
        
        @Override
        public List<ProcessInfo> parse(Reader in) throws ParseException {
            if (in == null) {
                throw new IllegalArgumentException("in is null");
            }
            
            try {
                final List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
                final List<String> instancePath = Arrays.asList(
                    "COMMAND", "RESULTS", "CIM", "INSTANCE");
                final List<String> propertyPath = Arrays.asList(
                    "COMMAND", "RESULTS", "CIM", "INSTANCE", "PROPERTY");
                final List<String> propValuePath = Arrays.asList(
                    "COMMAND", "RESULTS", "CIM", "INSTANCE", "PROPERTY", "VALUE");
                // Names of the currently open elements, compared with the path lists by List
                // equality. An element counts only when nested exactly as
                // COMMAND/RESULTS/CIM/INSTANCE, optionally followed by /PROPERTY and then /VALUE.
                final Stack<String> path = new Stack<String>();
                // propertyMap is non-null only between an INSTANCE start and its end. propType is
                // set only inside a PROPERTY whose NAME matched a known field.
                Map<ProcessPropertyType, String> propertyMap = null;
                ProcessPropertyType propType = null;
                
                final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // Coalescing delivers each VALUE text as one CHARACTERS event, so the put below
                // stores the whole value rather than only its last fragment.
                inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
                // With external entities off, entity references are not resolved from outside
                // sources while parsing the command output.
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                final XMLStreamReader xmlStream = inputFactory.createXMLStreamReader(in);
                
                int eventType;
                while ((eventType = xmlStream.next()) != XMLStreamConstants.END_DOCUMENT) {
                    switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        path.add(xmlStream.getLocalName());
                        if (path.equals(instancePath)) {
                            propertyMap = new HashMap<ProcessPropertyType, String>();
                        } else if (path.equals(propertyPath)) {
                            // Looks up the NAME attribute in reverse in the field table, e.g.
                            // NAME="WorkingSetSize" gives WORKING_SET_SIZE. Unknown or missing
                            // names leave propType null, so their values are skipped.
                            final String fieldName = xmlStream.getAttributeValue("", "NAME");
                            if (fieldName != null) {
                                for (Map.Entry<ProcessPropertyType, String> entry : 
                                        PROPERTY_TYPE_TO_FIELD_NAME_MAP.entrySet()) {
                                    if (entry.getValue().equals(fieldName)) {
                                        propType = entry.getKey();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        // This runs before the pop because the path still includes the element
                        // being closed.
                        if (path.equals(instancePath)) {
                            // Properties that had no VALUE text are simply absent from the map.
                            processes.add(new ProcessInfo(propertyMap));
                            propertyMap = null;
                        } else if (path.equals(propertyPath)) {
                            propType = null;
                        }
                        final String element = path.pop();
                        // Checks that each closing tag matches the name on top of the stack, so
                        // the path comparisons above stay aligned with the actual nesting.
                        if (!element.equals(xmlStream.getLocalName())) {
                            throw new ParseException("end element doesn't match");
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        if (propertyMap != null && propType != null && 
                            path.equals(propValuePath)) {
                            final String value = xmlStream.getText();
                            propertyMap.put(propType, value);
                        }
                        break;
                    default:
                        break;
                    }
                }
                
                return processes;
            } catch (ParseException pe) {
                throw pe;
            } catch (Exception e) {
                throw new ParseException("failed to parse process list", e);
            }
        }
        
    }
    
}
