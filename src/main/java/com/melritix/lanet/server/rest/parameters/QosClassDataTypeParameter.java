/*
 * Turns a QoS class data type name into a QosClassDataType through a private converter. Once the
 * value is valid, it is shown by the enum's display name.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;

import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosClassDataTypeParameter extends BasicQueryParameter<String, QosClassDataType> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ParameterConverter<String, QosClassDataType> converter = new QosDataSortByParameterConverter();

    public QosClassDataTypeParameter(final String inputParameter, final QosClassDataType defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected ParameterConverter<String, QosClassDataType> getConverter() {
        return converter;
    }

    @Override
    public String getDisplayValue() {
        if (isValid()) {
            return getValidatedParameter().getDisplayName();
        }
        return null;
    }

    /**
     * Lookup goes through getEnumFromName. An unknown name raises NoSuchElementException, which is
     * logged as a warning and turned into null rather than passed on. Converting back uses the
     * constant's name().
     */
    private static class QosDataSortByParameterConverter implements ParameterConverter<String, QosClassDataType> {

        @Override
        public QosClassDataType convertInputToOutput(String value) {
            try {
                return QosClassDataType.getEnumFromName(value);
            } catch (final NoSuchElementException e) {
                LOGGER.warn(String.format("Invalid QoS Class Data Type: %s.", e.getMessage()));
                return null;
            }
        }

        @Override
        public String convertOutputToInput(QosClassDataType value) {
            return value.name();
        }
    }
}
