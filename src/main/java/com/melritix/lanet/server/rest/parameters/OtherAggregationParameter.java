/*
 * Converts an OtherAggregationRequest, a list of field values to keep, into an
 * OtherAggregationInfo by adding each field to a builder. It converts back through
 * convertToFieldValues. Null and empty inputs become null in both directions, and validation
 * accepts everything, so a null result still counts as valid.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.rest.flow.FieldValuesToKeep;
import com.melritix.lanet.server.rest.flow.OtherAggregationRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OtherAggregationParameter extends QueryParameter<OtherAggregationRequest, OtherAggregationInfo>
{
    private static final Logger LOGGER = LogManager.getLogger();

    public OtherAggregationParameter(final OtherAggregationRequest inputParameter, final OtherAggregationInfo defaultParameter)
    {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected OtherAggregationRequest convertToInputType(final OtherAggregationInfo value)
    {
        if (value == null)
            return null;

        final List<FieldValuesToKeep> fieldValuesToKeeps = value.convertToFieldValues();
        // An info that yields no field values maps to null rather than to an empty request,
        // matching the empty-request case in the opposite conversion.
        if (fieldValuesToKeeps.isEmpty())
            return null;

        return new OtherAggregationRequest(fieldValuesToKeeps);
    }

    @Override
    protected OtherAggregationInfo convertToOutputType(final OtherAggregationRequest value)
    {
        if ((value == null) || (value.getFields().isEmpty()))
            return null;

        final OtherAggregationInfo.Builder builder = OtherAggregationInfo.getBuilder();
        // Fields go into the builder in the order the request lists them.
        for (final FieldValuesToKeep fieldValuesToKeep : value.getFields())
        {
            builder.addField(fieldValuesToKeep);
        }
        return builder.build();
    }

    @Override
    protected boolean isValid(final OtherAggregationInfo value)
    {
        return true;
    }

    @Override
    public String getDisplayValue()
    {
        // Returns null when no aggregation was set; otherwise it returns the info's own toString.
        final OtherAggregationInfo otherAggregationInfo = getValidatedParameter();
        if (otherAggregationInfo == null)
            return null;

        return otherAggregationInfo.toString();
    }
}
