/*
 * Passes a search string through unchanged; isValid accepts every value, including null and empty
 * strings.
 */
package com.melritix.lanet.server.rest.parameters;

public class FlexSearchParameter extends PassThroughParameter<String> {

	public FlexSearchParameter(String inputParameter, String defaultInputParameter) {
		super(inputParameter, defaultInputParameter);
	}

	@Override
	protected boolean isValid(String inputParameter) {
		return true;
	}
}
