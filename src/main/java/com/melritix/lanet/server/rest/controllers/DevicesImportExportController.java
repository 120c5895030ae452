/*
 * Serves the device CSV endpoints under /devices: a full export, and an import done in two steps.
 * The export builds a temporary CSV of every device and streams it back over an asynchronous
 * response, which deletes the file once sending ends. An upload is parsed and validated into an
 * extended discovery model, which importedDevicesCsvManager keeps under an integer request ID; the
 * ID is returned with device and interface totals. A later POST or DELETE with that same ID either
 * commits the stored model, reporting added and updated counts plus grouped issues, or discards
 * it. Unexpected failures are logged with a stack trace cut down to this class and returned as 500
 * errors carrying the exception message.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.processor.extended.ExtendedDiscoveryProcessorResultDto;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.AddUpdateDevicesIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.AddUpdateDevicesIssueType;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIssue;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.model.DevicesCsvExportUtils;
import com.melritix.lanet.server.model.DevicesCsvImportUtils;
import com.melritix.lanet.server.model.ImportedDevicesCsvManager;
import com.melritix.lanet.server.model.RequestIdNotFoundException;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.device.CommitImportDevicesCsvResponse;
import com.melritix.lanet.server.rest.responses.device.ImportDevicesCsvFailureResponse;
import com.melritix.lanet.server.rest.responses.device.ImportDevicesCsvSuccessResponse;
import com.melritix.lanet.server.rest.responses.device.ImportDevicesSummary;
import com.melritix.lanet.server.rest.responses.device.ImportEntitiesSummary;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.CompletionCallback;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/devices")
@Api(value = "/devices")
public class DevicesImportExportController extends AuthenticatedController {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each error response is built against the current request URI, so every ApiUtils exception
     * call below takes this field.
     */
    @Context
    UriInfo uriInfo;

    @Context
    SdfConfigManager configManager;

    @Context
    NodeManager nodeManager;

    @Context
    HierarchyMonitorModel hierarchyModel;

    @Context
    ServerGroupService groupService;

    /**
     * Holds the parsed but uncommitted import models between the upload call and the later commit
     * or cancel call, keyed by the returned request ID.
     */
    @Context
    ImportedDevicesCsvManager importedDevicesCsvManager;

    @Context
    UserDefinedEntityProperties userDefinedEntityProperties;

    @Context
    SitesManager sitesManager;

    @Context
    DynamicVendorMap dynamicVendorMap;


    /**
     * Runs as an asynchronous response so the temporary CSV can be deleted only after Jersey has
     * written it out. A synchronous return would leave no point at which the file is known to be
     * fully sent.
     */
    @GET
    @Produces("text/csv")
    @Path("/export/csv")
    @ApiOperation(value = "Exports the configuration for all devices as a CSV file", produces = "text/csv")
    @CapabilitiesAllowed({Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE})
    public void exportDevicesCsv(@Suspended AsyncResponse asyncResponse) {
        // A mutable holder is needed because the callback lambda must capture an effectively final
        // reference while the file is assigned later. If creating the file throws, the holder
        // stays empty and the callback deletes nothing.
        MutableSingleton<File> csvFile = new MutableSingleton<>();

        // Registered before the file is created so cleanup runs for both the success resume and
        // the error resume below.
        asyncResponse.register((CompletionCallback) throwable -> {
            // File can only be deleted after Jersey has finished sending it back to the client
            if (csvFile.get() != null) {
                csvFile.get().delete();
            }
        });

        try {
            csvFile.set(DevicesCsvExportUtils.createAllDevicesCsv(
                    configManager,
                    nodeManager,
                    hierarchyModel,
                    groupService,
                    userDefinedEntityProperties,
                    sitesManager));

            // Only the download name offered to the client gets a date-time prefix taken from the
            // current time; the file on disk keeps whatever name createAllDevicesCsv gave it.
            String suggestedFileName = StringUtils.getDateTimeStringForFileName(System.currentTimeMillis()) + "_devices.csv";

            Response response = ApiUtils.createDownloadResponse(csvFile.get(), suggestedFileName, "text/csv");
            asyncResponse.resume(response);
        } catch (Exception e) {
            // Trims the trace relative to this class before logging, which keeps the warning
            // short; the exception itself still reaches the client only as its message.
            StackTraceElement[] stackTrace = ExceptionUtils.getTruncatedStackTrace(e.getStackTrace(), this.getClass());
            e.setStackTrace(stackTrace);

            LOGGER.warn("An exception occurred while exporting a devices CSV file", e);

            // The error is delivered by resuming with the exception rather than throwing it,
            // because an asynchronous method has already returned when the response is completed.
            JsonRestApiException apiException = ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
            asyncResponse.resume(apiException);
        }
    }

    @POST
    @Consumes("multipart/form-data")
    @Produces("application/json")
    @Path("/import/csv")
    @ApiOperation(value = "Imports a CSV file used to add and/or update devices",
            consumes = "multipart/form-data",
            produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 200,
                    message = "Imported CSV successfully parsed",
                    response = ImportDevicesCsvSuccessResponse.class),
            @ApiResponse(code = 400,
                    message = "Imported CSV is missing, corrupt, or contains syntax errors",
                    response = ImportDevicesCsvFailureResponse.class)
    })
    @CapabilitiesAllowed({Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE})
    public Response importDevicesCsv(@FormDataParam("file") InputStream inputStream) {
        // it is possible the client could not send the form data at all
        if (inputStream == null) {
            // This check sits outside the try block, so a missing form field stays a 400 instead
            // of being caught below and turned into a 500.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "File missing", uriInfo);
        }

        try {
            // The stream is copied to a temporary file because the model is built from a file; the
            // inner finally removes this copy.
            File importedFile = FileUtils.writeToTempFile(inputStream);

            try {
                // we construct our discovery model so that we can run our validation tests based off it
                DevicesCsvImportUtils.ExtendedDiscoveryModelResult extendedDiscoveryModelResult = DevicesCsvImportUtils.constructExtendedDiscoveryModelFromFile(
                        importedFile,
                        nodeManager,
                        dynamicVendorMap
                );

                // If there are any syntactical errors in the file we need to stop the user from importing the
                // file and return the errors to the end user.
                if (extendedDiscoveryModelResult.hasSyntaxIssues()) {
                    // Syntax problems come back as a normal 400 response with general and per-cell
                    // issues, and nothing is stored, so no request ID is issued for a file that
                    // cannot be committed.
                    ImportDevicesCsvFailureResponse response = new ImportDevicesCsvFailureResponse(
                            extendedDiscoveryModelResult.getCsvSyntaxIssues().getGeneralIssues(),
                            extendedDiscoveryModelResult.getCsvSyntaxIssues().getCellSyntaxIssues());
                    return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
                }

                // Stores the model and returns the ID used for tracking it so that it can be added later
                int requestId = importedDevicesCsvManager.addExtendedDiscoveryModel(extendedDiscoveryModelResult.getExtendedDiscoveryModel());
                // Get the total number of devices
                ExtendedDiscoveryModel discoveryModel = extendedDiscoveryModelResult.getExtendedDiscoveryModel();
                // The device total is the number of entries in the device map, one per device in
                // the file.
                int deviceCount = discoveryModel.getExtendedDeviceModelMap().size();
                // Interfaces are kept as a list per device, so the total sums the list sizes. For
                // example, two devices with 3 and 5 interfaces give 8.
                int interfaceCount = discoveryModel.getExtendedInterfaceModelMap().values().stream().mapToInt(List::size).sum();

                // Added and updated counts are left null here because they are known only after
                // the commit call; the preview reports totals only.
                ImportEntitiesSummary devicesSummary = new ImportEntitiesSummary(null, null, deviceCount);
                ImportEntitiesSummary interfacesSummary = new ImportEntitiesSummary(null, null, interfaceCount);

                ImportDevicesSummary importDevicesSummary = new ImportDevicesSummary(devicesSummary, interfacesSummary);

                // Returns the totals that will be imported along with the request ID that will be used if they
                // wish to proceed with importing the provided devices
                ImportDevicesCsvSuccessResponse response = new ImportDevicesCsvSuccessResponse(
                        requestId,
                        importDevicesSummary);

                return Response.ok(new ImportDevicesCsvSuccessResponse(requestId, response.getSummary())).build();
            } finally {
                // The model was already stored in memory above, so the temporary file is not
                // needed afterwards. It is removed whether the method returns a success, returns a
                // 400, or throws.
                if (importedFile.exists()) {
                    importedFile.delete();
                }
            }
        } catch (Exception e) {
            StackTraceElement[] stackTrace = ExceptionUtils.getTruncatedStackTrace(e.getStackTrace(), this.getClass());
            e.setStackTrace(stackTrace);

            LOGGER.warn("An exception occurred while importing a devices CSV file", e);

            // Any failure while writing, parsing or storing, other than the syntax-issue case,
            // becomes a 500 with the exception message.
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    @POST
    @Produces("application/json")
    @Path("/import/csv/{id}")
    @ApiOperation(value = "Completes the process of adding/updating devices from a previously imported CSV file",
            produces = "application/json",
            response = CommitImportDevicesCsvResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200,
                    message = "Successful added/updated devices",
                    response = CommitImportDevicesCsvResponse.class),
            @ApiResponse(code = 404,
                    message = "Request ID not found")
    })
    @CapabilitiesAllowed({Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE})
    public CommitImportDevicesCsvResponse processDevicesCsv(
            @ApiParam(value = "The import CSV request ID", required = true) @PathParam("id") String idString) {
        try {
            // A non-numeric ID cannot match a stored request, so its NumberFormatException is
            // reported as the same 404 as an unknown ID.
            int id = Integer.parseInt(idString);

            // Commits the model stored under this ID. An unknown ID surfaces as
            // RequestIdNotFoundException, and a change that cannot be applied surfaces as
            // InvalidChangeException; both are mapped below.
            ExtendedDiscoveryProcessorResultDto results = importedDevicesCsvManager.processRequest(id);

            // Adds all of the device imported values into one object
            int deviceAddedCount = results.getDeviceAddedCount();
            int deviceUpdatedCount = results.getDeviceUpdatedCount();
            int totalDevicesCount = results.getTotalDevicesCount();

            int interfaceAddedCount = results.getInterfaceAddedCount();
            int interfaceUpdatedCount = results.getInterfaceUpdatedCount();
            int totalInterfacesCount = results.getTotalInterfacesCount();

            ImportDevicesSummary summary =
                    new ImportDevicesSummary(new ImportEntitiesSummary(deviceAddedCount, deviceUpdatedCount, totalDevicesCount),
                            new ImportEntitiesSummary(interfaceAddedCount, interfaceUpdatedCount, totalInterfacesCount));

            // The result counts above and this issue list are placed, together with the same ID,
            // into the commit response.
            List<AddUpdateDevicesIssue<? extends DeviceIssue>> addUpdateDevicesIssues = getAddUpdateDevicesIssues(results);
            return new CommitImportDevicesCsvResponse(id, summary, addUpdateDevicesIssues);
        } catch (InvalidChangeException e) {
            // A change that cannot be applied is reported to the user as 409 Conflict with its own
            // message.
            throw ApiUtils.createUserMessageException(Response.Status.CONFLICT, e.getMessage(), uriInfo);
        } catch (RequestIdNotFoundException e) {
            throw ApiUtils.createUserMessageException(Response.Status.NOT_FOUND, e.getMessage(), uriInfo);
        } catch (NumberFormatException e) {
            throw ApiUtils.createUserMessageException(Response.Status.NOT_FOUND, "Request ID not found", uriInfo);
        } catch (Exception e) {
            StackTraceElement[] stackTrace = ExceptionUtils.getTruncatedStackTrace(e.getStackTrace(), this.getClass());
            e.setStackTrace(stackTrace);

            LOGGER.warn("An exception occurred while processing an imported devices CSV file", e);

            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    /**
     * Wraps one category of per-device issues, keeping only the map values, so the serial keys are
     * dropped. An empty map yields null, which addNonNull then skips, so the response only lists
     * categories that actually have entries.
     */
    private static AddUpdateDevicesIssue<? extends DeviceIssue> createIssue(AddUpdateDevicesIssueType type, Map<DeviceSerial, ? extends DeviceIssue> indexedIssues) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(indexedIssues);

        if (indexedIssues.isEmpty()) {
            return null;
        }

        return new AddUpdateDevicesIssue<>(type, CollectionUtils.toImmutableList(indexedIssues.values()));
    }

    /**
     * Lets the caller pass createIssue results straight in without checking each one; a null item
     * is simply ignored.
     */
    private static <T> void addNonNull(List<T> items, T item) {
        ValidationUtils.checkNull(items);

        // if the item is not null, we add it to the list
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * Collects the seven issue categories from a commit result into one immutable list. Categories
     * with no entries are left out, so the list can be empty.
     */
    private static List<AddUpdateDevicesIssue<? extends DeviceIssue>> getAddUpdateDevicesIssues(ExtendedDiscoveryProcessorResultDto results) {
        ValidationUtils.checkNull(results);

        // The order the issues are added in is the order they are returned in
        ImmutableListBuilder<AddUpdateDevicesIssue<? extends DeviceIssue>> issues = new ImmutableListBuilder<>();

        // Categories are added in a fixed order, license overflow first and serial conflicts last,
        // and the response lists them in that same order.
        addNonNull(issues, createIssue(AddUpdateDevicesIssueType.DEVICES_EXCEEDING_LICENSE_COUNT, results.getDevicesExceedingLicenseMax()));
        addNonNull(issues, createIssue(AddUpdateDevicesIssueType.INTERFACES_EXCEEDING_MAX_SELECTED, results.getInterfacesExceedingMax()));
        addNonNull(issues, createIssue(AddUpdateDevicesIssueType.VLANS_EXCEEDING_MAX_SELECTED, results.getVlansExceedingMax()));
        addNonNull(issues, createIssue(AddUpdateDevicesIssueType.DEVICES_NOT_ADDED_UPDATED, results.getNoUpdateNeededDevices()));
        addNonNull(issues, createIssue(AddUpdateDevicesIssueType.DEVICE_IP_DIFFERENT_SERIAL, results.getExistingAddressesOnThisNode()));
        addNonNull(issues, createIssue(AddUpdateDevicesIssueType.DEVICE_SERIAL_DIFFERENT_NODE, results.getExistingSerialsOnOtherNodes()));
        addNonNull(issues, createIssue(AddUpdateDevicesIssueType.DEVICE_SERIAL_DIFFERENT_IP, results.getExistingSerialsOnThisNode()));

        return issues.freeze();
    }

    /**
     * Discards a pending import without committing it and returns 204. An unknown or non-numeric
     * ID gives 404, while any other failure gives a 500 without the logging the other endpoints
     * do.
     */
    @DELETE
    @Produces("application/json")
    @Path("/import/csv/{id}")
    @ApiOperation(value = "Cancels the request to import a devices CSV file", produces = "application/json")
    @ApiResponses(value = {
            @ApiResponse(code = 204,
                    message = "Successfully canceled the request"),
            @ApiResponse(code = 404,
                    message = "Request ID not found")
    })
    @CapabilitiesAllowed({Capability.DISCOVER_DEVICE, Capability.ADD_EDIT_REMOVE_DEVICE})
    public Response removeDevicesCsv(@ApiParam(value = "The import CSV request ID", required = true) @PathParam("id") String idString) {
        try {
            int id = Integer.parseInt(idString);

            importedDevicesCsvManager.removeRequest(id);
            return Response.noContent().build();
        } catch (RequestIdNotFoundException e) {
            throw ApiUtils.createUserMessageException(Response.Status.NOT_FOUND, e.getMessage(), uriInfo);
        } catch (NumberFormatException e) {
            throw ApiUtils.createUserMessageException(Response.Status.NOT_FOUND, "Request ID not found", uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }
}
