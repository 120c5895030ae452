/*
 * Static helpers for report query parameters held in a QueryParametersContainer. They validate
 * parameters one by one and through multi-parameter validators, read validated values, build
 * report-parameter maps keyed by query key, and merge global with local report parameters. Most
 * helpers take a map from parameter type to query key. A type missing from that map is treated as
 * a programming error that raises IllegalArgumentException, not as a bad request.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersWithParameterValidationResultsException;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidationResult;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class ParameterUtils {

	/**
	 * Rejects a single invalid parameter with a 400 response whose message names the query key and
	 * which carries the Swagger path.
	 */
	public static void validateParameter( String queryKey, QueryParameter<?, ?> parameter) throws JsonRestApiException
	{
		ValidationUtils.checkNull(queryKey);
		ValidationUtils.checkNull(parameter);

		if (!parameter.isValid())
			throw new JsonRestApiException(Response.Status.BAD_REQUEST,	"Unable to validate parameter for query key " + queryKey, HttpRestApiBundleActivator.getSwaggerPath());
	}

	/**
	 * Runs three stages in order. First, per-parameter checks collect the invalid query keys.
	 * Next, each validator needs all of its required types present, or it throws at once naming
	 * the missing keys. Last, failing validator results are gathered, and their messages take
	 * precedence: the per-parameter keys are reported only when every validator passed or none
	 * were given. Example: key a is invalid on its own and a validator over b and c fails, so the
	 * exception carries only the validator's message, although a, b and c were all recorded.
	 */
	public static void validateParameters(
			final Map<QueryParameterType<?>, String> typeToQueryKeyMap,
			final QueryParametersContainer parameters,
			final List<ParameterValidator> validators
	)
            throws InvalidParametersException
	{
		ValidationUtils.checkNull(typeToQueryKeyMap);
		ValidationUtils.checkNull(parameters);

		// Sets keep each key or result only once, and the order of keys in the final message is
		// not fixed.
		Set<String> invalidQueryParameterKeys = new HashSet<>();
		Set<ParameterValidationResult> invalidValidationResults = new HashSet<>();

		for(Map.Entry<QueryParameterType<?>, QueryParameter<?,?>> pair : parameters.getValues().entrySet())
		{
			if (!pair.getValue().isValid())
			{
				final QueryParameterType<?> type = pair.getKey();
				final String queryKey = typeToQueryKeyMap.get(type);
				if (queryKey != null)
				{
					invalidQueryParameterKeys.add(queryKey);
				}
				else
				{
					throw new IllegalArgumentException("The provided query key map is incorrect for this set of parameters. Could not find query key for parameter of type " + type);
				}
			}
		}

		// A null or empty validator list skips straight to the per-parameter report.
		if (validators != null && !validators.isEmpty())
		{
			// if there are multiple parameter validators, we must validate each one
			for(final ParameterValidator multipleParameterValidator : validators)
			{
				List<QueryParameterType<?>> requiredParameterTypes = multipleParameterValidator.getRequiredParameters();
				Set<QueryParameterType<?>> foundParameterTypes = new HashSet<>();
				List<QueryParameter<?, ?>> foundParameters = new ArrayList<>();
				for (QueryParameterType<?> requiredParameterType : requiredParameterTypes)
				{
					QueryParameter<?, ?> queryParameter = parameters.get(requiredParameterType);
					if (queryParameter != null)
					{
						foundParameterTypes.add(requiredParameterType);
						foundParameters.add(queryParameter);
					}
				}
				// Any required type absent from the container ends validation here with
				// InvalidParametersException, and later validators are not run.
				if (foundParameterTypes.size() < requiredParameterTypes.size())
				{
					final Set<QueryParameterType<?>> missingQueryParameterTypes = CollectionUtils.setDifference(requiredParameterTypes, foundParameterTypes);
					List<String> missingQueryKeys = new ArrayList<>();
					for(QueryParameterType<?> missingQueryParameterType : missingQueryParameterTypes)
					{
						final String queryKey = typeToQueryKeyMap.get(missingQueryParameterType);
						if (queryKey != null)
						{
							missingQueryKeys.add(queryKey);
						}
						else
						{
							throw new IllegalArgumentException(
									"Unable to validate using " + multipleParameterValidator.getClass().getSimpleName() + " potentially due to incorrect parameters and query keys combinations."
									+ " Missing query key for " + missingQueryParameterType);
						}
					}
					final String errorDescription = "The following report parameters were expected to be validated but missing: " + String.join(", ", missingQueryKeys);
					throw new InvalidParametersException(errorDescription);
				}

				// otherwise we move from validating one by one to validating multiple parameters at a time
				ParameterValidationResult result = multipleParameterValidator.validate(foundParameters);
				if (!result.isValid())
				{
					invalidValidationResults.add(result);
					// Every parameter the failing validator checked is marked invalid, not just
					// the one at fault.
					for (QueryParameterType<?> foundParameterType : foundParameterTypes)
					{
						invalidQueryParameterKeys.add(typeToQueryKeyMap.get(foundParameterType));
					}
				}
			}

			if (!invalidValidationResults.isEmpty())
			{
				// Each failing result's message goes on its own line.
				final String errorDescription = invalidValidationResults.stream().map(ParameterValidationResult::getErrorMessage).collect(Collectors.joining("\n"));
				throw new InvalidParametersWithParameterValidationResultsException(errorDescription, invalidValidationResults);
			}
		}

		if (!invalidQueryParameterKeys.isEmpty())
		{
			String errorDescription = String.format("The following input query parameters were missing/invalid: %s",String.join(", ", invalidQueryParameterKeys));
			throw new InvalidParametersException(errorDescription);
		}
	}

	/**
	 * An utility method to create a default Date exactly one hour interval.
	 *
	 * @return The Pair object consisting the start date and end date.
	 */
	public static Pair<Date, Date> createDefaultOneHourTimeRange() {
		final Date defaultStartDate = Calendar.getInstance().getTime();
		// The end date is cloned from the start before the start is moved back, because setTime
		// changes the object in place. For example, at 10:00 the range is 09:00 to 10:00.
		final Date defaultEndDate = (Date) defaultStartDate.clone();
		final long time = defaultStartDate.getTime();
		// one hour in milliseconds
		defaultStartDate.setTime(time - 3600000L);

		return new ImmutablePair<Date, Date>(defaultStartDate, defaultEndDate);
	}

	/**
	 * Get a LinkedHashMap with keys in the order they were provided, and values
	 * extracted from the query parameters provided
	 *
	 * @param parameterTypeToQueryKeyMap The query key map
	 * @param queryParameters            The query parameters
	 * @return A LinkedHashMap representing the values based on query parameters provided
	 */
	public static LinkedHashMap<String, String> getReportParameters(final Map<QueryParameterType<?>, String> parameterTypeToQueryKeyMap, final QueryParametersContainer queryParameters) {
		ValidationUtils.checkNull(parameterTypeToQueryKeyMap);
		ValidationUtils.checkNull(queryParameters);

		final LinkedHashMap<String, Object> reportParametersRaw = getReportParametersRaw(parameterTypeToQueryKeyMap, queryParameters);
		final LinkedHashMap<String, String> stringedReportParameters = new LinkedHashMap<>();
		// Values become strings through toString, and null values stay null under their key.
		reportParametersRaw.forEach((apiKey, apiValue) -> stringedReportParameters.put(apiKey, (apiValue==null) ? null : apiValue.toString()));

		return stringedReportParameters;
	}

	/**
	 * Get a LinkedHashMap with keys in the order they were provided, and values
	 * extracted from the query parameters provided
	 *
	 * @param parameterTypeToQueryKeyMap The query key map
	 * @param queryParameters            The query parameters
	 * @return A LinkedHashMap representing the values based on query parameters provided
	 */
	public static LinkedHashMap<String, Object> getReportParametersRaw(final Map<QueryParameterType<?>, String> parameterTypeToQueryKeyMap, final QueryParametersContainer queryParameters) {
		ValidationUtils.checkNull(parameterTypeToQueryKeyMap);
		ValidationUtils.checkNull(queryParameters);

		final LinkedHashMap<String, Object> paramNameValueMap = new LinkedHashMap<>();

		for (Map.Entry<QueryParameterType<?>, QueryParameter<?, ?>> entry : queryParameters.getValues().entrySet())
		{
			final QueryParameterType<?> parameterType = entry.getKey();
			final QueryParameter<?, ?> parameter = entry.getValue();

			final String queryKey = parameterTypeToQueryKeyMap.get(parameterType);
			if (queryKey == null)
				throw new IllegalArgumentException("Unable to create the JSON response structure for the parameters. Could not find query key for parameter of type " + parameterType);

			// Stores the validated input-side value rather than the converted output. Keys follow
			// the container's iteration order, and when two types map to the same key the later
			// value is kept.
			final Object validatedParameter = parameter.getValidatedInputParameter();
			paramNameValueMap.put(parameterTypeToQueryKeyMap.get(parameterType), validatedParameter);
		}

		return paramNameValueMap;
	}

	public static <U> U getValue(final QueryParametersContainer parameters, final QueryParameterType<U> type) throws InvalidParameterException
	{
		ValidationUtils.checkNull(parameters);
		ValidationUtils.checkNull(type);

		// Separates the two failure messages: a parameter that is present but invalid, versus one
		// that is absent from the container. On success the validated output value is returned.
		boolean atLeastOneFound = false;

		final QueryParameter<?, U> queryParameter = parameters.get(type);
		if (queryParameter != null)
		{
			atLeastOneFound = true;
			if (queryParameter.isValid())
				return queryParameter.getValidatedParameter();
		}

		if (atLeastOneFound)
			throw new InvalidParameterException("The parameter of type " + type + " exists but was not valid.");

		throw new InvalidParameterException("The parameter of type " + type + " exists but was not found.");
	}

	public static <U> QueryParameter<?, U> extractParameter(final Collection<QueryParameter<?, ?>> parameters, final QueryParameterType<U> parameterType)
	{
		ValidationUtils.checkNull(parameters);
		ValidationUtils.checkNull(parameterType);

		// Matching uses the parameter class the type declares. isInstance also accepts subclasses,
		// and the first match in iteration order is returned, or null when nothing matches.
		final Class<? extends QueryParameter<?, U>> queryParameterClass = parameterType.getQueryParameterClass();

		for (final QueryParameter<?, ?> currentParameter : parameters)
		{
			if (queryParameterClass.isInstance(currentParameter))
				return queryParameterClass.cast(currentParameter);
		}

		return null;
	}

	/**
	 * Merge global report params with local params. Only the global displayFilter and flexSearch
	 * values are taken over (a global and a local flexSearch are combined); all local params are
	 * then added for keys not already present.
	 *
	 * @param globalReportParams The global report parameters, may be null
	 * @param localReportParams  The local report parameters
	 * @return The merged parameters
	 */
	public static Map<String, Object> mergeGlobalAndLocalReportParams(final Map<String, Object> globalReportParams, final Map<String, Object> localReportParams) {
		ValidationUtils.checkNull(localReportParams);
		// With no global parameters the local map itself is returned, not a copy; otherwise a new
		// map is built.
		if (globalReportParams == null || globalReportParams.isEmpty()) {
			return localReportParams;
		}

		Map<String, Object> mergedParameters = new HashMap<>();
		// Only displayFilter and flexSearch are taken from the global map, and every other global
		// key is ignored.
		for (Map.Entry<String, Object> globalReportParameterEntry : globalReportParams.entrySet()) {

            switch (globalReportParameterEntry.getKey()) {

                /*
                Merging displayFilter (e.g. "tos=CS0 & dst_ports=21")
                 */
                case "displayFilter":
                    // A global display filter is kept only when it is a non-blank string other
                    // than the "No Display Filtering" placeholder. Otherwise the local value, if
                    // any, fills the key in the loop below.
                    if( containsNotEmptyStringValue(globalReportParams, globalReportParameterEntry.getKey())
                            && !globalReportParameterEntry.getValue().equals("No Display Filtering")) {
                        mergedParameters.put(globalReportParameterEntry.getKey(), globalReportParameterEntry.getValue());
                    }
                    break;

                /*
                Merging flexSearch (e.g. "tos=CS0 & dst_ports=21")
                 */
                case "flexSearch":
                    // When both sides hold non-blank strings they are joined: global "tos=CS0" and
                    // local "dst_ports=21" give "tos=CS0 & dst_ports=21". A global value alone is
                    // copied, and a local value alone is added by the loop below.
                    if (containsNotEmptyStringValue(localReportParams, globalReportParameterEntry.getKey())
                            && containsNotEmptyStringValue(globalReportParams, globalReportParameterEntry.getKey())) {
                        mergedParameters.put(globalReportParameterEntry.getKey(), globalReportParameterEntry.getValue() + " & " + localReportParams.get("flexSearch"));
                    } else if (containsNotEmptyStringValue(globalReportParams, globalReportParameterEntry.getKey())) {
                        mergedParameters.put(globalReportParameterEntry.getKey(), globalReportParameterEntry.getValue());
                    }
                    break;
            }
        }

        // computeIfAbsent keeps the merged global values over local ones. Because a null result
        // stores nothing, local keys whose value is null are dropped.
        for (Map.Entry<String, Object> localReportParam : localReportParams.entrySet()) {
            // add local params if they are not already present
            mergedParameters.computeIfAbsent(localReportParam.getKey(), key -> localReportParam.getValue());
        }

        return mergedParameters;
    }

    private static boolean containsNotEmptyStringValue(final Map<String, Object> parameter, final String parameterName) {
        ValidationUtils.checkNull(parameter);
        ValidationUtils.checkNull(parameterName);
        final Object parameterValue = parameter.get(parameterName);
        // Only a String with non-whitespace content counts; null and non-String values are treated
        // as empty.
        return parameterValue instanceof String && !((String) parameterValue).trim().isEmpty();
    }
}
