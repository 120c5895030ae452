/*
 * Converts the query words "inbound", "outbound" and "separated" to
 * InterfaceInOutSeparatedDirection and back, matching input without regard to case. Unknown words
 * and null become null, which isValid rejects, and getDisplayValue gives a title-cased label for
 * each of the three directions.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.rest.qos.InterfaceInOutSeparatedDirection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceDirectionInOutParameter extends QueryParameter<String, InterfaceInOutSeparatedDirection> {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String INBOUND = "inbound";
    public static final String OUTBOUND = "outbound";
    public static final String INBOUND_OUTBOUND_SEPARATED = "separated";

    /**
     * Lists "separated" first, then "inbound" and "outbound", for the API docs.
     */
    public static final String SWAGGER_ALL_VALUES =
            INBOUND_OUTBOUND_SEPARATED + "," +
            INBOUND + "," +
            OUTBOUND;

    public InterfaceDirectionInOutParameter(String direction, InterfaceInOutSeparatedDirection defaultDirection) {
	    super(direction, defaultDirection);
    }

    @Override
    protected String convertToInputType(InterfaceInOutSeparatedDirection validatedParameter) {
        if (validatedParameter == null) {
            return null;
        }

        // Each constant needs a case here; a constant beyond these three is logged as a warning
        // and gives null.
        switch (validatedParameter) {
            case INPUT:
                return INBOUND;
            case OUTPUT:
                return OUTBOUND;
            case SEPARATED:
                return INBOUND_OUTBOUND_SEPARATED;
            default:
                LOGGER.warn("Unhandled interface direction for conversion to input: " + validatedParameter);
                return null;
        }
    }

    @Override
    protected InterfaceInOutSeparatedDirection convertToOutputType(String inputParameter) {
        if (inputParameter == null) {
            return null;
        }

        // "Inbound" and "INBOUND" both give INPUT; a word such as "both" matches none of the three
        // and returns null.
        if (INBOUND.equalsIgnoreCase(inputParameter)) {
            return InterfaceInOutSeparatedDirection.INPUT;
        } else if (OUTBOUND.equalsIgnoreCase(inputParameter)) {
            return InterfaceInOutSeparatedDirection.OUTPUT;
        } else if (INBOUND_OUTBOUND_SEPARATED.equalsIgnoreCase(inputParameter)) {
            return InterfaceInOutSeparatedDirection.SEPARATED;
        } else {
            return null;
        }
    }

    /**
     * Only null fails; every constant the conversion can return counts as valid.
     */
    @Override
    protected boolean isValid(InterfaceInOutSeparatedDirection validatedParameter) {
        return validatedParameter != null;
    }

    @Override
    public String getDisplayValue() {
        if(isValid()) {
            InterfaceInOutSeparatedDirection interfaceDirection = getValidatedParameter();
            // Labels differ from the query words, e.g. SEPARATED shows as "Inbound and Outbound
            // Separated" while its word is "separated".
            switch (interfaceDirection) {
                case INPUT:
                    return "Inbound";
                case OUTPUT:
                    return "Outbound";
                case SEPARATED:
                    return "Inbound and Outbound Separated";
                default:
                    LOGGER.warn("Unhandled interface direction for conversion to input: " + interfaceDirection);
                    return null;
            }
        } else {
            return null;
        }
    }
}
