package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.formatter.FFByteArrayToHexDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFByteArray;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InternalInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.ui.netflow.renderer.DisplayFormatterCellRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlexFlowTemplateConfigurationManager {

    private static final FlexFlowTemplateFieldViewComponents UNDEFINED_FIELD_VIEW_COMPONENTS =
            new FlexFlowTemplateFieldViewComponents(new FFByteArrayToHexDisplayFormatter(),
                    new DisplayFormatterCellRenderer(new FFByteArrayToHexDisplayFormatter()));
    private static final ConcurrentHashMap<InfoElementId, FlexFlowTemplateField> UNDEFINED_TEMPLATE_FIELD_CACHE = new ConcurrentHashMap<>();

    private final Map<String, FlexFlowTemplateConfiguration> templateConfigurationMap = new HashMap<>();

    /**
     * Returns null when no configuration is stored under the name.
     */
    public FlexFlowTemplateConfiguration getFlexFlowTemplateConfiguration(String templateName) {
        return templateConfigurationMap.get(templateName);
    }

    public static FlexFlowTemplateField getUndefinedTemplateField(InfoElementId infoElementId) {
        // If the field is undefined, construct a default FlexFlowTemplateField object.
        // Resulting objects will be cached per Info Element ID

        return UNDEFINED_TEMPLATE_FIELD_CACHE.computeIfAbsent(infoElementId, key -> {
            InfoElementType infoElementType = key.getInfoElementType();
            InfoElementId modifiedInfoElementId;
            if (infoElementType == InfoElementType.NETFLOW) {
                // An undefined NetFlow IE ID is replaced with its IP FIX counterpart
                modifiedInfoElementId = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, key);
            } else {
                modifiedInfoElementId = key;
            }
            // For example, enterprise 15943 with field 3 is named "Undefined ID (15943:3)".
            FlexFlowTemplateField field =
                    new FlexFlowTemplateField(modifiedInfoElementId, "Undefined ID (" + getInfoElementIdValueString(modifiedInfoElementId) + ")", "dummyMethod", FFByteArray.class,
                            UNDEFINED_FIELD_VIEW_COMPONENTS);
            return field;
        });
    }

    public static List<String> removeUndefinedFieldNamesFromList(List<String> fieldNames) {
        // Null or empty input returns the shared immutable empty list. Any other input returns a
        // new mutable list.
        if (fieldNames == null || fieldNames.isEmpty())
            return Collections.EMPTY_LIST;

        List<String> updatedFieldNames = new ArrayList<>();
        for (String fieldName : fieldNames) {
            // This prefix must match the name built in getUndefinedTemplateField, or undefined
            // fields pass through. Any name starting with it is dropped, and a null element throws
            // a NullPointerException.
            if (!fieldName.startsWith("Undefined ID (")) {
                updatedFieldNames.add(fieldName);
            }
        }
        return updatedFieldNames;
    }

    /**
     * Returns a String representing the given Info Element ID.
     * NetFlow info elements are first converted to their IPFIX counterpart.
     * For enterprise-specific IPFIX info elements, it will return a string in the following format: enterprise_id:field_id (ex: 15943:3)
     * For other types of info elements, it will return the field ID.
     * @param infoElementId the Info Element ID to translate in a string.
     * @return a String representing the given Info Element ID.
     */
    public static String getInfoElementIdValueString(InfoElementId infoElementId) {
        ValidationUtils.checkNull(infoElementId);
        if (infoElementId.getInfoElementType() == InfoElementType.NETFLOW) {
            // Convert NetFlow to IP FIX
            infoElementId = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, infoElementId);
        }
        if (infoElementId.getInfoElementType() == InfoElementType.IPFIX) {
            IpfixInfoElementId ipfixInfoElementId = (IpfixInfoElementId) infoElementId;
            if (ipfixInfoElementId.isEnterpriseSpecific()) {
                int enterpriseNumber = ipfixInfoElementId.getEnterpriseNumber();
                int fieldId = ipfixInfoElementId.getFieldId();
                return enterpriseNumber + ":" + fieldId;
            } else {
                int fieldId = ipfixInfoElementId.getFieldId();
                return String.valueOf(fieldId);
            }
        } else {
            // Any type other than IPFIX reaching this point must be an InternalInfoElementId, or
            // the cast throws ClassCastException.
            InternalInfoElementId interfaceInfoElementId = (InternalInfoElementId) infoElementId;
            return String.valueOf(interfaceInfoElementId.getFieldId());
        }
    }
}
