/*
 * Copies the report type and report date from the request's NFHistoricalStateBean into the
 * historical model, with no remote call and no result.
 */
package com.melritix.lanet.client.core.netflow.command.playback;

import com.melritix.lanet.client.core.netflow.command.report.NFHistoricalCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalStateBean;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.client.core.netflow.request.report.NFHistoricalStateUpdateRequest;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

public class NFHistoricalUpdateStateCommand extends NFHistoricalCommand<NFHistoricalStateUpdateRequest> {

  public NFHistoricalUpdateStateCommand(NFController controller,
                                        NFHistoricalModel model,
                                        NFHistoricalStateUpdateRequest request,
                                        NFService nfService,
                                        NFServiceAsync nfServiceAsync) {
    super(controller, model, request, nfService, nfServiceAsync);
  }

  /**
   * The setters run in order, type then date. A null bean fails before either setter runs, which
   * leaves the model unchanged.
   */
  @Override
  public CommandResult execute() {
    NFHistoricalStateBean bean = getRequest().getBean();
    NFHistoricalModel model = getModel();
    model.setHistoricalReportType(bean.getReportType());
    model.setReportDate(bean.getReportDate());
    return null;
  }
}
