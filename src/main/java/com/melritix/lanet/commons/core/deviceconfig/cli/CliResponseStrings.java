/*
 * Holds a single public string constant in a holder class that cannot be instantiated.
 */
package com.melritix.lanet.commons.core.deviceconfig.cli;

public class CliResponseStrings {
    public static final String VALUES_ACCEPTED_WARNING_RESPONSE = "values accepted";
    
    private CliResponseStrings() {
        // Avoid instances.
    }
}
