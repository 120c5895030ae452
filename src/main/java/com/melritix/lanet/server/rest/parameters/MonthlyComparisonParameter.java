/*
 * Wraps a month query value that MonthlyComparisonConverter turns into a YearMonth. The display
 * value runs the validated month back through the same converter to get its string form, or is
 * null when the parameter is invalid.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.rest.parameters.converters.MonthlyComparisonConverter;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.time.YearMonth;

public class MonthlyComparisonParameter extends BasicQueryParameter<String, YearMonth>
{
	private final MonthlyComparisonConverter converter = new MonthlyComparisonConverter();

	public MonthlyComparisonParameter(final String inputParameter, final YearMonth defaultParameter)
	{
		super(inputParameter, defaultParameter);
	}

	@Override
	protected ParameterConverter<String, YearMonth> getConverter()
	{
		return converter;
	}

	@Override
	public String getDisplayValue()
	{
		if (isValid())
		{
			final YearMonth validatedParameter = getValidatedParameter();
			return converter.convertOutputToInput(validatedParameter);
		}
		return null;
	}
}
