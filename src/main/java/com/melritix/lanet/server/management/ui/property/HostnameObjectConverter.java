package com.melritix.lanet.server.management.ui.property;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

/**
 * Swing editor converter for host-name properties. Values stay Strings both ways; edited text is
 * normalised to the characters a host name or address may hold.
 */
public class HostnameObjectConverter implements ObjectConverter {

    public static ConverterContext CONTEXT = new ConverterContext("Hostname");

    @Override
    public boolean supportToString(Object object, ConverterContext context) {
        return true;
    }

    @Override
    public String toString(Object object, ConverterContext context) {
        // Only String values are shown. Null and any other type display as an empty cell.
        if (object instanceof String) {
            return (String) object;
        }
        return "";
    }

    @Override
    public boolean supportFromString(String string, ConverterContext context) {
        return true;
    }

    @Override
    public Object fromString(String string, ConverterContext context) {
        // Letters, digits, dots and hyphens make host names and IPv4 addresses; colons and square
        // brackets are kept for IPv6 addresses. Spaces and anything else are removed.
        return string.trim().replaceAll("[^A-Za-z0-9.\\-:\\[\\]]", "");
    }
}
