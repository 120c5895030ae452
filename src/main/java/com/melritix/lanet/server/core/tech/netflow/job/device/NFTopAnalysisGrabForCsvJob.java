/*
 * Exports a top-analysis result for one device as a CSV file, plus an HTML index page, into a new
 * report directory, and returns a URL that points to it. The job creates a temp CSV file and a
 * final CSV file. It then collects application-id names and interface names into an options
 * manager, and resolves the display filter and the optional flex search string into task filters.
 * Next it runs NFTopAnalysisPagingTask once for SORTED output, or page by page for every other
 * display type. Columns grow from the templates of the entries seen so far, so paged rows go to
 * the temp file and are copied in after the header. interrupt() runs on another thread and cancels
 * whatever paging task, node request or options query the volatile fields hold at that moment.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.lanet.common.core.netflow.command.NFTopAnalysisPagingQuery;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManagerResultProcessor;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisForCsvGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabRequest;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetupForAll;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobTagFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.task.NFTopAnalysisPagingTask;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowNbarQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.tech.reporting.ReportNameListPage;
import com.melritix.lanet.server.core.userid.UserIdManager;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * One instance serves one execute() run, because the fields hold the state of that run. As an
 * NFTopAnalysisPagingQuery, it can also answer executeReQuery by running a separate
 * NFTopAnalysisGrabJob on the saved context.
 */
public class NFTopAnalysisGrabForCsvJob extends NFJob<NFTopAnalysisGrabRequest, NFTopAnalysisForCsvGrabCommandResult> implements NFTopAnalysisPagingQuery {

    private static final Logger LOGGER            = LogManager.getLogger();
    /**
     * Volatile because execute() writes it and interrupt() reads it from another thread. The paged
     * loop replaces it on every page, so an interrupt cancels only the task that is current at
     * that moment.
     */
    private volatile NFTopAnalysisPagingTask    nfTopAnalysisPagingTask;
    /**
     * Replaced by each options query, SORTED or per page, so interrupt() can cancel the query that
     * is running. It stays set after the query finishes.
     */
    private volatile FlowOptionsQueryCancellable  flowOptionsQueryCancellable;

    /**
     * Set together with nbarQueryNodeRequest just before the blocking node-distribution call, and
     * set back to null right after it returns. interrupt() can therefore cancel the nbar query
     * only while that call is in progress.
     */
    private volatile UUID                      requestIdNbarQueryRequest;
    private volatile NodeFlowNbarQueryTaskRequest nbarQueryNodeRequest;
    /**
     * Kept so that executeReQuery can hand the same Quartz context to a nested job.
     */
    private JobExecutionContext                context;

    /**
     * Platform line ending, written after the header, after every data row, and after each line
     * copied from the temp file.
     */
    private static final String                LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Source of the "ALL" template configuration that every CSV column, dynamic or derived, is
     * looked up in.
     */
    private final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager = new FlexFlowTemplateConfigurationManager();

    /**
     * Shared field-processing helper passed to NFEntryUtil.getStringValueAt for every cell that
     * saveData renders.
     */
    private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // The flag is set before anything is cancelled. The paged loop checks isInterrupted()
        // before each page, so it stops starting new pages even when there is nothing to cancel
        // yet.
        super.setInterrupted(true);
        // Each of the three cancellations is guarded by a null check, because interrupt() may
        // arrive before a task exists or after execute() has cleared the nbar fields.
        if (nfTopAnalysisPagingTask != null) {
            LOGGER.debug("NFJob.interrupt cancelling top analysis task");
            nfTopAnalysisPagingTask.cancel();
        }

        // Both fields are read once into locals, because execute() sets them back to null when the
        // node call returns. Checking one value and then using another read of the field could
        // otherwise pass null to cancelRequest.
        final UUID nbarRequestId = requestIdNbarQueryRequest;
        final NodeFlowNbarQueryTaskRequest nbarNodeRequest = nbarQueryNodeRequest;
        if (nbarRequestId != null && nbarNodeRequest != null) {
            LOGGER.debug("NFJob.interrupt cancelling nbar task");
            getServices().getServerNodeDistributionService().cancelRequest(nbarRequestId, nbarNodeRequest);
        }

