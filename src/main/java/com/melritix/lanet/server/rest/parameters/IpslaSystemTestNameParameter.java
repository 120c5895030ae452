/*
 * Passes the string through unchanged, and isValid accepts every value, including null and empty
 * strings.
 */
package com.melritix.lanet.server.rest.parameters;

public class IpslaSystemTestNameParameter extends PassThroughParameter<String> {

	public IpslaSystemTestNameParameter(String inputParameter, String defaultInputParameter) {
		super(inputParameter, defaultInputParameter);
	}

    @Override
    protected boolean isValid(String validatedParameter) {
        return true;
    }
}
