/*
 * Converts between flow technology type definitions and their string query values by passing the
 * definition's technology type to FlowTypeParameter's name converter. The two list methods share
 * one selection rule. They take the given options, or every registered type when none are given
 * and the default is the NETFLOW type, and then add the default last if it is absent.
 * convertOutputListAndDefaultToInputList returns the string forms, and obtainDesiredOptions
 * returns the definitions themselves.
 */
package com.melritix.lanet.server.rest.parameters.converters;

import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.server.rest.parameters.FlowTypeParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FlowTechnologyTypeConverter implements ParameterConverter<String, FlowTechnologyTypeDefinition> {
    /**
     * The converter between technology type and string; both conversion directions below delegate
     * to it.
     */
    private final FlowTypeParameter.FlowTypeNameConverter converter = new FlowTypeParameter.FlowTypeNameConverter();

    /**
     * A null options collection returns null rather than an empty list, so callers can tell "not
     * given" from "given but empty".
     */
    public List<String> convertOutputListAndDefaultToInputList(final Collection<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitionOptions,
                                                               final FlowTechnologyTypeDefinition defaultFlowTechnologyTypeDefinition) {
        if (flowTechnologyTypeDefinitionOptions == null) {
            return null;
        }

        final List<String> technologyTypeInputValues = new ArrayList<>();
        if (flowTechnologyTypeDefinitionOptions.isEmpty()) {
            // When the options are empty the default must be non-null, because its technology type
            // is read here.
            final FlowTechnologyType reportFlowTechType = defaultFlowTechnologyTypeDefinition.getTechnologyType();

            // Only a NETFLOW default expands to all types. For any other default the list stays
            // empty here, and the result is just the default's own string, added below.
            if (FlowTechnologyType.NETFLOW.equals(reportFlowTechType)) {
                // this is the GENERIC report and we had NO flow technologies CHOSEN to use for the query, so ALL flow technologies are to be used for the query
                for (FlowTechnologyType type : FlowTechnologyTypeDefinitionManager.getAllTypes()) {
                    final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = type.getDefinition();
                    technologyTypeInputValues.add(convertOutputToInput(flowTechnologyTypeDefinition));
                }
            }

        } else {
            for (final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition : flowTechnologyTypeDefinitionOptions) {
                technologyTypeInputValues.add(convertOutputToInput(flowTechnologyTypeDefinition));
            }
        }

        // The default is added last so the caller's order is kept. Duplicates are found by
        // comparing strings, and a null default or one with no string form is skipped.
        final String defaultInputValue = convertOutputToInput(defaultFlowTechnologyTypeDefinition);
        if (defaultInputValue != null && !technologyTypeInputValues.contains(defaultInputValue)) {
            technologyTypeInputValues.add(defaultInputValue);
        }

        return technologyTypeInputValues;
    }
    
    /**
     * Follows the same selection rule as the string version above, but works on definitions and
     * compares them with their equals method when checking for the default.
     */
    public List<FlowTechnologyTypeDefinition> obtainDesiredOptions(final Collection<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitionOptions,
            final FlowTechnologyTypeDefinition defaultFlowTechnologyTypeDefinition) {
        if (flowTechnologyTypeDefinitionOptions == null) {
            return null;
        }

        final List<FlowTechnologyTypeDefinition> technologyTypeInputValues = new ArrayList<>();
        if (flowTechnologyTypeDefinitionOptions.isEmpty()) {
            // As above, with empty options the default must be non-null, because its technology
            // type is read here.
            final FlowTechnologyType reportFlowTechType = defaultFlowTechnologyTypeDefinition.getTechnologyType();

            if (FlowTechnologyType.NETFLOW.equals(reportFlowTechType)) {
                // this is the GENERIC report and we had NO flow technologies CHOSEN to use for the query, so ALL flow technologies are to be used for the query
                for (FlowTechnologyType type : FlowTechnologyTypeDefinitionManager.getAllTypes()) {
                    final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = type.getDefinition();
                    technologyTypeInputValues.add(flowTechnologyTypeDefinition);
                }
            }

        } else {
            // Any duplicates within the given collection are kept, since only the default is
            // checked for presence.
            technologyTypeInputValues.addAll(flowTechnologyTypeDefinitionOptions);
        }

        if (defaultFlowTechnologyTypeDefinition != null && !technologyTypeInputValues.contains(defaultFlowTechnologyTypeDefinition)) {
            technologyTypeInputValues.add(defaultFlowTechnologyTypeDefinition);
        }

        return technologyTypeInputValues;
    }

    @Override
    public FlowTechnologyTypeDefinition convertInputToOutput(final String value) {
        // Null input gives null output, matching the other converters in this package.
        if (value == null) {
            return null;
        }

        // If the delegate yields no type for the string, the result is null rather than an
        // exception.
        final FlowTechnologyType flowTechnologyType = this.converter.convertInputToOutput(value);
        final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = flowTechnologyType != null ? flowTechnologyType.getDefinition() : null;

        return flowTechnologyTypeDefinition;
    }

    @Override
    public String convertOutputToInput(final FlowTechnologyTypeDefinition value) {
        if (value == null) {
            return null;
        }

        // Only the definition's technology type is used, so definitions that share a type convert
        // to the same string.
        final String technologyString = this.converter.convertOutputToInput(value.getTechnologyType());
        return technologyString;
    }
}
