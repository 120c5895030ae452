/*
 * Resolves a display filter name from the query into an NFDisplayFilter, and getName maps it back
 * for the input form and the display label.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisplayFilterParameter extends QueryParameter<String, NFDisplayFilter> {
    private static final Logger LOGGER = LogManager.getLogger();

	public DisplayFilterParameter(String displayFilterName, NFDisplayFilter defaultDisplayFilter) {
        super(displayFilterName, defaultDisplayFilter);
	}

    @Override
    protected String convertToInputType(NFDisplayFilter validatedParameter) {
        return validatedParameter.getName();
    }

    @Override
    protected NFDisplayFilter convertToOutputType(String inputParameter) {
        NFDisplayFilter displayFilter = null;
        try {
            // A name that newInstance refuses raises IllegalArgumentException; it is logged at
            // info level and the method returns null instead of throwing, which isValid then
            // rejects.
            displayFilter = NFDisplayFilter.newInstance(inputParameter);
        } catch (IllegalArgumentException e) {
            LOGGER.info(e);
        }
        return displayFilter;
    }

    @Override
    protected boolean isValid(NFDisplayFilter validatedParameter) {
        return !(validatedParameter == null);
    }

    @Override
    public String getDisplayValue() {
        // The label is the filter's own name, or null when invalid.
        return isValid() ? getValidatedParameter().getName() : null;
    }
}
