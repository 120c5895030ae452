package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Locale;

/**
 * A simple formatter that converts a string to itself up to the null delim ("\u0000")
 * character - actually it's written as a byte 0 which is the csv representation of a null delim.
 * If the string doesn't contain the null delim character, the entire string is returned.
 * Null strings or data of the wrong type (not string, not FlexFlowFieldValue, 
 * possibly others) are returned as "-"
 */
public class StringNullDelimDisplayFormatter implements DisplayFormatter {

    private static final FlexFlowTemplateConfiguration CONFIG;
    static {
        FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
        CONFIG = manager.getFlexFlowTemplateConfiguration("ALL");
    }

    @Override
    public String getDisplayString(final Object value, final Locale locale) {
        if (value instanceof FlexFlowFieldValue) {
            FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
            Object object = ffValue.getObjectValue();
            if (object instanceof InfoElementId) {
                FlexFlowTemplateField field = CONFIG.getFlexFlowTemplateField((InfoElementId) object);
                if (field != null) {
                    return field.getViewName();
                }
            }
            return (object == null) ? "-" : object.toString();
        } else if (value instanceof String) {
            String str = (String) value;
            int nullindex = str.indexOf((char) 0);
            if (nullindex < 0) {
                return str;
            } else {
                return str.substring(0, nullindex);
            }
        } else {
            return "-";
        }
    }

}
