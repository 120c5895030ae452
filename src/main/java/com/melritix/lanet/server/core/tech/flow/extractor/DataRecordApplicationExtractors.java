/*
 * Builds extractor chains that pick one application for a flow data record by trying sources in a
 * fixed priority. The order is user custom application, Viptela DPI, PAN, nProbe, smartprobe, NBAR
 * mapping combined with HTTP hostname, SSL common name and TCP address-port applications, then
 * classified NBAR with an IANA port fallback. extractCombinedApplication also falls back to
 * NBAR_ID_APPLICATION_WITH_RTP_CHECK at the end. An optional callback receives each server
 * address-port with the application found for it. The WithUpdate variants turn that callback into
 * writes to a DynamicCustomApplicationManager, the same object the chain reads through its
 * resolver for later TCP records.
 */
package com.melritix.lanet.server.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddressPort;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.ApplicationSourceType;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.PortableExtractor;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationIdNormalization;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiApplication;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataRecordApplicationExtractors {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * True when the record's standard IP protocol equals TCP; gates the dynamic address-port
     * lookups.
     */
    private static final PortableExtractor<DataRecord, Boolean> IS_TCP_PROTOCOL =
            DataRecordExtractors.STANDARD_PROTOCOL.andThen(PortableExtractor.isEqual(StandardIpProtocol.TCP)).optimize();


    private DataRecordApplicationExtractors() {
        // Hide the implicit public constructor
    }

    /**
     * Each constant is passed to extractOrNull next to a lambda as its identity;
     * ADDRESS_PORT_TO_DYNAMIC_CUSTOM_APPLICATION_NAME is combined with the resolver.
     */
    private enum FunctionIdentities {
        NORMALIZE_PAN_APP_NAME,
        NORMALIZE_NPROBE_APP_NAME,
        ADDRESS_PORT_TO_DYNAMIC_CUSTOM_APPLICATION_NAME
    }

    /**
     * Trims the raw PAN application name before FlexApplicationIdNormalization normalizes it.
     */
    private static final PortableExtractor<String, String> NORMALIZE_PAN_APP_NAME =
            PortableExtractor.extractOrNull((SerializableFunction<String, String> & Serializable) appName -> FlexApplicationIdNormalization.normalizePanAppName(appName.trim()),
                    FunctionIdentities.NORMALIZE_PAN_APP_NAME).optimize();

    /**
     * The pair holds the nProbe L7 protocol id, passed as an int, and its name, which is trimmed
     * before normalization.
     */
    private static final PortableExtractor<ImmutablePair<UnsignedShort, String>, String> NORMALIZE_NPROBE_APP_NAME =
            PortableExtractor.extractOrNull((SerializableFunction<ImmutablePair<UnsignedShort, String>, String> & Serializable) pair ->
                            FlexApplicationIdNormalization.normalizeNprobeAppName(pair.getFirst().intValue(), pair.getSecond().trim()),
                    FunctionIdentities.NORMALIZE_NPROBE_APP_NAME).optimize();


    /**
     * Reads the PAN_APP_ID info element, normalizes the name and wraps it as a DerivedApplication
     * with source PAN.
     */
    public static final PortableExtractor<DataRecord, DerivedApplication> PAN_APPLICATION =
            DataRecordExtractors.extractInfoElement(SnmpInfoElements.PAN_APP_ID)
                    .andThen(NORMALIZE_PAN_APP_NAME)
                    .andThen(DataRecordExtractors.applicationNameToDerivedApplication(ApplicationSourceType.PAN)).optimize();

    /**
     * Pairs the nProbe L7 protocol id with its name so normalization can use both, then wraps the
     * result with source NPROBE.
     */
    public static final PortableExtractor<DataRecord, DerivedApplication> NPROBE_APPLICATION =
            PortableExtractor.pair(DataRecordExtractors.NPROBE_L7_PROTO, DataRecordExtractors.NPROBE_L7_PROTO_NAME)
                    .andThen(NORMALIZE_NPROBE_APP_NAME).andThen(DataRecordExtractors.applicationNameToDerivedApplication(ApplicationSourceType.NPROBE)).optimize();

    /**
     * Tries the Viptela DPI application info element first; only if that fails is the DPI app id
     * resolved through the resolver, and only for records that carry VIPTELA_DPI_APPLICATION.
     */
    private static Extractor<DataRecord, DerivedApplication> extractViptelaDpiApplication(ViptelaDpiApplicationResolver viptelaDpiApplicationResolver) {
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        return Extractor.firstSuccessful(
                DataRecordExtractors.VIPTELA_DPI_APPLICATION_FROM_INFO_ELEMENT,
                DataRecordExtractors.DPI_APP_ID
                        .prefilterAccept(DataRecordExtractors.hasInfoElement(SnmpInfoElements.VIPTELA_DPI_APPLICATION)).andThen(
                        Extractor.extractOrNull(appId -> {
                            // An app id the resolver does not know, or one with a null or empty
                            // application name, gives null instead of an empty-named application.
                            ViptelaAppDpiApplication dpiApplication = viptelaDpiApplicationResolver.resolveFromAppId(appId);
                            if (dpiApplication != null) {
                                String applicationName = dpiApplication.getApplication();
                                if (!StringUtils.isNullOrEmptyString(applicationName)) {
                                    return new DerivedApplication(applicationName, ApplicationSourceType.VIPTELA_DPI);
                                }
                            }
                            return null;
                        })));
    }

    /**
     * Maps an address-port to the name known by the dynamic resolver and wraps it with source
     * DYNAMIC_CUSTOM.
     */
    private static final Extractor<IpAddressPort, DerivedApplication> addressPortToDynamicCustomApplication(DynamicCustomApplicationResolver dynamicAppResolver) {
        ValidationUtils.checkNull(dynamicAppResolver);
        // The identity list combines the enum constant with the resolver instance in use.
        return Extractor.<IpAddressPort, String>extractOrNull(addressPort -> dynamicAppResolver.resolve(addressPort),
                Arrays.asList(FunctionIdentities.ADDRESS_PORT_TO_DYNAMIC_CUSTOM_APPLICATION_NAME, dynamicAppResolver))
                .andThen(DataRecordExtractors.applicationNameToDerivedApplication(ApplicationSourceType.DYNAMIC_CUSTOM));
    }

    /**
     * Only TCP records are looked up; the AVC server address-port is tried first, then
     * destination, then source.
     */
    private static Extractor<DataRecord, DerivedApplication> extractDynamicCustomAppFromAddressPortForTcp(DynamicCustomApplicationResolver dynamicAppResolver) {
        Extractor<IpAddressPort, DerivedApplication> addressPortToDynamicCustomApplication = addressPortToDynamicCustomApplication(dynamicAppResolver);
        return Extractor.ifThen(IS_TCP_PROTOCOL,
                Extractor.firstSuccessful(
                        DataRecordExtractors.AVC_SERVER_IP_ADDRESS_PORT.andThen(addressPortToDynamicCustomApplication),
                        DataRecordExtractors.DEST_IP_ADDRESS_PORT.andThen(addressPortToDynamicCustomApplication),
                        DataRecordExtractors.SOURCE_IP_ADDRESS_PORT.andThen(addressPortToDynamicCustomApplication)));
    }

    /**
     * With a callback, HTTP hostname or SSL common name, server address-port and the mapped NBAR
     * application are read together so the callback can be fed; without one, sources are simply
     * tried in order.
     */
    private static final Extractor<DataRecord, DerivedApplication> extractCombinedNbarApplication(Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor,
                                                                                                  DynamicCustomApplicationResolver dynamicAppResolver,
                                                                                                  BiConsumer<IpAddressPort, DerivedApplication> addressPortApplicationCallback) {
        ValidationUtils.checkNull(nbarNameExtractor);
        ValidationUtils.checkNull(dynamicAppResolver);
        if (addressPortApplicationCallback != null) {
            Extractor<DataRecord, ImmutablePair<DerivedApplication, DerivedApplication>> httpAppNbarAppExtractor =
                    Extractor.tripleROO(
                            Extractor.firstSuccessful(
                                    DataRecordExtractors.HTTP_HOSTNAME_APPLICATION,
                                    DataRecordExtractors.SSL_COMMON_NAME_APPLICATION),
                            DataRecordExtractors.SERVER_IP_ADDRESS_PORT,
                            DataRecordExtractors.extractNonReplaceableMappedNbarApplication(nbarNameExtractor)
                    ).andThen(Extractor.extractOrNull(appAddressPortNbar -> {
                        DerivedApplication httpApp = appAddressPortNbar.getFirst();
                        IpAddressPort addressPort = appAddressPortNbar.getSecond();
                        DerivedApplication nbarApp = appAddressPortNbar.getThird();
                        // The callback runs only when the record has a server address-port.
                        if (addressPort != null) {
                            try {
                                if (nbarApp != null && !StringUtils.isNullOrEmptyString(nbarApp.getName())) {
                                    addressPortApplicationCallback.accept(addressPort, new DerivedApplication(nbarApp.getName(), ApplicationSourceType.DYNAMIC_CUSTOM));
                                } else {
                                    addressPortApplicationCallback.accept(addressPort, httpApp);
                                }
                            } catch (Exception e) {
                                // A failing callback is logged and ignored, so it never stops the
                                // record from being classified.
                                LOGGER.error("exception in callback", e);
                            }
                        }
                        return new ImmutablePair<DerivedApplication, DerivedApplication>(httpApp, nbarApp);
                    }));
            Extractor<DataRecord, DerivedApplication> nonReplaceableMappedNbarAppExtractor = DataRecordExtractors.extractNonReplaceableMappedNbarApplication(nbarNameExtractor);
            Extractor<DataRecord, DerivedApplication> dynamicCustomAppFromAddresPortForTcpExtractor = extractDynamicCustomAppFromAddressPortForTcp(dynamicAppResolver);
            // Mirrors the callback rule: NBAR beats HTTP/SSL in the result. When the combined read
            // yields null, the mapped NBAR application and then the TCP dynamic address-port are
            // tried, so those work with no server address-port.
            return Extractor.extractOrNull(d -> {
                ImmutablePair<DerivedApplication, DerivedApplication> httpAppNbarApp = httpAppNbarAppExtractor.extract(d);
                if (httpAppNbarApp == null) {
                    DerivedApplication nbarApp = nonReplaceableMappedNbarAppExtractor.extract(d);
                    if (nbarApp != null) {
                        return nbarApp;
                    } else {
                        return dynamicCustomAppFromAddresPortForTcpExtractor.extract(d);
                    }
                } else {
                    // If both parts of the pair are null this returns null.
                    if (httpAppNbarApp.getSecond() != null) {
                        return httpAppNbarApp.getSecond();
                    } else {
                        return httpAppNbarApp.getFirst();
                    }
                }
            });
        } else {
            // Same priority as the callback branch: mapped NBAR, HTTP hostname, SSL common name,
            // then TCP dynamic address-port.
            return Extractor.firstSuccessful(
                    DataRecordExtractors.extractNonReplaceableMappedNbarApplication(nbarNameExtractor),
                    DataRecordExtractors.HTTP_HOSTNAME_APPLICATION,
                    DataRecordExtractors.SSL_COMMON_NAME_APPLICATION,
                    extractDynamicCustomAppFromAddressPortForTcp(dynamicAppResolver)
            );
        }
    }

    /**
     * Determines the application for a data record from the available sources, giving priority to explicit UDF
     * custom applications.
     * On top of this, there is some dynamic application mapping of address-ports which is maintained by the
     * addressPortApplicationCallback.
     */
    public static final Extractor<DataRecord, DerivedApplication> extractCombinedApplication(CustomApplicationResolver customApplicationResolver,
                                                                                             ViptelaDpiApplicationResolver viptelaDpiResolver,
                                                                                             DynamicCustomApplicationResolver dynamicAppResolver,
                                                                                             PortAssignmentsManager portAssignmentsManager,
                                                                                             Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor,
                                                                                             BiConsumer<IpAddressPort, DerivedApplication> addressPortApplicationCallback) {
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiResolver);
        ValidationUtils.checkNull(dynamicAppResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(nbarNameExtractor);
        // addressPortApplicationCallback may be null here; extractCombinedNbarApplication then
        // uses its callback-free branch. NBAR_ID_APPLICATION_WITH_RTP_CHECK is tried after the
        // whole chain.
        return extractCombinedApplicationNoNbarIdString(customApplicationResolver,
                viptelaDpiResolver, dynamicAppResolver, portAssignmentsManager, nbarNameExtractor, addressPortApplicationCallback)
                .orElse(DataRecordExtractors.NBAR_ID_APPLICATION_WITH_RTP_CHECK);
    }

    /**
     * Every argument but the callback is required; the chain is built anew on each call around the
     * given resolvers.
     */
    public static Extractor<DataRecord, DerivedApplication> extractCombinedApplicationNoNbarIdString(CustomApplicationResolver customApplicationResolver,
                                                                                                     ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                                                                     DynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                                                                                     PortAssignmentsManager portAssignmentsManager,
                                                                                                     Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor,
                                                                                                     BiConsumer<IpAddressPort, DerivedApplication> addressPortApplicationCallback) {
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(nbarNameExtractor);
        return Extractor.firstSuccessful(
                // Keep explicitly specified UDF application on top of the list
                DataRecordExtractors.extractCustomApplication(customApplicationResolver),
                // dpi application from info element for viptela, applications reported by panos, nprobe application from nprobe flow fields
                extractViptelaDpiApplication(viptelaDpiApplicationResolver),
                PAN_APPLICATION,
                NPROBE_APPLICATION,
                DataRecordExtractors.SMARTPROBE_APPLICATION,
                // Try to determine a user-provided nbar mapping
                // If no mapping found, use existing dynamic custom address-port application if found
                extractCombinedNbarApplication(nbarNameExtractor, dynamicCustomApplicationResolver, addressPortApplicationCallback),
                // Finally use a classified NBAR application, falling back to the IANA application
                DataRecordExtractors.extractClassifiedNbarAppWithIanaFallback(nbarNameExtractor, DataRecordExtractors.extractIanaApplication(portAssignmentsManager))
        );
    }

    /**
     * The callback records the application name for the address and port in the manager, which
     * also serves as the dynamic resolver. A later TCP record on the same server address-port can
     * then be resolved through extractDynamicCustomAppFromAddressPortForTcp.
     */
    public static final Extractor<DataRecord, DerivedApplication> extractCombinedApplicationWithUpdate(CustomApplicationResolver customApplicationResolver,
                                                                                                       ViptelaDpiApplicationResolver viptelaDpiResolver,
                                                                                                       DynamicCustomApplicationManager dynamicAppResolver,
                                                                                                       PortAssignmentsManager portAssignmentsManager,
                                                                                                       Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor) {
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiResolver);
        ValidationUtils.checkNull(dynamicAppResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(nbarNameExtractor);
        return extractCombinedApplication(customApplicationResolver, viptelaDpiResolver, dynamicAppResolver, portAssignmentsManager, nbarNameExtractor,
                (addressPort, application) -> dynamicAppResolver.addOrUpdate(addressPort.getAddress(), addressPort.getPort(), application.getName()));
    }

    /**
     * Same chain as extractCombinedApplicationWithUpdate, reduced to the application's name.
     */
    public static final Extractor<DataRecord, String> extractCombinedApplicationNameWithUpdate(CustomApplicationResolver customApplicationResolver,
                                                                                               ViptelaDpiApplicationResolver viptelaDpiResolver,
                                                                                               DynamicCustomApplicationManager dynamicAppResolver,
                                                                                               PortAssignmentsManager portAssignmentsManager,
                                                                                               Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor) {
        return extractCombinedApplicationWithUpdate(customApplicationResolver, viptelaDpiResolver, dynamicAppResolver, portAssignmentsManager, nbarNameExtractor)
                .andThen(Extractor.extractOrNull(app -> app.getName()));
    }
}
