/*
 * Serves a REST resource under a device id that reads, previews and applies the CLI configuration
 * properties of one device. Each endpoint first checks that the id is valid for the requesting
 * user. buildDiscoveryModelWithConfigProps then builds a single-device discovery model from stored
 * settings and from live tasks run through the discovery manager: a CLI connection test plus
 * validation when CLI settings exist, or an SNMP connection test when only SNMP is set. Preview
 * and apply merge the request into that model and ask the discovery manager for update commands.
 * Apply can also send them to the device, and then saves the resulting device info and settings in
 * the config manager. Failures are turned into JSON REST exceptions whose status depends on the
 * exception type.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModelEditMode;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tests.TestStatus;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.cli.DeviceCliPropertiesChangeRequest;
import com.melritix.lanet.server.rest.requests.cli.DeviceCliPropertiesRequest;
import com.melritix.lanet.server.rest.resources.DeviceCliPropertiesResource;
import com.melritix.lanet.server.rest.resources.DeviceCliPropertiesResourceFactory;
import com.melritix.lanet.server.rest.responses.cli.DeviceCliPreviewResponse;
import com.melritix.lanet.server.rest.responses.cli.DeviceCliPropertiesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/devices/{id}/cliConfigProperties")
@Api(value = "/devices/{id}/cliConfigProperties", description = "Set the cli related properties of a device")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DeviceCliConfigController extends AuthenticatedController {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Supplies the stored device info, settings and node id that seed every model, and is also
     * where applyCliProperties writes its final results.
     */
    @Context private SdfConfigManager configManager;
    @Context private UriInfo uriInfo;
    @Context private UserAccountManager userAccountManager;
    @Context private HistoricalDeviceInfoService historicalDeviceInfoService;
    @Context private ConnectionSettingsManager connectionSettingsManager;
    @Context private DiscoveryManager discoveryManager;
    @Context private RemoteServerServices remoteServerServices;

    /**
     * Even this read runs live tests against the device's node, because the properties are
     * gathered by buildDiscoveryModelWithConfigProps rather than read from storage alone. The
     * result is shaped into a resource together with the license properties service.
     */
    @GET
    @ApiOperation("Get the current cli properties of a device")
    public DeviceCliPropertiesResponse getCliProperties(
            @PathParam("id") String deviceId
            ) {

        // checks the device id is valid and belongs to the user making the request
        boolean isValidDeviceId = DevicesController.isValidDeviceId(userAccountManager, historicalDeviceInfoService, configManager, getUsername(), deviceId);
        // An unknown id and an id that fails the ownership check both give the same 404, and no
        // device work starts before this check passes.
        if (!isValidDeviceId) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "Device id not found", uriInfo);
        }

        try {
            DiscoveryModel discoveryModel = buildDiscoveryModelWithConfigProps(new DeviceSerial(deviceId));
            if (discoveryModel.getSingleDevice() == null) {
                throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to build device model for this device", uriInfo);
            }
            DeviceCliPropertiesResource deviceCliResource = DeviceCliPropertiesResourceFactory.buildDeviceCliPropertiesResource(
                    remoteServerServices.getLicensePropertiesService(), discoveryModel);
            return new DeviceCliPropertiesResponse(deviceCliResource);
        } catch (IllegalArgumentException e){
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        } catch (NodeUnavailableException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "The node this device is on is unavailable", uriInfo);
        } catch (ConnectionUnconfiguredException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), uriInfo);
        } catch (JsonRestApiException e){
            throw e;
        } catch (RuntimeException e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    /**
     * Nothing is sent to the device here. The request is merged into a freshly built model, and
     * only the generated command text is returned, one command per list entry.
     */
    @POST
    @Path("/preview")
    @ApiOperation("Returns a list of commands for the requested changes to the cli properties")
    public DeviceCliPreviewResponse getCliPreview(
            @PathParam("id") String deviceId,
            DeviceCliPropertiesRequest newCliProperties
            ) {

        // checks the device id is valid and belongs to the user making the request
        boolean isValidDeviceId = DevicesController.isValidDeviceId(userAccountManager, historicalDeviceInfoService, configManager, getUsername(), deviceId);
        if (!isValidDeviceId) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "Device id not found", uriInfo);
        }

        try {
            DiscoveryModel discoveryModel = buildDiscoveryModelWithConfigProps(new DeviceSerial(deviceId));
            if (discoveryModel == null || discoveryModel.getSingleDevice() == null) {
                throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to build device model for this device", uriInfo);
            }

            DeviceModel deviceModel = discoveryModel.getSingleDevice();
            // Commands are CLI text, so at least one of the configure or monitor CLI settings must
            // be present. A model with only SNMP settings is rejected with 400 before any command
            // generation.
            if ((deviceModel.getConfigCliConnectionSettings() == null) &&
                    (deviceModel.getMonitorCliConnectionSettings() == null)) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Cannot generate cli commands. This device does not have a cli connection configured.", uriInfo);
            }

            // Edits discoveryModel in place, so getUpdateCommands sees the requested changes
            // rather than the device's current state.
            DeviceCliConfigControllerUtils.applyChangesToDiscoveryModel(discoveryModel,  newCliProperties);
            return new DeviceCliPreviewResponse(getUpdateCommands(discoveryModel));
        } catch (NodeUnavailableException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "The node this device is on is unavailable", uriInfo);
        } catch (ConnectionUnconfiguredException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), uriInfo);
        } catch (CliConfigureException e) {
            // Command generation failures get a fixed message, so the detail of the
            // CliConfigureException is not returned to the caller.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Failed to construct preview commands for requested changes", uriInfo);
        } catch (IllegalArgumentException e){
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        } catch (JsonRestApiException e){
            throw e;
        } catch (RuntimeException e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    /**
     * Runs in this order: build the model from the device, merge the requested changes, generate
     * commands when validation allows it, optionally send them, then save. Unlike the other
     * endpoints, only two exceptions from building the model are translated. Other runtime
     * exceptions, such as the missing-settings IllegalArgumentException, leave this method as they
     * are.
     */
    @PUT
    @ApiOperation("Applies the cli properties to a device")
    public Response applyCliProperties(
            @PathParam("id") String deviceId,
            DeviceCliPropertiesChangeRequest changeRequest
            ) {

        // checks the device id is valid and belongs to the user making the request
        boolean isValidDeviceId = DevicesController.isValidDeviceId(userAccountManager, historicalDeviceInfoService, configManager, getUsername(), deviceId);
        if (!isValidDeviceId) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "Device id not found", uriInfo);
        }

        DiscoveryModel discoveryModel;
        try {
            discoveryModel = buildDiscoveryModelWithConfigProps(new DeviceSerial(deviceId));
        } catch (NodeUnavailableException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "The node this device is on is unavailable", uriInfo);
        } catch (ConnectionUnconfiguredException e) {
            throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), uriInfo);
        }

        if (discoveryModel == null || discoveryModel.getSingleDevice() == null) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to build device model for this device", uriInfo);
        }

        //apply the requested settings to the discovery model that we will send down to devicemanager
        DeviceCliPropertiesRequest newCliProperties = changeRequest.getDeviceCliPropertiesRequest();
        // Only the nested properties request is merged here. The change request's other field,
        // isRunCommandsOnDevice, is read further down.
        DeviceCliConfigControllerUtils.applyChangesToDiscoveryModel(discoveryModel, newCliProperties);
        // Starts out as the edited model, so a model is still available for saving when command
        // generation is skipped.
        DeviceModel deviceModelWithPreview = discoveryModel.getSingleDevice();

        // only run if our validation test did not fail
        if (discoveryModel.getSingleDevice().getConfigProperties().getTestProperties().isOkToContinue()) {
            // Every discovery manager call in this controller gets its own fresh random request
            // id.
            UUID getUpdateCommandsReqId = UUID.randomUUID();
            try {
                // The returned model replaces the working one because it carries the generated
                // update commands and any info the providers added. It may be null, which is
                // handled below.
                deviceModelWithPreview = discoveryManager.getDeviceUpdateCommandsForDevice(getUpdateCommandsReqId, discoveryModel.getNodeId(), discoveryModel.getSingleDevice());
            } catch (NodeUnavailableException e) {
                throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "The node this device is on is unavailable", uriInfo);
            }
        }

        // if we don't get a device model back for the call to get preview commands then we should set the model to the input provided
        if (deviceModelWithPreview == null) {
            deviceModelWithPreview = discoveryModel.getSingleDevice();
        }
        // If the user specified that they do not want to run commands on the device then we should set the manual config flag
        if (!changeRequest.isRunCommandsOnDevice()) {
            deviceModelWithPreview.setConfigProperties(deviceModelWithPreview.getConfigProperties()
                    .withSettingsFlag(ConfigProperties.ConfigSettingsFlag.MANUAL_CONFIG, true));
        }

        // If there are commands to run then we will go send them to the device, unless manual flag has already been set
        if (deviceModelWithPreview.getConfigProperties().getUpdateCommands() != null &&
                !deviceModelWithPreview.getConfigProperties().getUpdateCommands().isEmpty() &&
                !deviceModelWithPreview.getConfigProperties().getSettingsFlag(ConfigProperties.ConfigSettingsFlag.MANUAL_CONFIG)) {
           // sendCommandsToDevice reads the discovery model's own device model, so it is first
           // brought up to date from deviceModelWithPreview and then used from here on.
           DeviceModel singleDeviceModel = discoveryModel.getSingleDevice();
           singleDeviceModel.setDeviceInfoModel(deviceModelWithPreview.getDeviceInfoModel());
           singleDeviceModel.setDeviceSettingsModel(deviceModelWithPreview.getDeviceSettingsModel());
           singleDeviceModel.setDeviceProperties(deviceModelWithPreview.getDeviceProperties());
           singleDeviceModel.setConfigProperties(deviceModelWithPreview.getConfigProperties());
           singleDeviceModel.setErrorMessage(deviceModelWithPreview.getErrorMessage());
           sendCommandsToDevice(discoveryModel);
           // From here the discovery model's own device is the one saved. It holds the config
           // properties that sendCommandsToDevice copied back from the node.
           deviceModelWithPreview = singleDeviceModel;
        }

        // set finished state to true, and save the new settings and info in the config manager
        deviceModelWithPreview.setDeviceProperties(deviceModelWithPreview.getDeviceProperties().withIsFinished(true));
        discoveryModel.getDiscoveryModelState().setFinished(true);
        // Saves under the serial held in the device info model, which by now comes from the test
        // and command results, not directly from the path id. Info is saved before settings, and
        // the response is a bare 200 with no body.
        configManager.setDeviceInfo(deviceModelWithPreview.getDeviceInfoModel().getSerial(), deviceModelWithPreview.getDeviceInfoModel().getDeviceInfo());
        configManager.setDeviceSettings(deviceModelWithPreview.getDeviceInfoModel().getSerial(), deviceModelWithPreview.getDeviceSettingsModel().getDeviceSettings());
        return Response.ok().build();
    }


    /**
     * sends the update commands to the device when nbar or netflow are not already enabled successfully,
     * and fails if the device reports that the update did not succeed
     */
    private void sendCommandsToDevice(DiscoveryModel discoveryModel) {
        ValidationUtils.checkNull(discoveryModel);
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        if (deviceModel == null) {
            throw new IllegalArgumentException("DiscoveryModel did not contain a device model.");
        }

        ConfigProperties configProp = deviceModel.getConfigProperties();
        NetflowProperties netflowProp = configProp.getNetflowProperties();
        QosProperties qosProperties = configProp.getQosProperties();

        // The netflow state only counts when the license enables netflow. For example, with nbar
        // already successful and the netflow license off, the condition is false and nothing is
        // sent, however many commands exist.
        boolean isNetflowLicenseEnabled = remoteServerServices.getLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
        //Only run the update command if nbar or netflow is not already set successfully
        if (!qosProperties.isEnableNbarSuccessful() || (isNetflowLicenseEnabled && !netflowProp.isNetFlowEnableSuccesful())) {
            DeviceModel deviceModelWithConfigProcessed;
            try {
                UUID updateDeviceReqId = UUID.randomUUID();
                // Only the config properties of the processed model are copied back. Info,
                // settings and error message stay as they were before the update.
                deviceModelWithConfigProcessed = discoveryManager.updateDeviceConfigForDevice(updateDeviceReqId, discoveryModel.getNodeId(), deviceModel);
            } catch (NodeUnavailableException e) {
                throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "The node this device is on is unavailable", uriInfo);
            }

            deviceModel.setConfigProperties(deviceModelWithConfigProcessed.getConfigProperties());
            ConfigProperties configProperties = deviceModel.getConfigProperties();

            // All three conditions must hold to fail: the update reached UPDATE_COMPLETED, the
            // success flag is unset, and some message exists. Any other outcome, such as a state
            // other than UPDATE_COMPLETED, returns normally.
            if (configProperties.isState(ConfigProperties.ConfigureState.UPDATE_COMPLETED)
                    && !configProperties.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL)
                    && (!deviceModel.getErrorMessage().isEmpty() || !configProperties.getConfigMessages().isEmpty())) {

                // Config messages take precedence, and the device error message is used only when
                // there are no config messages.
                String message = (configProperties.getConfigMessages().isEmpty())
                        ? deviceModel.getErrorMessage()
                        : configProperties.getConfigMessages();
                LOGGER.warn("Failed to apply command to device " + deviceModel.getDeviceInfoModel().getSerial() + " due"
                        + " to:" + System.lineSeparator() + message);

                // Called from applyCliProperties, this 400 leaves before the save step, so
                // configManager is not updated.
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "There was an error executing the commands: " +  message, uriInfo);
            }

        }
    }


    /**
     * Generates commands on the node for the already edited device model and flattens them to one
     * string per command line.
     */
    private List<String> getUpdateCommands(DiscoveryModel discoveryModel) throws NodeUnavailableException, CliConfigureException {
        ValidationUtils.checkNull(discoveryModel);

        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        ValidationUtils.checkNull(deviceModel);

        UUID reqId = UUID.randomUUID();
        DeviceModel deviceModelWithPreview = discoveryManager.getDeviceUpdateCommandsForDevice(reqId, discoveryModel.getNodeId(), deviceModel);

        // the device model will update with any relevant info generated by the providers when creating the commands,
        // so we will use the updated one from this point forward
        if (deviceModelWithPreview == null) {
            // This JsonRestApiException passes through getCliPreview's rethrow handler unchanged
            // as a 400.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Failed to generate update commands", uriInfo);
        }
        List<UpdateCommand> updateCommands = deviceModelWithPreview.getConfigProperties().getUpdateCommands();
        StringBuffer commandStringBuffer = new StringBuffer();
        // generateCliCommands appends into the buffer instead of returning text, so the buffer is
        // created here and read afterwards.
        ConfigUtils.generateCliCommands(updateCommands, commandStringBuffer);
        String allCommands = commandStringBuffer.toString();
        // this splits the commands into a seperate command on each line
        String[] commandArray =  allCommands.split("\r\n");
        return Arrays.asList(commandArray);
    }

    /**
     * Creates a discovery model initialized with all the relevant settings from the config manager.
     * Note: this does not actually push any data to the device
     */
    private DiscoveryModel initializeDiscoveryModel(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        // The configure CLI settings come from the current user's settings manager. The SNMP and
        // monitor CLI settings come from the shared connectionSettingsManager.
        RemotePropertiesService remotePropertiesService = remoteServerServices.getRemotePropertiesService();
        CurrentUserConnectionSettingsManager userConnectionSettingsManager = remoteServerServices.getCurrentUserConnectionSettingsManager();

        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);

        // Both stored records must exist, or the serial is rejected with IllegalArgumentException,
        // which the GET and preview endpoints turn into a 400.
        if (deviceSettings == null || deviceInfo == null) {
            throw new IllegalArgumentException("Unable to find internal settings for provided device serial: " + deviceSerial.getSerialString());
        }

        // CONFIGURE mode is what discoveryModel.isEditConfigMode() later reports to
        // validateDevice.
        DiscoveryModel discoveryModel = new DiscoveryModel(DiscoveryModelEditMode.CONFIGURE);

        NodeId nodeId = configManager.getNodeIdForDevice(deviceSerial);
        discoveryModel.setNodeId(nodeId);
        // The export port is looked up per node, and setConfigPropNetflowSelections later uses it
        // when setting up the flexible netflow properties.
        Integer netflowExportPort = remotePropertiesService.getNetflowExportPort(nodeId);

        discoveryModel.setNetflowExportPort(netflowExportPort);

        boolean useDefaultSnmpSettings = connectionSettingsManager.isUsingDefaultSnmpConnectionSettings(deviceSerial);
        boolean useDefaultMonitorCliSettings = connectionSettingsManager.isUsingDefaultCliConnectionSettings(deviceSerial);
        boolean useDefaultConfigCliSettings = userConnectionSettingsManager.isUseDefaultCliConnectionSettings(deviceSerial);
        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = connectionSettingsManager.getSnmpConnectionSettingsSpec(deviceSerial);
        CliConnectionSettings effectiveMonitorCliSettings = connectionSettingsManager.getEffectiveCliConnectionSettings(deviceSerial);
        CliConnectionSettings effectiveConfigureCliSettings = userConnectionSettingsManager.getEffectiveCliConnectionSettings(deviceSerial);

        discoveryModel.getDiscoveryModelState().setUseDefaultSnmpSettings(useDefaultSnmpSettings);
        discoveryModel.getDiscoveryModelState().setUseDefaultCliMonitorSettings(useDefaultMonitorCliSettings);
        discoveryModel.getDiscoveryModelState().setUseDefaultCliConfigSettings(useDefaultConfigCliSettings);

        // Any of the effective CLI settings or the SNMP spec may be null here.
        // buildDiscoveryModelWithConfigProps checks those nulls to choose between the CLI and SNMP
        // paths.
        DeviceConfig deviceConfig = new DeviceConfig(deviceInfo, deviceSettings, effectiveMonitorCliSettings,
                effectiveConfigureCliSettings, snmpConnectionSettingsSpec);
        DeviceModel deviceModel = DeviceModel.buildModelToEditOrConfigure(deviceConfig);

        // The model is registered both among all devices and among the selected devices, and every
        // method here reads it back through getSingleDevice.
        discoveryModel.addToAllDeviceModels(deviceModel);
        discoveryModel.addToSelectedDeviceModels(deviceModel);

        return discoveryModel;
    }

    /**
     * Creates a discovery model for the provided serial and ensures that all the config props are successfully
     * obtained and attached to the model
     */
    private DiscoveryModel buildDiscoveryModelWithConfigProps(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnconfiguredException, CancellationException, IllegalArgumentException {
        ValidationUtils.checkNull(deviceSerial);

        DiscoveryModel discoveryModel = initializeDiscoveryModel(deviceSerial);
        DeviceModel deviceModel = discoveryModel.getSingleDevice();

        // These three null checks on the model's connection settings decide which of the discovery
        // manager's tests to run.
        boolean hasSnmp = discoveryModel.getSingleDevice().getSnmpConnectionSettingsSpec() != null;
        boolean hasCliMonitor = discoveryModel.getSingleDevice().getMonitorCliConnectionSettings() != null;
        boolean hasCliConfigure = discoveryModel.getSingleDevice().getConfigCliConnectionSettings() != null;

        // if we only have snmp then we should use that to get our data
        if (hasSnmp && !hasCliMonitor && !hasCliConfigure) {
            return runSnmpTestsOnDeviceModel(discoveryModel);
        }

        // if there is CLI then we will first run the CliConnectionTest to get the device and settings models initilaized
        UUID cliTestReqId = UUID.randomUUID();
        // cli configure trumps cli monitor
        DeviceConnectionType deviceConnectionType = DeviceConnectionType.CLI_MONITOR;
        // When both CLI settings exist, the configure connection is tested instead of the monitor
        // one.
        if (deviceModel.getConfigCliConnectionSettings() != null ) {
            deviceConnectionType = DeviceConnectionType.CLI_CONFIG;
        }
        // A null result is reported as cancellation, which the GET and preview endpoints map to
        // 500.
        DeviceModel discoveryModelWithCliTest = discoveryManager.cliConnectionTestForDevice(cliTestReqId, discoveryModel.getNodeId(), deviceModel, deviceConnectionType);
        if (discoveryModelWithCliTest == null) {
            throw new CancellationException("Unable to obtain CLI configuration from device due to cancellation");
        }
        // apply the initial data from the cli test
        deviceModel.setDeviceInfoModel(discoveryModelWithCliTest.getDeviceInfoModel());
        deviceModel.setDeviceSettingsModel(discoveryModelWithCliTest.getDeviceSettingsModel());
        deviceModel.setDeviceProperties(discoveryModelWithCliTest.getDeviceProperties());
        deviceModel.setConfigProperties(discoveryModelWithCliTest.getConfigProperties());
        // Replaces the device properties set two lines above with a copy marked manageable, which
        // is what separates CLI-tested devices from SNMP-only ones.
        deviceModel.setDeviceProperties(discoveryModelWithCliTest.getDeviceProperties().withIsManageable(true));
        deviceModel.setErrorMessage(discoveryModelWithCliTest.getErrorMessage());

        // then run the ValidationTaks to grab the remainder of the settings and finish config props that we will need
        UUID validationReqId = UUID.randomUUID();
        // Validation gathers the remaining settings and config properties. Its device properties
        // are not copied, so the manageable flag set above survives.
        DeviceModel validatedDeviceModel = discoveryManager.validateDevice(validationReqId, discoveryModel.getNodeId(), discoveryModel.isEditConfigMode(), deviceModel);

        // A null validation result falls back to the SNMP test, which overwrites the CLI-derived
        // parts and marks the device not manageable.
        if (validatedDeviceModel == null) {
            LOGGER.warn(String.format("DeviceCliConfigController: Validation task failed for device serial: %s, falling back to snmp info.", deviceSerial));
            return runSnmpTestsOnDeviceModel(discoveryModel);
        }

        // apply the data from the validation to the device model we have
        deviceModel.setDeviceInfoModel(validatedDeviceModel.getDeviceInfoModel());
        deviceModel.setDeviceSettingsModel(validatedDeviceModel.getDeviceSettingsModel());
        deviceModel.setConfigProperties(validatedDeviceModel.getConfigProperties());
        TestProperties testProperties = deviceModel.getConfigProperties().getTestProperties();

        // The message lists the names of FAILED tests joined with ", ". With two failed tests A
        // and B, it ends in "Failed Tests: A, B". Tests in any other status are left out.
        if (!testProperties.isOkToContinue()) {
            String failedTestString = testProperties.getTestMap().entrySet().stream()
                    .filter(entry -> TestStatus.FAILED.equals(entry.getValue()))
                    .map(Map.Entry::getKey)
                    .map(test -> test.getName())
                    .collect(Collectors.joining(", "));
            throw new RuntimeException("SNMP Validation Test failed: "+ testProperties.getCriticalTestState() + ". Failed Tests: " + failedTestString);
        }

        // Past this point every test was acceptable, so the test process state is set to
        // TESTS_COMPLETE.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties()
                .withTestProperties(testProperties.withTestStatus(TestProperties.TestProcessState.TESTS_COMPLETE)));

        ConfigProperties configProperties = deviceModel.getConfigProperties();

        Collection<ImmutableInterfaceNode> interfaceNodesFromDevice = deviceModel.getDeviceSettingsModel().getInterfaceNodes();
        List<String> nbarNames = new ArrayList<String>();
        List<String> netFlowNames = new ArrayList<String>();
        if (configProperties != null) {
            // Interface names come from the device settings model, and each is checked against the
            // qos and netflow properties from validation.
            for (ImmutableInterfaceNode interfaceNode : interfaceNodesFromDevice) {
                String interfaceName = interfaceNode.getName();
                QosProperties qosProp = configProperties.getQosProperties();
                NetflowProperties netflowProp = configProperties.getNetflowProperties();
                // An interface counts as nbar-enabled only when the qos properties report CEF on
                // it and the interface node itself reports nbar.
                if (qosProp.isInterCefEnabled(interfaceName) && interfaceNode.isNbarEnabled()) {
                    nbarNames.add(interfaceName);
                }
                // Netflow on either direction, ingress or egress, is enough to list the interface.
                if (netflowProp.isInterfaceNetFlowEgressEnabled(interfaceName) || netflowProp.isInterfaceNetFlowIngressEnabled(interfaceName)) {
                    netFlowNames.add(interfaceName);
                }
            }
            // The same lists are set as both current and previously enabled, so both start out
            // equal to what the device reports.
            configProperties = configProperties
                    .withQosProperties(configProperties.getQosProperties()
                            .withNbarEnabledInterfaces(nbarNames)
                            .withNbarPreviouslyEnabledInterfaces(nbarNames))
                    .withNetflowProperties(configProperties.getNetflowProperties()
                            .withNetFlowEnabledInterfaces(netFlowNames)
                            .withPreviouslyNetFlowEnabledInterfaces(netFlowNames))
                    .withStatusFlag(ConfigProperties.ConfigStatusFlag.FINISHED_LOADING_INTERFACE, true);

            deviceModel.setConfigProperties(configProperties);
        } else {
            LOGGER.warn("Config properties on the device model were null");
        }

        // Sets FINISHED_LOADING_INTERFACE again outside the branch and stores the result on the
        // model.
        configProperties = configProperties.withStatusFlag(ConfigProperties.ConfigStatusFlag.FINISHED_LOADING_INTERFACE, true);
        deviceModel.setConfigProperties(configProperties);

        //setting the selected netflow configuration properties
        setConfigPropNetflowSelections(discoveryModel);

        return discoveryModel;
    }

    /**
     * Fills the model from an SNMP connection test only. Unlike the CLI path, the error message is
     * not copied, and the device is marked not manageable.
     */
    private DiscoveryModel runSnmpTestsOnDeviceModel(DiscoveryModel discoveryModel) throws NodeUnavailableException, ConnectionUnconfiguredException {
        ValidationUtils.checkAllNull(discoveryModel);

        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        UUID snmpConnectionTestUUID = UUID.randomUUID();
        DeviceModel snmpTestedDeviceModel = discoveryManager.snmpConnectionTestForDevice(snmpConnectionTestUUID, discoveryModel.getNodeId(), discoveryModel.getSingleDevice(), true);
        if (snmpTestedDeviceModel == null) {
            // Thrown as a JsonRestApiException, so the callers' rethrow handlers keep this 400.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Snmp connection test failed.", uriInfo);
        }

        deviceModel.setDeviceInfoModel(snmpTestedDeviceModel.getDeviceInfoModel());
        deviceModel.setDeviceSettingsModel(snmpTestedDeviceModel.getDeviceSettingsModel());
        deviceModel.setDeviceProperties(snmpTestedDeviceModel.getDeviceProperties());
        deviceModel.setConfigProperties(snmpTestedDeviceModel.getConfigProperties());
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(false));
        return discoveryModel;
    }

    /**
     * Settles the netflow mode and, if needed, sets up the flexible netflow properties, storing
     * each change back on the device model.
     */
    private static void setConfigPropNetflowSelections(DiscoveryModel discoveryModel) {
        ValidationUtils.checkNull(discoveryModel);

        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        ValidationUtils.checkNull(deviceModel);

        ConfigProperties configProps = deviceModel.getConfigProperties();

        boolean useTnfOnly = configProps.getNetflowProperties().useTnfOnly();
        boolean isFnfAvailable = configProps.getNetflowProperties().getFlexibleNetflowProperties().isFlexibleNetflowAvailable();

        // Forces tnf-only mode when flexible netflow is unavailable. When useTnfOnly is already
        // true, this only stores the same value again.
        if (!isFnfAvailable || useTnfOnly) {
            configProps = configProps.withNetflowProperties(configProps.getNetflowProperties().withUseTnfOnly(true));
            deviceModel.setConfigProperties(configProps);
        }
        // Already initialized flexible netflow properties are kept, so setup runs once per model.
        if (!configProps.getNetflowProperties().getFlexibleNetflowProperties().isInitialized()) {
            // The device info model's client IP and the node's export port are passed to
            // initializeFnfProperties along with the device's nbar capability.
            Ipv4Address serverAddress = deviceModel.getDeviceInfoModel().getClientIp();
            int netflowPort = discoveryModel.getNetflowExportPort();
            // This reads deviceModel.getConfigProperties(), which equals configProps at this
            // point, because any tnf-only change above was stored first.
            FlexibleNetflowProperties fnfProps = deviceModel.getConfigProperties().getNetflowProperties()
                    .getFlexibleNetflowProperties().initializeFnfProperties(
                            netflowPort,
                            serverAddress,
                            deviceModel.getDeviceInfoModel().isNbarCapable(),
                            null,
                            deviceModel.getConfigProperties().getNetflowProperties());

            configProps = configProps.withNetflowProperties(configProps.getNetflowProperties()
                    .withFlexibleNetflowProperties(fnfProps));
            deviceModel.setConfigProperties(configProps);
        }
    }
}