        if (flowOptionsQueryCancellable != null) {
            LOGGER.debug("NFJob.interrupt cancelling flow options query task");
            flowOptionsQueryCancellable.cancel();
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The superclass handles the context first. getRequest() and getServices() are used only
        // after that call.
        super.execute(context);
        this.context = context;

        NFTopAnalysisGrabRequest nfTopAnalysisGrabRequest = getRequest();

        // output to disk
        Writer tmpWriter = null;
        Writer writer = null;

        OutputStream tmpOut = null;
        OutputStream out = null;

        File tmpCsvFile = null;
        File csvFile;
        File reportDirectory = null;
        // This one name is used as the directory name, the base name of both CSV files, the last
        // segment of the URL and the report name. For example, a clock value of 1700000000000
        // gives the directory topanalysis-1700000000000, holding topanalysis-1700000000000_tmp.csv
        // and topanalysis-1700000000000.csv.
        final String today = "topanalysis-" + System.currentTimeMillis();
        try {
            // The directory sits under the dated "netflow" report location for the request's end
            // time, so the URL path built later from the end time points to the same place.
            reportDirectory = new File(ReportUtils2.getReportDateLocation(getServices().getFileLocations(), "netflow", nfTopAnalysisGrabRequest.getEndTime()),
                    today);
            // mkdirs is attempted only when the directory is missing. If it fails, the job ends
            // with an error result before any file exists.
            if (!reportDirectory.exists() && !reportDirectory.mkdirs()) {
                String errorString = "Unable to create the directory " + reportDirectory.getPath();
                LOGGER.error(errorString);
                setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(new Exception(errorString)));
                return;
            }

            tmpCsvFile = new File(reportDirectory, today + "_tmp.csv");
            csvFile = new File(reportDirectory, today + ".csv");
            LOGGER.debug("creating file {}", () -> csvFile.getAbsolutePath());
            // createNewFile runs only for a missing file, so an existing file is reused and later
            // truncated by the FileOutputStream.
            if (!tmpCsvFile.exists() && !tmpCsvFile.createNewFile()) {
                String errorString = "Unable to create the temp csv file " + tmpCsvFile.getPath();
                LOGGER.error(errorString);
                setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(new Exception(errorString)));
                return;
            }

