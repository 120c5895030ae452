/*
 * Passes a string through unchanged, adding nothing to PassThroughParameter beyond its
 * constructor.
 */
package com.melritix.lanet.server.rest.parameters;

public class IpslaTestIdParameter extends PassThroughParameter<String> {

	public IpslaTestIdParameter(String inputParameter, String defaultInputParameter) {
		super(inputParameter, defaultInputParameter);
	}
}
