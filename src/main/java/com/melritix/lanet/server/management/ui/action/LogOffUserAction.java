/*
 * Logs off the session on the selected row of the session table through the session manager.
 */
package com.melritix.lanet.server.management.ui.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.session.SessionInfoBean;
import com.melritix.lanet.server.management.ui.session.SessionTableContainer;

import java.awt.event.ActionEvent;

public class LogOffUserAction extends ManagementAction {
	private final SessionTableContainer sessionTable;

	public LogOffUserAction(ManagementServices services, SessionTableContainer sessionsTable) {
		super(services);
		ValidationUtils.checkNull(sessionsTable);
		this.sessionTable = sessionsTable;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The table's selected row index is passed straight to the model to find that row's
		// session.
		int selectedRow = sessionTable.getTable().getSelectedRow();
		SessionInfoBean infoBean = sessionTable.getTableModel().getSessionInfoBean(selectedRow);
		getServices().getMcspSessionManager().logout(infoBean);
	}

}
