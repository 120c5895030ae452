/*
 * Builds typed QueryParameter objects from JSON request fields, raw strings or plain default
 * values. One shared factory owns a ParameterCreatorRegistry that, on construction, binds each
 * QueryParameterType to the JSON shape it reads (string, number, boolean or a class mapped by
 * Jackson) and to the constructor of its parameter subclass. Each createQueryParameter overload
 * finds the JSON node and the default, then calls registry.create. That call reads the node into
 * the bound shape, uses null when the node is absent or of the wrong kind, and hands the result
 * and the default to the creator. A static helper also works out which flow technology definitions
 * a report may be analysed with.
 */
package com.melritix.lanet.server.rest.parameters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.rest.ObjectMapperProvider;
import com.melritix.lanet.server.rest.flow.OtherAggregationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryParameterFactory {
    /**
     * The registry is filled in its own constructor, which runs while the static instance below is
     * built. A duplicate registration there throws during class initialisation. This class gives
     * no way to reach the registry, so its maps are not changed after that.
     */
    private final ParameterCreatorRegistry parameterCreatorRegistry = new ParameterCreatorRegistry();

    private QueryParameterFactory() {
        /* Singleton */
    }

    private static final QueryParameterFactory QUERY_PARAMETER_FACTORY = new QueryParameterFactory();

    public static QueryParameterFactory getInstance() {
        return QUERY_PARAMETER_FACTORY;
    }

    public <T> QueryParameter<?, T> createQueryParameter(QueryParameterType<T> parameterType,
                                                         JsonNode request,
                                                         Map<QueryParameterType<?>, String> parameterMap,
                                                         DefaultParameterValueContainer defaultValues) {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(parameterMap);
        ValidationUtils.checkNull(defaultValues);
        // parameterMap gives the JSON field name for this type. Jackson's get returns null for an
        // absent field, and the registry then passes null input, so the parameter falls back to
        // the default taken from defaultValues.
        String key = parameterMap.get(parameterType);
        JsonNode parameterValue = request.get(key);
        return parameterCreatorRegistry.create(parameterType, parameterValue, defaultValues);
    }

    public <T> QueryParameter<?, T> createQueryParameter(QueryParameterType<T> parameterType, DefaultParameterValueContainer defaultValues) throws MissingParameterCreatorException {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(defaultValues);
        // No JSON node is passed, so the parameter is built from the container's default alone.
        return parameterCreatorRegistry.create(parameterType, defaultValues.getValue(parameterType));
    }

    @SuppressWarnings("unchecked")
    public <T> QueryParameter<?, T> createQueryParameterFromInput(QueryParameterType<T> parameterType, String inputValue) throws MissingParameterCreatorException {
        ValidationUtils.checkNull(parameterType);
        // Wrapping the string in a text node sends it through the same extraction as a request
        // field. For example, TOP_ANALYSIS_LIMIT with "25": extractNumber parses 25L, the
        // registerInteger adapter turns it into Integer 25, and the creator gets (25, null), while
        // "abc" reaches the creator as null. The cast to T picks the create overload that takes a
        // plain default rather than a DefaultParameterValueContainer.
        return parameterCreatorRegistry.create(parameterType, TextNode.valueOf(inputValue), (T) null);
    }

    public <T> QueryParameter<?, T> createQueryParameter(QueryParameterType<T> parameterType, T defaultValue) throws MissingParameterCreatorException {
        ValidationUtils.checkNull(parameterType);
        // The default is used as given, with no JSON input.
        return parameterCreatorRegistry.create(parameterType, defaultValue);
    }

    public static List<FlowTechnologyTypeDefinition> getAcceptableTechnologyTypeOptions(ReportDefinition reportDefinition) {
        ValidationUtils.checkNull(reportDefinition);
        // Copying into a new ArrayList lets the additions below leave the report's own option list
        // untouched.
        List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitionOptions = new ArrayList<>(reportDefinition.getFlowTechnologyTypeOptions());
        // With no explicit options, the report's main definition decides the result: NETFLOW
        // widens it to every type known to the manager, and any other type gives a one-element
        // list.
        if (flowTechnologyTypeDefinitionOptions.isEmpty()) {
            // Use default tech type
            FlowTechnologyTypeDefinition defaultFlowTechnologyTypeDefinition = reportDefinition.getFlowTechnologyTypeDefinition();
            FlowTechnologyType reportFlowTechType = defaultFlowTechnologyTypeDefinition.getTechnologyType();

            // A NETFLOW option will allow all technology types for analysis
            if (FlowTechnologyType.NETFLOW.equals(reportFlowTechType)) {
                for (FlowTechnologyType type : FlowTechnologyTypeDefinitionManager.getAllTypes()) {
                    FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = type.getDefinition();
                    flowTechnologyTypeDefinitionOptions.add(flowTechnologyTypeDefinition);
                }
            } else {
                flowTechnologyTypeDefinitionOptions.add(defaultFlowTechnologyTypeDefinition);
            }
        } else {
            // With explicit options, the report's main definition is appended when it is non-null
            // and not already listed. For example, options [A] with definition B give [A, B],
            // while options [A] with definition A stay [A].
            FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = reportDefinition.getFlowTechnologyTypeDefinition();
            if (flowTechnologyTypeDefinition != null && !flowTechnologyTypeDefinitionOptions.contains(flowTechnologyTypeDefinition)) {
                flowTechnologyTypeDefinitionOptions.add(flowTechnologyTypeDefinition);
            }
        }
        return flowTechnologyTypeDefinitionOptions;
    }

    /**
     * Used to convert the parameters into a concrete parameter.
     */
    @FunctionalInterface
    private interface ParameterCreator<I, O> {
        /**
         * Receives the already extracted input, which may be null, together with the default.
         * Constructor references of the QueryParameter subclasses match this shape.
         */
        QueryParameter<? extends I, O> createParameter(I input, O defaultValue);
    }

    @SuppressWarnings("unchecked")
    public static class ParameterCreatorRegistry {
        /**
         * Used only by extractJsonObject to bind custom-typed nodes to their classes.
         */
        private final ObjectMapper objectMapper = ObjectMapperProvider.createDefaultObjectMapper();

        /**
         * Records which typed map holds a type's creator, and so how create must read the JSON
         * node for that type.
         */
        enum InputType {
            STRING,
            NUMBER,
            BOOLEAN,
            CUSTOM
        }

        /**
         * A shared index over the four creator maps. Each register method checks it before adding,
         * so a type can be registered under one input kind only, and a second registration throws
         * even when it uses a different kind.
         */
        private final Map<QueryParameterType<?>, InputType> queryParameterTypeInputTypeMap;

        private final Map<QueryParameterType<?>, ParameterCreator<String, ?>> stringCreators;
        private final Map<QueryParameterType<?>, ParameterCreator<Number, ?>> numberCreators;
        private final Map<QueryParameterType<?>, ParameterCreator<Boolean, ?>> booleanCreators;
        private final Map<QueryParameterType<?>, CustomParameterCreator<?, ?>> customCreators;

        /**
         * Every entry below must name a different QueryParameterType, or
         * DuplicateParameterCreatorException is thrown from this constructor.
         */
        public ParameterCreatorRegistry() {
            queryParameterTypeInputTypeMap = new HashMap<>();

            stringCreators = new HashMap<>();
            numberCreators = new HashMap<>();
            booleanCreators = new HashMap<>();
            customCreators = new HashMap<>();

            // @formatter:off
            registerString(QueryParameterType.ALERTS_TYPE,                        AlertsTypeParameter::new);
            registerString(QueryParameterType.BIN_DURATION,                       BinDurationParameter::new);
            registerString(QueryParameterType.BURSTABLE_INTERFACE_DIRECTION,      BurstableInterfaceDirectionParameter::new);
            registerString(QueryParameterType.DEVICE_INTERFACE,                   DeviceInterfaceParameter::new);
            registerString(QueryParameterType.DEVICE_SERIAL,                      DeviceSerialParameter::new);
            registerString(QueryParameterType.DISPLAY_FILTER,                     DisplayFilterParameter::new);
            registerLong(  QueryParameterType.END_DATE,                           EndDateParameter::new);
            registerLong(  QueryParameterType.END_DATE_COMP,                      EndDateCompParameter::new);
            registerBoolean(QueryParameterType.EXCLUDE_CLASS_DEFAULT,             ExcludeClassDefaultParameter::new);
            registerString(QueryParameterType.EXECUTION_TYPE,                     ExecutionTypeParameter::new);
            registerString(QueryParameterType.FLEX_SEARCH,                        FlexSearchParameter::new);
            registerString(QueryParameterType.FLOW_DIRECTION,                     FlowDirectionParameter::new);
            registerString(QueryParameterType.FLOW_TYPE,                          FlowTypeParameter::new);
            registerString(QueryParameterType.INTERFACE_DIRECTION,                InterfaceDirectionParameter::new);
            registerString(QueryParameterType.IP_ADDRESS,                         IpAddressParameter::new);
            registerString(QueryParameterType.RESULTS_VIEW,                       ResultsViewParameter::new);
            registerString(QueryParameterType.SERVICE_PROVIDER,                   ServiceProviderParameter::new);
            registerString(QueryParameterType.SRC_SERVICE_PROVIDER,               SourceServiceProviderParameter::new);
            registerString(QueryParameterType.DST_SERVICE_PROVIDER,               DestinationServiceProviderParameter::new);
            registerString(QueryParameterType.SLA_CLASS,                          SlaClassParameter::new);
            registerString(QueryParameterType.SITE,                               SiteParameter::new);
            registerString(QueryParameterType.SRC_SITE,                           SourceSiteParameter::new);
            registerString(QueryParameterType.DST_SITE,                           DestinationSiteParameter::new);
            registerString(QueryParameterType.SITE_A,                             SitePairAParameter::new);
            registerString(QueryParameterType.SITE_B,                             SitePairBParameter::new);
            registerLong(  QueryParameterType.START_DATE,                         StartDateParameter::new);
            registerLong(  QueryParameterType.START_DATE_COMP,                    StartDateCompParameter::new);
            registerString(QueryParameterType.TOTAL_DATA_SORT_BY,                 TotalDataSortByParameter::new);
            registerBoolean(QueryParameterType.WAN_ONLY,                          WanOnlyParameter::new);
            registerString( QueryParameterType.MONTHLY_COMPARISON,                MonthlyComparisonParameter::new);
            registerString( QueryParameterType.TIME_ZONE,                         TimeZoneParameter::new);
            registerString(QueryParameterType.BUSINESS_HOURS,                     BusinessHoursParameter::new);
            registerString(QueryParameterType.FLOW_BIN_DURATION,                  FlowBinDurationParameter::new);
            registerString(QueryParameterType.TOP_ANALYSIS_DISPLAY_TYPE,          TopAnalysisDisplayTypeParameter::new);
            registerInteger(QueryParameterType.TOP_ANALYSIS_LIMIT,                TopAnalysisLimitParameter::new);
            registerString(QueryParameterType.CUSTOM_OID_CONFIG,                  CustomOidConfigurationIdParameter::new);
            registerString(QueryParameterType.LAYER_2_QOS_STATS_PARAMETER,        Layer2QosStatsParameter::new);
            registerString(QueryParameterType.IPSLA_TEST_ID_PARAMETER,            IpslaTestIdParameter::new);
            registerString(QueryParameterType.IPSLA_TYPE_PARAMETER,               IpslaTypeParameter::new);
            registerString(QueryParameterType.IPSLA_STAT_AGGREGATION_TYPE_PARAMETER,  IpslaStatAggregationTypeParameter::new);
            registerString(QueryParameterType.IPSLA_SYSTEM_TEST_ID_PARAMETER,     IpslaSystemTestNameParameter::new);
            registerString(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER, InterfaceDirectionInOutParameter::new);
            registerLong(QueryParameterType.RELATIVE_TIME_PARAMETER,              RelativeTimeParameter::new);
            registerShort(QueryParameterType.VLAN_INDEX_PARAMETER,                VlanIndexParameter::new);
            registerInteger(QueryParameterType.TEST_EXECUTION_DELAY_PARAMETER,    TestExecutionDelayParameter::new);
            registerInteger(QueryParameterType.TEST_ROW_COUNT_PARAMETER,          TestRowCountParameter::new);
            registerInteger(QueryParameterType.TEST_CANCELLATION_DELAY_PARAMETER, TestCancellationDelayParameter::new);
            registerBoolean(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION,    ShouldWaitForDnsResolutionParameter::new);
            registerCustom(QueryParameterType.COMPOSED_FILTER, ComposedFilter.class, ComposedFilterParameter::new);
            registerCustom(QueryParameterType.OTHER_AGGREGATION_PARAMETER, OtherAggregationRequest.class, OtherAggregationParameter::new);
            registerString( QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER,     QosClassDataTypeParameter::new);
            registerInteger(QueryParameterType.INTERFACE_UTILIZATION_THRESHOLD, PercentParameter::new);
            registerInteger(QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION, AboveHoursParameter::new);
            registerInteger(QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION, UnderHoursParameter::new);
            registerInteger(QueryParameterType.VIOLATION_DURATION_THRESHOLD, ViolationDurationThresholdParameter::new);
            registerInteger(QueryParameterType.PACKET_LOSS_RATE_THRESHOLD, PacketLossRateThresholdParameter::new);
            registerLong(QueryParameterType.JITTER_MS_THRESHOLD, JitterMsThresholdParameter::new);
            registerLong(QueryParameterType.DELAY_MS_THRESHOLD, DelayMsThresholdParameter::new);
            registerString(QueryParameterType.REPORT_EXECUTION_PLATFORM,          ReportExecutionPlatformParameter::new);
            registerCustom(QueryParameterType.QOS_CLASS_FILTER_PARAMETER, String.class, QosClassFilterParameter::new);
            // @formatter:on
        }

        public <T> void registerString(QueryParameterType<T> type, ParameterCreator<String, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            // The check against the shared index blocks a type already bound as number, boolean or
            // custom, not only an earlier string registration.
            if (queryParameterTypeInputTypeMap.containsKey(type) || stringCreators.containsKey(type)) {
                throw new DuplicateParameterCreatorException("Creator already registered for type " + type);
            }
            queryParameterTypeInputTypeMap.put(type, InputType.STRING);
            stringCreators.put(type, creator);
        }

        public <T> void registerShort(QueryParameterType<T> type, ParameterCreator<Short, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            // Adapts a Short creator to the shared Number path. shortValue narrows silently: JSON
            // 70000 becomes 4464 (70000 − 65536). A null input stays null, so the default still
            // applies.
            registerNumber(type, (input, output) -> creator.createParameter(input != null ? input.shortValue() : null, output));
        }

        public <T> void registerInteger(QueryParameterType<T> type, ParameterCreator<Integer, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            // intValue wraps a long outside the int range, so 4294967297 becomes 1, and a decimal
            // such as 7.9 is cut to 7.
            registerNumber(type, (input, output) -> creator.createParameter(input != null ? input.intValue() : null, output));
        }

        public <T> void registerLong(QueryParameterType<T> type, ParameterCreator<Long, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            // A decimal JSON number loses its fraction here, so 2.9 becomes 2L.
            registerNumber(type, (input, output) -> creator.createParameter(input != null ? input.longValue() : null, output));
        }

        /**
         * Short, Integer and Long registrations all end here, so numberCreators holds the wrapped
         * creators that take any Number. A direct caller receives the Jackson number type
         * unchanged.
         */
        public <T> void registerNumber(QueryParameterType<T> type, ParameterCreator<Number, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            if (queryParameterTypeInputTypeMap.containsKey(type) || numberCreators.containsKey(type)) {
                throw new DuplicateParameterCreatorException("Creator already registered for type " + type);
            }
            queryParameterTypeInputTypeMap.put(type, InputType.NUMBER);
            numberCreators.put(type, creator);
        }

        public <T> void registerBoolean(QueryParameterType<T> type, ParameterCreator<Boolean, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            if (queryParameterTypeInputTypeMap.containsKey(type) || booleanCreators.containsKey(type)) {
                throw new DuplicateParameterCreatorException("Creator already registered for type " + type);
            }
            queryParameterTypeInputTypeMap.put(type, InputType.BOOLEAN);
            booleanCreators.put(type, creator);
        }

        public <U, T> void registerCustom(QueryParameterType<T> type, Class<? extends U> clazz, ParameterCreator<U, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            // The extractor is bound to clazz, so each custom type is deserialised to its own
            // class, for example a ComposedFilter or, for the QoS class filter, a String.
            JsonInputExtractor<U> jsonInputExtractor = new JsonInputExtractor<U>() {
                @Override
                public U extract(JsonNode node) {
                    return extractJsonObject(clazz, node);
                }
            };
            // The extractor and the creator are paired in one object, so create can run both steps
            // from the single customCreators entry.
            registerCustom(type, new CustomParameterCreator<>(jsonInputExtractor, creator));
        }

        public <U, T> void registerCustom(QueryParameterType<T> type, CustomParameterCreator<U, T> creator) throws DuplicateParameterCreatorException {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(creator);
            if (queryParameterTypeInputTypeMap.containsKey(type) || customCreators.containsKey(type)) {
                throw new DuplicateParameterCreatorException("Creator already registered for type " + type);
            }
            queryParameterTypeInputTypeMap.put(type, InputType.CUSTOM);
            customCreators.put(type, creator);
        }

        public <T> QueryParameter<?, T> create(QueryParameterType<T> parameterType, JsonNode jsonNode, T defaultValue) throws IllegalArgumentException, MissingParameterCreatorException {
            ValidationUtils.checkNull(parameterType);

            // The index decides which typed map to look in. A type never registered fails here
            // before any JSON is read.
            InputType inputType = queryParameterTypeInputTypeMap.get(parameterType);
            if (inputType == null) {
                throw new MissingParameterCreatorException("Not registered parameter type " + parameterType);
            }

            switch (inputType) {
                case STRING: {
                    ParameterCreator<String, ?> stringParameterCreator = stringCreators.get(parameterType);
                    if (stringParameterCreator != null) {
                        // The unchecked casts hold because each map entry was stored under a
                        // QueryParameterType<T> with a creator producing that T.
                        ParameterCreator<String, T> castedParameterCreator = (ParameterCreator<String, T>) stringParameterCreator;
                        // A non-text node reaches the creator as null input, so the parameter
                        // falls back to defaultValue.
                        return castedParameterCreator.createParameter(extractString(jsonNode), defaultValue);
                    }
                    break;
                }
                case NUMBER: {
                    ParameterCreator<? extends Number, ?> numberParameterCreator = numberCreators.get(parameterType);
                    if (numberParameterCreator != null) {
                        ParameterCreator<Number, T> castedParameterCreator = (ParameterCreator<Number, T>) numberParameterCreator;
                        return castedParameterCreator.createParameter(extractNumber(jsonNode), defaultValue);
                    }
                    break;
                }
                case BOOLEAN: {
                    ParameterCreator<Boolean, ?> booleanParameterCreator = booleanCreators.get(parameterType);
                    if (booleanParameterCreator != null) {
                        ParameterCreator<Boolean, T> castedParameterCreator = (ParameterCreator<Boolean, T>) booleanParameterCreator;
                        return castedParameterCreator.createParameter(extractBoolean(jsonNode), defaultValue);
                    }
                    break;
                }
                case CUSTOM: {
                    CustomParameterCreator<?, ?> customParameterCreator = customCreators.get(parameterType);
                    if (customParameterCreator != null) {
                        CustomParameterCreator<Object, T> castedCreator = (CustomParameterCreator<Object, T>) customParameterCreator;
                        // Extraction runs first. A node that cannot be mapped to the registered
                        // class gives null, which the creator treats as absent input.
                        return castedCreator.createParameter(castedCreator.extract(jsonNode), defaultValue);

                    }
                }
                default:
                    throw new IllegalArgumentException("Unable to handle parameter type " + parameterType);
            }
            // Reached only when the index names an input kind but the matching typed map has no
            // creator for the type.
            throw new MissingParameterCreatorException("Invalid registration of parameter type " + parameterType);

        }

        public <T> QueryParameter<?, T> create(QueryParameterType<T> parameterType, T defaultValue) throws IllegalArgumentException, MissingParameterCreatorException {
            ValidationUtils.checkNull(parameterType);
            // A null node makes every extractor return null, so the created parameter resolves to
            // defaultValue.
            return create(parameterType, null, defaultValue);
        }

        public <T> QueryParameter<?, T> create(QueryParameterType<T> parameterType, JsonNode jsonNode, DefaultParameterValueContainer defaultValues) throws IllegalArgumentException, MissingParameterCreatorException {
            ValidationUtils.checkNull(parameterType);
            ValidationUtils.checkNull(defaultValues);
            // The container supplies this type's default, which is then used exactly like a plain
            // default value.
            return create(parameterType, jsonNode, defaultValues.getValue(parameterType));
        }

        private static String extractString(JsonNode jsonNode) {
            if (jsonNode == null) {
                return null;
            }
            // Only JSON text counts. The number 5 gives null, not "5", and the parameter then
            // falls back to its default.
            return jsonNode.isTextual() ? jsonNode.asText() : null;
        }

        private static Number extractNumber(JsonNode jsonNode) {
            if (jsonNode == null) {
                return null;
            }
            // Numeric nodes keep Jackson's number type, such as Integer, Long, Double or
            // BigInteger, and the registered adapter narrows it later.
            if (jsonNode.isNumber()) {
                return jsonNode.numberValue();
            }
            // Text is parsed only as a whole long, so "12" gives 12L, while "1.5", "abc" or a
            // value beyond the long range give null.
            if (jsonNode.isTextual()) {
                try {
                    return Long.parseLong(jsonNode.asText());
                } catch (NumberFormatException e) {
                    // Ignore exception
                }
            }
            return null;
        }

        private static Boolean extractBoolean(JsonNode jsonNode) {
            if (jsonNode == null) {
                return null;
            }
            if (jsonNode.isBoolean()) {
                return jsonNode.booleanValue();
            }
            // Text matches case-insensitively, so "TRUE" gives true, while "yes" or the number 1
            // give null.
            if (jsonNode.isTextual()) {
                String stringValue = jsonNode.asText();
                if (stringValue.equalsIgnoreCase("true")) {
                    return true;
                } else if (stringValue.equalsIgnoreCase("false")) {
                    return false;
                }
            }
            return null;
        }

        private <T> T extractJsonObject(Class<? extends T> clazz, JsonNode jsonNode) {
            ValidationUtils.checkNull(clazz);
            if (jsonNode == null) {
                return null;
            }
            // A node that fails to bind to clazz gives null instead of an error, so the request
            // goes on with the parameter's default.
            try {
                return objectMapper.treeToValue(jsonNode, clazz);
            } catch (JsonProcessingException e) {
                return null;
            }
        }
    }

    /**
     * Fixes Extractor's source type to JsonNode, so custom registrations can take an extractor
     * that reads raw request nodes.
     */
    public abstract static class JsonInputExtractor<T> extends Extractor<JsonNode, T> {

    }

    /**
     * Acts as both the extractor and the creator for one custom type. create calls extract on the
     * node first, then createParameter with the result and the default.
     */
    private static class CustomParameterCreator<T, U> extends JsonInputExtractor<T> implements ParameterCreator<T, U> {
        private final Extractor<JsonNode, T> jsonObjectExtractor;
        private final ParameterCreator<T, U> parameterCreator;

        private CustomParameterCreator(JsonInputExtractor<T> jsonObjectExtractor, ParameterCreator<T, U> parameterCreator) {
            ValidationUtils.checkNull(jsonObjectExtractor);
            ValidationUtils.checkNull(parameterCreator);
            this.jsonObjectExtractor = jsonObjectExtractor;
            this.parameterCreator = parameterCreator;
        }

        @Override
        public T extract(JsonNode source) {
            return jsonObjectExtractor.extract(source);
        }

        @Override
        public QueryParameter<? extends T, U> createParameter(T inputValue, U defaultValue) {
            return parameterCreator.createParameter(inputValue, defaultValue);
        }
    }

    /**
     * Unchecked, and constructed only inside this class. It is thrown when a type has no usable
     * registration at create time.
     */
    public static class MissingParameterCreatorException extends RuntimeException {
        private MissingParameterCreatorException(String message) {
            super(message);
        }
    }

    /**
     * Unchecked, and thrown by every register method when the type is already in the shared index.
     */
    public static class DuplicateParameterCreatorException extends RuntimeException {
        private DuplicateParameterCreatorException(String message) {
            super(message);
        }
    }
}
