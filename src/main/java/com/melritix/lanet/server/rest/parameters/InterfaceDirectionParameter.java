/*
 * Converts "inbound" and "outbound" to InterfaceDirection INPUT and OUTPUT and back, ignoring case
 * on input. Other words and null become null, which isValid rejects, and getDisplayValue shows
 * "Inbound" or "Outbound".
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceDirectionParameter extends QueryParameter<String, InterfaceDirection> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written as a literal, so it must be kept matching the words used in both conversion methods
     * below.
     */
    public static final String SWAGGER_ALL_VALUES = "inbound,outbound";

    public InterfaceDirectionParameter(String direction, InterfaceDirection defaultDirection) {
	    super(direction, defaultDirection);
    }

    @Override
    protected String convertToInputType(InterfaceDirection validatedParameter) {
        if(validatedParameter == null) {
            return null;
        }

        // Only INPUT and OUTPUT have words; any other InterfaceDirection constant logs a warning
        // and maps to null.
        switch (validatedParameter) {
            case INPUT:
                return "inbound";
            case OUTPUT:
                return "outbound";
            default:
                LOGGER.warn("Unhandled interface direction for conversion to input: " + validatedParameter);
                return null;
        }
    }

    @Override
    protected InterfaceDirection convertToOutputType(String inputParameter) {
        if(inputParameter == null) {
            return null;
        }

        // "OutBound" gives OUTPUT; "separated", which the in/out parameter accepts, returns null
        // here.
        if("inbound".equalsIgnoreCase(inputParameter)) {
            return InterfaceDirection.INPUT;
        } else if("outbound".equalsIgnoreCase(inputParameter)) {
            return InterfaceDirection.OUTPUT;
        } else {
            return null;
        }
    }

    @Override
    protected boolean isValid(InterfaceDirection validatedParameter) {
        // Only null fails.
        return validatedParameter != null;
    }

    @Override
    public String getDisplayValue() {
        if(isValid()) {
            InterfaceDirection interfaceDirection = getValidatedParameter();
            switch (interfaceDirection) {
                case INPUT:
                    return "Inbound";
                case OUTPUT:
                    return "Outbound";
                default:
                    LOGGER.warn("Unhandled interface direction for conversion to input: " + interfaceDirection);
                    return null;
            }
        } else {
            return null;
        }
    }
}
