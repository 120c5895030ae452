/*
 * Treats the stored text as the value itself. Both directions return their argument unchanged, so
 * a null passes through as null.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StringParser implements ApplicationTypeFileParser<String> {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public String getValueFromString(String stringValue) {
        return stringValue;
    }

    @Override
    public String getStringFromValue(String value) {
        return value;
    }
}
