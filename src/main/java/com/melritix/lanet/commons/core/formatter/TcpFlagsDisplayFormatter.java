package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTcpFlags;

import java.util.Locale;

public class TcpFlagsDisplayFormatter implements DisplayFormatter {

	@Override
	public String getDisplayString(final Object value, final Locale locale) {

		// Only FFTcpFlags values are formatted. Null input, other types and a field without flags
		// all print "-".
		if (value != null && value instanceof FFTcpFlags) {
			FFTcpFlags ffTcpFlags = (FFTcpFlags) value;
			TcpFlagsValue flags = ffTcpFlags.getObjectValue();
			if(flags == null){
				return "-";
			}
			// the display formatter only takes an Object as input, so
			// knowledge of this is needed at the export level
			return flags.toString().replace(",", "");
		} else {
			return "-";
		}

	}

}
