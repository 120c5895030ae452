/*
 * Shows a byte flag as a word from the configured BooleanType. A Byte, or an FFDefaultByteValue's
 * object value, is read, and only 1 counts as true, so 0, 2 or -1 all map to the false string.
 * Null, other types or a null wrapped byte give "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultByteValue;

import java.util.Locale;

public class BytesYesNoDisplayFormatter implements DisplayFormatter {

    BooleanType type;

    public BytesYesNoDisplayFormatter(BooleanType type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    @Override
    public String getDisplayString(final Object value, Locale locale) {
        if (value != null) {
            Byte byteValue = null;
            if (value instanceof Byte) {
                byteValue = (Byte) value;
            } else if (value instanceof FFDefaultByteValue) {
                byteValue = ((FFDefaultByteValue) value).getObjectValue();
            }

            if (byteValue != null) {
                return this.type.getDisplayString(byteValue.byteValue() == 1);
            }
        }
        return "-";
    }
}
