/*
 * Holds an interface name from the query as a plain String, and both conversions return their
 * argument unchanged.
 */
package com.melritix.lanet.server.rest.parameters;

public class DeviceInterfaceParameter extends QueryParameter<String, String> {

	public DeviceInterfaceParameter(String networkInterface, String defaultInterface) {
		super(networkInterface, defaultInterface);
	}

    @Override
    protected String convertToInputType(String validatedParameter) {
        return validatedParameter;
    }

    @Override
    protected String convertToOutputType(String inputParameter) {
        return inputParameter;
    }

    @Override
    protected boolean isValid(String validatedParameter) {
        // Both null and "" fail, so a blank interface name is not valid.
        return validatedParameter != null && !validatedParameter.isEmpty();
    }

    @Override
    public String getDisplayValue() {
        // Shows the validated name itself, or null when invalid.
        return isValid() ? getValidatedParameter() : null;
    }
}
