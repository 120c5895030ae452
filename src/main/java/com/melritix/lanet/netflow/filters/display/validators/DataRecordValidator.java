package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validator for flex data record fields within the NFStore Filter framework.
 */
public class DataRecordValidator implements Validator<NFValueObject> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Keyed by info element id. Every member of an equivalence group maps to the same shared inner
     * map, so looking up any one member yields the whole group for IPFIX and for NetFlow v9.
     */
    private static final Map<InfoElementId, Map<FlowVersion, List<InfoElement<?>>>> EQUIVALENT_INFO_ELEMENTS_MAP;

    static {
        // TODO: Use a facility to automatically mapped the correct info elements between IPFIX/v9 instead of defining them explicitly
        List<List<InfoElement<?>>> equivalentElementsList = new ArrayList<>();

        // The order within a group matters. The value lookup returns the first non-null
        // equivalent, and AVC_HOST returns the HTTP host extractor's result at once, so listing it
        // first means LIVEACTION_HTTP_HOST is never read.
        List<InfoElement<?>> equivalentList = new ArrayList<>();
        equivalentList.add(SnmpInfoElements.AVC_HOST);
        equivalentList.add(SnmpInfoElements.LIVEACTION_HTTP_HOST);
        equivalentElementsList.add(equivalentList);

        // initialize equivalent info elements map
        Map<InfoElementId, Map<FlowVersion, List<InfoElement<?>>>> equivalentInfoElementsMap = new HashMap<>();
        for (List<InfoElement<?>> equivalentElements : equivalentElementsList) {
            Map<FlowVersion, List<InfoElement<?>>>flowVersionElementsMap = new HashMap<>();
            flowVersionElementsMap.put(FlowVersion.IPFIX, Collections.unmodifiableList(equivalentElements));
            List<InfoElement<?>>v9Elements = new ArrayList<>();
            for (InfoElement<?> element : equivalentElements) {
                // The v9 list keeps the same positions as the IPFIX list, so equivalents are tried
                // in the same order for both versions.
                v9Elements.add(SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, element));
            }
            flowVersionElementsMap.put(FlowVersion.NETFLOW_V9, Collections.unmodifiableList(v9Elements));
            for (InfoElement<?> element : equivalentElements) {
                // Register the shared map under each member so a wrapper for either element finds
                // its equivalents.
                equivalentInfoElementsMap.put(element.getId(), flowVersionElementsMap);
            }
        }
        EQUIVALENT_INFO_ELEMENTS_MAP = Collections.unmodifiableMap(equivalentInfoElementsMap);
    }

    private final Template expectedValueTemplate;
    private final DataRecord expectedValueDataRecord;
    private final List<InfoElementWrapper<?>> ipfixWrappers = new ArrayList<InfoElementWrapper<?>>();
    private final List<InfoElementWrapper<?>> netflowWrappers = new ArrayList<InfoElementWrapper<?>>();

    /**
     * Constructs validator from the data record value held by the specified data record filter.
     * @param dataRecordFilter The data record filter.
     * @throws NullPointerException If the specified filter is null or if its data record is null.
     * @throws IllegalArgumentException If the specified filter's data record has a template that does not correspond
     * to an IPFIX flow version.
     */
    public DataRecordValidator(DataRecordFilter dataRecordFilter) {
        this(dataRecordFilter.getDataRecord());
    }

    /**
     * Constructs validator from the specified data record value.
     * @param dataRecord The data record.
     * @throws NullPointerException If the specified data record is null.
     * @throws IllegalArgumentException If the template for the specified data record does not correspond to an IPFIX flow version.
     */
    @SuppressWarnings("unchecked")
    public DataRecordValidator(DataRecord dataRecord) {
        // The template check below is reached only with a non-null record.
        ValidationUtils.checkNull(dataRecord);
        Template template = dataRecord.getTemplate();
        // TODO: Figure out a better way handle this
        if (template.getFlowVersion() != FlowVersion.IPFIX) {
            throw new IllegalArgumentException("Only IPFIX templates are supported."); 
        }
        this.expectedValueTemplate = template;
        this.expectedValueDataRecord = dataRecord;
        Set<InfoElementId> infoElementIds = this.expectedValueTemplate.getInfoElementIds();
        // create info element wrappers for each info element specified
        for (InfoElementId infoElementId : infoElementIds) {
            // Padding carries no value to match on, so it never becomes an expected element.
            if (infoElementId.equals(IpfixUtils.PADDING_OCTETS_IEI)) {
                continue;
            }
            try {
                // Template ids with no known info element are skipped and do not constrain
                // validation.
                InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
                if (infoElement != null) {
                    // For string-contains and null-delimited elements, the wrapper calls toString
                    // on this value. A null here throws inside the try, and the element is then
                    // logged and left out.
                    Object value = this.expectedValueDataRecord.readFieldValueOrNull(infoElement);
                    // use a wrapper to enable retrieval of equivalent info elements that may be used for the 
                    // information source instead of the one defined in the data record template 
                    //
                    this.ipfixWrappers.add(new InfoElementWrapper(infoElement, value));
                    // wrap the netflow v9 counterparts for the specified info elements
                    InfoElement<?> netflowInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, infoElement);
                    // Elements with no v9 counterpart are checked only against IPFIX records. For
                    // v9 records they impose no condition.
                    if (netflowInfoElement != null) {
                        this.netflowWrappers.add(new InfoElementWrapper(netflowInfoElement, value));
                    }
                }
            }
            catch (Exception ex) {
                // A failure while wrapping one element is logged and the loop carries on. Wrappers
                // added before the failure stay in their lists.
                LOGGER.error("", ex);
            }
        }
    }

    @Override
    public boolean validate(NFValueObject valueObject) {
        // Any non-IPFIX flow version, not only v9, is checked against the v9 wrappers.
        ValidationUtils.checkNull(valueObject);
        FlexDataRecord dataRecordToValidate = valueObject.getFlexDataRecord();
        FlowVersion flowVersion = dataRecordToValidate.getTemplate().getFlowVersion();
        // since the expected template is ipfix, if the flow version is ipfix, validate using the expected info element values
        // otherwise use the netflow equivalent to the expected info element values
        List<InfoElementWrapper<?>> expectedElements = FlowVersion.IPFIX == flowVersion ? 
                this.ipfixWrappers : this.netflowWrappers;
        // Every expected element must match, so this is a logical AND. An empty wrapper list
        // accepts every record.
        for (InfoElementWrapper<?> expectedElement : expectedElements) {
            try {
                Object value = expectedElement.getInfoElementValue(dataRecordToValidate);
                // if the value is null this means that the field is missing from the test data record
                if (value != null) {
                    // Exact equality is tried first. The relaxed string comparisons apply only
                    // when the values differ.
                    if (!value.equals(expectedElement.getExpectedValue())) {
                        if (expectedElement.isStringContainsInfoElement()) {
                            if (!expectedElement.valueContainsExpected(value)) {
                                return false;
                            }
                            else {
                                continue;
                            }
                        }
                        // certain string info element values will be truncated at a null terminator character and
                        // contain garbage after the null terminator, so specify that the value should only contain 
                        // the expected characters preceding the null terminator character
                        //
                        if (expectedElement.isStringNullDelimInfoElement()) {
                            if (!expectedElement.valueContainsNullDelimExpected(value)) {
                                return false;
                            }
                            else {
                                continue;
                            }
                        }
                        // Elements with no relaxed string rule must be exactly equal.
                        return false;
                    }
                }
                else {
                    // the specified info element is not present in the data record from which the value is being extracted,
                    // so unless the info element is matched on when it is missing, the validation fails
                    if (!expectedElement.isMatchOnMissing){
                        if (SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId().equals(expectedElement.infoElement.getId())) {
                        }
                        return false;
                    }
                }
            }
            catch (Exception ex) {
                // Any failure while reading or comparing counts as a non-match for the whole
                // record.
                LOGGER.error("Unable to validate data record.", ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Wrapper for info element
     * @param <T> The info element value type.
     */
    private static class InfoElementWrapper<T> implements Serializable{

        /**
         * Both the IPFIX id and the v9 id are listed, because wrappers exist for both versions and
         * are checked by their own id.
         */
        private static final Set<InfoElementId> MATCH_ON_MISSING = new HashSet<>(Arrays.asList(
                new InfoElementId[] {
                    // this info element is matched on even if it is missing from the data record
                    SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(),
                    // the netflow v9 variant of the same info element
                    SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME).getId()
                }
        ));

        /**
         * Elements in this set match when the record value contains the expected text, ignoring
         * case.
         */
        private static final Set<InfoElementId> STRING_CONTAINS_INFO_IDS = new HashSet<>(Arrays.asList(
                new InfoElementId[] {
                    SnmpInfoElements.WIRELESS_SSID.getId(),
                    SnmpInfoElementsV9.WIRELESS_SSID.getId(),
                    SnmpInfoElements.AVC_HOST.getId(),
                    SnmpInfoElements.LIVEACTION_HTTP_HOST.getId(),
                    SnmpInfoElements.AVC_URI.getId(),
                    SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PAN_USER_ID).getId(),
                    SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PAN_APP_ID).getId(),
                    SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9,SnmpInfoElements.NPROBE_L7_PROTO_NAME).getId(),
                    SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9,SnmpInfoElements.NPROBE_L4_SRC_PORT_MAP).getId(),
                    SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9,SnmpInfoElements.NPROBE_PROTOCOL_MAP).getId(),
                }
        ));

        /**
         * Elements in this set are compared only up to the first '\0' on both sides, then by
         * case-insensitive containment.
         */
        private static final Set<InfoElementId> STRING_NULLDELIM_INFO_IDS = new HashSet<>(Arrays.asList(
                new InfoElementId[] {
                        SnmpInfoElements.IXIA_APP_NAME_L7.getId(),
                        SnmpInfoElements.IXIA_SRC_IP_COUNTRY_CODE.getId(),
                        SnmpInfoElements.IXIA_SRC_IP_COUNTRY_NAME.getId(),
                        SnmpInfoElements.IXIA_SRC_IP_REGION_CODE.getId(),
                        SnmpInfoElements.IXIA_SRC_IP_REGION_NAME.getId(),
                        SnmpInfoElements.IXIA_SRC_IP_CITY_NAME.getId(),
                        SnmpInfoElements.IXIA_DST_IP_COUNTRY_CODE.getId(),
                        SnmpInfoElements.IXIA_DST_IP_COUNTRY_NAME.getId(),
                        SnmpInfoElements.IXIA_DST_IP_REGION_CODE.getId(),
                        SnmpInfoElements.IXIA_DST_IP_REGION_NAME.getId(),
                        SnmpInfoElements.IXIA_DST_IP_CITY_NAME.getId(),
                        SnmpInfoElements.IXIA_OS_DEVICE_NAME.getId(),
                        SnmpInfoElements.IXIA_BROWSER_NAME.getId()
                }
        ));

        private final InfoElement<T> infoElement;
        private final Object value;
        private final Map<FlowVersion, List<InfoElement<?>>> equivalentElementsMap;
        private final boolean isMatchOnMissing;
        private final boolean isStringContains;
        private final String stringComparisonValue;
        private final boolean isStringNullDelimValue;
        private final String stringNullDelimComparisonValue;

        /**
         * Constructs wrapper from the specified info element and expected value.
         * @param infoElement The info element.
         * @param value The expected value.
         */
        @SuppressWarnings("unchecked")
        public InfoElementWrapper(InfoElement<T> infoElement, Object value) {
            this.infoElement = infoElement;
            this.value = value;
            // initialize match on missing state
            this.isMatchOnMissing = MATCH_ON_MISSING.contains(infoElement.getId());
            this.isStringContains = STRING_CONTAINS_INFO_IDS.contains(infoElement.getId());
            // The lowercased, trimmed form is computed once here. Each comparison then only
            // lowercases the record value.
            this.stringComparisonValue = this.isStringContains ? value.toString().toLowerCase().trim() : null;
            this.isStringNullDelimValue = STRING_NULLDELIM_INFO_IDS.contains(infoElement.getId());
            if (this.isStringNullDelimValue) {
                String stringValue = value.toString();
                // For example, "US\0xyz" is cut to "US" and then becomes "us". A value with no
                // '\0' is kept whole.
                int nullindex = stringValue.indexOf('\0');
                if (nullindex >= 0) {
                    stringValue = stringValue.substring(0, nullindex);
                }
                this.stringNullDelimComparisonValue = stringValue.toLowerCase().trim();
            }
            else {
                this.stringNullDelimComparisonValue = null;
            }
            // extract the equivalent elements for the specified info element based on the flow version
            this.equivalentElementsMap = EQUIVALENT_INFO_ELEMENTS_MAP.get(infoElement.getId());
        }

        public Object getExpectedValue() {
            return this.value;
        }

        public boolean isMatchOnMissingInfoElement() {
            return this.isMatchOnMissing;
        }

        public boolean isStringContainsInfoElement() {
            return this.isStringContains;
        }

        public boolean valueContainsExpected(Object value) {
            // Only the expected side is trimmed. Surrounding spaces in the record value still
            // count as characters for containment.
            return value.toString().toLowerCase().contains(this.stringComparisonValue);
        }

        public boolean isStringNullDelimInfoElement() {
            return this.isStringNullDelimValue;
        }

        public boolean valueContainsNullDelimExpected(Object value) {
            String stringValue = value.toString();
            // The record side is cut the same way. For example, "United States\0junk" becomes
            // "united states", which contains an expected "united states".
            int nullindex = stringValue.indexOf('\0');
            if (nullindex >= 0) {
                stringValue = stringValue.substring(0, nullindex);
            }
            return stringValue.toLowerCase().contains(this.stringNullDelimComparisonValue);
        }

        @SuppressWarnings("unchecked")
        public T getInfoElementValue(FlexDataRecord dataRecord) throws InvalidDataException {
            // if the equivalence map is null, then means an equivalent info element was not defined, so validate with the expected
            if (this.equivalentElementsMap == null) {
                // the AVC host value is read through the HTTP host extractor
                if (this.infoElement.getId().equals(SnmpInfoElements.AVC_HOST.getId())) {
                    // The AVC host is taken from the HTTP host extractor on the underlying record
                    // rather than from its own field.
                    return (T)DataRecordExtractors.HTTP_HOST.extract(dataRecord.getDataRecord());
                }
                
                return dataRecord.readFieldValueOrNull(this.infoElement);
            }
            // get the equivalent info elements for the flow version of the validated record
            FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
            // The map has keys only for IPFIX and NETFLOW_V9. Any other version takes the else
            // branch below.
            List<InfoElement<?>> equivalentElements = this.equivalentElementsMap.get(flowVersion);
            if (equivalentElements != null) {
                // iterate over all of the equivalent elements for the netflow version of the validated flow, and
                // return the value of the first where it is not null
                //
                // TODO: consider whether to validate with all equivalents if they are non-null
                for (InfoElement<?> element : equivalentElements) {
                    // the AVC host value is read through the HTTP host extractor
                    if (element.getId().equals(SnmpInfoElements.AVC_HOST.getId())) {
                        return (T)DataRecordExtractors.HTTP_HOST.extract(dataRecord.getDataRecord());
                    }
                    T infoElementValue = (T)dataRecord.readFieldValueOrNull(element);
                    if (infoElementValue != null) {
                        return infoElementValue;
                    }
                }
                // if no equivalent values were non-null, return null
                return null;
            }
            else {
                // This logs on every call for such a record. It then falls back to the wrapper's
                // own element.
                LOGGER.warn("Equivalent info elements not found/defined for " + this.infoElement + " with flow version " + flowVersion);
                return dataRecord.readFieldValueOrNull(this.infoElement);
            }
        }
    }
}
