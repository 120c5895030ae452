/*
 * Runs one page request for a time-paged top-analysis report and turns its result into model
 * state, a cached value and subscriber events. execute re-queries through the base command, then
 * screens out four outcomes before any paging work: a cancelled request, an error result, an
 * unrecognised result type and an interrupted result. A requested page of -1 goes to
 * handleNewAnalysisResult, which starts fresh paging and fills the device cache. Any other page
 * merges into the paging state read at the start. Both paths publish the merged task return to
 * model subscribers and return it wrapped in a new grab result.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFTopAnalysisDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFTopAnalysisDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateSnapshot;
import com.melritix.lanet.common.core.netflow.command.NFTopAnalysisPaging;
import com.melritix.lanet.common.core.netflow.command.NFTopAnalysisTimePagingImpl;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("rawtypes")
public class NFTopAnalysisTimeGrabCacheForPageCommand extends
    NFTopAnalysisPageCommand<NFTopAnalysisGrabCachePageRequest> {
    /**
     * Paging helper held per command; every merge and paging-state computation below goes through
     * it, so the new-run and page-turn paths follow the same time-paging rules.
     */
    private final NFTopAnalysisPaging nfTopAnalysisPaging = new NFTopAnalysisTimePagingImpl();

    private static final Logger LOGGER = LogManager.getLogger();

    public NFTopAnalysisTimeGrabCacheForPageCommand(NFTopAnalysisController controller, NFModel model,
                                                NFTopAnalysisGrabCachePageRequest request, NFService nfService,
                                                NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);
    }

    @Override
    public CommandResult execute() {
        final NFTopAnalysisGrabCachePageRequest grabRequest = getRequest();
        final DeviceSerial deviceSerial = getController().getDeviceSerial();
        // Read before the re-query runs, so the page-turn path below computes the next paging
        // state from the state the device had when this command started.
        final NFTopAnalysisTimePagingDeviceStateSnapshot timePagingSnapshot =
            model.getTopAnalysisPagingDeviceState(deviceSerial);
        final CommandResult result = executeReQuery(grabRequest);

        // A null result means the request was cancelled; the view is told through an error event
        // and the caller gets null instead of a result.
        if (result == null) {
            // Cancelled request
            final NFReportErrorEvent event = new NFReportErrorEvent(this.getClass().getName(),
                new Exception("Cancelled request"));
            getController().updateViewSubscribers(event);

            return null;
        }

        // Handle when NFErrorResult is returned
        if (result instanceof NFErrorResult) {
            final NFErrorResult errorResult = (NFErrorResult) result;
            // Each error becomes its own view event, so a result holding three errors posts three
            // events; if isError is false, execution falls through to the type check below.
            if (errorResult.isError()) {
                for (final Throwable error : errorResult.getErrorList()) {
                    final NFReportErrorEvent event = new NFReportErrorEvent(this.getClass().getName(), error);
                    getController().updateViewSubscribers(event);
                }

                return null;
            }
        }

        // Any other result type cannot be paged, so it is reported as a parse failure and null is
        // returned.
        if (!(result instanceof NFTopAnalysisGrabCommandResult)) {
            final NFReportErrorEvent event = new NFReportErrorEvent(this.getClass().getName(), new Exception(
                "Unable to parse result"));
            getController().updateViewSubscribers(event);

            return null;
        }

        final NFTopAnalysisGrabCommandResult analysisResult = (NFTopAnalysisGrabCommandResult) result;

        // An interrupted result returns null whether or not it carries errors; handleError posts
        // events only when it does.
        if (isInterrupted(analysisResult)) {
            handleError(analysisResult);

            return null;
        }

        // The supplier form defers counting the entries until debug logging is enabled.
        LOGGER.debug("analysisResult: {}", () -> analysisResult.getTaskReturn().getEntries().size());

        final long requestedPage = grabRequest.getRequestedPage();

        LOGGER.debug("requestedPage: {}", requestedPage);

        // A requested page of -1 marks a fresh execution: paging restarts at page 1 and the result
        // is cached instead of merged into the existing paging state.
        if (requestedPage == -1) {
            // indicates a new execution occurred
            return handleNewAnalysisResult(analysisResult, deviceSerial);
        }

        final long currentPage = timePagingSnapshot.getCurrentPage();

        LOGGER.debug("current page: {}", currentPage);

        LOGGER.debug("requested page: {}", () -> grabRequest.getRequestedPage());

        LOGGER.debug("PagesPerQuery: {}", () -> timePagingSnapshot.getPagesPerQuery());

        // The command's current cancellation flag is passed to the merge together with the grabbed
        // result.
        final NFTopAnalysisTaskReturn mergedTaskReturn =
            nfTopAnalysisPaging.mergeTaskReturn(isCanceled(), analysisResult);

        // The new paging state is built from the merged entries, the request and the snapshot
        // taken at the start. It replaces the device's state in the model before subscribers are
        // notified.
        model.setTopAnalysisTimePagingDeviceState(nfTopAnalysisPaging.processTimePagingDeviceState(mergedTaskReturn,
            mergedTaskReturn.getEntries(), grabRequest, timePagingSnapshot, deviceSerial));

        final NFTopAnalysisEvent event = new NFTopAnalysisEvent(this.getClass().getName(), mergedTaskReturn);
        getController().updateModelSubscribers(event);

        // The returned result reuses the grabbed display filter but carries the merged task
        // return, the same one the model event published.
        final NFTopAnalysisGrabCommandResult nFReportGrabCommandResult =
            NFTopAnalysisGrabCommandResult.newInstance(analysisResult.getDisplayFilter(), mergedTaskReturn, false);

        return nFReportGrabCommandResult;
    }

    private CommandResult handleNewAnalysisResult(final NFTopAnalysisGrabCommandResult analysisResult,
            final DeviceSerial deviceSerial) {
        // A new execution always starts on page 1.
        final long currentPage = 1;

        final NFTopAnalysisTaskReturn mergedTaskReturn =
            nfTopAnalysisPaging.mergeTaskReturn(isCanceled(), analysisResult);

        final NFTopAnalysisTimePagingDeviceState timePagingDeviceState =
            nfTopAnalysisPaging.processTimePagingDeviceStateForNewExecution(mergedTaskReturn.getEntries(),
                mergedTaskReturn, currentPage, deviceSerial);
        model.setTopAnalysisTimePagingDeviceState(timePagingDeviceState);

        // Cache entries are keyed by request start time and display filter, so a later run with
        // the same start time and filter uses the same key.
        final NFTopAnalysisDeviceCacheKey key =
            new NFTopAnalysisDeviceCacheKey(getRequest().getStartTime(), analysisResult.getDisplayFilter());
        final NFTopAnalysisDeviceCacheValue value =
            new NFTopAnalysisDeviceCacheValue(analysisResult.getDisplayFilter(), mergedTaskReturn);

        final NFCacheTypeKey cacheKey = new NFBasicCacheTypeKey(NFCacheType.TOP_ANALYSIS_DEVICE);
        // The device cache is created on first use; updateCache then runs on every new execution.
        if (!model.hasCache(cacheKey)) {
            model.createCache(cacheKey);
        }
        model.updateCache(cacheKey, key, value);

        LOGGER.debug(() -> "pagedBeans: " + mergedTaskReturn.getEntries().size() + ", totalFilteredDataEntries: "
            + mergedTaskReturn.getTotalFilteredDataEntries());

        final NFTopAnalysisEvent event = new NFTopAnalysisEvent(this.getClass().getName(), mergedTaskReturn);
        getController().updateModelSubscribers(event);

        final NFTopAnalysisGrabCommandResult nFReportGrabCommandResult =
            NFTopAnalysisGrabCommandResult.newInstance(analysisResult.getDisplayFilter(), mergedTaskReturn, false);

        return nFReportGrabCommandResult;
    }

    private boolean isInterrupted(NFTopAnalysisGrabCommandResult analysisResult) {
        return analysisResult.isInterrupted();
    }

    /**
     * Errors are posted in order until the first InterfaceFilterResolutionException, which is
     * posted and then ends the loop; errors after it are not reported. A result whose isError is
     * false posts nothing.
     */
    private void handleError(NFTopAnalysisGrabCommandResult analysisResult) {
        if (analysisResult.isError()) {
            for (final Throwable error : analysisResult.getErrorList()) {
                final NFReportErrorEvent event = new NFReportErrorEvent(this.getClass().getName(), error);
                getController().updateViewSubscribers(event);
                if (error instanceof InterfaceFilterResolutionException) {
                    return;
                }
            }
        }
    }
}
