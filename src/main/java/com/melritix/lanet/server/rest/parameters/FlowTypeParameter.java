/*
 * Maps flow technology words from the query, such as "basic" or "nsel", to FlowTechnologyType
 * values through a nested converter holding a forward table and its inverse. isValid requires a
 * value that can be turned back into a word, and getDisplayValue shows "All Flow Types" for ALL
 * and the type's own display name otherwise.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.util.Map;
import java.util.stream.Collectors;

public class FlowTypeParameter extends BasicQueryParameter<String, FlowTechnologyType> {

    /**
     * The word "basic" maps to FlowTechnologyType.NETFLOW; the other words map to their like-named
     * constants.
     */
    public static final String BASIC = "basic";
    public static final String MEDIANET = "medianet";
    public static final String NSEL = "nsel";
    public static final String PFR = "pfr";
    public static final String AVC = "avc";
    public static final String UNKNOWN = "unknown";
    public static final String WIRELESS = "wireless";
    public static final String LIVE_FLOW_MEDIA_DN = "liveflowmediadn";
    public static final String VELOCLOUD = "velocloud";

    public static final String ALL = "all";
    /**
     * Comma list of all ten words, ending with "all", for the API docs.
     */
    public static final String SWAGGER_ALL_VALUES =
            BASIC + "," +
            MEDIANET + "," +
            NSEL + "," +
            PFR + "," +
            AVC + "," +
            UNKNOWN + "," +
            WIRELESS + "," +
            LIVE_FLOW_MEDIA_DN + "," +
            VELOCLOUD + "," +
            ALL;

    private final ParameterConverter<String, FlowTechnologyType> converter = new FlowTypeNameConverter();

    public FlowTypeParameter(String flowTypeString, FlowTechnologyType defaultFlowTechnologyType) {
        super(flowTypeString, defaultFlowTechnologyType);
    }

    @Override
    protected boolean isValid(FlowTechnologyType value) {
        // Also requires convertToInputType to give a word back, so a non-null type outside the
        // table fails.
        return value != null && convertToInputType(value) != null;
    }

    @Override
    protected ParameterConverter<String, FlowTechnologyType> getConverter() {
        return converter;
    }

    public static class FlowTypeNameConverter implements ParameterConverter<String, FlowTechnologyType> {
        /**
         * Built per converter instance; the inverse below reads this field, and field initializers
         * run in declaration order, so it must stay below this one. buildInputToOutputMap is
         * protected, so a subclass override runs before that subclass's own fields are set.
         */
        public final Map<String, FlowTechnologyType> inputToOutputMap = buildInputToOutputMap();
        /**
         * Collectors.toMap throws IllegalStateException on a duplicate key, so two words sharing
         * one FlowTechnologyType would make construction fail.
         */
        public final Map<FlowTechnologyType, String> outputToInputMap = inputToOutputMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        protected Map<String, FlowTechnologyType> buildInputToOutputMap() {
            ImmutableMapBuilder<String, FlowTechnologyType> inputToOutputBuilder = new ImmutableMapBuilder<>();
            inputToOutputBuilder.put(BASIC, FlowTechnologyType.NETFLOW);
            inputToOutputBuilder.put(MEDIANET, FlowTechnologyType.MEDIANET);
            inputToOutputBuilder.put(NSEL, FlowTechnologyType.NSEL);
            inputToOutputBuilder.put(PFR, FlowTechnologyType.PFR);
            inputToOutputBuilder.put(AVC, FlowTechnologyType.AVC);
            inputToOutputBuilder.put(UNKNOWN, FlowTechnologyType.UNKNOWN);
            inputToOutputBuilder.put(WIRELESS, FlowTechnologyType.WIRELESS);
            inputToOutputBuilder.put(LIVE_FLOW_MEDIA_DN, FlowTechnologyType.LIVE_FLOW_MEDIA_DN);
            inputToOutputBuilder.put(VELOCLOUD, FlowTechnologyType.VELOCLOUD);
            inputToOutputBuilder.put(ALL, FlowTechnologyType.ALL);
            return inputToOutputBuilder.freeze();
        }

        @Override
        public FlowTechnologyType convertInputToOutput(String inputObject) {
            if (inputObject == null) {
                return null;
            }

            // Lowercasing lets "LiveFlowMediaDN" find LIVE_FLOW_MEDIA_DN; unknown words give null.
            return inputToOutputMap.get(inputObject.toLowerCase());
        }

        @Override
        public String convertOutputToInput(FlowTechnologyType outputObject) {
            if (outputObject == null) {
                return null;
            }

            return outputToInputMap.get(outputObject);
        }
    }

    @Override
    public String getDisplayValue() {
        if(isValid()) {
            FlowTechnologyType validatedParameter = getValidatedParameter();

            // ALL gets a fixed label instead of its own display name.
            if(FlowTechnologyType.ALL.equals(validatedParameter)) {
                return "All Flow Types";
            } else {
                return validatedParameter.getDisplayName();
            }
        }

        return null;
    }
}