            if (!csvFile.exists() && !csvFile.createNewFile()) {
                // The temp file was created just above, so it is removed when the final file
                // cannot be made.
                tmpCsvFile.delete(); // we can try to clean up this file
                String errorString = "Unable to create the csv file " + csvFile.getPath();
                LOGGER.error(errorString);
                setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(new Exception(errorString)));
                return;
            }

            // Both files are written as UTF-8. The temp file receives paged rows, and the final
            // file receives the header and then the rows.
            tmpOut = new FileOutputStream(tmpCsvFile);
            out = new FileOutputStream(csvFile);
            tmpWriter = new OutputStreamWriter(tmpOut,"utf-8");
            writer = new OutputStreamWriter(out,"utf-8");
        } catch (Exception e) {
            LOGGER.error("Error creating the file to write to", e);
            setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(e));

            try {
                // the failure may have happened before every stream was opened
                if (tmpWriter != null) {
                    tmpWriter.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (tmpOut != null) {
                    tmpOut.close();
                }
                if (out != null) {
                    out.close();
                }
                if (tmpCsvFile != null) {
                    tmpCsvFile.delete(); // we can try to clean up this file
                }
            }
            catch (IOException ioe) {
                LOGGER.error("unable to close file", ioe);
            }
            return;
        }

        // Counts every entry returned by the paging task. The count is logged and shown on the
        // HTML page as beanCount.
        long beanCount = 0;

        // The request is rebuilt as a cache page request. From here on, times, device parameters,
        // direction and display type are read from this copy.
        final NFTopAnalysisGrabCachePageRequest grabRequest = new NFTopAnalysisGrabCachePageRequest(
            nfTopAnalysisGrabRequest.getSource(),
            nfTopAnalysisGrabRequest.getType(),
            nfTopAnalysisGrabRequest.getDeviceInfoRequestParameters(),
            nfTopAnalysisGrabRequest.getStartTime(), null,
            nfTopAnalysisGrabRequest.getEndTime(), null,
            nfTopAnalysisGrabRequest.getDisplayFilter(),
            nfTopAnalysisGrabRequest.getInterfaceType(),
            nfTopAnalysisGrabRequest.getDirectionType(),
            -1L,
            nfTopAnalysisGrabRequest.getFlowTechnologyTypeDefinition(),
            nfTopAnalysisGrabRequest.getNFTopAnalysisDisplayType(),
            nfTopAnalysisGrabRequest.getFlexSearchString(),
            nfTopAnalysisGrabRequest.getShouldWaitForDnsResolution()
        );

        FlexFlowOptionsManager optionsManager = new FlexFlowOptionsManager();

        Map<String, String> nbarMap = new HashMap<>();
        // The request id and node request are stored in fields before the blocking process call,
        // so that interrupt() can cancel the distributed nbar query while it runs.
        requestIdNbarQueryRequest = getServices().getServerNodeDistributionService().generateRequestId();
        nbarQueryNodeRequest = new NodeFlowNbarQueryTaskRequest(grabRequest.getStartTime(),
                grabRequest.getEndTime(), grabRequest.getDeviceInfoRequestParameters().getDeviceSerial());

        Collection<NodeResult> nodeResults = getServices().getServerNodeDistributionService().process(requestIdNbarQueryRequest,
                nbarQueryNodeRequest);
        requestIdNbarQueryRequest = null;
        nbarQueryNodeRequest = null;
        // Only NFNbarQueryResult results contribute. With putAll, a key returned by more than one
        // node keeps the value from the node iterated last.
        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof NFNbarQueryResult) {
                nbarMap.putAll(((NFNbarQueryResult) nodeResult).getCombinedNbarMap());
            }
        }

        // The same nbar mapper is registered twice: under the AVC application id and under the ALL
        // port-application id. Both columns therefore resolve application codes to the same names.
        FlexFlowOptionsMapper nbarMapping = new FlexFlowOptionsMapper(SnmpInfoElements.APPLICATION_ID.getId(), nbarMap);
        // Add nbar to options manager
        optionsManager.add(FlowTechnologyType.AVC.getDisplayName(), SnmpInfoElements.APPLICATION_ID.getId(), nbarMapping);
        optionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(), nbarMapping);


        ResolvedNFDisplayFilter resolvedUserFilter;
        // A passthrough filter is swapped for the filter found by the name "No Display Filtering".
        // Any other filter has its entries reduced. Failing to resolve the filter ends the job
        // with an error and closes the files.
        try {
            final NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();
            resolvedUserFilter = displayFilterManager.getResolvedNetflowDisplayFilter(
                nfTopAnalysisGrabRequest.getDisplayFilter(), grabRequest.getEndTime(),
                nfTopAnalysisGrabRequest.getDeviceSerial());
            if (resolvedUserFilter.isPassthroughFilter()) {
                LOGGER.info("reseting the *DefaultFilterGroup filter to to the No Display Filter");
                resolvedUserFilter = displayFilterManager.getResolvedNetflowDisplayFilter(
                    displayFilterManager.getFilterUuid("No Display Filtering"), grabRequest.getEndTime(),
                    nfTopAnalysisGrabRequest.getDeviceSerial());
            } else {
                resolvedUserFilter = NFFilterUtils.reduceFilterEntries(resolvedUserFilter);
            }
        } catch (InterfaceFilterResolutionException ifre) {
            setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(ifre));
            try {
                tmpWriter.close();
                writer.close();
                tmpOut.close();
                out.close();
                tmpCsvFile.delete(); // we can try to clean up this file
            }
            catch (IOException ioe) {
                LOGGER.error("unable to close file", ioe);
            }
            return;
        }
        // A snapshot of the resolved filter, used by the non-flex branch to set up device and
        // interface filters.
        final ResolvedNFDisplayFilter resolvedUserFilterOriginal = resolvedUserFilter;
        final List<ResolvedNFDisplayFilter> pagingFilters = new ArrayList<>();

        // Starts as the requested device. The flex branch may replace it, and in that case the
        // interface map is loaded again further down.
        DeviceSerial deviceSerialToQueryFor = grabRequest.getDeviceInfoRequestParameters().getDeviceSerial();
        InterfaceInfoMap interfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), deviceSerialToQueryFor);

        // The flex branch sets taskFiltersOriginal, taskFiltersForFastInterfaceFilter and the fast
        // exporter filter. The non-flex branch sets interfaceFilters, taskFiltersOriginal and
        // possibly the fast filter, and leaves taskFiltersForFastInterfaceFilter null.
        ResolvedFlowInterfaceFilter[] interfaceFilters = null;
        ResolvedNFDisplayFilter[] taskFiltersOriginal = null;
        FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;
        ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter = null;
        final String flexSearchString = getRequest().getFlexSearchString();
        LOGGER.debug("flexSearchString: {}", flexSearchString);
        // Only a non-null, non-empty flex string takes this branch. Whitespace still counts as
        // content here.
        if (flexSearchString != null && flexSearchString.length() > 0) {
            NFDisplayFilter flexSearchFilter = null;
            try {
                final FlexFilterEvaluator flexFilterEvaluator = getServices().getFlexFilterEvaluator();
                final FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
                LOGGER.debug("filterEntities: {}", flexFilterEntry::getFilterEntities);
                LOGGER.debug("filterElementChains: {}", flexFilterEntry::getFilterElementChains);

                final HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
                final SdfConfigManager configManager = getServices().getSdfConfigManager();
                final CustomApplicationResolver customApplicationResolver = getServices().getCustomApplicationResolver();
                final PortAssignmentsManager portAssignmentsManager = getServices().getPortAssignmentsManager();
                final UserDefinedEntityProperties userDefinedEntityProperties = getServices().getUserDefinedEntityProperties();
                final ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
                final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = getServices().getAppGroupProperties();
                final UserIdManager userIdManager = getServices().getUserIdManager();
                final PxGridSessionStorageManager pxGridSessionStorageManager = getServices().getPxGridSessionStorageManager();
                // When the request's direction gives no match type, ANY is used, so the flex
                // filter is not limited to one direction.
                NFDataDirectionMatchType dataDirectionMatchType = NFJobUtils.getDirectionMatchType(grabRequest.getDirectionType());
                if (dataDirectionMatchType == null) {
                    dataDirectionMatchType = NFDataDirectionMatchType.ANY;
                }
                final NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(historicalDeviceInfoService, configManager,
                        customApplicationResolver, portAssignmentsManager, userDefinedEntityProperties, appGroupProperties, userIdManager,
                        serverNodeDistributionService, pxGridSessionStorageManager, dataDirectionMatchType);
                // The options scope covers only the end time and the single device being queried
                // when it turns the flex entry into a display filter.
                flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(
                    new OptionsQueryScope(grabRequest.getEndTime(), Collections.singleton(deviceSerialToQueryFor)), "flexSearchString", flexFilterEntry);

                final DeviceSerial deviceSerial = getRequest().getDeviceSerial();
                final String interfaceName = getRequest().getInterfaceType();
                // Combines the user's resolved filter with the flex filter. The result yields two
                // task filter arrays: one with slow interface filters, and one meant to be paired
                // with the fast exporter-id filter. It also yields the set of devices the query
                // may cover.
                final NFReportJobFilterSetupForAll setup = NFJobFlexFilterUtils.setupReportFilterForFlexStringFilter(
                    resolvedUserFilter, new NFDisplayFilter[]{flexSearchFilter}, getRequest().getStartTime(), getRequest().getDirectionType(),
                    flexFilterEntry.getFilterEntities(), deviceSerial, interfaceName, getServices().getDisplayFilterManager(),
                    getServices().getHistoricalDeviceInfoService(), getServices().getHierarchyMonitorModel()
                );
                taskFiltersOriginal = setup.getTaskFiltersWithSlowInterfaceFilters();
                taskFiltersForFastInterfaceFilter = setup.getTaskFilters();
                fastExporterIdInterfaceFilter = setup.getFastExporterIdInterfaceFilter();

                // The queried device is set back to the request's device. If the flex setup's
                // device set does not include that device, the search conflicts with the chosen
                // source and the job ends with an error.
                deviceSerialToQueryFor = deviceSerial;
                if (!setup.getDeviceSerialForQuery().contains(deviceSerial)) {
                    setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(
                        new UnsupportedFlexAttributeException(
                            "Invalid flex search string. \nThe Search string conflicts with the selection made in the Source combobox.")));
                    try {
                        tmpWriter.close();
                        writer.close();
                        tmpOut.close();
                        out.close();
                        tmpCsvFile.delete(); // we can try to clean up this file
                    }
                    catch (IOException ioe) {
                        LOGGER.error("unable to close file", ioe);
                    }
                    return;
                }
            } catch (InvalidFlexExpressionException ifee) {
                setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(
                    new UnsupportedFlexAttributeException("Invalid flex search string. \n" + ifee.getMessage() + "\n" + ifee.getExpression())));
                LOGGER.error("invalid flex expression exception", ifee);
                try {
                    tmpWriter.close();
                    writer.close();
                    tmpOut.close();
                    out.close();
                    tmpCsvFile.delete(); // we can try to clean up this file
                }
                catch (IOException ioe) {
                    LOGGER.error("unable to close file", ioe);
                }
                return;
            } catch (InterfaceFilterResolutionException e) {
                // Only the three listed causes end the job here. MISSING_INTERFACE and
                // DEVICE_MISMATCH both report the named interface as invalid for the device.
                if (InterfaceFilterResolutionException.Cause.MISSING_INTERFACE.equals(e.getExceptionCause())) {
                    setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(
                        new UnsupportedFlexAttributeException("Invalid flex search string. \n\"" + e.getInterfaceName() + "\" is not an valid interface on this device.")));
                    LOGGER.error("interface filter resolution exception", e);
                    try {
                        tmpWriter.close();
                        writer.close();
                        tmpOut.close();
                        out.close();
                        tmpCsvFile.delete(); // we can try to clean up this file
                    }
                    catch (IOException ioe) {
                        LOGGER.error("unable to close file", ioe);
                    }
                    return;
                } else if (InterfaceFilterResolutionException.Cause.DEVICE_MISMATCH.equals(e.getExceptionCause())) {
                    setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(
                        new UnsupportedFlexAttributeException("Invalid flex search string. \n\"" + e.getInterfaceName() + "\" is not an valid interface on this device.")));
                    LOGGER.error("interface filter resolution exception", e);
                    try {
                        tmpWriter.close();
                        writer.close();
                        tmpOut.close();
                        out.close();
                        tmpCsvFile.delete(); // we can try to clean up this file
                    }
                    catch (IOException ioe) {
                        LOGGER.error("unable to close file", ioe);
                    }
                    return;
                } else if (InterfaceFilterResolutionException.Cause.MISSING_DEVICE.equals(e.getExceptionCause())) {
                    setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(
                        new UnsupportedFlexAttributeException("Invalid flex search string. \nthis device is not valid")));
                    LOGGER.error("interface filter resolution exception", e);
                    try {
                        tmpWriter.close();
                        writer.close();
                        tmpOut.close();
                        out.close();
                        tmpCsvFile.delete(); // we can try to clean up this file
                    }
                    catch (IOException ioe) {
                        LOGGER.error("unable to close file", ioe);
                    }
                    return;
                }
            } catch (Exception e) {
                setResult(NFTopAnalysisForCsvGrabCommandResult.newErrorInstance(
                    new UnsupportedFlexAttributeException("Invalid flex search string. \n" + e.getMessage())));
                LOGGER.error("exception", e);
                try {
                    tmpWriter.close();
                    writer.close();
                    tmpOut.close();
                    out.close();
                    tmpCsvFile.delete(); // we can try to clean up this file
                }
                catch (IOException ioe) {
                    LOGGER.error("unable to close file", ioe);
                }
                return;
            }
        } else {
            // Without a flex string, the filters come from the device's interface map, the user
            // filter, the requested interface and the direction.
            NFReportJobFilterSetup nfReportJobFilterSetup = NFJobFilterUtils.setupReportFilterForDevice(
                getRequest().getDeviceSerial(), interfaceInfoMap, resolvedUserFilterOriginal,
                getRequest().getInterfaceType(), getRequest().getDirectionType());
            interfaceFilters = nfReportJobFilterSetup.getInterfaceFilters();
            taskFiltersOriginal = nfReportJobFilterSetup.getTaskFilters();
            if (interfaceFilters != null) {
                // Only the interface filters are supplied, with an empty set and an empty list for
                // the other arguments. This asks the tag filter setup for a fast exporter-id form
                // of those interface filters.
                final NFReportJobTagFilterSetup fastInterfaceSetup = new NFReportJobTagFilterSetup(
                    Collections.EMPTY_SET, Arrays.asList(interfaceFilters), Collections.EMPTY_LIST);
                fastExporterIdInterfaceFilter = fastInterfaceSetup.getFastExporterIdInterfaceFilter();
                if (fastExporterIdInterfaceFilter != null) {
                    interfaceFilters = null; // use fast filter instead
                }
            }
        }

        // Reloads the interfaces when flex setup ended on a device other than the one the map was
        // first loaded for. This keeps ifIndex names matched to the device actually queried.
        if (!deviceSerialToQueryFor.equals(grabRequest.getDeviceInfoRequestParameters().getDeviceSerial())) {
            interfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), deviceSerialToQueryFor);
        }

        Map<String, String> interfaceMap = new HashMap<>();
        // Add all of the possible ifIndexes of the device to an options map.
        for (Map.Entry<Integer, ? extends InterfaceInfo> mapEntry : interfaceInfoMap.entrySet()) {
            interfaceMap.put(mapEntry.getKey() + "", mapEntry.getValue().getInterfaceName());
        }

        // The same ifIndex-to-name map serves both the input-interface and output-interface
        // columns under ALL.
        FlexFlowOptionsMapper interfaceMapping = new FlexFlowOptionsMapper(SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMap);
        // Add interface to options manager
        optionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMapping);

        interfaceMapping = new FlexFlowOptionsMapper(SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMap);
        // Add output interface to options manager
        optionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMapping);

        ResolvedNFDisplayFilter[] pagingFiltersArray = pagingFilters.toArray(new ResolvedNFDisplayFilter[0]);

        // Column order follows the order in which fields are added, so time and record count
        // always come first, before any field found in entry templates.
        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
        // the order of columns is the order they are associated with header/data
        dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_TIME.getId()));
        dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_RECORD_COUNT.getId()));

        final FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();

        // SORTED fetches every entry in one paging-task call and writes the header straight to the
        // final file. Every other display type pages through the data and buffers the rows in the
        // temp file.
        switch (grabRequest.getNFTopAnalysisDisplayType()) {
        case SORTED:
            nfTopAnalysisPagingTask = new NFTopAnalysisPagingTask(grabRequest.getStartTime(), null,
                grabRequest.getEndTime(), null, deviceSerialToQueryFor,
                grabRequest.getDeviceInfoRequestParameters().getDeviceSystemName(),
                grabRequest.getFlowTechnologyTypeDefinition(), interfaceInfoMap, getServices(),
                grabRequest.getNFTopAnalysisDisplayType(), pagingFiltersArray, taskFiltersForFastInterfaceFilter,
                fastExporterIdInterfaceFilter, taskFiltersOriginal,
                5000);

            // Runs on this thread and blocks until the task returns. interrupt() may cancel it
            // meanwhile, through the field set just above.
            final NFTopAnalysisTaskReturn sortedTaskReturn = nfTopAnalysisPagingTask.call();

            // query for flow options
            final NodeFlowOptionsQueryTaskRequest nodeFlowOptionsQueryRequest =
                new NodeFlowOptionsQueryTaskRequest(grabRequest.getStartTime(), grabRequest.getEndTime(),
                    Collections.singleton(deviceSerialToQueryFor), null);
            // The flow options query covers the whole requested time range. A failure is only
            // logged, and the export continues with the mappings already in the options manager.
            flowOptionsQueryCancellable =
                new FlowOptionsQueryCancellable(nodeFlowOptionsQueryRequest,
                    getServices().getServerNodeDistributionService());

            try {
                final FlowOptionsQueryResults flowOptionsQueryResults = flowOptionsQueryCancellable.call();
                final FlexFlowOptionsManagerResultProcessor flowOptionsProcessor = new FlexFlowOptionsManagerResultProcessor();
                flowOptionsProcessor.processResults(optionsManager, flowOptionsQueryResults);
            } catch (Exception e) {
                LOGGER.warn("Exception while querying for flow options records.", e);
            }

            // The LinkedHashSet removes duplicate element ids and keeps first-seen order. Entries
            // with templates [A, B] and [B, C] give the columns time, record count, A, B, C, then
            // any derived fields.
            final List<NetFlowEntry> netFlowEntries = sortedTaskReturn.getEntries();
            final Set<InfoElementId> infoElementIds = new LinkedHashSet<>();
            for (NetFlowEntry netFlowEntry : netFlowEntries) {
                beanCount++;
                infoElementIds.addAll(netFlowEntry.getTemplate());
            }
            for (InfoElementId infoElementId : infoElementIds) {
                final FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
                // An id with no matching field in the ALL configuration is logged and gets no
                // column, so its values are never written.
                if (field != null) {
                    dynamicConfig.addFlexFlowTemplateField(field);
                } else {
                    LOGGER.error("missing " + FlexFlowTemplateField.class.getSimpleName() + " for " + infoElementId);
                }
            }
            // Derived columns are computed from the ids actually present and go after the template
            // columns, just before the header is written.
            dynamicConfig.addFlexFlowTemplateFields(derivedFieldManager.getDerivedFields(allFields, infoElementIds));

            // first row is the columns, the rows that will follow will be values
            saveColumns(dynamicConfig.getFlexFlowTemplateFields(), writer);

            // Name lookups for the entries' addresses are gathered before rendering, and fed into
            // the options manager with the SGT names, so cells can show names instead of raw
            // values.
            Map<String, String> ipAddressToNameMap = NFJobUtils.getIpAddressToNameMap(sortedTaskReturn.getEntries(),
                getServices().getIpAddressNameResolver(), grabRequest.getShouldWaitForDnsResolution());
            NFJobUtils.setDnsMap(ipAddressToNameMap, optionsManager);
            NFJobUtils.setSgtMap(getServices().getSdAccessManager().getSgtToName(), optionsManager);
            // Country lookup and VN names are attached to the result before saveData, so rendering
            // the cells can use them.
            sortedTaskReturn.setCountryLookup(getServices().getCountryLookup());
            sortedTaskReturn.setVnNames(getServices().getSdAccessManager());
            saveData(dynamicConfig.getFlexFlowTemplateFields(), sortedTaskReturn.getEntries(), writer, optionsManager,
                     dynamicConfig);
            break;
        default:
            // Pages continue until the task reports no more data or the job is interrupted. Each
            // page starts where the previous one ended.
            boolean hasMoreData = true;
            long iterStartTime = grabRequest.getStartTime();
            NetFlowEntry startMarker = null;
            while (hasMoreData && !isInterrupted()) {
                nfTopAnalysisPagingTask = new NFTopAnalysisPagingTask(iterStartTime, startMarker,
                    grabRequest.getEndTime(), null, deviceSerialToQueryFor,
                    grabRequest.getDeviceInfoRequestParameters().getDeviceSystemName(),
                    grabRequest.getFlowTechnologyTypeDefinition(), interfaceInfoMap, getServices(),
                    grabRequest.getNFTopAnalysisDisplayType(), pagingFiltersArray,
                    taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter, taskFiltersOriginal,
                    5000);

                // Checked again after the new task is built and stored. An interrupt that arrived
                // after the loop test but before the field was set would otherwise leave this task
                // uncancelled.
                if (isInterrupted()) {
                    nfTopAnalysisPagingTask.cancel();
                }
                final NFTopAnalysisTaskReturn pagedTaskReturn = nfTopAnalysisPagingTask.call();

                // query for flow options
                final NodeFlowOptionsQueryTaskRequest pagedNodeFlowOptionsQueryRequest =
                    new NodeFlowOptionsQueryTaskRequest(pagedTaskReturn.getStartTime(), pagedTaskReturn.getEndTime(),
                        Collections.singleton(deviceSerialToQueryFor), null);
                flowOptionsQueryCancellable =
                    new FlowOptionsQueryCancellable(pagedNodeFlowOptionsQueryRequest,
                        getServices().getServerNodeDistributionService());

                try {
                    final FlowOptionsQueryResults flowOptionsQueryResults = flowOptionsQueryCancellable.call();
                    final FlexFlowOptionsManagerResultProcessor flowOptionsProcessor = new FlexFlowOptionsManagerResultProcessor();
                    flowOptionsProcessor.processResults(optionsManager, flowOptionsQueryResults);
                } catch (Exception e) {
                    LOGGER.warn("Exception while querying for flow options records.", e);
                }

                // The next page starts at the last entry's time and uses that entry as a marker.
                // If a page returns no entries, the marker from the earlier page is kept.
                iterStartTime = pagedTaskReturn.getLastTimeOfEntries();
                if ( !pagedTaskReturn.getEntries().isEmpty() ) {
                    startMarker = pagedTaskReturn.getEntries().get(pagedTaskReturn.getEntries().size() - 1);
                }
                hasMoreData = pagedTaskReturn.hasMoreData();

                final List<NetFlowEntry> pagedEntries = pagedTaskReturn.getEntries();
                final Set<InfoElementId> pagedFieldTypes = new LinkedHashSet<>();
                // Columns build up on the same dynamicConfig across pages. Each page's rows are
                // rendered with the columns collected up to and including that page.
                for (NetFlowEntry entry : pagedEntries) {
                    beanCount++;
                    pagedFieldTypes.addAll(entry.getTemplate());
                }
                for (InfoElementId fieldType : pagedFieldTypes) {
                    final FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(fieldType);
                    if (field != null) {
                        dynamicConfig.addFlexFlowTemplateField(field);
                    } else {
                        LOGGER.error("missing " + FlexFlowTemplateField.class.getSimpleName() + " for " + fieldType);
                    }
                }
                dynamicConfig.addFlexFlowTemplateFields(derivedFieldManager.getDerivedFields(allFields, pagedFieldTypes));

                // Copy the Dns Map.
                final Map<String, String> pagedIpAddressToNameMap = NFJobUtils.getIpAddressToNameMap(pagedTaskReturn.getEntries(),
                    getServices().getIpAddressNameResolver(), grabRequest.getShouldWaitForDnsResolution());
                NFJobUtils.setDnsMap(pagedIpAddressToNameMap, optionsManager);
                NFJobUtils.setSgtMap(getServices().getSdAccessManager().getSgtToName(), optionsManager);
                pagedTaskReturn.setCountryLookup(getServices().getCountryLookup());
                pagedTaskReturn.setVnNames(getServices().getSdAccessManager());
                // Rows go to the temp file because the full column set is known only after the
                // last page. saveData flushes, so the rows are on disk before the file is read
                // back.
                saveData(dynamicConfig.getFlexFlowTemplateFields(), pagedTaskReturn.getEntries(), tmpWriter,
                         optionsManager, dynamicConfig);
            }

            // first row is the columns, the rows that will follow will be values
            saveColumns(dynamicConfig.getFlexFlowTemplateFields(), writer);

            // The header is already in the final file, so the buffered rows are appended after it
            // line by line. A read failure is logged, and the CSV keeps whatever was copied up to
            // that point.
            try (FileReader fileReader = new FileReader(tmpCsvFile);
                 BufferedReader reader = new BufferedReader(fileReader)) {
                copyData(reader, writer);
            }
            catch (FileNotFoundException fnfe) {
                LOGGER.error("unable to copy data", fnfe);
            }
            catch (IOException | RuntimeException ioe) {
                LOGGER.error("unable to copy data", ioe);
            }

            break;
        }

        // Everything is closed on the normal path as well, and the temp file is removed. Only the
        // final CSV and the HTML page stay in the report directory.
        try {
            tmpWriter.close();
            writer.close();
            tmpOut.close();
            out.close();
            tmpCsvFile.delete(); // we can try to clean up this file
        }
        catch (IOException e) {
            LOGGER.error("unable to close file", e);
        }

        // A copy of the counter, because the lambda needs an effectively final variable.
        long beanCountFinal = beanCount;
        LOGGER.debug(() -> "wrote " + beanCountFinal + " to file " + csvFile.getAbsoluteFile());

        final String httpServerPort = ApplicationProperties.getProperty("httpserver.port");
        // The scheme is https only when httpserver.secure is true, and http when the property is
        // false or missing.
        Boolean isSecure = ApplicationProperties.getBooleanProperty("httpserver.secure", false);
        String httpProtocol = "http";
        if (isSecure) {
            httpProtocol = "https";
        }

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The URL's date path uses the request's end time, matching the dated directory the files
        // were written to. MONTH is zero-based, hence the +1.
        calendar.setTimeInMillis(nfTopAnalysisGrabRequest.getEndTime());
        //Info needed for URL
        int year = calendar.get( java.util.Calendar.YEAR );
        int month = calendar.get( java.util.Calendar.MONTH ) + 1;
        int day = calendar.get( java.util.Calendar.DAY_OF_MONTH );

        // The path is /data/reports/netflow/<year>/<month>/<day>/<report name>, with month and day
        // left unpadded, so month 3 appears as 3.
        final String exportReportUrl = httpProtocol + "://" + "address" + ":" + httpServerPort +
                "/data/reports/" + "netflow" + "/" + year + "/" + month + "/" + day + "/" + today;
        LOGGER.info("exported csv file to " + exportReportUrl);
        // Writes index.html into the same directory as the CSV, as a server report. Failures
        // inside it are logged and do not change the result set below.
        this.generateReport(getServices().getSdfConfigManager(), today, deviceSerialToQueryFor,
                        new Date(nfTopAnalysisGrabRequest.getStartTime()), new Date(nfTopAnalysisGrabRequest.getEndTime()),
                        beanCount, nfTopAnalysisGrabRequest.getFlowTechnologyTypeDefinition(), "nf-layout_csv.ftl", reportDirectory,
                        true);
        // The success result carries only the URL. The row count appears only in the log and on
        // the HTML page.
        setResult(NFTopAnalysisForCsvGrabCommandResult.newInstance(exportReportUrl));
    }

    /**
     * Writes each field's view name followed by a comma, so the header line ends with a comma.
     * Fields "Time" and "Records" give "Time,Records," and then the line separator. An IOException
     * is logged and not passed on.
     */
    private void saveColumns(Collection<FlexFlowTemplateField> fields, Writer writer) {
        try {
            for (FlexFlowTemplateField fieldx : fields) {
                String column = fieldx.getViewName();
                writer.write(column);
                writer.write(",");
            }
            writer.write(LINE_SEPARATOR);
        } catch (IOException e) {
            LOGGER.error("Error saving netflow columns", e);
        }
    }

    /**
     * readLine strips each line ending, so every line is written again with LINE_SEPARATOR. Any
     * IOException becomes a RuntimeException, which the caller's multi-catch logs.
     */
    private void copyData(BufferedReader reader, Writer writer) {
        String line = "";
        try {
            while ( (line = reader.readLine()) != null ) {
                writer.write(line);
                writer.write(LINE_SEPARATOR);
            }
        }
        catch (IOException e) {
            throw new RuntimeException("IO Error occured");
        }
    }

    /**
     * Renders one row per entry and one cell per field, in the order of the fields collection,
     * with a comma after every cell. This matches the header format from saveColumns.
     */
    private void saveData(Collection<FlexFlowTemplateField> fields, List<NetFlowEntry> entries, Writer writer,
                          FlexFlowOptionsManager optionsManager, FlexFlowTemplateConfiguration dynamicConfig) {
        try {
            for (NetFlowEntry entry : entries) {
                for (FlexFlowTemplateField fieldx : fields ) {
                    String csv = NFEntryUtil.getStringValueAt(fieldx,
                                             entry, optionsManager, process, dynamicConfig,
                                             getServices().getCustomApplicationResolver(),
                                             getServices().getPortAssignmentsManager(),
                                             getServices().getIpAddressProperties());
                    // A null cell becomes an empty string, so the row keeps the same number of
                    // commas as the header.
                    if ( csv == null ) {
                        csv = "";
                    }
                    // Commas are removed from values rather than quoted, so "a,b" is written as
                    // "ab" and cannot add a column.
                    writer.write(csv.replace(",", ""));
                    writer.write(",");
                }
                writer.write(LINE_SEPARATOR);
            }
            // Flushed once after all rows. The paged path depends on this before the temp file is
            // read back.
            writer.flush();

        } catch (IOException e) {
            LOGGER.error("error saving netflow beans", e);
        }
    }


    /**
     * Builds a historical grab request from the page request, with this class's name as the
     * source. It runs the request through getResult, and any exception becomes an error result
     * instead of being thrown.
     */
    @Override
    public NFTopAnalysisGrabCommandResult executeReQuery(NFTopAnalysisGrabCachePageRequest request) {
        NFTopAnalysisGrabRequest reQueryRequest =
                new NFTopAnalysisGrabRequest(this.getClass().getName(),
                                         NFCommands.HISTORICAL_GRAB_DATA,
                                         request.getDeviceInfoRequestParameters(),
                                         request.getStartTime(),
                                         null,
                                         request.getEndTime(),
                                         null,
                                         request.getNetflowDisplayFilter(),
                                         null,
                                         request.getInterfaceType(),
                                         request.getDirectionType(),
                                         request.getFlowTechnologyTypeDefinition(),
                                         request.getNFTopAnalysisDisplayType(),
                                         request.getFlexSearchString(),
                                         request.getShouldWaitForDnsResolution(),
                                         5000);

        try {
            return getResult(context, reQueryRequest);
        }
        catch (Exception e) {
            return NFTopAnalysisGrabCommandResult.newErrorInstance(e);
        }
    }
    /**
     * Puts the request into the shared context's job data map under the REQUEST key, replacing the
     * value already stored there. It then runs a new NFTopAnalysisGrabJob on this thread with the
     * same context and returns that job's result.
     */
    public NFTopAnalysisGrabCommandResult getResult(JobExecutionContext context, NFTopAnalysisGrabRequest request) throws JobExecutionException {
        NFTopAnalysisGrabJob job = new NFTopAnalysisGrabJob();
        context.getJobDetail().getJobDataMap().put(NFJobParams.REQUEST.getName(), request);
        setJobParameters(context.getJobDetail().getJobDataMap());
        job.execute(context);

        return job.getResult();
    }


    /**
     * Fills a FreeMarker data model, renders the named template into memory, and writes the output
     * as index.html in outputDir. Template and I/O failures are only logged.
     */
    public void generateReport(final SdfConfigManager configManager, final String reportName,
            final DeviceSerial deviceSerial, final Date startDate,
            final Date endDate, final long beanCount,
            final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
            final String templateName, final File outputDir, boolean isServerReport) {

        final Configuration freeMarkerConfig = createFreeMarkerConfig();

        final Map<String, Object> data = new HashMap<>();
        data.put("hasData", true);
        data.put("reportCustomName", reportName);
        data.put("reportName", reportName);
        data.put("beanCount", beanCount);

        // Two-digit year, 12-hour clock with an AM/PM marker, shown as a start-to-end range.
        final DateFormat df = new SimpleDateFormat("MM/dd/yy hh:mm:ss a");
        data.put("prettyDate", df.format(startDate) + " - " + df.format(endDate));

        // With no device info, the name and the address stay empty strings rather than null.
        final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        String deviceName = "", ipAddress = "";
        if (deviceInfo != null) {
            deviceName = deviceInfo.getHostName();
            ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
        }

        // Defaults to an empty path. Server reports use "/" and also get a reportDay of
        // year/month/day, taken from the start date with month counted from 1.
        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            final int year = calendar.get(java.util.Calendar.YEAR);
            final int month = calendar.get(java.util.Calendar.MONTH) + 1;
            final int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
            data.put("reportDay", year + "/" + month + "/" + day);
        }

        data.put("deviceName", deviceName);
        data.put("ipAddress", ipAddress);

        // Only the technology type's display name reaches the template.
        data.put("flowType", flowTechnologyTypeDefinition.getTechnologyType().getDisplayName());
        data.put("js_template", "netflow/js/netflow_js.ftl");
        data.put("body_template", "netflow/netflow_report_top_analysis_csv.ftl");
        data.put("isServerReport", isServerReport);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());

        try {
            // Renders into memory first, so no file is written if the template fails. mkdirs then
            // makes sure the directory exists before index.html is written.
            final CharArrayWriter out = new CharArrayWriter();
            final Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            final String htmlString = new String(out.toCharArray());

            outputDir.mkdirs();
            ReportUtils2.writeReportToWindowsFile(htmlString, "index.html",outputDir);
            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }
    }

    /**
     * Templates are loaded through FreeMarkerUtils.createConfig, relative to ReportNameListPage
     * and the "templates" path. A new configuration is created on every call.
     */
    public Configuration createFreeMarkerConfig() {
        return FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
    }
}
