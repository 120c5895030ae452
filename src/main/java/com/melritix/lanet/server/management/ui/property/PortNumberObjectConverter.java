/*
 * Converts port-number text for the property grid, keeping values as strings in both directions.
 * On input it strips every non-digit character, parses what remains, and clamps the number into
 * 0..65535. The converter only applies to properties that carry CONTEXT, since it is registered
 * under that context.
 */
package com.melritix.lanet.server.management.ui.property;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

public class PortNumberObjectConverter implements ObjectConverter {

    /**
     * Shared key that ties a property's converter context to this converter's registration with
     * ObjectConverterManager.
     */
    public static ConverterContext CONTEXT = new ConverterContext("Port Number");

    private final static int MIN_PORT_NUMBER = 0;
    private final static int MAX_PORT_NUMBER = 65535;

    @Override
    public boolean supportToString(Object object, ConverterContext context) {
        return true;
    }

    @Override
    public String toString(Object object, ConverterContext context) {
        if (object != null) {
            if (object instanceof String) {
                return (String) object;
            }
        }
        return "";
    }

    @Override
    public boolean supportFromString(String string, ConverterContext context) {
        return true;
    }

    @Override
    public Object fromString(String string, ConverterContext context) {
        // Empty input returns an empty string without attempting a parse.
        if (string.length() == 0) {
            return "";
        }
        try {
            // Remove all non-numerical characters, since only numbers
            // are allowed anyway
            string = string.replaceAll("[^0-9]", "");
            // Traced: "80a80" becomes "8080", and "70000" is clamped to "65535". If nothing
            // survives stripping (for example "abc"), or the digits exceed the int range (for
            // example "99999999999"), parseInt throws and the catch returns "" instead of
            // clamping.
            Integer portNumber = Integer.parseInt(string);

            if (portNumber > MAX_PORT_NUMBER) {
                portNumber = MAX_PORT_NUMBER;
            } else if (portNumber < MIN_PORT_NUMBER) {
                portNumber = MIN_PORT_NUMBER;
            }

            return String.valueOf(portNumber);
        } catch (Exception e) {
            return "";
        }
    }

}
