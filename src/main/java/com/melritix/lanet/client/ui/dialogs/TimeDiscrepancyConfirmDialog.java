package com.melritix.lanet.client.ui.dialogs;

import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.Frame;

public class TimeDiscrepancyConfirmDialog {

	/**
	 * Shows the clock discrepancy dialog unless the user has turned it off.
	 * 
	 * @param clientPreferences
	 * @param jf
	 * @param serverTimeMs
	 * @param clientTimeMs
	 * @return The choice made in the dialog, or 1 if the dialog was not shown.
	 */
	public static int showSDFConfirmationDialog(ClientPreferences clientPreferences, Frame jf, long serverTimeMs, long clientTimeMs) {

		// The caller gets 1 whether the dialog is turned off or the user picks that choice.
		int choice = 1; // default to no
		if (clientPreferences.getConfirmDlgPreference("timeDiscrepancy")) {
			int options = 1;
			String title = "System Clock Discrepancy";
			// %tc treats each long as milliseconds since the epoch and formats it in the default
			// time zone. That is why the text says the times are normalized to this workstation.
			String msg = String
					.format("The system clock on this workstation is out of sync with\nthe system clock on the LiveNX server.  As a result,\nthe application's time will be synced automatically to the\nLiveNX server time.\n\n"
							+ "The current times (normalized to this workstation's time zone) are:\n"
							+ "LiveNX server: %tc\nThis workstation:  %tc",
							serverTimeMs, clientTimeMs);
			// The preference key must match the one checked above.
			choice = SDFConfirmDialog.showSDFConfirmationDialog(clientPreferences, jf, "timeDiscrepancy", msg, title, options);

		}

		return choice;
	}
}
