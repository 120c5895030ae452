/*
 * Configures a WireMock HTTPS server that imitates vManage REST endpoints. createWireMockServer
 * builds the server with two response transformers and a request logger. reset then wipes all
 * stubs and registers them again from a ViptelaMockDataManager: a login endpoint, the device list,
 * control WAN interfaces, per-device SLA classes, app-route statistics and an empty DPI statistics
 * reply. Device and WAN-interface bodies are serialized once at reset time, while the SLA class
 * and app-route replies hand their data to transformers that build the body for each request.
 */
package com.melritix.lanet.server.viptela.mockServer;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathMatching;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static com.melritix.lanet.server.viptela.mockServer.ViptelaMockServerHelperUtils.constructResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.melritix.lanet.server.viptela.ViptelaSlaClass;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiStatePageInfoModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageControlWanInterfaceModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageControlWanInterfaceResponse;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageDeviceModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageDeviceResponse;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViptelaMockHttpServer {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The device and control WAN interface stubs use urlEqualTo, so a request matches only when
     * its URL, including any query string, is exactly equal. The other GET stubs use
     * urlPathMatching, which ignores query parameters and treats the path as a regular expression.
     */
    public static final String DEVICE_PATH = "/dataservice/device";
    public static final String DPI_STATISTICS_PATH = "/dataservice/data/device/statistics/dpistatistics";
    /**
     * The query string is part of the constant, so a request matches only when it carries exactly
     * count=500.
     */
    public static final String CONTROL_WAN_INTERFACE_PATH = "/dataservice/data/device/state/ControlWanInterface?count=500";
    public static final String BFD_DATA_PATH = "/dataservice/data/device/statistics/approutestatsstatistics";
    public static final String SLA_CLASS_PATH = "/dataservice/device/app-route/sla-class";
    /**
     * Login target; reset stubs a POST to it with no body matcher, so any credentials receive 200.
     */
    public static final String SECURITY = "/j_security_check";
    /**
     * Parameter name under which the app-route statistics list is attached to its stub for the
     * VMSTransformer.
     */
    public static final String MOCK_APP_ROUTE_STATS_LIST_KEY = "mockAppRouteStatsList";


    /**
     * Serves HTTPS only. The two transformers registered here are the ones the stubs below refer
     * to by name. The request journal is off, so received requests are not retained. The request
     * logger is added here, once per server, because resetAll does not remove listeners.
     */
    static WireMockServer createWireMockServer(int port) {
        WireMockServer wireMockServer = new WireMockServer(wireMockConfig().httpsPort(port)
            .extensions(ViptelaMockServerHelperUtils.VMSResponseTransformer.class, ViptelaMockServerHelperUtils.SlaClassTransformer.class)
            .disableRequestJournal());
        wireMockServer.addMockServiceRequestListener((request, response) -> {
            LOGGER.info("Received request: {} - {} - {}", request.getClientIp(), request.getMethod().getName(), request.getAbsoluteUrl());
        });
        return wireMockServer;
    }

    static void reset(WireMockServer wireMockServer, ViptelaMockDataManager mockDataManager) {
        LOGGER.info("Performing Reset...");
        // resetAll drops every existing stub, so the stubs registered below replace earlier ones.
        // Each reset also rereads the manager's current data.
        wireMockServer.resetAll();
        wireMockServer.stubFor(post(urlEqualTo(SECURITY))
            .willReturn(aResponse().withStatus(200).withHeader("key", "value")));
        configureGetDeviceInformation(wireMockServer, mockDataManager.getMockDevices());
        configureControlWanInterface(wireMockServer, mockDataManager.getMockControlWanInterfaces());
        configureGetSlaClassEndPoint(wireMockServer, mockDataManager.getDeviceToClassMap());
        configureGetAppRouteStats(wireMockServer, mockDataManager.getMockAppRouteStatsList());
        configureDpiStats(wireMockServer);
        // Requests a garbage collection after the old stub data has become unreachable; the JVM
        // may ignore this request.
        System.gc();
        LOGGER.info("Reset Done.");
    }

    private static void configureGetSlaClassEndPoint(WireMockServer wireMockServer, Map<String, ViptelaSlaClass> deviceToSlaClassMap) {
        // The body is built per request by the transformer named slaClassTransformer, which
        // receives the whole device-to-class map under the parameter deviceIdToSlaClassMap.
        wireMockServer.stubFor(get(urlPathMatching(SLA_CLASS_PATH))
            .willReturn(aResponse().withTransformer("slaClassTransformer", "deviceIdToSlaClassMap", deviceToSlaClassMap)));
    }

    private static void configureGetAppRouteStats(WireMockServer wireMockServer, List<ViptelaApiAppRouteStatisticsModel> mockBfdData) {
        // The VMSTransformer receives the full statistics list under MOCK_APP_ROUTE_STATS_LIST_KEY
        // and builds the reply from it on each request.
        wireMockServer.stubFor(get(urlPathMatching(BFD_DATA_PATH))
            .willReturn(aResponse().withTransformer("VMSTransformer", MOCK_APP_ROUTE_STATS_LIST_KEY, mockBfdData)));

    }

    static void configureDpiStats(WireMockServer wireMockServer) {
        // A bare aResponse gives status 200 with no body for any DPI statistics request.
        wireMockServer.stubFor(get(urlPathMatching(DPI_STATISTICS_PATH))
            .willReturn(aResponse()));
    }

    private static void configureGetDeviceInformation(WireMockServer wireMockServer, List<MockVManageDeviceModel> vManageDevices) {
        try {
            // constructResponse serializes the devices now; if it throws, the trace is printed, no
            // device stub is registered, and reset continues with the other endpoints.
            wireMockServer.stubFor(get(urlEqualTo(DEVICE_PATH))
                .willReturn(constructResponse(new MockVManageDeviceResponse(vManageDevices))));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private static void configureControlWanInterface(WireMockServer wireMockServer, List<MockVManageControlWanInterfaceModel> vManageControlWanInterfaceModels) {
        try {
            // The fixed ids, a count equal to the list size and moreEntries false present the
            // interfaces as one complete page; for example, three interfaces give count 3.
            ViptelaApiStatePageInfoModel pageInfo = new ViptelaApiStatePageInfoModel();
            pageInfo.setStartId("startId");
            pageInfo.setEndId("endId");
            pageInfo.setCount((long) vManageControlWanInterfaceModels.size());
            pageInfo.setMoreEntries(false);
            wireMockServer.stubFor(get(urlEqualTo(CONTROL_WAN_INTERFACE_PATH))
                .willReturn(constructResponse(new MockVManageControlWanInterfaceResponse(vManageControlWanInterfaceModels, pageInfo))));
        } catch (JsonProcessingException e) {
            // On a serialization failure, no control WAN interface stub is registered and reset
            // continues.
            e.printStackTrace();
        }
    }
}
