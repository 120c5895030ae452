package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Locale;

/**
 * A simple formatter that converts a string to itself, and null strings or data of the
 * wrong type (not string, not FlexFlowFieldValue, possibly others) to a default string
 * (default is to return "-").
 */
public class StringDisplayFormatter implements DisplayFormatter {

    /**
     * The default string element of a record is null - it has to be translated to something
     * we can display in a report, so this value is used.
     */
    private final String defaultNoDataPlaceHolder;

    /**
     * Loaded once when the class is initialized and shared by all instances. An exception here
     * makes the class unusable via ExceptionInInitializerError.
     */
    private static final FlexFlowTemplateConfiguration CONFIG;
    static {
        FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
        CONFIG = manager.getFlexFlowTemplateConfiguration("ALL");
    }

    public StringDisplayFormatter() {
        this.defaultNoDataPlaceHolder = "-";
    }

    public StringDisplayFormatter(final String defaultNoDataPlaceHolder) {
        ValidationUtils.checkEmptyString(defaultNoDataPlaceHolder);
        this.defaultNoDataPlaceHolder = defaultNoDataPlaceHolder;
    }

    @Override
    public String getDisplayString(final Object value, final Locale locale) {
        if (value instanceof FlexFlowFieldValue) {
            FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
            Object object = ffValue.getObjectValue();
            // An InfoElementId is shown by its template field's view name. If no field matches, it
            // falls back to its toString below.
            if (object instanceof InfoElementId) {
                FlexFlowTemplateField field = CONFIG.getFlexFlowTemplateField((InfoElementId) object);
                if (field != null) {
                    return field.getViewName();
                }
            }
            // Null objects and strings that are null or empty become the placeholder, both for
            // flex values and for plain strings. Every other input type also gets the placeholder.
            return (object != null) ? this.getStringValue(object.toString()) : this.defaultNoDataPlaceHolder;
        } else if (value instanceof String) {
            return this.getStringValue((String)value);
        } else {
            return this.defaultNoDataPlaceHolder;
        }
    }

    private String getStringValue(final String value) {
        return StringUtils.isNullOrEmptyString(value) ? this.defaultNoDataPlaceHolder : value;
    }
}
